/*
 * Shows the current user's archived chatrooms from the local SQLite chatroom table and lets the
 * user open one or multi-select rows and unarchive them. onCreate wires the views, toolbars and
 * adapter. When the launching intent carries isToNewPage, onCreate also forwards the intent's
 * chatroom extras straight to a chat screen through a MainActivity helper. onResume reloads the
 * list every time: loadChatroomList builds and sorts tempChatroomListItems, then copies it into
 * chatroomListItems, the list the adapter was given. Selection state lives in the adapter;
 * unArchiveChatroom clears the archive flag, drops rows from both lists and finishes once nothing
 * is left.
 */
package net.meltetro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.model.Chatroom;
import net.meltetro.util.ArchiveChatroomListAdapter;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

public class ArchivedChatActivity extends AppCompatActivity {

    /**
     * Log tag for every Log.i call here; it holds the runtime simple class name.
     */
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private ListView chatroomList;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * Taken from the "parentFragment" intent extra in onCreate. It stays empty when there are no
     * extras or the key is absent.
     */
    public String parentFragment = "";

    /**
     * Working list filled by loadChatroomList and sorted there. unArchiveChatroom also removes
     * from it so it stays in step with the displayed list until the next reload.
     */
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<>();
    /**
     * Passed to the adapter's constructor in onCreate. The code only clears, fills and removes
     * entries from this same instance and then calls notifyDataSetChanged. Item click handlers
     * index it by the ListView position.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<>();
    public boolean isProcessing = false;
    /**
     * Stops a second tap from opening a chat twice. It is set when a row opens a chat or when
     * onCreate forwards an isToNewPage intent, and cleared at the start of onResume.
     */
    public boolean isNextPageClicked = false;
    public String chatroomID = "";
    public String name = "";
    public byte[] image = null;
    public String chatroomType = "";
    public String defaultColor = "";
    public boolean notification = true;
    public String ringtone = "";

    public String userUuid = "";
    public String uuid = "";
    public String email = "";
    public String departmentName = "";
    public String website = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String postal = "";
    public String country = "";
    public String info = "";
    public boolean verified = false;
    public int status = 0;
    public String companySize = "";
    public Date createdDate = new Date();
    public boolean followed = false;
    public boolean pinned = false;
    public long pinnedTimestamp = 0;
    public boolean blocked = false;

    /**
     * Crash reporter registered in onCreate with the username and the user's crash-report setting.
     */
    public ExceptionReporter reporter;
    /**
     * Built in onCreate and used as a helper for callFragment, toChatActivity,
     * toBusinessChatActivity and dismissLoadingDialog.
     */
    MainActivity mainActivity;
    /**
     * Secondary toolbar shown while rows are selected. It is faded in and out by
     * openChatroomlistToolbar, openMainToolbar and closeToolbar.
     */
    private Toolbar chatrommListToolbar;
    private ImageView  back_chatroomlist;
    /**
     * Shows how many rows are selected; set by updateChatromListToolbar.
     */
    private TextView chatroomListSelCount;
    /**
     * Owns the selection state, including the isLongPress flag and the selected rows, which
     * unArchiveChatRoomList and the click listeners read.
     */
    public ArchiveChatroomListAdapter adapter;
    public ActionMode mActionMode;

    /**
     * Only delegates. The toolbar's navigation listener set in onCreate calls onBackPressed
     * directly.
     */
    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    /**
     * A positive count shows the number and fades the selection toolbar in; zero or a negative
     * count fades it out. For example, count 3 sets the text to "3" and shows the toolbar.
     */
    public void updateChatromListToolbar(int count) {
        if (count > 0) {
            chatroomListSelCount.setText(String.valueOf(count));
            openChatroomlistToolbar();

        } else {
            openMainToolbar();
        }
    }

