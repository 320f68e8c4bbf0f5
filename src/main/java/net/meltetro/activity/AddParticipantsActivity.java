/*
 * Lets the user pick contacts to add to an existing group chat and registers the additions with
 * the server. The group is named by the groupJID intent extra. onCreate fills contactList from the
 * application's contacts and marks contacts that are blocked or already active members, since
 * neither can be picked. It also reads the group's private key from the encryptionkey table. Taps
 * collect contacts into selectedContacts, up to the group's free slots. The done button either
 * posts one plain add per contact or, for an encrypted group, first fetches each contact's public
 * key in a chain of requests and then posts adds carrying the group private key encrypted for each
 * member.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.GroupMember;
import net.meltetro.security.RSA;
import net.meltetro.util.AddParticipantsAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.HorizontalViewAdapter;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Registers itself as the application's current activity in both onCreate and onResume, so the
 * application holds a reference to whichever screen is in front.
 */
public class AddParticipantsActivity extends AppCompatActivity {
    private XunApplication application;
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    /**
     * Full-screen translucent overlay built once in onCreate and reused for every request batch;
     * loadingText is its optional label.
     */
    private Dialog loadingDialog;
    private TextView loadingText;
    public ExceptionReporter reporter;

    public FloatingActionButton compleActionButton;
    public RecyclerView recyclerView;
    public HorizontalViewAdapter horizontalViewAdapter;
    public LinearLayout selectedParticipantsList;
    public Toolbar addParticipantsToolbar;
    public SearchView searchView;
    public AddParticipantsAdapter adapter;
    public ImageView userPic;
    public TextView userName;
    /**
     * Backs the list view adapter. filter() rewrites this list in place, so the position passed to
     * an item click indexes the currently filtered list, not the full one.
     */
    public ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Full sorted list, appended at the end of loadContactList; filter() rebuilds contactList from
     * it. ArrayList.addAll copies references, so both lists hold the same Contact objects and a
     * selected or inList flag set through one is seen through the other.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<>();
    public ListView contactLists;

    public ArrayList<Contact> selected = new ArrayList<>();
    public ArrayList<Contact> addedMember = new ArrayList<>();
    /**
     * Contacts picked on this screen, in tap order. The horizontal strip adapter shows this list,
     * and the encrypted flow walks it by index when requesting public keys.
     */
    public ArrayList<Contact> selectedContacts = new ArrayList<>();
    public ArrayList<Contact> searchContactListItems = new ArrayList<>();

    /**
     * Read from the intent in onCreate. If the extra is missing it stays null, and sqlString then
     * quotes the text 'null', so every group query matches no rows.
     */
    public String groupJid = "";
    /**
     * Cap on total members. The free slots are this value minus the active rows in groupmember;
     * for example, 250 active members leave 6 selectable contacts.
     */
    public int maxGroupMembers = 256;

    /**
     * The done button returns early while this is true, and the response and error callbacks set
     * it back to false.
     */
    public boolean isProcessing = false;
    /**
     * Set when the search box opens and cleared when it closes; searchString tracks the query
     * typed so far.
     */
    public boolean isSearching = false;
    String searchString = "";

    /**
     * Set before launching NewGroupSetupActivity and cleared in onActivityResult for that request
     * code.
     */
    private boolean startAnotherActivity = false;
    public static final int GROUP_INFO_REQUEST_CODE = 1;

    /**
     * True only when the group's encryptionkey row has a non-null, non-empty private_key.
     * privateKey holds that text, which is RSA-encrypted with each new member's public key before
     * it is sent.
     */
    private boolean encrypted = false;
    private String privateKey = "";

    /**
     * Index into selectedContacts for the next public key request. It also counts key responses received, so
     * the batch is complete when it equals selectedContacts.size().
     */
    private int getPublicKeyCount = 0;

    /**
     * Built during the public key chain. It holds new Contact objects carrying only a username and
     * a public key, and only for contacts whose key passed the checks. Responses from the v1 add
     * endpoint mark these entries as added, and the screen closes when all of them are.
     */
    private ArrayList<Contact> filteredParticipants = new ArrayList<>();

