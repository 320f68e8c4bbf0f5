/*
 * Lets the user pick contacts from the application's contact list and send them an SMS invite.
 * onCreate reads the launch arguments, onCreateView sets up the action bar and locks the drawer,
 * and onViewCreated works out the country, wires up the list, the select-all header and the send
 * footer, then loads contacts through fetchContacts when the list is empty. tempContactList holds
 * every loaded contact in sorted order, contactList holds the subset the search filter shows and
 * backs the adapter, and inviteList collects the picks across filters. The row, header and footer
 * handlers keep the contacts' invite flags, inviteList and the count badge in step.
 */
package net.meltetro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Contact;
import net.meltetro.util.InviteFriendAdapter;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InviteFriendFragment extends Fragment{

    private String tag = this.getClass().getSimpleName();

    private XunApplication application;
    public InviteFriendAdapter adapter;
    /**
     * Contacts the list currently shows; filter rebuilds it from tempContactList, and the
     * select-all header acts on these rows only.
     */
    public ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Full sorted contact list from the last fetchContacts; filter reads it and never changes it,
     * so an empty query can restore every contact.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<Contact>();
    public ListView contactListView;
    public String parentFragment = "";
    public String countryCode = "";
    public String countryPhoneCode = "";
    public SearchView searchView;
    public String searchText = "";
    public boolean isSearching = false;
    /**
     * When true, a footer click returns without sending; onViewCreated resets it to false.
     */
    public boolean isNextPageClicked = false;
    public boolean isFirstTimeLoad = false;
    public LinearLayout inviteHeader;
    public LinearLayout inviteFooter;
    public ImageView selectedImage;
    public RelativeLayout inviteImage;
    public ImageView selectedAllImage;
    public TextView inviteCount;
    public TextView NoContactToInviteLabel;

    /**
     * Contacts picked for the invite, kept across filter changes; its size drives the badge text
     * and the select-all icon.
     */
    ArrayList<Contact> inviteList = new ArrayList<>();
    /**
     * Last size of inviteList written to the badge.
     */
    int count;
    public InviteFriendFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The application object is used by onCreateView, onViewCreated and fetchContacts, so it
        // must be set here before any of them run.
        application = (XunApplication) getActivity().getApplication();

        // parentFragment falls back to an empty string when the argument is missing, so it is
        // never null; isFirstTimeLoad defaults to false.
        if(getArguments() != null) {
            Bundle bundle = getArguments();
            if(bundle.getString("parentFragment") != null) {
                parentFragment = bundle.getString("parentFragment");
            } else {
                parentFragment = "";
            }
            isFirstTimeLoad = bundle.getBoolean("isFirstTimeLoad", false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        View rootView = layoutInflater.inflate(R.layout.fragment_invite_friend, container, false);
        // Marks this screen as current in the application and shows a back arrow with the drawer
        // locked shut, so the drawer cannot be swiped open here.
        application.setCurrentViewFragment("Invite Friend");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.invite_friend_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        countryCode = application.getCountryCode();
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // countryPhoneCode starts empty on a new instance, so this block runs on the first view of
        // each instance; readCountryLanguage then looks up the phone code for the final
        // countryCode.
        if(countryCode.equals("") || countryPhoneCode.equals("")) {
            // A code stored in the application wins; the SIM country ISO is tried only when that
            // is empty.
            if(countryCode.equals(""))
                countryCode = telephonyManager.getSimCountryIso();
            // fall back to the locale's country when the SIM reports none
            if(countryCode.length() == 0 || countryCode == null) {
                countryCode = Locale.getDefault().getCountry();
            }
            readCountryLanguage(0);
        }

        contactListView = view.findViewById(R.id.contactList);
        inviteCount = view.findViewById(R.id.inviteCount);
        inviteImage = view.findViewById(R.id.inviteImage);
        // The adapter is built on contactList; later code changes that same list object in place
        // and calls notifyDataSetChanged rather than replacing it.
        adapter = new InviteFriendAdapter(contactList);
        contactListView.setAdapter(adapter);
        selectedAllImage = view.findViewById(R.id.selectedAllImage);
        // Converts dp to pixels. At density 2.0, margintop is 6 px and threeDigitImageWidth is 56 px.
        float scale = getContext().getResources().getDisplayMetrics().density;

        final int margintop = (int) (3 * scale);
        final int threeDigitImageWidth = (int) (28 * scale);

        // Tapping a row toggles that contact's invite flag, keeps inviteList in step, then moves
        // the badge to suit the new digit count.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Unpicked contact: flag it, append it to inviteList and refresh the badge text
                // from the list's size.
                if (contactList.get(position).getInviteSelected() == false) {
                    contactList.get(position).setInviteSelected(true);
                    inviteList.add(contactList.get(position));
                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));
                    // Badge layout by digit count: one digit gets an 8 dp left margin and a
                    // wrap-content image, two digits 5 dp, three digits 4 dp. At density 2.0 these
                    // margins are 16, 10 and 8 px. A count of four or more digits matches none of
                    // the branches, so the previous layout stays.
                    if (Integer.toString(count).length() == 1) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (8 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);


                    }
                    if (Integer.toString(count).length() == 2) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (5 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);


                    }
                    // Only the three-digit case gives the image a fixed width instead of wrapping
                    // its content.
                    if (Integer.toString(count).length() == 3) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (4 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = threeDigitImageWidth;
                        inviteImage.setLayoutParams(params);


                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // Picked contact: clear the flag and drop inviteList entries whose username
                    // equals this contact's, so the match is by username, not by object.
                    contactList.get(position).setInviteSelected(false);
                    for(int i=0;i<inviteList.size();i++) {
                        if(inviteList.get(i).getUsername().equals(contactList.get(position).getUsername())){
                            inviteList.remove(i);
                        }
                    }
                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));

                    if (Integer.toString(count).length() == 1) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (8 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        // Unlike the select path, this also resets the badge text width to wrap
                        // content for one and two digits.
                        params1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 2) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (5 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        params1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 3) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (4 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = threeDigitImageWidth;
                        inviteImage.setLayoutParams(params);

                    }
                    // With fewer picks than shown rows, at least one shown row is unpicked, so the
                    // select-all icon is cleared. Example: 3 picks and 5 shown rows clears it.
                    // Picking a row never sets the icon.
                    if (inviteList.size() < contactList.size()) {
                        selectedAllImage.setImageResource(0);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        inviteHeader = view.findViewById(R.id.inviteHeader);
        // The header toggles select-all for the rows now shown; the icon's drawable holds the
        // state, and no drawable means not all are selected.
        inviteHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Here view is the clicked header, so the icon is looked up inside the header and
                // the field is reassigned to it.
                selectedAllImage = view.findViewById(R.id.selectedAllImage);
                if (selectedAllImage.getDrawable() == null) {
                    // Shown contacts are removed first so that contacts already picked are not
                    // added to inviteList twice, while picks hidden by a filter are kept.
                    inviteList.removeAll(contactList);
                    for(int i=0;i<contactList.size();i++){
                        contactList.get(i).setInviteSelected(true);
                    }
                    // Count example: 2 picks hidden by a filter plus 5 shown rows gives a badge of
                    // 7.
                    inviteList.addAll(contactList);
                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));

                    if (Integer.toString(count).length() == 1) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (8 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 2) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (5 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 3) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (4 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = threeDigitImageWidth;
                        inviteImage.setLayoutParams(params);

                    }

                    // Setting the drawable records the state, so the next header click takes the
                    // deselect branch.
                    selectedAllImage.setImageResource(R.drawable.invite_selected);
                    adapter.notifyDataSetChanged();
                } else {
                    // Only the shown contacts lose their flag and leave inviteList, so picks
                    // hidden by a filter stay picked.
                    inviteList.removeAll(contactList);
                    for(int i=0;i<contactList.size();i++){
                        contactList.get(i).setInviteSelected(false);
                    }
                    // Count example: 7 picks with 5 of them shown leaves a badge of 2.
                    count = inviteList.size();
                    inviteCount.setText(Integer.toString(count));

                    if (Integer.toString(count).length() == 1) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (8 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 2) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (5 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        inviteImage.setLayoutParams(params);

                    }
                    if (Integer.toString(count).length() == 3) {

                        float scale = getContext().getResources().getDisplayMetrics().density;
                        int left = (int) (4 * scale);
                        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) inviteCount.getLayoutParams();
                        params1.setMargins(left, margintop, 0, 0);
                        inviteCount.setLayoutParams(params1);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inviteImage.getLayoutParams();
                        params.width = threeDigitImageWidth;
                        inviteImage.setLayoutParams(params);

                    }

                    // Clearing the drawable sends the next header click back to the select-all
                    // branch.
                    selectedAllImage.setImageResource(0);
                    adapter.notifyDataSetChanged();
                }

            }
        });
        inviteFooter = view.findViewById(R.id.inviteFooter);
        // The footer sends the invite: it builds an sms: URI listing every picked contact's
        // username and opens a messaging app with a fixed body text.
        inviteFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNextPageClicked) return;
                String textToSend ="sms:";
                // Each username is followed by a comma and a space, so picks a and b give "sms:a,
                // b, " and no picks give just "sms:".
                for(int i=0;i<inviteList.size();i++){
                    textToSend +=inviteList.get(i).getUsername()+", ";
                }
                // startActivity throws when no activity can handle the intent; the catch turns
                // that, or any other exception here, into a dialog.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.setData(Uri.parse(textToSend));
                    sendIntent.putExtra("sms_body",
                    "Check out Chatterbox from your smartphone. Download it from https://chatterbox.example/dl.php");
                    startActivity(sendIntent);

                }catch (Exception e){
                    e.printStackTrace();
                    ((MainActivity)getActivity()).displayCommonDialog("No Sms app installed in this device to send invites",null);
                }
            }
        });
        NoContactToInviteLabel = view.findViewById(R.id.NoContactToInviteLabel);
        // An empty list means nothing has been loaded into this instance yet; fetchContacts
        // dismisses this loading dialog once it finds contacts.
        if(contactList.size() == 0 ){
            if(getActivity() != null){
                ((MainActivity) getActivity()).displayLoadingDialog("Processing...");
            }
            fetchContacts("First Time Load");
        }
        selectedAllImage = view.findViewById(R.id.selectedAllImage);
        // Checks the select-all icon again after a possible load, since picks may now be fewer
        // than the rows shown.
        if (inviteList.size() < contactList.size()) {
            selectedAllImage.setImageResource(0);
        }
        // Allows the footer to send again each time the view is rebuilt.
        isNextPageClicked = false;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        inflater.inflate(R.menu.fragment_invite_friend, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.search);
        // The SearchView takes the host activity's searchable info, but typing is handled in place
        // by filter rather than by submitting a search.
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint("Search");

        ImageView search_button = searchView.findViewById(R.id.search_button);
        search_button.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, while
                // onQueryTextChange returns true because it has already filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters again, so contactList always matches the latest query
                // text.
                searchText = newText;
                filter(newText);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search marks it active and resets the stored query text; contactList
                // is not touched here.
                isSearching = true;
                searchText = "";

            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchText = "";
                // Returning false lets the SearchView run its default close behaviour.
                return false;
            }
        });

        searchView.clearFocus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        // Every item, including the back arrow, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up countryPhoneCode for the current countryCode in the bundled country XML asset. Only
     * caseNo 0 is handled; any other value reads and parses the file but changes nothing.
     */
    private void readCountryLanguage(int caseNo) {
        Log.i(tag, "readCountryLanguage()");
        try {

            //Read the XML from assets folder as string
            InputStream inputStream = getActivity().getAssets().open("language/lang_world_country.xml");
            // The buffer is sized from available() and filled by one read call, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String xmlString = new String(buffer);

            XMLParser parser = new XMLParser();
            // Only the children of the first language element are scanned; text and other
            // non-element nodes among them are skipped by the type check below.
            NodeList nodeList = parser.getDomElement(xmlString).getElementsByTagName("language").item(0).getChildNodes();
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                if (nodeList.item(temp).getNodeType() == Node.ELEMENT_NODE) {
                    Element nodeElement = (Element) nodeList.item(temp);

                    if(caseNo == 0) {
                        // get country code iso
                        if (nodeElement.getAttribute("country_code") != null && !nodeElement.getAttribute("country_code").equals("")) {
                            String countryCodeWithName = nodeElement.getAttribute("country_code");
                            // Matching ignores case, so a SIM value of "us" matches an attribute
                            // of "US"; if several entries match, the last one's phone_code wins.
                            if (countryCode.toUpperCase().equals(countryCodeWithName.toUpperCase())) {
                                countryPhoneCode = nodeElement.getAttribute("phone_code");
                            }
                        }
                    }
                }
            }

        } catch (IOException exception) {
            // On a read failure the error is only printed, and countryPhoneCode keeps its previous
            // value.
            exception.printStackTrace();
        }
    }

    /**
     * Loads contacts only for the "First Time Load" calling point; any other string does nothing.
     */
    public void fetchContacts(String callingPoint){
        if(callingPoint.equals("First Time Load")){
            // Both display lists are cleared before refilling, but inviteList is not, so earlier
            // picks survive a reload.
            contactList.clear();
            tempContactList.clear();
            ArrayList<Contact> contactsInfo = new ArrayList<>();
            contactsInfo.addAll(application.getOtherContactList());
            Log.i(tag, "contactNameList.size() = " + contactList.size());
            if(contactsInfo.size() > 0){
                for(int i =0 ;i<contactsInfo.size();i++){
                    // The user's own entry is skipped, and every kept contact starts unpicked.
                    if(!contactsInfo.get(i).getUsername().equals(application.getUsername())) {
                        contactsInfo.get(i).setInviteSelected(false);
                        contactList.add(contactsInfo.get(i));
                    }
                }
                // Sorts by name ignoring case, then breaks ties with case-sensitive order: "anna"
                // and "Anna" tie at first, then compareTo puts "Anna" first because 'A' sorts
                // before 'a'.
                Collections.sort(contactList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact o1, Contact o2) {
                        int result = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                        if(result == 0){
                            result = compareName(o1, o2);
                        }
                        return result;
                    }

                    public int compareName(Contact o1, Contact o2){
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // tempContactList is filled from the sorted list before any filtering, so filter
                // results keep this order.
                tempContactList.addAll(contactList);
                // If the only contact was the user's own entry, nothing is left to show, so the
                // header, footer and list are hidden and the empty label is shown.
                if(contactList.size() == 0) {
                    inviteHeader.setVisibility(View.GONE);
                    inviteFooter.setVisibility(View.GONE);
                    contactListView.setVisibility(View.GONE);
                    NoContactToInviteLabel.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).dismissLoadingDialog();
                }
            }else{
                // With no contacts in the application yet, a fetch starts through the activity's
                // content observer, but only when none is running and the application's first-time
                // flag is set; otherwise nothing here changes the loading dialog.
                if(!application.isContactProcessing() && application.isFirstTimeLoadContact()) {
                    application.setCurrentActivity(((MainActivity) getActivity()));
                    ((MainActivity) getActivity()).displayLoadingDialog("Processing...");
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).contentObserver.fetchContactList("Get Contact List");
                    }
                }
            }

        }
    }

    /**
     * Rebuilds contactList from tempContactList with a case-insensitive substring match on the
     * name; an empty query restores every contact. Example: "an" keeps "Anna" and "Dan" but drops
     * "Bob". Invite flags and inviteList are left as they are.
     */
    public void filter(String text) {
        text = text.toLowerCase();
        contactList.clear();
        if(text.length()==0){
            contactList.addAll(tempContactList);
        } else{
            for(int i=0;i<tempContactList.size();i++){
                if(tempContactList.get(i).getName().toLowerCase().contains(text)){
                    contactList.add(tempContactList.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
