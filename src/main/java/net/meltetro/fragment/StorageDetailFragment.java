/*
 * Shows storage figures for one chatroom or one tag and lets the user clear its messages. onCreate
 * reads the chatroom and tag IDs from the arguments and sums msg_storage_size over the matching
 * chat rows into a readable memoryUsed string. onCreateView then hands that string to
 * MainActivity.displayInfo together with the name and image. onViewCreated counts the user's
 * messages, wires the manage and clear rows, and passes a bundle to MainActivity's confirmation
 * dialog. clearChatroom and clearTag delete the matching chat rows, reset the summary rows that
 * referenced them, and return control to MainActivity.
 */
package net.meltetro.fragment;

import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class StorageDetailFragment extends Fragment {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();

    public TextView textMessageCount;
    public TextView videoCount;
    public TextView audioMessageCount;
    public TextView gifCount;
    public TextView photosCount;
    public TextView contactCount;
    public TextView locationCount;
    public TextView documentCount;

    public TextView videoMemoryUsed;
    public TextView audioMemoryUsed;
    public TextView gifMemoryUsed;
    public TextView photosMemoryUsed;
    public TextView documentMemoryUsed;

    public LinearLayout manageRow;
    public LinearLayout clearMessageRow;
    public CheckBox textMessageCheckbox;
    public CheckBox videoCheckbox;
    public CheckBox audioCheckbox;
    public CheckBox gifCheckbox;
    public CheckBox photosCheckbox;
    public CheckBox contactCheckbox;
    public CheckBox locationCheckbox;
    public CheckBox documentCheckbox;

    /**
     * Filled from the argument bundle in onCreate; an empty string means the key was absent, and
     * whether chatroomID or tagID is empty decides which queries run.
     */
    public String parentFragment = "";
    public String chatroomID = "";
    public String name = "";
    public byte[] image = null;
    public String chatroomType = "";
    public String departmentName = "";
    public String defaultColor = "";
    /**
     * Display string such as "4 MB" handed to displayInfo; onCreate replaces it whenever tagID or
     * chatroomID is non-empty, so this initial value only remains when both are empty.
     */
    public String memoryUsed = "300";

    public boolean selectionAction = false;

    public String tagID = "";

    public boolean isNextPageClicked = false;
    /**
     * textMessageCounter is set in onViewCreated and read by both click listeners, for the
     * checkbox default and the confirmation text.
     */
    public int textMessageCounter = 0;
    public int contactCounter = 0;
    public int locationCounter = 0;
    public int photoCounter = 0;
    public int gifCounter = 0;
    public int videoCounter = 0;
    public int audioCounter = 0;
    public int documentCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            this.parentFragment = bundle.getString("parentFragment", "");
            this.chatroomID = bundle.getString("chatroomID", "");
            this.tagID = bundle.getString("tagID", "");
            this.name = bundle.getString("name", "");
            // getByteArray returns null for a missing key, so image stays null when the caller
            // passed no picture.
            if (bundle.getByteArray("image") != null) {
                Log.i(tag, "asd Have Image");
                this.image = bundle.getByteArray("image");
            } else {
                Log.i(tag, "asd No Image");
                this.image = null;
            }
            this.chatroomType = bundle.getString("chatroomType", "");
            this.defaultColor = bundle.getString("defaultColor", "");
            this.departmentName = bundle.getString("name", "");

            // sqlEscapeString quotes and escapes the tag ID; the query string is built before the
            // empty check but only run when tagID is set.
            String query = "SELECT msg_storage_size FROM chat  WHERE msg_tag_id = " + DatabaseUtils.sqlEscapeString(this.tagID);
            Log.i(tag, query);
            if (!this.tagID.equals("")) {
                ArrayList<ArrayList<Object>> messageResults = db.freeStyleSelect(query);
                Log.i(tag, "chatroomResults2.size() = " + messageResults.size());

                if (!messageResults.isEmpty()) {
                    long size = 0;
                    // Each row's first column is a byte count; rows with an empty value are
                    // skipped. A value that cannot be parsed, or a null cell whose equals call
                    // throws, is logged and skipped, so one bad row does not stop the sum.
                    for (int i = 0; i < messageResults.size(); i++) {
                        try {
                            if (!messageResults.get(i).get(0).equals("")) {
                                size += Long.valueOf(messageResults.get(i).get(0).toString());
                                Log.i(tag, "checking=>" + size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (size > 0) {
                        // Units use integer division by 1024 and truncate, and anything up to 1024
                        // bytes shows as "0 KB". For example, 5,000,000 bytes gives 4882 KB, which
                        // exceeds 1024, and 4882 / 1024 = 4, so the text is "4 MB".
                        if (size > 1024L) {

                            if (size / 1024L > 1024L) {

                                if (size / 1024L / 1024L > 1024L) {

                                    memoryUsed = String.valueOf(size / 1024L / 1024L / 1024L) + " GB";
                                } else {

                                    memoryUsed = String.valueOf(size / 1024L / 1024L) + " MB";
                                }
                            } else {

                                memoryUsed = String.valueOf(size / 1024L) + " KB";
                            }
                        } else {

                            memoryUsed = "0 KB";
                        }
                    } else {

                        memoryUsed = "0 KB";
                    }
                } else {

                    memoryUsed = "0 KB";
                }
            }

            // Runs after the tag block, so when both IDs are present the chatroom total overwrites
            // the tag total; the summing and unit steps are the same as in the tag block.
            if (!this.chatroomID.equals("")) {
                query = "SELECT msg_storage_size FROM chat  WHERE msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(this.chatroomID);
                Log.i(tag, query);
                ArrayList<ArrayList<Object>> messageResults = db.freeStyleSelect(query);
                Log.i(tag, "chatroomResults2.size() = " + messageResults.size());

                if (!messageResults.isEmpty()) {
                    long size = 0;
                    for (int i = 0; i < messageResults.size(); i++) {
                        try {
                            if (!messageResults.get(i).get(0).equals("")) {
                                size += Long.valueOf(messageResults.get(i).get(0).toString());
                                Log.i(tag, "checking=>" + size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (size > 0) {
                        if (size > 1024L) {

                            if (size / 1024L > 1024L) {

                                if (size / 1024L / 1024L > 1024L) {

                                    memoryUsed = String.valueOf(size / 1024L / 1024L / 1024L) + " GB";
                                } else {

                                    memoryUsed = String.valueOf(size / 1024L / 1024L) + " MB";
                                }
                            } else {

                                memoryUsed = String.valueOf(size / 1024L) + " KB";
                            }
                        } else {

                            memoryUsed = "0 KB";
                        }
                    } else {

                        memoryUsed = "0 KB";
                    }
                } else {

                    memoryUsed = "0 KB";
                }
            }

            Log.i(tag, "bundle=>" + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        application = (XunApplication) getActivity().getApplication();
        // Records the current screen name in the application before the layout is built.
        application.setCurrentViewFragment("Storage Detail");
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_storage_detail, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).displayInfo(this.name,this.image,this.defaultColor,this.departmentName,this.chatroomType,this.memoryUsed);
        ((MainActivity) getActivity()).setBack();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Before this, the action bar title is blanked because displayInfo shows the name, image
        // and the memoryUsed computed in onCreate instead. The drawer is locked closed while this
        // screen is shown.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        textMessageCount = rootView.findViewById(R.id.textMessageCount);
        textMessageCheckbox = rootView.findViewById(R.id.textMessageCheckbox);

        // chatroomID takes precedence over tagID; with neither set, the counter keeps its previous
        // value. Only rows whose msg_chatroom_belong_id equals the logged-in username are counted.
        if (!this.chatroomID.equals("")) {
            this.textMessageCounter = db.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "'" + " AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(this.chatroomID));
        } else if (!this.tagID.equals("")) {
            this.textMessageCounter = db.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "'" + " AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(this.tagID));
        }
        textMessageCount.setText(String.valueOf(this.textMessageCounter));


        manageRow = rootView.findViewById(R.id.manageRow);
        clearMessageRow = rootView.findViewById(R.id.clearMessageRow);

        // Entering manage mode hides the manage row and reveals the clear row and the checkbox.
        // The box is pre-checked only when there is at least one message to clear.
        manageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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


        // Does nothing unless the checkbox is ticked. The bundle carries type "Clear" and both IDs
        // to displayConfirmationClearDialog, and the prompt reads "12 messages?" when the counter
        // is 12.
        clearMessageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // getActivity returns null once the fragment is detached, so a late click is
                // ignored.
                if (getActivity() != null) {
                    if(textMessageCheckbox.isChecked()) {
                        bundle.putString("type", "Clear");
                        bundle.putString("chatroomID", chatroomID);
                        bundle.putString("tagID", tagID);
                        ((MainActivity) getActivity()).displayConfirmationClearDialog(textMessageCounter+" messages?", "CANCEL ", "CLEAR ALL MESSAGES ", "CLEAR ALL EXCEPT STARRED", bundle);
                    }
                }
            }
        });
    }

    /**
     * Business chatrooms skip the database changes and only get the navigation back. For other
     * types, the chatroom summary columns are blanked and the unread count is zeroed before all of
     * the user's chat rows for this chatroom are deleted.
     */
    public void clearChatroom(Bundle bundle) {
        if(!this.chatroomType.equals("business")){

            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0' WHERE chatroom_belong_id = '" + this.application.getUsername() + "'" + "AND chatroom_id = " + DatabaseUtils.sqlEscapeString(this.chatroomID));


            DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "'" + " AND msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(this.chatroomID));
        }

        // Returns to the Storage Usage screen, hides the receiver header and dismisses the loading
        // dialog; all of this is skipped if the fragment is no longer attached.
        if (getActivity() != null) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("type", "Clear");
            bundle2.putByteArray("image", this.image);
            bundle2.putString("tagID", this.tagID);
            bundle2.putString("chatroomID", this.chatroomID);
            ((MainActivity) getActivity()).hideReceiverInfo();
            ((MainActivity) getActivity()).onFragmentCallBack("Storage Usage", null);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * The tag's own summary is reset first, which sets its timestamp to 0. Because of this, the
     * newest-first query below will not pick this tag's removed message as the business chatroom's
     * last message, unless every tag of the business is also at 0.
     */
    public void clearTag(Bundle bundle) {
        DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0' WHERE tag_id = " + DatabaseUtils.sqlEscapeString(this.tagID));

        // Deletes only the logged-in user's messages carrying this tag.
        DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "'" + " AND msg_tag_id = " + DatabaseUtils.sqlEscapeString(this.tagID));

        String buuid="";
        // The business uuid is the tag ID up to the first '#', then up to the first '@'. For
        // example, "abc@host#7" gives "abc@host" and then "abc"; an ID without either separator is
        // used whole.
        String[] spiltuuid = this.tagID.split("\\#");
        buuid=spiltuuid[0].split("@")[0];
        ArrayList<ArrayList<Object>> tagResults = DatabaseHelper.freeStyleSelect("SELECT tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_name FROM tag WHERE business_uuid = " + DatabaseUtils.sqlEscapeString(buuid) + " ORDER BY tag_last_msg_timestamp DESC" );

        // The first row is the tag of this business with the newest last-message timestamp. Each
        // of its non-null summary fields is copied to every chatroom row sharing the business
        // uuid, with one UPDATE per column.
        if (!tagResults.isEmpty()){
            if (tagResults.get(0).get(0) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(tagResults.get(0).get(0).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));
            }
            if (tagResults.get(0).get(1) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(tagResults.get(0).get(1).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));
            }
            if (tagResults.get(0).get(2) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(tagResults.get(0).get(2).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));

            }
            if (tagResults.get(0).get(3) != null) {
                // The timestamp is parsed to a long before being written, so a non-numeric value
                // throws here instead of being stored.
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_timestamp = '" + Long.valueOf(tagResults.get(0).get(3).toString()) + "' WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));
            }

            // A non-zero timestamp means some tag still has a last message, so that tag's name
            // becomes the chatroom's department name; a zero timestamp clears the department name.
            if(Long.valueOf(tagResults.get(0).get(3).toString()) != 0){
                if (tagResults.get(0).get(4)!= null) {
                    DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = " + DatabaseUtils.sqlEscapeString(tagResults.get(0).get(4).toString()) + " WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));
                }
            }else{
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = '' WHERE chatroom_business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));
            }
        }


        boolean checktagmsg=false;

        // hasTagMsgs becomes true as soon as any tag of the business still has a non-empty last
        // message. Null and empty values count as none, and no rows at all leaves it false.
        ArrayList<ArrayList<Object>> tagLastMessageResults = DatabaseHelper.freeStyleSelect("SELECT tag_last_msg FROM tag WHERE business_uuid = " + DatabaseUtils.sqlEscapeString(buuid));

        if (!tagLastMessageResults.isEmpty()){

            for(int b =0; b<tagLastMessageResults.size(); b++) {
                if (tagLastMessageResults.get(b).get(0) != null) {
                    if(!tagLastMessageResults.get(b).get(0).toString().equals("")){
                        checktagmsg=true;
                        break;
                    }
                }
            }
        }

        // Unlike clearChatroom, this reports back as "Storage Detail" with the hasTagMsgs flag,
        // and only while the fragment is still attached.
        if (getActivity() != null) {
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("hasTagMsgs", checktagmsg);
            ((MainActivity) getActivity()).onFragmentCallBack("Storage Detail", bundle2);
            ((MainActivity) getActivity()).hideReceiverInfo();
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
}
