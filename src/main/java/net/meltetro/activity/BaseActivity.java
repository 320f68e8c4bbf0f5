/*
 * Base activity that screens extend to share a full-screen loading dialog, alert and confirmation
 * dialogs, the no-connection ribbon, and two mute-notification dialogs. The confirmation and mute
 * dialogs choose their actions by asking the application which view is current. That is either the
 * getCurrentViewFragment string or the simple class name of getCurrentActivity. They then find the
 * fragment with the same tag in the support fragment manager and call into it, or send a local
 * broadcast. Mute choices are written to the local database as SQL strings built with escapeSql
 * and are then posted to the mute update endpoint through callWebserviceRetrofit. onCreate must
 * run first, because it sets the application, loading dialog, broadcast manager and reporter that
 * every other method reads.
 */
package net.meltetro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatSettingFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.NotificationFragment;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.IHandleAPICallBack;
import net.meltetro.util.LocaleManager;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.WebService;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Cast from getApplication in onCreate and null before that. Every dialog method reads the
	 * current view, user name or settings from it.
	 */
	private XunApplication application;
	/**
	 * Text view inside the loading dialog currently held in dialog. showDialogue replaces it each
	 * time it builds a new dialog, so it always belongs to that dialog's layout.
	 */
	private TextView loadingText;
	/**
	 * Shared database helper. All block, mute and preference writes in this class go through it,
	 * either as typed inserts or as raw SQL strings.
	 */
	private DatabaseHelper db		= DatabaseHelper.getInstance();
	/**
	 * Public singleton handed to subclasses. Nothing in this class reads it.
	 */
	public NetworkConnection networkConnection = NetworkConnection.getInstance();
	/**
	 * Loading dialog of this activity instance. onCreate builds it bound to this activity, and
	 * dismissLoadingDialog sets it to null, so after a dismissal displayLoadingDialog builds it
	 * again with showDialogue.
	 */
	private Dialog dialog;
	/**
	 * Registered in onCreate with the user name and crash-report switch read at that moment. Later
	 * changes to either do not re-register it.
	 */
	public ExceptionReporter reporter;
	/**
	 * Created from the application context in onCreate. The actions sent here, such as delete,
	 * clear, update, update_cancel, update_bt_mute and update_single_mute, are the only link from
	 * these dialogs to their receivers.
	 */
	public LocalBroadcastManager localBroadcastManager;

	/**
	 * Order matters here. application must be set before ExceptionReporter.register reads the user
	 * name and crash-report switch. The loading dialog is built early so displayLoadingDialog can
	 * show it without building one first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (XunApplication) getApplication();
		showDialogue();
		localBroadcastManager = LocalBroadcastManager.getInstance(application);
		// The crash-report switch is passed through as stored, so a user who turned reporting off
		// at creation time is registered with it off.
		reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
		resetTitles();
	}

	/**
	 * Hands the superclass the context returned by LocaleManager.setLocale instead of base, so
	 * resources for this activity are resolved through that context.
	 */
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Reads this activity's manifest entry and, when it has a label resource (labelRes non-zero),
     * sets the title from it again. A zero labelRes means no label resource was declared, and the
     * title is left alone. A lookup failure is only printed.
     */
    protected void resetTitles() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.labelRes != 0) {
                setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }    
    }

	/*===========
    Description: Set up the loading dialog
    =============*/
	public void showDialogue(){
		// The translucent full-screen no-title theme lets the dialog cover the whole screen, with
		// the mask colour set below as its background.
		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(net.meltetro.R.color.dialog_background_mask);
		// Not cancelable, so Back cannot close the loading dialog. Only dismissLoadingDialog
		// removes it.
		dialog.setCancelable(false);

		// Inflated with no parent and attachToRoot false, because setContentView attaches the view
		// to the dialog afterwards.
		LinearLayout dialogView = (LinearLayout) LayoutInflater.from(BaseActivity.this).inflate(net.meltetro.R.layout.dialog_loading, null, false);
		// loadingText must come from this freshly inflated view, or displayLoadingDialog would
		// write into a layout belonging to an older dialog.
		loadingText =dialogView.findViewById(R.id.loadingText);
		dialog.setContentView(dialogView);
	}

	/*===========
	Desc:       Function to call webservice.
	=============*/
	public void callWebserviceRetrofit(String url, WebService.RequestMethod method, JsonObject data, Bundle extras, IHandleAPICallBack callBackListener) {
		// Each call creates a new WebService with the application context rather than this
		// activity. The extras argument is not handed to it.
		WebService webService = new WebService(getApplicationContext());
		webService.setUrl(url);
		webService.setRequestMethod(method);
		webService.setJSONInput(data);
		webService.setHandleCallBackListener(callBackListener);
		// callAPI is called after the URL, method, body and listener are set. The response reaches
		// the caller only through callBackListener.
		webService.callAPI();
	}

	// Escape single quotes for values placed inside SQL string literals
	private static String escapeSql(String value) {
		// Doubles every single quote so a value can sit inside a quoted SQL literal. For example,
		// O'Neil becomes O''Neil, and 'x' OR '1'='1 stays one literal. A null value is returned as
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/*===========
    Description: set up default alert dialog format
    =============*/
	public void displayCommonDialog(final String msg,final Bundle data){
		// Nothing is shown while the activity is finishing, so no dialog is attached to a window
		// that is being torn down. A null or empty msg also shows nothing.
		if(!isFinishing()){
			if(msg != null && !msg.equals("")){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton(
						getString(R.string.all_dialog_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// close dialog
								dialog.dismiss();
							}
						});
				// data is optional. Only an action of "Selection Settings" adds the second button,
				// and any other or missing action leaves a single OK button.
				if(data != null){
					String action = data.getString("action", "");
					if(action.equals("Selection Settings")){
						builder.setNegativeButton(
								getString(R.string.all_label_settings),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The package: URI for this app makes the system open this
										// app's details page in Settings.
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
										startActivity(intent);
									}
								});
					}
				}
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/*===========
    Description: Show Loading Dialog
    =============*/
	public void displayLoadingDialog(String title){
        // Rebuilds the dialog when a previous dismissal cleared it. If the dialog is already
        // showing, the call does nothing, and a new title is not applied either. Any exception is
        // printed rather than thrown.
        try{
			if(!isFinishing()){
				if(dialog == null) showDialogue();
				if(dialog != null && !dialog.isShowing()){
					// A null title hides the text view, and the text is also cleared. Any non-null
					// title, even an empty one, makes the text visible.
					if(title!=null){
						loadingText.setVisibility(View.VISIBLE);
						loadingText.setText(title);
					}else{
						loadingText.setVisibility(View.GONE);
						loadingText.setText("");
					}
					dialog.show();
				}
			}
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Dismisses only a showing dialog and then drops it, so the next displayLoadingDialog builds a
	 * fresh dialog. Calling this when nothing is showing leaves the existing dialog in place.
	 */
	public void dismissLoadingDialog(){
        try{
			if(!isFinishing()){
				// Nothing is done while the activity is finishing, and in that case the
				// dialog keeps its old value.
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
					dialog = null;
				}
			}
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Posts the work to the UI thread, so callers on any thread may use it. When
	 * isSetStartingActivity is true, the top margin is 50 times the screen density. For example,
	 * density 2.0 gives 100 pixels, and 1.5 gives 75. Otherwise all margins are zero. The ribbon
	 * is then set to GONE.
	 */
	public void displayNetworkErrorMessage(RelativeLayout noConnectionRibbon, boolean isSetStartingActivity){
		// Copied into final locals so the anonymous Runnable can capture them.
		final RelativeLayout finalRibbon = noConnectionRibbon;
		final boolean finalIsSetStartingActivity = isSetStartingActivity;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The cast requires the ribbon's parent to be a RelativeLayout. Other layout
				// params would throw ClassCastException on the UI thread.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finalRibbon.getLayoutParams();
				// The int cast truncates. For example, density 1.33 gives 66.5, which becomes 66
				// pixels.
				if(finalIsSetStartingActivity) params.setMargins(0, (int) (50*application.getScreenDensity()), 0, 0);
				else params.setMargins(0, 0, 0, 0);

				finalRibbon.setLayoutParams(params);
				finalRibbon.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Hides the ribbon on the UI thread. Its margins are left as the last
	 * displayNetworkErrorMessage call set them.
	 */
	public void dismissNetworkErrorMessage(RelativeLayout noConnectionRibbon){
		final RelativeLayout finalRibbon = noConnectionRibbon;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finalRibbon.setVisibility(View.GONE);
			}
		});
	}

	/*===========
    Description: Connect Error Dialog
    =============*/
	public void connectErrorDialog(){
		// Unlike the other dialogs, this one does not check isFinishing and stays cancelable, so
		// Back also closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle(getString(R.string.base_dialog_title_network_error));
		builder.setMessage(getString(R.string.base_dialog_message_network_error));
		builder.setPositiveButton(
				getString(R.string.all_dialog_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close dialog
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*===========
    Description: set up confirmation dialog depending on the current view
    =============*/
	public void displayConfirmationDialog(String msg, String negativeText, String positiveText, final Bundle data, final Activity activityToClose){
		// Skipped while finishing. A null message, null button text or empty message shows
		// nothing, while empty button texts are replaced just below by the default Cancel and OK
		// labels.
		if(!isFinishing()){
			if(msg != null && !msg.equals("") && negativeText != null && positiveText != null){
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setMessage(msg);
				builder.setCancelable(false);
				if (negativeText.equals("")) negativeText = getString(R.string.all_dialog_cancel);
				if (positiveText.equals("")) positiveText = getString(R.string.all_dialog_OK);

				// This plain dismiss is the default negative action. The Contact Profile Block
				// case, the Ignore case and every Chat Inbox case call setNegativeButton again,
				// and the builder keeps only the last listener.
				builder.setNegativeButton(
						negativeText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//close dialog
								dialog.dismiss();
							}
						});
				//Must use getSupportFragmentManager() to manage fragments.
			if(application.getCurrentViewFragment().equals("Chatroom List")) {
				// From here the positive action depends on the current view name and then on
				// data's "type". data must be non-null and carry a type in these branches, because
				// Bundle.getString returns null for a missing key and equals is called on the
				// result. In Chatroom List, Delete and Archive act on the list, and any other type
				// logs the user out.
				if (data.getString("type").equals("Delete")) {
					builder.setPositiveButton(
							positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();

									// The fragment is looked up by the same tag as the view name.
									// If it is not attached, the click only closes the dialog.
									ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
									if (fragment != null) {
										fragment.deleteChatroom(data);
										// After the delete, the list leaves selection mode: the
										// selection action is turned off, the selection is cleared
										// and the long-press flag is reset, so the next tap
										// behaves normally.
										fragment.adapter.setSelectionAction(false);
										fragment.clearSelection();
										fragment.adapter.isLongPress = false;
									}
								}
							});
				} else if (data.getString("type").equals("Archive")) {
					builder.setPositiveButton(
							positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();

									ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
									if (fragment != null) {
										fragment.archiveChatroom(data);
										fragment.adapter.setSelectionAction(false);
										fragment.clearSelection();
										fragment.adapter.isLongPress = false;
									}
								}
							});
				} else {
					// Any type other than Delete or Archive runs the logout sequence below. It
					// still runs only if the Chatroom List fragment is found.
					builder.setPositiveButton(
							positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();

									ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
									if(fragment!=null) {
										// The loading dialog covers the reset steps and is
										// dismissed once the application fields are cleared.
										displayLoadingDialog(null);
										// close XMPP connection
										try {
											// The connection is static and shared. Any exception
											// here, including one from a missing connection, is
											// caught so logout still continues.
											MyXMPP.connection.disconnect();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// cancel all notifications
										try {
											// Both the system notifications and the application's
											// own notificationCollection are cleared, so neither
											// keeps entries for the user who logged out.
											NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
											notificationManager.cancelAll();
											application.notificationCollection.clear();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// reset application info
										application.setUsername("");
										// Credentials and profile fields become empty strings, the
										// picture becomes null and both registration flags become
										// false. Crash reporting is switched back on as the
										// default for the next user.
										application.setPassword("");
										application.setCountryCode("");
										application.setCountryPhoneCode("");
										application.setMobileNumber("");
										application.setDisplayName("");
										application.setDisplayPicture(null);
										application.setIsRegistered(false);
										application.setIsProfileSet(false);
										application.setSendCrashReportOnOff(true);

										dismissLoadingDialog();

										// The app icon badge is reset to 0 only when the launcher
										// package is not in the launcher list from the string
										// array resource. For launchers in that list, the badge
										// call is skipped.
										List<String> launcherPackage = Arrays.asList(getResources().getStringArray(R.array.miui_launcher));
										if (!launcherPackage.contains(application.getLauncherPackageName())) {
											ShortcutBadger.applyCount(getApplicationContext(), 0);
										}
										// return to splash activity
										Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
										// With CLEAR_TOP plus SINGLE_TOP, if SplashActivity is
										// already in the task, the activities above it are
										// finished and that instance receives the intent through
										// onNewIntent. This activity then finishes itself.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										finish();
									}
								}
							});
				}
			} else {
				// Reached only when the view is not Chatroom List. In Contact Profile, Block and
				// Clear get positive buttons. Any other type gets only the negative button.
				if (application.getCurrentViewFragment().equals("Contact Profile")) {
					if (data.getString("type").equals("Block")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();
										// If the fragment is gone, the click only closes the
										// dialog and nothing is blocked.
										final ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
										if (fragment != null) {
											// Display Loading Dialog
											displayLoadingDialog(null);
											// dismiss confirm dialog
											dialog.dismiss();

											JsonObject jsonData = new JsonObject();
											jsonData.addProperty("mobile", application.getUsername());
											// Removing "@" plus the configured host turns a
											// JID-style chatroomID into the bare number. For
											// example, "user1@" + host becomes "user1".
											jsonData.addProperty("block_mobile", fragment.chatroomID.replace("@" + BuildConfig.host, ""));
											// Add to local database
											BlockedUser blockedUser = new BlockedUser();
											blockedUser.setBlockedContactNumber(fragment.chatroomID.replace("@" + BuildConfig.host, ""));
											// The blocked timestamp is in seconds (milliseconds
											// divided by 1000). The mute values later in this
											// class stay in milliseconds.
											long timestamp = System.currentTimeMillis() / 1000;
											blockedUser.setBlockedTimestamp(timestamp);
											db.addBlockedUser(blockedUser);
											// Update chatroom
											String query = "UPDATE chatroom SET chatroom_block = 1 " +
													"WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) +
													"' AND chatroom_id = '" + escapeSql(fragment.chatroomID) + "'";
											// Marks the chatroom as blocked only in the logged-in
											// user's rows. It is matched by chatroom_belong_id and
											// the full chatroomID, which still has the host
											// suffix, with both values escaped.
											db.freeStyleQuery(query);

											Gson gson = new Gson();
										}
									}
								});
						// This replaces the default negative button. Besides closing, it clears
						// the fragment's isProcessing flag, which the plain dismiss would leave
						// set.
						builder.setNegativeButton(
								negativeText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();
										final ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
										fragment.isProcessing = false;
									}
								});
					} else if (data.getString("type").equals("Clear")) {
						// Clearing is delegated to the fragment with the original bundle, so any
						// extra keys the caller put in data reach clearChatroom.
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();

										ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
										if (fragment != null) {
											fragment.clearChatroom(data);
										}
									}
								});
					}
		} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST)){
					// This branch is chosen by comparing the current activity's simple class name,
					// ignoring case, with the business department chatroom list constant. It is
					// reached only when the view name is neither Chatroom List nor Contact
					// Profile.
					if (data.getString("type").equals("Delete")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();

										// The delete is not done here. An action-only "delete"
										// broadcast carries the original bundle under the "bundle"
										// extra to whatever registered for it.
										Intent intent = new Intent();
										intent.setAction("delete");
										intent.putExtra("bundle",data);
										localBroadcastManager.sendBroadcast(intent);
									}
								});
					}else if(data.getString("type").equals("Ignore")){
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Ignore sets business_followed to 0 and business_block to
										// 1 for the business whose uuid is in data's "businessID",
										// and then finishes activityToClose. A caller sending this
										// type must pass that activity.
										db.freeStyleQuery("UPDATE business SET business_followed =0, business_block =1 " +
												"WHERE business_uuid ='"+escapeSql(data.getString("businessID"))+"'");
										dialog.dismiss();
										activityToClose.finish();
									}
								});
						// Cancel here also pops the back stack, but only when the department
						// chatroom list fragment is attached.
						builder.setNegativeButton(
								negativeText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();
										BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
										if (fragment != null) {
											getSupportFragmentManager().popBackStack();
										}
									}
								});
					}else{
						// Every other type in this activity deletes the business through the
						// department list fragment, when it is attached.
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();
										BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
										if (fragment != null) {
											fragment.deleteBusiness();
										}
									}
								});
					}
		} else{
		// Business Detail view: Clear and Block act on the detail fragment. Any other type deletes
		// the business through the department chatroom list fragment.
		if (application.getCurrentViewFragment().equals("Business Detail")) {

					if (data.getString("type").equals("Clear")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();

										BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
										if (fragment != null) {
											fragment.clearBusinessChatroom(data);
										}
									}
								});
					}else if(data.getString("type").equals("Block")) {
						// For Block, the loading dialog is shown only when the detail fragment is
						// attached. A request body is then built from the user name and the
						// fragment's uuid.
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();
										final BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
										if (fragment != null) {
											// Display Loading Dialog
											displayLoadingDialog(null);
											// dismiss confirm dialog
											dialog.dismiss();

											JsonObject jsonData = new JsonObject();
											jsonData.addProperty("mobile", application.getUsername());
											jsonData.addProperty("business_id", fragment.uuid);

											Gson gson = new Gson();
										}
									}
								});
					}else{
						// The lookup uses the department list tag, not Business Detail, so nothing
						// happens unless that list fragment is also attached.
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();
										BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
										if (fragment != null) {
											fragment.deleteBusiness();
										}
									}
								});
					}
		}else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_TAG_INFO)){
			// In the tag info activity, only Clear gets a positive button. It sends a "clear"
			// broadcast with the original bundle. Other types have only the cancel button.
			if (data.getString("type").equals("Clear")){
				builder.setPositiveButton(
						positiveText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// close dialog
								dialog.dismiss();

								Intent intent = new Intent();
								intent.setAction("clear");
								intent.putExtra("bundle",data);
								localBroadcastManager.sendBroadcast(intent);
							}
						});
			}
	} else if (application.getCurrentViewFragment().equals("Chat Setting")) {
					// Chat Setting: Delete wipes all chats and shows a toast, and any other type
					// clears all chats instead.
					if (data.getString("type").equals("Delete")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// close dialog
										dialog.dismiss();

										ChatSettingFragment fragment =
												(ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
										if (fragment != null) {
											// The loading dialog is shown and dismissed around
											// deleteAllChats in the same click callback, and the
											// toast follows once deleteAllChats returns.
											displayLoadingDialog(null);
											fragment.deleteAllChats();
											dismissLoadingDialog();
											Toast.makeText(BaseActivity.this, getString(R.string.base_toast_all_chats_deleted), Toast.LENGTH_LONG).show();
										}

									}
								});
					} else {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();

										ChatSettingFragment fragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
										if (fragment != null) {
											fragment.clearAllChats();
										}
									}
								});
					}
				} else if (application.getCurrentViewFragment().equals("Notification")) {
					// In the Notification view, every type resets the notification settings. The
					// type key is never read here.
					builder.setPositiveButton(
							positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();

									NotificationFragment fragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("Notification");
									if (fragment != null) {
										displayLoadingDialog(null);
										fragment.resetNotificationSetting();
										dismissLoadingDialog();
										Toast.makeText(BaseActivity.this, getString(R.string.base_toast_reset_successful), Toast.LENGTH_LONG).show();
									}
								}

							});
				} else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
					// Chat Inbox offers Unblock, Block and Clear positive actions. Its negative
					// action is replaced for every type further down.
					if (data.getString("type").equals("Unblock")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();

										ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if (fragment != null) {
											fragment.unblockContactThroughInbox();
										}
									}
								});
					} else if (data.getString("type").equals("Block")) {
						// Block shows the loading dialog before the fragment lookup and again
						// inside it. The second call does nothing when the dialog is already
						// showing.
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Display Loading Dialog
										displayLoadingDialog(null);
										// close dialog
										dialog.dismiss();

										final ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if (fragment != null) {
											displayLoadingDialog(null);
											// Add to local database
											BlockedUser blockedUser = new BlockedUser();
											// As in Contact Profile, the stored number has the
											// host suffix removed, and the timestamp is in
											// seconds.
											blockedUser.setBlockedContactNumber(fragment.chatroomID.replace("@" + BuildConfig.host, ""));
											long timestamp = System.currentTimeMillis() / 1000;
											blockedUser.setBlockedTimestamp(timestamp);
											db.addBlockedUser(blockedUser);

											JsonObject jsonData = new JsonObject();
											jsonData.addProperty("mobile", application.getUsername());
											jsonData.addProperty("block_mobile", fragment.chatroomID.replace("@" + BuildConfig.host, ""));

											Gson gson = new Gson();
										}
									}
								});
					} else if (data.getString("type").equals("Clear")) {
						builder.setPositiveButton(
								positiveText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm dialog
										dialog.dismiss();

										ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if (fragment != null) {
											// A "private" chatroomType clears a one-to-one chat.
											// Any other type uses the tag variant. Both reload the
											// history afterwards so the list shows the cleared
											// state.
											if (fragment.chatroomType.equals("private")){
												fragment.clearChatroom(data);
												fragment.loadChatHistory();
											} else {
												fragment.clearTagChatroom(data);
												fragment.loadChatHistory();
											}
										}
									}
								});
					}
					// Overrides the default negative button for every Chat Inbox type, so
					// cancelling also clears the fragment's isProcessing flag.
					builder.setNegativeButton(
							negativeText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();
									final ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
									fragment.isProcessing = false;
								}
							});
				} else{
					// Any other view gets an OK button that only closes, so the dialog still has a
					// confirm button.
					builder.setPositiveButton(
							positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// close dialog
									dialog.dismiss();
								}
							});
				}
				}
			}
				// Built once after all branches. Where a branch set a button twice, only the last
				// listener is used.
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}


	/**
	 * Mute dialog for a whole business. On OK, it finds the target business uuid from the current
	 * view and computes an expiry from the chosen radio button. It then updates every chatroom of
	 * that business for the current user and posts the choice to the server. The dialog uses the
	 * given activity as its context, while fragments are looked up in this activity's fragment
	 * manager.
	 */
	public void muteAllBusiness(final Activity activity, final Bundle data ,final IHandleAPICallBack callBackListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Set Dialog Title
		builder.setTitle(getString(R.string.all_dialog_title_mute_notification_for));
		//Inflate View
		LayoutInflater inflater = LayoutInflater.from(activity);
		View muteCustomView = inflater.inflate(R.layout.mute_notification_menu, null);
		// Set View
		builder.setView(muteCustomView);
		// Retrieve Radio Group
		final RadioGroup muteMeuOption = muteCustomView.findViewById(R.id.radioGroup1);
		AppCompatRadioButton option0 = muteCustomView.findViewById(R.id.radio0);
		// radio0 is pre-checked, so a normal confirm always has a duration. The default switch
		// branch applies only if the checked id matches none of the three.
		option0.setChecked(true);
		AppCompatRadioButton option1 = muteCustomView.findViewById(R.id.radio1);
		AppCompatRadioButton option2 = muteCustomView.findViewById(R.id.radio2);
		final AppCompatCheckBox show = muteCustomView.findViewById(R.id.checkbox);
		// on the confirm button dialog box
		builder.setCancelable(false);
		builder.setPositiveButton(
				getString(R.string.all_dialog_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final JsonObject jsonObject = new JsonObject();
						jsonObject.addProperty("mobile", application.getUsername());

						// uuid stays empty when none of the three views match. The database update
						// then matches only rows whose chatroom_business_uuid is empty.
						String uuid = "";

							if (application.getCurrentViewFragment().equals("Chatroom List")) {
								// position defaults to 0 when data does not carry it, which
								// selects the first list item.
								int chatroomItemPosition = data.getInt("position", 0);
								ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
								// The server gets the id without the host suffix, while uuid keeps
								// the full form for the local chatroom_business_uuid match.
								jsonObject.addProperty("chat_room_id", fragment.chatroomListItems.get(
										chatroomItemPosition).getUuid().replace("@" + BuildConfig.host, ""));
								uuid = fragment.chatroomListItems.get(
										chatroomItemPosition).getUuid();
							} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST)){
								// Reads the static uuid field of BusinessTagListActivity instead
								// of anything in data.
								jsonObject.addProperty("chat_room_id", BusinessTagListActivity.uuid.replace("@" + BuildConfig.host, ""));
								uuid = BusinessTagListActivity.uuid;
							}else if (application.getCurrentViewFragment().equals("Business Detail")) {
								BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
								jsonObject.addProperty("chat_room_id", fragment.uuid.replace("@" + BuildConfig.host, ""));
								uuid = fragment.uuid;
							}

						// Here timestamp and mute are in milliseconds. With no radio id matched,
						// mute stays 0 and no mute_validity property is sent.
						long timestamp = System.currentTimeMillis();
						long mute = 0;
								switch (muteMeuOption.getCheckedRadioButtonId()) {
									case R.id.radio0:
										// 28800000 ms is 8 hours. 604800000 is 7 days
										// and 31536000000 is 365 days, all counted from now.
										mute = timestamp + 28800000;
										jsonObject.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute));
										break;
									case R.id.radio1:
										mute = timestamp + 604800000;
										jsonObject.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute));
										break;
									case R.id.radio2:
										mute = timestamp + 31536000000l;
										jsonObject.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute));
										break;
									default:
										break;
								}
						// The checkbox maps to 1 or 0, and the same value goes to the request body
						// and to chatroom_show_notification.
						int showNotification = 0;
						if (show.isChecked()) {
							showNotification = 1;
							jsonObject.addProperty("show_notification", 1);
						} else {
							jsonObject.addProperty("show_notification", 0);
						}

						if(application.getCurrentViewFragment().equals("Chatroom List")) {
							ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
							int chatroomItemPosition = data.getInt("position", 0);
						} else{
							// In the business department list activity, the UI is updated through
							// an "update_bt_mute" broadcast carrying the business uuid and the
							// expiry in milliseconds.
							if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST)){
								Intent intent = new Intent();
								intent.setAction("update_bt_mute");
								intent.putExtra("uuid",uuid);
								intent.putExtra("time",mute);
								localBroadcastManager.sendBroadcast(intent);
							}else {
								if (application.getCurrentViewFragment().equals("Business Detail")) {
									BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
									if (fragment != null) {
										// From Business Detail, the department list fragment, if
										// attached, receives the new expiry through
										// setMuteAllBusiness.
										BusinessDepartmentChatroomListFragment departmentFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
										Bundle bundle = new Bundle();
										bundle.putString("type", "");
										bundle.putByteArray("image", fragment.image);
										bundle.putBoolean("notification", fragment.notification);
										bundle.putString("ringtone", fragment.ringtone);
										bundle.putBoolean("blocked", fragment.blocked);
										bundle.putBoolean("followed", fragment.followed);
										bundle.putLong("muteNotification", mute);
										bundle.putInt("showNotification", fragment.showNotification);
										if (departmentFragment != null) {
											departmentFragment.setMuteAllBusiness(mute);
										}
									}
								}
							}
						}
						//update the 'mute' state in local database for the business chatrooms
						String mutes = "UPDATE chatroom SET  chatroom_mute_validity = '"+mute+"', " +
								"chatroom_show_notification = '"+showNotification+"' " +
								"WHERE chatroom_belong_id = '"+escapeSql(application.getUsername())+"' AND chatroom_business_uuid = '"+escapeSql(uuid)+"'";
						// mute is stored as a millisecond number inside quotes. For example, now =
						// 1,000,000 ms with radio0 stores '29800000'. If the default switch branch
						// ran, it stores '0'. The SQL is run before the request is sent, so the
						// local state changes even if the server call later fails.
						db.freeStyleQuery(mutes);
						//update server for the changes
						callWebserviceRetrofit(
								"/xun/user/setting/notification/chatroom/message/mute/update",
								WebService.RequestMethod.POST,
								jsonObject,
								null,
								callBackListener);
					}
				});
		// Cancel only closes, except in Business Detail, where it unchecks the fragment's
		// alertSwitch so the switch matches the unchanged mute state.
		builder.setNegativeButton(
				getString(R.string.all_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if(application.getCurrentViewFragment().equals("Business Detail")){
							BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
							fragment.alertSwitch.setChecked(false);
						}
					}
				});
		// create and Show the dialog
		AlertDialog muteAlert = builder.create();
		muteAlert.show();
	}

	/**
	 * Mute dialog for one chatroom or tag, or for several chatrooms selected in Chatroom List. A
	 * single target is collected into jsonObject, uuid and an optional displayName. A multiple
	 * selection fills muteList and its parallel lists instead. The rest of the OK handler branches
	 * on whether muteList is empty.
	 */
	public void displayMuteNotification(final Activity activity, final Bundle data ,final IHandleAPICallBack callBackListener) {
		// Build Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Set Dialog Title
		builder.setTitle(getString(R.string.all_dialog_title_mute_notification_for));
		//Inflate View
		LayoutInflater inflater = LayoutInflater.from(activity);
		View muteCustomView = inflater.inflate(R.layout.mute_notification_menu, null);
		// Set View
		builder.setView(muteCustomView);
		// Retrieve Radio Group
		final RadioGroup muteMeuOption = muteCustomView.findViewById(R.id.radioGroup1);
		AppCompatRadioButton option0 = muteCustomView.findViewById(R.id.radio0);
		option0.setChecked(true);
		AppCompatRadioButton option1 = muteCustomView.findViewById(R.id.radio1);
		AppCompatRadioButton option2 = muteCustomView.findViewById(R.id.radio2);
		final AppCompatCheckBox show = muteCustomView.findViewById(R.id.checkbox);
		// on the confirm button dialog box
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final JsonObject jsonObject = new JsonObject();
						jsonObject.addProperty("mobile", application.getUsername());
						// muteList, uuidList, timeList and showNotificationList are parallel:
						// index i in each refers to the same selected chatroom. uuidList and
						// muteList are filled together. timeList gets entries only when a radio
						// case matches, and showNotificationList is always filled.
						ArrayList<JsonObject> muteList = new ArrayList<JsonObject>();
						ArrayList<String> uuidList = new ArrayList<>();
						ArrayList<Long> timeList = new ArrayList<>();
						ArrayList<Integer> showNotificationList = new ArrayList<>();


						// An empty uuid skips the single-target database writes further down. An
						// empty displayName sends those writes to the chatroom tables, and a
						// non-empty one sends them to the tag tables.
						String uuid = "";
						String displayName = "";

						if (application.getCurrentViewFragment().equals("Contact Profile")) {
							ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
							jsonObject.addProperty("chat_room_id", fragment.chatroomID.replace("@" + BuildConfig.host, ""));
							uuid = fragment.chatroomID;
						} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_TAG_INFO)){
							// A tag info id may hold a chatroom and a tag joined by "#$". For
							// example, "abc@host#$Sales" splits into "abc@host" and "Sales". "abc"
							// is sent as chat_room_id, uuid becomes "abc@host", and displayName
							// comes from data's "dname", not from the split.
							uuid = data.getString("id");
							String tagName = data.getString("dname");
							if (uuid.contains("#$")) {
								String[] chatroomIDSplit = uuid.split("\\#\\$");
								String[] split2 = chatroomIDSplit[0].split("\\@");
								jsonObject.addProperty("chat_room_id", split2[0]);
								uuid = chatroomIDSplit[0];
								displayName = tagName;
							} else {
								// Without the separator, the id is sent unchanged, uuid keeps it
								// and displayName stays empty, so it is treated as a plain
								// chatroom.
								jsonObject.addProperty("chat_room_id", uuid);
							}
						} else {
							if (application.getCurrentViewFragment().equals("Chatroom List")) {
								// Each selected id gets its own request body with the user name
								// and the host-stripped id. uuidList keeps the full id for the
								// database writes.
								ArrayList<String> chatroomIdList = data.getStringArrayList("chatroomIdList");
								for (int i = 0; i < chatroomIdList.size(); i++) {
									final JsonObject json = new JsonObject();
									json.addProperty("mobile", application.getUsername());
									json.addProperty("chat_room_id", chatroomIdList.get(i).replace("@" + BuildConfig.host, ""));
									uuidList.add(chatroomIdList.get(i));
									muteList.add(json);
								}
							} else if(application.getCurrentViewFragment().equals("Chat Inbox")){
								ChatInboxFragment fragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
								// For "private" rooms the target is the fragment's chatroomID. For
								// "business" rooms, uuid is the part of tagID before "#$" and
								// displayName is the department name. Any other chatroomType
								// leaves uuid empty.
								if(fragment.chatroomType.equals("private")){
									String id = data.getString("chatroomID", " ");
									jsonObject.addProperty("chat_room_id", fragment.chatroomID.replace("@" + BuildConfig.host, ""));
									uuid = fragment.chatroomID;
								}else if(fragment.chatroomType.equals("business")){
									String id = data.getString("tagID", " ");
									jsonObject.addProperty("chat_room_id", fragment.tagID.replace("@" + BuildConfig.host, ""));
									uuid = fragment.tagID.split("#\\$")[0];
									displayName = fragment.departmentName;
								}
							}else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST)){
								// Here data's "tag" uses the same "#$" form as in tag info, but
								// displayName comes from the text after the separator. For
								// example, "abc@host#$Sales" gives displayName "Sales".
								final int chatroomItemPosition = data.getInt("position", 0);
								uuid = data.getString("tag");
								if(uuid.contains("#$")){
									String[] chatroomIDSplit = uuid.split("\\#\\$");
									String[] split2 = chatroomIDSplit[0].split("\\@");
									jsonObject.addProperty("chat_room_id", split2[0]);
									uuid = chatroomIDSplit[0];
									displayName = chatroomIDSplit[1];
								}else{
									jsonObject.addProperty("chat_room_id", uuid);
								}
							}else if(application.getCurrentViewFragment().equals("Business Detail")){
								BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
								// chat_room_id is sent as the fragment's uuid unchanged, and the
								// local uuid gets "@" plus host appended so it matches the
								// chatroom_id form in the database.
								jsonObject.addProperty("chat_room_id", fragment.uuid);
								uuid = fragment.uuid + "@" + BuildConfig.host;
							}
						}

						// Here mute is in milliseconds, because timestamp is not divided by 1000.
						// muteAllBusiness works in the same unit, and the value is stored locally
						// in this unit.
						long timestamp = System.currentTimeMillis();
						long mute = 0;
						// The same expiry is used for every selected chatroom, and timeList gets
						// one copy per item in muteList. For a single target, only jsonObject gets
						// the formatted time.
						switch (muteMeuOption.getCheckedRadioButtonId()) {
							case R.id.radio0:
								mute = timestamp + 28800000;
								String time = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute);
								if (muteList.size() > 0) {
									for (int i = 0; i < muteList.size(); i++) {
										muteList.get(i).addProperty("mute_validity", time);
										timeList.add(mute);
									}
								} else {
									jsonObject.addProperty("mute_validity", time);
								}
								break;
							case R.id.radio1:
								mute = timestamp + 604800000;
								String time2 = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute);
								if (muteList.size() > 0) {
									for (int i = 0; i < muteList.size(); i++) {
										muteList.get(i).addProperty("mute_validity", time2);
										timeList.add(mute);
									}
								} else {
									jsonObject.addProperty("mute_validity", time2);
								}
								break;
							case R.id.radio2:
								mute = timestamp + 31536000000l;
								String time3 = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", mute);
								if (muteList.size() > 0) {
									for (int i = 0; i < muteList.size(); i++) {
										muteList.get(i).addProperty("mute_validity", time3);
										timeList.add(mute);
									}
								} else {
									jsonObject.addProperty("mute_validity", time3);
								}
								break;
							default:
								break;
						}

						// The checkbox becomes 1 or 0. In the multi case each body gets it and
						// showNotificationList gets one entry per item. In the single case only
						// jsonObject gets it.
						int showNotification = 0;
						if (show.isChecked()) {
							if (muteList.size() > 0) {
								for (int i = 0; i < muteList.size(); i++) {
									muteList.get(i).addProperty("show_notification", 1);
									showNotificationList.add(1);
								}
							} else {
								jsonObject.addProperty("show_notification", 1);
							}
							showNotification = 1;
						} else {
							if (muteList.size() > 0) {
								for (int i = 0; i < muteList.size(); i++) {
									muteList.get(i).addProperty("show_notification", 0);
									showNotificationList.add(0);
								}
							} else {
								jsonObject.addProperty("show_notification", 0);
							}
						}

						// The tag property is sent only for tag targets, so the server can tell a
						// department mute from a whole-chatroom mute.
						if (displayName!=null && !displayName.equals("")){
							jsonObject.addProperty("tag", displayName);
						}
						//update the UI
						if (application.getCurrentViewFragment().equals("Contact Profile")) {
							ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
							fragment.showNotificationStatus = showNotification;
							fragment.suggestedMuteTime = mute;
							// The profile shows the expiry formatted as "dd/MM/yyyy, h:mm a" in
							// the base_label_mute_until string.
							fragment.dateDisplayer.setText(getString(R.string.base_label_mute_until, DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", mute)));
						} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_TAG_INFO)){
							Intent intent = new Intent();
							intent.putExtra("shownotification",showNotification);
							intent.putExtra("mute",mute);
							intent.setAction("update");
							localBroadcastManager.sendBroadcast(intent);
						} else {
							if (application.getCurrentViewFragment().equals("Chatroom List")) {
								ChatroomListFragment fragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
								if(fragment!=null) {
									// The list receives the parallel id and time lists, and then
									// leaves selection mode.
									fragment.setMute(uuidList, timeList);
									fragment.adapter.clearSelections();
									fragment.adapter.setSelectionAction(false);
								}
							} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_BUSINESS_DEPARTMENT_CHATROOM_LIST)){
								final int chatroomItemPosition = data.getInt("position", 0);
								Intent intent = new Intent();
								intent.setAction("update_single_mute");
								// "pos" uses getInt without a default, which Bundle treats as 0
								// when the key is missing, matching the default read above.
								intent.putExtra("pos",data.getInt("position"));
								intent.putExtra("time",mute);
								localBroadcastManager.sendBroadcast(intent);
							} else if (application.getCurrentViewFragment().equals("Chat Inbox")){
								// From a business Chat Inbox, the department list fragment, if
								// still attached, gets the new expiry for the item at data's
								// position.
								BusinessDepartmentChatroomListFragment fragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
								if(fragment != null){
									fragment.setMuteBusiness(data.getInt("position",0),mute);
								}
							}else{
								if(application.getCurrentViewFragment().equals("Business Detail")){
									BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
									fragment.showNotificationStatus = showNotification;
									fragment.suggestedMuteTime = mute;
								}
							}
						}
						// Single-target writes run only when uuid was resolved. An empty
						// displayName updates the chatroom row, and a non-empty one updates the
						// tag row.
						if(!uuid.equals("") && displayName != null){
							if(displayName.equals("")){
								String mutes = "UPDATE chatroom SET chatroom_mute_validity = '"+mute+"', " +
										"chatroom_show_notification = '"+showNotification+"' " +
										"WHERE chatroom_belong_id = '"+escapeSql(application.getUsername())+"' AND chatroom_id = '"+escapeSql(uuid)+"'";
								db.freeStyleQuery(mutes);

								// The preference row is keyed by the host-stripped chatroom id
								// with tag ''. It is inserted when the SELECT finds no row and
								// updated otherwise, so repeated mutes do not create duplicate
								// rows.
								if(db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + escapeSql(uuid.replace("@" + BuildConfig.host,"")) + "'" + " AND tag = ''").isEmpty()){
									ChatroomPreference chatroomPreference = new ChatroomPreference();
									chatroomPreference.setChat_room_id(uuid.replace("@" + BuildConfig.host,""));
									chatroomPreference.setShow_notification(showNotification);
									chatroomPreference.setMute_validity(mute);
									db.addChatroomPreference(chatroomPreference);
								}else{
									String chatroomPreferenceSetting = "UPDATE chatroompreference SET mute_validity = '"+mute+"', " +
											"show_notification = '"+showNotification+"' " +
											"WHERE chat_room_id = '"+escapeSql(uuid.replace("@" + BuildConfig.host,""))+"' AND tag = ''";
									db.freeStyleQuery(chatroomPreferenceSetting);
								}
							}else{
								// The tag row id is uuid, "#$" and displayName joined together.
								// Each part is escaped separately, and the separator is added
								// between them.
								String mutes = "UPDATE tag SET tag_mute_validity = '"+mute+"', " +
										"tag_show_notification = '"+showNotification+"' " +
										"WHERE tag_id = '"+escapeSql(uuid)+"#$"+escapeSql(displayName)+"'";
								db.freeStyleQuery(mutes);

								// Same insert-or-update as above, but keyed by the chatroom id
								// together with the tag name, so a chatroom and each of its tags
								// keep separate preference rows.
								if(db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + escapeSql(uuid.replace("@" + BuildConfig.host,"")) + "'" + " AND tag = '" + escapeSql(displayName) + "'").isEmpty()){
									ChatroomPreference chatroomPreference = new ChatroomPreference();
									chatroomPreference.setChat_room_id(uuid.replace("@" + BuildConfig.host,""));
									chatroomPreference.setShow_notification(showNotification);
									chatroomPreference.setMute_validity(mute);
									chatroomPreference.setTag(displayName);
									db.addChatroomPreference(chatroomPreference);
								}else{
									String chatroomPreferenceSetting = "UPDATE chatroompreference SET mute_validity = '"+mute+"', " +
											"show_notification = '"+showNotification+"' " +
											"WHERE chat_room_id = '"+escapeSql(uuid.replace("@" + BuildConfig.host,""))+"' AND tag = '"+escapeSql(displayName)+"'";
									db.freeStyleQuery(chatroomPreferenceSetting);
								}
							}
						}

						// For a multiple selection, each index repeats the chatroom-row update and
						// the preference insert-or-update, using the per-item values from timeList
						// and showNotificationList.
						if (muteList.size() > 0) {
							for (int i = 0; i < muteList.size(); i++) {
								String mutes = "UPDATE chatroom SET chatroom_mute_validity = '"+timeList.get(i)+"', " +
										"chatroom_show_notification = '"+showNotificationList.get(i)+"' " +
										"WHERE chatroom_belong_id = '"+escapeSql(application.getUsername())+"' AND chatroom_id = '"+escapeSql(uuidList.get(i))+"'";
								db.freeStyleQuery(mutes);

								if(db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + escapeSql(uuidList.get(i).replace("@" + BuildConfig.host,"")) + "'" + " AND tag = ''").isEmpty()){
									ChatroomPreference chatroomPreference = new ChatroomPreference();
									chatroomPreference.setChat_room_id(uuidList.get(i).replace("@" + BuildConfig.host,""));
									chatroomPreference.setShow_notification(showNotificationList.get(i));
									chatroomPreference.setMute_validity(timeList.get(i));
									db.addChatroomPreference(chatroomPreference);
								}else{
									String chatroomPreferenceSetting = "UPDATE chatroompreference SET mute_validity = '"+timeList.get(i)+"', " +
											"show_notification = '"+showNotificationList.get(i)+"' " +
											"WHERE chat_room_id = '"+escapeSql(uuidList.get(i).replace("@" + BuildConfig.host,""))+"' AND tag = ''";
									db.freeStyleQuery(chatroomPreferenceSetting);
								}
							}
						}

						// One request is sent per selected chatroom, and the same callBackListener
						// is given to every request. A single target sends jsonObject once.
						if (muteList.size() > 0) {
							for (int i = 0; i < muteList.size(); i++) {
								final Gson gson = new Gson();
								callWebserviceRetrofit(
										"/xun/user/setting/notification/chatroom/message/mute/update",
										WebService.RequestMethod.POST,
										muteList.get(i),
										null,
										callBackListener);

							}
						} else {
							callWebserviceRetrofit(
									"/xun/user/setting/notification/chatroom/message/mute/update",
									WebService.RequestMethod.POST,
									jsonObject,
									null,
									callBackListener);
						}
					}
				});
		// Cancel closes the dialog. It then unchecks alertSwitch in Contact Profile or Business
		// Detail, or, in the tag info activity, sends an "update_cancel" broadcast so that screen
		// can undo its switch.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if(application.getCurrentViewFragment().equals("Contact Profile")){
							ContactProfileFragment fragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
							fragment.alertSwitch.setChecked(false);
						} else if(application.getCurrentActivity().getClass().getSimpleName().equalsIgnoreCase(XunApplication.ACTIVTY_TAG_INFO)){
							Intent intent = new Intent();
							intent.setAction("update_cancel");
							localBroadcastManager.sendBroadcast(intent);
						}else{
							if(application.getCurrentViewFragment().equals("Business Detail")) {
								BusinessDetailFragment fragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
								fragment.alertSwitch.setChecked(false);
							}
						}
					}
				});
		// create and Show the dialog
		AlertDialog muteAlert = builder.create();
		muteAlert.show();
	}
}
