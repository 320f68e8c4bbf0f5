/*
 * Shows the user's registered contacts from the local database, sorted by name, and blocks the one
 * the user taps. A tap checks the blockeduser table, then records the block locally, marks the
 * matching chatroom as blocked and posts the block to the server. The server's reply comes back
 * through handleWebserviceCallBack, which forwards the blocked number to MainActivity. The
 * isProcessing guard, the blocked flag and numberToBlock carry state from the tap handler to the
 * callback. Android calls the lifecycle methods in order: onCreate reads the arguments,
 * onCreateView sets up the action bar, and onViewCreated resolves the country, wires the list and
 * loads contacts.
 */
package net.meltetro.fragment;

import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.ContactListAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddBlockContactFragment extends Fragment {
    /**
     * Taken from the runtime class name, so every Log.i call in this fragment is tagged
     * "AddBlockContactFragment".
     */
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db;
    private XunApplication application;

    public SearchView searchView;
    public String searchText = "";

    ListView blockContactListView;

    /**
     * The adapter is built on this same list object, so fetchContacts clears and refills it in
     * place rather than replacing it.
     */
    public ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Holds a copy of contactList, refilled after each sort in fetchContacts.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<Contact>();
    public ContactListAdapter adapter;

    public String parentFragment = "";
    public String countryCode = "";
    public String countryPhoneCode = "";

    public boolean isNextPageClicked = false;
    public boolean isFirstTimeLoad = false;
    public boolean isSearching = false;
    /**
     * Set when a tap starts handling a block; onItemClick ignores further taps while it is true.
     */
    public boolean isProcessing = false;

    private NetworkConnection networkConnection;

    public String chatroomID="",phoneNo="",name="",chatroomType="",defaultColor="",ringtone="";
    public byte[] image = null;
    /**
     * blocked is scratch state for onItemClick: it turns true when the tapped number is already in
     * blockeduser, which also ends the scan loop.
     */
    public boolean notification = true,pinned = false,blocked = false;
    public long pinnedTimestamp = 0;

    public Calendar todayCal = null;
    public long systemTime = 0;
    public Date systemDate = null;
    /**
     * Keeps the number from the last tap so that handleWebserviceCallBack can report it once the
     * server replies.
     */
    String numberToBlock;

    // constructor
    public AddBlockContactFragment() {
        // Required empty public constructor
        db = DatabaseHelper.getInstance();
        // Both singletons are fetched here, so they are ready before any lifecycle method runs.
        networkConnection = NetworkConnection.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onCreateView and onViewCreated both use application, so this cast must happen first; the
        // fragment lifecycle guarantees that order.
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // getString gives null for a missing key, so parentFragment is kept as "" rather than
            // null.
            if (bundle.getString("parentFragment") != null)
                parentFragment = bundle.getString("parentFragment");
            else
                parentFragment = "";

            // Defaults to false when the key is absent.
            isFirstTimeLoad = bundle.getBoolean("isFirstTimeLoad", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_block_contact, container, false);
        // Tells the application which screen is in front.
        application.setCurrentViewFragment("Add Block Contact");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_block_contact_action_bar_title_all_contacts);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo(); // hide receiver info that inside user action bar
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // force this fragment background to transparent
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        // get current country code, falling back to the SIM card
        countryCode = application.getCountryCode();

        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE);
        // countryPhoneCode starts empty and is set only by readCountryLanguage; the SIM/locale
        // lookup below runs only when no country code is configured.
        if (countryCode.equals("")) {
            // Used only when the application has no country code; if the SIM gives none, the
            // default locale's country is used, for example "US".
            countryCode = manager.getSimCountryIso();
            if (countryCode == null || countryCode.length() == 0) {
                countryCode = Locale.getDefault().getCountry();
            }
        }
        if (countryPhoneCode.equals("")) {
            // Mode 0 looks up the dialling code for countryCode in the bundled country XML.
            readCountryLanguage(0);
        }

        blockContactListView = view.findViewById(R.id.contactToBlockList);
        // The adapter receives contactList itself, so fetchContacts only needs
        // notifyDataSetChanged to refresh the rows.
        adapter = new ContactListAdapter(contactList, "AddBlockContactFragment");
        blockContactListView.setAdapter(adapter);

        // set OnItemClickListener to block a number
        blockContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                // Drops taps that arrive while an earlier tap is still being handled.
                if (isProcessing)
                    return;

                if(getActivity() != null) {
                    // When offline, only the network error is shown; nothing is written to the
                    // database.
                    if (!networkConnection.checkConnection())
                        ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
                    else {
                        isProcessing = true;
                        // Each row comes back as a list of columns; column 0 is blocked_number.
                        ArrayList<ArrayList> blockedUserResult = db.freeStyleSelect("SELECT blocked_number FROM blockeduser");
                        if (!blockedUserResult.isEmpty()) {
                            int i = 0;
                            int blockedSize = blockedUserResult.size();
                            // A do-while is safe here because the list was checked to be
                            // non-empty. It stops at the first match or the end: with rows "111"
                            // and "222" and a tap on "222", i=0 misses and i=1 sets blocked.
                            do {
                                String blockedNumber = blockedUserResult.get(i).get(0).toString();
                                if (blockedNumber.equals(contactList.get(position).getUsername())) {
                                    blocked = true;
                                    view.setOnClickListener(null);
                                }

                                i++;
                            }while((i < blockedSize) && (!blocked));

                        }

                        if(!blocked) {

                            // get number to block and current timestamp
                            numberToBlock = contactList.get(position).getUsername();
                            // Seconds since the epoch; for example, 1700000000123 ms becomes
                            // 1700000000.
                            long timestamp=System.currentTimeMillis()/1000;

                            // block the number(ADD into blockeduser)
                            BlockedUser userInfo = new BlockedUser();
                            userInfo.setBlockedContactNumber(numberToBlock);
                            userInfo.setBlockedTimestamp(timestamp);
                            DatabaseHelper.addBlockedUser(userInfo);

                            // update chatroom block status
                            String updateQuery = "UPDATE chatroom SET chatroom_block = 1";
                            // sqlEscapeString quotes and escapes each value before it is joined
                            // into the SQL; the chatroom id is the number plus "@" plus the build
                            // host.
                            updateQuery += " WHERE chatroom_belong_id = " + DatabaseUtils.sqlEscapeString(application.getUsername());
                            updateQuery += " AND chatroom_id = " + DatabaseUtils.sqlEscapeString(numberToBlock + "@" + BuildConfig.host);
                            db.freeStyleQuery(updateQuery);

                            // block the number in the server
                            JsonObject params = new JsonObject();
                            params.addProperty("mobile", application.getUsername());
                            // Removes any "@host" suffix so the server receives the bare mobile
                            // number; a plain number passes through unchanged.
                            params.addProperty("block_mobile", numberToBlock.replace("@" + BuildConfig.host,""));
                            Gson gson = new Gson();
                            String JsonParam = gson.toJson(params);
                            ((MainActivity) getActivity()).callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, JsonParam, null);
                        }

                        // On the already-blocked path nothing was written, so the guard and the
                        // flag are cleared and the next tap can proceed.
                        if(blocked){
                            isProcessing = false;
                            blocked = false;
                        }
                    }
                }

            }

        });

        // Contacts and the loading dialog are loaded only when the list is empty, so a view
        // recreated with a filled list skips the reload.
        if (contactList.size() == 0) {
            if(getActivity() != null)
                ((MainActivity) getActivity()).displayLoadingDialog(getString(R.string.all_dialog_loading_processing));
            fetchContacts();
        }

        isNextPageClicked = false;
    }

    /**
     * Parses the bundled XML and walks the children of the first language element. For mode 0 it
     * sets countryPhoneCode from the phone_code of each element whose country_code matches
     * countryCode, ignoring case, so a later match overwrites an earlier one. No match, or an
     * IOException, leaves countryPhoneCode as it was.
     */
    private void readCountryLanguage(int selectedLangCode) {
        Log.i(tag, "readCountryLanguage()");

        try {
            // Read file from asset
            InputStream is = getActivity().getAssets().open("language/lang_world_country.xml");

            // The asset's available() size sets the buffer length, and the file is read in a
            // single call.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            is.close();

            // byte buffer into a string
            String text = new String(buffer);

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(text); // getting DOM element
            Element lang = (Element) doc.getElementsByTagName("language").item(0);
            NodeList languageList = lang.getChildNodes();

            for (int i = 0; i < languageList.getLength(); i++) {

                // Skips the text and whitespace nodes that lie between elements.
                if (languageList.item(i).getNodeType() == Node.ELEMENT_NODE) {

                    Element representLanguage = (Element) languageList.item(i);

                    // param 0 = look up the phone code of the current country code
                    if (selectedLangCode == 0) {
                        // DOM getAttribute returns "" for a missing attribute, so the empty check
                        // skips entries that have no country code.
                        if (representLanguage.getAttribute("country_code") != null && !representLanguage.getAttribute("country_code").equals("")) {
                            if (countryCode.toUpperCase().equals(representLanguage.getAttribute("country_code").toUpperCase())) {
                                countryPhoneCode = representLanguage.getAttribute("phone_code");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void fetchContacts() {
        // Both lists are cleared first so that repeated calls don't duplicate contacts.
        contactList.clear();
        tempContactList.clear();

        String query = "SELECT name, phone_number, image FROM contactlist";
        // Only contacts flagged as registered are offered for blocking.
        query += " WHERE is_registered = 1";
        ArrayList<ArrayList> resultList = db.freeStyleSelect(query);
        if (!resultList.isEmpty()) {

            for (int i = 0; i < resultList.size(); i++) {
                Contact contact = new Contact();
                contact.setName(resultList.get(i).get(0).toString());
                contact.setUsername(resultList.get(i).get(1).toString());

                byte[] contactImage = null;
                // Column 2 holds an image path or null; a null path, or a null from readImageFile,
                // leaves the contact marked as having no image.
                if (resultList.get(i).get(2) != null) {
                    contactImage = General.readImageFile(resultList.get(i).get(2).toString());
                }

                if (contactImage != null) {
                    contact.setImage(contactImage);
                    contact.setHasImage(true);
                } else {
                    contact.setImage(null);
                    contact.setHasImage(false);
                }

                contactList.add(contact);
            }
        }

        // Sorts by name ignoring case, then breaks ties with a case-sensitive compare: for "alice"
        // and "Alice" the first compare gives 0, and compareTo then puts "Alice" first because 'A'
        // (65) comes before 'a' (97).
        Collections.sort(contactList, new Comparator<Contact>() {
            public int compare(Contact o1, Contact o2) {
                int result = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                if (result == 0)
                    result = compareName(o1, o2);

                return result;
            }

            public int compareName(Contact o1, Contact o2) {

                return o1.getName().compareTo(o2.getName());
            }
        });

        tempContactList.addAll(contactList);
        // The adapter is notified only after sorting so the rows appear in order, and the loading
        // dialog shown by onViewCreated is then dismissed.
        adapter.notifyDataSetChanged();
        if(getActivity() != null)
            ((MainActivity) getActivity()).dismissLoadingDialog();
    }


    /**
     * Reacts only to the block endpoint: it passes numberToBlock under the key "Blocked Number" to
     * MainActivity with the event name "Blocked".
     */
    public void handleWebserviceCallBack(String URL, CurlResponse response, Bundle bundle){
        response.getData();

        if(URL.equals("/xun/user/block")) {
            Bundle bundle1=new Bundle();
            bundle1.putString("Blocked Number",numberToBlock);
            ((MainActivity) getActivity()).onFragmentCallBack("Blocked",bundle1);

        }
    }


}