    /**
     * Builds the loading overlay, toolbar and both adapters, then fills and decorates contactList.
     * It detects group encryption and wires item taps and the done button. loadContactList must
     * run after contactList is filled, because it sorts that list and copies it into
     * tempContactList.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_participants);

        loadingDialog = new Dialog(AddParticipantsActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Not cancelable, so the back key cannot close the overlay while requests are running;
        // only dismissLoadingDialog or the E2EE dialog's OK button removes it.
        loadingDialog.setCancelable(false);
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingText = view.findViewById(R.id.loadingText);
        loadingDialog.setContentView(view);

        addParticipantsToolbar = findViewById(R.id.addParticipantsToolbar);

        setSupportActionBar(addParticipantsToolbar);
        getSupportActionBar().setTitle(R.string.add_participants_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        addParticipantsToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        groupJid = getIntent().getStringExtra("groupJID");

        Log.i(tag,"gerr=>"+groupJid);
        contactLists= findViewById(R.id.contactList);
        compleActionButton= findViewById(R.id.compleActionButton);
        selectedParticipantsList= findViewById(R.id.selectedParticipantsList);
        recyclerView = findViewById(R.id.idRecyclerViewHorizontalList);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        // Both adapters receive the lists that this activity later mutates, so every change to
        // contactList or selectedContacts is followed by a notify call on the matching adapter.
        adapter=new AddParticipantsAdapter(contactList, getBaseContext());
        horizontalViewAdapter = new HorizontalViewAdapter(selectedContacts, getBaseContext());
        recyclerView.setAdapter(horizontalViewAdapter);
        contactLists.setAdapter(adapter);

        contactList.clear();
        contactList.addAll(application.getContactList());
        loadContactList();

        // check if need to encrypt
        ArrayList<ArrayList<Object>> encryptionKey = DatabaseHelper.freeStyleSelect("SELECT private_key FROM encryptionkey WHERE jid = " + sqlString(groupJid));
        // freeStyleSelect returns rows of column values. An empty result means no key row exists
        // for the group, and a null or empty first cell also leaves the group unencrypted.
        if (!encryptionKey.isEmpty()){
            if (encryptionKey.get(0).get(0) != null){
                privateKey = encryptionKey.get(0).get(0).toString();

                if (!privateKey.equals("")){
                    encrypted = true;
                }
            }
        }

        Log.i(tag, "group encrypted in add participant = " + encrypted);

        // Taps on blocked contacts or current members are only logged. Any other tap toggles the
        // contact in or out of selectedContacts and refreshes the subtitle and the strip.
        contactLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.i(tag,"isinlist"+contactList.get(position).isInList());

                if (!contactList.get(position).isBlock() && !contactList.get(position).isInList()) {
                    // The active member count is re-read on every tap so the cap follows the
                    // database. For example, with 254 active members there are 2 free slots: the
                    // third tap finds 2 < 2 false and shows the limit dialog without selecting.
                    int activeMemberCount = db.dbCountRecords("groupmember", "groupJid=" + sqlString(groupJid) + " AND memberActive = 1");
                    if (!contactList.get(position).isSelected()) {
                        // Integer.parseInt(String.valueOf(...)) yields selectedContacts.size(). Selection
                        // stops once it reaches the remaining slots for this group.
                        if ((Integer.parseInt(String.valueOf(selectedContacts.size()))) < (maxGroupMembers - activeMemberCount)) {
                            contactList.get(position).setSelected(true);
                            selectedContacts.add(contactList.get(position));
                            adapter.notifyDataSetChanged();
                        } else {
                            // This literal equals REACH_MAX_LIMIT, so displayDialog takes the
                            // max-limit branch.
                            displayDialog("Reach Max Limit");
                            return;
                        }
                    } else {
                        contactList.get(position).setSelected(false);
                        selectedContacts.remove(contactList.get(position));
                        recyclerView.clearOnChildAttachStateChangeListeners();
                        horizontalViewAdapter.notifyItemRemoved(position);
                        adapter.notifyDataSetChanged();
                    }
                    updateSubtitle(selectedContacts);

                    // Once the last contact is deselected, the strip's child views are removed
                    // directly, in addition to the adapter refresh below.
                    if (selectedContacts.size() == 0) {
                        selectedContacts.clear();
                        recyclerView.removeAllViews();
                    }
                    recyclerView.invalidate();
                    horizontalViewAdapter.notifyDataSetChanged();
                }
                else{
                    Log.i(tag,"isblock"+contactList.get(position).isBlock());
                }
            }
        });

        for (int i= 0;i<contactList.size();i++){
            // One query per contact. It matches memberJid built as username@host and counts only
            // rows with memberActive = 1, so former members can be picked again.
            ArrayList<ArrayList<Object>> isInGroup = db.freeStyleSelect("SELECT memberJid FROM groupmember WHERE groupJid =" + sqlString(groupJid) + " AND memberJid =" + sqlString(contactList.get(i).getUsername() + "@" + BuildConfig.host) + " AND memberActive = 1 ");
            if (!isInGroup.isEmpty()) {
                contactList.get(i).setInList(true);
            }else{
                contactList.get(i).setInList(false);
            }
        }

        int activeMemberCount = db.dbCountRecords("groupmember", "groupJid=" + sqlString(groupJid) + " AND memberActive = 1");
        // Initial subtitle, 0 of the free slot count, drawn white through an HTML font tag.
        getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>" + "0" + " of " + (maxGroupMembers - activeMemberCount) + " selected " + "</font>"));

        compleActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assignment shares the same list object; selected and selectedContacts are one list, not a
                // copy.
                selected = selectedContacts;
                ArrayList<String> usernames= new ArrayList<>();
                for (int i = 0;i<selected.size();i++){
                    usernames.add(selected.get(i).getUsername());
                }

                // An empty selection only shows a toast; no request is sent and the overlay is not
                // shown.
                if(selected.isEmpty()) {
                    Toast.makeText(AddParticipantsActivity.this, R.string.add_participants_toast_choose_one, Toast.LENGTH_SHORT).show();
                }else {
                    if (isProcessing) {
                        return;
                    }

                    if (networkConnection.checkConnection()) {
                        // The overlay is shown before any request. The response, error and
                        // connection callbacks dismiss it.
                        displayLoadingDialog(getString(R.string.add_participants_loading_dialog_adding_participants));

                        // encrypted groups first collect each new member's public key, one at a time
                        if (encrypted){
                            // Resets the counter and filteredParticipants, then requests only
                            // index 0. Each key response triggers the next request, so the keys
                            // arrive in selectedContacts order.
                            if (selectedContacts.size() > 0){
                                getPublicKeyCount = 0;
                                filteredParticipants.clear();
                                requestChatroomPublicKeyFromServer(selectedContacts.get(getPublicKeyCount).getUsername() + "@" + BuildConfig.host);
                            }
                        }
                        else {
                            // One JsonObject is reused for every contact. addProperty replaces an
                            // existing member of the same name, and the object is serialized
                            // before the next pass, so each request carries only its own
                            // participant.
                            JsonObject jsObject = new JsonObject();
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                for (int u = 0; u < contactList.size(); u++) {
                                    if (contactList.get(u).getUsername().equals(selectedContacts.get(i).getUsername())) {
                                        contactList.get(u).setSelected(false);
                                    }
                                }
                                jsObject.addProperty("mobile", application.getUsername());
                                jsObject.addProperty("participant", selectedContacts.get(i).getUsername());
                                jsObject.addProperty("group_jid", groupJid);
                                // Marks the contact as pending. The success callback sets it back
                                // to true, and the screen closes once every entry in
                                // selectedContacts is true.
                                selectedContacts.get(i).setMemberIsAdded(false);
                                Gson object = new Gson();
                                // One POST per contact, run on the thread pool, so responses may
                                // come back in any order; the callback matches them by the
                                // participant username.
                                callWebservice("/xun/group_chat/participant/add", CurlWebService.RequestMethod.POST, object.toJson(jsObject), null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Always reports RESULT_OK to the caller. It clears the selected flag of every listed contact
     * that matches a selected username before finishing. The success callbacks also use this
     * method to close the screen.
     */
    @Override
    public  void onBackPressed() {
        Intent i = new Intent();
        setResult(RESULT_OK,i);
        for (int i1 = 0; i1 < selectedContacts.size(); i1++) {
            for (int u = 0; u < contactList.size(); u++) {
                if (contactList.get(u).getUsername().equals(selectedContacts.get(i1).getUsername())) {
                    contactList.get(u).setSelected(false);
                }
            }
        }
        finish();
    }

