/*
 * Lists the chatrooms the logged-in user holds with one business, read from the local chatroom
 * table, and lets the user pick one as the target for forwarding messages. onCreate copies the
 * business profile and the forwardMessage list from the arguments bundle. onViewCreated binds the
 * adapter to chatroomListItems and loads rows only when that list is empty. loadChatroomList fills
 * tempChatroomListItems with the full sorted set and copies it into chatroomListItems, and each
 * search text change calls filter, which rebuilds chatroomListItems from tempChatroomListItems.
 * Confirming a pick builds a bundle with the profile, the chosen room and the messages, and hands
 * it to MainActivity.onFragmentCallBack.
 */
package net.meltetro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.ForwardChatroomListAdapter;
import net.meltetro.util.General;

public class ForwardBusinessDepartmentChatroomFragment extends Fragment {

    /**
     * Log tag for every message this fragment writes, taken from the runtime simple class name.
     */
    private String tag = this.getClass().getSimpleName();

    private XunApplication application;

    private DatabaseHelper db = DatabaseHelper.getInstance();

    /**
     * Read from the arguments, but the confirm bundle always sends the fixed value "Chatroom List"
     * instead of this field.
     */
    public String parentFragment = "";

    /**
     * Messages to forward; onCreate clears and refills it from the arguments, its size picks the
     * singular or plural dialog text, and the whole list goes into the confirm bundle.
     */
    public ArrayList<String> forwardMessage = new ArrayList<>();

    /**
     * Business profile fields start at these defaults and keep them for any key missing from the
     * arguments; most are copied back into the confirm bundle so the next screen receives them as
     * they came in.
     */
    public String userUuid = "";
    public String uuid = "";
    public String name = "";
    public byte[] image = null;
    public String email = "";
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
    /**
     * Defaults to the moment of construction; onCreate replaces it only when the arguments carry a
     * nonzero millisecond value, so 0 keeps the current time.
     */
    public Date createdDate = new Date();
    public boolean followed = false;
    public boolean pinned = false;
    public long pinnedTimestamp = 0;

    /**
     * Built in onViewCreated, so it is null if loadChatroomList runs earlier, which that method
     * checks for.
     */
    public ForwardChatroomListAdapter adapter;
    /**
     * The rows the adapter shows; later code changes this list in place and calls
     * notifyDataSetChanged rather than giving the adapter a new list.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<Chatroom>();
    /**
     * Full loaded set that filter draws from, so narrowing the search never loses rows.
     */
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<Chatroom>();

    public SearchView searchView;
    /**
     * Updated by the search listeners; filter receives the text directly rather than reading this
     * field.
     */
    public String searchText = "";
    public boolean isSearching = false;

