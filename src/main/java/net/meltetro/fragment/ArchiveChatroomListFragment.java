/*
 * Lists the signed-in user's archived chatrooms and sends taps to the chat or business department
 * screens through MainActivity.callFragment. onCreate may forward at once to one of those screens
 * when its arguments set isToNewPage. onViewCreated then binds an ArchiveChatroomListAdapter to
 * chatroomListItems and calls loadChatroomList. That method reads archived non-business and
 * business rows from SQLite in two passes, builds Chatroom objects into tempChatroomListItems,
 * sorts them and copies them into chatroomListItems. The isNextPageClicked flag, shared by
 * onCreate, onViewCreated and the click listener, blocks a second navigation until the view is
 * created again.
 */
package net.meltetro.fragment;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chatroom;
import net.meltetro.util.ArchiveChatroomListAdapter;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

public class ArchiveChatroomListFragment extends Fragment
{
    /**
     * The list widget is looked up in onViewCreated, and implementListViewClickListeners attaches
     * its tap handler to it, so it must be assigned before that call.
     */
    private ListView chatroomList;

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private String tag = this.getClass().getSimpleName();

    private DatabaseHelper db = DatabaseHelper.getInstance();

    private XunApplication application;

    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * Name of the screen that opened this one, read from the "parentFragment" argument in
     * onCreate; it is empty when that argument is absent.
     */
    public String parentFragment = "";

    /**
     * Scratch list that loadChatroomList fills and sorts before copying it into chatroomListItems,
     * so the displayed list receives all rows in one step.
     */
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<>();

    /**
     * Rows behind the adapter. loadChatroomList clears and refills this same object rather than
     * replacing it, and the tap handler indexes it by list position.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<>();

    /**
     * Created in onViewCreated. Its isLongPress flag and its selection decide whether a tap opens
     * a chat or changes the multi-select set.
     */
    public ArchiveChatroomListAdapter adapter;
    public ActionMode mActionMode;

    /**
     * isNextPageClicked is true while a navigation is pending. A normal tap and the forwarding
     * path in onCreate both set it, and the end of onViewCreated clears it.
     */
    public boolean
            isProcessing            = false,
            isNextPageClicked      = false;

    public String
            chatroomID              = "",
            name                    = "";

    public byte[] image             = null;

    public String
            chatroomType            = "",
            defaultColor            = "",
            ringtone                = "";

    public boolean notification     = true;

    //business
    public String
            userUuid        = "",
            uuid            = "",
            email           = "",
            departmentName  = "",
            website         = "",
            address1        = "",
            address2        = "",
            city            = "",
            state           = "",
            postal          = "",
            country         = "",
            info            = "",
            companySize     = "";
    public boolean verified = false;
    public int status       = 0;

    public Date createdDate = new Date();

    public boolean
            followed    = false,
            pinned      = false;

    public long pinnedTimestamp = 0L;

    public boolean blocked      = false;

