/*
 * Shows the chat settings screen inside MainActivity and runs the two bulk wipes of local chat
 * data. onCreateView sets up the host's action bar and locks its drawer. onViewCreated wires three
 * rows: backup opens GoogleDrive2Activity, while clear and delete only ask MainActivity to show a
 * confirmation dialog tagged with a type. clearAllChats and deleteAllChats do the database work
 * through DatabaseHelper, then call back to MainActivity with "Chat Setting" and dismiss its
 * loading dialog, so both expect a MainActivity host that is showing that dialog.
 */
package net.meltetro.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.GoogleDrive2Activity;
import net.meltetro.activity.MainActivity;
import net.meltetro.util.DatabaseHelper;

public class ChatSettingFragment extends Fragment {
    private String tag = getClass().getSimpleName();

    private DatabaseHelper db = DatabaseHelper.getInstance();

    public boolean isProcessing = false;
    private XunApplication application;
    public boolean isNextPageClicked = false;

    public ChatSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // The host is cast to MainActivity throughout, so this fragment can only be attached to
        // that activity; application is stored here because clearAllChats later reads the username
        // from it.
        application = (XunApplication)getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_chat_setting, container, false);

        application.setCurrentViewFragment("Chat Setting");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.chat_setting_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        LinearLayout clearChatsLayout = view.findViewById(R.id.clearChatsRow);
        LinearLayout deleteChatsLayout = view.findViewById(R.id.deleteChatsRow);
        LinearLayout backUpChatLayout = view.findViewById(R.id.backUpChatRow);
        backUpChatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), GoogleDrive2Activity.class);
                    // The flag is passed as the string "False", not a boolean, so it can be read
                    // back only as a string extra.
                    i.putExtra("FirstTime", "False");
                    getContext().startActivity(i);
                }
            }
        });
        clearChatsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getActivity() != null) {

                    Bundle bundle = new Bundle();
                    // Only the "type" value differs between this row and the delete row, "Clear"
                    // here and "Delete" there, and it is what tells the two confirmation requests
                    // apart.
                    bundle.putString("type", "Clear");

                    ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.chat_setting_dialog_msg_clear_all_msg_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_clear), bundle);
                }
            }
        });

        deleteChatsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getActivity() != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Delete");

                    ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.chat_setting_dialog_msg_clear_all_chat_confirmation), getString(R.string.all_dialog_cancel), getString(R.string.all_dialog_delete), bundle);
                }
            }
        });
    }

    /**
     * Empties every message but keeps the chatrooms themselves. The current user's chatroom rows
     * get their unread count, last-message preview, sender, timestamp and status flags reset. All
     * chat and groupmessagestatus rows are deleted, and every tag's unread count and preview are
     * reset.
     */
    public void clearAllChats() {

        // Single quotes in the username are doubled so the value stays one SQL string literal; for
        // a username of O'Neil the clause becomes WHERE chatroom_belong_id = 'O''Neil'. Unlike the
        // other three statements, this one is limited to the current user's rows.
        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', " +
                "chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0', chatroom_is_pending = 0, chatroom_is_sent = 0, " +
                "chatroom_is_delivered = 0, chatroom_last_msg_content_type = '', chatroom_last_msg_deleted = 0 WHERE chatroom_belong_id = '" + String.valueOf(this.application.getUsername()).replace("'", "''") + "'");
        db.vacuumQuery("DELETE from chat");
        db.vacuumQuery("UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', " +
                "tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0'");
        db.vacuumQuery("DELETE from groupmessagestatus");

        // The fragment may be detached by the time the wipe ends, so the callback and dialog
        // dismissal run only while an activity is present.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Setting", null);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * Goes further than clearAllChats: non-group chatrooms and all tags are removed outright.
     * Group chatrooms stay, with their last-message fields blanked, the preview set to a single
     * space and the timestamp to 0. Unlike clearAllChats, nothing here filters on the current
     * user.
     */
    public void deleteAllChats() {

        db.vacuumQuery("DELETE FROM chatroom WHERE chatroom_type != 'group'");
        db.vacuumQuery("DELETE FROM chat");
        db.vacuumQuery("DELETE FROM tag");
        db.vacuumQuery("DELETE from groupmessagestatus"); //this is to delete all group information
        DatabaseHelper.freeStyleSelect("UPDATE chatroom SET chatroom_last_msg = ' ', chatroom_last_msg_sender_id = '', " +
                "chatroom_last_msg_affected_jid = '', chatroom_last_msg_sender_name ='', " +
                "chatroom_last_msg_timestamp = 0, chatroom_last_msg_deleted = 0, chatroom_last_msg_content_type = '' WHERE chatroom_type ='group'");

        if (getActivity() != null) {
            ((MainActivity) getActivity()).onFragmentCallBack("Chat Setting", null);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
}
