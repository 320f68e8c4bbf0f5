package net.meltetro.activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatSettingFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.NotificationFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.model.BlockedUser;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;

/**
 * Hosts the app's main fragments and shows confirmation dialogs on their behalf. Each confirm
 * action is routed back to the fragment that asked for it.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();

    private String currentViewFragment = "";

    /**
     * Shows a non-cancelable confirmation dialog whose buttons depend on two keys: the screen name
     * from application.getCurrentViewFragment() and bundle's "type" string. A null message,
     * cancelText or actionText, or an empty message, shows nothing. Empty button labels fall back
     * to the app's default Cancel/OK strings. Every branch except "Notification" and the
     * unknown-screen fallback reads bundle.getString("type"), so callers must pass a bundle
     * carrying that key.
     */
    public void displayConfirmationDialog(String message, String cancelText, String actionText, final Bundle bundle){
        // A dialog cannot be attached to an activity that is finishing, so no dialog is shown once
        // finish has begun.
        if (isFinishing()) {
            return;
        }
        // Empty button labels are allowed and replaced with defaults below, but null labels
        // suppress the dialog entirely.
        if (message != null && cancelText != null && actionText != null) {
            if (!message.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                // Back and outside touches cannot close the dialog, so one of the two buttons
                // always runs. The negative handlers that reset isProcessing depend on this.
                builder.setCancelable(false);
                if (cancelText.equals("")) {
                    cancelText = getString(R.string.all_dialog_cancel);
                }
                if (actionText.equals("")) {
                    actionText = getString(R.string.all_dialog_OK);
                }
                // This default negative button only dismisses. The Block, Ignore and Chat Inbox
                // branches call setNegativeButton again later, and the builder keeps only the last
                // one set.
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The screen names compared here are the same strings used as fragment tags in
                // findFragmentByTag. Renaming a tag means changing both places.
                if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    if (bundle.getString("type").equals("Delete")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                    // The fragment is looked up when the button is pressed, not
                                    // when the dialog is built. If it has been removed by then,
                                    // the confirm does nothing.
                                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                    if (chatroomListFragment != null) {
                                        chatroomListFragment.deleteChatroom(bundle);
                                        // Leaves long-press selection mode after the delete, then
                                        // closes the selection toolbar, so the list returns to
                                        // normal browsing.
                                        chatroomListFragment.adapter.setSelectionAction(false);
                                        chatroomListFragment.clearSelection();
                                        chatroomListFragment.adapter.isLongPress = false;
                                        closeToolbar();
                                    }
                            }
                        });
                    }else if (bundle.getString("type").equals("Delete Group")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                    ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                    if (chatroomListFragment != null) {
                                        chatroomListFragment.deleteChatroom(bundle);
                                        // For each group id in chatroomIdList, its groupinfo and
                                        // groupmember rows are removed after deleteChatroom. An
                                        // empty list removes no rows but still clears the
                                        // selection.
                                        for (int i = 0; i < bundle.getStringArrayList("chatroomIdList").size(); i++) {
                                            // quotes are doubled so the id stays a single SQL literal
                                            String query = "DELETE FROM groupinfo WHERE groupJid ='" + String.valueOf(bundle.getStringArrayList("chatroomIdList").get(i)).replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleSelect(query);
                                            String query2 = "DELETE FROM groupmember WHERE groupJid = '" + String.valueOf(bundle.getStringArrayList("chatroomIdList").get(i)).replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleSelect(query2);
                                        }
                                        chatroomListFragment.clearSelection();
                                        closeToolbar();
                                    }
                            }
                        });
                    }else if (bundle.getString("type").equals("Exit Group")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    displayLoadingDialog("Processing");
                                    // Sends one leave request per selected group, each carrying
                                    // the current user's mobile and that group's jid. An empty
                                    // list sends no request.
                                    for (int i = 0; i < bundle.getStringArrayList("chatroomIdList").size(); i++) {
                                        JsonObject jsonInput = new JsonObject();
                                        jsonInput.addProperty("mobile",application.getUsername());
                                        jsonInput.addProperty("group_jid", bundle.getStringArrayList("chatroomIdList").get(i));
                                        Gson gson = new Gson();
                                        callWebservice("/xun/group_chat/participant/leave", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput),null);
                                    }
                                    chatroomListFragment.clearSelection();
                                    closeToolbar();
                                }
                            }
                        });
                    }else if (bundle.getString("type").equals("Archive")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    // Archive resets the adapter the same way Delete does, so the
                                    // list leaves selection mode after the archive.
                                    chatroomListFragment.archiveChatroom(bundle);
                                    chatroomListFragment.adapter.setSelectionAction(false);
                                    chatroomListFragment.clearSelection();
                                    chatroomListFragment.adapter.isLongPress = false;
                                    closeToolbar();
                                }
                            }
                        });
                    }else{
                        // Any Chatroom List type other than Delete, Delete Group, Exit Group or
                        // Archive runs the sign-out sequence. A new type must get its own branch
                        // above this one, or confirming it signs the user out.
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
                                if (chatroomListFragment != null) {
                                    // The loading dialog covers the disconnect and cleanup and is
                                    // dismissed before the splash screen starts.
                                    displayLoadingDialog(null);
                                    try {
                                        Log.d(tag, "Disconnecting...");
                                        // Disconnecting and clearing notifications each sit in
                                        // their own try block. A failure in either still lets the
                                        // stored identity below be wiped and the splash screen
                                        // open.
                                        MyXMPP.connection.disconnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // cancel all notification
                                    try {
                                        Log.d(tag, "Cancel All Notification 2");
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();
                                        application.notificationCollection.clear();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Blanks every stored identity field and both flags so the
                                    // next launch treats the device as unregistered. The
                                    // crash-report setting goes back to on rather than being left
                                    // as it was.
                                    application.setUsername("");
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

                                    // The launcher badge is reset to zero only when the current
                                    // launcher package is not listed in the miui_launcher array
                                    // resource.
                                    List<String> miuiLauncher = Arrays.asList(MainActivity.this.getResources().getStringArray(R.array.miui_launcher));
                                    if(!miuiLauncher.contains(application.getLauncherPackageName())){
                                        ShortcutBadger.applyCount(getApplicationContext(), 0);
                                    }

                                    Intent sendBackToMainSplash = new Intent(MainActivity.this, SplashActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity
                                    // and removes everything above it in the task. The finish()
                                    // that follows also closes this activity, so Back cannot
                                    // return to the signed-out screen.
                                    sendBackToMainSplash.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(sendBackToMainSplash);
                                    finish();
                                }
                            }
                        });
                    }
                }else{
                    if (application.getCurrentViewFragment().equals("Contact Profile")) {
                        if (bundle.getString("type").equals("Block")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                        if (contactProfileFragment != null) {
                                            displayLoadingDialog(null);
                                            dialog.dismiss();
                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            // Stripping the chat domain suffix from the chatroom
                                            // id leaves the bare number. That number is sent as
                                            // block_mobile and stored as the blocked contact.
                                            jsonInput.addProperty("block_mobile", contactProfileFragment.chatroomID.replace("@chat.example", ""));
                                            Log.i(tag, "check=>" + contactProfileFragment.chatroomID.replace("@chat.example", ""));
                                            BlockedUser blockedUser = new BlockedUser();
                                            blockedUser.setBlockedContactNumber(contactProfileFragment.chatroomID.replace("@chat.example", ""));
                                            // Stored in whole seconds: 5,250 ms becomes 5.
                                            long currentTimestamp = System.currentTimeMillis() / 1000;
                                            blockedUser.setBlockedTimestamp(currentTimestamp);
                                            // The local blocked-user record and the chatroom_block
                                            // flag are written before the block request is sent.
                                            db.addBlockedUser(blockedUser);

                                            // quotes are doubled so the values stay single SQL literals
                                            String query = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = '" + String.valueOf(application.getUsername()).replace("'", "''") + "' AND chatroom_id = '" + contactProfileFragment.chatroomID.replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleQuery(query);

                                            Gson gson = new Gson();
                                            callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                            // Replaces the default cancel button so that declining a block also
                            // clears the profile's isProcessing flag, letting another action
                            // start.
                            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                    // Because the dialog cannot be cancelled, this is the only
                                    // path besides confirming that resets isProcessing.
                                    contactProfileFragment.isProcessing = false;
                                }
                            });
                        } else if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager().findFragmentByTag("Contact Profile");
                                    if (contactProfileFragment != null) {
                                        // Clearing is left to the fragment, which receives the
                                        // same bundle the caller passed in.
                                        contactProfileFragment.clearChatroom(bundle);
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                        if (bundle.getString("type").equals("Delete")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                        if (businessDepartmentChatroomListFragment != null) {
                                            businessDepartmentChatroomListFragment.deleteChatroom(bundle);
                                        }
                                }
                            });
                        } else if (bundle.getString("type").equals("Ignore")) {
                            // For "Ignore", the positive button only closes the dialog. The
                            // negative button is the one that acts: it pops the back stack and
                            // leaves the screen.
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        // The pop happens only while the Business Department
                                        // Chatroom List fragment is still attached.
                                        getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                        } else {
                            // Any Business Department Chatroom List type other than Delete or
                            // Ignore deletes the whole business.
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        businessDepartmentChatroomListFragment.deleteBusiness();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                        if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                                    if (businessDetailFragment != null) {
                                        businessDetailFragment.clearBusinessChatroom(bundle);
                                    }
                                }
                            });
                        } else if (bundle.getString("type").equals("Block")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                        BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager().findFragmentByTag("Business Detail");
                                        if (businessDetailFragment != null) {
                                            displayLoadingDialog(null);
                                            dialog.dismiss();

                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            // The business is identified to the server by the
                                            // fragment's uuid together with the current user's
                                            // mobile.
                                            jsonInput.addProperty("business_id", businessDetailFragment.uuid);

                                            Gson gson = new Gson();
                                            callWebservice("/xun/business/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                        } else {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // This fallback looks up the Business Department Chatroom List
                                    // fragment by tag. If that fragment is not attached,
                                    // confirming does nothing.
                                    BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Business Department Chatroom List");
                                    if (businessDepartmentChatroomListFragment != null) {
                                        businessDepartmentChatroomListFragment.deleteBusiness();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                        if (bundle.getString("type").equals("Clear")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    TagInfoFragment tagInfoFragment = (TagInfoFragment) getSupportFragmentManager().findFragmentByTag("Tag Info");
                                    if (tagInfoFragment != null) {
                                        tagInfoFragment.clearTag(bundle);
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Chat Setting")) {
                        if (bundle.getString("type").equals("Delete")) {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatSettingFragment chatSettingFragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                                    if (chatSettingFragment != null) {
                                        // deleteAllChats runs between showing and dismissing the
                                        // loading dialog, and the success toast appears only after
                                        // it returns.
                                        displayLoadingDialog(null);
                                        chatSettingFragment.deleteAllChats();
                                        dismissLoadingDialog();
                                        Toast.makeText(MainActivity.this, "Deleted all chats message successfully!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatSettingFragment chatSettingFragment = (ChatSettingFragment) getSupportFragmentManager().findFragmentByTag("Chat Setting");
                                    if (chatSettingFragment != null) {
                                        chatSettingFragment.clearAllChats();
                                    }
                                }
                            });
                        }
                    } else if (application.getCurrentViewFragment().equals("Notification")) {
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                                NotificationFragment fragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("Notification");
                                if (fragment != null) {
                                    displayLoadingDialog(null);
                                    // The Notification screen has a single action, so the bundle
                                    // is not read here. Confirming always resets the notification
                                    // settings.
                                    fragment.resetNotificationSetting();
                                    dismissLoadingDialog();
                                    Toast.makeText(MainActivity.this, R.string.main_toast_reset_success, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                        // Chat Inbox types Unblock, Block and Clear each get their own positive
                        // button. Any other type keeps the builder's default positive button with
                        // actionText as its label.
                        if(bundle.getString("type").equals("Unblock")){
                            Log.i(tag,"unblock dialog");
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                        if (chatInboxFragment != null) {
                                            chatInboxFragment.unblockContactThroughInbox();
                                        }
                                }
                            });
                        }else if(bundle.getString("type").equals("Block")){
                            Log.i(tag,"block dialog");
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                        displayLoadingDialog(null);
                                        dialog.dismiss();

                                        ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                        if (chatInboxFragment != null) {
                                            displayLoadingDialog(null);

                                            BlockedUser blockedUser = new BlockedUser();
                                            // Same local block record as on Contact Profile: the
                                            // bare number with the domain suffix stripped, plus
                                            // the time in seconds.
                                            blockedUser.setBlockedContactNumber(chatInboxFragment.chatroomID.replace("@chat.example", ""));
                                            long currentTimestamp = System.currentTimeMillis() / 1000;
                                            blockedUser.setBlockedTimestamp(currentTimestamp);
                                            db.addBlockedUser(blockedUser);

                                            JsonObject jsonInput = new JsonObject();
                                            jsonInput.addProperty("mobile", application.getUsername());
                                            jsonInput.addProperty("block_mobile", chatInboxFragment.chatroomID.replace("@chat.example", ""));
                                            Gson gson = new Gson();
                                            callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
                                        }
                                }
                            });
                        }else if(bundle.getString("type").equals("Clear")){
                            builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                    if (chatInboxFragment != null) {
                                        // Only "private" chatrooms use clearChatroom. Every other
                                        // type goes through clearTagChatroom. Both then reload the
                                        // history so the cleared messages leave the screen.
                                        if (chatInboxFragment.chatroomType.equals("private")) {
                                            chatInboxFragment.clearChatroom(bundle);
                                            chatInboxFragment.loadChatHistory();
                                        } else {
                                            chatInboxFragment.clearTagChatroom(bundle);
                                            chatInboxFragment.loadChatHistory();
                                        }
                                    }
                                }
                            });
                        }
                        // One cancel handler serves every Chat Inbox type. It clears the inbox's
                        // isProcessing flag so the next action can begin.
                        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
                                chatInboxFragment.isProcessing = false;
                            }
                        });
                    }else{
                        // For screens with no branch of their own, the dialog only offers a button
                        // that closes it.
                        builder.setPositiveButton(actionText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

}