    /**
     * Reads the launch arguments. When "isToNewPage" is true, it copies them into a new Bundle
     * with "Chatroom List" as parentFragment and forwards at once: to "Business Department
     * Chatroom List" for type "business", and to "Chat Inbox" otherwise. Missing keys fall back to
     * "", false or 0. The exceptions are defaultColor and ringtone, which fall back to the app's
     * string resource and default notification sound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        // application is read later by onCreateView and loadChatroomList, so it is set before any
        // of the argument handling.
        application = (XunApplication) this.getActivity().getApplication();

        if(this.getArguments() != null)
        {
            Bundle args = getArguments();

            // A missing key gives parentFragment "" rather than null.
            if(args.getString("parentFragment") != null)

                parentFragment = args.getString("parentFragment");

            else

                parentFragment = "";

            // The flag is set so a tap on the list cannot start a second navigation while the
            // forwarded screen opens; onViewCreated clears it again.
            if(args.getBoolean("isToNewPage")) {

                isNextPageClicked = true;

                // The chatroom id is stored on the application before forwarding, for both the
                // business and the plain route.
                application.setCurrentChatroomID(args.getString("chatroomID", ""));

                Bundle data = new Bundle();

                data.putString  ("parentFragment",  "Chatroom List");
                data.putString  ("chatroomID",       args.getString("chatroomID", ""));
                data.putString  ("name",             args.getString("name", ""));

                // Either branch leaves an "image" key in the bundle; when the argument is absent,
                // its value is null.
                if (args.getByteArray("image") != null) {
                    data.putByteArray("image", args.getByteArray("image"));
                }
                else {
                    data.putByteArray("image", null);
                }

                data.putString      ("chatroomType",    args.getString("chatroomType", ""));
                data.putString      ("defaultColor",    args.getString("defaultColor", getResources().getString(R.string.chatroom_default_color)));
                data.putBoolean     ("notification",    args.getBoolean("notification", false));
                data.putString      ("ringtone",        args.getString("ringtone", application.getDefaultNotificationSound()));

                // Only the exact type string "business" takes the department route; any other
                // type, including "", opens Chat Inbox.
                if (args.getString("chatroomType", "").equals("business")) {

                    //Business Department

                    data.putBoolean     ("isToNewPage",     true);
                    // The business route passes isToNewPage on as true and copies the full
                    // department profile plus tagID, none of which the plain route sends.
                    data.putString      ("userUuid",        args.getString("userUuid", ""));
                    data.putString      ("uuid",            args.getString("uuid", ""));
                    data.putString      ("departmentName",  args.getString("departmentName", ""));
                    data.putString      ("email",           args.getString("email", ""));
                    data.putString      ("website",         args.getString("website", ""));
                    data.putString      ("address1",        args.getString("address1", ""));
                    data.putString      ("address2",        args.getString("address2", ""));
                    data.putString      ("city",            args.getString("city", ""));
                    data.putString      ("state",           args.getString("state", ""));
                    data.putString      ("postal",          args.getString("postal", ""));
                    data.putString      ("country",         args.getString("country", ""));
                    data.putString      ("info",            args.getString("info", ""));
                    data.putBoolean     ("verified",        args.getBoolean("verified", false));
                    data.putInt         ("status",          args.getInt("status", 0));
                    data.putString      ("companySize",     args.getString("companySize", ""));
                    // createdDate travels as a long and defaults to 0 when missing.
                    data.putLong        ("createdDate",     args.getLong("createdDate", 0L));
                    data.putBoolean     ("followed",        args.getBoolean("followed", false));
                    data.putBoolean     ("pinned",          args.getBoolean("pinned", false));
                    data.putLong        ("pinnedTimestamp", args.getLong("pinnedTimestamp", 0L));
                    data.putBoolean     ("blocked",         args.getBoolean("blocked", false));
                    data.putString      ("tagID",           args.getString("tagID", ""));

                    Log.i(tag, "notification bundle = " + data.getString("tagID", ""));

                    ((MainActivity) this.getActivity()).callFragment("Business Department Chatroom List", data);

                }
                else {

                    //Chatroom

                    data.putBoolean     ("pinned",          args.getBoolean("pinned", false));
                    data.putLong        ("pinnedTimestamp", args.getLong("pinnedTimestamp", 0L));

                    ((MainActivity) this.getActivity()).callFragment("Chat Inbox", data);
                }
            }
        }
    }

    /**
     * Inflates the layout and sets up MainActivity's shared chrome for this screen. It records
     * "Archived Chatroom List" as the current view on the application, sets the title, shows the
     * back arrow and locks the navigation drawer closed so it cannot be swiped open here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.activity_archived_chat, container, false);

        application.setCurrentViewFragment("Archived Chatroom List");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Archived Chats");

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The window pans instead of resizing when the keyboard appears, and the keyboard starts
        // hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }

    /**
     * Connects the list to a new adapter over chatroomListItems and attaches the tap handler. It
     * then loads the rows synchronously on this thread before returning.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i(tag, "onViewCreated()");

        LinearLayout mainLayout = view.findViewById(R.id.chatroomLayout);

        chatroomList = view.findViewById(R.id.chatroomList);

        // The adapter receives chatroomListItems itself, the same list object that
        // loadChatroomList clears, refills and follows with notifyDataSetChanged.
        adapter = new ArchiveChatroomListAdapter(chatroomListItems, "", application.getApplicationContext(), "");
        chatroomList.setAdapter(adapter);
        chatroomList.setFastScrollEnabled(true);

        implementListViewClickListeners();

        loadChatroomList();

        Log.i(tag, "a1=>10");

        // Clearing the flag here re-enables taps, including after onCreate set it while forwarding
        // to another screen.
        isNextPageClicked = false;
    }

    /**
     * Rebuilds the list from two SQLite queries. Both select rows whose chatroom_belong_id is the
     * signed-in username and whose chatroom_archive is 1: first non-business rooms, then business
     * rooms. Each row becomes a Chatroom by column index, so the SELECT column order and the
     * get(n) indices below must change together. A row that throws while being mapped is printed
     * and left out of the list.
     */
    public void loadChatroomList() {

        Log.i(tag, "loadChatroomList()");
        Log.i(tag, "B=>");

        // Both lists are emptied first, so a repeated call replaces the rows rather than appending
        // to them.
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        ArrayList<ArrayList<Object>> chatroomResults;
        // Column indices for this query: 0 id, 1 chatroom_id, 2 name, 3 image path, 4 unread, 5
        // type, 6 color, 7 to 10 last message fields, 11 notification, 12 ringtone, 13 pin, 14 pin
        // timestamp, 15 block, 16 mute validity, 17 show notification, 18 read status, 19 last
        // message deleted, 20 archive. The username is quoted through sqlLiteral.
        String sql = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_unread, chatroom_type, chatroom_default_color, "
                + "chatroom_last_msg, chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, chatroom_last_msg_timestamp, "
                + "chatroom_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_block,chatroom_mute_validity, chatroom_show_notification, "
                + "chatroom_read_status, chatroom_last_msg_deleted,chatroom_archive FROM chatroom "
                + "WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_archive == 1 AND chatroom_type != 'business' ORDER BY chatroom_last_msg_timestamp DESC";

        Log.i(tag, sql);

        // freeStyleSelect returns one list of column values per row, and the checks below treat
        // any column value as possibly null.
        chatroomResults = DatabaseHelper.freeStyleSelect(sql);

        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());

