/*
 * Shows storage details for one chat room or one business tag: it reads the target ids and display
 * data from the launching intent, sums stored message sizes from the chat table into a readable
 * figure, and counts the current user's messages for that target. Tapping the manage row swaps it
 * for a clear row with a checkbox; tapping the clear row opens a three-button confirmation dialog
 * whose buttons call clearChatroom or clearTag, either keeping or dropping starred messages. These
 * steps share the fields chatroomID, tagID, chatroomType and textMessageCounter, and the dialog
 * and clear methods depend on views bound in onCreate. Ids and text values are escaped through
 * quote before being concatenated into SQL.
 */
package net.meltetro.activity;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;

public class StorageDetailActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private ImageButton back;
    private LinearLayout receiverChatroomInfo;
    public LinearLayout businessInfoRow;
    private TextView receiverInitial;
    private ImageView receiverPhoto;
    private EmojiTextView receiverName;
    public EmojiTextView businessDepartmentName;
    private XunApplication application;
    public Toolbar toolbar;

    public TextView textMessageCount;
    public CheckBox textMessageCheckbox;
    public LinearLayout manageRow, clearMessageRow;

    /**
     * memoryUsed keeps its initial "300" only when neither tagID nor chatroomID arrives non-empty;
     * otherwise the size computation replaces it with a unit-suffixed string. defaultColor and
     * departmentName reach displayInfo as empty strings.
     */
    public String chatroomID = "", name = "", tagID = "", chatroomType = "", departmentName = "", defaultColor = "", memoryUsed = "300";
    public byte[] image = null;
    /**
     * Number of the user's messages for the current target. It is recomputed after each clear,
     * shown in textMessageCount, inserted into the dialog text and used to decide whether the
     * checkbox starts ticked.
     */
    public int textMessageCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_detail);

        toolbar = findViewById(R.id.toolbar);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        receiverChatroomInfo = findViewById(R.id.receiverChatroomInfo);
        businessInfoRow = findViewById(R.id.businessInfoRow);
        businessDepartmentName = findViewById(R.id.businessDepartmentName);
        receiverInitial = findViewById(R.id.receiverInitial);
        receiverPhoto = findViewById(R.id.receiverPhoto);
        receiverName = findViewById(R.id.receiverName);

        application = (XunApplication) getApplication();

        // Registers this activity with the exception reporter and passes the application's
        // crash-report switch as the third argument.
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());

        if (getIntent() != null) {
            Intent callingIntent = getIntent();
            // Missing ids default to "", and later branches test for "" to pick a chat room, a tag
            // or neither as the target.
            chatroomID = callingIntent.getExtras().getString("chatroomID", "");
            tagID = callingIntent.getExtras().getString("tagID", "");
            chatroomType = callingIntent.getExtras().getString("chatroomType", "");
            name = callingIntent.getStringExtra("name");

            // image stays null when the extra is absent; displayInfo hands it to the General
            // picture helpers as the photo.
            if (callingIntent.getByteArrayExtra("image") != null) {
               Log.i(tag, "asd Have Image");
                image = callingIntent.getByteArrayExtra("image");
            } else {
               Log.i(tag, "asd No Image");
                image = null;
            }

            // The query text is built and logged before the check, but it only runs when tagID is
            // non-empty.
            String sqlTag2 = "SELECT msg_storage_size FROM chat  WHERE msg_tag_id = " + quote(tagID);
            Log.i(tag, sqlTag2);
            if (!tagID.equals("")) {
                ArrayList tagResults2 = DatabaseHelper.freeStyleSelect(sqlTag2);
                Log.i(tag, "chatroomResults2.size() = " + tagResults2.size());
                if (tagResults2.isEmpty()) {
                    memoryUsed = "0 KB";
                } else {
                    long size = 0;
                    // Each result row is an ArrayList whose first column is msg_storage_size.
                    // Blank values are skipped, and a value that fails to parse is caught per row,
                    // so one bad row does not stop the sum.
                    for (int i = 0; i < tagResults2.size(); i++) {
                        try {
                            if (!((ArrayList) tagResults2.get(i)).get(0).equals("")) {
                                size += Long.valueOf(((ArrayList) tagResults2.get(i)).get(0).toString());
                                Log.i(tag, "checking=>" + size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Each step divides by 1024 with integer division, so a total of 1024 bytes or
                    // less shows "0 KB". Example: 5,000,000 bytes becomes 4882, which is over
                    // 1024, so it becomes 4 and shows "4 MB"; 2048 bytes becomes 2 and shows "2
                    // KB".
                    if (size > 0) {
                        if (size > 1024) {
                            size = size / 1024;
                            if (size > 1024) {
                                size = size / 1024;
                                if (size > 1024) {
                                    size = size / 1024;
                                    memoryUsed = String.valueOf(size) + " GB";
                                } else {
                                    memoryUsed = String.valueOf(size) + " MB";
                                }
                            } else {
                                memoryUsed = String.valueOf(size) + " KB";
                            }
                        } else {
                            memoryUsed = "0 KB";
                        }
                    } else {
                        memoryUsed = "0 KB";
                    }
                }

            }

            // When both ids are set, this chat-room sum runs second and its result replaces the
            // tag result in memoryUsed.
            if (!chatroomID.equals("")) {
                String sqlChatroom2 = "SELECT msg_storage_size FROM chat  WHERE msg_chatroom_id = " + quote(chatroomID);
                Log.i(tag, sqlChatroom2);
                ArrayList chatroomResults2 = DatabaseHelper.freeStyleSelect(sqlChatroom2);
                Log.i(tag, "chatroomResults2.size() = " + chatroomResults2.size());
                if (chatroomResults2.isEmpty()) {
                    memoryUsed = "0 KB";
                } else {
                    long size = 0;
                    // Same summing as the tag branch: blank sizes are skipped and a parse failure
                    // only drops that row.
                    for (int i = 0; i < chatroomResults2.size(); i++) {
                        try {
                            if (!((ArrayList) chatroomResults2.get(i)).get(0).equals("")) {
                                size += Long.valueOf(((ArrayList) chatroomResults2.get(i)).get(0).toString());
                                Log.i(tag, "checking=>" + size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (size > 0) {
                        // Same unit steps as above: for example, 3,221,225,472 bytes divides to
                        // 3,145,728, then 3072, then 3, and shows "3 GB".
                        if (size > 1024) {
                            size = size / 1024;
                            if (size > 1024) {
                                size = size / 1024;
                                if (size > 1024) {
                                    size = size / 1024;
                                    memoryUsed = String.valueOf(size) + " GB";
                                } else {
                                    memoryUsed = String.valueOf(size) + " MB";
                                }
                            } else {
                                memoryUsed = String.valueOf(size) + " KB";
                            }
                        } else {
                            memoryUsed = "0 KB";
                        }
                    } else {
                        memoryUsed = "0 KB";
                    }
                }
            }

        }
        // Called after both sums so the figure passed in is the final memoryUsed value.
        displayInfo(name, image, defaultColor, departmentName, chatroomType, memoryUsed);

        textMessageCount = findViewById(R.id.textMessageCount);
        textMessageCheckbox = findViewById(R.id.textMessageCheckbox);

        //Check total text message (include star text message)
        //1 - When user selected private chat room or business department event, include business department event
        if (!chatroomID.equals("")) {
            // The count has no starred filter, so starred messages are included. A chat room id
            // takes precedence over a tag id when both are present.
            textMessageCounter = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_chatroom_id = " + quote(chatroomID));
        }
        //2 - When user selected business department group event...
        else if (!tagID.equals("")) {
            textMessageCounter = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_tag_id = " + quote(tagID));
        }

        // Shows 0 when neither id is set, because the counter keeps its initial value.
        textMessageCount.setText(String.valueOf(textMessageCounter));

        manageRow = findViewById(R.id.manageRow);
        clearMessageRow = findViewById(R.id.clearMessageRow);

        //Display clear message row when clear row tab...
        manageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageRow.setVisibility(View.GONE);
                clearMessageRow.setVisibility(View.VISIBLE);

                textMessageCheckbox.setVisibility(View.VISIBLE);

                if (textMessageCounter > 0) {
                    textMessageCheckbox.setChecked(true);
                } else {
                    textMessageCheckbox.setChecked(false);
                }
            }
        });

        //Display confirmation dialog when before delete text message in database
        clearMessageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String informationMessage, cancelButton, neutralButton, positiveButton;
                Bundle bundle = new Bundle();
                //When user check clear text message
                if (textMessageCheckbox.isChecked()) {
                    informationMessage = getString(R.string.storage_detail_dialog_clear_msg, textMessageCounter);
                    cancelButton = getString(R.string.all_dialog_cancel);
                    positiveButton = getString(R.string.storage_detail_dialog_clear_all_msg);
                    neutralButton = getString(R.string.storage_detail_dialog_clear_all_except_starred);

                    bundle.putString("type", "Clear");
                    bundle.putString("chatroomID", chatroomID);
                    bundle.putString("tagID", tagID);
                    displayConfirmationClearDialog(informationMessage, cancelButton, positiveButton, neutralButton, bundle);
                }
            }
        });

    }

    /**
     * Does nothing when the activity is finishing, when any text is null, or when the message is
     * empty. Empty neutral and positive labels fall back to cancel and OK strings. Buttons are
     * attached only when the bundle's "type" is "Clear", so that key must be present. The dialog
     * is not cancelable, which leaves the buttons as the only way out, and each button restores
     * the manage row and hides the checkbox.
     */
    public void displayConfirmationClearDialog(String message, String cancelText, String positiveText, String neutralText, Bundle bundle) {
        if (!this.isFinishing()) {
            if (message == null || cancelText == null || positiveText == null || neutralText == null) {
                return;
            }

            if (!message.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.storage_detail_dialog_title_clear_msg);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(false);
                if (neutralText.equals("")) {
                    neutralText = getString(R.string.all_dialog_cancel);
                }

                if (positiveText.equals("")) {
                    positiveText = getString(R.string.all_dialog_OK);
                }

                //When clear message text in database
                if (bundle.getString("type").equals("Clear")) {
                    // Neutral button: clears while keeping starred messages (argument true). A
                    // chat room id is cleared in preference to a tag id.
                    alertDialogBuilder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            clearMessageRow.setVisibility(View.GONE);
                            manageRow.setVisibility(View.VISIBLE);
                            textMessageCheckbox.setVisibility(View.GONE);

                            //Private chat room
                            if (!chatroomID.equals("")) {
                                clearChatroom(true);
                            } //Business department event
                            else if (!tagID.equals("")) {
                                clearTag(true);
                            }
                        }
                    });
                    // Positive button: clears every message of the target, starred ones included
                    // (argument false).
                    alertDialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            clearMessageRow.setVisibility(View.GONE);
                            manageRow.setVisibility(View.VISIBLE);
                            textMessageCheckbox.setVisibility(View.GONE);

                            //Private chat room
                            if (!chatroomID.equals("")) {
                                clearChatroom(false);
                            } //Business department event
                            else if (!tagID.equals("")) {
                                clearTag(false);
                            }
                        }
                    });
                    // Negative button: only restores the manage row; nothing is deleted.
                    alertDialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            clearMessageRow.setVisibility(View.GONE);
                            manageRow.setVisibility(View.VISIBLE);
                            textMessageCheckbox.setVisibility(View.GONE);
                        }
                    });
                }

                AlertDialog ad = alertDialogBuilder.create();
                ad.show();
            }
        }
    }

    /**
     * Both branches show businessInfoRow and put the storage figure into businessDepartmentName.
     * They differ only in the picture helper: "private" rooms get the personal picture built from
     * name, and any other type gets the department picture built from departmentName.
     */
    public void displayInfo(String name, byte[] photo, String color, String departmentName, String chatroomType, String memoryUsed) {
        receiverChatroomInfo.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        receiverName.setText(name);
        // Cancels any pending Picasso load into receiverPhoto so that an earlier request cannot
        // overwrite the picture set below.
        Picasso.with(getApplicationContext()).cancelRequest(receiverPhoto);
        //Private chat room shows the personal picture
        if (chatroomType.equals("private")) {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessDepartmentName.setText(memoryUsed);
            General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, photo, name, color, null);
        }
        //Business department or business common group event shows the department picture
        else {
            businessInfoRow.setVisibility(View.VISIBLE);
            businessDepartmentName.setText(memoryUsed);
            General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, photo, departmentName, color);
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping. sqlEscapeString wraps the
     * value in single quotes and doubles embedded quotes, so O'Neil becomes 'O''Neil'.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Resets the chat room's unread count and last-message preview, then deletes the user's
     * messages for it, all but the starred ones when exceptStarred is set. Nothing happens when
     * chatroomType is "business".
     */
    public void clearChatroom(boolean exceptStarred) {
        //Delete all messages of the chat room from the database
        if (!chatroomType.equals("business")) {
            // The preview and unread count are reset before the delete, so they are cleared even
            // when starred messages are kept.
            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = '" + 0 + "', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '" + 0 + "' WHERE chatroom_belong_id = " + quote(application.getUsername()) + " AND chatroom_id = " + quote(chatroomID));
            // IFNULL treats a null msg_starred as not starred, so such rows are deleted along with
            // the unstarred ones.
            DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_chatroom_id = " + quote(chatroomID) + (exceptStarred ? " AND IFNULL(msg_starred, 0) != 1" : ""));
            // Recounts after the delete so the displayed number matches what remains, which is the
            // starred messages when they were kept.
            textMessageCounter = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_chatroom_id = " + quote(chatroomID));
            textMessageCount.setText(String.valueOf(textMessageCounter));
        }
    }

    /**
     * Resets the tag's summary, deletes the user's messages for the tag (all but the starred ones
     * when exceptStarred is set), and then rebuilds the parent chat room's preview from the newest
     * tag of the same business.
     */
    public void clearTag(boolean exceptStarred) {
        // Resets the tag's summary with timestamp '0'. The parent chat-room rebuild below then
        // reads this reset row back like any other tag of the business.
        DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_unread = '" + 0 + "', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0' WHERE tag_id = " + quote(tagID));
        DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_tag_id = " + quote(tagID) + (exceptStarred ? " AND IFNULL(msg_starred, 0) != 1" : ""));
        // Recounts after the delete so the display shows only the remaining, for example starred,
        // messages.
        textMessageCounter = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = " + quote(application.getUsername()) + " AND msg_tag_id = " + quote(tagID));
        textMessageCount.setText(String.valueOf(textMessageCounter));

        // The business uuid is the tag id's text before the first '#', then before the first '@'.
        // Example: "abc@host#7" becomes "abc@host", then "abc".
        String mBusinessUUID = tagID.split("\\#")[0].split("@")[0];
        // Tags of the business are ordered newest first, so row 0 supplies the preview copied into
        // every chat room with that business uuid.
        String sqlTag = "SELECT tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_name FROM tag WHERE business_uuid = " + quote(mBusinessUUID) + " ORDER BY tag_last_msg_timestamp DESC";
        ArrayList tagLastMesssage = DatabaseHelper.freeStyleSelect(sqlTag);

        if (!tagLastMesssage.isEmpty()) {
            // Each column is checked for null separately, so a null column leaves the chat room's
            // existing value in place.
            if (((ArrayList) tagLastMesssage.get(0)).get(0) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = " + quote(((ArrayList) tagLastMesssage.get(0)).get(0).toString()) + " WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
            }
            if (((ArrayList) tagLastMesssage.get(0)).get(1) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_id = " + quote(((ArrayList) tagLastMesssage.get(0)).get(1).toString()) + " WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
            }
            if (((ArrayList) tagLastMesssage.get(0)).get(2) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_name = " + quote(((ArrayList) tagLastMesssage.get(0)).get(2).toString()) + " WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
            }
            if (((ArrayList) tagLastMesssage.get(0)).get(3) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_timestamp = '" + Long.valueOf(((ArrayList) tagLastMesssage.get(0)).get(3).toString()) + "' WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
            }

            // A zero timestamp on the newest tag means no tag of this business has a later
            // message, so the department name is blanked; otherwise it takes the newest tag's
            // name.
            long mTimestamp = Long.valueOf(((ArrayList) tagLastMesssage.get(0)).get(3).toString());
            if (mTimestamp != 0) {
                if (((ArrayList) tagLastMesssage.get(0)).get(4) != null) {
                    DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = " + quote(((ArrayList) tagLastMesssage.get(0)).get(4).toString()) + " WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
                }
            } else {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = '' WHERE chatroom_business_uuid = " + quote(mBusinessUUID));
            }
        }

        String sqlItemCheck = "SELECT tag_last_msg FROM tag WHERE business_uuid = " + quote(mBusinessUUID);
        ArrayList lastMesssageChecking = DatabaseHelper.freeStyleSelect(sqlItemCheck);

        if (!lastMesssageChecking.isEmpty()) {
            for (int i = 0; i < lastMesssageChecking.size(); i++) {
                if (((ArrayList) lastMesssageChecking.get(i)).get(0) == null || ((ArrayList) lastMesssageChecking.get(i)).get(0).toString().equals("")) {

                }
                else {
                    return;
                }
            }
        }
    }
}
