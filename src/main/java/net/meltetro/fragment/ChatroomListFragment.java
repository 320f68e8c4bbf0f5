/*
 * Builds MainActivity's chat list from the local chatroom table and keeps it in step with the
 * events MainActivity forwards. loadChatroomList reads every non-archived room of the user into
 * tempChatroomListItems and sorts it. applyFilter then copies the rooms that match searchText into
 * chatroomListItems, the list the adapter shows. Most later updates edit the Chatroom objects in
 * the full list and then re-sort and refilter, or only notify the adapter. A long press starts a
 * selection held by the adapter; toolbar actions read adapter.getSelected(), write the database
 * and end the selection. Delete, archive and mute go through MainActivity dialogs that call back
 * deleteChatroom, archiveChatroom and setMute.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ArchivedChatActivity;
import net.meltetro.activity.MainActivity;
import net.meltetro.adapters.ChatroomListingRecyclerViewAdapter;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.model.Chatroom;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.ArchiveChatroomListAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;

/**
 * MainActivity's root page: the user's chatrooms that are not archived, with search, multi-select
 * (archive, delete, pin, mute, read state) and a row that opens the archived chats.
 */
public class ChatroomListFragment extends Fragment {
    private String tag = this.getClass().getSimpleName();

    private XunApplication application;
    private ChatroomDBHelper chatroomDBHelper;

    private ListView chatroomList;
    private TextView archivedChats;

    /**
     * The filtered rows the adapter displays. The adapter holds this same instance, so it is
     * always cleared and refilled, never replaced.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<>();
    /**
     * Every listed room in sorted order, whatever the search. Lookups by ID and the filter read
     * this list, so a room hidden by the search still gets its updates.
     */
    private ArrayList<Chatroom> tempChatroomListItems = new ArrayList<>();

    public ArchiveChatroomListAdapter adapter;

    public SearchView searchView;
    /**
     * The current query. It is handed to the adapter when the view is built and lowercased by
     * applyFilter; an empty value shows every room.
     */
    public String searchText = "";
    public boolean isSearching = false;
    public boolean isProcessing = false;
    /**
     * Blocks a second navigation from taps, the add button or a notification forward;
     * onViewCreated clears it.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the search item is added to the
        // toolbar.
        setHasOptionsMenu(true);

        application = (XunApplication) getActivity().getApplication();
        chatroomDBHelper = new ChatroomDBHelper(application);

        initLocalVariables();
    }

    /**
     * isToNewPage (a notification tap) forwards straight to the chat or the business's tag list.
     */
    private void initLocalVariables() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // A notification tap lands here, and the fragment forwards at once. The flag is raised
        // first so list taps are ignored while the chat opens; onViewCreated lowers it again later
        // in the lifecycle.
        if (args.getBoolean("isToNewPage")) {
            isNextPageClicked = true;

            String chatroomID = args.getString("chatroomID", "");
            String chatroomType = args.getString("chatroomType", "");
            // The application's current room is set before the chat opens, as it is for a plain
            // tap on a non-business row.
            application.setCurrentChatroomID(chatroomID);

            Bundle data = new Bundle();
            data.putString("chatroomID", chatroomID);
            data.putString("name", args.getString("name", ""));
            data.putBoolean("pinned", args.getBoolean("pinned", false));
            data.putLong("pinnedTimestamp", args.getLong("pinnedTimestamp", 0L));

            // Business rooms also carry the business IDs, follow state, tag and department for the
            // business chat screen.
            if (chatroomType.equals("business")) {
                data.putString("userUuid", args.getString("userUuid", ""));
                data.putString("uuid", args.getString("uuid", ""));
                data.putBoolean("followed", args.getBoolean("followed", false));
                data.putString("tagID", args.getString("tagID", ""));
                data.putString("departmentName", args.getString("departmentName", ""));

                ((MainActivity) getActivity()).toBusinessChatActivity(getActivity(), "Chatroom List", chatroomID, chatroomType, data);
            } else {
                ((MainActivity) getActivity()).toChatActivity("Chatroom List", chatroomID, chatroomType, data);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_chatroom_list, container, false);

        application.setCurrentViewFragment("Chatroom List");
        setupToolbar();

        return view;
    }

