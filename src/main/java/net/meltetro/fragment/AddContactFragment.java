/*
 * Shows the user's contacts in a searchable list, opens a chat when a contact that is not blocked
 * is tapped, and offers unblocking from a long-press menu plus an invite footer row. onCreate
 * reads the arguments, onCreateView sets up the host MainActivity's action bar and drawer, and
 * onViewCreated resolves the country code, builds the list and, on first display, copies the
 * application's contacts in and calls loadContactList. loadContactList attaches avatars from
 * stored files or, in the background, from XMPP vCards, then sorts the list and copies it into
 * tempContactList, which filter uses as its source. contactList is the adapter's backing list, so
 * every change to it is followed by notifyDataSetChanged.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.ContactListAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddContactFragment extends Fragment {

    /**
     * Set in onCreate; the cast requires the app's Application class to be XunApplication.
     */
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    public SearchView searchView;

    private ListView contactListView;
    public ContactListAdapter adapter;
    /**
     * Handed to ContactListAdapter in onViewCreated, so this list is what the ListView shows;
     * search results replace its contents in place.
     */
    public ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Filled at the end of loadContactList with the sorted contacts; filter rebuilds contactList
     * from it, so it holds the unfiltered set.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<Contact>();

    public String parentFragment = "";

    public String countryCode = "";
    /**
     * Starts empty; onViewCreated fills it from the bundled country asset by matching countryCode.
     */
    public String countryPhoneCode = "";
    public String searchText = "";
    public boolean isSearching = false;
    /**
     * Set true just before leaving for another screen so that further taps on rows or the footer
     * are ignored; reset to false in onViewCreated.
     */
    public boolean isNextPageClicked = false;
    public boolean isFirstTimeLoad = false;
    /**
     * Raised while an unblock request is in flight and lowered in handleWebserviceCallBack.
     */
    public boolean isProcessing = false;

    /**
     * Item id of the only entry this fragment adds to the context menu.
     */
    private int menuUnblockID = Menu.FIRST;

    private String tag = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        application = (XunApplication)getActivity().getApplication();

        if(getArguments() != null) {
            Bundle bundle = getArguments();

            // A missing "parentFragment" key leaves the field as an empty string, never null.
            if(bundle.getString("parentFragment") != null)
                parentFragment = bundle.getString("parentFragment");
            else
                parentFragment = "";

            isFirstTimeLoad = bundle.getBoolean("isFirstTimeLoad", false);
        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);

        // The casts below assume the host activity is MainActivity; the drawer is locked closed
        // while this screen is shown.
        application.setCurrentViewFragment("Add Contact");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_contact_action_bar_title_new_chat);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        countryCode = application.getCountryCode();

        TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(getActivity().getApplicationContext().TELEPHONY_SERVICE);

        // Fallback order for the ISO country code: the application's stored value, then the SIM's
        // country, then the default locale's country. The phone code is then looked up for
        // whichever value was chosen.
        if(countryCode.equals("") || countryPhoneCode.equals("")) {

            if(countryCode.equals(""))
                countryCode = tManager.getSimCountryIso();

            if(countryCode == null || countryCode.length() == 0)
                countryCode = Locale.getDefault().getCountry();

            // Type 0 is the only lookup readCountryLanguage performs.
            readCountryLanguage(0);
        }


        contactListView = view.findViewById(R.id.contactList);

        final View footerView = (LayoutInflater.from(getActivity())).inflate(
                R.layout.footer_add_contact, null);

        LinearLayout inviteContactRow = (LinearLayout)footerView
                .findViewById(R.id.invite_contact_row);
        TextView inviteContactText = (TextView)footerView
                .findViewById(R.id.invite_contact_text);

        // The footer row opens the invite screen unless a navigation is already under way.
        inviteContactRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNextPageClicked)
                    return;

                if(getActivity() != null) {
                    goToInviteFriendFragment();
                }
            }
        });

        // The blank padding view is added before the invite footer, and the invite footer is added
        // with isSelectable false so the list does not treat it as a selectable item; its own
        // click listener handles taps.
        View padding = new View(getContext());
        contactListView.addFooterView(padding);
        contactListView.addFooterView(footerView, null, false);

        adapter = new ContactListAdapter(contactList, "AddContactFragment");
        contactListView.setAdapter(adapter);

        // Long-pressing a row leads to onCreateContextMenu and onContextItemSelected below.
        registerForContextMenu(contactListView);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(isNextPageClicked)
                    return;

                // No header views are added, so the click position is used directly as an index
                // into contactList; the username goes through escapeSql before being put in the
                // query.
                String query = "SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(position).getUsername()) + "'";

                ArrayList<ArrayList> blockedResult = DatabaseHelper.freeStyleSelect(query);

                // A blocked contact's row simply does nothing on tap; unblocking is offered
                // through the long-press menu.
                if(!blockedResult.isEmpty()) {
                    return;
                }

                if (getActivity() != null) {
                    // Set before navigating so a quick second tap cannot open the chat twice; the
                    // chat id is the username joined to BuildConfig.host with "@".
                    isNextPageClicked = true;

                    ((MainActivity) getActivity()).toChatActivityFromAddContact(contactList.get(position).getUsername() + "@" + BuildConfig.host);
                }
            }
        });

        // The list is loaded only when it is empty, so a view recreated on a fragment instance
        // that already holds contacts keeps its current list.
        if(contactList.size() == 0) {
            contactList.addAll(application.getContactList());
            loadContactList();
        }

        // Re-enables taps each time the view is created again, for example after returning from
        // the chat or invite screen.
        isNextPageClicked = false;
    }

    public void goToInviteFriendFragment() {

        // Navigates only when READ_CONTACTS is already granted; otherwise it only asks for the
        // permission with request code 2 and does not navigate in this call.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isNextPageClicked = true;
            ((MainActivity) getActivity()).callFragment("Invite Friend", null);
        }
        else {
            // Requests for permissions if not granted
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 2);
        }
    }


    /**
     * Loads the bundled country XML, takes the first "language" element and scans its child
     * elements; for type 0 it sets countryPhoneCode to the phone_code of every child whose
     * country_code matches countryCode ignoring case, so the last match wins. Example: SIM code
     * "my" is upper-cased to "MY" and compared with each child's "MY", "SG" and so on. An
     * IOException is only printed and leaves countryPhoneCode as it was.
     */
    private void readCountryLanguage(int type) {
        Log.i(tag, "readCountryLanguage()");
        //type == 0 : find country phone code

        XMLParser parser;
        Document doc;
        NodeList nl;
        Element element;

        try {

            parser = new XMLParser();

            InputStream is = getActivity().getAssets().open("language/lang_world_country.xml");
            // The buffer is sized from available() and filled with a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decoded with the platform's default charset.
            String xmlString = new String(buffer);
            doc = parser.getDomElement(xmlString);
            nl = doc.getElementsByTagName("language");
            Element langInstance = (Element) nl.item(0);

            NodeList languageList = langInstance.getChildNodes();

            for (int j = 0; j < languageList.getLength(); j++) {
                Node nlst = languageList.item(j);

                // Text and whitespace nodes between elements are skipped; only element children
                // carry the attributes.
                if (nlst.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) languageList.item(j);

                    if (type == 0) {

                        if (element.getAttribute("country_code") != null
                                && !element.getAttribute("country_code").equals("")) {

                            if (countryCode.toUpperCase().equals(
                                    element.getAttribute("country_code").toUpperCase())) {

                                countryPhoneCode = element.getAttribute("phone_code");
                            }
                        }

                    }
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring match on the contact name, rebuilding contactList from
     * tempContactList. An empty query restores every contact; for example "an" keeps both "Daniel"
     * and "ANNA".
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        contactList.clear();
        if (charText.length() == 0) {
            contactList.addAll(tempContactList);
        }
        else
        {
            for (int i = 0; i < tempContactList.size(); i++)
            {
                if (tempContactList.get(i).getName().toLowerCase().contains(charText))
                {
                    contactList.add(tempContactList.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_add_contact, menu);

        MenuItem menuItemSearch = menu.findItem(R.id.search);
        MenuItem menuItemRefresh = menu.findItem(R.id.refresh);

        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");
        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.search_icon);
        // Typing filters the list on each change; submitting is left to SearchView's default
        // handling by returning false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            //change the list dynamically
            public boolean onQueryTextChange(String newText) {
                // searchText tracks the live query while isSearching tracks whether the search box
                // is open; both are reset when the box opens or closes.
                searchText = newText;
                filter(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSearching = true;
                searchText = "";
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchText = "";
                // Returning false lets SearchView carry out its default close behaviour.
                return false;
            }
        });

        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        // The loading dialog is shown whether or not a fetch is already running; a new fetch is
        // started only when the application is not already processing contacts, and the list is
        // emptied first so stale rows disappear. loadContactList dismisses the dialog.
        if(item.getItemId() == R.id.refresh) {

            if(getActivity() != null) {
                application.setCurrentActivity((MainActivity)getActivity());
                ((MainActivity) getActivity()).displayLoadingDialog(getString(R.string.all_dialog_loading_processing));

                if(!application.isContactProcessing()) {
                    application.setContactProcessing(true);
                    contactList.clear();
                    adapter.notifyDataSetChanged();
                    ((MainActivity)getActivity()).contentObserver.fetchContactList("Refresh Contact List");
                }
            }
            // Returning true marks the refresh item as handled so it is not passed on.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every (image, phone_number) row of contactlist and matches each row to contacts whose
     * username equals the phone number. A stored image path is read from disk; an empty path
     * starts a background vCard lookup. Sorting, copying into tempContactList and dismissing the
     * dialog then happen immediately, before any background lookups finish.
     */
    public void loadContactList() {
        Log.i(tag, "loadContactList");

        if(getActivity() != null) {

            //read from db
            ArrayList<ArrayList> usernameWithImage = DatabaseHelper.freeStyleSelect("SELECT image, phone_number FROM contactlist");

            if (!usernameWithImage.isEmpty()) {

                Log.i(tag, "usernameWithImage = " + usernameWithImage.toString());

                //set image to contact list
                for (int i = 0; i < usernameWithImage.size(); i++) {

                    for(int j = 0; j < contactList.size(); j++) {
                        //compare username to check from db that user has image or not

                        if (usernameWithImage.get(i).get(1).equals(contactList.get(j).getUsername())) {

                            // The image column counts as empty both when it is null and when it
                            // holds the text "null".
                            if (usernameWithImage.get(i).get(0) != null && !usernameWithImage.get(i).get(0).equals("null")){
                                //user has image

                                Log.i(tag, "db has image");
                                //get image from path
                                byte[] image = General.readImageFile(usernameWithImage.get(i).get(0).toString());

                                // A stored path whose file cannot be read leaves the contact
                                // without an image.
                                if (image == null) {
                                    contactList.get(j).setImage(null);
                                    contactList.get(j).setHasImage(false);
                                }
                                else {
                                    contactList.get(j).setImage(image);
                                    contactList.get(j).setHasImage(true);
                                }
                                Log.i(tag, "Load from storage");
                            }
                            else {
                                //user don't have image, then use VCard to get the image
                                final Contact contact = contactList.get(j);
                                // One AsyncTask is started per contact without a stored image. It
                                // captures the Contact object itself, so its later update reaches
                                // that contact after sorting, and the same object is also held in
                                // tempContactList.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        VCard vc = null;
                                        // Any failure, such as no XMPP connection or a lookup
                                        // error, is only printed and leaves vc null, which leads
                                        // to the no-image branch.
                                        try {
                                            VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                                            EntityBareJid jid = JidCreate.entityBareFrom(contact.getUsername() + "@" + BuildConfig.host);
                                            vc = vCardManager.loadVCard(jid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (vc != null) {
                                            final byte[] image = vc.getAvatar();

                                            if (image != null) {
                                                //get img from server
                                                MainActivity activity = (MainActivity) getActivity();
                                                // The contact and adapter are updated on the UI
                                                // thread; if the fragment is already detached, the
                                                // UI update is skipped but the file and database row
                                                // are still written.
                                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        contact.setImage(image);
                                                        contact.setHasImage(true);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });

                                                //save to storage
                                                String userZID = contact.getUsername();
                                                // The avatar is written under the contact's
                                                // username, and its path is saved so the next load
                                                // reads it from disk instead of from the server.
                                                File imagePath = General.writeImageFile(application.getApplicationContext(), userZID, image);

                                                //save path to db
                                                DatabaseHelper.freeStyleQuery("UPDATE contactlist SET image = '" + escapeSql(imagePath) + "' WHERE phone_number = '" + escapeSql(contact.getUsername().toString()) + "'");

                                            }

                                        } else {
                                            // there is no image to show
                                            contact.setImage(null);
                                            contact.setHasImage(false);
                                        }
                                        return null;
                                    }
                                }.execute();
                                Log.i(tag, "Load from VCard");
                                contactList.set(j, contact);
                            }
                        }
                    }
                }
            }
        }

        //sorting here
        Collections.sort(contactList, new Comparator<Contact>() {
            public int compare(Contact cc1, Contact cc2) {

                int value = String.CASE_INSENSITIVE_ORDER.compare(cc1.getName(), cc2.getName());

                if (value == 0) {
                    return compareName(cc1, cc2);
                }
                return value;
            }

            public int compareName(Contact c, Contact c2) {
                return c.getName().compareTo(c2.getName());
            }
        });

        // Appended, not replaced: whatever tempContactList already holds stays in front of the new
        // copy.
        tempContactList.addAll(contactList);

        adapter.notifyDataSetChanged();

        // Closes the loading dialog opened by refresh, if there is one.
        if(getActivity() != null)
            ((MainActivity)getActivity()).dismissLoadingDialog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The header count is zero here, so the menu position is the contactList index.
        int contactPosition = info.position - contactListView.getHeaderViewsCount();

        String query = "SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(contactPosition).getUsername()) + "'";

        ArrayList<ArrayList> blockedResult = DatabaseHelper.freeStyleSelect(query);

        // Only blocked contacts get a menu item, so long-pressing any other contact shows no
        // entries.
        if(!blockedResult.isEmpty()) {
            menu.add(0, menuUnblockID, 0, getString(R.string.add_contact_menu_item_unblock_contact, contactList.get(contactPosition).getUsername()));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int contactPosition = info.position - contactListView.getHeaderViewsCount();

        // When online, the block is removed locally first: the blockeduser row is deleted and the
        // current user's chatroom with that contact's JID is marked unblocked. A POST to
        // /xun/user/unblock then sends both phone numbers as JSON, and the bundle carries
        // block_mobile through to handleWebserviceCallBack.
        if(item.getItemId() == menuUnblockID) {
            //check network connection
            if(!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
            }
            else {
                // Lowered again in handleWebserviceCallBack.
                isProcessing = true;
                String query = "DELETE FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(contactPosition).getUsername()) + "'";
                DatabaseHelper.freeStyleQuery(query);

                query = "UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_id = '" + escapeSql(contactList.get(contactPosition).getUsername()) + "@" + BuildConfig.host + "'";
                DatabaseHelper.freeStyleQuery(query);

                adapter.notifyDataSetChanged();

                //request API
                Bundle bundle = new Bundle();

                bundle.putString("block_mobile", contactList.get(contactPosition).getUsername());

                JsonObject jObj = new JsonObject();
                jObj.addProperty("mobile", application.getUsername());
                jObj.addProperty("block_mobile", contactList.get(contactPosition).getUsername());

                Gson gson = new Gson();

                ((MainActivity) getActivity()).callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, gson.toJson(jObj), bundle);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Receives the result of callWebservice; the response data is fetched but not used, and for
     * every action, unblock included, it only clears isProcessing.
     */
    public void handleWebserviceCallBack(String action, CurlResponse response, Bundle data) {

        response.getData();

        boolean isUnblock = (action.equals("/xun/user/unblock")) ? true : false;

        //process for unblock user
        if(isUnblock) {
            //do nothing
        }
        
        isProcessing = false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(Object value) {
        // String.valueOf turns null into the text "null"; for example O'Neil becomes O''Neil, so
        // the value stays a single literal inside the quoted SQL.
        return String.valueOf(value).replace("'", "''");
    }
}
