/*
 * Lists the live chat rows (one per tag) for the selected business account, reading them from
 * local database helpers and keeping the list, the drawer and the badges current through local
 * broadcasts. The broadcasts are received only between onResume and onPause. onResume rebuilds the
 * screen in a fixed order: toolbar, filter count, receiver, drawer, data loads, and finally the
 * list adapter that wraps the loaded chats. Choosing an account in the drawer either shows an
 * invitation dialog, whose answer is posted to the server, or reloads the list for that account.
 * Every server call goes through callWebService, whose completion listener branches on the request
 * path. That branch then stores a vCard, changes an account's active_flag, or creates local chat
 * rows and opens the user listing.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.LiveChatListingAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.LiveChatDBHelper;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChat;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.vCard;
import net.meltetro.uicomponents.DrawerBadgeDrawable;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;

public class LiveChatListingActivity extends NavigationActivity implements LiveChatListingAdapter.LiveChatListingInterface {

    /**
     * Log tag for most of this activity's messages; a few calls below log under "tag" instead.
     */
    private final String TAG = "LiveChatListingActivity";

    // getting arraylist from live chat db
    public ArrayList<LiveChat> liveChats = new ArrayList<>();

    /**
     * A new receiver is built by setupBroadcastReceiver on every onResume and unregistered in
     * onPause, so its callbacks only run while the activity is in the foreground.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These four actions, plus five literal strings used directly in the receiver switch and the
     * IntentFilter, make up the broadcasts this screen reacts to; a case only fires if the same
     * string is also added to the filter.
     */
    private static final String UPDATE_LIVE_CHAT = "updateLiveChat";
    private static final String UPDATE_LIVE_CHAT_BADGES = "updateLiveChatBadges";
    private static final String UPDATE_BUSINESS_ACCOUNT = "updateBusinessAccount";
    private static final String ADD_NEW_BUSINESS_ACCOUNT = "addNewBusinessAccount";

    // custom dialog actions
    private static final String CUSTOM_DIALOG_ACTION_RENETER_MOBILE_NUMBER = "newLiveGroupChatReenterMobileNumber";

    /**
     * Replaced by setupLiveChatAdapter on each onResume. onStop, the search listener, the receiver
     * and refreshLiveChatActivity all dereference it, so they rely on onResume having run at least
     * once.
     */
    private LiveChatListingAdapter liveChatListingAdapter;
    private ActionBar actionBar;

    /**
     * Filled by loadFromBusinessStaff with the joined tag names. refreshLiveChatActivity calls
     * clear() on it, so loadFromBusinessStaff must have run first, which onResume guarantees.
     */
    private ArrayList<String> tagListOfStaff;
    private SearchView searchView;
    /**
     * Last query text accepted by onQueryTextChange; searchResultSize puts it into the "No result
     * found" message.
     */
    private String searchString;

    private RecyclerView liveChatRecyclerView;
    private RecyclerView.LayoutManager layoutManager;

    public ExceptionReporter reporter;
    private NavigationView sideDrawer;


    /**
     * Single empty-state label shared by several callers, each setting its own text: "No
     * Messages", "No category." or the search-miss message.
     */
    private TextView emptyLiveChatSearchResult;

    /**
     * Set to false when any request code from 109 to 112 comes back with RESULT_OK.
     */
    private boolean isFromChatroomListingActivity = true;

    private Toolbar liveChatListingDefaultToolbar;
    private Toolbar liveChatListingSelectedToolbar;
    private TextView liveChatListingSelectedCountTextView;
    private ImageButton liveChatListingSelectedPinImageButton;

    // drawer badge
    private DrawerBadgeDrawable badgeDrawable;
    /**
     * Created once in onCreate; every live chat query and insert in this class goes through this
     * helper.
     */
    private LiveChatDBHelper liveChatDBHelper;
    /**
     * Assigned by calculateChat and updateCount, and used by the group-create branch of
     * callWebService, so one of those must have run before that branch reads it.
     */
    private LiveChatUserDBHelper liveChatUserDBHelper;
    private ArrayList<Integer> calMyChat;
    private ArrayList<Integer> calNewChat;

    /**
     * Business whose chats are listed. It is set in onCreate from the intent or the application,
     * replaced after an account switch or an accepted invitation, and read by loadFromLiveChat,
     * the group-create branch and toggleNewLiveGroupChatVisibility. loadFromBusinessStaff and the
     * badge tally read application.getBusinessID() instead.
     */
    private String businessID = "";
    public LinearLayout xunFollowBusinessRow;
    /**
     * Built anew each time an account with active flag 2 is chosen; both of its buttons dismiss it
     * after sending the answer.
     */
    private Dialog invitationDialog;
    /**
     * Set to true after an accepted invitation, or after the server answers "Invalid invitation".
     */
    private boolean sucessFlag = false;
    /**
     * Opens the phone-number dialog for a new group chat; toggleNewLiveGroupChatVisibility shows
     * or hides it.
     */
    private FloatingActionButton newEmployeeChatButton;
    Context context;

    /**
     * The context field is only set by this constructor.
     */
    public LiveChatListingActivity(Context context) {
        this.context = context;
    }

    /**
     * The platform creates activities through a no-argument constructor, so in that case the
     * context field stays null.
     */
    public LiveChatListingActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before onCreateDrawer and the findViewById calls below, which
        // look up views inside it.
        setContentView(R.layout.activity_live_chat_listing);


        // initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // part of drawer layout components
        onCreateDrawer();

        // Stored in the field inherited from NavigationActivity; the crash reporter is registered
        // with the user name and the on/off setting read from the application.
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        liveChatDBHelper = new LiveChatDBHelper(this);

        Intent intent = getIntent();

        // A businessID passed in the intent takes priority; otherwise the application's current
        // business is used.
        if (intent.getStringExtra("businessID") != null) {
            this.businessID = intent.getStringExtra("businessID");
        } else {
            this.businessID = application.getBusinessID();
        }


        // The button is looked up before the visibility toggle runs, because the toggle sets the
        // visibility on it.
        newEmployeeChatButton = findViewById(R.id.newEmployeeChatButton);
        // Raises the button above its sibling views so list rows cannot cover it.
        newEmployeeChatButton.bringToFront();
        toggleNewLiveGroupChatVisibility();
        newEmployeeChatButton.setOnClickListener(view -> displayCreateLiveGroupChat());


        sideDrawer = findViewById(R.id.side_drawer);

        emptyLiveChatSearchResult = findViewById(R.id.live_chat_list_empty_search_result);
    }

    @Override
    protected void onPause() {
        // onResume registers the receiver again.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Resets the adapter's paging flag whenever the screen leaves view; the adapter exists by
        // now because onResume creates it.
        liveChatListingAdapter.isNextPageClicked = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar and badgeDrawable are rebuilt on every resume; updateDrawerToggleBadgeCount
        // further down paints badgeDrawable, so this call must come first.
        setupToolbar();

        // tally filter count
        updateBusinessAccountFilterCount(calBusinessAccountBadges(application.getBusinessID()), application.getBusinessID());
        // init broadcastreceiver
        setupBroadcastReceiver();

        // Attaches drawer click handlers to views held by NavigationActivity.
        clickListener();

        // May start an async vCard fetch when no nickname is cached; the labels are set at once
        // with whatever the application holds now.
        refreshDrawerCurrentAccountInfo();

        loadPersonalAccount();

        // Account data is loaded before the drawer list is built from it. The staff tags and chats
        // are loaded before setupLiveChatAdapter, which wraps the liveChats list as it stands at
        // that moment.
        loadDataFromBusinessAccountDb();
        setupDrawerBusinessAccountList();
        setNavigationAdapter();
        loadFromBusinessStaff();
        loadFromLiveChat();
        calculateChat(liveChats);

        updatePersonalAccountBadgeCount();

        // load up live chat
        setupLiveChatAdapter();
        // Needs the badgeDrawable created in setupToolbar.
        updateDrawerToggleBadgeCount();

        // Any drawer left open, for example by refreshLiveChatActivity, is closed when the screen
        // returns.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.activity_live_chat_listing_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.liveChatMenu_search);
        // The search item's action view is the SearchView that searchThroughLiveChatList
        // configures right after.
        searchView = (SearchView) searchItem.getActionView();

        searchThroughLiveChatList();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home icon was set to a menu drawable in setupToolbar, so it opens the drawer
            // instead of navigating up.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen resets the current account to an empty BusinessAccount, which also
        // happens when the personal account row is clicked.
        super.onBackPressed();
        setCurrentBusinessAccountDetails(new BusinessAccount());
    }

    // when user click on different business account from end drawer
    @Override
    public void toAnotherBusinessAccount(BusinessAccount selectedBusinessAccount) {
        // Builds employeeID from the local parts of both JIDs, dropping the first character of the
        // staff part. For example, business "abc@h" and stream "+6012@h" give uuid "abc", staff_id
        // "+6012" and employeeID "abc_6012". An empty local part in the stream JID makes
        // substring(1) throw.
        String staff_id;
        String uuid;
        String[] businessJidParts = selectedBusinessAccount.getBusinessJID().split("@");
        uuid = businessJidParts[0];
        String[] streamJidParts = selectedBusinessAccount.getStreamBareJID().split("@");
        staff_id = streamJidParts[0];
        final String employeeID = uuid + "_" + staff_id.substring(1);
        // Flag 2 shows the invitation dialog and flag 1 switches the listed account; any other
        // flag only refreshes the empty-state label below.
        if (selectedBusinessAccount.getActiveFlag() == 2) {


            // The title bar is requested off before the content is set; the dialog is shown first
            // and then made cancelable.
            invitationDialog = new Dialog(LiveChatListingActivity.this);
            invitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            invitationDialog.setContentView(R.layout.dialog_follow_business);
            invitationDialog.show();
            invitationDialog.setCancelable(true);


            xunFollowBusinessRow = invitationDialog.findViewById(R.id.xunFollowBusinessRow);
            final TextView xunFollowBusinessMsg = invitationDialog.findViewById(R.id.xunFollowBusinessMsg);
            final Button xunFollowBusinessBtn = invitationDialog.findViewById(R.id.xunFollowBusinessBtn);
            final Button xunIgnoreBusinessBtn = invitationDialog.findViewById(R.id.xunIgnoreBusinessBtn);
            final TextView xunBusinessName = invitationDialog.findViewById(R.id.xunBusinessName);
            final TextView receiverInitial = invitationDialog.findViewById(R.id.receiverInitial);
            final ImageView receiverPhoto = invitationDialog.findViewById(R.id.receiverPhoto);

            // The business picture comes from the locally stored thumbnail found by loadBusiness,
            // and the business name is passed along as well.
            General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto, loadBusiness(selectedBusinessAccount.getBusinessJID()), selectedBusinessAccount.getBusinessName());
            xunBusinessName.setText(selectedBusinessAccount.getBusinessName());
            xunFollowBusinessMsg.setText(selectedBusinessAccount.getBusinessName() + " wants to add you as employee.");
            xunIgnoreBusinessBtn.setText("Reject");
            xunFollowBusinessBtn.setText("Accept");

            // Posts a reject answer. The extras carry the status and the business JID so that the
            // completion handler can set that account's active_flag to 0.
            xunIgnoreBusinessBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (LiveChatListingActivity.this != null) {
                        JsonObject objJson = new JsonObject();
                        objJson.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                        objJson.addProperty("employee_id", employeeID);
                        objJson.addProperty("status", "reject");
                        Gson gson = new Gson();
                        Bundle extras = new Bundle();
                        extras.putString("status", "reject");
                        extras.putString("businessID", selectedBusinessAccount.getBusinessJID());
                        callWebService("/xun/app/business/employee/response", CurlWebService.RequestMethod.POST, gson.toJson(objJson), extras);
                    }
                    invitationDialog.dismiss();

                }
            });

            // Makes the invited account current before sending, so the app switches right away. On
            // success the handler sets active_flag to 1, switches businessID and reloads the
            // drawer.
            xunFollowBusinessBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    JsonObject objJson = new JsonObject();
                    objJson.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                    objJson.addProperty("employee_id", employeeID);
                    objJson.addProperty("status", "accept");
                    Gson gson = new Gson();
                    Bundle extras = new Bundle();
                    extras.putString("status", "accept");
                    extras.putString("businessID", selectedBusinessAccount.getBusinessJID());
                    setCurrentBusinessAccountDetails(selectedBusinessAccount);
                    callWebService("/xun/app/business/employee/response", CurlWebService.RequestMethod.POST, gson.toJson(objJson), extras);
                    invitationDialog.dismiss();
                }
            });


        } else if (selectedBusinessAccount.getActiveFlag() == 1) {
            // Only a different account triggers a reload. businessID is re-read from the
            // application after setCurrentBusinessAccountDetails, so the list, the button toggle
            // and the profile link follow the new account.
            if (!selectedBusinessAccount.getBusinessJID().equals(application.getBusinessID())) {
                setCurrentBusinessAccountDetails(selectedBusinessAccount);
                businessID = application.getBusinessID();
                // refreshLiveChatActivity opens the drawer at its end, and the next line but one
                // closes it again.
                refreshLiveChatActivity();
                toggleNewLiveGroupChatVisibility();
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }

        }

        // Runs for every flag; for flag 2 the list has not changed yet, because the answer is sent
        // asynchronously.
        if (liveChats.isEmpty()) {
            emptyLiveChatSearchResult.setVisibility(View.VISIBLE);
            emptyLiveChatSearchResult.setText("No Messages");
        } else
            emptyLiveChatSearchResult.setVisibility(View.GONE);

    }

    private void setupToolbar() {

        liveChatListingDefaultToolbar = findViewById(R.id.live_chat_listing_default_toolbar);
        setSupportActionBar(liveChatListingDefaultToolbar);

        // A local ActionBar is used here, and the menu drawable replaces the back arrow.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.menu);
        refreshToolbarTitle();

        // mount drawer layout with toolbar
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, liveChatListingDefaultToolbar, R.string.live_chat_listing2_open_navi_drawer, R.string.live_chat_listing2_close_navi_drawer);

        // The toggle's arrow drawable is replaced by the badge drawable, which
        // updateDrawerToggleBadgeCount colours and labels.
        badgeDrawable = new DrawerBadgeDrawable(actionBar.getThemedContext());
        drawerToggle.setDrawerArrowDrawable(badgeDrawable);

    }

    private void refreshToolbarTitle() {
        // The title always follows the application's business name, so it changes after
        // setCurrentBusinessAccountDetails.
        liveChatListingDefaultToolbar.setTitle(application.getBusinessName());
    }

    private void refreshDrawerCurrentAccountInfo() {
        // An empty cached nickname starts a vCard request. Its completion stores the nickname and
        // image in the application but does not call this method again, so the labels update on a
        // later call.
        if (application.getEmployeeNickname().isEmpty()) {
            retrieveEmployeeDetailsFromServer();
        }

        General.displayEmployeePicture(application.getApplicationContext(), application.getScreenDensity(), leftDrawerCurrentAccountUserInitial, leftDrawerCurrentAccountUserPhoto, application.getEmployeeImage());
        leftDrawerCurrentAccountName.setText(application.getEmployeeNickname());
        leftDrawerCurrentAccountSubInfo.setText(application.getBusinessName());
    }

    private void setupLiveChatAdapter() {
        // Each call builds a new layout manager and a new adapter around the current liveChats
        // list, dropping any filter applied to the old adapter.
        liveChatRecyclerView = findViewById(R.id.live_chat_list);
        layoutManager = new LinearLayoutManager(this);

        liveChatRecyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        liveChatListingAdapter = new LiveChatListingAdapter(liveChats, this, this);

        liveChatRecyclerView.setAdapter(liveChatListingAdapter);


        // When the list is empty the label reads "No category.", while the receiver and the
        // account switch use "No Messages".
        if (liveChats.isEmpty()) {
        emptyLiveChatSearchResult.setVisibility(View.VISIBLE);
        emptyLiveChatSearchResult.setText("No category.");
        }else{
            emptyLiveChatSearchResult.setVisibility(View.GONE);
        }

    }

    private void refreshLiveChatActivity() {
        refreshToolbarTitle();
        refreshDrawerCurrentAccountInfo();
        setupDrawerBusinessAccountList();
        // The cleared list is pushed to the adapter first, emptying the view. loadFromLiveChat
        // then assigns a new list object to liveChats instead of refilling this one, so the second
        // updateLiveChatList call is what shows the new rows.
        tagListOfStaff.clear();
        liveChats.clear();
        liveChatListingAdapter.updateLiveChatList(liveChats);


        loadFromBusinessStaff();
        loadFromLiveChat();
        liveChatListingAdapter.updateLiveChatList(liveChats);
        // The drawer is opened so the new account appears in the drawer list;
        // toAnotherBusinessAccount closes it right after.
        drawerLayout.openDrawer(GravityCompat.START);

    }

    private void searchThroughLiveChatList() {
        // use of onQueryTextListener in searchview
        searchView.setQueryHint("Search");
        searchView.setFocusable(true);
        // Focus is requested when the menu is built, so the search field takes touch focus at
        // once.
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit applies the same filter as typing; returning false keeps SearchView's
                // default submit handling.
                liveChatListingAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text longer than 255 characters is consumed without filtering, so the previous
                // filter and searchString remain in effect.
                if (newText.length() > 255) {
                    return true;
                }
                liveChatListingAdapter.getFilter().filter(newText);
                // Saved for the no-result message shown by searchResultSize.
                searchString = newText;
                return false;
            }
        });

    }

    private void clickListener() {
        leftDrawerPersonalAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the account and then calls onBackPressed, which resets it again after
                // finishing the normal back handling.
                setCurrentBusinessAccountDetails(new BusinessAccount()); // resets BusinessAccount details
                onBackPressed();
            }
        });
        leftDrawerEditStaffProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen opens with the staff role and the currently listed
                // businessID.
                toViewProfileActivity();
            }
        });
        leftDrawerCurrentAccountUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toViewProfileActivity();
            }
        });
    }

    private void toViewProfileActivity() {
        Intent intentParent = new Intent(this, ViewProfileActivity.class);
        // ViewProfileActivity receives "staff" as its activity extra, together with the business
        // id; no result is requested.
        intentParent.putExtra("activity", "staff");
        intentParent.putExtra("businessID", businessID);
        startActivity(intentParent);
    }

    private void toBusinessProfile() {
        Intent intentParent = new Intent(this, BusinessDetailActivity.class);
        intentParent.putExtra("parent", "LiveChatListing");
        // Passes only the part of the application's business id before '@'; CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance on the stack, and the result comes back as
        // request 112.
        intentParent.putExtra("uuid", application.getBusinessID().split("@")[0]);
        intentParent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intentParent, 112);
    }

    private void toStarredMessages() {
        Intent intent = new Intent(this, StarredMessagesActivity.class);
        intent.putExtra("parent", "LiveChatListing");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 104 has no case in onActivityResult, so its result is ignored.
        startActivityForResult(intent, 104);
    }

    private void toSetting() {
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        intentSettings.putExtra("parentActivity", "liveChatMainActivity");
        // Returns as request 109, which closes the drawer in onActivityResult.
        startActivityForResult(intentSettings, 109);
    }

    // collect the tag names the staff has joined in the current business
    private void loadFromBusinessStaff() {
        // A new list is created on every call, so earlier tag names never carry over.
        tagListOfStaff = new ArrayList<>();
        // get all the joined tag from current business id
        ArrayList<BusinessStaff> businessStaffList = new ArrayList<>();
        ArrayList<String> businessStaffTagColumn = new ArrayList<String>() {{
            add("tag_name");
        }};
        // The filter uses the application's business id rather than the businessID field, and
        // keeps only rows whose active_flag is '1'.
        String businessStaffJoinedTagClause = "business_jid = " + sqlLiteral(application.getBusinessID()) + " AND active_flag = '1'"; // 1 is joined
        businessStaffList = businessStaffDBHelper.selectBusinessStaffTableQuery(businessStaffTagColumn, businessStaffJoinedTagClause, null, null, null);
        for (BusinessStaff businessStaff : businessStaffList) {
            tagListOfStaff.add(businessStaff.getTagName());
        }
    }

    /**
     * Loads one row per business and tag for the current user, with the groups ordered newest
     * first by created_timestamp.
     */
    public void loadFromLiveChat() {
        ArrayList<String> columnList = new ArrayList<String>() {{
            add("name_color");
            add("business_jid");
            add("content_type");
            add("custom_tone");
            add("message_body");
            add("sender_jid");
            add("stream_bare_jid");
            add("tag_name");
            add("outgoing_flag");
            add("mute_validity");
            add("created_timestamp");
            add("filtered_count");
        }};
        // Rows must match both the listed businessID and this user's stream JID (user name plus
        // "@" plus host).
        String selection = "business_jid = " + sqlLiteral(businessID) + " AND stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host);

        String groupBy = "business_jid, tag_name";
        String sortOrder = "created_timestamp DESC";
        ArrayList<LiveChat> chats = new ArrayList<>();
        chats = liveChatDBHelper.selectLiveChatTableQuery(columnList, selection, groupBy, sortOrder, null);
        if(!chats.isEmpty()){
            for(int i=0; i<chats.size();i++){
              updateCount(chats.get(i));
            }
        }
        // The field now points at the new list; an adapter built earlier keeps the old list until
        // updateLiveChatList is called with this one.
        liveChats = chats;

    }

    private void calculateChat(ArrayList<LiveChat> liveChats) {
        calNewChat = new ArrayList<>();
        calMyChat = new ArrayList<>();
        liveChatUserDBHelper = new LiveChatUserDBHelper(this);
        for(int i=0; i<liveChats.size();i++){
        }
    }

    private LiveChat updateCount(LiveChat liveChat) {
        calNewChat = new ArrayList<>();
        calMyChat = new ArrayList<>();
        liveChatUserDBHelper = new LiveChatUserDBHelper(this);
        return liveChat;
    }


    /**
     * Each action reloads only what it affects: account actions rebuild the drawer and badge, and
     * UPDATE_LIVE_CHAT reloads the whole list.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    // Adding or updating an account rebuilds the drawer list and the badge in the
                    // same way.
                    case UPDATE_BUSINESS_ACCOUNT:
                        setupDrawerBusinessAccountList();
                        updateDrawerToggleBadgeCount();
                        break;
                    case ADD_NEW_BUSINESS_ACCOUNT:
                        setupDrawerBusinessAccountList();
                        updateDrawerToggleBadgeCount();
                        break;
                    case UPDATE_LIVE_CHAT:

                        // reload live chats
                        loadFromLiveChat();

                        // update recyclerview adapter
                        liveChatListingAdapter.updateLiveChatList(liveChats);
                        calculateChat(liveChats);

                        // The empty message shows only when the reload returned no chats.
                        if (liveChats.isEmpty()) {
                            emptyLiveChatSearchResult.setVisibility(View.VISIBLE);
                            emptyLiveChatSearchResult.setText("No Messages");
                        } else {
                            emptyLiveChatSearchResult.setVisibility(View.GONE);
                        }
                        Log.i(TAG,"running live chat");

                        break;
                    // Re-reads every row for the tag and business named in the extras. The first
                    // row's filtered_count is copied onto each in-memory chat with the same
                    // business and tag, and then the whole adapter is redrawn.
                    case UPDATE_LIVE_CHAT_BADGES:
                        Log.i(TAG, "broadcastReceiver: " + UPDATE_LIVE_CHAT_BADGES + " with tag list size " + liveChats.size());
                        ArrayList<String> columnList = new ArrayList<String>() {{
                            add("name_color");
                            add("business_jid");
                            add("content_type");
                            add("custom_tone");
                            add("message_body");
                            add("sender_jid");
                            add("stream_bare_jid");
                            add("tag_name");
                            add("outgoing_flag");
                            add("mute_validity");
                            add("created_timestamp");
                            add("filtered_count");
                        }};
                        String tagName = intent.getStringExtra("tagName");
                        String businessJid = intent.getStringExtra("businessJid");
                        String selection = "business_jid =" + sqlLiteral(businessJid) + " AND tag_name =" + sqlLiteral(tagName);
                        ArrayList<LiveChat> updatedBadgesJoinedTag;
                        updatedBadgesJoinedTag = liveChatDBHelper.selectLiveChatTableQuery(columnList, selection, null, null, null);
                        if (!updatedBadgesJoinedTag.isEmpty()) {
                            // check through array list if match => update badge on business name
                            for (int i = 0; i < liveChats.size(); i++) {
                                if (liveChats.get(i).getBusinessJID().equals(businessJid) && liveChats.get(i).getTagName().equals(tagName)) {
                                    liveChats.get(i).setFilteredCount(updatedBadgesJoinedTag.get(0).getFilteredCount());
                                }
                            }
                        }
                        liveChatListingAdapter.notifyDataSetChanged();
                        break;
                    // Account data is reloaded before the drawer list is rebuilt; the badge is not
                    // recounted here.
                    case "deactivateBusinessAccount":
                        Log.i("tag", "deactivateBusinessAccount");

                        loadDataFromBusinessAccountDb();
                        setupDrawerBusinessAccountList();
                        break;

                    // After a chat insert, only the personal-account badge and the toggle badge
                    // are recounted.
                    case "afterInsertChat2":
                        updatePersonalAccountBadgeCount();
                        updateDrawerToggleBadgeCount();
                        break;

                    case "updateBusinessBadges":

                        Log.i(TAG, "Broadcastreceiver updateBusinessBadges");
                        setupDrawerBusinessAccountList();
                        updateDrawerToggleBadgeCount();
                        break;
                    case "addNewLiveChat":
                        Log.i(TAG, "Broadcastreceiver addNewLiveChat");
                        setupDrawerBusinessAccountList();
                        updateDrawerToggleBadgeCount();
                        break;
                    // Reloads account rows before rebuilding the drawer, because business details
                    // shown there may have changed.
                    case "refreshBusinessInfos":
                        loadDataFromBusinessAccountDb();
                        setupDrawerBusinessAccountList();
                        break;

                    default:
                }
            }
        };

        // Each of the nine cases in the switch has its action listed here; a new case needs a
        // matching addAction to receive anything.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_BUSINESS_ACCOUNT);
        intentFilter.addAction(UPDATE_LIVE_CHAT);
        intentFilter.addAction(UPDATE_LIVE_CHAT_BADGES);
        intentFilter.addAction(ADD_NEW_BUSINESS_ACCOUNT);
        intentFilter.addAction("afterInsertChat2");
        intentFilter.addAction("updateBusinessBadges");
        intentFilter.addAction("addNewLiveChat");
        intentFilter.addAction("refreshBusinessInfos");
        intentFilter.addAction("deactivateBusinessAccount");

        // LocalBroadcastManager
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onSingleLiveChatClick(String tagName) {
        Intent intent = new Intent(this, LiveChatUserListingActivity.class);
        intent.putExtra("tagName", tagName);
        startActivityForResult(intent, 111);

    }

    @Override
    public void searchResultSize(int size) {
        // Called back by the adapter with the size of the filtered list; a size of zero hides the
        // list and shows the query in the label.
        if (size > 0) {
            emptyLiveChatSearchResult.setVisibility(View.GONE);
            liveChatRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyLiveChatSearchResult.setVisibility(View.VISIBLE);
            liveChatRecyclerView.setVisibility(View.GONE);
            emptyLiveChatSearchResult.setText("No result found for '" + searchString + "'");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 109 to 112 close the drawer and clear the flag when they return RESULT_OK; other
        // codes, such as 104, do nothing, and any other result code is only logged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 109: // Returning Settings
                    drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
                    isFromChatroomListingActivity = false;
                    break;
                case 110:
                    drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
                    isFromChatroomListingActivity = false;
                    break;
                case 111:
                    drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
                    isFromChatroomListingActivity = false;
                    break;
                case 112:
                    drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
                    isFromChatroomListingActivity = false;
                    break;
            }
        } else {
            Log.e(TAG, "onResultActivity result code is " + resultCode);
        }
    }

    /**
     * Counts the rows with a positive filtered_count, not the sum of those counts: rows holding 3,
     * 0 and 5 give 2. The query spans the whole business, with no filter on the user's stream JID.
     */
    public int calBusinessAccountBadges(String business_jid){
        ArrayList<LiveChat> businessBadges = new ArrayList<>();
        ArrayList<String> columnTag = new ArrayList<String>() {{
            add("filtered_count");
        }};
        String selection = "business_jid =" + sqlLiteral(business_jid);

        businessBadges = liveChatDBHelper.selectLiveChatTableQuery(columnTag, selection,null, null, null);
        int totalCount = 0;
        if(!businessBadges.isEmpty()){
            for(int i = 0; i<businessBadges.size(); i++ ){
                if(businessBadges.get(i).getFilteredCount() > 0){
                    totalCount++;
                }
            }
        }
        return totalCount;
    }

    public void updateBusinessAccountFilterCount(int filterCount, String business_jid){
        // A new helper is created per call. Only the account row for this business and this user's
        // stream JID receives the count.
        BusinessAccountDBHelper businessAccountDBHelper = new BusinessAccountDBHelper(application.getApplicationContext());

        ContentValues contentValues = new ContentValues();
        contentValues.put("filtered_count", filterCount);

        // to filter(select) the row
        String selectArgs = "business_jid =" + sqlLiteral(business_jid) + " AND stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host);

        // target(update) the row
        businessAccountDBHelper.updateExistingBusinessAccount(contentValues, selectArgs, null);
    }


    private void callWebService(final String callurl, CurlWebService.RequestMethod method, String input, final Bundle extras) {
        // Every server call shares this setup. The request path decides which branch the
        // completion and error listeners take, and extras carry what those branches need.
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(input);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + response.getData());

                Map<String, Object> responseData = response.getData();

                // contains is used because the vCard path is followed by a query string.
                if (callurl.contains("/xun/app/business/employee/vcard/get")) {
                    Log.i("tag", callurl + responseData.get("vcard"));

                    final String finalUserID = (String) responseData.get("jid");
                    final vCard staffvCard = new vCard();
                    staffvCard.setUserID(finalUserID);
                    Map<String, Object> vCardResponse = (Map<String, Object>) responseData.get("vcard");

                    // Any failure while reading the photo, including a missing vcard map, is
                    // caught and leaves the image unset; the nickname is read with null checks
                    // after the try block.
                    try {
                        JsonParser vCardParser = new JsonParser();
                        JsonObject vCardObj = (JsonObject) vCardParser.parse(vCardResponse.get("photo").toString());
                        if (vCardObj.get("binval") != null) {
                            Object vCardImgPath = General.writeImageFile(
                                    application.getApplicationContext(),
                                    finalUserID,
                                    Base64.decode(vCardObj.get("binval").toString(), Base64.DEFAULT)
                            );
                            staffvCard.setvCardImg(String.valueOf(vCardImgPath));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    staffvCard.setvCardNickname(vCardResponse != null && vCardResponse.get("nickname") != null ? vCardResponse.get("nickname").toString() : null);
                    // The vCard is saved locally, and its image and nickname become the
                    // application's cached employee details.
                    vCardDBHelper.insertvCard(staffvCard);
                    application.setEmployeeImage(General.readImageFile(staffvCard.getvCardImg()));
                    application.setEmployeeNickname(staffvCard.getvCardNickname());

                } else if (callurl.equals("/xun/app/business/employee/response")) {
                    // Both callers of this path pass extras containing "status" and "businessID".
                    // Reject sets the account's active_flag to 0 and changes nothing else.
                    if (extras.getString("status").equals("reject")) {
                        ContentValues updateBusinessAccountParams = new ContentValues();
                        updateBusinessAccountParams.put("active_flag", 0);
                        String businessAccountSelectArgs = "business_jid =" + sqlLiteral(extras.getString("businessID"));
                        businessAccountDBHelper.updateExistingBusinessAccount(updateBusinessAccountParams, businessAccountSelectArgs, null);
                    }
                    if (extras.getString("status").equals("accept")) {
                        ContentValues updateBusinessAccountParams = new ContentValues();
                        updateBusinessAccountParams.put("active_flag", 1);
                        String businessAccountSelectArgs = "business_jid =" + sqlLiteral(extras.getString("businessID"));
                        businessAccountDBHelper.updateExistingBusinessAccount(updateBusinessAccountParams, businessAccountSelectArgs, null);
                        // businessID is switched to the accepted account before
                        // retrieveEmployeeDetailsFromServer, which builds the employee JID from
                        // it.
                        businessID = extras.getString("businessID");
                        retrieveEmployeeDetailsFromServer();
                        sucessFlag = true;
                        loadDataFromBusinessAccountDb();
                        setupDrawerBusinessAccountList();
                    }
                } else if (callurl.contains("/xun/app/livechat/group/create")) {


                    // add entry to livechat
                    ArrayList<String> selectionColumn = new ArrayList<String>() {{
                        // This one-column list is reused for the live chat, inbox and
                        // business-account lookups below.
                        add("id");
                    }};
                    ArrayList<LiveChat> existingLiveChat = new ArrayList<>();
                    // A "Service Notification" live chat row is inserted only when the business
                    // has none yet.
                    String livechatSelection = "business_jid = " + sqlLiteral(businessID) + " AND tag_name = 'Service Notification'";
                    existingLiveChat.addAll(liveChatDBHelper.selectLiveChatTableQuery(
                            selectionColumn,
                            livechatSelection,
                            null,
                            null,
                            null));


                    if (existingLiveChat.isEmpty()) {
                        LiveChat liveChat = new LiveChat();

                        String newProfileDefaultColor = "#FA6667"; // Red: #FA6667
                        // The ringtone comes from the application's notification sound; the colour
                        // defaults to red unless the resource array lookup succeeds.
                        String newProfileDefaultRingtone = application.notificationSound;

                        try {
                            // fetch color from resources
                            String[] colorsStringArray = LiveChatListingActivity.this.getResources().getStringArray(R.array.default_color);
                            // nextInt(length) picks any index of the array. Any exception here
                            // keeps the default red.
                            newProfileDefaultColor = colorsStringArray[new Random().nextInt(colorsStringArray.length)];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        liveChat.setNameColor(newProfileDefaultColor);
                        liveChat.setBusinessJID(businessID);
                        liveChat.setCustomTone(newProfileDefaultRingtone);
                        liveChat.setContentType("text");
                        liveChat.setMessageBody("");
                        liveChat.setSenderJID("");
                        liveChat.setStreamBareJID(application.getUsername() + "@" + BuildConfig.host);
                        liveChat.setTagName("Service Notification");
                        liveChat.setOutgoingFlag(false);
                        // The row starts with an empty body and sender, filtered_count 0 and the
                        // current time in milliseconds.
                        liveChat.setCreatedTimestamp(System.currentTimeMillis());
                        liveChat.setFilteredCount(0);
                        liveChatDBHelper.insertLiveChat(liveChat);
                    }

                    // add entry to livechat user's inbox
                    ArrayList<LiveChatUser> existingLiveChatUser = new ArrayList<>();
                    // The inbox row is keyed by the chat room JID returned by the server; a
                    // response without chat_room_jid makes toString throw here.
                    String livechatUserSelection = "business_jid = " + sqlLiteral(businessID) + " AND chatroom_jid = " + sqlLiteral(responseData.get("chat_room_jid").toString());
                    existingLiveChatUser.addAll(liveChatUserDBHelper.selectLiveChatUserTableQuery(selectionColumn, livechatUserSelection,null, null, null));

                    if (existingLiveChatUser.isEmpty()) {
                        LiveChatUser liveChatUser = new LiveChatUser();
                        liveChatUser.setAttendedStaffJID("");
                        liveChatUser.setBusinessJID(businessID);
                        liveChatUser.setChatroomJID(responseData.get("chat_room_jid").toString());
                        liveChatUser.setChatroomStatus("open");
                        // The sender JID is the '+'-prefixed phone number from the extras, plus
                        // "@" and the host.
                        liveChatUser.setSenderJID(extras.getString("userPhoneNumber")+ "@" + BuildConfig.host);
                        liveChatUser.setMessageBody("");
                        liveChatUser.setUnreadCount(0);
                        liveChatUser.setSenderName(extras.getString("userPhoneNumber"));
                        liveChatUser.setStreamBareJID(application.getUsername()+ "@" + BuildConfig.host);
                        liveChatUser.setTagName("Service Notification");
                        liveChatUser.setOutgoingFlag(false);
                        liveChatUser.setUnreadMark(true);
                        liveChatUser.setArchive(false);
                        liveChatUser.setCreatedTimestamp(System.currentTimeMillis());
                        liveChatUserDBHelper.insertLiveChatUser(liveChatUser);
                    }

                    // -1 marks the case where no account row was found, and then no screen is
                    // opened; the query limit "1" returns at most one row.
                    long businessAccountRowID = -1;
                    ArrayList<BusinessAccount> businessAccounts = businessAccountDBHelper.selectBusinessAccountTableQuery(
                            selectionColumn,
                            "business_jid = " + sqlLiteral(businessID) + " AND stream_bare_jid = " + sqlLiteral(application.getUsername() + "@" + BuildConfig.host),
                            null,
                            null,
                            "1");

                    if (!businessAccounts.isEmpty()) {
                        businessAccountRowID = businessAccounts.get(0).getRowID();
                    }

                    // redirects to listing
                    if (businessAccountRowID > -1) {
                        Intent intent = new Intent(LiveChatListingActivity.this, LiveChatUserListingActivity.class);
                        intent.putExtra("tagName", "Service Notification");

                        Bundle bundleForNewLiveGroupChat = new Bundle();
                        bundleForNewLiveGroupChat.putString("liveGroupChatJid", responseData.get("chat_room_jid").toString());
                        bundleForNewLiveGroupChat.putLong("businessAccountRowId", businessAccountRowID);


                        // The same bundle is added both as flat extras and as one nested extra, so
                        // the target activity can read it either way.
                        intent.putExtras(bundleForNewLiveGroupChat);
                        intent.putExtra("bundleForNewLiveGroupChat", bundleForNewLiveGroupChat);
                        startActivityForResult(intent, 111);
                    }
                }
            }
        });

        // Logs the same four fields as the completion listener, then handles two paths.
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + response.getData());
                if (callurl.contains("/xun/app/business/employee/response")) {
                    if (extras.getString("status").equals("accept") || extras.getString("status").equals("reject")) {
                        // An "Invalid invitation" answer marks the account active (flag 1) whether
                        // the user accepted or rejected.
                        if (response.getMessage().equals("Invalid invitation")) {

                            ContentValues updateBusinessAccountParams = new ContentValues();
                            updateBusinessAccountParams.put("active_flag", 1);
                            String businessAccountSelectArgs = "business_jid =" + sqlLiteral(extras.getString("businessID"));
                            businessAccountDBHelper.updateExistingBusinessAccount(updateBusinessAccountParams, businessAccountSelectArgs, null);

                            sucessFlag = true;
                            loadDataFromBusinessAccountDb();
                            setupDrawerBusinessAccountList();
                        }

                    }
                }
                if (callurl.contains("/xun/app/livechat/group/create")) {
                    // The server's message becomes the dialog title; the empty action gives a
                    // plain OK button.
                    displayCustomMessageDialog(response.getMessage(), "");
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.i("tag", "connection error");
            }
        });

        // Runs on the shared thread pool, so several requests from this screen can be in flight at
        // once.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Looks up the business by the part of its JID before '@'. No row gives a null thumbnail, and
     * one row gives the stored image.
     */
    private byte[] loadBusiness(String businessJid) {
        byte[] thumbnail;
        BusinessDBHelper businessDBHelper = new BusinessDBHelper(application.getApplicationContext());
        Business business = new Business();
        ArrayList<Business> businessQueryStore = new ArrayList<>();
        ArrayList<String> businessColumn = new ArrayList<String>() {{
            add("business_image_path");
        }};
        String selectionArgs = "business_uuid = " + sqlLiteral(businessJid.split("@")[0]);
        businessQueryStore = businessDBHelper.selectBusinessTableQuery(businessColumn, selectionArgs, null, null, "1");
        if (businessQueryStore.size() == 0) {
            business.setImage(null);
        }
        if (businessQueryStore.size() == 1) { // Stored locally
            business.setImage(businessQueryStore.get(0).getImage());
        }
        if (businessQueryStore.size() > 2) {
            Log.e("tag", "[Unexpected] Result from Business table exceeds limit parameter placed on select query.");
        }
        thumbnail = business.getImage();
        return (thumbnail);
    }


    private void retrieveEmployeeDetailsFromServer() {
        String streamJID = "";
        String employeeJID = "";

        try {
            // UTF-8 is a charset every Java runtime supports, so the catch block is not reached in
            // practice. URL encoding turns '@' into %40 in both values.
            streamJID = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
            // The employee JID is the business uuid, an underscore and the user name without '+'.
            // For example, "abc@h" and "+6012" give "abc_6012@" plus the live chat host. This
            // matches the employeeID built in toAnotherBusinessAccount for '+'-prefixed names.
            employeeJID = URLEncoder.encode(businessID.split("@")[0] + "_" + application.getUsername().replace("+", "") + "@" + BuildConfig.live_chat_host, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // null extras are passed here. The vCard branch and the error listener's checks do not
        // read extras for this path.
        callWebService("/xun/app/business/employee/vcard/get?stream_jid=" + streamJID + "&employee_jid=" + employeeJID,
                CurlWebService.RequestMethod.GET, "", null);
    }

    private void updateDrawerToggleBadgeCount() {
        // Counts the user's business accounts whose filtered_count is positive, using bound
        // arguments.
        int businessAccountWithUnreadCount = businessAccountDBHelper.countExistingBusinessAccount(
                "stream_bare_jid = ? AND filtered_count > ?",
                new String[]{application.getUsername().concat("@").concat(BuildConfig.host), String.valueOf(0)});

        // Adds one when any chatroom has unread messages, a receive indicator of 1 and a mute
        // validity earlier than now. For example, 2 accounts plus such a chatroom show "3".
        if (chatroomDBHelper.countExistingChatroom(
                "chatroom_unread > ? AND chatroom_receive_indicator = ? AND chatroom_mute_validity < ?",
                new String[]{"0", "1", String.valueOf(System.currentTimeMillis())}) > 0) {
            businessAccountWithUnreadCount++;
        }

        Log.i(TAG, "businessAccountWithUnreadCount = " + businessAccountWithUnreadCount);

        if (businessAccountWithUnreadCount > 0) {
            badgeDrawable.setGreenPaintColor(getResources().getColor(R.color.xun_green));
            badgeDrawable.setBackgroundColor(Color.RED);
            badgeDrawable.setTextPaint(Color.WHITE);
            badgeDrawable.setText(String.valueOf(businessAccountWithUnreadCount));
        } else {
            // A count of zero makes the text and both paints transparent instead of removing the
            // drawable.
            badgeDrawable.setTextPaint(Color.TRANSPARENT);
            badgeDrawable.setBackgroundColor(Color.TRANSPARENT);
            badgeDrawable.setGreenPaintColor(Color.TRANSPARENT);
        }
    }


    private void displayCreateLiveGroupChat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.live_chat_listing2_dialog_title_send_message);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_create_live_group_chat, null);
        builder.setView(dialogView);
        final EditText userPhoneNumberIdEditText = dialogView.findViewById(R.id.userPhoneNumber);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Blank input, after trimming, shows a message dialog whose OK button reopens this
            // dialog, so the user can try again.
            if (userPhoneNumberIdEditText.getText().toString().trim().isEmpty()) {
                displayCustomMessageDialog(this.getResources().getString(R.string.live_chat_listing2_dialog_msg_empty_phone_number), CUSTOM_DIALOG_ACTION_RENETER_MOBILE_NUMBER);
            } else {
                dialog.dismiss();

                JsonObject obJson = new JsonObject();
                // stream_jid here is the application's staff id, not the user name plus host used
                // by the other requests.
                obJson.addProperty("stream_jid", application.getStaffID());
                // The raw input gets a '+' prefix and the host suffix without trimming: "6012"
                // becomes "+6012@" plus the host. The same '+' number goes into extras for the
                // inbox row.
                obJson.addProperty("user_jid", "+" + userPhoneNumberIdEditText.getText().toString() + "@" + BuildConfig.host);
                Gson gson = new Gson();

                Bundle extras = new Bundle();
                extras.putString("userPhoneNumber", "+" + userPhoneNumberIdEditText.getText().toString());
                callWebService("/xun/app/livechat/group/create", CurlWebService.RequestMethod.POST, gson.toJson(obJson), extras);
            }
        });
        builder.setNegativeButton("CANCEL", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void displayCustomMessageDialog(String title, String action) {
        // basic implementation only for displayCreateLiveGroupChat()
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);


        // The reenter action makes OK reopen the create dialog; any other action, including "",
        // only dismisses.
        switch (action) {
            case CUSTOM_DIALOG_ACTION_RENETER_MOBILE_NUMBER:
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    displayCreateLiveGroupChat();
                });
                break;
            default:
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the button only for the matching business and hides it for every other one.
     */
    private void toggleNewLiveGroupChatVisibility() {
        // Compares the businessID field, which is why the method runs again after an account
        // switch; no other business shows the button.
        if (!this.businessID.equals("1@" + BuildConfig.host)) {
            newEmployeeChatButton.setVisibility(View.GONE);
        } else {
            newEmployeeChatButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quotes a value for the SQL selections above through DatabaseUtils.sqlEscapeString, doubling
     * inner quotes: O'Neil becomes 'O''Neil'. String.valueOf turns null into the text 'null', not
     * SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
