package net.meltetro.activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.fragment.TagInfoFragment;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;

/**
 * Hosts the main fragments and shows a shared dialog for muting chatroom notifications. Which
 * chatrooms are affected depends on the fragment named by application.getCurrentViewFragment().
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener {

    private XunApplication application;
    private String currentViewFragment = ""; //track which fragment is the current top view

    /**
     * Shows the mute dialog. For "Chatroom List", data must carry "chatroomIdList". For "Business
     * Department Chatroom List" and "Chat Inbox", data may carry "position", which defaults to 0.
     * Other views read their ids from their own fragment.
     */
    public void displayMuteNotification(final Bundle data) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.all_dialog_title_mute_notification_for);

        // Each fragment is looked up by a tag equal to its view name, so the names compared below
        // must match the tags used when the fragments were added.
        final FragmentManager fm = this.getSupportFragmentManager();
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View promptsView = inflater.inflate(R.layout.mute_notification_menu, null, false);
        builder.setView(promptsView);
        final RadioGroup muteMeuOption = (RadioGroup) promptsView.findViewById(R.id.radioGroup1);
        AppCompatRadioButton radio0 = (AppCompatRadioButton) promptsView.findViewById(R.id.radio0);
        // Preselecting the first option means one radio case always runs, so muteTime is set
        // before it is saved.
        radio0.setChecked(true);
        AppCompatRadioButton radio1 = (AppCompatRadioButton) promptsView.findViewById(R.id.radio1);
        AppCompatRadioButton radio2 = (AppCompatRadioButton) promptsView.findViewById(R.id.radio2);

        final AppCompatCheckBox showCheckBox = (AppCompatCheckBox) promptsView.findViewById(R.id.checkbox);

        // The dialog can only be closed with OK or Cancel, so one of the two handlers always
        // settles the caller's switch state.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Single mode fills updateObj and chatroomID. List mode fills updateObjList and
                // its parallel lists, which hold one entry per index j and must stay the same
                // length.
                JsonObject updateObj = new JsonObject();
                updateObj.addProperty("mobile", application.getUsername());

                ArrayList<JsonObject> updateObjList = new ArrayList<>();
                ArrayList<String> updateChatroomIDList = new ArrayList<>();
                ArrayList<Long> updateMuteTimeList = new ArrayList<>();
                ArrayList<Integer> updateShowNotiList = new ArrayList<>();

                long muteTime = 0;
                String chatroomID = "";
                String departmentName = "";

                // Used for both the single POST and each list POST.
                String updateAPI = "/xun/user/setting/notification/chatroom/message/mute/update";

                // The server gets ids without the "@chat.example" suffix, while the local chatroom
                // table is keyed by the full id.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment fragment = (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    updateObj.addProperty("chat_room_id", fragment.chatroomID.replace("@chat.example", ""));
                    chatroomID = fragment.chatroomID;
                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagFragment = ((TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment()));
                    if (tagFragment.tagID.contains("#$")) {
                        String splitArr[] = tagFragment.tagID.split("#\\$");
                        String deptNameArr[] = splitArr[0].split("\\@");

                        updateObj.addProperty("chat_room_id", deptNameArr[0]);
                        chatroomID = splitArr[0];
                        // In this view the department name comes from the fragment, not from the
                        // split.
                        departmentName = tagFragment.departmentName;

                    } else {
                        updateObj.addProperty("chat_room_id", tagFragment.tagID);
                        chatroomID = tagFragment.tagID;
                    }
                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    // List mode leaves chatroomID empty, which skips the single-row database
                    // branch below.
                    ArrayList<String> checkedChatroomIDList = data.getStringArrayList("chatroomIdList");

                    for (int j = 0; j < checkedChatroomIDList.size(); j++) {
                        JsonObject updateObjAddOn = new JsonObject();
                        updateObjAddOn.addProperty("mobile", application.getUsername());
                        // Each selected chatroom gets its own request body, because the endpoint
                        // takes one chat_room_id per call.
                        updateObjAddOn.addProperty("chat_room_id", checkedChatroomIDList.get(j).replace("@chat.example", ""));

                        updateChatroomIDList.add(checkedChatroomIDList.get(j));

                        updateObjList.add(updateObjAddOn);
                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    ChatInboxFragment inboxFragment = ((ChatInboxFragment) fm.findFragmentByTag("Chat Inbox"));
                    if (inboxFragment.chatroomType.equals("private")) {
                        data.getString("chatroomID", " ");
                        updateObj.addProperty("chat_room_id", inboxFragment.chatroomID.replace("@chat.example", ""));
                        chatroomID = inboxFragment.chatroomID;

                    } else if (inboxFragment.chatroomType.equals("business")) {
                        data.getString("tagID", " ");
                        updateObj.addProperty("chat_room_id", inboxFragment.tagID.replace("@chat.example", ""));
                        // Only the part before "#$" is kept for the local tables. The department
                        // is carried separately in departmentName.
                        chatroomID = inboxFragment.tagID.split("#\\$")[0];
                        departmentName = inboxFragment.departmentName;
                    }
                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    int position = data.getInt("position", 0);
                    BusinessDepartmentChatroomListFragment departmentListFragment = (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    String passedTagID = departmentListFragment.chatroomListItems.get(position).getTagID();
                    if (passedTagID.contains("#$")) {
                        String splitArr[] = passedTagID.split("#\\$");
                        String deptNameArr[] = splitArr[0].split("\\@");
                        updateObj.addProperty("chat_room_id", deptNameArr[0]);
                        chatroomID = splitArr[0];
                        departmentName = splitArr[1];
                    } else {
                        updateObj.addProperty("chat_room_id", departmentListFragment.chatroomListItems.get(position).getTagID());
                        chatroomID = departmentListFragment.chatroomListItems.get(position).getTagID();
                    }
                    departmentListFragment.loadChatroomList();
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    updateObj.addProperty("chat_room_id", businessDetailFragment.uuid);
                    // uuid is the bare id, so the suffix is appended to match the full id in the
                    // local chatroom table.
                    chatroomID = businessDetailFragment.uuid + "@chat.example";

                }

                // Mute times are epoch seconds. Example: now = 1,000,000 gives 1,028,800 for the
                // 8-hour option.
                long currentUTCTime = System.currentTimeMillis() / 1000;
                switch (muteMeuOption.getCheckedRadioButtonId()) {
                    case R.id.radio0: {
                        // 8 hours = 28,800 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 8);
                        // The same instant is sent to the server as an ISO-style text with a
                        // literal 'Z'. Locally it is stored as raw seconds.
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);
                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                // One mute time is added per list entry to keep updateMuteTimeList
                                // aligned with updateObjList.
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }

                    }
                    break;

                    case R.id.radio1: {
                        // 7 days = 604,800 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 24 * 7);
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);

                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }
                    }
                    break;

                    case R.id.radio2: {
                        // 365 days = 31,536,000 seconds.
                        muteTime = currentUTCTime + (60 * 60 * 24 * 365);
                        String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", muteTime);

                        if (updateObjList.size() > 0) {
                            for (int j = 0; j < updateObjList.size(); j++) {
                                updateObjList.get(j).addProperty("mute_validity", dateTime);
                                updateMuteTimeList.add(muteTime);
                            }
                        } else {
                            updateObj.addProperty("mute_validity", dateTime);
                        }
                    }
                    break;
                }

                // Stored as 1 or 0 in the request and the local tables. 1 means notifications
                // still show while muted.
                int showNotification = 0;

                if (showCheckBox.isChecked()) {
                    showNotification = 1;
                    if (updateObjList.size() > 0) {
                        for (int j = 0; j < updateObjList.size(); j++) {
                            updateObjList.get(j).addProperty("show_notification", 1);
                            // One value is added per list entry so updateShowNotiList lines up
                            // with the other lists.
                            updateShowNotiList.add(1);
                        }
                    } else {
                        updateObj.addProperty("show_notification", 1);
                    }
                } else {
                    showNotification = 0;
                    if (updateObjList.size() > 0) {
                        for (int j = 0; j < updateObjList.size(); j++) {
                            updateObjList.get(j).addProperty("show_notification", 0);
                            updateShowNotiList.add(0);
                        }
                    } else {
                        updateObj.addProperty("show_notification", 0);
                    }
                }

                // Only the single request carries "tag". List requests never have a department.
                if (departmentName != null && !departmentName.equals("")) {
                    updateObj.addProperty("tag", departmentName);
                }

                // Pushes the chosen values back into the visible fragment so its display matches
                // without a reload.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment fragment = (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    fragment.showNotificationStatus = showNotification;
                    fragment.suggestedMuteTime = muteTime;
                    // Shows the mute end as a local date and time, for example "dd/MM/yyyy, h:mm
                    // a".
                    fragment.dateDisplayer.setText(getString(R.string.main_label_until,
                            DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime)));

                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagFragment =
                            (TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    tagFragment.showNotificationStatus = showNotification;
                    tagFragment.suggestedMuteTime = muteTime;
                    tagFragment.dateDisplayer.setText(getString(R.string.main_label_until,
                            DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime)));

                } else if (application.getCurrentViewFragment().equals("Chatroom List")) {
                    ChatroomListFragment chatroomListFragment =
                            (ChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    if (chatroomListFragment != null) {
                        chatroomListFragment.setMute(updateChatroomIDList, updateMuteTimeList);
                        // Clears the multi-selection and leaves selection mode once the mute is
                        // applied.
                        chatroomListFragment.adapter.clearSelections();
                        chatroomListFragment.adapter.setSelectionAction(false);

                        closeToolbar();
                    }

                } else if (application.getCurrentViewFragment().equals("Business Department Chatroom List")) {
                    BusinessDepartmentChatroomListFragment businessChatroomListFragment =
                            (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    if (businessChatroomListFragment != null) {
                        businessChatroomListFragment.setMuteBusiness(data.getInt("position", 0), muteTime);

                    }
                } else if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                    // The inbox updates the department list behind it, if that list exists, using
                    // the same position that opened the dialog.
                    BusinessDepartmentChatroomListFragment businessChatroomListFragment =
                            (BusinessDepartmentChatroomListFragment) fm.findFragmentByTag("Business Department Chatroom List");
                    if (businessChatroomListFragment != null) {
                        businessChatroomListFragment.setMuteBusiness(data.getInt("position", 0), muteTime);

                    }
                } else if (application.getCurrentViewFragment().equals("Business Detail")) {

                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());

                    businessDetailFragment.showNotificationStatus = showNotification;
                    businessDetailFragment.suggestedMuteTime = muteTime;

                }

                //update the db for single update
                if (!chatroomID.equals("")) {
                    // An empty departmentName marks a plain chatroom. A non-empty one marks a
                    // department tag row.
                    if (departmentName != null) {
                        if (departmentName.equals("")) {

                            // Single quotes are doubled so ids containing ' stay inside the SQL
                            // string literal.
                            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = '" + muteTime
                                    + "', chatroom_show_notification = '" + showNotification + "' WHERE chatroom_belong_id = '"
                                    + application.getUsername().replace("'", "''") + "' AND chatroom_id = '" + chatroomID.replace("'", "''") + "'");


                            // chatroompreference rows are keyed by the stripped chatroom id plus
                            // tag, where tag '' is the chatroom-level row. A row is inserted if
                            // none exists, otherwise updated.
                            String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@chat.example", "").replace("'", "''") + "' AND tag = ''";

                            if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                                ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                                createChatroomPrefer.setChat_room_id(chatroomID.replace("@chat.example", ""));
                                createChatroomPrefer.setShow_notification(showNotification);
                                createChatroomPrefer.setMute_validity(muteTime);

                                DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                            } else {
                                DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                        "mute_validity = '" + muteTime + "', show_notification = '" + showNotification + "' " +
                                        "WHERE chat_room_id = '" + chatroomID.replace("@chat.example", "").replace("'", "''") + "' AND tag = ''");

                            }


                        } else {
                            // Rebuilds the combined "<chatroom id>#$<department>" form used as
                            // tag_id in the tag table.
                            DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_mute_validity = '" + muteTime
                                    + "', tag_show_notification = '" + showNotification + "' WHERE tag_id = '"
                                    + chatroomID.replace("'", "''") + "#$" + departmentName.replace("'", "''") + "'");


                            // Department preference rows use the same stripped id but carry the
                            // department as the tag, so they are kept apart from the
                            // chatroom-level row.
                            String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@chat.example", "").replace("'", "''") + "' AND tag = '" + departmentName.replace("'", "''") + "'";

                            if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                                ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                                createChatroomPrefer.setChat_room_id(chatroomID.replace("@chat.example", ""));
                                createChatroomPrefer.setShow_notification(showNotification);
                                createChatroomPrefer.setMute_validity(muteTime);
                                createChatroomPrefer.setTag(departmentName);

                                DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                            } else {
                                DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                        "mute_validity = '" + muteTime + "', show_notification = '" + showNotification + "' " +
                                        "WHERE chat_room_id = '" + chatroomID.replace("@chat.example", "").replace("'", "''") + "' AND tag = '" + departmentName.replace("'", "''") + "'");

                            }
                        }
                    }

                }

                //update for list update
                if (updateObjList.size() > 0) {
                    for (int j = 0; j < updateObjList.size(); j++) {
                        // Index j reads the parallel lists, which all hold one entry per selected
                        // chatroom.
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = '" + updateMuteTimeList.get(j)
                                + "', chatroom_show_notification = '" + updateShowNotiList.get(j) + "' WHERE chatroom_belong_id = '"
                                + application.getUsername().replace("'", "''") + "' AND chatroom_id = '" + updateChatroomIDList.get(j).replace("'", "''") + "'");

                        // Same insert-or-update on the chatroom-level preference row as in single
                        // mode, once per selected chatroom.
                        String sqlCommand = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + updateChatroomIDList.get(j).replace("@chat.example", "").replace("'", "''") + "' AND tag = ''";

                        if (DatabaseHelper.freeStyleSelect(sqlCommand).isEmpty()) {
                            ChatroomPreference createChatroomPrefer = new ChatroomPreference();
                            createChatroomPrefer.setChat_room_id(updateChatroomIDList.get(j).replace("@chat.example", ""));
                            createChatroomPrefer.setShow_notification(updateShowNotiList.get(j));
                            createChatroomPrefer.setMute_validity(updateMuteTimeList.get(j));

                            DatabaseHelper.addChatroomPreference(createChatroomPrefer);

                        } else {
                            DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET " +
                                    "mute_validity = '" + updateMuteTimeList.get(j) + "', show_notification = '" +
                                    updateShowNotiList.get(j) + "' " +
                                    "WHERE chat_room_id = '" + updateChatroomIDList.get(j).replace("@chat.example", "").replace("'", "''") + "' AND tag = ''");
                        }
                    }
                }



                // Local tables are written before the server calls, so the local state reflects
                // the choice whether or not the requests succeed.
                if (updateObjList.size() > 0) {
                    for (int j = 0; j < updateObjList.size(); j++) {
                        Gson gson = new Gson();

                        // One POST per selected chatroom, each carrying its own chat_room_id.
                        callWebservice(updateAPI, CurlWebService.RequestMethod.POST, gson.toJson((JsonElement) updateObjList.get(j)), null);
                    }
                } else {
                    Gson gson = new Gson();

                    // Single mode sends one POST, which includes "tag" when a department was set.
                    callWebservice(updateAPI, CurlWebService.RequestMethod.POST, gson.toJson(updateObj), null);
                }

            }
        });
        builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancelling turns the caller's alert switch back off, so it does not show a mute
                // that was never saved.
                if (application.getCurrentViewFragment().equals("Contact Profile")) {
                    ContactProfileFragment contactProfileFragment =
                            (ContactProfileFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    contactProfileFragment.alertSwitch.setChecked(false);

                } else if (application.getCurrentViewFragment().equals("Tag Info")) {
                    TagInfoFragment tagInfoFragment =
                            (TagInfoFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    tagInfoFragment.tagAlertSwicth.setChecked(false);

                } else if (application.getCurrentViewFragment().equals("Business Detail")) {
                    BusinessDetailFragment businessDetailFragment =
                            (BusinessDetailFragment) fm.findFragmentByTag(application.getCurrentViewFragment());
                    businessDetailFragment.alertSwitch.setChecked(false);

                }
            }
        });
        builder.create().show();
    }

}
