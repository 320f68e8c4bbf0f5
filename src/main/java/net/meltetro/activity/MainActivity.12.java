package net.meltetro.activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.LogFragment;
import net.meltetro.service.MyService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;

/**
 * Main screen that hosts the chatroom and log fragments, tells the server when the app goes online
 * or offline, and clears notifications and the launcher badge whenever it is shown or left.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private String tag = getClass().getSimpleName();
	private XunApplication application;
	
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver broadcastReceiver;

	private ImageView userPhoto;
	private TextView userInitial;
	private TextView userName;

	private String currentViewFragment = "";
	private boolean startAnotherActivity = false;

	/**
	 * May be called from any thread. The text is only applied when the "Log" fragment is the one
	 * on screen. Otherwise the update is dropped, not queued.
	 */
	public void updateLog(final String updateText){
		if(!isFinishing()){
			runOnUiThread(new Runnable(){public void run(){
				String cFragment = application.getCurrentViewFragment();
				// The current view fragment is reset to "" in onDestroy, so it must never be set
				// to null or this call throws.
				if(cFragment.equals("Log")){
					FragmentManager fragmentManager = getSupportFragmentManager();
					LogFragment logFragment = (LogFragment) fragmentManager.findFragmentByTag("Log");
					if (logFragment != null) {
						logFragment.updateLogText(updateText);
					}
				}
			}});
		}
	}
	
	public void failedToUpdateFCM(){
		if(!isFinishing()){
			runOnUiThread(new Runnable(){public void run(){
				Toast.makeText(getApplicationContext(), R.string.main_toast_unable_to_update_server, Toast.LENGTH_SHORT).show();
			}});
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// When startAnotherActivity is true, leaving for another screen of the app skips the
		// offline message, the read-flag updates and the notification clearing below.
		if(!startAnotherActivity) {
			Log.i(tag, "onPause()");

			application.setAppInBackground(true);

			DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_app_launched = 1");
			DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1");
			DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1");
			DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_app_launched = 1");
			// Receive indicator 1 is moved to 2 and no other value is touched. Rows already at 2
			// stay at 2, so running this again on onDestroy changes nothing more.
			DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_receive_indicator = 2 WHERE chatroom_receive_indicator = 1");
			DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_receive_indicator = 2 WHERE tag_receive_indicator = 1");

			sendOffline();

			try {
				Log.i(tag, "Cancel All Notification 5");
				ShortcutBadger.applyCount(getApplicationContext(), 0);
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				application.notificationCollection.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		Log.i(tag, "onResume()");

		application.setCurrentActivity(this);


		// A running service is sent "Disconnect" over the local broadcast. Only when it is not
		// running is it bound here.
		if (isMyServiceRunning(MyService.class)) {
			Intent intent = new Intent();
			intent.setAction("Disconnect");
			localBroadcastManager.sendBroadcast(intent);
		} else {
			doBindService();
		}

		super.onResume();

		try {
			Log.i(tag, "Cancel All Notification 5");
			ShortcutBadger.applyCount(getApplicationContext(), 0);
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			application.notificationCollection.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Empty in-memory credentials are first restored from "xunPreferences". Only if that is
		// also empty is the whole session cleared and login shown.
		if (application.getUsername().equals("") || application.getPassword().equals("")) {
			SharedPreferences sp = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
			if (!sp.getString("username", "").equals("") && !sp.getString("password", "").equals("")) {
				application.loadUserDataFromLocal();
			} else {
				application.setUsername("");
				application.setPassword("");
				application.setCountryCode("");
				application.setCountryPhoneCode("");
				application.setMobileNumber("");
				application.setDisplayName("");
				application.setDisplayPicture(null);
				application.setIsRegistered(false);
				application.setIsProfileSet(false);
				// finish() does not return from this method. The fragment refresh, sendonline()
				// and the nickname update below still run against the cleared session.
				goToLogin();
			}

		}

		//Refresh Business Chatroom List
		FragmentManager fragmentManager = getSupportFragmentManager();
		// This local shadows the tag field used for logging. Log calls placed after it in this
		// method would use the fragment tag instead.
		String tag = "Business Department Chatroom List";
		BusinessDepartmentChatroomListFragment businessFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag(tag);
		if (businessFragment != null) {
			businessFragment.loadChatroomList();
		}

		//Refresh Chatroom List
		fragmentManager = getSupportFragmentManager();
		tag = "Chatroom List";
		ChatroomListFragment chatroomFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag(tag);
		if (chatroomFragment != null) {
			chatroomFragment.loadChatroomList();
		}

		// The app is marked as foreground only after the lists are reloaded and the online state
		// is sent.
		sendonline();
		application.setAppInBackground(false);

		updateUserNickname();
	}

	private void updateUserNickname (){
		userName.setText(application.getDisplayName());
		General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(),
				userInitial, userPhoto, application.getDisplayPicture(), application.getDisplayName(),
				application.getDefaultColor(), application.getCurrentChatroomID());
	}

	@Override
	public void onDestroy(){
		Log.i(tag, "onDestroy()");

		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = "Chatroom List";
		// The fragment is looked up before the session fields are reset. Its selection is cleared
		// after the receiver is unregistered.
		ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag(tag);

		sendOffline();
		doUnbindService();
		application.setCurrentActivity(null);
		application.setContactProcessing(false);
		application.setCurrentViewFragment("");
		application.setCurrentChatroomID("");

		DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_app_launched = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_shown = 1");
		DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_shown = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_app_launched = 1");
		DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_receive_indicator = 2 WHERE chatroom_receive_indicator = 1");
		DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_receive_indicator = 2 WHERE tag_receive_indicator = 1");

		// Unregistering is only safe if the receiver was registered. A second unregister of the
		// same receiver throws.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);

		if (chatroomListFragment != null) {
			chatroomListFragment.clearSelection();
		}

		super.onDestroy();
	}

	public void goToLogin(){
		Log.i(tag, "goToLogin()");

		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void navigateThroughIntent(Intent intent){
		Bundle extra = intent.getExtras();
		Log.i(tag, "@Navigate through intent... " + extra.getString("category"));

		String chatroomID = "";
		// A missing "chatroomID" extra becomes "", which matches no row. That sends the
		// empty-result path to the catch below.
		if (extra.getString("chatroomID") != null) {
			chatroomID = extra.getString("chatroomID");
		}
		Log.i(tag, "@Chatroom ID  = " + chatroomID);

		// Quotes are doubled so that values cannot break out of the SQL string literals
		String chatroomQuery = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, " +
				"chatroom_type, chatroom_default_color, chatroom_notification, chatroom_ringtone, " +
				"chatroom_business_uuid, chatroom_pin, chatroom_pin_timestamp " +
				"FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername().replace("'", "''") +
				"' AND chatroom_id = '" + chatroomID.replace("'", "''") + "'";
		Log.i(tag, chatroomQuery);
		ArrayList<ArrayList<Object>> chatroomResults = DatabaseHelper.freeStyleSelect(chatroomQuery);
		Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());

		try {
			Bundle data = new Bundle();

			data.putString("parentFragment", "");
			data.putBoolean("isToNewPage", true);

			// An empty result throws IndexOutOfBoundsException here. It is caught at the end and
			// opens "Chatroom List" with null data.
			data.putString("chatroomID", chatroomResults.get(0).get(1).toString());
			data.putString("name", chatroomResults.get(0).get(2).toString());
			// A null or empty image path gives a null picture, so the file is never read.
			if (chatroomResults.get(0).get(3) != null) {
				if (!chatroomResults.get(0).get(3).toString().equals("")) {
					data.putByteArray("displayPicture", General.readImageFile(chatroomResults.get(0).get(3).toString()));
				} else {
					data.putByteArray("displayPicture", null);
				}
			} else {
				data.putByteArray("displayPicture", null);
			}
			data.putString("chatroomType", chatroomResults.get(0).get(4).toString());
			data.putString("defaultColor", chatroomResults.get(0).get(5).toString());

			// Only the stored value "1" enables notifications. Any other value, such as "0",
			// disables them.
			if (chatroomResults.get(0).get(6).toString().equals("1")) {
				data.putBoolean("notification", true);
			} else {
				data.putBoolean("notification", false);
			}

			data.putString("ringtone", chatroomResults.get(0).get(7).toString());

            // Business chatrooms also carry the business row, looked up by the chatroom's
            // business_uuid at column 8.
            if (chatroomResults.get(0).get(4).toString().equals("business")) {
				data.putString("departmentName", extra.getString("departmentName", ""));

                String businessQuery = "SELECT id, business_user_uuid, business_uuid, " +
                        "business_name, business_image_path, business_email, business_website, " +
                        "business_address_1, business_address_2, business_city, business_state, " +
                        "business_postal, business_country, business_info, business_verified, " +
                        "business_status, business_company_size, business_created_date, " +
                        "business_followed, business_pin, business_pin_timestamp " +
                        "FROM business WHERE business_user_belong_id = '" + application.getUsername().replace("'", "''") +
                        "' AND business_uuid = '" + chatroomResults.get(0).get(8).toString().replace("'", "''") + "'";
                Log.i(tag, businessQuery);
                ArrayList<ArrayList<Object>> businessResults = DatabaseHelper.freeStyleSelect(businessQuery);
                Log.i(tag, "businessResult.size() = " + businessResults.size());
                try {
                    data.putString("userUuid", businessResults.get(0).get(1).toString());
                    data.putString("uuid", businessResults.get(0).get(2).toString());
                    // This replaces the chatroom name put under "name" above, so business chats
                    // open with the business name.
                    data.putString("name", businessResults.get(0).get(3).toString());
                    if(businessResults.get(0).get(4) != null){
                        if(!businessResults.get(0).get(4).toString().equals("")){
                            data.putByteArray("image", General.readImageFile(businessResults.get(0).get(4).toString()));
                        } else {
                            data.putByteArray("image", null);
                        }
                    } else {
                        data.putByteArray("image", null);
                    }
                    data.putString("email", businessResults.get(0).get(5).toString());
                    data.putString("website", businessResults.get(0).get(6).toString());
                    data.putString("address1", businessResults.get(0).get(7).toString());
                    data.putString("address2", businessResults.get(0).get(8).toString());
                    data.putString("city", businessResults.get(0).get(9).toString());
                    data.putString("state", businessResults.get(0).get(10).toString());
                    data.putString("postal", businessResults.get(0).get(11).toString());
                    data.putString("country", businessResults.get(0).get(12).toString());
                    data.putString("info", businessResults.get(0).get(13).toString());
					if(businessResults.get(0).get(14).toString().equals("1")){
						data.putBoolean("verified", true);
                    } else {
						data.putBoolean("verified", false);
					}
                    // A non-numeric status or created date throws NumberFormatException. That is
                    // caught by the inner catch, leaving data with only the keys set so far.
                    data.putInt("status", Integer.valueOf(businessResults.get(0).get(15).toString()));
                    data.putString("companySize", businessResults.get(0).get(16).toString());
                    data.putLong("createdDate", Long.valueOf(businessResults.get(0).get(17).toString()));
					if(businessResults.get(0).get(18).toString().equals("1")){
						data.putBoolean("followed", true);
                    } else {
						data.putBoolean("followed", false);
					}

					// A null pin value means not pinned, and a null timestamp becomes 0. This lets
					// rows without pin data still open.
					if(businessResults.get(0).get(19) != null){
						if(businessResults.get(0).get(19).toString().equals("1")){
							data.putBoolean("pinned", true);
						} else {
							data.putBoolean("pinned", false);
						}
					} else {
						data.putBoolean("pinned", false);
					}
					if(businessResults.get(0).get(20) != null){
						data.putLong("pinnedTimestamp", Long.valueOf(businessResults.get(0).get(20).toString()));
					} else {
						data.putLong("pinnedTimestamp", 0);
					}

					// A missing "tagID" extra becomes "".
					data.putString("tagID", extra.getString("tagID", ""));
				} catch (Exception e){
                    e.printStackTrace();
					callFragment("Chatroom List", data);
                }
            } else {
				if(chatroomResults.get(0).get(8) != null){
					if(chatroomResults.get(0).get(8).toString().equals("1")){
						data.putBoolean("pinned", true);
					} else {
						data.putBoolean("pinned", false);
					}
				} else {
					data.putBoolean("pinned", false);
				}

				if(chatroomResults.get(0).get(9) != null){
					data.putLong("pinnedTimestamp", Long.valueOf(chatroomResults.get(0).get(9).toString()));
				} else {
					data.putLong("pinnedTimestamp", 0);
				}
			}
			callFragment("Chatroom List", data);
		} catch (Exception e){
			e.printStackTrace();
			callFragment("Chatroom List", null);
        }
	}

}