    /**
     * While true, list taps are ignored; onViewCreated resets it to false each time the view is
     * created.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);

        application = (XunApplication) getActivity().getApplication();

        // getArguments returns null when no arguments were set, and then every field keeps its
        // default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.parentFragment = bundle.getString("parentFragment", "");
            this.userUuid = bundle.getString("userUuid", "");
            this.uuid = bundle.getString("uuid", "");
            this.name = bundle.getString("name", "");
            if (bundle.getByteArray("image") != null) {
                this.image = bundle.getByteArray("image");
            } else {
                this.image = null;
            }
            this.email = bundle.getString("email", "");
            this.website = bundle.getString("website", "");
            this.address1 = bundle.getString("address1", "");
            this.address2 = bundle.getString("address2", "");
            this.city = bundle.getString("city", "");
            this.state = bundle.getString("state", "");
            this.postal = bundle.getString("postal", "");
            this.country = bundle.getString("country", "");
            this.info = bundle.getString("info", "");
            this.verified = bundle.getBoolean("verified", false);
            this.status = bundle.getInt("status", 0);
            this.companySize = bundle.getString("companySize", "");
            if (bundle.getLong("createdDate", 0) != 0) {
                this.createdDate = new Date(bundle.getLong("createdDate", 0));
            }
            this.followed = bundle.getBoolean("followed", false);
            this.pinned = bundle.getBoolean("pinned", false);
            this.pinnedTimestamp = bundle.getLong("pinnedTimestamp", 0);
            // Cleared first so that running onCreate again cannot append the same messages twice.
            this.forwardMessage.clear();
            if (bundle.getStringArrayList("forwardMessage") != null) {
                if (bundle.getStringArrayList("forwardMessage").size() > 0) {
                    this.forwardMessage.addAll(bundle.getStringArrayList("forwardMessage"));
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_business_department_chatroom_list, container, false);

        //update record
        application.setCurrentViewFragment("Forward Business Department Chatroom");

        //for main activity
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.forward_busi_dprtmt_chtrm_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).invalidateOptionsMenu();
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        ListView listView = view.findViewById(R.id.chatroomList);
        // The adapter is built on chatroomListItems, so filter and loadChatroomList only need to
        // change that list and notify.
        adapter = new ForwardChatroomListAdapter(chatroomListItems);
        adapter.setCurrentFragment("Forward Business Department Chatroom");
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Drops taps while isNextPageClicked is set, so a second tap cannot open another
                // dialog.
                if(isNextPageClicked) {
                    return;
                }

                // No dialog is built when the fragment is detached or the activity is finishing,
                // because AlertDialog.Builder needs a live activity context.
                if (getActivity() == null) {
                    return;
                } else {
                    if (((MainActivity) getActivity()).isFinishing()) {
                        return;
                    }
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the dialog closes only through OK or Cancel.
                dialogBuilder.setCancelable(false);
                // Three messages select the plural text and one selects the singular; an empty
                // list also takes the singular branch.
                if (forwardMessage.size() > 1) {
                    dialogBuilder.setMessage(getString(R.string.forward_busi_dprtmt_chtrm_dialog_msg_forward_multiple_msg, forwardMessage.size(), name, chatroomListItems.get(position).getName()));
                } else {
                    dialogBuilder.setMessage(getString(R.string.forward_busi_dprtmt_chtrm_dialog_msg_forward_single_msg, forwardMessage.size(), name, chatroomListItems.get(position).getName()));
                }
                dialogBuilder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity can detach while the dialog is open, in which case OK does
                        // nothing.
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("parentFragment", "Chatroom List");
                            // Room fields come from the row at the tapped position in the
                            // displayed list, which after a search is the filtered list.
                            bundle.putString("chatroomID", chatroomListItems.get(position).getID());
                            bundle.putString("userUuid", userUuid);
                            bundle.putString("uuid", uuid);
                            bundle.putString("email", email);
                            bundle.putString("name", name);
                            bundle.putString("departmentName", chatroomListItems.get(position).getName());
                            bundle.putByteArray("displayPicture", chatroomListItems.get(position).getImage());
                            bundle.putString("chatroomType", chatroomListItems.get(position).getType());
                            bundle.putString("defaultColor", chatroomListItems.get(position).getDefaultColor());
                            bundle.putBoolean("notification", chatroomListItems.get(position).isNotification());
                            bundle.putString("ringtone", chatroomListItems.get(position).getRingtone());
                            bundle.putString("website", website);
                            bundle.putString("address1", address1);
                            bundle.putString("address2", address2);
                            bundle.putString("city", city);
                            bundle.putString("state", state);
                            bundle.putString("postal", postal);
                            bundle.putString("country", country);
                            bundle.putString("info", info);
                            bundle.putBoolean("verified", verified);
                            bundle.putInt("status", status);
                            bundle.putString("companySize", companySize);
                            bundle.putLong("createdDate", createdDate.getTime());
                            bundle.putBoolean("followed", followed);
                            bundle.putBoolean("pinned", pinned);
                            bundle.putLong("pinnedTimestamp", pinnedTimestamp);
                            // Always sent as false from this screen.
                            bundle.putBoolean("blocked", false);
                            bundle.putStringArrayList("forwardMessage", forwardMessage);
                            ((MainActivity) getActivity()).onFragmentCallBack("Forward Business Department Chatroom", bundle);
                        }
                    }
                });
                dialogBuilder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

            }
        });

        // Rows are loaded only when the list is empty, so a view recreated while the fragment
        // still holds its rows keeps them without querying again.
        if (chatroomListItems.size() == 0) {
            loadChatroomList();
        }

        isNextPageClicked = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Log.i(tag, "onCreateOptionsMenu()");

        inflater.inflate(R.menu.fragment_business_department_chatroom_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The search item's action view is the support SearchView declared in the menu resource.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        // Replaces the icon of the collapsed search button with the app's own drawable.
        ImageView searchButtonImageView = searchView.findViewById(R.id.search_button);
        searchButtonImageView.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the list at once, so results follow the typed text
                // without pressing submit.
                searchText = newText;
                filter(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;
                searchText = "";
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchText = "";
                // Returning false lets SearchView apply its default close behaviour of clearing
                // the text and collapsing.
                return false;
            }
        });

        // Clears focus so the search field does not take input focus when the menu is built.
        searchView.clearFocus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    //double single quotes so values cannot break out of the SQL string literal
    private static String escapeSql(String value) {
        // Doubles each single quote and keeps null as null; for example O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    public void loadChatroomList() {
        Log.i(tag, "loadChatroomList()");

        // Both lists are cleared first so a reload replaces the rows rather than appending to
        // them.
        tempChatroomListItems.clear();
        chatroomListItems.clear();
        // Restricts rows to the current username and this business uuid, both passed through
        // escapeSql, newest last message first.
        String query = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_unread, chatroom_type, chatroom_default_color, chatroom_last_msg, chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, chatroom_last_msg_timestamp, chatroom_notification, chatroom_ringtone FROM chatroom WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_business_uuid = '" + escapeSql(uuid) + "' ORDER BY chatroom_last_msg_timestamp DESC";
        Log.i(tag, query);
        // Each result row is a list of column values in SELECT order, so indices 0 to 12 below
        // follow the column list above.
        ArrayList<ArrayList<Object>> chatroomResults = DatabaseHelper.freeStyleSelect(query);
        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());
        if (!chatroomResults.isEmpty()) {
            for (int i = 0; i < chatroomResults.size(); i++) {
                // Each row has its own try: a null required column throws NullPointerException on
                // toString, and a non-numeric id, unread count or timestamp throws
                // NumberFormatException; that row is skipped with a stack trace and the loop goes
                // on.
                try {
                    Log.i(tag, i + ") " + chatroomResults.get(i));
                    Chatroom chatroom = new Chatroom();
                    chatroom.setRowID(Long.valueOf(chatroomResults.get(i).get(0).toString()));
                    chatroom.setID(chatroomResults.get(i).get(1).toString());
                    chatroom.setName(chatroomResults.get(i).get(2).toString());
                    // A null or empty image path leaves the room without an image; otherwise the
                    // file at that path is read.
                    if (chatroomResults.get(i).get(3) != null) {
                        if (!chatroomResults.get(i).get(3).toString().equals("")) {
                            chatroom.setImage(General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                    chatroom.setBelongID(application.getUsername());
                    chatroom.setUnread(Integer.valueOf(chatroomResults.get(i).get(4).toString()));
                    chatroom.setType(chatroomResults.get(i).get(5).toString());
                    chatroom.setDefaultColor(chatroomResults.get(i).get(6).toString());
                    chatroom.setLastMessage(chatroomResults.get(i).get(7).toString());
                    chatroom.setLastMessageSenderID(chatroomResults.get(i).get(8).toString());
                    // Sender name is the only column here checked for null, and it stays unset
                    // when null.
                    if (chatroomResults.get(i).get(9) != null) {
                        chatroom.setLastMessageSenderName(chatroomResults.get(i).get(9).toString());
                    }
                    chatroom.setLastMessageTimestamp(Long.valueOf(chatroomResults.get(i).get(10).toString()));
                    // Notification is on only when the stored value reads "1"; any other value
                    // turns it off.
                    if (chatroomResults.get(i).get(11).toString().equals("1")) {
                        chatroom.setNotification(true);
                    } else {
                        chatroom.setNotification(false);
                    }
                    chatroom.setRingtone(chatroomResults.get(i).get(12).toString());
                    tempChatroomListItems.add(chatroom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //sort chatroom by timestamp
        Collections.sort(tempChatroomListItems, new Comparator<Chatroom>() {
            @Override
            public int compare(Chatroom chatroom1, Chatroom chatroom2) {
                // Sorts again in memory, newest first, even though the query already orders by the
                // same column.
                return compareLastMessageTimestamp(chatroom1, chatroom2);
            }

            //sort by timestamp
            public int compareLastMessageTimestamp(Chatroom chatroom1, Chatroom chatroom2) {
                // Compared with explicit branches instead of subtracting, so large timestamp gaps
                // cannot overflow a cast to int.
                long first = chatroom1.getLastMessageTimestamp();
                long second = chatroom2.getLastMessageTimestamp();

                // Descending: with timestamps 200 and 100, the room at 200 returns -1 and comes
                // first; equal timestamps return 0.
                if (first > second) {
                    return -1;
                } else if (first == second) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // The displayed list starts as the full sorted set, the same contents filter restores for
        // an empty query.
        chatroomListItems.addAll(tempChatroomListItems);

        // The adapter is null if this runs before onViewCreated; the rows are still loaded and
        // shown once the adapter is built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Closes the loading dialog opened elsewhere in MainActivity, but only while the fragment
        // is attached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    public void filter(String searchText) {
        // Case-insensitive substring match; for example "sal" matches a room named "Sales Team".
        String charText = searchText.toLowerCase();
        chatroomListItems.clear();
        // An empty query restores every loaded row.
        if (charText.length() == 0) {
            chatroomListItems.addAll(tempChatroomListItems);
        } else {
            for (int i = 0; i < tempChatroomListItems.size(); i++) {
                if (tempChatroomListItems.get(i).getName().toLowerCase().contains(charText)) {
                    chatroomListItems.add(tempChatroomListItems.get(i));
                }
            }
        }

        // Refreshes the list after each rebuild; filter runs from the search listener, which is
        // set up after onViewCreated has built the adapter.
        adapter.notifyDataSetChanged();
    }

}