    /**
     * Fades the selection toolbar to alpha 0 over 400 ms and sets it GONE only in onAnimationEnd,
     * so it stays drawn during the fade and stops taking layout space afterwards. This is the same
     * animation closeToolbar runs.
     */
    public void openMainToolbar() {

        // Switch toolbars
        chatrommListToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.GONE);
            }
        });
    }

    public void openChatroomlistToolbar() {
        // A GONE view is not drawn, so visibility must be restored before alpha is raised, or the
        // fade-in would not be seen.
        chatrommListToolbar.setVisibility(View.VISIBLE);
        // Switch toolbars
        chatrommListToolbar.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Fades the selection toolbar out and hides it once the fade ends. Used after an unarchive and
     * when a selection toggle leaves nothing selected in long-press mode.
     */
    public void closeToolbar() {
        chatrommListToolbar.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                chatrommListToolbar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // The views looked up below all come from this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_archived_chat);
        // MainActivity is constructed with this activity as its argument and used only as a helper
        // object for the navigation and dialog calls below.
        this.mainActivity= new MainActivity(this);
        // The unarchive button acts on whatever rows the adapter currently reports as selected.
        findViewById(R.id.unarchive_chatroomlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unArchiveChatRoomList();
            }
        });
        application = (XunApplication) getApplication();
        // Registers this screen as the application's current activity.
        application.setCurrentActivity(this);
        chatroomListSelCount = findViewById(R.id.count_chatroomlist);
        chatrommListToolbar = findViewById(R.id.toolbar_chatroomlist);
        back_chatroomlist = findViewById(R.id.back_chatroomlist);
        // The selection toolbar's back arrow leaves selection: it fades the toolbar out and clears
        // the adapter's selected rows.
        back_chatroomlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainToolbar();
                adapter.clearSelections();
            }
        });
        // The reporter is tied to the current username and enabled or disabled by the user's
        // crash-report preference.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // Check if parent fragment
        if(getIntent().getExtras() != null) {
            // Intent extras drive both the parent-fragment label and the optional immediate jump
            // into a chatroom.
            Bundle extras = getIntent().getExtras();

            // Set parent fragment
            if(extras.getString("parentFragment") != null) {
                // Empty string rather than null when the key is absent, so later string
                // comparisons on parentFragment do not hit null.
                parentFragment = extras.getString("parentFragment");
            } else {
                parentFragment = "";
            }

            // With isToNewPage the launcher wants a chatroom opened at once. The extras are
            // repacked into a new Bundle and handed to MainActivity.callFragment, while this
            // activity still finishes its own setup below.
            if(extras.getBoolean("isToNewPage")) {
                // Prevent Next Page from responding twice
                isNextPageClicked = true;

                // The target chatroom is registered with the application before its screen is
                // requested. An absent chatroomID becomes "".
                application.setCurrentChatroomID(extras.getString("chatroomID", ""));
                Bundle bundle = new Bundle();
                bundle.putString("parentFragment", "Chatroom List");
                bundle.putString("chatroomID", extras.getString("chatroomID", ""));
                bundle.putString("name", extras.getString("name", ""));
                // The image bytes are copied only when present; otherwise an explicit null entry
                // is stored under "image".
                if(extras.getByteArray("image") != null) {
                    bundle.putByteArray("image", extras.getByteArray("image"));
                } else {
                    bundle.putByteArray("image", null);
                }
                bundle.putString("chatroomType", extras.getString("chatroomType", ""));
                // Missing extras fall back to defaults: the colour comes from the
                // chatroom_default_color resource, the ringtone from the application's default
                // sound, and notification from false.
                bundle.putString("defaultColor", extras.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
                bundle.putBoolean("notification", extras.getBoolean("notification", false));
                bundle.putString("ringtone", extras.getString("ringtone", application.getDefaultNotificationSound()));

                // Business chatrooms go to "Business Department Chatroom List" with the full
                // business profile and tagID. Every other type goes to "Chat Inbox" with only the
                // pin state added.
                if(extras.getString("chatroomType", "").equals("business")) {
                    bundle.putBoolean("isToNewPage", true);
                    bundle.putString("userUuid", extras.getString("userUuid", ""));
                    bundle.putString("uuid", extras.getString("uuid", ""));
                    bundle.putString("departmentName", extras.getString("departmentName", ""));
                    bundle.putString("email", extras.getString("email", ""));
                    bundle.putString("website", extras.getString("website", ""));
                    bundle.putString("address1", extras.getString("address1", ""));
                    bundle.putString("address2", extras.getString("address2", ""));
                    bundle.putString("city", extras.getString("city", ""));
                    bundle.putString("state", extras.getString("state", ""));
                    bundle.putString("postal", extras.getString("postal", ""));
                    bundle.putString("country", extras.getString("country", ""));
                    bundle.putString("info", extras.getString("info", ""));
                    bundle.putBoolean("verified", extras.getBoolean("verified", false));
                    bundle.putInt("status", extras.getInt("status", 0));
                    bundle.putString("companySize", extras.getString("companySize", ""));
                    // createdDate travels as epoch milliseconds, matching what the business click
                    // handler stores via getCreatedDate().getTime(). It is 0 when absent.
                    bundle.putLong("createdDate", extras.getLong("createdDate", 0));
                    bundle.putBoolean("followed", extras.getBoolean("followed", false));
                    bundle.putBoolean("pinned", extras.getBoolean("pinned", false));
                    bundle.putLong("pinnedTimestamp", extras.getLong("pinnedTimestamp", 0));
                    bundle.putBoolean("blocked", extras.getBoolean("blocked", false));

                    // Tag system
                    bundle.putString("tagID", extras.getString("tagID",""));
                    Log.i(tag, "notification bundle = "+bundle.getString("tagID", ""));
                    mainActivity.callFragment("Business Department Chatroom List", bundle);
                } else {
                    // Non-business chatrooms carry only the pin flag and pin timestamp beyond the
                    // common keys set above.
                    bundle.putBoolean("pinned", extras.getBoolean("pinned", false));
                    bundle.putLong("pinnedTimestamp", extras.getLong("pinnedTimestamp", 0));
                    mainActivity.callFragment("Chat Inbox", bundle);
                }
            }
        }
        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The support action bar must be set before getSupportActionBar() is used on the next
        // lines; otherwise it returns null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.archived_chat_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        // Pressing the navigation icon behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Prevent keyboard from popping up by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Set layout
        chatroomList = findViewById(R.id.chatroomList);
        // The adapter starts with the still-empty chatroomListItems. Rows appear when onResume
        // calls loadChatroomList, which fills the list and notifies. The adapter is given the
        // application context rather than this activity.
        adapter = new ArchiveChatroomListAdapter(chatroomListItems, "", application.getApplicationContext(),"");
        chatroomList.setAdapter(adapter);
        // Fast scroll adds a draggable thumb for long archive lists.
        chatroomList.setFastScrollEnabled(true);
    }
    /**
     * Gathers the adapter's selected rows into parallel ID and type lists, where index i of each
     * list belongs to the same chatroom, and passes them to unArchiveChatroom in a Bundle. With
     * nothing selected both lists are empty and nothing changes.
     */
    public void unArchiveChatRoomList()
    {
        Log.i(tag, "Yes is menu unarchive");
        // The selection is read once here, so later changes to the adapter do not affect this
        // call.
        ArrayList<Chatroom> selectedChatrooms = adapter.getSelected();
        ArrayList<String>  chatroom_id= new ArrayList<String>();
        ArrayList<String>  chatroom_type= new ArrayList<String>();
        ArrayList<String>  chatroom_name= new ArrayList<String>();

        for(int i=0;i< selectedChatrooms.size();i++)
        {
            chatroom_id.add(selectedChatrooms.get(i).getID());
            chatroom_type.add(selectedChatrooms.get(i).getType());
            chatroom_name.add(selectedChatrooms.get(i).getName());
        }
        Bundle bundle = new Bundle();
        bundle.putString("type","Archive");
        bundle.putStringArrayList("chatroomIdList", chatroom_id);
        bundle.putStringArrayList("chatroomTypeList", chatroom_type);
        unArchiveChatroom(bundle);
    }
    /**
     * Expects non-null chatroomIdList and chatroomTypeList of equal length in the bundle. For each
     * ID it sets chatroom_archive = 0 on the current user's row, removes the first matching row
     * from both lists, and resets the selection UI. For example, ids [a, b] give two UPDATEs and
     * two removals, with the adapter refreshed after each.
     */
    public void unArchiveChatroom(Bundle bundle)
    {
        ArrayList<String> chatroomIdList = bundle.getStringArrayList("chatroomIdList");
        ArrayList<String> chatroomTypeList = bundle.getStringArrayList("chatroomTypeList");

        // finish() only schedules closing, so if the list empties early, the remaining IDs in this
        // call are still updated and removed.
        for(int i = 0; i < chatroomIdList.size(); i++) {
            // Unarchive chatroom
            if(!chatroomTypeList.get(i).equals("business")) {
                // Non-business rows are limited to the current user's chatroom_belong_id. Business
                // rows below are limited the same way.
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_archive = 0 WHERE " +
                        "chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND " +
                        "chatroom_id = " + sqlLiteral(chatroomIdList.get(i)));
            } else {
                chatroomIdList.get(i).split("@");
                // Business rows get the same UPDATE, matched on the full chatroom_id string and
                // the current user's belong ID.
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_archive = 0 WHERE " +
                        "chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND " +
                        "chatroom_id = " + sqlLiteral(chatroomIdList.get(i)));
            }
            // Remove from chatroom list
            for(int x =0 ; x< chatroomListItems.size();x++)
            {
                // Only the first row with a matching ID is removed, and the loop stops there, so
                // removal does not shift an index that is still being scanned.
                if(chatroomListItems.get(x).getID().equals(chatroomIdList.get(i)))
                {
                    chatroomListItems.remove(x);
                    break;
                }
            }
            // The temp list gets the same removal so it keeps mirroring the displayed list.
            for(int x =0 ; x< tempChatroomListItems.size();x++)
            {
                if(tempChatroomListItems.get(x).getID().equals(chatroomIdList.get(i)))
                {
                    tempChatroomListItems.remove(x);
                    break;
                }
            }
            // The adapter leaves selection mode: selection action off, selections cleared and
            // isLongPress reset, so the next tap opens a chat instead of toggling a row.
            adapter.setSelectionAction(false);
            adapter.clearSelections();
            adapter.isLongPress=false;
            closeToolbar();
            // Refreshes the ListView after the removal; getCount below then reflects the shortened
            // list.
            adapter.notifyDataSetChanged();

            // Close the chatroom list if no items are displayed

            if(adapter.getCount() == 0) {
                // Once the last archived row is gone, the screen closes instead of showing an
                // empty list.
                finish();
            }
        }
    }
    /**
     * Builds a quoted SQL string literal for the hand-built queries in this class. sqlEscapeString
     * wraps the text in single quotes and doubles any single quote inside, so O'Hara becomes
     * 'O''Hara'. A null argument becomes the text 'null' through String.valueOf.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Runs each time the screen returns to the foreground. It re-enables row taps, re-attaches the
     * list listeners and reloads from the database, so changes made in a chat screen appear here.
     */
    @Override
    public void onResume() {
        // Cleared before anything else so a chat opened earlier does not block the next tap.
        isNextPageClicked = false;
        super.onResume();
        implementListViewClickListeners();
        loadChatroomList();
    }

    /**
     * Runs synchronously on the calling thread, which is the main thread when called from
     * onResume. Both lists are emptied first. Non-business and business rows are then loaded by
     * separate queries into tempChatroomListItems, sorted, and copied into chatroomListItems.
     * Columns are read by position, so the index used for each field must match its position in
     * the SELECT list.
     */
    public void loadChatroomList() {
        Log.i(tag, "loadChatroomList()");
        Log.i(tag, "B=>");
        // Refresh chatroom array
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        // Column positions 0 to 20 in this SELECT are the indexes read below. Index 17
        // (chatroom_show_notification) is selected but not read, and chatroom_archive is at index
        // 20.
        String query = "SELECT id, " +
                "chatroom_id, " +
                "chatroom_name, " +
                "chatroom_image_path, " +
                "chatroom_unread, " +
                "chatroom_type, " +
                "chatroom_default_color, " +
                "chatroom_last_msg, " +
                "chatroom_last_msg_sender_id, " +
                "chatroom_last_msg_sender_name, " +
                "chatroom_last_msg_timestamp, " +
                "chatroom_notification, " +
                "chatroom_ringtone, " +
                "chatroom_pin, " +
                "chatroom_pin_timestamp, " +
                "chatroom_block," +
                "chatroom_mute_validity, " +
                "chatroom_show_notification, " +
                "chatroom_read_status, " +
                "chatroom_last_msg_deleted," +
                "chatroom_archive " +
                "FROM chatroom " +
                "WHERE " +
                "chatroom_archive == 1 AND "+
                "chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " " +
                "AND chatroom_type != 'business' ORDER BY chatroom_last_msg_timestamp DESC";
        // The full SQL text, including the escaped username, is written to the log.
        Log.i(tag, query);
        // Each result row is a list of column values in SELECT order; null entries are checked
        // before toString where the code expects them.
        final ArrayList<ArrayList<Object>> chatroomResults = DatabaseHelper.freeStyleSelect(query);
        Log.i(tag, "chatroomResults.size() = "+chatroomResults.size());
        // With no rows the loop is skipped and the business query still runs.
        if(!chatroomResults.isEmpty()) {
            for(int x = 0; x < chatroomResults.size(); x++) {
                // Each row is parsed inside its own try, so a row that throws, such as one with a
                // null column read without a check or a non-numeric number, is skipped while the
                // rest still load.
                try {
                    Log.i(tag, "C" + x + ") " + chatroomResults.get(x));
                    Chatroom chatroom = new Chatroom();
                    // id
                    chatroom.setRowID(Long.valueOf(chatroomResults.get(x).get(0).toString()));
                    // chatroom_id
                    chatroom.setID(chatroomResults.get(x).get(1).toString());
                    // chatroom_name
                    chatroom.setName(chatroomResults.get(x).get(2).toString());
                    // A null or empty chatroom_image_path means no image; otherwise the image is
                    // read from that file path.
                    if (chatroomResults.get(x).get(3) != null) {
                        if (!chatroomResults.get(x).get(3).toString().equals("")) {
                            // chatroom_image_path
                            chatroom.setImage(General.readImageFile(chatroomResults.get(x).get(3).toString()));
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                    // chatroom_archive
                    if(chatroomResults.get(x).get(20) == null){
                        // A null archive column is stored as 0, although the WHERE clause selected
                        // only rows with value 1.
                        chatroom.setArchive(0);
                    }else
                    chatroom.setArchive(Integer.parseInt(chatroomResults.get(x).get(20).toString()));
                    // chatroom_belong_id
                    chatroom.setBelongID(application.getUsername());
                    // chatroom_unread
                    chatroom.setUnread(Integer.valueOf(chatroomResults.get(x).get(4).toString()));
                    // chatroom_type
                    chatroom.setType(chatroomResults.get(x).get(5).toString());
                    // chatroom_default_color
                    if (chatroomResults.get(x).get(6) != null) {
                       // A null colour leaves the Chatroom's own default here, whereas the
                       // business branch falls back to the application's default colour.
                       chatroom.setDefaultColor(chatroomResults.get(x).get(6).toString());
                    }
                    // chatroom_last_msg
                    chatroom.setLastMessage(chatroomResults.get(x).get(7).toString());
                    // Debug marker after the last-message fields.
                    Log.i(tag, "a1=>11");
                    // chatroom_last_msg_sender_id
                    chatroom.setLastMessageSenderID(chatroomResults.get(x).get(8).toString());
                    // chatroom_last_msg_sender_name
                    if (chatroomResults.get(x).get(9) != null) {
                        chatroom.setLastMessageSenderName(chatroomResults.get(x).get(9).toString());
                    }
                    // chatroom_last_msg_timestamp
                    chatroom.setLastMessageTimestamp(Long.valueOf(chatroomResults.get(x).get(10).toString()));
                    // chatroom_notification
                    if (chatroomResults.get(x).get(11).toString().equals("1")) {
                        // Only the text "1" enables notifications; "0", any other value, or a null
                        // column that throws before this point disable them or skip the row.
                        chatroom.setNotification(true);
                    } else {
                        chatroom.setNotification(false);
                    }
                    // chatroom_ringtone
                    chatroom.setRingtone(chatroomResults.get(x).get(12).toString());
                    // chatroom_pin
                    if (chatroomResults.get(x).get(13) != null) {
                        // A pin flag of "1" means pinned; null or any other value means not
                        // pinned.
                        if (chatroomResults.get(x).get(13).toString().equals("1")) {
                            chatroom.setPinned(true);
                        } else {
                            chatroom.setPinned(false);
                        }
                    } else {
                        chatroom.setPinned(false);
                    }
                    // chatroom_pin_timestamp
                    if (chatroomResults.get(x).get(14) != null) {
                        // A null pin timestamp becomes 0, which sorts first in the ascending
                        // pin-timestamp comparison.
                        chatroom.setPinnedTimestamp(Long.valueOf(chatroomResults.get(x).get(14).toString()));
                    } else {
                        chatroom.setPinnedTimestamp(0L);
                    }
                    // chatroom_block
                    if (chatroomResults.get(x).get(15) != null) {
                        if (chatroomResults.get(x).get(15).toString().equals("1")) {
                            chatroom.setBlocked(true);
                        } else {
                            chatroom.setBlocked(false);
                        }
                    } else {
                        chatroom.setBlocked(false);
                    }
                    // chatroom_mute_validity
                    if (chatroomResults.get(x).get(16) != null) {
                        // chatroom_mute_validity is a time in epoch milliseconds. The chatroom is
                        // muted only while the current time is below it.
                        Log.i(tag, "chatroom mute time = " + chatroomResults.get(x).get(16).toString());
                        chatroom.setMuteTime(Long.valueOf(chatroomResults.get(x).get(16).toString()));
                        // Example: a validity one minute in the future gives muted true, while a
                        // stored 0 gives muted false because the current time is always at least
                        // 0.
                        if (System.currentTimeMillis() >= Long.valueOf(chatroomResults.get(x).get(16).toString())) {
                            chatroom.setMuted(false);
                        } else {
                            chatroom.setMuted(true);
                        }
                    } else {
                        chatroom.setMuteTime(0L);
                        chatroom.setMuted(false);
                    }
                    // chatroom_read_status
                    if (chatroomResults.get(x).get(18) != null) {
                        // A null read status leaves the Chatroom's default untouched rather than
                        // forcing false.
                        if (chatroomResults.get(x).get(18).toString().equals("1")) {
                            // Logs the chatroom name alongside its read flag.
                            Log.i(tag, "get=>" + chatroomResults.get(x).get(2) + chatroomResults.get(x).get(18).toString());
                            chatroom.setReadStatus(true);
                        } else {
                            chatroom.setReadStatus(false);
                        }
                    }
                    // chatroom_last_msg_deleted
                    if (chatroomResults.get(x).get(19) != null) {
                        // Null leaves the deleted-last-message flag at the Chatroom's default.
                        if (chatroomResults.get(x).get(19).toString().equals("1")) {
                            chatroom.setLastMessageDeleted(true);
                        } else {
                            chatroom.setLastMessageDeleted(false);
                        }
                    }

                    // Check if messages are ignored
                    int ignoredCount = DatabaseHelper.dbCountRecords("chat",
                            "msg_chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND " +
                                    "msg_chatroom_id = " + sqlLiteral(chatroom.getID()) + " AND " +
                                    "msg_shown = 0");

                    // Example: two chat rows with msg_shown = 0 give ignoredCount 2 and ignored
                    // false. No such rows, including a chatroom with no messages at all, give
                    // ignored true.
                    if (ignoredCount > 0) {
                        // Unshown messages mean the chatroom is not ignored
                        chatroom.setIgnored(false);
                    } else {
                        chatroom.setIgnored(true);
                    }


                    // Add to chatroom array
                    tempChatroomListItems.add(chatroom);
                } catch (Exception e) {
                    // A failed row is only printed and not added to the list; the loop goes on
                    // with the next row.
                    e.printStackTrace();
                }
            }
        }
        // Query for business
        String businessQuery = "SELECT id, " +
                "chatroom_id, " +
                "chatroom_name, " +
                "chatroom_image_path, " +
                "chatroom_unread, " +
                "chatroom_type, " +
                "chatroom_default_color, " +
                "chatroom_last_msg, " +
                "chatroom_last_msg_sender_id, " +
                "chatroom_last_msg_sender_name, " +
                "chatroom_last_msg_timestamp, " +
                "chatroom_notification, " +
                "chatroom_ringtone, " +
                "chatroom_pin, " +
                "chatroom_pin_timestamp, " +
                "chatroom_block, " +
                "chatroom_mute_validity, " +
                "chatroom_business_uuid, " +
                "chatroom_department_name, " +
                "chatroom_read_status, " +
                "chatroom_last_msg_deleted," +
                "chatroom_archive " +
                "FROM chatroom " +
                "WHERE " +
                "chatroom_archive == 1 AND "+
                "chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " " +
                "AND chatroom_type = 'business' ORDER BY chatroom_last_msg_timestamp DESC";
        // Business SELECT column positions: 17 is chatroom_business_uuid, 18
        // chatroom_department_name, 19 read status, 20 last-message-deleted and 21
        // chatroom_archive, one more than in the first query.
        Log.i(tag, businessQuery);
        final ArrayList<ArrayList<Object>> businessChatroomResults = DatabaseHelper.freeStyleSelect(businessQuery);
        Log.i(tag, "chatroomResults.size() = "+businessChatroomResults.size());
        // Business rows are appended after the non-business ones in tempChatroomListItems. Their
        // final place is decided by the sort below, not by either query's ORDER BY.
        if(!businessChatroomResults.isEmpty()) {
            for(int x = 0; x < businessChatroomResults.size(); x++) {
                // Same per-row isolation as the first loop: an exception drops only this business
                // row.
                try {
                    Log.i(tag, "C" + x + ") " + businessChatroomResults.get(x));
                    final Chatroom chatroom = new Chatroom();
                    // id
                    chatroom.setRowID(Long.valueOf(businessChatroomResults.get(x).get(0).toString()));
                    // chatroom_id
                    chatroom.setID(businessChatroomResults.get(x).get(1).toString());
                    // chatroom_name
                    chatroom.setName(businessChatroomResults.get(x).get(2).toString());
                    // chatroom_image_path
                    if (businessChatroomResults.get(x).get(3) != null) {
                        // Same rule as the first query: a null or empty image path gives no image.
                        if (!businessChatroomResults.get(x).get(3).toString().equals("")) {
                            // chatroom_image_path
                            chatroom.setImage(General.readImageFile(businessChatroomResults.get(x).get(3).toString()));
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                    // chatroom_archive
                    if(businessChatroomResults.get(x).get(21) == null){
                        // The archive flag for business rows is at index 21 because of the two
                        // extra business columns.
                        chatroom.setArchive(0);
                    }else
                    chatroom.setArchive(Integer.parseInt(businessChatroomResults.get(x).get(21).toString()));
                    // chatroom_belong_id
                    chatroom.setBelongID(application.getUsername());
                    // chatroom_unread
                    chatroom.setUnread(Integer.valueOf(businessChatroomResults.get(x).get(4).toString()));
                    // chatroom_type
                    chatroom.setType(businessChatroomResults.get(x).get(5).toString());
                    // chatroom_default_color
                    if (businessChatroomResults.get(x).get(6) != null) {
                        chatroom.setDefaultColor(businessChatroomResults.get(x).get(6).toString());
                    } else {
                        // Business rows with no stored colour take the application's default
                        // colour.
                        chatroom.setDefaultColor(application.getDefaultColor());
                    }
                    // chatroom_last_msg
                    chatroom.setLastMessage(businessChatroomResults.get(x).get(7).toString());
                    Log.i(tag, "a1=>11");
                    // chatroom_last_msg_sender_id
                    chatroom.setLastMessageSenderID(businessChatroomResults.get(x).get(8).toString());
                    // chatroom_last_msg_sender_name
                    if (businessChatroomResults.get(x).get(9) != null) {
                        chatroom.setLastMessageSenderName(businessChatroomResults.get(x).get(9).toString());
                    }
                    // chatroom_last_msg_timestamp
                    chatroom.setLastMessageTimestamp(Long.valueOf(businessChatroomResults.get(x).get(10).toString()));
                    // chatroom_notification
                    if (businessChatroomResults.get(x).get(11) != null) {
                        // "1" sets notification true, while null sets false. Any other non-null
                        // value leaves the Chatroom's default unchanged.
                        if (businessChatroomResults.get(x).get(11).toString().equals("1")) {
                            chatroom.setNotification(true);
                        }
                    } else {
                        chatroom.setNotification(false);
                    }
                    // chatroom_ringtone
                    if (businessChatroomResults.get(x).get(12) != null) {
                        chatroom.setRingtone(businessChatroomResults.get(x).get(12).toString());
                    } else {
                        // A null ringtone falls back to the application's default notification
                        // sound.
                        chatroom.setRingtone(application.getDefaultNotificationSound());
                    }
                    // chatroom_pin
                    if (businessChatroomResults.get(x).get(13) != null) {
                        // Pin flag rules match the non-business rows: only "1" pins.
                        if (businessChatroomResults.get(x).get(13).toString().equals("1")) {
                            chatroom.setPinned(true);
                        } else {
                            chatroom.setPinned(false);
                        }
                    } else {
                        chatroom.setPinned(false);
                    }
                    // chatroom_pin_timestamp
                    if (businessChatroomResults.get(x).get(14) != null) {
                        // A null pin timestamp becomes 0, as in the first loop.
                        chatroom.setPinnedTimestamp(Long.valueOf(businessChatroomResults.get(x).get(14).toString()));
                    } else {
                        chatroom.setPinnedTimestamp(0L);
                    }

                    // chatroom_block
                    if (businessChatroomResults.get(x).get(15) != null) {
                        // Only "1" marks the business chatroom as blocked.
                        if (businessChatroomResults.get(x).get(15).toString().equals("1")) {
                            chatroom.setBlocked(true);
                        } else {
                            chatroom.setBlocked(false);
                        }
                    } else {
                        chatroom.setBlocked(false);
                    }

                    // chatroom_mute_validity
                    if (businessChatroomResults.get(x).get(16) != null) {
                        chatroom.setMuteTime(Long.valueOf(businessChatroomResults.get(x).get(16).toString()));
                        // The comparison uses the value just stored, so it matches the column read
                        // at index 16.
                        if (System.currentTimeMillis() >= chatroom.getMuteTime()) {
                            chatroom.setMuted(false);

                            // An expired mute is also reset to 0 in the table, so later reads see
                            // the chatroom as unmuted without comparing times. The UPDATE matches
                            // on chatroom_id alone.
                            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = 0 " +
                                    "WHERE chatroom_id = " + sqlLiteral(chatroom.getID()));
                        } else {
                            chatroom.setMuted(true);
                        }
                    } else {
                        chatroom.setMuteTime(0L);
                        chatroom.setMuted(false);
                    }

                    // chatroom_business_uuid
                    if(businessChatroomResults.get(x).get(17) != null) {
                        // The business UUID links the chatroom to the business table and to the
                        // tag table counts below.
                        chatroom.setUuid(businessChatroomResults.get(x).get(17).toString());

                        // check business table
                        query = "SELECT business_followed FROM business WHERE business_uuid = "+sqlLiteral(businessChatroomResults.get(x).get(17).toString());
                        ArrayList<ArrayList<Object>> businessResults = DatabaseHelper.freeStyleSelect(query);
                        // Only the first matching business row is read. "1" means followed and "0"
                        // not followed; a missing row, a null value or any other value leaves the
                        // Chatroom's default.
                        if(!businessResults.isEmpty()) {
                            if(businessResults.get(0).get(0) != null) {
                                if(businessResults.get(0).get(0).toString().equals("1")) {
                                    chatroom.setFollowed(true);
                                } else if(businessResults.get(0).get(0).toString().equals("0")) {
                                    chatroom.setFollowed(false);
                                }
                            }
                        }
                    }

                    // chatroom_department_name
                    if(businessChatroomResults.get(x).get(18) != null) {
                        // An empty department name is treated like null and not stored.
                        if(businessChatroomResults.get(x).get(18).toString().length() > 0) {
                            chatroom.setDepartmentName(businessChatroomResults.get(x).get(18).toString());
                        }
                    }

                    // chatroom_read_status
                    if(businessChatroomResults.get(x).get(19) != null) {
                        // A null read status leaves the default, matching the non-business rows.
                        if(businessChatroomResults.get(x).get(19).toString().equals("1")) {
                            chatroom.setReadStatus(true);
                        } else {
                            chatroom.setReadStatus(false);
                        }
                    }

                    // chatroom_last_msg_deleted
                    if (businessChatroomResults.get(x).get(20) != null) {
                        // Null leaves the deleted flag at its default.
                        if (businessChatroomResults.get(x).get(20).toString().equals("1")) {
                            chatroom.setLastMessageDeleted(true);
                        } else {
                            chatroom.setLastMessageDeleted(false);
                        }
                    }

                    // Tag system
                    chatroom.setType("business");

                    // Captured once so every tag count below compares mute validity against the
                    // same instant.
                    long currentTime = System.currentTimeMillis();

                    // 1st Condition
                    int totalGreenCount = DatabaseHelper.dbCountRecords("tag",
                            "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                    "tag_shown = 0 AND " +
                                    "tag_mute_validity = 0 AND " +
                                    "tag_unread > 0");
                    // 2nd Condition
                    totalGreenCount = totalGreenCount + DatabaseHelper.dbCountRecords("tag",
                            "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                    "tag_shown = 0 AND " +
                                    "tag_mute_validity != 0 AND " +
                                    "tag_mute_validity <= " + currentTime + " AND " +
                                    "tag_unread > 0");

                    // Priority for the badge: green, then blue, then grey. Green counts tags with
                    // unread messages, tag_shown = 0, and no mute or an expired mute. Example: tag
                    // A with tag_shown 0, unread 3, mute 0 and tag B with tag_shown 1, unread 1
                    // give green 1, so unread becomes 1 (a count of tags, not messages) and
                    // ignored false.
                    if (totalGreenCount > 0) {
                        // Logs the green tag count behind this row's badge.
                        Log.i(tag, "totalGreenCount = "+totalGreenCount);
                        chatroom.setIgnored(false);
                        chatroom.setUnread(totalGreenCount);
                    } else {
                        // 1st Condition
                        int totalBlueCount = DatabaseHelper.dbCountRecords("tag",
                                "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                        "tag_shown = 1 AND " +
                                        "tag_unread > 0 AND " +
                                        "tag_mute_validity = 0");
                        // 2nd Condition
                        totalBlueCount = totalBlueCount + DatabaseHelper.dbCountRecords("tag",
                                "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                        "tag_shown = 1 AND " +
                                        "tag_unread > 0 AND " +
                                        "tag_mute_validity != 0 AND " +
                                        "tag_mute_validity <= " + currentTime);

                        // Reached only when green is 0. Blue uses the same rules with tag_shown =
                        // 1; a positive count marks the chatroom ignored and replaces unread with
                        // the tag count.
                        if (totalBlueCount > 0) {
                            Log.i(tag, "totalBlueCount = "+totalBlueCount);
                            chatroom.setIgnored(true);
                            chatroom.setUnread(totalBlueCount);
                        } else {
                            // 1st Condition
                            int totalGreyCount = DatabaseHelper.dbCountRecords("tag",
                                    "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                            "tag_shown = 1 AND " +
                                            "tag_mute_validity >= " + currentTime + " AND " +
                                            "tag_mute_validity != 0 AND " +
                                            "tag_unread > 0");
                            // 2nd Condition
                            totalGreyCount = totalGreyCount + DatabaseHelper.dbCountRecords("tag",
                                            "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND " +
                                                    "tag_shown = 0 AND " +
                                                    "tag_mute_validity >= " + currentTime + " AND " +
                                                    "tag_mute_validity != 0 AND " +
                                                    "tag_unread > 0");

                            // Reached only when green and blue are both 0. Grey counts unread tags
                            // whose mute is still running, with either tag_shown value. If it is
                            // positive the chatroom is partially muted; if all three counts are 0,
                            // unread keeps the chatroom_unread column value.
                            if(totalGreyCount > 0) {
                                Log.i(tag, "totalGreyCount = "+totalGreyCount);
                                chatroom.setPartialMute(true);
                                chatroom.setUnread(totalGreyCount);
                            }
                        }
                    }
                    // Add to chatroom array
                    tempChatroomListItems.add(chatroom);
                } catch (Exception e) {
                    // Only the failing business row is dropped; the rest still load.
                    e.printStackTrace();
                }
            }
        }

        // Sort the temporary array list: pinned first, then pinned timestamp, then newest last message
        Collections.sort(tempChatroomListItems, new Comparator<Chatroom>() {
            // Orders rows pinned first, then by ascending pin timestamp, then newest last message
            // first. Collections.sort is stable, so rows tied on all three keep insertion order,
            // with non-business rows before business ones. Example: A pinned at 200, B pinned at
            // 100, C unpinned with last message 900, D unpinned with last message 500 sort as B,
            // A, C, D.
            @Override
            public int compare(Chatroom lhs, Chatroom rhs) {
                int c = comparePinned(lhs, rhs);
                if(c == 0) {
                    c = comparePinnedTimestamp(lhs, rhs);
                }
                if(c == 0) {
                    c = compareLastMessageTimestamp(lhs, rhs);
                }
                return c;
            }

            // A pinned row compares as smaller than an unpinned one, so it sorts first.
            public int comparePinned(Chatroom lhs, Chatroom rhs) {
                int lhsPinned = lhs.isPinned() ? 1 : 0;
                int rhsPinned = rhs.isPinned() ? 1 : 0;
                if (lhsPinned > rhsPinned) {
                    return -1;
                } else if (lhsPinned == rhsPinned) {
                    return 0;
                } else {
                    return 1;
                }
            }

            // Ascending: the earlier pin timestamp comes first. Unpinned rows usually tie at 0
            // here, but an unpinned row with a non-zero timestamp is still ordered by it before
            // its last-message time.
            public int comparePinnedTimestamp(Chatroom lhs, Chatroom rhs) {
                long lhsTimestamp = lhs.getPinnedTimestamp();
                long rhsTimestamp = rhs.getPinnedTimestamp();
                if (lhsTimestamp < rhsTimestamp) {
                    return -1;
                } else if (lhsTimestamp == rhsTimestamp) {
                    return 0;
                } else {
                    return 1;
                }
            }

            // Descending: the newer last message comes first. Returning -1, 0 or 1 from explicit
            // comparisons avoids the overflow that subtracting two longs into an int could cause.
            public int compareLastMessageTimestamp(Chatroom lhs, Chatroom rhs) {
                long lhsTimestamp = lhs.getLastMessageTimestamp();
                long rhsTimestamp = rhs.getLastMessageTimestamp();
                if (lhsTimestamp > rhsTimestamp) {
                    return -1;
                } else if (lhsTimestamp == rhsTimestamp) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // Display array list to adapter
        chatroomListItems.addAll(tempChatroomListItems);

        // Activity.runOnUiThread runs the task at once when already on the UI thread, which is the
        // case when called from onResume, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // Closes the loading dialog on the helper MainActivity once both queries have been
        // applied.
        mainActivity.dismissLoadingDialog();

    }

    /**
     * Called from every onResume. Each set call replaces the previous listener, so handlers are
     * not stacked.
     */
    private void implementListViewClickListeners() {
        // A long press enters selection mode and toggles the pressed row. Returning true consumes
        // the event, so no ordinary click follows it.
        chatroomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.isLongPress=true;
                onListItemSelect(position,view);
                return true;
            }
        });
        chatroomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // In selection mode a tap only toggles the row.
                if(adapter.isLongPress==true)
                {
                    onListItemSelect(position,view);
                }
                else  {
                    // Prevent clicked repeatedly
                    if (isNextPageClicked) {
                        // Do nothing
                    } else {
                        if (ArchivedChatActivity.this != null) {
                            // Set before navigating so further taps are ignored until onResume
                            // clears the flag.
                            isNextPageClicked = true;

                        // Non-business chatrooms open through toChatActivity with their display
                        // settings. Business chatrooms open through toBusinessChatActivity with
                        // their profile fields.
                        if(!(chatroomListItems.get(position).getType().equals("business"))) {
                                // The tapped chatroom is registered with the application before
                                // the chat screen opens.
                                application.setCurrentChatroomID(chatroomListItems.get(position).getID());
                                Bundle bundle = new Bundle();
                                bundle.putString("parentFragment", "Archived Chatroom List");
                                bundle.putString("chatroomID", chatroomListItems.get(position).getID());
                                bundle.putString("defaultColor", chatroomListItems.get(position).getDefaultColor());
                                bundle.putBoolean("notification", chatroomListItems.get(position).isNotification());
                                bundle.putString("ringtone", chatroomListItems.get(position).getRingtone());
                                bundle.putString("chatroomType", chatroomListItems.get(position).getType());
                            bundle.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                            bundle.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());
                                bundle.putBoolean("blocked",chatroomListItems.get(position).isBlocked());
                            // The same chatroom ID and type are passed both as arguments and
                            // inside the bundle.
                            mainActivity.toChatActivity(ArchivedChatActivity.this, "Archive Chatroom List",chatroomListItems.get(position).getID(),chatroomListItems.get(position).getType(), bundle);
                        } else {

                                // Business
                                Bundle bundle = new Bundle();
                                bundle.putString("chatroomType", chatroomListItems.get(position).getType());
                                bundle.putString("chatroomID", chatroomListItems.get(position).getID());
                                bundle.putString("parentFragment", "Archived Chatroom List");
                                bundle.putString("userUuid", chatroomListItems.get(position).getUserUuid());
                                bundle.putString("uuid", chatroomListItems.get(position).getUuid());
                                bundle.putString("name", chatroomListItems.get(position).getName());
                                bundle.putString("email", chatroomListItems.get(position).getEmail());
                                bundle.putString("website", chatroomListItems.get(position).getWebsite());
                                bundle.putString("address1", chatroomListItems.get(position).getAddress1());
                                bundle.putString("address2", chatroomListItems.get(position).getAddress2());
                                bundle.putString("city", chatroomListItems.get(position).getCity());
                                bundle.putString("state", chatroomListItems.get(position).getState());
                                bundle.putString("postal", chatroomListItems.get(position).getPostal());
                                bundle.putString("country", chatroomListItems.get(position).getCountry());
                                bundle.putString("info", chatroomListItems.get(position).getInfo());
                                bundle.putBoolean("verified", chatroomListItems.get(position).isVerified());
                                bundle.putInt("status", chatroomListItems.get(position).getStatus());
                                bundle.putString("companySize", chatroomListItems.get(position).getCompanySize());
                                // The created date is sent as epoch milliseconds, the same long
                                // format onCreate reads back under "createdDate".
                                bundle.putLong("createdDate", chatroomListItems.get(position).getCreatedDate().getTime());
                                bundle.putBoolean("followed", chatroomListItems.get(position).isFollowed());
                            bundle.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                            bundle.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());
                                // Business chats are opened with the archive-list label and the
                                // full profile bundle.
                                mainActivity.toBusinessChatActivity(ArchivedChatActivity.this, "Archive Chatroom List",chatroomListItems.get(position).getID(),chatroomListItems.get(position).getType(), bundle);

                            }
                        }
                    }
                }
                // Logs whether selection mode was active for each tap, on both paths.
                Log.i(tag, "click=>"+adapter.isLongPress);
            }
        });
    }

    /**
     * After a started activity returns, the archived chats are counted again and the screen closes
     * if none remain, so an empty archive list is not left open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(ChatroomListFragment.countArchivedChats(application) == 0) {
            finish();
        }
    }



    /**
     * On destruction the application's current view is set back to "Chatroom List".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        application.setCurrentViewFragment("Chatroom List");
    }

    /**
     * Toggles the row in the adapter. The selection toolbar is shown only while at least one row
     * is selected and the adapter is in long-press mode; otherwise it fades out. Example:
     * deselecting the last selected row gives a count of 0, which calls closeToolbar while
     * isLongPress stays true.
     */
    public void onListItemSelect(int position,View view) {
        adapter.toggleSelection(position,view);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if(hasCheckedItems&&adapter.isLongPress) {
            openChatroomlistToolbar();
        }
        else
        {
            closeToolbar();
        }
    }
}