        if (!chatroomResults.isEmpty()) {

            for (int i = 0; i < chatroomResults.size(); i++) {

                // Each row has its own try block, so one bad row does not stop the rest. For
                // example, a null in column 4 throws on toString() and only that chatroom is
                // dropped.
                try {

                    Log.i(tag, "C" + String.valueOf(i) + ") " + chatroomResults.get(i));

                    Chatroom chatroom = new Chatroom();

                    chatroom.setRowID   (Long.valueOf(chatroomResults.get(i).get(0).toString()));
                    chatroom.setID      (                 chatroomResults.get(i).get(1).toString());
                    chatroom.setName    (                 chatroomResults.get(i).get(2).toString());

                    // A null or empty image path leaves the image null; only a non-empty path is
                    // read from disk through General.readImageFile.
                    if (chatroomResults.get(i).get(3) != null) {

                        if (!chatroomResults.get(i).get(3).toString().equals("")) {
                            chatroom.setImage   (General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        }
                        else
                            chatroom.setImage   (null);
                    }
                    else {
                        chatroom.setImage   (null);
                    }
                    // A null archive column maps to 0. Otherwise the text is parsed as an int,
                    // which throws and skips the row if it is not numeric.
                    if(chatroomResults.get(i).get(20)== null){
                        chatroom.setArchive(0);
                    }else {
                        chatroom.setArchive(Integer.parseInt(chatroomResults.get(i).get(20).toString()));
                    }
                    // belongID comes from the signed-in username rather than from a column; the
                    // WHERE clause has already matched the two.
                    chatroom.setBelongID(application.getUsername());
                    chatroom.setUnread(Integer.valueOf(chatroomResults.get(i).get(4).toString()));
                    chatroom.setType(chatroomResults.get(i).get(5).toString());

                    // Columns 6 to 12 are read with toString() and no null check, so a null in any
                    // of them sends the row to the catch below.
                    chatroom.setDefaultColor(chatroomResults.get(i).get(6).toString());
                    chatroom.setLastMessage(chatroomResults.get(i).get(7).toString());

                    Log.i(tag, "a1=>11");

                    chatroom.setLastMessageSenderID         (chatroomResults.get(i).get(8).toString());
                    chatroom.setLastMessageSenderName       (chatroomResults.get(i).get(9).toString());
                    chatroom.setLastMessageTimestamp        (Long.valueOf(chatroomResults.get(i).get(10).toString()));

                    // Only the exact text "1" turns notification on; "0", "" or any other value
                    // turns it off.
                    if (chatroomResults.get(i).get(11).toString().equals("1")) {
                        chatroom.setNotification(true);
                    }
                    else {
                        chatroom.setNotification(false);
                    }
                    chatroom.setRingtone(chatroomResults.get(i).get(12).toString());

                    //check if chatroom has been pinned
                    if (chatroomResults.get(i).get(13) != null) {

                        // Pin, block and the deleted flag follow one pattern: "1" means true and
                        // anything else means false. For pin and block, a null column also means
                        // false.
                        if (chatroomResults.get(i).get(13).toString().equals("1")) {
                            chatroom.setPinned(true);
                        }
                        else {
                            chatroom.setPinned(false);
                        }

                    }
                    else {
                        chatroom.setPinned(false);
                    }

                    // A null pin timestamp becomes 0, which the sort then compares like any other
                    // value.
                    if (chatroomResults.get(i).get(14) != null) {
                        chatroom.setPinnedTimestamp(Long.valueOf(chatroomResults.get(i).get(14).toString()));
                    }
                    else {
                        chatroom.setPinnedTimestamp(0L);
                    }

                    //check if chatroom has been blocked
                    if (chatroomResults.get(i).get(15) != null) {

                        if (chatroomResults.get(i).get(15).toString().equals("1")) {
                            chatroom.setBlocked(true);
                        }
                        else {
                            chatroom.setBlocked(false);
                        }

                    }
                    else {
                        chatroom.setBlocked(false);
                    }

                    //check mute status
                    if(chatroomResults.get(i).get(16) != null) {

                        Log.i(tag, "chatroom mute time = " + chatroomResults.get(i).get(16).toString());

                        chatroom.setMuteTime(Long.valueOf(chatroomResults.get(i).get(16).toString()));

                        // Mute validity is stored in seconds, so it is compared with
                        // currentTimeMillis divided by 1000. With now at 5000 and validity 6000
                        // the room is muted; from 6000 onward it is not. A value of 0 is never in
                        // the future, so it means not muted.
                        if(System.currentTimeMillis() / 1000L >= Long.valueOf(chatroomResults.get(i).get(16).toString()))
                            chatroom.setMuted(false);
                        else
                            chatroom.setMuted(true);
                    }
                    else {
                        // A null validity is stored as mute time 0 and the room is marked unmuted.
                        chatroom.setMuteTime(0L);
                        chatroom.setMuted(false);
                    }

                    // When the read status column is null, setReadStatus is not called and the
                    // Chatroom keeps its own default.
                    if (chatroomResults.get(i).get(18) != null) {

                        if (chatroomResults.get(i).get(18).toString().equals("1")) {

                            Log.i(tag, "get=>" + chatroomResults.get(i).get(2) + chatroomResults.get(i).get(18).toString());
                            chatroom.setReadStatus(true);
                        }
                        else {
                            chatroom.setReadStatus(false);
                        }
                    }

                    if (chatroomResults.get(i).get(19) != null) {

                        if (chatroomResults.get(i).get(19).toString().equals("1")) {
                            chatroom.setLastMessageDeleted(true);
                        }
                        else {
                            chatroom.setLastMessageDeleted(false);
                        }
                    }

                    //ignored unless the chatroom still has unshown messages
                    int blueCountLastMsg = DatabaseHelper.dbCountRecords("chat",
                            "msg_chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND msg_chatroom_id = " +  sqlLiteral(chatroom.getID()) + " AND msg_shown = 0");

                    // One count query runs per chatroom, so N archived rooms cost N extra queries.
                    // In this loop, unread stays the value read from column 4.
                    if (blueCountLastMsg > 0) {
                        chatroom.setIgnored(false);
                    }
                    else {
                        chatroom.setIgnored(true);

                    }


                    // Only rows that reached this point without throwing join the list.
                    tempChatroomListItems.add(chatroom);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Business query indices differ from the first query. Indices 0 to 16 match; then come 17
        // business uuid, 18 department name, 19 read status, 20 last message deleted and 21
        // archive. There is no show notification column, which is why archive moves from 20 to 21.
        sql = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_unread, chatroom_type, chatroom_default_color, chatroom_last_msg, " +
                "chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, chatroom_last_msg_timestamp, chatroom_notification, chatroom_ringtone, " +
                "chatroom_pin, chatroom_pin_timestamp, chatroom_block, chatroom_mute_validity, chatroom_business_uuid, chatroom_department_name," +
                " chatroom_read_status, chatroom_last_msg_deleted,chatroom_archive FROM chatroom WHERE chatroom_belong_id = " +
                sqlLiteral(application.getUsername()) + " AND chatroom_archive == 1 AND chatroom_type = 'business' ORDER BY chatroom_last_msg_timestamp DESC";

        Log.i(tag, sql);

        chatroomResults = DatabaseHelper.freeStyleSelect(sql);

        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());

        if (!chatroomResults.isEmpty()) {

            for (int i = 0; i < chatroomResults.size(); i++) {

                try {

                    Log.i(tag, "C" + String.valueOf(i) + ") " + chatroomResults.get(i));

                    Chatroom chatroom = new Chatroom();

                    chatroom.setRowID   (Long.valueOf(chatroomResults.get(i).get(0).toString()));
                    chatroom.setID      (                 chatroomResults.get(i).get(1).toString());
                    chatroom.setName    (                 chatroomResults.get(i).get(2).toString());

                    if (chatroomResults.get(i).get(3) != null) {

                        if (!chatroomResults.get(i).get(3).toString().equals("")) {
                            chatroom.setImage   (General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        }
                        else
                            chatroom.setImage   (null);
                    }
                    else {
                        chatroom.setImage   (null);
                    }
                    // Same archive rule as in the first loop, but read from index 21.
                    if(chatroomResults.get(i).get(21)== null){
                        chatroom.setArchive(0);
                    }else {
                        chatroom.setArchive(Integer.parseInt(chatroomResults.get(i).get(21).toString()));
                    }
                    chatroom.setBelongID(application.getUsername());
                    chatroom.setUnread(Integer.valueOf(chatroomResults.get(i).get(4).toString()));
                    chatroom.setType(chatroomResults.get(i).get(5).toString());

                    // Business rows fall back to the application's default color when column 6 is
                    // null.
                    if (chatroomResults.get(i).get(6) != null) {
                        chatroom.setDefaultColor(chatroomResults.get(i).get(6).toString());
                    }
                    else {
                        chatroom.setDefaultColor(application.getDefaultColor());
                    }

                    chatroom.setLastMessage(chatroomResults.get(i).get(7).toString());

                    Log.i(tag, "a1=>11");

                    chatroom.setLastMessageSenderID         (chatroomResults.get(i).get(8).toString());
                    chatroom.setLastMessageSenderName       (chatroomResults.get(i).get(9).toString());
                    chatroom.setLastMessageTimestamp        (Long.valueOf(chatroomResults.get(i).get(10).toString()));

                    // A null notification column gives false and "1" gives true. Any other
                    // non-null value leaves the Chatroom's own default untouched.
                    if (chatroomResults.get(i).get(11) != null) {

                        if (chatroomResults.get(i).get(11).toString().equals("1")) {
                            chatroom.setNotification(true);
                        }
                    }
                    else {
                        chatroom.setNotification(false);
                    }

                    // A null ringtone falls back to the application's default notification sound.
                    if (chatroomResults.get(i).get(12) != null) {
                        chatroom.setRingtone(chatroomResults.get(i).get(12).toString());
                    }
                    else {
                        chatroom.setRingtone(application.getDefaultNotificationSound());
                    }

                    //check if chatroom has been pinned
                    if (chatroomResults.get(i).get(13) != null) {

                        if (chatroomResults.get(i).get(13).toString().equals("1")) {
                            chatroom.setPinned(true);
                        }
                        else {
                            chatroom.setPinned(false);
                        }

                    }
                    else {
                        chatroom.setPinned(false);
                    }


                    if (chatroomResults.get(i).get(14) != null) {
                        chatroom.setPinnedTimestamp(Long.valueOf(chatroomResults.get(i).get(14).toString()));
                    }
                    else {
                        chatroom.setPinnedTimestamp(0L);
                    }

                    //check if chatroom has been blocked
                    if (chatroomResults.get(i).get(15) != null) {

                        if (chatroomResults.get(i).get(15).toString().equals("1")) {

                            chatroom.setBlocked(true);
                        }
                        else {
                            chatroom.setBlocked(false);
                        }

                    }
                    else {
                        chatroom.setBlocked(false);
                    }

                    //mute status
                    if(chatroomResults.get(i).get(16) != null) {

                        chatroom.setMuteTime(Long.valueOf(chatroomResults.get(i).get(16).toString()));

                        // An expired mute is also cleared in the database by setting
                        // chatroom_mute_validity to 0 for this chatroom_id. A later load then
                        // reads 0 and treats the room as unmuted without the time check. The
                        // UPDATE matches on chatroom_id alone.
                        if(System.currentTimeMillis() / 1000L >= chatroom.getMuteTime()) {

                            chatroom.setMuted(false);

                            //Remove expired mute in the SQLite DB
                            DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_mute_validity = 0 WHERE chatroom_id = " + sqlLiteral(chatroom.getID()));
                        }
                        else {
                            chatroom.setMuted(true);
                        }
                    }
                    else {
                        chatroom.setMuteTime(0L);
                        chatroom.setMuted(false);
                    }

                    // followed is looked up only when the row has a business uuid, and the first
                    // result row decides it. "1" gives true and "0" gives false; a missing row, a
                    // null or any other text leaves the default.
                    if (chatroomResults.get(i).get(17) != null) {

                        chatroom.setUuid(chatroomResults.get(i).get(17).toString());

                        //based on business_uuid, check `business_followed` in business table

                        ArrayList<ArrayList<Object>> business = DatabaseHelper.freeStyleSelect("SELECT business_followed FROM business WHERE business_uuid = " + sqlLiteral(chatroomResults.get(i).get(17).toString()));

                        if(!business.isEmpty()) {

                            if (business.get(0).get(0) != null) {

                                if (business.get(0).get(0).toString().equals("1")) {
                                    chatroom.setFollowed(true);
                                }
                                else {
                                    if (business.get(0).get(0).toString().equals("0")) {
                                        chatroom.setFollowed(false);
                                    }
                                }

                            }
                        }
                    }

                    // Empty department names are skipped, leaving the Chatroom default.
                    if (chatroomResults.get(i).get(18) != null) {

                        if (chatroomResults.get(i).get(18).toString().length() > 0) {
                            chatroom.setDepartmentName(chatroomResults.get(i).get(18).toString());
                        }
                    }

                    if (chatroomResults.get(i).get(19) != null) {

                        if (chatroomResults.get(i).get(19).toString().equals("1")) {

                            chatroom.setReadStatus(true);
                        }
                        else {
                            chatroom.setReadStatus(false);
                        }
                    }

                    if (chatroomResults.get(i).get(20) != null) {

                        if (chatroomResults.get(i).get(20).toString().equals("1")) {
                            chatroom.setLastMessageDeleted(true);
                        }
                        else {
                            chatroom.setLastMessageDeleted(false);
                        }
                    }

                    // The type is forced to "business" here because the tap handler picks the
                    // department screen by comparing getType() with exactly that string.
                    chatroom.setType("business");

                    //tag message
                    long currentTime = System.currentTimeMillis() / 1000L;

                    // Green count: tags of this business that have unread messages and are not yet
                    // shown (tag_shown 0), and are either never muted (validity 0) or have a mute
                    // that has run out (validity at or before now, in seconds). The two
                    // dbCountRecords calls cover those two mute cases and are added together.
                    int totalGreenCount = DatabaseHelper.dbCountRecords("tag",
                            "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 0 AND tag_mute_validity = 0 AND tag_unread > 0")
                            + DatabaseHelper.dbCountRecords("tag",
                            "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 0 AND tag_mute_validity != 0 AND " +
                                    "tag_mute_validity <= " + currentTime + " AND tag_unread > 0");

                    // The buckets are tried in the order green, blue, grey, and the first non-zero
                    // one replaces the unread value read from column 4. Example: with now at 5000,
                    // one unshown tag with validity 0 makes green non-zero, so the room is not
                    // ignored even if other tags stay muted until 9000.
                    if (totalGreenCount > 0) {

                        Log.i(tag, "totalGreenCount = " + totalGreenCount);

                        chatroom.setIgnored(false);
                        chatroom.setUnread(totalGreenCount);


                    }
                    else {

                        // Blue count: the same unmuted or expired-mute tags with unread messages,
                        // but already shown (tag_shown 1). A non-zero count marks the room
                        // ignored.
                        int totalBlueCount = DatabaseHelper.dbCountRecords("tag",
                                "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 1 AND tag_unread > 0 AND tag_mute_validity = 0")
                                + DatabaseHelper.dbCountRecords("tag",
                                "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 1 AND tag_unread > 0 AND tag_mute_validity != 0 AND tag_mute_validity <= " + currentTime);

                        if (totalBlueCount > 0) {

                            Log.i(tag, "totalBlueCount = " + totalBlueCount);

                            chatroom.setIgnored(true);
                            chatroom.setUnread(totalBlueCount);
                        }
                        else {

                            // Grey count: tags with unread messages whose mute is still running
                            // (validity non-zero and at or after now), shown or not. A validity
                            // exactly equal to now also matches the green and blue filters, but
                            // grey is reached only when both of those are zero.
                            int totalGreyCount = DatabaseHelper.dbCountRecords("tag", "business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 1 AND tag_mute_validity >= " + currentTime + " AND tag_mute_validity != 0 AND tag_unread > 0")
                                    + DatabaseHelper.dbCountRecords("tag","business_uuid  = " + sqlLiteral(chatroom.getUuid()) + " AND tag_shown = 0 AND tag_mute_validity >= " + currentTime + " AND tag_mute_validity != 0 AND tag_unread > 0");

                            // If all three counts are zero, unread keeps the column value and
                            // neither ignored nor partialMute is set here.
                            if (totalGreyCount > 0) {

                                Log.i(tag, "totalGreyCount = " + totalGreyCount);

                                chatroom.setPartialMute(true);
                                chatroom.setUnread(totalGreyCount);
                            }

                        }
                    }

                    tempChatroomListItems.add(chatroom);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Orders the merged list: pinned rooms first, then by ascending pin timestamp, then newest
        // last message first. Example: A pinned at 100, B pinned at 50, C unpinned with last
        // message 900 and D unpinned with 800 sort as B, A, C, D. Collections.sort is stable, so
        // rooms equal on all three keys keep their query order, with non-business rooms before
        // business ones.
        Collections.sort(tempChatroomListItems, new Comparator<Chatroom>() {

            @Override
            public int compare(Chatroom lhs, Chatroom rhs)
            {
                int result      = 0;

                result               = comparePinned(lhs, rhs);

                if (result == 0) {
                    result              = comparePinnedTimestamp(lhs, rhs);
                }

                if (result == 0) {
                    result              = compareLastMessageTimestamp(lhs, rhs);
                }

                return result;
            }

            // Returns -1 when only lhs is pinned, which moves pinned rooms to the front, and 0
            // when both or neither are pinned.
            public int comparePinned(Chatroom lhs, Chatroom rhs)
            {
                int leftPinned  = lhs.isPinned() ? 1 : 0;
                int rightPinned = rhs.isPinned() ? 1 : 0;

                if (leftPinned > rightPinned) {
                    return -1;
                }
                else {
                    if (leftPinned == rightPinned) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            // Ascending, so the smaller pin timestamp sorts first. This key is also compared for
            // two unpinned rooms, so they reach last-message order only when their pin timestamps
            // are equal, as with two 0 values from null columns.
            public int comparePinnedTimestamp(Chatroom lhs, Chatroom rhs)
            {
                long leftPinnedTimestamp    = lhs.getPinnedTimestamp();
                long rightPinnedTimestamp   = rhs.getPinnedTimestamp();

                if (leftPinnedTimestamp < rightPinnedTimestamp) {
                    return -1;
                }
                else {
                    if (leftPinnedTimestamp == rightPinnedTimestamp) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

            // Descending, so the larger last-message timestamp sorts first and the most recent
            // conversation leads.
            public int compareLastMessageTimestamp(Chatroom lhs, Chatroom rhs)
            {
                long leftLastMessageTimestamp   = lhs.getLastMessageTimestamp();
                long rightLastMessageTimestamp  = rhs.getLastMessageTimestamp();

                if (leftLastMessageTimestamp > rightLastMessageTimestamp) {
                    return -1;
                }
                else {
                    if (leftLastMessageTimestamp == rightLastMessageTimestamp) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
            }

        });

        // chatroomListItems stays empty while rows are built and receives the sorted rows in one
        // addAll.
        chatroomListItems.addAll(tempChatroomListItems);

        // The adapter refresh is posted to the UI thread, where ListView adapters must be
        // notified.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    adapter.notifyDataSetChanged();
            }
        });

        // The loading dialog is dismissed only if the fragment is still attached to an activity.
        if(this.getActivity() != null) {

            ((MainActivity) this.getActivity()).dismissLoadingDialog();
        }

    }

    /**
     * Quotes a value for direct use in the SQL strings. DatabaseUtils.sqlEscapeString wraps it in
     * single quotes and doubles any inner quote, so it's becomes 'it''s'. String.valueOf turns a
     * null into the text null, which is then quoted like any other string.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Only logs; the list is not reloaded here.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i(tag, "onResume");
    }

    /**
     * Installs the single tap handler, which has two modes chosen by adapter.isLongPress. In
     * selection mode, a tap toggles that row and updates the pin, mute and more buttons in the
     * activity's selection toolbar. Otherwise, a tap opens the tapped room once.
     */
    private void implementListViewClickListeners() {

        chatroomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if(adapter.isLongPress){

                    onListItemSelect(position,v);

                    final ArrayList<Chatroom> selectedChatrooms = adapter.getSelected();

                    // With one room selected, each pair of buttons offers the action that flips
                    // the current state: a pinned room offers unpin and a muted room offers
                    // unmute.
                    if(selectedChatrooms.size() == 1){

                        if(selectedChatrooms.get(0).isPinned()){
                            getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(View.GONE);
                            getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(View.VISIBLE);
                        }else{
                            getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(View.VISIBLE);
                            getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(View.GONE);
                        }

                        if(selectedChatrooms.get(0).isMuted()){
                            getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(View.GONE);
                            getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(View.VISIBLE);
                        }else {
                            getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(View.VISIBLE);
                            getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(View.GONE);
                        }
                        if(selectedChatrooms.get(0).isReadStatus()){
                            getActivity().findViewById(R.id.more).setVisibility(View.VISIBLE);
                        }else{
                            getActivity().findViewById(R.id.more).setVisibility(View.VISIBLE);
                        }

                    }else if(selectedChatrooms.size() > 1) {

                        // With several rooms selected, adjacent pairs are compared in order. While
                        // they agree on pinned, the matching pin or unpin button shows, and mute
                        // is then checked the same way. The first pair that disagrees hides that
                        // pair of buttons and stops the scan. Example: pinned, pinned, unpinned
                        // shows unpin after the first pair, then hides both pin buttons at the
                        // second.
                        for(int a = 0; a < selectedChatrooms.size() - 1; a++) {

                            if(String.valueOf(selectedChatrooms.get(a).isPinned()).equals(String.valueOf(selectedChatrooms.get(a + 1).isPinned()))) {

                                if (selectedChatrooms.get(a).isPinned()) {
                                    getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(View.GONE);
                                    getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(View.VISIBLE);
                                } else {
                                    getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(View.VISIBLE);
                                    getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(View.GONE);
                                }

                                if(String.valueOf(selectedChatrooms.get(a).isMuted()).equals(String.valueOf(selectedChatrooms.get(a+1).isMuted()))){

                                    if(selectedChatrooms.get(a).isMuted()){
                                        getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(View.VISIBLE);
                                    }else {
                                        getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(View.VISIBLE);
                                        getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(View.GONE);
                                    }

                                    // A difference in read status between the pair hides the more
                                    // button and stops the scan.
                                    if(String.valueOf(selectedChatrooms.get(a).isReadStatus()).equals(String.valueOf(selectedChatrooms.get(a+1).isReadStatus()))){
                                        if(selectedChatrooms.get(a).isReadStatus()){
                                            getActivity().findViewById(R.id.more).setVisibility(View.VISIBLE);
                                        }else{
                                            getActivity().findViewById(R.id.more).setVisibility(View.VISIBLE);
                                        }
                                    }else{
                                        getActivity().findViewById(R.id.more).setVisibility(View.GONE);
                                        break;
                                    }

                                }else {
                                    getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(View.GONE);
                                    getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(View.GONE);
                                    break;
                                }

                            }
                            else {
                                getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(View.GONE);
                                getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(View.GONE);
                                break;
                            }

                        }
                    }

                }else {

                    // A tap while a navigation is already pending is ignored; the flag is cleared
                    // only at the end of onViewCreated.
                    if (isNextPageClicked) {
                        return;
                    }

                    // Taps that arrive after the fragment is detached do nothing.
                    if (ArchiveChatroomListFragment.this.getActivity() != null) {
                        isNextPageClicked = true;

                        // Rooms whose type is not "business" open Chat Inbox. The current chatroom
                        // id is saved on the application first, which the business route does not
                        // do.
                        if (!chatroomListItems.get(position).getType().equals("business")) {
                        /*
                                Chatroom
                         */

                            application.setCurrentChatroomID(chatroomListItems.get(position).getID());

                            Bundle data = new Bundle();
                            data.putString("parentFragment", "Archived Chatroom List");
                            data.putString("chatroomID", chatroomListItems.get(position).getID());
                            data.putString("defaultColor", chatroomListItems.get(position).getDefaultColor());
                            data.putBoolean("notification", chatroomListItems.get(position).isNotification());
                            data.putString("ringtone", chatroomListItems.get(position).getRingtone());
                            data.putString("chatroomType", chatroomListItems.get(position).getType());
                            data.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                            data.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());
                            data.putBoolean("blocked", chatroomListItems.get(position).isBlocked());

                            ((MainActivity) ArchiveChatroomListFragment.this.getActivity()).callFragment("Chat Inbox", data);

                        } else{
                        /*
                                Business Department
                         */

                            Bundle data = new Bundle();

                            // The business route sends the department profile taken from the
                            // Chatroom getters, with createdDate sent as milliseconds from
                            // getTime().
                            data.putString("parentFragment", "Archived Chatroom List");
                            data.putString("userUuid", chatroomListItems.get(position).getUserUuid());
                            data.putString("uuid", chatroomListItems.get(position).getUuid());
                            data.putString("name", chatroomListItems.get(position).getName());
                            data.putString("email", chatroomListItems.get(position).getEmail());
                            data.putString("website", chatroomListItems.get(position).getWebsite());
                            data.putString("address1", chatroomListItems.get(position).getAddress1());
                            data.putString("address2", chatroomListItems.get(position).getAddress2());
                            data.putString("city", chatroomListItems.get(position).getCity());
                            data.putString("state", chatroomListItems.get(position).getState());
                            data.putString("postal", chatroomListItems.get(position).getPostal());
                            data.putString("country", chatroomListItems.get(position).getCountry());
                            data.putString("info", chatroomListItems.get(position).getInfo());
                            data.putBoolean("verified", chatroomListItems.get(position).isVerified());
                            data.putInt("status", chatroomListItems.get(position).getStatus());
                            data.putString("companySize", chatroomListItems.get(position).getCompanySize());
                            data.putLong("createdDate", chatroomListItems.get(position).getCreatedDate().getTime());
                            data.putBoolean("followed", chatroomListItems.get(position).isFollowed());
                            data.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                            data.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());

                            ((MainActivity) getActivity()).callFragment("Business Department Chatroom List", data);

                            Log.i(tag, "data=>" + data);
                        }
                    }
                }
                Log.i(tag,"click=>"+adapter.isLongPress);
            }
        });

    }

    /**
     * Toggles the row at position. It then opens MainActivity's chatroom selection toolbar while
     * at least one row is selected in long-press mode, and closes it otherwise. For example,
     * deselecting the last of two selected rows leaves a count of 0 and closes the toolbar.
     */
    public void onListItemSelect(int position,View v) {
        adapter.toggleSelection(position,v);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && adapter.isLongPress) {
            ((MainActivity)getActivity()).openChatroomlistToolbar();
        } else {
            //close toolbar
            ((MainActivity)getActivity()).closeToolbar();
        }
    }

}
