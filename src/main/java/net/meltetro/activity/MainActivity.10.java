package net.meltetro.activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

/**
 * Fragments are found by string tag ("Chat Inbox", "Chatroom List" and others). These tags must
 * match the ones used when the fragments are added, or every lookup here returns null and the
 * update is skipped.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private ImageButton back;
    private LinearLayout receiverChatroomInfo;
    private ImageView receiverPhoto;
    private TextView receiverInitial;
    private EmojiTextView receiverName;
    public ImageView businessIcon;
    public LinearLayout businessInfoRow;
    public EmojiTextView businessDepartmentName;

    private TextView userInfo;
    private ImageView userPhoto;
    private TextView userInitial;
    private TextView userName;


    private String currentViewFragment = "";

    private boolean isSessionExpiredDialogShown = false;

    /**
     * Clears the stored credentials and profile, then shows a dialog that ends in login. It does
     * nothing once the activity is finishing, and calls made while the dialog is up are ignored.
     * The clearing runs on the caller's thread; only the dialog is posted to the UI thread.
     */
    public void displaySessionExpiredDialog() {
        if (!isFinishing()) {
            if (isSessionExpiredDialogShown) {
                return;
            }
            // The flag is set before the dialog is posted, so a second call that arrives before
            // the dialog is built is already turned away.
            isSessionExpiredDialogShown = true;
            application.setUsername("");
            application.setPassword("");
            MyXMPP.setLoginUser("");
            MyXMPP.setPasswordUser(" ");
            application.setCountryCode("");
            application.setCountryPhoneCode("");
            application.setMobileNumber("");
            application.setDisplayName("");
            application.setDisplayPicture(null);
            application.setIsRegistered(false);
            application.setIsProfileSet(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    // With cancelable false, back presses and outside taps do not close the
                    // dialog. The cancel listener runs only if the dialog is cancelled some other
                    // way, and that path still ends in login.
                    builder.setCancelable(false);
                    builder.setMessage(R.string.all_dialog_msg_duplicate_log_on);

                    builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reset before leaving, so a later session expiry can show the dialog
                            // again.
                            isSessionExpiredDialogShown = false;
                            goToLogin();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isSessionExpiredDialogShown = false;
                            goToLogin();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });


        }
    }


    /**
     * Rebuilds the drawer header and row handlers from the profile stored in the application. It
     * is posted to the UI thread, so any thread may call it. Repeated calls replace the click
     * listeners rather than adding more.
     */
    public void setupLeftDrawer () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Cancel any Picasso load still pending into this view, so an older request cannot
                // overwrite the picture drawn below.
                Picasso.with(getApplicationContext()).cancelRequest(userPhoto);

                Log.i(tag, "update display picture xx1");

                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, application.getDisplayPicture(), application.getDisplayName(), application.getDefaultColor(), application.getCurrentChatroomID());
                userName.setText(application.getDisplayName());

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // The username holds the number without its leading plus. The plus is added so
                    // the number parses as international, and the country code is the default
                    // region. For example, "442079460958" formats as "+44 20 7946 0958".
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
                    String nationalPhone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    userInfo.setText(nationalPhone);
                } catch (NumberParseException e) {
                    // If parsing fails, the raw username is shown unformatted.
                    userInfo.setText(application.getUsername());
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }


                LinearLayout productButton = (LinearLayout) findViewById(R.id.productRow);
                TextView productText = (TextView)findViewById(R.id.productText);
                productButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(MainActivity.this, BlockedBusinessActivity.class);
	                    startActivity(intent);

                    }
                });


                LinearLayout contactButton = (LinearLayout) findViewById(R.id.contactRow);
                TextView contactText = (TextView)findViewById(R.id.contactText);
                contactButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick (View v) {


                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            // Ignore the tap while a page change from the chatroom list is
                            // pending. The flag is set before callFragment, so a quick second tap
                            // is dropped. Nothing opens when the chatroom list fragment is not
                            // present.
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            callFragment("Search Business", null);
                        }

	                }
                });



                LinearLayout settingButton = (LinearLayout) findViewById(R.id.settingRow);
                TextView settingText = (TextView)findViewById(R.id.settingText);
                settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {



                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a SettingsActivity already in the task,
                        // delivering the intent through onNewIntent instead of stacking a second
                        // copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);


                    }
                });


                LinearLayout aboutButton = (LinearLayout) findViewById(R.id.aboutRow);
                TextView aboutText = (TextView)findViewById(R.id.HelpText);
                aboutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            Bundle bundle = new Bundle();
                            // Records the chatroom list as the page the new page was opened from.
                            bundle.putString("parentFragment", "Chatroom List");
                            callFragment("About", bundle);
                        }

                    }
                });


                final LinearLayout addTestingButton = (LinearLayout) findViewById(R.id.addTestingRow);
		        addTestingButton.setVisibility(View.GONE);
                TextView addTestingText = (TextView)findViewById(R.id.addTestingText);
		        addTestingButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {
                        autoAddContact();
			        }
		        });


		        // only shown in the development build
		        LinearLayout logButton = (LinearLayout) findViewById(R.id.logRow);
		        // The log and logout rows are visible only when the package name is the
		        // development build's id.
		        if (getApplicationContext().getPackageName().equals("com.xun.dev")) {
			        logButton.setVisibility(View.VISIBLE);
		        } else {
			        logButton.setVisibility(View.GONE);
		        }
		        TextView logText = (TextView)findViewById(R.id.logText);
		        logButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                        if (chatroomListFragment != null) {
                            if (chatroomListFragment.isNextPageClicked) {
                                return;
                            }
                            chatroomListFragment.isNextPageClicked = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("parentFragment", "Chatroom List");
                            callFragment("Log", bundle);
                        }

			        }
		        });


		        // only shown in the development build
		        LinearLayout logoutButton = (LinearLayout) findViewById(R.id.logoutRow);
		        if (getApplicationContext().getPackageName().equals("com.xun.dev")) {
			        logoutButton.setVisibility(View.VISIBLE);
		        } else {
			        logoutButton.setVisibility(View.GONE);
		        }
		        TextView logoutText = (TextView)findViewById(R.id.logoutText);
		        logoutButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {

                        Bundle bundle = new Bundle();
						bundle.putString("type", "Logout");
						// Logout goes through a confirmation dialog. The "type" entry tells the
						// dialog which action it confirms.
						displayConfirmationDialog(getString(R.string.main_dialog_msg_logout_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_logout), bundle);

			        }
		        });

		        LinearLayout sendLogsButton = (LinearLayout) findViewById(R.id.sendLogRow);
		        TextView sendLogs = (TextView)findViewById(R.id.sendLogText);
		        sendLogsButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick (View view) {
			        }
		        });
		        sendLogsButton.setVisibility(View.GONE);
            }

        });

    }


    public void setBack() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Fills the toolbar header for an open chat. Any chatroomType other than "business" is drawn
     * as a person. Business rooms also show the department row. chatroomType must not be null.
     */
    public void displayReceiverInfo(String name, final byte[] image, String defaultColor, String departmentName, String chatroomType, boolean dbSelectionAction) {
        getSupportActionBar().setTitle("");
        receiverChatroomInfo.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);

        receiverName.setText(name);

        // Cancel the pending load first so a previous chat's picture cannot land on this header.
        Picasso.with(getApplicationContext()).cancelRequest(receiverPhoto);
        if (!(chatroomType.equals("business"))) {

            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, name, defaultColor, null);
        } else {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessDepartmentName.setText(departmentName);

            General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, departmentName, defaultColor);

        }

        // Tapping the header opens the profile for the inbox's chatroom, but only when the inbox
        // fragment exists and no page change is pending.
        receiverChatroomInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                if (chatInboxFragment != null) {
                    if (chatInboxFragment.isNextPageClicked) {
                        return;
                    }
                    chatInboxFragment.isNextPageClicked = true;
                    toContactProfileActivity(chatInboxFragment.chatroomID);
                }
            }
        });
    }

    /**
     * Both branches show the department row with the business icon hidden. "private" rooms draw a
     * personal picture. Other rooms draw the business picture, given searchQuery where
     * displayReceiverInfo passes the department name.
     */
    public void displayInfo(String name, final byte[] image, String defaultColor, String searchQuery, String chatroomType, String departmentName) {
        getSupportActionBar().setTitle("");
        receiverChatroomInfo.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);

        receiverName.setText(name);

        Picasso.with(getApplicationContext()).cancelRequest(receiverPhoto);

        if ((chatroomType.equals("private"))) {

            businessInfoRow.setVisibility(View.VISIBLE);
            businessIcon.setVisibility(View.GONE);
            businessDepartmentName.setText(departmentName);

            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, name, defaultColor, null);

        } else {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessIcon.setVisibility(View.GONE);
            businessDepartmentName.setText(departmentName);

            General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, image, searchQuery, defaultColor);
        }
    }

    public void hideReceiverInfo() {
        receiverChatroomInfo.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
    }

    /**
     * Acts on the views passed in rather than this activity's own fields.
     */
    public void hideReceiverInfo(LinearLayout receiverChatroomInfo, ImageButton back) {
        receiverChatroomInfo.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
    }

    /**
     * Matches by full class name. Since Android O, getRunningServices reports only the caller's
     * own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }



    /**
     * Called after a chat is stored. The open inbox is updated only if it shows that chatroom, and
     * both chatroom lists reload. Skipped once the activity is finishing.
     */
    public void afterInsertChat(final String chatroomID, final int newChatID) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        Log.i(tag, "re = " + chatInboxFragment.chatroomID + "," + chatroomID);
                        if (chatInboxFragment.chatroomID.equals(chatroomID)) {
                            Log.i(tag, "newChatID = " + newChatID);
                            chatInboxFragment.updateInsertedRecord(newChatID);
                            Log.i(tag, "send6");
                        }
                    }

                    fragmentManager = getSupportFragmentManager();
                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                    if (businessDepartmentChatroomListFragment != null) {
                        businessDepartmentChatroomListFragment.loadChatroomList();
                    }

                    fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.loadChatroomList();
                    }
                }
            });
        }
    }



    /**
     * Unlike the other two overloads, this one does not post to the UI thread. The fragment calls
     * run on whichever thread calls it. The business department list reloads only when it shows
     * the same business uuid; the chatroom list always receives the update.
     */
    public void afterInsertChat(final String chatroomType, final String chatroomID, final String businessUuid, final String businessName, final String initial, final String name, final String message, final long timestamp, final String currentChatroomID) {
        if (!isFinishing()) {

            if (chatroomType.equals("business")) {


                FragmentManager fragmentManager = getSupportFragmentManager();
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                if (businessDepartmentChatroomListFragment != null) {
                    if (businessDepartmentChatroomListFragment.uuid.equals(businessUuid)) {
                        businessDepartmentChatroomListFragment.loadChatroomList();
                    }
                }
            }


            FragmentManager fragmentManager = getSupportFragmentManager();
            ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
            if (chatroomListFragment != null) {
                chatroomListFragment.updateChatroom(chatroomType, chatroomID, initial, name, message, timestamp, currentChatroomID);
            }
        }
    }



    /**
     * Runs after a chatroom is created or changed. It patches the names and images held by the
     * open detail, profile and inbox fragments whose ids match, then reloads the lists. For
     * business rooms, businessName is the business and fullName the department. For other rooms,
     * fullName is the person.
     */
    public void afterInsertChat(final String chatroomType, final String createChatroomID, final String fullName, final byte[] image, final String businessUuid, final String businessName, final String chatroomID, final String department, final long timestamp) {
        Log.i(tag, "afterInsertChat2");
        Log.i(tag, "run?2");
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonObject obj = new JsonObject();

                    if (chatroomType.equals("business")) {


                        FragmentManager fragmentManager = getSupportFragmentManager();
                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) fragmentManager.findFragmentByTag("Business Detail");
                        if (businessDetailFragment != null) {
                            if (businessDetailFragment.parentFragment.equals("Chat Inbox")) {


                                if (businessDetailFragment.uuid.equals(businessUuid)) {
                                    businessDetailFragment.name = businessName;
                                    businessDetailFragment.departmentName = fullName;
                                    businessDetailFragment.businessName.setText(businessDetailFragment.name);

                                    if (businessDetailFragment.chatroomID.equals(createChatroomID)) {

                                        obj.addProperty("chat_room_id", createChatroomID.replace("@chat.example", ""));
                                        businessDetailFragment.businessDepartmentName.setText(businessDetailFragment.departmentName);
                                    }

                                }
                            }
                        }
                    } else {

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) fragmentManager.findFragmentByTag("Contact Profile");
                        if (contactProfileFragment != null) {
                            if (contactProfileFragment.chatroomID.equals(createChatroomID)) {

                                obj.addProperty("chat_room_id", createChatroomID.replace("@chat.example", ""));
                                contactProfileFragment.name = fullName;
                                contactProfileFragment.image = image;
                                contactProfileFragment.userName.setText(contactProfileFragment.name);


	                            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), contactProfileFragment.userInitial, contactProfileFragment.userPhoto, contactProfileFragment.image, contactProfileFragment.name, contactProfileFragment.defaultColor, contactProfileFragment.chatroomID);
                            }
                        }
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) fragmentManager.findFragmentByTag("Chat Inbox");
                    if (chatInboxFragment != null) {
                        // Runs for any chatroom, before the ids are compared, so the inbox leaves
                        // its processing state even when the event is for another room.
                        chatInboxFragment.isProcessing = false;
                        chatInboxFragment.updateChatInboxContent();
                        if (chatInboxFragment.chatroomID.equals(createChatroomID)) {
                            if (chatroomType.equals("business")) {
                                chatInboxFragment.name = businessName;
                                chatInboxFragment.departmentName = fullName;
                                chatInboxFragment.image = image;
                            } else {
                                chatInboxFragment.name = fullName;
                                chatInboxFragment.image = image;
                            }

                            String fragment = application.getCurrentViewFragment();
                            // The header is redrawn only while the inbox is the current view, so
                            // another screen's toolbar is not overwritten.
                            if (fragment.equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
                            }
                        } else if (chatInboxFragment.chatroomID.equals(chatroomID)) {
                            if (chatroomType.equals("business")) {
                                chatInboxFragment.name = businessName;
                                chatInboxFragment.departmentName = fullName;
                                chatInboxFragment.image = image;
                            }
                            String fragment = application.getCurrentViewFragment();
                            if (fragment.equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image, chatInboxFragment.defaultColor, chatInboxFragment.departmentName, chatInboxFragment.chatroomType, chatInboxFragment.selectionAction);
                            }
                        }
                    }

                    if (chatroomType.equals("business")) {

                        fragmentManager = getSupportFragmentManager();
                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) fragmentManager.findFragmentByTag("Business Department Chatroom List");
                        if (businessDepartmentChatroomListFragment != null) {
                            // The department list reloads whatever its uuid. Only its name is
                            // limited to the matching business.
                            businessDepartmentChatroomListFragment.loadChatroomList();
                            if (businessDepartmentChatroomListFragment.uuid.equals(businessUuid)) {
                                businessDepartmentChatroomListFragment.name = businessName;
                                String fragment = application.getCurrentViewFragment();
                                fragment.equals("Business Department Chatroom List");
                            }
                        }
                    }


                    fragmentManager = getSupportFragmentManager();
                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) fragmentManager.findFragmentByTag("Chatroom List");
                    if (chatroomListFragment != null) {
                        chatroomListFragment.loadChatroomList();
                    }
                }
            });
        }
    }
}
