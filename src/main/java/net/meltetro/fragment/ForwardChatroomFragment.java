/*
 * Lets the user pick where forwarded messages should go, from a Chats tab built from the local
 * chatroom table or a Contacts tab built from the application's contact list. onCreate stores the
 * messages from the arguments, onCreateView sets up the action bar and drawer, onViewCreated wires
 * both lists, the tab buttons and the first loads, and onCreateOptionsMenu connects the search box
 * to filter. Each list has a full copy (the temp list) and a shown list that filter rebuilds from
 * it. The adapters hold the shown lists, so those list objects are refilled in place, never
 * replaced. A chosen destination becomes a Bundle, carrying the messages to forward, that is
 * handed to MainActivity.
 */
package net.meltetro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylversky.indexablelistview.widget.IndexableListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Contact;
import net.meltetro.util.ContactListAdapter;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.ForwardChatroomListAdapter;
import net.meltetro.util.General;
import net.meltetro.util.XMLParser;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ForwardChatroomFragment extends Fragment {

    /**
     * Simple class name, used as the log tag by every Log call in this class.
     */
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    /**
     * Shared helper from DatabaseHelper.getInstance(), used for raw selects and updates on the
     * chatroom table and for counting rows in blockeduser.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Created in onViewCreated and bound to chatroomListItems; it is null before that, which is
     * why loadChatroomList checks it before notifying.
     */
    public ForwardChatroomListAdapter chatListAdapter;
    public ContactListAdapter contactListAdapter;
    /**
     * Tab keys that wallSection holds; they are compared with equals, not by reference.
     */
    public static String CHATS = "Chats";
    public static String CONTACTS = "Contacts";
    /**
     * Set from the "parentFragment" argument, and falls back to an empty string when that argument
     * is absent.
     */
    public String parentFragment = "";
    /**
     * Messages to forward, filled in onCreate and passed unchanged under "forwardMessage" in every
     * outgoing bundle; its size also picks the singular or plural confirmation text.
     */
    public ArrayList<String> forwardMessage = new ArrayList<String>();
    /**
     * Tab currently shown, CHATS at first; onViewCreated reads it to restore the same tab when the
     * view is rebuilt, and filter reads it to decide which list to narrow.
     */
    public String wallSection = CHATS;
    /**
     * ISO country code from the SIM or the default locale, and the matching phone code found by
     * readCountryLanguage; both are looked up again only while one of them is empty.
     */
    public String countryCode = "";
    public String countryPhoneCode = "";
    public SearchView searchView;
    /**
     * chatroomListItems is what the chat adapter shows, while tempChatroomListItems keeps every
     * loaded chatroom in sorted order so filter can rebuild from it.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<>();
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<>();
    /**
     * Same pairing as the chatroom lists: contactList is shown by the contact adapter and
     * tempContactList is the full sorted copy.
     */
    public ArrayList<Contact> contactList = new ArrayList<>();
    public ArrayList<Contact> tempContactList = new ArrayList<>();
    public LinearLayout selectionBtnRow;
    public String searchText = "";
    /**
     * True between opening and closing the search box; a tab switch re-runs filter with searchText
     * only while this is set, so the new tab shows the same query.
     */
    public boolean isSearching = false;
    /**
     * Set once a tap has started moving to another screen so further taps on either list are
     * ignored; onViewCreated clears it.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the search item is added to the action bar.
        setHasOptionsMenu(true);
        /** Variable Declarations **/
        application = (XunApplication)getActivity().getApplication();

        /** Variable Implementations **/
        if (getArguments() != null) {
            // Arguments are optional; without them parentFragment stays empty and forwardMessage
            // stays empty.
            Bundle bundle = getArguments();
            if (bundle.getString("parentFragment") != null) {
                parentFragment = bundle.getString("parentFragment");
            } else {
                parentFragment = "";
            }

            // Cleared before copying so the list holds only the messages from the arguments; a
            // null or empty argument list leaves it empty.
            forwardMessage.clear();
            if (bundle.getStringArrayList("forwardMessage") != null) {
                if (bundle.getStringArrayList("forwardMessage").size() > 0) {
                    forwardMessage.addAll(bundle.getStringArrayList("forwardMessage"));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // Besides inflating the layout, this sets the title, hides the up arrow, hides the
        // receiver info and locks the drawer closed, so the drawer can't be opened while a
        // destination is being chosen.
        View view = inflater.inflate(R.layout.fragment_forward_chatroom, container, false);

        /** Variable Implementations **/
        application.setCurrentViewFragment("Forward Chatroom");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.forward_chatroom_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).invalidateOptionsMenu();

        ((MainActivity) getActivity()).hideReceiverInfo();

        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Makes the window background transparent while this fragment is shown.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        // The Chats/Contacts selector row is always shown here; the search open and close handlers
        // also keep it visible.
        selectionBtnRow = view.findViewById(R.id.selectionBtnRow);
        selectionBtnRow.setVisibility(View.VISIBLE);

        LinearLayout chatsSectionBtn = view.findViewById(R.id.chatsSectionBtn);
        TextView chatsSectionLabel = view.findViewById(R.id.chatsSectionLabel);
        final LinearLayout chatsSectionSelected = view.findViewById(R.id.chatsSectionSelected);
        LinearLayout contactsSectionBtn = view.findViewById(R.id.contactsSectionBtn);
        TextView contactsSectionLabel = view.findViewById(R.id.contactsSectionLabel);
        final LinearLayout contactsSectionSelected = view.findViewById(R.id.contactsSectionSelected);

        final ListView chatsList = view.findViewById(R.id.chatsList);
        // The adapter keeps a reference to chatroomListItems itself, so loadChatroomList and
        // filter change its contents and then call notifyDataSetChanged.
        chatListAdapter = new ForwardChatroomListAdapter(chatroomListItems);
        chatListAdapter.setCurrentFragment("Forward Chatroom");
        chatsList.setAdapter(chatListAdapter);
        chatsList.setFastScrollEnabled(true);
        chatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Drops taps after a navigation has started, and taps that arrive while the
                // activity is gone or finishing.
                if (isNextPageClicked == true) return;
                if (getActivity() == null) return;
                if (((MainActivity)getActivity()).isFinishing()) return;

                // A chatroom whose type is not "business" is confirmed with a dialog and then
                // returned as the destination; a "business" row opens the business department
                // screen instead.
                if (!chatroomListItems.get(position).getType().equals("business")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the dialog closes only through OK or Cancel.
                    builder.setCancelable(false);
                    // The count decides the wording; for example 3 messages to a chat named Team
                    // use the multiple-message string with 3 and "Team", and 1 message uses the
                    // single-message string.
                    if (forwardMessage.size() > 1) {
                        builder.setMessage(getString(R.string.forward_chatroom__dialog_msg_forward_multiple_msg, forwardMessage.size(), chatroomListItems.get(position).getName()));
                    } else {
                        builder.setMessage(getString(R.string.forward_chatroom__dialog_msg_forward_single_msg, forwardMessage.size(), chatroomListItems.get(position).getName()));
                    }
                    builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fragment may have been detached by the time OK is pressed, and
                            // there would then be no activity to call back.
                            if (getActivity() == null) {
                                return;
                            }

                            // Fields are read from chatroomListItems when OK is pressed, using the
                            // row position captured when the row was tapped.
                            Bundle bundle = new Bundle();
                            bundle.putString("chatroomID", chatroomListItems.get(position).getID());
                            bundle.putString("name", chatroomListItems.get(position).getName());
                            bundle.putByteArray("image", chatroomListItems.get(position).getImage());
                            bundle.putString("chatroomType", chatroomListItems.get(position).getType());
                            bundle.putString("defaultColor", chatroomListItems.get(position).getDefaultColor());
                            bundle.putBoolean("notification", chatroomListItems.get(position).isNotification());
                            bundle.putString("ringtone", chatroomListItems.get(position).getRingtone());
                            bundle.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                            bundle.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());
                            bundle.putBoolean("blocked", chatroomListItems.get(position).isBlocked());
                            bundle.putStringArrayList("forwardMessage", forwardMessage);

                            ((MainActivity) getActivity()).onFragmentCallBack("Forward Chatroom", bundle);
                        }
                    });
                    builder.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // The flag is set before calling callFragment so repeated taps can't open the
                    // next screen twice; it stays set until onViewCreated runs again.
                    isNextPageClicked = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("parentFragment", "Forward Chatroom");
                    bundle.putString("userUuid", chatroomListItems.get(position).getUserUuid());
                    bundle.putString("uuid", chatroomListItems.get(position).getUuid());
                    bundle.putString("name", chatroomListItems.get(position).getName());
                    bundle.putByteArray("image", chatroomListItems.get(position).getImage());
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
                    // The creation Date is carried as epoch milliseconds, since a Bundle stores it
                    // as a long.
                    bundle.putLong("createdDate", chatroomListItems.get(position).getCreatedDate().getTime());
                    bundle.putBoolean("followed", chatroomListItems.get(position).isFollowed());
                    bundle.putBoolean("pinned", chatroomListItems.get(position).isPinned());
                    bundle.putLong("pinnedTimestamp", chatroomListItems.get(position).getPinnedTimestamp());
                    bundle.putBoolean("blocked", chatroomListItems.get(position).isBlocked());
                    bundle.putStringArrayList("forwardMessage", forwardMessage);

                    ((MainActivity) getActivity()).callFragment("Forward Business Department Chatroom", bundle);
                }
            }
        });

        final IndexableListView contactsList = view.findViewById(R.id.contactsList);
        // Bound to contactList, which is refilled in place in the same way as the chatroom list.
        contactListAdapter = new ContactListAdapter(contactList, "ForwardChatroomFragment");
        contactsList.setAdapter(contactListAdapter);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (isNextPageClicked == true) return;

                if (getActivity() != null) {
                    // The flag is set before the lookup, so while a new chat is being prepared in
                    // the background a second tap is ignored.
                    isNextPageClicked = true;
                    // Looks for an existing chatroom owned by the current user whose id is the
                    // contact's username@host; both values go through escapeSql before being
                    // placed inside quoted literals.
                    String sql = ""
                            + "SELECT chatroom_id, chatroom_name, chatroom_image_path, chatroom_type, chatroom_default_color, chatroom_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_block FROM chatroom "
                            + "WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' "
                            + "AND chatroom_id = '" + escapeSql(contactList.get(position).getUsername()) + "@" + BuildConfig.host + "'";
                    Log.i(tag, sql);
                    ArrayList<ArrayList> results = db.freeStyleSelect(sql);
                    Log.i(tag, "results.size() = " + results.size());
                    // An existing row is mapped by its SELECT column order: 0 id, 1 name, 2 image
                    // path, 3 type, 4 colour, 5 notification, 6 ringtone, 7 pin, 8 pin timestamp,
                    // 9 block.
                    if (results.isEmpty() == false) {
                        Bundle bundle = new Bundle();
                        bundle.putString("chatroomID", results.get(0).get(0).toString());
                        bundle.putString("name", results.get(0).get(1).toString());
                        // A null or empty image path gives a null image instead of a file read.
                        if ((results.get(0).get(2) != null) && (results.get(0).get(2).toString().equals("") == false)) {
                            bundle.putByteArray("image", General.readImageFile(results.get(0).get(2).toString()));
                        } else {
                            bundle.putByteArray("image", null);
                        }
                        bundle.putString("chatroomType", results.get(0).get(3).toString());
                        // When no colour is stored, one is picked at random from the default_color
                        // array and written back with an UPDATE, so the chat shows the same colour
                        // next time; with 5 colours, nextInt(5) gives an index from 0 to 4.
                        if (results.get(0).get(4) != null) {
                            bundle.putString("defaultColor", results.get(0).get(4).toString());
                        } else {
                            // If an exception happens before putString, the bundle has no
                            // defaultColor; if it happens later, only the database update is
                            // skipped.
                            try {
                                String[] colorArray = getResources().getStringArray(R.array.default_color);
                                Random rand = new Random();
                                int randomNum = rand.nextInt(colorArray.length);
                                String defaultColor = colorArray[randomNum];
                                bundle.putString("defaultColor", defaultColor);
                                String query = "UPDATE chatroom "
                                        + "SET chatroom_default_color = '" + defaultColor + "' "
                                        + "WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' "
                                        + "AND chatroom_id = '" + escapeSql(results.get(0).get(0).toString()) + "'";
                                db.freeStyleQuery(query);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Flags are stored as "1" for true; any other text reads as false, and for
                        // pin and block a null column also reads as false.
                        if (results.get(0).get(5).toString().equals("1")) {
                            bundle.putBoolean("notification", true);
                        } else {
                            bundle.putBoolean("notification", false);
                        }
                        bundle.putString("ringtone", results.get(0).get(6).toString());
                        if (results.get(0).get(7) != null) {
                            if (results.get(0).get(7).toString().equals("1")) {
                                bundle.putBoolean("pinned", true);
                            } else {
                                bundle.putBoolean("pinned", false);
                            }
                        } else {
                            bundle.putBoolean("pinned", false);
                        }
                        if (results.get(0).get(8) != null) {
                            // The pin timestamp is parsed from its text form, and a null column
                            // becomes 0.
                            bundle.putLong("pinnedTimestamp", Long.valueOf(results.get(0).get(8).toString()));
                        } else {
                            bundle.putLong("pinnedTimestamp", 0);
                        }
                        if (results.get(0).get(9) != null) {
                            if (results.get(0).get(9).toString().equals("1")) {
                                bundle.putBoolean("blocked", true);
                            } else {
                                bundle.putBoolean("blocked", false);
                            }
                        } else {
                            bundle.putBoolean("blocked", false);
                        }
                        bundle.putStringArrayList("forwardMessage", forwardMessage);

                        ((MainActivity) getActivity()).onFragmentCallBack("Forward Chatroom", bundle);
                    } else {
                        // No chatroom exists yet, so a new private chat is described from the
                        // contact; the vCard (used for the avatar) is fetched over the XMPP
                        // connection in doInBackground so the network call stays off the UI
                        // thread.
                        AsyncTask task = new AsyncTask<Void, Void, Void>() {
                            VCard vCard = null;
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    VCardManager vManager = VCardManager.getInstanceFor(application.mConnection);
                                    EntityBareJid contactBareJid = JidCreate.entityBareFrom(contactList.get(position).getUsername() + "@" + BuildConfig.host);
                                    // Any failure, such as no connection or no vCard, is printed
                                    // and leaves vCard null, which later gives a null image.
                                    vCard = vManager.loadVCard(contactBareJid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The bundle is built and the activity is called on the UI thread;
                                // if the fragment is already detached, nothing is sent.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The chatroom_default_color string is the fallback
                                            // when picking a random colour from the array throws.
                                            String defaultColor = getResources().getString(R.string.chatroom_default_color);
                                            try {
                                                String[] colorArray = getResources().getStringArray(R.array.default_color);
                                                Random rand = new Random();
                                                int randomNum = rand.nextInt(colorArray.length);
                                                defaultColor = colorArray[randomNum];
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            Bundle bundle = new Bundle();
                                            bundle.putString("chatroomID", contactList.get(position).getUsername() + "@" + BuildConfig.host);
                                            bundle.putString("name", contactList.get(position).getName());
                                            if (vCard != null) {
                                                bundle.putByteArray("image", vCard.getAvatar());
                                            } else {
                                                bundle.putByteArray("image", null);
                                            }

                                            // Choosing your own username gives the "self private"
                                            // type; any other contact gives "private".
                                            if (contactList.get(position).getUsername().equals(application.getUsername())) {
                                                bundle.putString("chatroomType", "self private");
                                            } else {
                                                bundle.putString("chatroomType", "private");
                                            }

                                            bundle.putString("defaultColor", defaultColor);
                                            // A new chat starts with notifications on, the
                                            // application's notification sound, no pin and a pin
                                            // timestamp of 0.
                                            bundle.putBoolean("notification", true);
                                            bundle.putString("ringtone", application.getNotificationSound());
                                            bundle.putBoolean("pinned", false);
                                            bundle.putLong("pinnedTimestamp", 0);
                                            // The contact counts as blocked when at least one
                                            // blockeduser row has its username as blocked_number.
                                            if (db.dbCountRecords("blockeduser", "blocked_number = '" + escapeSql(contactList.get(position).getUsername()) + "'") > 0) {
                                                bundle.putBoolean("blocked", true);
                                            } else {
                                                bundle.putBoolean("blocked", false);
                                            }
                                            bundle.putStringArrayList("forwardMessage", forwardMessage);

                                            ((MainActivity) getActivity()).onFragmentCallBack("Forward Chatroom", bundle);
                                        }
                                    });
                                }
                                return null;
                            }
                        };
                        task.execute();
                    }
                }
            }
        });

        // Restores the tab stored in wallSection, showing that tab's list and selection bar and
        // hiding the other's.
        if (wallSection.equals(CHATS)) {
            chatsSectionSelected.setVisibility(View.VISIBLE);
            contactsSectionSelected.setVisibility(View.GONE);
            chatsList.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
        } else {
            chatsSectionSelected.setVisibility(View.GONE);
            contactsSectionSelected.setVisibility(View.VISIBLE);
            chatsList.setVisibility(View.GONE);
            contactsList.setVisibility(View.VISIBLE);
        }

        chatsSectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already shown does nothing.
                if (wallSection.equals(CHATS)) return;

                chatsSectionSelected.setVisibility(View.VISIBLE);
                contactsSectionSelected.setVisibility(View.GONE);
                wallSection = CHATS;
                chatsList.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);

                // While searching, the query is re-applied so the newly shown list matches the
                // search box.
                if (isSearching == true) {
                    filter(searchText);
                }
            }
        });

        contactsSectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the Chats button, for the Contacts tab.
                if (wallSection.equals(CONTACTS)) return;

                chatsSectionSelected.setVisibility(View.GONE);
                contactsSectionSelected.setVisibility(View.VISIBLE);
                wallSection = CONTACTS;
                chatsList.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);

                if (isSearching == true) {
                    filter(searchText);
                }
            }
        });

        TelephonyManager telephonyManager = (TelephonyManager)this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The lookup runs only while either value is empty, so values found earlier are kept when
        // the view is rebuilt.
        if (countryCode.equals("") || countryPhoneCode.equals("")) {
            countryCode = telephonyManager.getSimCountryIso();
            // Falls back to the default locale's country when the SIM gives a null or empty ISO
            // code.
            if (countryCode == null || countryCode.length() == 0) {
                countryCode = Locale.getDefault().getCountry();
            }
            readCountryLanguage(0);
        }

        // Loads only when the shown list is empty, so returning to this view keeps the existing
        // rows; a filter that matched nothing also leaves it empty and causes a reload here.
        if (chatroomListItems.size() == 0) {
            loadChatroomList();
        }

        if (contactList.size() == 0) {
            // Both lists are cleared before copying so the full copy can't keep contacts from an
            // earlier fill.
            contactList.clear();
            tempContactList.clear();

            contactList.addAll(application.getContactList());
            // Sorts by name ignoring case and breaks ties with a case-sensitive compare; "anna"
            // and "Anna" tie first, then "Anna" sorts ahead because 'A' (65) is below 'a' (97).
            Collections.sort(contactList, new Comparator<Contact>() {
                public int compare(Contact one, Contact other) {
                    int result = String.CASE_INSENSITIVE_ORDER.compare(one.getName(), other.getName());
                    if (result == 0) {
                        result = compareName(one, other);
                    }
                    return result;
                }

                public int compareName(Contact one, Contact other) {
                    return one.getName().compareTo(other.getName());
                }
            });
            // The full copy is taken after sorting so filter results keep alphabetical order.
            tempContactList.addAll(contactList);
            contactListAdapter.notifyDataSetChanged();
        }

        // Closes any loading dialog the activity showed while this screen was opening.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
        // Cleared here so the lists take taps again once this view is shown.
        isNextPageClicked = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");

        inflater.inflate(R.menu.fragment_forward_chatroom, menu);

        // The search item's action view is the SearchView, set up with the activity's searchable
        // configuration.
        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        // Swaps the SearchView's built-in search button image for the app's own icon.
        ImageView searchImage = searchView.findViewById(R.id.search_button);
        searchImage.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is stored so a later tab switch can apply the same query.
                searchText = newText;
                filter(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search box turns on isSearching and clears the stored text; closing
                // does the same in reverse.
                isSearching = true;

                selectionBtnRow.setVisibility(View.VISIBLE);
                searchText = "";
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;

                selectionBtnRow.setVisibility(View.VISIBLE);
                searchText = "";
                // Returning false lets SearchView carry out its default close behaviour.
                return false;
            }
        });

        // Clears focus so the search box doesn't take input focus as soon as the menu is built.
        searchView.clearFocus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the selection and leaves all handling to the superclass.
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds both chatroom lists from the database for the current user, skipping "business"
     * rows in the query, and shows newest chats first.
     */
    public void loadChatroomList() {
        Log.i(tag, "loadChatroomList()");
        // Both lists are cleared first, so a reload drops any earlier rows and any active filter.
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        HashMap<String, String> map = new HashMap<String, String>();

        String sql = ""
                + "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_unread, chatroom_type, chatroom_default_color, chatroom_last_msg, chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, chatroom_last_msg_timestamp, chatroom_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_block FROM chatroom WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_type != 'business' ORDER BY chatroom_last_msg_timestamp DESC";
        Log.i(tag, sql);
        ArrayList<ArrayList> chatroomResults = db.freeStyleSelect(sql);
        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());
        if (chatroomResults.isEmpty() == false) {
            // Each row is parsed inside its own try, so a row that fails to parse is printed and
            // skipped while the other rows still load.
            for (int i = 0; i < chatroomResults.size(); i++) {
                try {
                    Log.i(tag, i + ") " + chatroomResults.get(i));
                    Chatroom chatroom = new Chatroom();
                    // Columns follow the SELECT order, from 0 (the row id) to 15 (the block flag).
                    chatroom.setRowID(Long.valueOf(chatroomResults.get(i).get(0).toString()));
                    chatroom.setID(chatroomResults.get(i).get(1).toString());
                    chatroom.setName(chatroomResults.get(i).get(2).toString());
                    if (chatroomResults.get(i).get(3) != null) {
                        if (chatroomResults.get(i).get(3).toString().equals("") == false) {
                            chatroom.setImage(General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                    chatroom.setBelongID(application.getUsername());
                    // Unread count, type, colour, last message fields and ringtone are read with
                    // toString, and the two numeric columns are parsed from text.
                    chatroom.setUnread(Integer.valueOf(chatroomResults.get(i).get(4).toString()));
                    chatroom.setType(chatroomResults.get(i).get(5).toString());
                    chatroom.setDefaultColor(chatroomResults.get(i).get(6).toString());
                    chatroom.setLastMessage(chatroomResults.get(i).get(7).toString());
                    chatroom.setLastMessageSenderID(chatroomResults.get(i).get(8).toString());
                    chatroom.setLastMessageSenderName(chatroomResults.get(i).get(9).toString());
                    chatroom.setLastMessageTimestamp(Long.valueOf(chatroomResults.get(i).get(10).toString()));
                    if (chatroomResults.get(i).get(11).toString().equals("1")) {
                        chatroom.setNotification(true);
                    } else {
                        chatroom.setNotification(false);
                    }
                    chatroom.setRingtone(chatroomResults.get(i).get(12).toString());
                    // Pin and block accept only "1" as true, and a null pin timestamp becomes 0.
                    if (chatroomResults.get(i).get(13) != null) {
                        if (chatroomResults.get(i).get(13).toString().equals("1")) {
                            chatroom.setPinned(true);
                        } else {
                            chatroom.setPinned(false);
                        }
                    } else {
                        chatroom.setPinned(false);
                    }
                    if (chatroomResults.get(i).get(14) != null) {
                        chatroom.setPinnedTimestamp(Long.valueOf(chatroomResults.get(i).get(14).toString()));
                    } else {
                        chatroom.setPinnedTimestamp(0L);
                    }
                    if (chatroomResults.get(i).get(15) != null) {
                        if (chatroomResults.get(i).get(15).toString().equals("1")) {
                            chatroom.setBlocked(true);
                        } else {
                            chatroom.setBlocked(false);
                        }
                    } else {
                        chatroom.setBlocked(false);
                    }
                    tempChatroomListItems.add(chatroom);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorts newest first again in Java; for timestamps 200 and 100, compare returns -1, so 200
        // comes first. Collections.sort is stable, so equal timestamps keep the query's order.
        Collections.sort(tempChatroomListItems, new Comparator<Chatroom>() {
            public int compare(Chatroom one, Chatroom other) {
                return compareLastMessageTimestamp(one, other);
            }

            private int compareLastMessageTimestamp(Chatroom one, Chatroom other) {
                long oneTimestamp = one.getLastMessageTimestamp();
                long otherTimestamp = other.getLastMessageTimestamp();
                if (oneTimestamp > otherTimestamp) {
                    return -1;
                } else if (oneTimestamp == otherTimestamp) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // The shown list is refilled from the sorted full copy, so no search filter is active
        // after a load.
        chatroomListItems.addAll(tempChatroomListItems);
        // The adapter is null if this runs before onViewCreated, and the rows are then shown once
        // the adapter is created.
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

    /**
     * Reads the bundled country XML asset and, for type 0, sets countryPhoneCode from the
     * phone_code attribute of the child whose country_code matches countryCode, ignoring case; any
     * other type changes nothing.
     */
    private void readCountryLanguage(int type) {
        Log.i(tag, "readCountryLanguage()");
        try {
            AssetManager assetManager = getActivity().getAssets();
            InputStream inputStream = assetManager.open("language/lang_world_country.xml");
            // The whole asset is read into one buffer sized by available() and decoded with the
            // platform default charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String xmlContent = new String(buffer);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlContent);

            NodeList nodeList = doc.getElementsByTagName("language");
            // Only the first "language" element is searched.
            Node node = nodeList.item(0);
            NodeList childNode = node.getChildNodes();
            for (int i = 0; i < childNode.getLength(); i++) {
                // Text and whitespace nodes between elements are skipped, because only elements
                // have attributes.
                if ((childNode.item(i).getNodeType() == Node.ELEMENT_NODE) == false) {
                    continue;
                }
                Element nodeContent = (Element)childNode.item(i);
                if (type ==  0) {
                    if (nodeContent.getAttribute("country_code") != null &&
                            nodeContent.getAttribute("country_code").equals("") == false &&
                            countryCode.toUpperCase().equals(nodeContent.getAttribute("country_code").toUpperCase())) {
                        // Every matching child overwrites the value, so the last match in the file
                        // wins; with no match, the earlier value stays.
                        countryPhoneCode = nodeContent.getAttribute("phone_code");
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; it is printed and countryPhoneCode keeps whatever it
            // held before.
            e.printStackTrace();
        }
    }

    /**
     * Narrows only the list of the current tab, leaving the other tab's list as it was.
     */
    public void filter(String text) {
        // The query and the names are both lowercased with the default locale, so matching ignores
        // case; "ab" matches "Lab Team".
        text = text.toLowerCase(Locale.getDefault());
        if (wallSection.equals(CHATS)) {
            chatroomListItems.clear();
            // An empty query restores the full list; otherwise, names that contain the query
            // anywhere are kept, in their stored order.
            if (text.length() == 0) {
                chatroomListItems.addAll(tempChatroomListItems);
            } else {
                for (int i = 0; i < tempChatroomListItems.size(); i++) {
                    if (tempChatroomListItems.get(i).getName().toLowerCase(Locale.getDefault()).contains(text)) {
                        chatroomListItems.add(tempChatroomListItems.get(i));
                    }
                }
            }
            chatListAdapter.notifyDataSetChanged();
        } else {
            contactList.clear();
            if (text.length() == 0) {
                contactList.addAll(tempContactList);
            } else {
                for (int i = 0; i < tempContactList.size(); i++) {
                    if (tempContactList.get(i).getName().toLowerCase(Locale.getDefault()).contains(text)) {
                        contactList.add(tempContactList.get(i));
                    }
                }
            }
            contactListAdapter.notifyDataSetChanged();
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // A null value returns null, and any other value comes back with each ' turned into ''.
        return value == null ? null : value.replace("'", "''");
    }
}
