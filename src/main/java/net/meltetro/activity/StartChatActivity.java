/*
 * Shows the user's contacts so a tap can start a private chat or, when the launching intent's
 * "From" extra is "sendCrypto", return the picked contact's number, name and image as the activity
 * result. onCreate builds the views and starts a thread that, on the UI thread, copies the
 * application's contacts into contactList; loadContactList then fills in avatars from stored files
 * or from vCards fetched over the XMPP connection, sorts the list and keeps a full copy in
 * tempContactList. The adapter is built over contactList itself, so search filtering, refresh and
 * avatar updates all change that list and then call notifyDataSetChanged. Long-pressing a blocked
 * contact offers an unblock item, which deletes the local block rows and posts an unblock request
 * through callWebservice. The remaining helpers show and hide the loading dialog, the network
 * banner and message dialogs.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.Common;
import net.meltetro.util.ContactListAdapter;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.XMLParser;

import org.apache.commons.lang3.ArrayUtils;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartChatActivity extends AppCompatActivity {
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Footer row that opens the share chooser; shown in new-chat mode, hidden in "sendCrypto"
     * mode, and hidden on every search text change until the search view is closed.
     */
    LinearLayout inviteFriendRow;
    /**
     * New-group row from the activity layout; only "sendCrypto" mode hides it. onCreate also looks
     * up the same id a second time to attach its click listener.
     */
    LinearLayout layout_new_group_row2 ;
    private ListView contactListView;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    /**
     * Wraps contactList directly, so every add, clear, set or sort of that list reaches the screen
     * only after notifyDataSetChanged runs on the UI thread.
     */
    public ContactListAdapter adapter;
    public ContactObserver contactObserver;
    public Toolbar toolbar;

    private RelativeLayout networkErrorMessageLayout;
    private TextView loadingText;
    /**
     * displayLoadingDialog and dismissLoadingDialog both skip all work while this is null, and
     * loadingText is touched only once this is non-null.
     */
    private Dialog loadingDialog;
    Context context;

    public SearchView searchView;
    /**
     * Rows currently shown; filter rebuilds it from tempContactList, and list positions from
     * clicks and context menus index into it.
     */
    public ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Full sorted contact set used as the source for filter; loadContactList appends to it with
     * addAll and does not clear it first.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<>();
    public String parentFragment = "";
    /**
     * countryCode is a two-letter region, taken from the application, the SIM or the default
     * locale in that order; countryPhoneCode is derived from it in onCreate.
     */
    public String countryCode = "",  countryPhoneCode = "";

    public String searchText = "";
    public boolean isSearching = false;
    /**
     * Set to true only when the invite screen is opened from goToInviteFriendActivity, and reset
     * to false at the end of onCreate.
     */
    public boolean isNextPageClicked = false;
    public boolean isFirstTimeLoad = false;
    /**
     * True while the initial contact load or an unblock request is running; the load runnable, the
     * webservice callback and both error listeners set it back to false.
     */
    public boolean isProcessing = false;

    /**
     * Item id for the single entry onCreateContextMenu may add; onContextItemSelected compares
     * against it to run the unblock.
     */
    private int menuUnblockID = 1;

    /**
     * Null means the normal new-chat screen and "sendCrypto" means picker mode; for any other
     * value the title is not set and a row tap does nothing.
     */
    public String fromWallet = "";

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_contacts_activity);

        context = this;
        // getStringExtra returns null when the extra is missing, which is the new-chat case tested
        // below.
        fromWallet = getIntent().getStringExtra("From");

        // The field is always null on a fresh instance, so this always takes the application
        // object; later code uses it without further null checks.
        if (application == null)
            application = (XunApplication) getApplication();

        // The observer gets both the application context and the application object, and is asked
        // to refresh the contact list right away, before any view is set up.
        contactObserver = new ContactObserver(getApplicationContext(), application);
        contactObserver.fetchContactList("Refresh Contact List");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar is non-null
        // here and in the title code further down.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Crash reporting is registered with the on/off flag read from the application setting, so
        // the user's choice applies from this screen too.
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());

        networkErrorMessageLayout = findViewById(R.id.networkErrorMessageLayout);
        // The network banner starts hidden; displayNetworkErrorMessage shows it and callWebservice
        // hides it again before each request.
        networkErrorMessageLayout.setVisibility(View.GONE);

        countryCode = application.getCountryCode();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // countryPhoneCode starts empty on a fresh instance, so this block always runs here, even
        // when the application already holds a country code; that code is kept.
        if (countryCode.equals("") || countryPhoneCode.equals("")) {
            if (countryCode.equals(""))
                countryCode = telephonyManager.getSimCountryIso();
            // An empty SIM region falls back to the region of the device's default locale, so
            // countryCode has a region when either source supplies one.
            if (countryCode.length() == 0 || countryCode == null) { // In some device unable to get SimCountryIso, so get default 1 for now
                countryCode = Locale.getDefault().getCountry();
            }

            // countryPhoneCode is computed only inside this block, with type 0 and the region
            // chosen above.
            countryPhoneCode = Common.readCountryLanguage(0, context, countryCode);
        }

        contactListView = findViewById(R.id.contactList);

        // Inflated without a parent so the row can be handed to addFooterView, which attaches it
        // to the list later.
        View footerView = LayoutInflater.from(this).inflate(R.layout.footer_add_contact, null);
        inviteFriendRow = footerView.findViewById(R.id.invite_contact_row);

        layout_new_group_row2 = findViewById(R.id.layout_new_group_row2);

        TextView inviteContactText = footerView.findViewById(R.id.invite_contact_text);

        LinearLayout newGroup = findViewById(R.id.layout_new_group_row2);
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent leap = new Intent();
                leap = new Intent(getApplicationContext(),NewGroupActivity.class);
                startActivity(leap);
            }
        });


        // Builds one targeted ACTION_SEND intent per app that handles plain text, skipping the
        // listed package names, and shows them in one chooser.
        inviteFriendRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                List<Intent> targetedShareIntents = new ArrayList<>();
                // Flag 0 asks the package manager for every activity that can handle a plain-text
                // ACTION_SEND.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendIntent, 0);
                String[] notToInclude = {"com.xun.dev", "com.xun"};
                Intent shareIntent;
                if(!resInfo.isEmpty()){
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packagename = resolveInfo.activityInfo.packageName;
                        Log.i(tag, "packagename"+ packagename);
                        // ArrayUtils.contains compares whole package names, so only exact matches
                        // with the exclusion array are left out.
                        if (!ArrayUtils.contains(notToInclude, packagename)) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.start_chat_label_checkout_messenger_smartphone, "https://download.example/dl.php"));
                            shareIntent.setPackage(packagename);
                            // Setting the class name pins each intent to one activity, so each
                            // chooser entry opens that exact share target.
                            shareIntent.setClassName(
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name);
                            targetedShareIntents.add(shareIntent);
                        }
                    }
                }

                if (targetedShareIntents.size() > 0) {
                    // The first targeted intent is removed and becomes the chooser's main intent,
                    // and the rest go in EXTRA_INITIAL_INTENTS; for example, three matching apps
                    // give one main intent plus two extra entries.
                    Intent chooserIntent = Intent.createChooser(
                            targetedShareIntents.remove(0),
                            getString(R.string.start_chat_label_invite_friends_via)
                    );
                    // The array is sized after the remove call above, so it holds exactly the
                    // remaining intents.
                    Parcelable[] parcelables = new Parcelable[targetedShareIntents
                            .size()];

                    chooserIntent
                            .putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    targetedShareIntents
                                            .toArray(parcelables)
                            );
                    startActivity(chooserIntent);
                }
                else{
                    // Reached when no app handles plain text or every handler is in the exclusion
                    // array.
                    Toast.makeText(StartChatActivity.this, R.string.start_chat_toast_no_suit_apps, Toast.LENGTH_SHORT).show();
                }

            }
        });



        // An empty view is added as the first footer and the invite row as the second; the false
        // isSelectable argument keeps taps on the invite row out of onItemClick, so only its own
        // click listener runs.
        contactListView.addFooterView(new View(this));
        contactListView.addFooterView(footerView, null, false);

        adapter = new ContactListAdapter(contactList, "AddContactFragment");
        contactListView.setAdapter(adapter);

        // Long presses on list rows now call onCreateContextMenu, which decides whether to offer
        // the unblock item.
        registerForContextMenu(contactListView);

        contactListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so position indexes contactList directly here;
                // rows shown after a search filter map to the filtered list.
                if(fromWallet == null){
                    // A contact whose username is found in blockeduser is ignored on tap; the
                    // unblock context item is the way out of that state.
                    ArrayList<?> blockedContactRecord = DatabaseHelper.freeStyleSelect("SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(position).getUsername()) + "'");
                    if(blockedContactRecord.isEmpty()){
                        // The chat id is the username without any plus sign, then "@" and the
                        // build host; for example "+60123" becomes "60123@" followed by the host.
                        toChatActivity("Add Contact", contactList.get(position).getUsername().replace("+", "") + "@" + BuildConfig.host, "private", null);
                        // Finishing means back from the chat does not return to this picker.
                        finish();
                    }
                }
                else if(fromWallet.equals("sendCrypto")){
                    Log.i("tag", "conTactList : getId = " + contactList.get(position).getId() + ", getUserName = " + contactList.get(position).getUsername() + ", getName = " + contactList.get(position).getName() + ", getContactNumber = " + contactList.get(position).getContactNumber() + ", image = "  + contactList.get(position).getImage() + " find here" );
                    Intent contact = new Intent();
                    // These extras reach the caller through onActivityResult, because setResult
                    // runs before finish; "transactionType" is always "internal" here.
                    contact.putExtra("mobileNumber", contactList.get(position).getUsername());
                    contact.putExtra("userName", contactList.get(position).getName());
                    contact.putExtra("userImage", contactList.get(position).getImage());
                    contact.putExtra("transactionType", "internal");
                    setResult(RESULT_OK, contact);
                    finish();
                }
            }
        });

        if(fromWallet == null){
            // Only the null and "sendCrypto" modes set a title; the invite row is visible only in
            // new-chat mode.
            getSupportActionBar().setTitle(R.string.start_chat_action_bar_title_new_chat);
            inviteFriendRow.setVisibility(View.VISIBLE);
        }
        else if(fromWallet.equals("sendCrypto")){
            getSupportActionBar().setTitle(R.string.start_chat_action_bar_title_select_contact);
            inviteFriendRow.setVisibility(View.GONE);
            layout_new_group_row2.setVisibility(View.GONE);
        }


        // A worker thread posts the contact load to the UI thread, because the adapter holds
        // contactList. The loading dialog is shown through runOnUiThread, and the outcome is sent
        // through the handler as message 0 or 1.
        Thread newThread = new Thread() {
            public void run() {
                isProcessing = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted before the loading runnable below; runOnUiThread from a worker
                        // thread queues both in order, so the dialog request runs first.
                        displayLoadingDialog(getString(R.string.start_chat_dialog_loading_please_wait_loading_contacts));
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;

                        try {
                            // The load runs only while contactList is empty; otherwise success
                            // stays false and message 1 is sent, which just dismisses the dialog.
                            if (contactList.size() == 0) {
                                Log.i(tag, "application.getContactList size = " + application.getContactList().size());
                                // Adds the application's current contacts; loadContactList then
                                // attaches images to these same Contact objects and sorts the
                                // list.
                                contactList.addAll(application.getContactList());
                                loadContactList();
                                success = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (success) {
                            isProcessing = false;
                            Log.i(tag, "New Chat Contact List Size = " + contactList.size());
                            // Message 0 refreshes the adapter and dismisses the dialog; message 1,
                            // also sent when the load throws, only dismisses the dialog.
                            handler.sendEmptyMessage(0);
                        } else {
                            isProcessing = false;
                            Log.i(tag, "New Chat Contact List Size = " + contactList.size());
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
            }
        };
        newThread.start();

        isNextPageClicked = false;
    }

    /**
     * Opens the invite screen only when READ_CONTACTS is granted; otherwise it asks with request
     * code 2, and onRequestPermissionsResult calls back into this method on a grant.
     */
    public void goToInviteFriendActivity() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            isNextPageClicked = true;
            startActivity(new Intent(this, InviteFriendActivity.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.READ_CONTACTS},
                    2);
        }
    }

    /**
     * Looks up countryPhoneCode for the current countryCode in an XML asset. The whole asset is
     * read into a buffer sized by available() with one read call, and the buffer is decoded as a
     * String. Type 0 is the only case handled; any other type reads the file and changes nothing.
     */
    private void readCountryLanguage(int type) {
        Log.i(tag, "readCountryLanguage()");

        try {
            InputStream open = context.getAssets().open("language/lang_world_country.xml");
            int size = open.available();
            byte[] buffer = new byte[size];
            open.read(buffer);
            open.close();
            String loadedData = new String(buffer);
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(loadedData); // getting DOM element
            // If the document has no "language" element, item(0) is null and the cast value e is
            // null; the catch below handles only IOException.
            Element e = (Element) doc.getElementsByTagName("language").item(0);
            NodeList nl = e.getChildNodes();
            // Text and other non-element children are skipped, so only element children are
            // compared.
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element c = (Element) nl.item(i);
                    if (type == 0) {
                        if (c.getAttribute("country_code") != null && !c.getAttribute("country_code").equals("")) {
                            // Both codes are upper-cased, so "my" matches "MY"; if several entries
                            // match, the last one read wins.
                            if (countryCode.toUpperCase().equals(c.getAttribute("country_code").toUpperCase())) {
                                countryPhoneCode = c.getAttribute("phone_code");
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
     * For each contactlist row, shaped as [image, phone_number], every contact whose username
     * equals that phone number gets an avatar. A null image or the text "null" means no stored
     * file, so the avatar comes from the contact's vCard in the background. A stored path is read
     * from disk, and a missing file also falls back to the vCard. The list is then sorted and
     * copied to tempContactList.
     */
    public void loadContactList() { // load image only
        Log.i(tag, "loadContactList");
        // With no context the image pass is skipped, but the sort and the copy into
        // tempContactList still run.
        if (context != null) {
            ArrayList<?> usernameWithImage = DatabaseHelper.freeStyleSelect("SELECT image, phone_number FROM contactlist");

            if (!usernameWithImage.isEmpty()) {
                Log.i(tag, "usernameWithImage = " + usernameWithImage.toString());
                for (int y = 0; y < usernameWithImage.size(); y++) {
                    for (int x = 0; x < contactList.size(); x++) {
                        // Nested loop over database rows and contacts, so the cost grows as rows
                        // times contacts; a contact with no matching row keeps whatever image it
                        // already had.
                        if (((ArrayList<?>) usernameWithImage.get(y)).get(1).equals(contactList.get(x).getUsername())) {
                            if (((ArrayList<?>) usernameWithImage.get(y)).get(0) == null || ((ArrayList<?>) usernameWithImage.get(y)).get(0).equals("null")) {
                                final Contact contactWithVCardImage = contactList.get(x);
                                // One AsyncTask per contact needing a vCard; execute() uses the
                                // platform's default serial executor, so these fetches run one
                                // after another.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        VCard vCard = null;
                                        try {
                                            // The bare JID is the username plus "@" and the build
                                            // host; any failure, including a missing connection,
                                            // is logged and leaves vCard null.
                                            vCard = VCardManager.getInstanceFor(MyXMPP.connection).loadVCard(JidCreate.entityBareFrom(contactWithVCardImage.getUsername() + "@" + BuildConfig.host));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (vCard != null) { // if no vcard, vCard = null
                                            final byte[] image = vCard.getAvatar();
                                            if (image != null) {
                                                // The avatar is applied and the adapter refreshed on
                                                // the UI thread, since the adapter backs the visible
                                                // list.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        contactWithVCardImage.setImage(image);
                                                        contactWithVCardImage.setHasImage(true);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                String phoneNumber = contactWithVCardImage.getUsername();
                                                // If writeImageFile returns null, String.valueOf
                                                // stores the text "null", which the image check
                                                // above reads as no stored file, so the vCard is
                                                // fetched again on a later load.
                                                String fileName = String.valueOf(General.writeImageFile(application.getApplicationContext(), phoneNumber, image));

                                                // Saving the file path means the next load reads the
                                                // avatar from storage instead of fetching the vCard.
                                                DatabaseHelper.freeStyleQuery("UPDATE contactlist SET image = '" + escapeSql(fileName) + "' WHERE phone_number = '" + escapeSql(contactWithVCardImage.getUsername().toString()) + "'");
                                            }
                                        } else {
                                            // When no vCard loads, the contact is marked as having
                                            // no image on the background thread, and no adapter
                                            // refresh is posted for this case.
                                            contactWithVCardImage.setImage(null);
                                            contactWithVCardImage.setHasImage(false);
                                        }
                                        return null;
                                    }
                                }.execute();
                                Log.i(tag, "Load from VCard");
                                contactList.set(x, contactWithVCardImage);
                            } else {
                                Log.i(tag, "db has image");
                                // The stored value is a file path; a null result means the file
                                // could not be read.
                                byte[] storedImage = General.readImageFile(((ArrayList<?>) usernameWithImage.get(y)).get(0).toString());
                                if (storedImage == null) { // stored file is missing, fall back to the vcard avatar
                                    final Contact contactWithVCardImage = contactList.get(x);
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            VCard vCard = null;
                                            try {
                                                vCard = VCardManager.getInstanceFor(MyXMPP.connection).loadVCard(JidCreate.entityBareFrom(contactWithVCardImage.getUsername() + "@" + BuildConfig.host));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if (vCard != null) { // if no vcard, vCard = null
                                                final byte[] image = vCard.getAvatar();
                                                if (image != null) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            contactWithVCardImage.setImage(image);
                                                            contactWithVCardImage.setHasImage(true);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                    String phoneNumber = contactWithVCardImage.getUsername();
                                                    String fileName = String.valueOf(General.writeImageFile(application.getApplicationContext(), phoneNumber, image));

                                                    DatabaseHelper.freeStyleQuery("UPDATE contactlist SET image = '" + escapeSql(fileName) + "' WHERE phone_number = '" + escapeSql(contactWithVCardImage.getUsername().toString()) + "'");
                                                }
                                            } else {
                                                contactWithVCardImage.setImage(null);
                                                contactWithVCardImage.setHasImage(false);
                                            }
                                            return null;
                                        }
                                    }.execute();
                                    Log.i(tag, "Load from VCard");
                                    contactList.set(x, contactWithVCardImage);
                                } else {
                                    // A readable file is applied directly on the calling thread;
                                    // the adapter refresh comes later from the handler's message
                                    // 0.
                                    contactList.get(x).setImage(storedImage);
                                    contactList.get(x).setHasImage(true);
                                }
                                Log.i(tag, "Load from storage");
                            }

                        }
                    }
                }
            }
        }

        // Sorts by name ignoring case and breaks ties case-sensitively; for "anna" and "Anna" the
        // first compare gives 0, then compareTo puts "Anna" first because 'A' (65) sorts before
        // 'a' (97).
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                int idx = String.CASE_INSENSITIVE_ORDER.compare(contact1.getName(), contact2.getName());
                return idx == 0 ? compareName(contact1, contact2) : idx;
            }

            public int compareName(Contact lhs, Contact rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // Copied after sorting, so an empty search restores the same sorted order.
        tempContactList.addAll(contactList);

        Log.i(tag, "After Load Contact List size = " + contactList.size());

    }

    /**
     * Rebuilds contactList from tempContactList: empty text restores every contact, otherwise only
     * names containing the lowercased text stay, so "an" keeps both "Dan" and "Anna". Lowercasing
     * uses the default locale.
     */
    public void filter(String charText) { // search
        charText = charText.toLowerCase();

        contactList.clear();

        if (charText.length() == 0) {
            contactList.addAll(tempContactList);
        } else {
            for (int pos = 0; pos < tempContactList.size(); pos++) {
                if (tempContactList.get(pos).getName().toLowerCase().contains(charText)) {
                    contactList.add(tempContactList.get(pos));
                }
            }
        }
        // Without this refresh the adapter would still show the rows from before the list was
        // cleared.
        adapter.notifyDataSetChanged();
    }


    /**
     * Inflates the menu and wires the search view: each text change filters the list and hides the
     * invite row, opening search resets the text, and closing it shows the invite row again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fragment_add_contact, menu);
        MenuItem item1 = menu.findItem(R.id.search);
        menu.findItem(R.id.refresh);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) item1.getActionView();

        Common.trimChildMargins(searchView);

        // Searchable configuration comes from this activity's own component name.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search");

        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        searchIcon.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submitted query to the search view's default handling;
                // filtering has already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                filter(newText);
                inviteFriendRow.setVisibility(View.GONE);
                // Returning true marks the change as handled here.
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
                inviteFriendRow.setVisibility(View.VISIBLE);
                // Returning false lets the search view run its normal close handling after the
                // flags are reset.
                return false;
            }
        });

        // Clearing focus keeps the search view from taking focus when the menu is first built.
        searchView.clearFocus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh shows the loading dialog and, only when the application is not already
                // processing contacts, marks it as processing and empties the list; otherwise just
                // the dialog is shown.
                if (context != null) {
                    // Registers this screen as the application's current activity.
                    application.setCurrentActivity(this);

                    displayLoadingDialog(getString(R.string.all_dialog_loading_processing));
                    if (!application.isContactProcessing()) {
                        application.setContactProcessing(true);

                        contactList.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case R.id.inviteBySms:
                goToInviteFriendActivity();
                return true;
            case android.R.id.home:
                // The toolbar's up arrow just closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the invite screen's contacts permission, asked by
        // goToInviteFriendActivity. A denial offers the settings screen, as MainActivity does.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goToInviteFriendActivity();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("action", "Selection Settings");
                displayCommonDialog(getString(R.string.main_doalog_msg_allow_access_contact_list), bundle);
            }
        }
    }

    /**
     * Adds the unblock item only when the long-pressed contact's username is in blockeduser; for
     * other contacts the menu has no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Subtracting the header count turns the list position into a contactList index; with no
        // headers the two are equal.
        int position = info.position - contactListView.getHeaderViewsCount();

        ArrayList<?> blockedContactRecord = DatabaseHelper.freeStyleSelect("SELECT blocked_number FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(position).getUsername()) + "'");
        if(!blockedContactRecord.isEmpty())
            menu.add(Menu.NONE, menuUnblockID, Menu.NONE, getString(R.string.start_chat_menu_item_unblock, contactList.get(position).getUsername()));
    }

    /**
     * Shows the network banner on the UI thread; with selectionTab the top margin is 50 dp
     * converted by screen density, so a density of 2.0 gives 100 pixels, otherwise the margin is
     * zero.
     */
    public void displayNetworkErrorMessage(final boolean selectionTab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkErrorMessageLayout.getLayoutParams();
                if (selectionTab)
                    params.setMargins(0, (int) (50 * application.getScreenDensity()), 0, 0);
                else
                    params.setMargins(0, 0, 0, 0);
                networkErrorMessageLayout.setLayoutParams(params);
                networkErrorMessageLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    public void dismissNetworkErrorMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkErrorMessageLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Unblock runs only when a connection is available; otherwise the banner is shown and nothing
     * changes. With a connection, the local block row is deleted, the chatroom is marked
     * unblocked, and the server is told through callWebservice.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position - contactListView.getHeaderViewsCount();

        if (item.getItemId() == menuUnblockID) {
            if (networkConnection.checkConnection() == false)
                displayNetworkErrorMessage(true);
            else {
                isProcessing = true;

                DatabaseHelper.freeStyleQuery("DELETE FROM blockeduser WHERE blocked_number = '" + escapeSql(contactList.get(position).getUsername()) + "'");
                // The chatroom row is matched by the signed-in username as owner and by the
                // contact's username plus "@" and the build host as chatroom id.
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_id = '" + escapeSql(contactList.get(position).getUsername() + "@" + BuildConfig.host) + "'");

                adapter.notifyDataSetChanged();

                Bundle bundle = new Bundle();
                // The bundle rides along to handleWebserviceCallBack so the callback knows which
                // number was unblocked.
                bundle.putString("block_mobile", contactList.get(position).getUsername());

                JsonObject jsonObject = new JsonObject();
                // The request body is a JSON object with "mobile" set to the signed-in user and
                // "block_mobile" set to the contact.
                jsonObject.addProperty("mobile", application.getUsername());
                jsonObject.addProperty("block_mobile", contactList.get(position).getUsername());

                Gson gson = new Gson();

                callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, gson.toJson(jsonObject), bundle);
            }
        }

        // The superclass result is returned whether or not the unblock item was chosen.
        return super.onContextItemSelected(item);
    }

    /**
     * Called after a successful request with the request's path; for every path, the unblock path
     * included, its only effect is clearing isProcessing.
     */
    public void handleWebserviceCallBack(final String urlPath, CurlResponse response, Bundle bundle) {
        String responseData = String.valueOf(response.getData());

        if (urlPath.equals("/xun/user/unblock")) {

        }

        isProcessing = false;
    }

    /**
     * Hides the network banner, then sends the request on the thread-pool executor, so it runs
     * alongside the serial vCard tasks. Success hands the response to handleWebserviceCallBack and
     * then closes the loading dialog. A connection error clears isProcessing and shows the network
     * dialog. A task error clears isProcessing and shows the server's message.
     */
    public void callWebservice(final String urlPath, CurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle bundle) {
        Log.i(tag, "callWebservice() at MainActivity");

        CurlWebService task;
        dismissNetworkErrorMessage();

        task = new CurlWebService(getApplicationContext());
        task.setUrl(urlPath);
        task.setRequestMethod(requestMethod);
        task.setJSONInput(jsonInput);
        task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, urlPath + " (Status) => " + response.getStatus());
                Log.i(tag, urlPath + " (Code) => " + response.getCode());
                Log.i(tag, urlPath + " (Message) => " + response.getMessage());
                Log.i(tag, urlPath + " (Data) => " + response.getData());

                String responseData = String.valueOf(response.getData());

                handleWebserviceCallBack(urlPath, response, bundle);

                dismissLoadingDialog();
            }
        });
        task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                isProcessing = false;

                dismissLoadingDialog();

                connectErrorDialog();
            }
        });
        task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                isProcessing = false;

                dismissLoadingDialog();

                Log.i(tag, urlPath + " (Status) => " + response.getStatus());
                Log.i(tag, urlPath + " (Code) => " + response.getCode());
                Log.i(tag, urlPath + " (Message) => " + response.getMessage());
                // A null or empty message makes displayCommonDialog show nothing.
                displayCommonDialog(response.getMessage(), null);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Simple title, message and OK dialog; OK only dismisses it.
     */
    public void connectErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.all_dialog_title_network_problem);
        alertDialogBuilder.setMessage(R.string.all_dialog_message_network_connection_error);
        alertDialogBuilder.setPositiveButton(R.string.all_dialog_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Does nothing while the activity is finishing or for a null or empty message. The dialog can
     * be closed only with its buttons, and the "Selection Settings" action adds a button that
     * opens this app's details page in system settings.
     */
    public void displayCommonDialog(String message, Bundle bundle) {
        if (isFinishing())
            return;

        if (message == null)
            return;

        if (!message.equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.all_dialog_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            if (bundle != null) {
                String action = bundle.getString("action", "");
                if (action.equals("Selection Settings")) {
                    alertDialogBuilder.setNegativeButton(R.string.all_dialog_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));

                                    startActivity(intent);
                                }
                            });
                }
            }

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    /*
     * LoadingDialog Functions
     */

    public void displayLoadingDialog(String message) {
        try {
            if (isFinishing())
                return;

            if (loadingDialog != null && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                Log.i(tag, "Loading Message : " + message);

                if (message != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(message);
                } else {
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }

                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while finishing or when the dialog is absent or hidden, so extra calls after
     * the loading and webservice paths are harmless.
     */
    public void dismissLoadingDialog() {
        try {
            if (isFinishing())
                return;

            if (loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");

                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Built during construction on the UI thread, so the no-argument Handler uses that thread's
     * looper and handleMessage runs on the UI thread, which lets the worker's messages refresh the
     * adapter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(tag, "Running Handler handler");
            if (msg.what == 0) {
                adapter.notifyDataSetChanged();
                if (context != null) {
                    dismissLoadingDialog();
                }
            } else {
                if (context != null) {
                    dismissLoadingDialog();
                }
            }

        }
    };

    // Escapes single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Opens the chat screen for the given chatroom id and type; the bundle is nested under
     * "bundle" only when non-null. FLAG_ACTIVITY_CLEAR_TOP means an existing chat screen in the
     * task is brought forward with the activities above it cleared, instead of stacking a second
     * one.
     */
    public void toChatActivity(String parent, String chatroom, String chatType, Bundle bundle) {
        Log.i("tag", "from chatroom listing start put intent" );
        Intent newIntentChatRoom = new Intent(this, Chat2Activity.class);
        newIntentChatRoom.putExtra("parent", parent);
        newIntentChatRoom.putExtra("chatroomId", chatroom);
        newIntentChatRoom.putExtra("chatroomType", chatType);
        if (bundle != null)
            newIntentChatRoom.putExtra("bundle", bundle);
        newIntentChatRoom.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.i("tag", "from chatroom listing done put intent" );
        startActivity(newIntentChatRoom);
    }

}