    /**
     * Re-counts the active members on each call and shows the size of the given list against the
     * free slots. For example, 3 picked with 250 active shows "3 of 6 selected".
     */
    public  void updateSubtitle(ArrayList<Contact> contacts){
        int activeMemberCount = db.dbCountRecords("groupmember", "groupJid=" + sqlString(groupJid) + " AND memberActive = 1");
        getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>" + contacts.size() + " of " + (maxGroupMembers - activeMemberCount) + " selected " + "</font>"));
    }

    /**
     * Sets up the search action view. Each text change filters contactList by name, and opening or
     * closing the search resets searchString.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_new_group_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem( R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search");

        ImageView iv=searchView.findViewById(R.id.search_button);
        iv.setImageResource(R.drawable.search_icon);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView perform its default submit action; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters on every keystroke, so contactList always reflects the text currently in
                // the box.
                searchString = query;
                filter(query);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSearching = true;
                searchString = "";
            }
        });

        // Resets only the adapter's search string and flags. Returning false lets SearchView do
        // its default close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchString = "";
                adapter.setSearchString(searchString);

                return false;
            }
        });

        searchView.clearFocus();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    /**
     * Runs one request on the thread pool and routes the reply by substring checks on callurl. The
     * three branches handle plain adds, encrypted v1 adds and public key fetches. Error listeners
     * reset isProcessing and the overlay. The Bundle argument is not read here.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod method, String jsonInput,
                               Bundle savedInstanceState) {

        Log.i(tag, "callWebservice() at Add Participants Activity");
        CurlWebService cws = new CurlWebService(getApplicationContext());
        cws.setUrl(callurl);
        cws.setRequestMethod(method);
        cws.setJSONInput(jsonInput);

        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                Log.i(tag, callurl + " at AddParticipantsActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at AddParticipantsActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at AddParticipantsActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at AddParticipantsActivity (Data) => " + response.getData());

                Map<String, Object> responseData = response.getData();
                if (callurl.contains("/xun/group_chat/participant/add")) {
                    if (response.getStatus().equals("SUCCESS")) {
                        // Writes the local groupmember row, using the participant value from the
                        // response as the phone number.
                        insertGroupMember(String.valueOf(responseData.get("participant")));
                        for (int i = 0; i < selectedContacts.size(); i ++) {
                            if (selectedContacts.get(i).getUsername().equals(responseData.get("participant"))){
                                selectedContacts.get(i).setMemberIsAdded(true);
                            }
                        }

                        // allAdded stays true only if no selected contact is still pending; one
                        // missing response keeps the screen open.
                        boolean allAdded = true;
                        for (int i = 0; i < selectedContacts.size(); i ++){
                            if (!selectedContacts.get(i).isMemberIsAdded()){
                                allAdded = false;
                            }
                        }

                        // The overlay is dismissed after each successful response even when others
                        // are still pending. onBackPressed closes the screen only once all are
                        // added.
                        isProcessing = false;
                        dismissLoadingDialog();
                        if(allAdded == true){
                            onBackPressed();
                        }
                    }
                }

                if (callurl.contains("/xun/group_chat/participant/add/v1")) {
                    if (response.getStatus().equals("SUCCESS")) {
                        String mobile = "";
                        // For v1 the participant is a nested map holding mobile. A failed cast or
                        // a missing map is caught and leaves mobile empty, so nothing is recorded
                        // for that response.
                        try{
                            Map<String, Object> participant = (Map<String, Object>)responseData.get("participant");

                            if (participant.get("mobile") != null){
                                mobile = participant.get("mobile").toString();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        if (!mobile.equals("")){
                            insertGroupMember(mobile);
                            // Matches the response to filteredParticipants by username, so
                            // responses can arrive in any order.
                            for (int i = 0; i < filteredParticipants.size(); i ++) {
                                if (filteredParticipants.get(i).getUsername().equals(mobile)){
                                    filteredParticipants.get(i).setMemberIsAdded(true);
                                }
                            }

                            boolean allAdded = true;
                            for (int i = 0; i < filteredParticipants.size(); i ++){
                                if (!filteredParticipants.get(i).isMemberIsAdded()){
                                    allAdded = false;
                                }
                            }

                            if(allAdded == true){
                                dismissLoadingDialog();
                                onBackPressed();
                            }
                        }

                        isProcessing = false;
                        dismissLoadingDialog();

                    }


                }

                // Strips CR and LF from the key, and the @host suffix from the jid to recover the
                // bare username used in contactList. For example, "alice@host" becomes "alice".
                if (callurl.contains("/xun/encryption/public_key/get")){
                    String publicKey = responseData.get("public_key").toString();
                    publicKey = publicKey.replace("\n", "");
                    publicKey = publicKey.replace("\r", "");
                    String jid = responseData.get("jid").toString();
                    jid = jid.replace("@" + BuildConfig.host, "");

                    // A contact with an empty or unusable key or an empty jid is left out of
                    // filteredParticipants and is not sent an add request.
                    if (!publicKey.equals("") && !jid.equals("") && canEncryptFor(publicKey)){
                        // The accepted key is kept on a new Contact rather than on the list entry;
                        // later steps read it from filteredParticipants only.
                        Contact keyedContact = new Contact();
                        keyedContact.setUsername(jid);
                        keyedContact.setPublicKey(publicKey);

                        filteredParticipants.add(keyedContact);

                        // Clears the selected flag on the first contact whose username matches,
                        // then stops.
                        for (int i = 0; i < contactList.size(); i++){
                            if (contactList.get(i).getUsername().equals(jid)){
                                contactList.get(i).setSelected(false);
                                break;
                            }
                        }

                        // Upserts the key. An existing row for username@host gets its public_key
                        // replaced; otherwise a new active row of type private is added, stamped
                        // with the current time in milliseconds.
                        int checkContact = DatabaseHelper.dbCountRecords("encryptionkey", "jid = " + sqlString(jid + "@" + BuildConfig.host));

                        if (checkContact > 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("public_key", publicKey);

                            db.updateExistingRowWithOneCondition("encryptionkey", cv, "jid", jid + "@" + BuildConfig.host);
                        } else {
                            long timestamp = System.currentTimeMillis();

                            EncryptionKey ek = new EncryptionKey();
                            ek.setJid(jid + "@" + BuildConfig.host);
                            ek.setJidType("private");
                            ek.setPublicKey(publicKey);
                            ek.setTimestamp(timestamp);
                            ek.setActive(true);

                            db.addEncryptionKey(ek);
                        }
                    }

                    // The counter advances for rejected keys too, so a bad key only drops that
                    // contact from the batch and does not stall the chain.
                    getPublicKeyCount = getPublicKeyCount + 1;

                    // Requests are chained: the next key is asked for only after this response.
                    // This keeps getPublicKeyCount in step with the order of selectedContacts.
                    if (getPublicKeyCount == selectedContacts.size()){
                        // all public keys fetched: send the group private key encrypted for each member
                        if (filteredParticipants.size() > 0){
                            // For example, with 3 selected contacts and the second key rejected,
                            // the count reaches 3 after the third response and
                            // filteredParticipants holds 2 entries. Two v1 requests are then sent,
                            // each with fresh JSON objects.
                            for (int i = 0; i < filteredParticipants.size(); i ++) {
                                JsonObject jsObject = new JsonObject();
                                jsObject.addProperty("mobile", application.getUsername());
                                JsonObject participant = new JsonObject();
                                participant.addProperty("mobile", filteredParticipants.get(i).getUsername());

                                try {
                                    // If RSA encryption throws here, the exception is only printed
                                    // and the participant object is sent without the
                                    // encrypted_private_key field.
                                    participant.addProperty("encrypted_private_key", RSA.encryptByPublicKey(privateKey, filteredParticipants.get(i).getPublicKey()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                jsObject.add("participant", participant);
                                jsObject.addProperty("group_jid", groupJid);
                                filteredParticipants.get(i).setMemberIsAdded(false);
                                Gson object = new Gson();
                                // The v1 adds run concurrently; the branch above tracks completion
                                // against filteredParticipants.
                                callWebservice("/xun/group_chat/participant/add/v1", CurlWebService.RequestMethod.POST, object.toJson(jsObject), null);
                            }
                        }else{
                            // no participant returned a valid public key
                            displayDialog(E2EE_NO_PARTICIPANT);
                        }
                    } else {
                        // getPublicKeyCount was just incremented and is below selectedContacts.size(), so this
                        // index is in range.
                        requestChatroomPublicKeyFromServer(selectedContacts.get(getPublicKeyCount).getUsername() + "@" + BuildConfig.host);
                    }
                }
            }

        });

        // A connection failure on any request clears isProcessing, shows the network dialog and
        // drops the overlay; the selection is kept.
        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                isProcessing = false;
                displayDialog(NO_CONNECTION);
                dismissLoadingDialog();
            }
        });

        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse respose) {
                Map<String, Object> responseData = respose.getData();
                isProcessing = false;
                // The substring check also matches the /v1 url, so failures of both add variants
                // take this branch.
                if (callurl.contains("/xun/group_chat/participant/add")) {
                    if (respose.getStatus().equals("FAILED")) {
                        // Only the exact message "User does not exist" shows the ERROR dialog,
                        // whose OK button clears the whole selection. Other FAILED replies just
                        // drop the overlay.
                        if (respose.getMessage().equals("User does not exist")){
                            displayDialog(ERROR);
                            dismissLoadingDialog();
                        }else{
                            dismissLoadingDialog();
                        }
                    }else{
                        // Any status other than FAILED shows the temporary error dialog, whose OK
                        // button also clears the selection.
                        displayDialog(ERROR_TEMPORARY);
                        dismissLoadingDialog();
                    }
                } else if (callurl.contains("/xun/encryption/public_key/get")) {
                    // A failed key fetch ends the chain, because the next key is requested only
                    // from the success branch; contacts not yet reached get no request.
                    displayDialog(ERROR_TEMPORARY);
                    dismissLoadingDialog();
                }
            }
        });

        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pairs each contactlist row (image path, phone number) with contacts by username and loads
     * the avatar from storage or, failing that, from the contact's vCard. It then sets the block
     * and membership flags, sorts by name and appends the result to tempContactList.
     */
    public void loadContactList(){
        Log.i(tag, "loadContactList");

        // check if username has got image
        ArrayList<ArrayList<Object>> usernameWithImage = DatabaseHelper.freeStyleSelect("SELECT image, phone_number FROM contactlist");

        // With no contactlist rows the whole image pass is skipped, including the selected-flag
        // reset inside it.
        if (!usernameWithImage.isEmpty()){
            Log.i(tag, "usernameWithImage = " + usernameWithImage.toString());
            for(int i = 0; i < usernameWithImage.size(); i++) {
                for (int j = 0; j < contactList.size(); j++) {
                    // Runs for every contact on every row, so after this pass no contact is left
                    // selected.
                    contactList.get(j).setSelected(false);
                    if (usernameWithImage.get(i).get(1).equals(contactList.get(j).getUsername())) {
                        // A null cell or the literal text "null" both mean no stored image, which
                        // sends the contact to the vCard lookup.
                        if (usernameWithImage.get(i).get(0) != null && !usernameWithImage.get(i).get(0).equals("null")) {
                            Log.i(tag, "db has image");
                            byte[] contactImage = General.readImageFile(usernameWithImage.get(i).get(0).toString());
                            // readImageFile returning null, for example for a missing file, leaves
                            // the contact without an image.
                            if (contactImage == null){
                                contactList.get(j).setImage(null);
                                contactList.get(j).setHasImage(false);
                            }else {
                                contactList.get(j).setImage(contactImage);
                                contactList.get(j).setHasImage(true);
                            }
                            Log.i(tag, "Load from storage");
                        } else {
                            // The vCard lookup runs on a background AsyncTask over the XMPP
                            // connection. Any exception is printed and leaves vCard null, which
                            // clears the image.
                            final Contact contactWithVCardImage = contactList.get(j);
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    VCard vCard = null;

                                    try {
                                        VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);

                                        EntityBareJid contactsJid = JidCreate.entityBareFrom(contactWithVCardImage.getUsername() + "@" + BuildConfig.host);
                                        vCard = vCardManager.loadVCard(contactsJid);

                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if (vCard != null){
                                        final byte[] image = vCard.getAvatar();
                                        if (image != null ){
                                            // Only the image assignment and adapter refresh are
                                            // posted to the UI thread; the file write and database
                                            // update below stay on the background thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contactWithVCardImage.setImage(image);
                                                    contactWithVCardImage.setHasImage(true);

                                                    adapter.notifyDataSetChanged();
                                                }
                                            });


                                            final String fileName = contactWithVCardImage.getUsername();
                                            // The avatar is saved under the username, and the path
                                            // is stored in contactlist so the next load reads it
                                            // from storage instead of fetching the vCard.
                                            File imagePath = General.writeImageFile(application.getApplicationContext(), fileName, image);


                                            DatabaseHelper.freeStyleQuery("UPDATE contactlist SET image = " + sqlString(String.valueOf(imagePath)) + " WHERE phone_number = " + sqlString(contactWithVCardImage.getUsername().toString()));

                                        }
                                    }else{
                                        // These setters run on the background thread, unlike the
                                        // success path above.
                                        contactWithVCardImage.setImage(null);
                                        contactWithVCardImage.setHasImage(false);
                                    }
                                    return null;
                                }
                            }.execute();
                            Log.i(tag, "Load from VCard");
                            contactList.set(j, contactWithVCardImage);
                        }
                    }
                }
            }
        }


        // A contact counts as blocked when blockeduser has a row whose blocked_number equals its
        // username.
        for (int i = 0; i < contactList.size(); i++)
        {
            ArrayList<ArrayList<Object>> checkBlock = db.freeStyleSelect("SELECT blocked_number FROM blockeduser WHERE blocked_number =" + sqlString(contactList.get(i).getUsername()));
            if(!checkBlock.isEmpty())
            {
                contactList.get(i).setBlock(true);
            }
            else
            {
                contactList.get(i).setBlock(false);
            }
        }

        for (int i= 0;i<contactList.size();i++){
            ArrayList<ArrayList<Object>> isInGroup = db.freeStyleSelect("SELECT memberJid FROM groupmember WHERE groupJid =" + sqlString(groupJid) + " AND memberJid =" + sqlString(contactList.get(i).getUsername() + "@" + BuildConfig.host) + " AND memberActive = 1 ");
            if (!isInGroup.isEmpty()) {
                contactList.get(i).setInList(true);
            }else{
                contactList.get(i).setInList(false);
            }
        }

        // Sorts case-insensitively by name and breaks ties with a case-sensitive compareTo. For
        // example, "Anna" and "anna" tie first, then 'A' (65) sorts before 'a' (97), so "Anna"
        // comes first.
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                int c = String.CASE_INSENSITIVE_ORDER.compare(c1.getName(), c2.getName());
                if (c == 0) {
                    c = compareName(c1, c2);
                }
                return c;
            }

            public int compareName(Contact first, Contact second) {
                return first.getName().compareTo(second.getName());
            }
        });

        // addAll appends, so the snapshot grows if this method runs again without tempContactList
        // being cleared.
        tempContactList.addAll(contactList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the usernames to NewGroupSetupActivity; onActivityResult handles its reply under
     * GROUP_INFO_REQUEST_CODE.
     */
    public void toGroupInfoActivity(ArrayList<String> selectedParticipants) {
        startAnotherActivity = true;
        Intent intent = new Intent(this, NewGroupSetupActivity.class);
        intent.putStringArrayListExtra("contactInfo", selectedParticipants);
        startActivityForResult(intent, GROUP_INFO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both outcomes clear startAnotherActivity; a cancelled result is also logged.
        if (requestCode == GROUP_INFO_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                startAnotherActivity = false;
                Log.i(tag, "Group Info Activity ended with error.");
            }else{
                startAnotherActivity = false;

            }
        }
    }

    /**
     * Removes the first selected contact with the same username and stops, so no index shifts
     * mid-loop. It then refreshes the subtitle and clears the flag on every matching list entry.
     */
    public void remove(Contact bean) {
        for (int i = 0; i < selectedContacts.size(); i++) {
            if (selectedContacts.get(i).getUsername().equals(bean.getUsername())){
                selectedContacts.remove(selectedContacts.get(i));
                break;
            }
        }
        updateSubtitle(selectedContacts);
        for (int u = 0; u < contactList.size(); u++) {
            if (contactList.get(u).getUsername().equals(bean.getUsername())) {
                contactList.get(u).setSelected(false);
            }
        }

        adapter.notifyDataSetChanged();
        recyclerView.invalidate();
        horizontalViewAdapter.notifyDataSetChanged();

    }

    /**
     * Case-insensitive substring match on the contact name against the full snapshot. For example,
     * "an" keeps "Anna" and "Ethan", and an empty query restores the whole list.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();

        contactList.clear();

        if (charText.length() == 0) {
            contactList.addAll(tempContactList);
        } else {
            for (int i = 0; i < tempContactList.size(); i++) {
                Contact contact = tempContactList.get(i);
                String fullName = contact.getName().toLowerCase();

                if (fullName.contains(charText)) {
                    contactList.add(tempContactList.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes a groupmember row only when contactlist has a row for this phone; otherwise nothing
     * is stored. The contact's stored image is read and written again under the phone number, and
     * that new path is recorded.
     */
    public void insertGroupMember(String phone) {
        Log.i(tag,"insert Member to databse");
        GroupMember gm = new GroupMember();

        ArrayList<ArrayList<Object>> dp = db.freeStyleSelect("SELECT name, image FROM contactlist WHERE phone_number =" + sqlString(phone));
        if (!dp.isEmpty()) {

            if (dp.get(0).get(0) != null) {
                gm.setMemberName(dp.get(0).get(0).toString());
            }

            if (dp.get(0).get(1) != null) {
                byte[] contactImage = General.readImageFile(dp.get(0).get(1).toString());

                File imagePath = General.writeImageFile(this.getApplicationContext(), phone, contactImage);
                gm.setMemberImagePath(String.valueOf(imagePath));
            }

            gm.setMemberJid(phone + "@" + BuildConfig.host);
            gm.setGroupJid(groupJid);
            // The member type is set to "Member" for anyone but the current user, whose type keeps
            // the GroupMember default.
            if (!phone.equals(application.getUsername())) {
                gm.setMemberType("Member");
            }

            // Join time, appointment and removal fields start at zero or an empty string, and the
            // member is stored as active.
            gm.setMemberJoinTime(0);
            gm.setInviterJid("");
            gm.setAppointerJid("");
            gm.setAppointedTimeStamp(0);
            gm.setMemberActive(true);
            gm.setRemoverJid("");
            gm.setRemovedTimeStamp(0);

            db.addGroupMember(gm);
        }
    }

    /**
     * Flags for displayDialog. The switch compares them with String.equals, so a caller passing
     * the same text, as the limit check does, reaches the same case.
     */
    public static final String ERROR = "Error";
    public static final String ERROR_TEMPORARY = "Error Temporary";
    public static final String REACH_MAX_LIMIT = "Reach Max Limit";
    public static final String NO_CONNECTION = "No Internect Connection";

    public static final String E2EE_NO_PARTICIPANT = "Empty Filtered Participant";

    /**
     * Builds and shows a one-button alert for the given flag. The ERROR and ERROR_TEMPORARY cases
     * also clear the whole selection when OK is pressed; any unknown flag shows the
     * invalid-request message.
     */
    public void displayDialog(String flag){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (flag){
            case ERROR:
                builder.setTitle(R.string.all_dialog_title_error);
                builder.setMessage(R.string.add_participants_dialog_message_user_not_exist);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Clears flags by username match because the selected entries and the list
                        // entries are compared by name, not by identity.
                        for (int i1 = 0; i1 < selectedContacts.size(); i1++) {
                            for (int u = 0; u < contactList.size(); u++) {
                                if (selectedContacts.get(i1).getUsername().equals(contactList.get(u).getUsername())) {
                                    contactList.get(u).setSelected(false);
                                }
                            }
                        }
                        selectedContacts.clear();
                        recyclerView.removeAllViews();
                        adapter.notifyDataSetChanged();
                        horizontalViewAdapter.notifyDataSetChanged();
                        updateSubtitle(selectedContacts);

                    }
                });
                break;

            case ERROR_TEMPORARY:
                builder.setTitle("");
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        for (int o = 0; o < selectedContacts.size(); o++) {
                            for (int u = 0; u < contactList.size(); u++) {
                                if (selectedContacts.get(o).getUsername().equals(contactList.get(u).getUsername())) {
                                    contactList.get(u).setSelected(false);
                                }
                            }
                        }
                        selectedContacts.clear();
                        recyclerView.removeAllViews();
                        adapter.notifyDataSetChanged();
                        horizontalViewAdapter.notifyDataSetChanged();
                        updateSubtitle(selectedContacts);
                    }
                });
                break;

            case REACH_MAX_LIMIT:
                builder.setTitle(R.string.add_participants_dialog_title_reach_max_limit);
                builder.setMessage(R.string.add_participants_dialog_message_reach_max);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;

            case NO_CONNECTION:
                builder.setTitle("");
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;

            // No title is set. OK also drops the loading overlay, which stays up until the user
            // confirms.
            case E2EE_NO_PARTICIPANT:
                builder.setMessage(R.string.add_participants_dialog_add_fail);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;

            default:
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing while the activity is finishing or when the overlay is already showing. A null
     * text hides the label, and any exception is printed instead of thrown.
     */
    public void displayLoadingDialog(String text) {
        try {
            if (!isFinishing() && loadingDialog != null) {
                if (!loadingDialog.isShowing()) {
                    Log.i(tag, "Display Loading...");

                    if (text != null) {
                        loadingText.setVisibility(View.VISIBLE);
                        loadingText.setText(text);
                    } else {
                        loadingText.setVisibility(View.GONE);
                        loadingText.setText("");
                    }

                    loadingDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the overlay only when it is showing and the activity is not finishing; exceptions
     * are printed.
     */
    public void dismissLoadingDialog() {
        try {
            if (!isFinishing() && loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    Log.i(tag, "Dismiss Loading...");

                    loadingDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quote inside it; for
     * example, O'Neil becomes 'O''Neil'. String.valueOf turns null into the text null first.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Trial RSA encryption of the group private key with the candidate key. Any exception marks
     * the key unusable, and the ciphertext is discarded.
     */
    private boolean canEncryptFor(String publicKey) {
        try {
            RSA.encryptByPublicKey(privateKey, publicKey);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void requestChatroomPublicKeyFromServer(String chatroomJid){
        String mobile = "";
        try {
            mobile = URLEncoder.encode(application.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String jid = "";
        try {
            // Only the part before the first @ is URL-encoded; the host is appended afterwards
            // without encoding.
            jid = URLEncoder.encode(chatroomJid.split("@")[0], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        jid += "@" + BuildConfig.host;

        // GET request whose reply is handled by the public_key branch of callWebservice, which
        // sends the next request in the chain.
        callWebservice("/xun/encryption/public_key/get?mobile=" + mobile + "&jid=" +  jid, CurlWebService.RequestMethod.GET, "", null);
    }
}
