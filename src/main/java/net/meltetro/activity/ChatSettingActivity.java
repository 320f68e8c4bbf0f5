/*
 * Settings screen for stored chat history, with rows that open a backup screen, clear message
 * content or delete chats. Both destructive rows go through displayConfirmationDialogChatSetting,
 * which picks its positive action from the "type" string in a Bundle: "Delete" runs
 * deleteAllChats, and anything else runs clearAllChats. The database work runs on the calling
 * thread inside the dialog's button listener. One full-screen, non-cancellable loading Dialog
 * built in initReference is shown and hidden around that work. initReference must run before any
 * row, dialog or loading call, because it creates loadingDialog and loadingText.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quist.app.errorreporter.ExceptionReporter;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.DatabaseHelper;

public class ChatSettingActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class's simple name and used as the Log.i tag.
     */
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db;
    private XunApplication application;
    private Dialog loadingDialog;
    private TextView loadingText;
    public Toolbar toolbar;
    public ExceptionReporter reporter;

    public ChatSettingActivity(){
        // Obtained at construction, before onCreate; the query methods below call static
        // DatabaseHelper methods instead of reading this field.
        db = DatabaseHelper.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        Log.i(tag, "onCreated()");
        application = (XunApplication) getApplication();
        // Registered before the views are built, using the application's username and its
        // crash-report on/off setting.
        reporter = ExceptionReporter.register(this,application.getUsername(),application.isSendCrashReportOnOff());
        initReference();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow closes this screen rather than navigating to a parent; returning true marks
        // the event as handled.
        finish();
        return true;
    }

    public void initReference(){

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is used without a null check, which relies on the
        // setSupportActionBar call just above having installed the toolbar.
        getSupportActionBar().setTitle(R.string.chat_setting_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        LinearLayout clearChatsRow = findViewById(R.id.clearChatsRow);
        LinearLayout deleteChatsRow = findViewById(R.id.deleteChatsRow);
        LinearLayout backUpChatRow = findViewById(R.id.backUpChatRow);

        // The translucent full-screen theme plus the mask colour covers the whole screen, and
        // setCancelable(false) stops Back from closing it, so only dismissLoadingDialog hides it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LinearLayout newLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        // Kept in a field so displayLoadingDialog can show, hide or change the message without
        // looking the view up again.
        loadingText = newLayout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(newLayout);

        backUpChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApplicationContext() != null){
                    Intent showGoogleDriveIntent = new Intent(ChatSettingActivity.this, GoogleDrive2Activity.class);
                    // The flag is passed as the string "False", not a boolean, so the receiving
                    // screen must read it with getStringExtra.
                    showGoogleDriveIntent.putExtra("FirstTime","False");
                    startActivity(showGoogleDriveIntent);
                }
            }
        });

        clearChatsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApplicationContext() != null){
                    Bundle tempBundle = new Bundle();
                    // "Clear" is not tested by name: any type other than "Delete" takes the clear
                    // branch of the confirmation dialog.
                    tempBundle.putString("type","Clear");
                    displayConfirmationDialogChatSetting(getString(R.string.chat_setting_dialog_msg_clear_all_msg_confirmation),getString(R.string.all_dialog_cancel),getString(R.string.all_dialog_clear),tempBundle);
                }
            }
        });

        deleteChatsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApplicationContext() != null){
                    Bundle tempBundle = new Bundle();
                    tempBundle.putString("type","Delete");
                    displayConfirmationDialogChatSetting(getString(R.string.chat_setting_dialog_msg_clear_all_chat_confirmation),getString(R.string.all_dialog_cancel),getString(R.string.all_dialog_delete),tempBundle);
                }
            }
        });

    }

    /**
     * Keeps every chatroom but resets the unread count and last-message summary of the rooms
     * belonging to the current user. It also empties chat and groupmessagestatus and resets all
     * tag summaries. No loading dialog is shown before this runs, so the dismiss at the end acts
     * only if one is already showing.
     */
    public  void clearAllChats() {
        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0', chatroom_is_pending = 0, chatroom_is_sent = 0, chatroom_is_delivered = 0, chatroom_last_msg_content_type = '', chatroom_last_msg_deleted = 0 WHERE chatroom_belong_id = '"+ application.getUsername() +"'");
        DatabaseHelper.vacuumQuery("DELETE from chat");
        DatabaseHelper.vacuumQuery("UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0'");
        DatabaseHelper.vacuumQuery("DELETE from groupmessagestatus");

        if (getApplicationContext() != null){
            dismissLoadingDialog();
        }


    }

    /**
     * Removes every non-group chatroom and all rows of chat, tag and groupmessagestatus. Group
     * chatrooms are kept, with their last-message fields reset and the last message set to a
     * single space. Because the group update runs after the deletes, only group rooms remain for
     * it to touch.
     */
    public void deleteAllChats() {
        DatabaseHelper.vacuumQuery("DELETE FROM chatroom WHERE chatroom_type != 'group'");
        DatabaseHelper.vacuumQuery("DELETE FROM chat");
        DatabaseHelper.vacuumQuery("DELETE FROM tag");
        DatabaseHelper.vacuumQuery("DELETE from groupmessagestatus");
        DatabaseHelper.freeStyleSelect("UPDATE chatroom SET chatroom_last_msg = ' ', chatroom_last_msg_sender_id = '', chatroom_last_msg_affected_jid = '', chatroom_last_msg_sender_name ='', chatroom_last_msg_timestamp = 0, chatroom_last_msg_deleted = 0, chatroom_last_msg_content_type = '', chatroom_is_pending = 0, chatroom_is_sent = 0, chatroom_is_delivered = 0 WHERE chatroom_type ='group'");

        if (getApplicationContext() != null) {
            dismissLoadingDialog();
        }



    }

    /**
     * Shows nothing if the activity is finishing, any text is null or the message is empty. Empty
     * button labels fall back to the default cancel and OK strings. tempBundle must carry a
     * non-null "type", because equals is called on it directly.
     */
    public void displayConfirmationDialogChatSetting(String toDisplayMessage, String negativeButtonText, String positiveButtonText, Bundle tempBundle) {
        if (!isFinishing() && toDisplayMessage != null && negativeButtonText != null && positiveButtonText != null && !toDisplayMessage.equals("")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(toDisplayMessage);
            builder.setCancelable(false);
            String cancelString = negativeButtonText;
            String okString = positiveButtonText;

            if (cancelString.equals(""))
                cancelString = getString(R.string.all_dialog_cancel);

            if (okString.equals(""))
                okString = getString(R.string.all_dialog_OK);

            builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // For example, a bundle from the delete row holds "Delete" and takes this branch,
            // while the clear row's "Clear" takes the else branch.
            if (tempBundle.getString("type").equals("Delete")) {
                builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (getApplicationContext() != null) {
                            // Passing null hides the message view, so only the layout shows. The
                            // deletes then run on this thread before the dialog is dismissed and
                            // the success toast appears.
                            displayLoadingDialog(null);
                            deleteAllChats();
                            dismissLoadingDialog();
                            Toast.makeText(ChatSettingActivity.this, R.string.chat_setting_dialog_msg_delete_all_chats_success, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else{
                builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (getApplicationContext() != null) {
                            clearAllChats();
                        }
                    }
                });
            }

            AlertDialog confirmationDialog = builder.create();
            confirmationDialog.show();
        }
    }


    /**
     * Does nothing when the activity is finishing, the dialog is null or it is already showing. A
     * null text hides the message view with GONE, and other text is shown. Any exception is
     * printed and swallowed.
     */
    public void displayLoadingDialog(String loadingText) {
        try {
            if (!isFinishing() && loadingDialog != null) {
                if (!loadingDialog.isShowing()) {
                    Log.i(tag, "Display Loading...");
                    if (loadingText != null) {
                        this.loadingText.setVisibility(View.VISIBLE);
                        this.loadingText.setText(loadingText);
                    } else {
                        this.loadingText.setVisibility(View.GONE);
                        this.loadingText.setText("");
                    }
                    loadingDialog.show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors displayLoadingDialog: it dismisses only if the dialog is showing and the activity is
     * not finishing, and it prints and swallows exceptions.
     */
    public void dismissLoadingDialog() {
        try {
            if (!isFinishing() && loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    Log.i(tag, "Dismiss Loading...");
                    loadingDialog.dismiss();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