    private void setupToolbar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.main_action_bar_title_chats);
        // Up opens the drawer on this page (MainActivity.onSupportNavigateUp).
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
        mainActivity.hideReceiverInfo();
        // Unlocked on this page, so the drawer can be swiped open.
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        initUiVariables(view);
        initViewListener(view);

        // Must follow initUiVariables, because applyFilter and updateArchivedChatsRow skip their
        // view work while adapter or archivedChats is still null.
        loadChatroomList();

        isNextPageClicked = false;
    }

    private void initUiVariables(View view) {
        chatroomList = view.findViewById(R.id.chatroomList);
        archivedChats = view.findViewById(R.id.archivedChats);

        // "Chats" makes the adapter highlight the search text in chatroom names.
        adapter = new ArchiveChatroomListAdapter(chatroomListItems, searchText, application.getApplicationContext(), "Chats");
        chatroomList.setAdapter(adapter);
        chatroomList.setFastScrollEnabled(true);
    }

    private void initViewListener(View view) {
        archivedChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ArchivedChatActivity.class));
            }
        });

        view.findViewById(R.id.addChatButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the contacts permission, the explanation dialog is shown instead of the
                // add-contact page.
                if (ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    displayNoPermissionDialog();
                } else {
                    goToAddContactFragment();
                }
            }
        });

        chatroomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The first long press turns on selection mode and selects that row. Later long
                // presses during a selection do nothing.
                if (!adapter.isLongPress) {
                    adapter.isLongPress = true;
                    adapter.setSelectionAction(true);
                    onListItemSelect(position, v);
                }
                // Returning true consumes the long press, so Android does not also deliver an item
                // click for the same touch.
                return true;
            }
        });

        chatroomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // During a selection a tap toggles the row instead of opening the chat.
                if (adapter.isLongPress) {
                    onListItemSelect(position, v);
                    return;
                }

                if (isNextPageClicked || getActivity() == null) {
                    return;
                }
                isNextPageClicked = true;

                // The position indexes the filtered list the adapter shows, not the full list.
                Chatroom chatroom = chatroomListItems.get(position);
                MainActivity mainActivity = (MainActivity) getActivity();

                // Non-business rooms open the chat with no extra data. Business rooms pass
                // identity and follow state, and do not set the application's current room here.
                if (!chatroom.getType().equals("business")) {
                    application.setCurrentChatroomID(chatroom.getID());
                    mainActivity.toChatActivity("Chatroom List", chatroom.getID(), chatroom.getType(), null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("userUuid", chatroom.getUserUuid());
                    bundle.putString("uuid", chatroom.getUuid());
                    bundle.putString("name", chatroom.getName());
                    bundle.putString("chatroomID", chatroom.getID());
                    bundle.putBoolean("followed", chatroom.isFollowed());

                    mainActivity.toBusinessChatActivity(getActivity(), "Chatroom List", chatroom.getID(), chatroom.getType(), bundle);
                }
            }
        });
    }

    // Contacts permission is asked with request code 1; MainActivity answers with goToAddContactFragment.
    private void displayNoPermissionDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
        dialog.show();

        dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Both contact permissions are asked together, so one grant covers reading and
                // writing contacts.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1);
            }
        });
    }

    public void goToAddContactFragment() {
        if (isNextPageClicked || getActivity() == null) {
            return;
        }
        isNextPageClicked = true;

        Bundle bundle = new Bundle();
        bundle.putString("parentFragment", "Chatroom List");
        ((MainActivity) getActivity()).callFragment("Add Contact", bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_chatroom_list, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke refilters, so the list narrows as the user types.
                searchText = s;
                filter(s);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search only resets the stored text; the list is refiltered by the
                // next text change.
                isSearching = true;
                searchText = "";
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing clears the query and refilters, so every room shows again. Returning
                // false leaves SearchView's own close handling in place.
                isSearching = false;
                searchText = "";
                filter(searchText);
                return false;
            }
        });
    }

    //---------------------------------LIST------------------------------------

    /**
     * Rebuilds the list from the chatroom table (rooms not archived), pinned first, then newest
     * last message, and applies the current search text.
     */
    public void loadChatroomList() {
        Log.i(tag, "loadChatroomList()");

        // Emptied first, so each load rebuilds the full list from scratch.
        tempChatroomListItems.clear();

        // A NULL archive flag counts as not archived. Only the user's own rooms are read. The SQL
        // order is later replaced by sortChatrooms.
        String sql = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_unread, chatroom_type, "
                + "chatroom_default_color, chatroom_last_msg, chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, "
                + "chatroom_last_msg_timestamp, chatroom_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, "
                + "chatroom_block, chatroom_mute_validity, chatroom_business_uuid, chatroom_department_name, "
                + "chatroom_read_status, chatroom_last_msg_deleted FROM chatroom "
                + "WHERE chatroom_belong_id = ? AND (chatroom_archive IS NULL OR chatroom_archive != 1) "
                + "ORDER BY chatroom_last_msg_timestamp DESC";
        ArrayList<ArrayList<Object>> results = DatabaseHelper.freeStyleSelect(sql, new String[]{application.getUsername()});
        Log.i(tag, "results.size() = " + results.size());

        for (int i = 0; i < results.size(); i++) {
            // A row that cannot be parsed is skipped; the others are still listed.
            try {
                tempChatroomListItems.add(readChatroom(results.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Order matters: the full list is sorted, the filter copies it into the displayed list,
        // and then the archived-chats row is recounted.
        sortChatrooms(tempChatroomListItems);
        applyFilter();
        updateArchivedChatsRow();

        // Closes any loading dialog MainActivity is showing, for example after a leave-group
        // response triggers this reload.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * Column indexes follow the SELECT above. Columns 0 and 1 are read without null checks, so a
     * NULL there throws and loadChatroomList skips the row. Other NULLs take the defaults given to
     * text(); for example, a NULL chatroom_unread becomes "0" and then 0.
     */
    private Chatroom readChatroom(ArrayList<Object> row) {
        Chatroom chatroom = new Chatroom();
        chatroom.setRowID(Long.valueOf(row.get(0).toString()));
        chatroom.setID(row.get(1).toString());
        chatroom.setName(text(row.get(2), ""));
        String imagePath = text(row.get(3), "");
        chatroom.setImagePath(imagePath);
        // An image file is read only when a path is stored; otherwise the image is null.
        chatroom.setImage(imagePath.equals("") ? null : General.readImageFile(imagePath));
        chatroom.setBelongID(application.getUsername());
        chatroom.setUnread(Integer.valueOf(text(row.get(4), "0")));
        chatroom.setType(text(row.get(5), ""));
        chatroom.setDefaultColor(text(row.get(6), application.getDefaultColor()));
        chatroom.setLastMessage(text(row.get(7), ""));
        chatroom.setLastMessageSenderID(text(row.get(8), ""));
        chatroom.setLastMessageSenderName(text(row.get(9), ""));
        chatroom.setLastMessageTimestamp(Long.valueOf(text(row.get(10), "0")));
        chatroom.setTimeDisplay(ChatroomListingRecyclerViewAdapter.timeDisplay(chatroom.getLastMessageTimestamp()));
        // A NULL notification flag means notifications are on; NULL pin and block flags mean off.
        chatroom.setNotification(text(row.get(11), "1").equals("1"));
        chatroom.setRingtone(text(row.get(12), application.getDefaultNotificationSound()));
        chatroom.setPinned(text(row.get(13), "0").equals("1"));
        chatroom.setPinnedTimestamp(Long.valueOf(text(row.get(14), "0")));
        chatroom.setBlocked(text(row.get(15), "0").equals("1"));

        // mute_validity is in epoch seconds; the room is muted only until that moment.
        long muteTime = Long.valueOf(text(row.get(16), "0"));
        chatroom.setMuteTime(muteTime);
        // The default of 0 for a NULL column never mutes, because the current epoch second is
        // always greater than 0.
        chatroom.setMuted(System.currentTimeMillis() / 1000L < muteTime);

        // When the read-status column is NULL, the Chatroom keeps its own default.
        if (row.get(19) != null) {
            chatroom.setReadStatus(row.get(19).toString().equals("1"));
        }
        chatroom.setLastMessageDeleted(text(row.get(20), "0").equals("1"));

        // For business rooms, readBusinessState may overwrite the unread count read above with a
        // count of tags.
        if (chatroom.getType().equals("business")) {
            readBusinessState(chatroom, text(row.get(17), ""), text(row.get(18), ""));
        } else {
            // Ignored (blue badge) when none of its messages is still unshown.
            int unshown = DatabaseHelper.dbCountRecords("chat", "msg_chatroom_belong_id = ? AND msg_chatroom_id = ? AND msg_shown = 0",
                    new String[]{application.getUsername(), chatroom.getID()});
            chatroom.setIgnored(unshown == 0);
        }
        return chatroom;
    }

    /**
     * Business rows take their follow state from the business table and their badge from the
     * tags: unshown unmuted tags (green), else shown unmuted tags (blue, ignored), else muted tags
     * (grey, partial mute).
     */
    private void readBusinessState(Chatroom chatroom, String businessUuid, String departmentName) {
        chatroom.setUuid(businessUuid);
        // An empty department leaves the Chatroom's department untouched, so the filter's null
        // check still holds.
        if (!departmentName.equals("")) {
            chatroom.setDepartmentName(departmentName);
        }

        ArrayList<ArrayList<Object>> business = DatabaseHelper.freeStyleSelect(
                "SELECT business_followed, business_user_uuid FROM business WHERE business_user_belong_id = ? AND business_uuid = ?",
                new String[]{application.getUsername(), businessUuid});
        // Follow state and user UUID are set only when this user has a matching business row.
        if (!business.isEmpty()) {
            chatroom.setFollowed(text(business.get(0).get(0), "0").equals("1"));
            chatroom.setUserUuid(text(business.get(0).get(1), ""));
        }

        // Epoch seconds as a string, bound to the mute-validity comparisons below.
        String now = String.valueOf(System.currentTimeMillis() / 1000L);
        // A tag counts as unmuted when its mute validity is 0 or already passed. For example,
        // validity 100 with now 200 is unmuted, and validity 300 is still muted.
        String unmuted = " AND tag_unread > 0 AND (tag_mute_validity = 0 OR tag_mute_validity <= ?)";

        // The badge number is the count of matching tags, not of messages. Two green tags with
        // five messages each show 2.
        int green = DatabaseHelper.dbCountRecords("tag", "business_uuid = ? AND tag_shown = 0" + unmuted, new String[]{businessUuid, now});
        if (green > 0) {
            chatroom.setIgnored(false);
            chatroom.setUnread(green);
            return;
        }

        int blue = DatabaseHelper.dbCountRecords("tag", "business_uuid = ? AND tag_shown = 1" + unmuted, new String[]{businessUuid, now});
        if (blue > 0) {
            chatroom.setIgnored(true);
            chatroom.setUnread(blue);
            return;
        }

        // The grey case is the reverse of the unmuted clause: the validity is non-zero and still
        // in the future.
        int grey = DatabaseHelper.dbCountRecords("tag", "business_uuid = ? AND tag_unread > 0 AND tag_mute_validity != 0 AND tag_mute_validity > ?",
                new String[]{businessUuid, now});
        // When none of the three counts is above 0, the unread value read from the chatroom column
        // stays.
        if (grey > 0) {
            chatroom.setPartialMute(true);
            chatroom.setUnread(grey);
        }
    }

    /**
     * Null-safe toString, used so that NULL database columns fall back to a default value.
     */
    private static String text(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    // Pinned rooms first (oldest pin first), then the newest last message.
    private void sortChatrooms(ArrayList<Chatroom> list) {
        // Example: A pinned at 100, B pinned at 50, C unpinned with last message 900, D unpinned
        // with last message 950. The order is B, A, D, C.
        Collections.sort(list, new Comparator<Chatroom>() {
            @Override
            public int compare(Chatroom lhs, Chatroom rhs) {
                if (lhs.isPinned() != rhs.isPinned()) {
                    return lhs.isPinned() ? -1 : 1;
                }
                // Two pinned rooms with the same pin time fall through to the last-message
                // comparison.
                if (lhs.isPinned() && lhs.getPinnedTimestamp() != rhs.getPinnedTimestamp()) {
                    return lhs.getPinnedTimestamp() < rhs.getPinnedTimestamp() ? -1 : 1;
                }
                if (lhs.getLastMessageTimestamp() == rhs.getLastMessageTimestamp()) {
                    return 0;
                }
                return lhs.getLastMessageTimestamp() > rhs.getLastMessageTimestamp() ? -1 : 1;
            }
        });
    }

    /**
     * Shows the rooms whose name (or business department) contains the text, case-insensitively;
     * an empty text shows every room.
     */
    public void filter(String charText) {
        // Stored so that later reloads and re-sorts keep applying the same query.
        searchText = charText;
        applyFilter();
    }

    private void applyFilter() {
        // Both sides are lowercased, so "ab" matches a room named "Lab Team".
        String text = searchText.toLowerCase();

        chatroomListItems.clear();
        for (int i = 0; i < tempChatroomListItems.size(); i++) {
            Chatroom chatroom = tempChatroomListItems.get(i);
            // Name is not null-checked; readChatroom gives it an empty default, while department
            // may be null and is checked.
            if (text.length() == 0
                    || chatroom.getName().toLowerCase().contains(text)
                    || (chatroom.getDepartmentName() != null && chatroom.getDepartmentName().toLowerCase().contains(text))) {
                chatroomListItems.add(chatroom);
            }
        }

        // Before the view exists the displayed list is still filled, but the adapter is not told.
        if (adapter != null) {
            adapter.setSearchString(text);
            notifyList();
        }
    }

    /**
     * Static, so it needs only the application for the username; it counts the user's rooms whose
     * archive flag is 1.
     */
    public static int countArchivedChats(XunApplication application) {
        return DatabaseHelper.dbCountRecords("chatroom", "chatroom_belong_id = ? AND chatroom_archive = 1",
                new String[]{application.getUsername()});
    }

    private void updateArchivedChatsRow() {
        // Skipped before the view exists, or when the fragment is detached and getString would
        // fail.
        if (archivedChats == null || !isAdded()) {
            return;
        }
        int count = countArchivedChats(application);
        archivedChats.setText(getString(R.string.chatroom_list_label_archived_chats, count));
        // The row is hidden when nothing is archived, for example after the last archived room is
        // deleted.
        archivedChats.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void notifyList() {
        if (getActivity() == null || adapter == null) {
            return;
        }
        // The notify is posted to the UI thread; runOnUiThread runs it at once when the caller is
        // already on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Searches the full list by room ID and returns the first match, or null when the room is not
     * listed.
     */
    private Chatroom findChatroom(String chatroomID) {
        for (int i = 0; i < tempChatroomListItems.size(); i++) {
            if (tempChatroomListItems.get(i).getID().equals(chatroomID)) {
                return tempChatroomListItems.get(i);
            }
        }
        return null;
    }

    //---------------------------------SELECTION------------------------------------

    private void onListItemSelect(int position, View v) {
        // The row is toggled first and then the count is checked. Deselecting the last row turns
        // selection mode off and closes the selection toolbar.
        adapter.toggleSelection(position, v);
        MainActivity mainActivity = (MainActivity) getActivity();

        if (adapter.getSelectedCount() > 0 && adapter.isLongPress) {
            mainActivity.updateChatromListToolbar(adapter.getSelectedCount());
            updateToolbarButtons();
        } else {
            adapter.setSelectionAction(false);
            mainActivity.closeToolbar();
        }
    }

    /**
     * Pin/unpin and mute/unmute show the action that flips the selection's state, and both are
     * hidden when the selected rooms disagree.
     */
    private void updateToolbarButtons() {
        ArrayList<Chatroom> selected = adapter.getSelected();
        boolean samePin = true, sameMute = true;
        // Every room is compared with the first one. Selecting a pinned and an unpinned room makes
        // samePin false, which hides both pin and unpin.
        for (int i = 1; i < selected.size(); i++) {
            samePin &= selected.get(i).isPinned() == selected.get(0).isPinned();
            sameMute &= selected.get(i).isMuted() == selected.get(0).isMuted();
        }
        // Reads index 0, so this needs a non-empty selection; onListItemSelect calls it only when
        // the count is above 0.
        boolean pinned = selected.get(0).isPinned();
        boolean muted = selected.get(0).isMuted();

        getActivity().findViewById(R.id.pin_chatroomlist).setVisibility(samePin && !pinned ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.unpin_chatroomlist).setVisibility(samePin && pinned ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.mute_chatroomlist).setVisibility(sameMute && !muted ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.unmute_chatroomlist).setVisibility(sameMute && muted ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.more).setVisibility(View.VISIBLE);
    }

    /**
     * Clears the selected rows and turns off selection display, but leaves isLongPress set;
     * endSelection also resets it.
     */
    public void clearSelection() {
        adapter.clearSelections();
        adapter.setSelectionAction(false);
    }

    // Ends selection mode after an action taken straight from the toolbar.
    private void endSelection() {
        clearSelection();
        adapter.isLongPress = false;
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeToolbar();
        }
    }

    /**
     * Builds three parallel lists in which index i describes the same room. "type" names the
     * action for MainActivity's dialog to route back.
     */
    private Bundle selectedBundle(String type) {
        ArrayList<Chatroom> selected = adapter.getSelected();
        ArrayList<String> idList = new ArrayList<>();
        ArrayList<String> typeList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            idList.add(selected.get(i).getID());
            typeList.add(selected.get(i).getType());
            nameList.add(selected.get(i).getName());
        }

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putStringArrayList("chatroomIdList", idList);
        bundle.putStringArrayList("chatroomTypeList", typeList);
        bundle.putStringArrayList("chatroomNameList", nameList);
        return bundle;
    }

    // The confirmation dialog calls back deleteChatroom(bundle).
    public void deleteChatroomList() {
        Bundle bundle = selectedBundle("Delete");
        ArrayList<String> nameList = bundle.getStringArrayList("chatroomNameList");
        // Returns without a dialog when nothing is selected.
        if (nameList.isEmpty()) {
            return;
        }

        // One room is named in the message; several are counted instead.
        String message = nameList.size() == 1
                ? getString(R.string.chatroom_list_dialog_msg_delete_chat, nameList.get(0))
                : getString(R.string.main_dialog_msg_delete_selected_chat, nameList.size());
        ((MainActivity) getActivity()).displayConfirmationDialog(message, getString(R.string.all_dialog_cancel),
                getString(R.string.all_dialog_delete), bundle);
    }

    /**
     * Deletes the rooms in "chatroomIdList" with their messages (and, for businesses, their tags)
     * and drops them from the list.
     */
    public void deleteChatroom(Bundle bundle) {
        ArrayList<String> idList = bundle.getStringArrayList("chatroomIdList");
        ArrayList<String> typeList = bundle.getStringArrayList("chatroomTypeList");
        String username = application.getUsername();

        for (int i = 0; i < idList.size(); i++) {
            String[] args = new String[]{username, idList.get(i)};

            // typeList is read at the same index as idList. When typeList is missing, every room
            // is treated as non-business.
            if (typeList != null && typeList.get(i).equals("business")) {
                // Tags are deleted before the chatroom row, because the subquery reads the
                // business UUID from that row.
                DatabaseHelper.freeStyleQuery("DELETE FROM tag WHERE business_uuid = (SELECT chatroom_business_uuid FROM chatroom "
                        + "WHERE chatroom_belong_id = ? AND chatroom_id = ?)", args);
            }
            DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = ? AND msg_chatroom_id = ?", args);
            chatroomDBHelper.deleteExistingChatroom("chatroom_belong_id = ? AND chatroom_id = ?", args);

            // Removed from both lists, so the row disappears even while a search is active.
            removeFromList(idList.get(i));
        }

        // Notified directly, without notifyList's null checks.
        adapter.notifyDataSetChanged();
    }

    private void removeFromList(String chatroomID) {
        Chatroom chatroom = findChatroom(chatroomID);
        if (chatroom != null) {
            tempChatroomListItems.remove(chatroom);
            chatroomListItems.remove(chatroom);
        }
    }

    // The confirmation dialog calls back archiveChatroom(bundle).
    public void archiveChatRoomList() {
        Bundle bundle = selectedBundle("Archive");
        // The count reads the size of the list that selectedBundle always puts in the bundle.
        int count = bundle.getStringArrayList("chatroomIdList").size();
        if (count == 0) {
            return;
        }

        ((MainActivity) getActivity()).displayConfirmationDialog(getString(R.string.chatroom_list_dialog_msg_archive_chat, count),
                getString(R.string.all_dialog_cancel), getString(R.string.chatroom_list_dialog_archive), bundle);
    }

    public void archiveChatroom(Bundle bundle) {
        ArrayList<String> idList = bundle.getStringArrayList("chatroomIdList");

        ContentValues values = new ContentValues();
        values.put("chatroom_archive", 1);

        // Rooms are only flagged as archived; their messages stay, and loadChatroomList's WHERE
        // clause hides them.
        for (int i = 0; i < idList.size(); i++) {
            chatroomDBHelper.updateExistingChatroom(values, "chatroom_belong_id = ? AND chatroom_id = ?",
                    new String[]{application.getUsername(), idList.get(i)});
            removeFromList(idList.get(i));
        }

        adapter.notifyDataSetChanged();
        // Recounted, so the archived-chats row appears or updates right after the first archive.
        updateArchivedChatsRow();
    }

    public void pinChat() {
        setPinned(true);
    }

    public void unpinChat() {
        setPinned(false);
    }

    private void setPinned(boolean pinned) {
        ArrayList<Chatroom> selected = adapter.getSelected();
        // Pinning stamps the current time in milliseconds, which orders pins oldest first in
        // sortChatrooms; unpinning stores 0.
        long timestamp = pinned ? System.currentTimeMillis() : 0L;

        ContentValues values = new ContentValues();
        values.put("chatroom_pin", pinned ? 1 : 0);
        values.put("chatroom_pin_timestamp", timestamp);

        for (int i = 0; i < selected.size(); i++) {
            chatroomDBHelper.updateExistingChatroom(values, "chatroom_belong_id = ? AND chatroom_id = ?",
                    new String[]{application.getUsername(), selected.get(i).getID()});
            selected.get(i).setPinned(pinned);
            selected.get(i).setPinnedTimestamp(timestamp);
        }

        // The selection is ended, then the full list is re-sorted so newly pinned rooms move up,
        // and the displayed list is rebuilt from it.
        endSelection();
        sortChatrooms(tempChatroomListItems);
        applyFilter();
    }

    // MainActivity's mute dialog saves the choice and calls back setMute.
    public void mute() {
        ((MainActivity) getActivity()).displayMuteNotification(selectedBundle("Mute"));
    }

    /**
     * The two lists are parallel by index. IDs not in the list are skipped. A mute time in epoch
     * seconds is muted only while it is still ahead, so 0 unmutes.
     */
    public void setMute(ArrayList<String> chatroomIdList, ArrayList<Long> muteTimeList) {
        for (int i = 0; i < chatroomIdList.size(); i++) {
            Chatroom chatroom = findChatroom(chatroomIdList.get(i));
            if (chatroom != null) {
                chatroom.setMuteTime(muteTimeList.get(i));
                chatroom.setMuted(System.currentTimeMillis() / 1000L < muteTimeList.get(i));
            }
        }
        notifyList();
    }

    /**
     * Clears the mute of the selected rooms locally (chatroom and chatroom preference) and on the
     * server, with notifications shown again.
     */
    public void unmute() {
        ArrayList<Chatroom> selected = adapter.getSelected();
        long currentMillis = System.currentTimeMillis();
        // The current time is formatted for the server request; the local tables get 0 and
        // milliseconds instead.
        String date = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentMillis);

        ContentValues values = new ContentValues();
        values.put("chatroom_mute_validity", 0);
        values.put("chatroom_show_notification", 1);

        for (int i = 0; i < selected.size(); i++) {
            String chatroomID = selected.get(i).getID();
            // The server knows the room without the "@" plus host suffix, so an ID of the form
            // number@host becomes number.
            String serverID = chatroomID.replace("@" + BuildConfig.host, "");

            chatroomDBHelper.updateExistingChatroom(values, "chatroom_belong_id = ? AND chatroom_id = ?",
                    new String[]{application.getUsername(), chatroomID});

            // The preference row with an empty tag is the room-wide one. It is inserted when
            // missing and updated otherwise, with the current time in milliseconds as its mute
            // validity.
            if (DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = ? AND tag = ''", new String[]{serverID}).isEmpty()) {
                ChatroomPreference preference = new ChatroomPreference();
                preference.setChat_room_id(serverID);
                preference.setShow_notification(1);
                preference.setMute_validity(currentMillis);
                DatabaseHelper.addChatroomPreference(preference);
            } else {
                DatabaseHelper.freeStyleQuery("UPDATE chatroompreference SET mute_validity = ?, show_notification = 1 WHERE chat_room_id = ? AND tag = ''",
                        new String[]{String.valueOf(currentMillis), serverID});
            }

            selected.get(i).setMuteTime(0L);
            selected.get(i).setMuted(false);

            // One request is sent per room, with no extras; MainActivity routes the response to
            // handleWebserviceCallBack.
            JsonObject jsonInput = new JsonObject();
            jsonInput.addProperty("mobile", application.getUsername());
            jsonInput.addProperty("chat_room_id", serverID);
            jsonInput.addProperty("mute_validity", date);
            jsonInput.addProperty("show_notification", 1);
            ((MainActivity) getActivity()).callWebservice("/xun/user/setting/notification/chatroom/message/mute/update",
                    CurlWebService.RequestMethod.POST, new Gson().toJson(jsonInput), null);
        }

        endSelection();
    }

    // Read clears the unread count of the room and its messages; unread only sets the flag.
    public void setAsRead() {
        ArrayList<Chatroom> selected = adapter.getSelected();
        ContentValues values = new ContentValues();
        // Marking as read also zeroes the unread count, and line below clears every message of the
        // room.
        values.put("chatroom_read_status", 1);
        values.put("chatroom_unread", 0);

        for (int i = 0; i < selected.size(); i++) {
            String[] args = new String[]{application.getUsername(), selected.get(i).getID()};
            chatroomDBHelper.updateExistingChatroom(values, "chatroom_belong_id = ? AND chatroom_id = ?", args);
            DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = ? AND msg_chatroom_id = ?", args);
            selected.get(i).setReadStatus(true);
            selected.get(i).setUnread(0);
        }

        endSelection();
    }

    public void setAsUnread() {
        ArrayList<Chatroom> selected = adapter.getSelected();
        ContentValues values = new ContentValues();
        // Only the flag changes; unread counts and messages are left as they are.
        values.put("chatroom_read_status", 0);

        for (int i = 0; i < selected.size(); i++) {
            chatroomDBHelper.updateExistingChatroom(values, "chatroom_belong_id = ? AND chatroom_id = ?",
                    new String[]{application.getUsername(), selected.get(i).getID()});
            selected.get(i).setReadStatus(false);
        }

        endSelection();
    }

    //---------------------------------UPDATES FROM MAINACTIVITY------------------------------------

    /**
     * A message was stored for the room: its row shows it and moves to its sorted place. A room
     * not listed yet is read from the database.
     */
    public void updateChatroom(String chatroomType, String chatroomID, String message, String senderID,
                               String departmentName, long timestamp, String contentType) {
        // An unknown room, such as one created by this message, is picked up by a full reload
        // instead of being added here.
        Chatroom chatroom = findChatroom(chatroomID);
        if (chatroom == null) {
            loadChatroomList();
            return;
        }

        chatroom.setLastMessage(message == null ? "" : message);
        chatroom.setLastMessageSenderID(senderID == null ? "" : senderID);
        // The sender name is read back from the chatroom row rather than passed in; an empty
        // result gives an empty name.
        ArrayList<ArrayList<Object>> sender = DatabaseHelper.freeStyleSelect(
                "SELECT chatroom_last_msg_sender_name FROM chatroom WHERE chatroom_belong_id = ? AND chatroom_id = ?",
                new String[]{application.getUsername(), chatroomID});
        chatroom.setLastMessageSenderName(sender.isEmpty() ? "" : text(sender.get(0).get(0), ""));
        chatroom.setLastMessageTimestamp(timestamp);
        chatroom.setLastMessageContentType(contentType == null ? "" : contentType);
        chatroom.setLastMessageDeleted(false);
        // A new message makes the room unread again, even if it was marked as read.
        chatroom.setReadStatus(false);
        if ("business".equals(chatroomType) && departmentName != null && !departmentName.equals("")) {
            chatroom.setDepartmentName(departmentName);
        }

        // Re-sorted, so the room moves up by its new timestamp unless pinned rooms come first.
        sortChatrooms(tempChatroomListItems);
        applyFilter();
    }

    public void updateChatroomNameInListing() {
        // A full reload, because the new name is read only from the database.
        loadChatroomList();
    }

    public void updateChatroomImageInListing(String chatroomID) {
        Chatroom chatroom = findChatroom(chatroomID);
        // Rooms that are not listed are ignored.
        if (chatroom == null) {
            return;
        }

        ArrayList<ArrayList<Object>> row = DatabaseHelper.freeStyleSelect(
                "SELECT chatroom_image_path FROM chatroom WHERE chatroom_belong_id = ? AND chatroom_id = ?",
                new String[]{application.getUsername(), chatroomID});
        if (!row.isEmpty()) {
            String imagePath = text(row.get(0).get(0), "");
            chatroom.setImagePath(imagePath);
            chatroom.setImage(imagePath.equals("") ? null : General.readImageFile(imagePath));
        }
        notifyList();
    }

    // The last message of the room reached the server.
    public void setChatroomListSentStatus(String chatroomID) {
        Chatroom chatroom = findChatroom(chatroomID);
        if (chatroom != null) {
            chatroom.setLastMessagePending(false);
            chatroom.setLastMessageSent(true);
            notifyList();
        }
    }

    // A receipt arrived for the message with this text and time: its row shows it delivered.
    public void updateSentStatus(String msgContent, long msgTimestamp) {
        for (int i = 0; i < tempChatroomListItems.size(); i++) {
            Chatroom chatroom = tempChatroomListItems.get(i);
            // Rows are matched by text and time, and every row that matches is marked delivered.
            if (chatroom.getLastMessage().equals(msgContent) && chatroom.getLastMessageTimestamp() == msgTimestamp) {
                chatroom.setLastMessageDelivered(true);
            }
        }
        notifyList();
    }

    // The room's last message could be decrypted now: "decodedMessage" replaces it.
    public void replaceDecryptedMessage(String chatroomID, Bundle bundle) {
        Chatroom chatroom = findChatroom(chatroomID);
        // Nothing changes unless the room is listed and the bundle carries a decoded text.
        if (chatroom != null && bundle.getString("decodedMessage") != null) {
            chatroom.setLastMessage(bundle.getString("decodedMessage"));
            notifyList();
        }
    }

    // The room's chat was cleared.
    public void clearChatroomLastMessage(String chatroomID) {
        Chatroom chatroom = findChatroom(chatroomID);
        if (chatroom != null) {
            chatroom.setLastMessage("");
            chatroom.setLastMessageSenderID("");
            chatroom.setLastMessageSenderName("");
            chatroom.setLastMessageDeleted(false);
            // The unread badge is cleared along with the preview text and sender.
            chatroom.setUnread(0);
            notifyList();
        }
    }

    /**
     * Responses to requests sent while this page is shown; leaving groups changes the rooms, so the
     * list is read again.
     */
    public void handleWebserviceCallBack(String action, CurlResponse response, Bundle bundle) {
        Log.i(tag, "handleWebserviceCallBack() " + action);

        // Only leaving a group reloads; other actions just reset the flag and the loading dialog.
        if (action.equals("/xun/group_chat/participant/leave")) {
            loadChatroomList();
        }

        // Reset after any response, so the next request can go out.
        isProcessing = false;

        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
}
