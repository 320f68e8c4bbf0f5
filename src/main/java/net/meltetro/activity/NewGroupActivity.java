/*
 * Lets the user pick contacts for a new group, shows the picks in a horizontal strip and an "n of
 * 256 selected" subtitle, and passes the chosen usernames to NewGroupSetupActivity. onCreate
 * copies the application's contacts into contactList and calls loadContactList. That method fills
 * in avatars from stored files or from XMPP vCards on background tasks, flags blocked contacts
 * from the database, sorts by name, and then copies the result into tempContactList. Selection is
 * kept on each Contact object through setSelected, so filter can rebuild contactList from
 * tempContactList without losing picks. A local "finishEditGroupActivity" broadcast closes the
 * screen.
 */
package net.meltetro.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.HorizontalViewAdapter;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.NewGroupAdapter;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class NewGroupActivity extends AppCompatActivity{
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    /**
     * Key passed to displayDialog; its switch matches against this same constant.
     */
    public static final String REACH_MAX_LIMIT = "Reach Max Limit";

    public ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Full, sorted contact list kept apart from contactList. filter reads from it and writes the
     * matches into contactList, so contactList holds the current search results while this list
     * keeps every contact.
     */
    public ArrayList<Contact> tempContactList = new ArrayList<Contact>();
    public ArrayList<Contact> selected = new ArrayList<Contact>();
    public ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

    public ArrayList<Contact> searchContactListItems = new ArrayList<Contact>();
    public ListView contactLists;
    public FloatingActionButton nextActionButton;
    public LinearLayout selectedUser;
    public LinearLayout selectedUserInfo;
    public ImageView userPic;
    public TextView userName;
    public ImageView selectedParticipants;
    public RecyclerView recyclerView;
    public Toolbar newGroupToolbar;

    public NewGroupAdapter adapter;
    public HorizontalViewAdapter horizontalViewAdapter;
    public BroadcastReceiver broadcastReceiver;
    public LocalBroadcastManager localBroadcastManager;
    public ExceptionReporter reporter;
    private XunApplication application;

    public boolean isProcessing = false;
    public boolean isSearching = false;

    public SearchView searchView;
    String searchString = "";
    /**
     * Set to true just before the setup screen is launched, and back to false in onActivityResult
     * when that screen returns.
     */
    private boolean startAnotherActivity = false;

    /**
     * Request code that onActivityResult matches to recognise the setup screen's result.
     */
    public static final int NEW_GROUP_SETUP_REQUEST_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The current activity is registered here and again in onResume, so the application points
        // back at this screen after the user returns from another one.
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);

        newGroupToolbar = findViewById(R.id.newGroupToolbar);
        setSupportActionBar(newGroupToolbar);
        getSupportActionBar().setTitle(R.string.new_group_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        newGroupToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // The crash reporter is registered with the application's username and its crash-report
        // on/off setting.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        //finish the activity when the "finishEditGroupActivity" broadcast arrives
        IntentFilter intentFilter = new IntentFilter("finishEditGroupActivity");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        contactLists = findViewById(R.id.contactList);
        nextActionButton = findViewById(R.id.nextActionButton);
        selectedUser =  findViewById(R.id.selectedUser);
        recyclerView = findViewById(R.id.idRecyclerViewHorizontalList);

        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(NewGroupActivity.this,LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(HorizontalLayout);

        // Both adapters hold these exact list objects. contactList and selectedContacts must only be changed
        // in place (clear, add, remove) and never reassigned, or the views stop seeing updates.
        adapter = new NewGroupAdapter(contactList,getBaseContext());
        horizontalViewAdapter = new HorizontalViewAdapter(selectedContacts,getBaseContext());

        recyclerView.setAdapter(horizontalViewAdapter);
        contactLists.setAdapter(adapter);

        // contactList is a fresh field, so this branch runs on each create: it copies the
        // application's contacts and then lets loadContactList add images, block flags and
        // ordering.
        if(contactList.size() == 0){
            contactList.addAll(application.getContactList());
            loadContactList();
        }

        contactLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blocked contacts, as flagged in loadContactList, ignore taps, so they can never
                // enter selectedContacts.
                if(contactList.get(position).isBlock()) {
                    Log.i(tag, "isblock" + contactList.get(position).isBlock());
                    return;
                }

                // A tap toggles the contact. An unselected one is appended to selectedContacts,
                // and a selected one is taken out.
                if(!contactList.get(position).isSelected()){

                    int selectedListSize = selectedContacts.size();
                    // Cap check: with 256 contacts already picked, a 257th tap only shows the
                    // limit dialog and changes no state.
                    if( selectedListSize >= 256){
                        displayDialog(REACH_MAX_LIMIT);
                        return;
                    }
                    contactList.get(position).setSelected(true);
                    selectedContacts.add(contactList.get(position));
                    adapter.notifyDataSetChanged();
                }else{
                    contactList.get(position).setSelected(false);
                    // The index is read before removal so the strip can be told which position
                    // disappeared. indexOf and remove both rely on Contact equality, so they agree
                    // on which entry it is.
                    int selectedIndex = selectedContacts.indexOf(contactList.get(position));
                    selectedContacts.remove(contactList.get(position));
                    horizontalViewAdapter.notifyItemRemoved(selectedIndex);
                    adapter.notifyDataSetChanged();

                }
                updateSubtitle(selectedContacts);

                // When the last pick is removed, the strip's child views are cleared as well as
                // its data.
                if(selectedContacts.size() == 0){
                    selectedContacts.clear();
                    recyclerView.removeAllViews();
                }

                // The strip is refreshed after every add or remove, not only on removal.
                recyclerView.invalidate();
                horizontalViewAdapter.notifyDataSetChanged();
                Log.i(tag, "gett=>" + selectedContacts);
                Log.i(tag, "gett=>" + horizontalViewAdapter.getItemCount());
            }
        });

    // The initial subtitle shows zero before anything is picked; updateSubtitle() updates it after each
    // change.
    getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>0 of 256 selected </font>"));


    nextActionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selected refers to the same list as selectedContacts; it is not a copy.
            selected = selectedContacts;
            ArrayList<String> selectedUsernames = new ArrayList<String>();
            Bundle bundle = new Bundle();
            // Usernames are collected in selection order, which is the order the strip shows.
            for (int i=0;i<selected.size();i++){
                selectedUsernames.add(selected.get(i).getUsername());
            }

            // With nothing selected the user only gets a toast and stays on this screen.
            if (selected.isEmpty()){
                Toast.makeText(NewGroupActivity.this, R.string.new_group_toast_choose_at_least_one, Toast.LENGTH_SHORT).show();
            }else {
                toNewGroupSetupActivity("New Group Activity",selectedUsernames);
                Log.i(tag, "getData=>" + selectedUsernames);
            }
        }
    });
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty intent to the caller.
        setResult(RESULT_OK, new Intent());
        // The selection flag is cleared by matching usernames. This costs selected × contacts
        // comparisons.
        for(int i = 0; i < selectedContacts.size(); i++){
            for(int j = 0; j < contactList.size(); j++){
                if(contactList.get(j).getUsername().equals(selectedContacts.get(i).getUsername())){
                    contactList.get(j).setSelected(false);
                }
            }
        }
        finish();
    }

    /**
     * The shown count is the size of the list passed in. For example, three picks give "3 of 256
     * selected".
     */
    public void updateSubtitle(ArrayList<Contact> selected) {
        int sizes =selected.size();
        getSupportActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>" + sizes + " of 256 selected </font>"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_group_menu, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        // Search configuration is taken from the searchable info declared for this component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search");

        ImageView magImage = searchView.findViewById(R.id.search_button);
        magImage.setImageResource(R.drawable.search_icon);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling, because
                // filtering already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change filters again from the full list, so deleting characters widens the
                // results again.
                searchString = newText;
                filter(searchString);
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;
                searchString = "";
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                searchString = "";
                // Closing the search resets the adapter's search string to empty. Returning false
                // lets the SearchView carry out its normal close.
                adapter.setSearchString(searchString);
                return false;
            }
        });

        // Keeps the search field from holding focus when the menu is first built.
        searchView.clearFocus();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
    }

    /**
     * Called from onCreate after contactList has been filled. It decorates the existing Contact
     * objects in place and ends by copying them into tempContactList.
     */
    public void loadContactList() {
        Log.i(tag, "loadContactList");

        // Each row holds the stored image path in column 0 and phone_number in column 1. Column 1
        // is compared with each contact's username.
        String selectImageQuery = "SELECT image, phone_number FROM contactlist";
        final ArrayList<ArrayList<Object>> usernameWithImage = DatabaseHelper.freeStyleSelect(selectImageQuery);

        if (!usernameWithImage.isEmpty()) {
            Log.i(tag, "usernameWithImage = " + usernameWithImage.toString());
            for (int i = 0; i < usernameWithImage.size(); i++) {
                for (int j = 0; j < contactList.size(); j++) {
                    // This runs for every contact on every database row, so loading clears every
                    // selection flag whenever the table has any rows.
                    contactList.get(j).setSelected(false);
                    if (usernameWithImage.get(i).get(1).equals(contactList.get(j).getUsername())) {
                        // A stored path that is neither null nor the text "null" is read from
                        // storage. If that file cannot be read, the contact is marked as having no
                        // image.
                        if (usernameWithImage.get(i).get(0) != null && !usernameWithImage.get(i).get(0).equals("null")) {
                            Log.i(tag, "db has image");
                            byte[] image = General.readImageFile(usernameWithImage.get(i).get(0).toString());
                            if (image == null) {
                                contactList.get(j).setImage(null);
                                contactList.get(j).setHasImage(false);
                            } else {
                                contactList.get(j).setImage(image);
                                contactList.get(j).setHasImage(true);
                            }
                            Log.i(tag, "Load from storage");
                        } else {
                            // Otherwise the avatar is fetched from the contact's vCard on a
                            // background thread. The task holds the Contact object itself, so it
                            // still updates the right entry after the sort below reorders the
                            // list.
                            final Contact contactWithVCardImage = contactList.get(j);
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    VCard vCard = null;
                                    try {
                                        // Any failure in building the JID or loading the vCard is
                                        // caught and printed. vCard then stays null and the
                                        // contact is shown without an image.
                                        VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                                        EntityBareJid userJID = JidCreate.entityBareFrom(contactWithVCardImage.getUsername() + "@" + BuildConfig.host);
                                        vCard = vCardManager.loadVCard(userJID);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (vCard != null) {
                                        final byte[] image = vCard.getAvatar();
                                        if (image != null) {
                                            // Model and adapter updates are posted to the UI
                                            // thread. The file write and database update below
                                            // stay on the background thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contactWithVCardImage.setImage(image);
                                                    contactWithVCardImage.setHasImage(true);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });

                                            String imageName = contactWithVCardImage.getUsername();
                                            // The avatar is cached in a file named after the
                                            // username, and its path is saved in contactlist, so
                                            // the next load takes the storage branch instead of
                                            // the network.
                                            File imageFile = General.writeImageFile(application.getApplicationContext(), imageName, image);
                                            // single quotes are doubled so the values cannot break out of the SQL literals
                                            String updateImageQuery = "UPDATE contactlist SET image = '" + String.valueOf(imageFile).replace("'", "''") + "' WHERE phone_number = '" + contactWithVCardImage.getUsername().toString().replace("'", "''") + "'";
                                            DatabaseHelper.freeStyleQuery(updateImageQuery);
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                contactWithVCardImage.setImage(null);
                                                contactWithVCardImage.setHasImage(false);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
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

        // One query per contact: any row in blockeduser for the username marks the contact
        // blocked, and no row clears the flag.
        for(int i = 0; i < contactList.size(); i++) {
            String selectQuery = "SELECT blocked_number FROM blockeduser WHERE blocked_number ='" + contactList.get(i).getUsername().replace("'", "''") + "'";
            ArrayList<ArrayList<Object>> usersData = DatabaseHelper.freeStyleSelect(selectQuery);

            if (!usersData.isEmpty()) {
                contactList.get(i).setBlock(true);

            } else {
                contactList.get(i).setBlock(false);

            }
        }

        // Sorts by name ignoring case, with ties broken by case-sensitive compareTo. For example,
        // "anna" and "Anna" tie in the first step, then "Anna" comes first because uppercase
        // letters have lower code points.
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                int c;
                c = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                if (c == 0)
                    c = compareName(o1, o2);
                return c;
            }

            public int compareName(Contact lhs, Contact rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // addAll appends, so the snapshot matches contactList only while loadContactList runs once
        // per instance. The sort has already run, so filter results keep this order.
        tempContactList.addAll(contactList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The parent label goes out as the "parent" extra and the usernames as "contactInfo". The
     * screen then waits for a result under NEW_GROUP_SETUP_REQUEST_CODE.
     */
    public void toNewGroupSetupActivity(String parent, ArrayList<String> selectedUsernames) {
        //true for only startActivityForResult
        startAnotherActivity = true;
        Intent mainIntent = new Intent(NewGroupActivity.this, NewGroupSetupActivity.class);

        mainIntent.putExtra("parent", parent);
        mainIntent.putStringArrayListExtra("contactInfo",selectedUsernames);
        Log.i(tag, "getData=>"+selectedUsernames);

        // With CLEAR_TOP, if a NewGroupSetupActivity is already in the task, the activities above
        // it are cleared instead of a second copy being stacked.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(mainIntent, NEW_GROUP_SETUP_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result branches reset startAnotherActivity, and only a cancel is logged. Results
        // for other request codes are ignored here.
        switch (requestCode){
            case NEW_GROUP_SETUP_REQUEST_CODE:
                if(resultCode == RESULT_CANCELED){
                    //if result == 0 it means new group setup activity finish with error
                    startAnotherActivity = false;
                    Log.i(tag,"New Group Setup Activity ended with error.");
                }else{
                    //any other result means new group setup activity finish with no error
                    startAnotherActivity = false;
                }
                break;
        }
    }

    /**
     * Removes only the first selected entry with a matching username, because of the break. It
     * then clears the flag on every contactList entry with that username and refreshes the
     * subtitle, the list and the strip.
     */
    public void remove(Contact contact)
    {   for(int i =0;i<selectedContacts.size();i++){
        if(selectedContacts.get(i).getUsername().equals(contact.getUsername())) {
            selectedContacts.remove(selectedContacts.get(i));
            break;
        }
    }
        updateSubtitle(selectedContacts);
        for(int i=0;i<contactList.size();i++){
            if(contactList.get(i).getUsername().equals(contact.getUsername())){
                contactList.get(i).setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();
        horizontalViewAdapter.notifyDataSetChanged();
    }

    /**
     * Matching is a case-insensitive substring test on the name. For example, "an" keeps "Anna"
     * and "Dan" but drops "Bob". An empty query restores every contact from tempContactList.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        contactList.clear();
        if (charText.length() == 0) {
            contactList.addAll(tempContactList);

        }

        else {
            for (int i = 0; i < tempContactList.size(); i++) {
                if (tempContactList.get(i).getName().toLowerCase().contains(charText)) {
                    contactList.add(tempContactList.get(i));
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Any type other than REACH_MAX_LIMIT falls through to the generic invalid-request message,
     * and that dialog can be cancelled.
     */
    public void displayDialog(String type) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(NewGroupActivity.this);
        switch (type) {
            case NewGroupActivity.REACH_MAX_LIMIT:
                dialog.setTitle(R.string.new_group_dialog_title_reach_max_limit);
                dialog.setMessage(R.string.new_group_dialog_msg_reach_max_limit);
                dialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;
            default:
                dialog.setMessage(R.string.all_dialog_invalid_request);
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;
        }

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void finish() {
        // The finish receiver is unregistered whenever the screen finishes, whether by back, by
        // broadcast or by teardown.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        finish();
        super.onDestroy();
    }


}
