package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.NavigationAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.vCard;
import net.meltetro.util.BusinessDepartmentChatroomListAdapter;
import net.meltetro.util.General;

/**
 * Holds the navigation drawer code for the business action bar.
 */

public class NavigationActivity extends BaseActivity implements NavigationAdapter.NavigationItemClick {

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    private final String tag = getClass().getSimpleName();
    //Instantiate LocalBroadcastManager, BroadcastReceiver and Filter variables
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private static final String UPDATE_BUSINESS_ACCOUNT ="updateBusinessAccount";
    private final static String UPDATE_BUSINESS_BADGES="updateBusinessBadges";

    //Instantiate layout objects
    protected TextView leftDrawerCurrentAccountUserInitial;
    protected ImageView leftDrawerCurrentAccountUserPhoto;
    protected EmojiTextView leftDrawerCurrentAccountName;
    protected EmojiTextView leftDrawerCurrentAccountSubInfo;
    protected RecyclerView leftDrawerBusinessAccountList;

    protected NavigationAdapter navigationAdapter;
    //Instantiate list variable
    protected ArrayList<BusinessAccount>businessAccountList;

    protected LinearLayout leftDrawerEmptyBusinessListView;

    //Instantiate Business account layout variable(s)
    protected RelativeLayout leftDrawerPersonalAccount;
    protected TextView leftDrawerPersonalAccountUserInitial;
    protected ImageView leftDrawerPersonalAccountPhoto;
    protected EmojiTextView leftDrawerPersonalAccountName;
    protected TextView leftDrawerPersonalAccountBadge;

    //Instantiate Layout Manager
    protected RecyclerView.LayoutManager recyclerviewLayoutManager;

    //Instantiate Employee ImageView variable
    protected ImageView leftDrawerEditStaffProfile;

    protected vCardDBHelper vCardDBHelper;
    protected BusinessDBHelper businessDBHelper;
    private static final String TAG = "NavigationActivity";
    protected XunApplication application;
    protected ChatroomDBHelper chatroomDBHelper;
    protected BusinessStaffDBHelper businessStaffDBHelper;
    protected BusinessAccountDBHelper businessAccountDBHelper;

    //Permissions
    protected final int READ_CONTACT_PERMISSION = 1;


    //Request Code Constants
    protected final int START_CHAT_REQUEST_CODE = 101;
    protected final int CHATROOM_INBOX_REQUEST_CODE = 102;
    protected final int NEW_GROUP_REQUEST_CODE = 103;
    protected final int STARRED_MESSAGE_REQUEST_CODE = 104;
    protected final int CHATROOM_BUSINESS_REQUEST_CODE = 105;
    protected final int GROUP_INFO_REQUEST_CODE = 106;
    protected final int CONTACT_PROFILE_REQUEST_CODE = 107;
    protected final int BUSINESS_DETAIL_REQUEST_CODE = 108;
    protected final int SETTINGS_REQUEST_CODE = 109;
    protected final int BLOCKED_BUSINESS_REQUEST_CODE = 110;
    protected final int LIVECHATUSER_REQUEST_CODE = 111;
    protected final int BUSINESSPROFILE_REQUEST_CODE = 112;

    //Context Menu Request Codes
    protected final int DELETION_FOR_CHATROOMS = 201;
    protected final int ARCHIVE_FOR_CHATROOMS = 202;
    protected final int MARK_AS_READ_FOR_CHATROOMS = 203;
    protected final int MARK_AS_UNREAD_FOR_CHATROOMS = 204;
    protected final int DELETION_FOR_GROUPS = 205;
    protected final int EXIT_FOR_GROUPS = 206;

    //Development-version Request Codes
    protected final int LOGOUT_FOR_DEV = 207;

    /**
     * Sets up the drawer views, the database helpers and the local broadcast receiver
     * for the business action bar
     */
    protected void onCreateDrawer() {
        //Get layout views
        initView();

        // The helpers are created here, before any query method runs;
        // loadDataFromBusinessAccountDb, the badge count and the broadcast receiver use them
        // without a null check.
        businessAccountDBHelper = new BusinessAccountDBHelper(this);

        businessStaffDBHelper = new BusinessStaffDBHelper(this);

        businessDBHelper = new BusinessDBHelper(this);

        chatroomDBHelper = new ChatroomDBHelper(this);

        vCardDBHelper = new vCardDBHelper(this);

        //Get Instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

       // localBroadcastManager must be assigned first, because the receiver is registered with it.
       // Each call unregisters any earlier receiver, then builds a new receiver object and registers that one.
       setupBroadcastReceiver();

    }

    /**
     * When the user navigates back to this Activity, the onResume() method will re-fetch
     * the layout views and register the local broadcast events
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Get layout views
        initView();
        // initView runs again here, so the view fields point at the views in the current layout
        // before the receiver is set up.
        setupBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        if(localBroadcastManager != null && broadcastReceiver != null){
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Find all screen components and layout views for the business action bar
     */
    private void initView(){
        // Every lookup assumes the current layout has these ids. leftDrawerBusinessAccountList and
        // leftDrawerEditStaffProfile are used straight away, so a layout without them fails inside
        // this method.
        leftDrawerCurrentAccountUserInitial = findViewById(R.id.leftDrawerUserInitial);
        leftDrawerCurrentAccountUserPhoto = findViewById(R.id.leftDrawerUserPhoto);
        leftDrawerCurrentAccountName = findViewById(R.id.leftDrawerAccountName);
        leftDrawerCurrentAccountSubInfo = findViewById(R.id.leftDrawerAccountSubInfo);
        leftDrawerPersonalAccount = findViewById(R.id.navigationPersonalAccount);
        leftDrawerPersonalAccountUserInitial = findViewById(R.id.navigationPersonalInitial);
        leftDrawerPersonalAccountPhoto = findViewById(R.id.navigationPersonalPhoto);
        leftDrawerPersonalAccountName = findViewById(R.id.navigationPersonalName);
        leftDrawerPersonalAccountBadge = findViewById(R.id.navigationPersonalBadgeCount);
        leftDrawerBusinessAccountList = findViewById(R.id.leftDrawerBusinessAccountList);
        //Disable nested scrolling of the RecyclerView
        leftDrawerBusinessAccountList.setNestedScrollingEnabled(false);
        leftDrawerEmptyBusinessListView = findViewById(R.id.leftDrawerEmptyBusinessListView);
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawerEditStaffProfile = findViewById(R.id.editStaffProfile);
        // The edit staff profile icon is hidden on every call, including each onResume.
        leftDrawerEditStaffProfile.setVisibility(View.GONE);
    }

    /**
     * Extract data from the BusinessAccount table in SQLite database for business action bar
     */
    protected void loadDataFromBusinessAccountDb(){
        Log.i(tag,"loadDataFromBusinessAccountDb()");

        // Only rows for the signed-in user are kept. stream_bare_jid must equal the username with
        // "@" + BuildConfig.host appended, quoted by sqlEscapeString, and active_flag must be 1 or 2. The
        // result replaces businessAccountList, so changes made to the old list in memory are
        // dropped.
        businessAccountList = businessAccountDBHelper.selectBusinessAccountTableQuery(new ArrayList<String>(){{
            add("business_jid");//Business JID
            add("business_name");//This column will be used later to set the Business Account name
            add("business_role");//User role with business
            add("stream_bare_jid");//Login ID
            add("active_flag");//Active Flag
            add("created_timestamp");//Created timestamp
            add("filtered_count");
        }},"stream_bare_jid = "+DatabaseUtils.sqlEscapeString(application.getUsername()+"@" + BuildConfig.host) +
                " AND (active_flag = 1 OR active_flag = 2)",null,null,null);
        //Check if businessAccountList is empty
        if(!businessAccountList.isEmpty()){
            for(BusinessAccount rows:businessAccountList){
                //Get businessImage from the Business table using business_uuid
                rows.setBusinessImage(loadBusiness(rows.getBusinessJID().split("@")[0]));
            }
        }else
            Log.i(TAG,"here running");
    }

    /**
     * Instantiate NavigationAdapter and display the data retrieved from the Business Account table in SQLite
     * database onto the RecyclerView
     */
    protected void setupDrawerBusinessAccountList(){
        //Verify if there's any existing previous account in database
        if(businessAccountList.size()==0){
            // Reached when businessAccountList is empty. It must have been loaded earlier, since a
            // null list fails at the size check. The list still shows the personal account and the
            // "create business" footer, so a user with no business can create one.
            leftDrawerEmptyBusinessListView.setVisibility(View.GONE);
            leftDrawerBusinessAccountList.setVisibility(View.VISIBLE);
            setNavigationAdapter();

        }else{
            //Display User Account business list
            leftDrawerEmptyBusinessListView.setVisibility(View.GONE);
            leftDrawerBusinessAccountList.setVisibility(View.VISIBLE);
            //Check if navigationAdapter is null and do necessary operation accordingly
            if(navigationAdapter == null){
                // A new adapter is built from the list already in memory. Only an existing adapter
                // causes a reload from the database first.
                setNavigationAdapter();
            }else{
                loadDataFromBusinessAccountDb();
                navigationAdapter.businessAccountUpdate(businessAccountList);
            }
        }
    }

    /**
     * Consists of reusable code which setup the NavigationAdapter, which defines how data will be displayed
     * by holding the list of business accounts.
     * Call when Adapter needs to be set up
     */
    protected void setNavigationAdapter(){
        // The adapter gets this activity both as its context and as its NavigationItemClick
        // listener.
        navigationAdapter = new NavigationAdapter(businessAccountList,this,this);
        //set the Layout Manager, this determine how the RecyclerView is laid out.
        int mNoOfColumns = BusinessDepartmentChatroomListAdapter.calculateNoOfColumns(this,180);
        // The column count comes from calculateNoOfColumns with 180 passed in. The grid layout
        // manager is rebuilt every time this method runs.
        recyclerviewLayoutManager = new GridLayoutManager(this,mNoOfColumns);
        //Set the adapter that will hold the data and apply it to RecyclerView
        leftDrawerBusinessAccountList.setAdapter(navigationAdapter);
        leftDrawerBusinessAccountList.setLayoutManager(recyclerviewLayoutManager);
    }

    /**
     * Set all attributes of the application down to the current active business.
     * If no business is active, the staff and employee details are cleared
     * @param businessAccount account to switch to, or null to keep the current business
     */
    protected void setCurrentBusinessAccountDetails(BusinessAccount businessAccount){
        // Nothing changes when application is null; the case is only logged.
        if(application!=null){
            // A null businessAccount keeps the stored business id and name, so the staff and
            // employee fields are recomputed for the current business.
            if(businessAccount!=null){
                application.setBusinessID(businessAccount.getBusinessJID());
                application.setBusinessName(businessAccount.getBusinessName());
                application.setBusinessRole(businessAccount.getBusinessRole());
            }
            // getBusinessID() must not return null here. An empty id means no business is active,
            // so all staff and employee fields are reset.
            if(application.getBusinessID().isEmpty()){
                application.setStaffID("");
                application.setEmployeeNickname("");
                application.setEmployeeID("");
                application.setEmployeeImage(null);
            }else{
                String staffId = application.getUsername()+"@"+BuildConfig.host;
                application.setStaffID(staffId);
                //Generate employee id
                String employeeId = application.getBusinessID().split("@")[0]+"_"+application.getUsername().replace("+", "")+"@"+BuildConfig.live_chat_host;
                // The employee id is also the user_id key for the vCard lookup below. When no
                // vCard row matches, the image path and nickname come from an empty vCard.
                application.setEmployeeID(employeeId);
                //Get employee details
                vCard vCard = getEmployeeDetailsFromvCardTable(employeeId);
                //Set employee display picture
                application.setEmployeeImage(General.readImageFile(vCard.getvCardImg()));
                //Set employee nickname
                application.setEmployeeNickname(vCard.getvCardNickname());
            }
        }else
            Log.e(TAG,"XunApplication is null");
    }

    /**
     * Extract the Employee ID from Business Staff table using Business Jid, staff jid and stream bare jid
     * @return the employee id, or an empty string if no single row matched
     */
    private String loadEmployeeIdFromBusinessStaff(String businessJid,String streamBareJid, String staffJid){
        // The result is an empty string whenever the query does not return exactly one row.
        String employeeId = "";
        //1. Extract data from the BusinessStaff table
        ArrayList<BusinessStaff>db = businessStaffDBHelper.selectBusinessStaffTableQuery(new ArrayList<String>(){{
            add("employee_id");
        }},"business_jid = "+DatabaseUtils.sqlEscapeString(businessJid)+" AND stream_bare_jid ="+DatabaseUtils.sqlEscapeString(streamBareJid)+" AND staff_jid = "+DatabaseUtils.sqlEscapeString(staffJid),null,null, "1");
        // The query is limited to "1", so the size is 0 or 1, and the else branch covers the case
        // where nothing matched.
        if(db.size()==1){
            employeeId = db.get(0).getEmployeeID();
        }else
            Log.e(TAG,"loadEmployeeIdFromBusinessStaff incurred a result error with db result of size "+db.size());
        return employeeId;
    }

    /***
     * Get employee detail from vcard table
     */
    private vCard getEmployeeDetailsFromvCardTable(String userId) {
        // A new vCard is returned even when nothing matches, so this method never returns null.
        vCard vCard = new vCard();
        // user_id is matched exactly and at most one row is read. Only the image path and the
        // nickname are selected.
        ArrayList<vCard> db = vCardDBHelper.selectvCardTableQuery(
                new ArrayList<String>() {
                    {
                        add("vcard_image_path");
                        add("vcard_nickname");
                    }
                },
                "user_id = "
                        + DatabaseUtils.sqlEscapeString(userId), null, null,
                "1");
        if (!db.isEmpty()) {
            vCard.setvCardImg(db.get(0).getvCardImg());
            vCard.setvCardNickname(db.get(0).getvCardNickname());
        }else
            Log.e(TAG,"getEmployeeDetailsFromvCardTable incurred a result error with db result of size "+db.size());

        return vCard;
    }

    /**
     * Extracts the business image info from Business table using Business uuid.
     * @result Business Image
     */
    private byte[]loadBusiness(String businessUuid){
        // The method returns null when the business has no row. The limit of "1" means at most one
        // row comes back.
        Business business = new Business();
        ArrayList<Business>db=new ArrayList<>();
        db = businessDBHelper.selectBusinessTableQuery(new ArrayList<String>(){{
            add("business_image_path");
        }},"business_uuid = "+DatabaseUtils.sqlEscapeString(businessUuid),null,null, "1");
        if(db.size()==0)
            business.setImage(null);
        if (db.size()==1)
            business.setImage(db.get(0).getImage());
        if(db.size()>2)
            Log.e(TAG,"[Unexpected] Result from Business table exceeds limit parameter placed on select query.");
        return business.getImage();
    }

    /**
     * Consists of reusable code which sets up BroadcastReceiver
     * Call at the end of onCreateDrawer(), onResume()
     */
    private void setupBroadcastReceiver(){
        if(broadcastReceiver != null){
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        // The receiver reads and replaces businessAccountList and navigationAdapter.
        // LocalBroadcastManager delivers on the main thread, which is the same thread as the views
        // it updates.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //If NavigationAdapter is null, set it up
                if(navigationAdapter == null){
                    // A broadcast can arrive before setupDrawerBusinessAccountList has created the
                    // adapter. businessAccountList must be non-null by then.
                    setNavigationAdapter();
                }
                // The filter below lets through only these two actions, so getAction() is one of
                // them and the switch never sees a null string.
                switch(intent.getAction()){
                    case UPDATE_BUSINESS_ACCOUNT://Update BusinessAccount list
                        loadDataFromBusinessAccountDb();
                        //Update Adapter Data
                        navigationAdapter.businessAccountUpdate(businessAccountList);
                        Log.i(TAG,"update businessAccount");
                        break;
                    // The handler expects a "businessJid" string extra. If the extra is missing,
                    // String.valueOf turns it into the text "null" before escaping.
                    case UPDATE_BUSINESS_BADGES:
                        //Look up the Business Jid from the Intent in the database
                        String businessJid = intent.getStringExtra("businessJid");

                        ArrayList<BusinessAccount> storedBusinessList = businessAccountDBHelper.selectBusinessAccountTableQuery(new ArrayList<String>(){{
                            add("business_jid");//Business JID
                            add("business_name");//This column will be used later to set the Business Account name
                            add("business_role");//User role with business
                            add("stream_bare_jid");//Login ID
                            add("active_flag");//Active Flag
                            add("created_timestamp");//Created timestamp
                            add("filtered_count");
                        }},"business_jid ="+DatabaseUtils.sqlEscapeString(String.valueOf(businessJid)),null,null,null);
                        //If the business_jid still exist in the database, traverse through business account list
                        if(!storedBusinessList.isEmpty()){
                            // Only the count from the first stored row is copied, to every account
                            // in memory whose JID is equal.
                            for(int i=0;i<businessAccountList.size();i++){
                                //If Business JID from the array is similar to Business Jid from Intent
                                if(businessAccountList.get(i).getBusinessJID().equals(businessJid)){
                                    businessAccountList.get(i).setFilteredCount(storedBusinessList.get(0).getFilteredCount());
                                }

                            }
                        }
                        //Update Adapter Data
                        loadDataFromBusinessAccountDb();
                        navigationAdapter.businessAccountUpdate(businessAccountList);
                        break;
                    default:

                       break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_BUSINESS_ACCOUNT);
        intentFilter.addAction(UPDATE_BUSINESS_BADGES);
        // Registration comes after both actions are added, and only those two actions reach
        // onReceive.
        localBroadcastManager.registerReceiver(broadcastReceiver,intentFilter);
    }

    /**
     * Consists of reusable code which sets up the personal account button of the xun business action bar
     * Call when getting ready to load personal account button
     */
    protected void loadPersonalAccount(){
        //Personal Account
        Picasso.with(application.getApplicationContext()).cancelRequest(leftDrawerPersonalAccountPhoto);

        //Get and set personal account display picture
        General.displayPersonalPicture(application.getApplicationContext(),application.getScreenDensity(),
                leftDrawerPersonalAccountUserInitial,leftDrawerPersonalAccountPhoto,application.getDisplayPicture(),
                application.getDisplayName(),null,application.getCurrentChatroomID());

        //Set personal account's name
        leftDrawerPersonalAccountName.setText(application.getDisplayName());
    }

    /**
     * Updates the personal account badge count.
     * Counts the unmuted chatrooms with unread messages and shows the result
     * in leftDrawerPersonalAccountBadge
     */
    protected void updatePersonalAccountBadgeCount(){
        //Get total
        int totalCount = chatroomDBHelper.countExistingChatroom("chatroom_unread > ? AND chatroom_receive_indicator = ? AND "+
                "chatroom_mute_validity < ?",new String[]{"0", "1", String.valueOf(System.currentTimeMillis())});
        //Only do something when we have something to display
        if(totalCount == 0){
            // The count covers chatrooms with unread messages, receive indicator 1 and a mute
            // validity earlier than the current time. A count of zero hides the badge instead of
            // showing "0".
            leftDrawerPersonalAccountBadge.setVisibility(View.GONE);
        }else{
            // Counts above 99 are capped in the text: 150 shows "99+", while 42 shows "42".
            if(totalCount > 99){
                leftDrawerPersonalAccountBadge.setVisibility(View.VISIBLE);
                leftDrawerPersonalAccountBadge.setText("99+");
            }else{
                leftDrawerPersonalAccountBadge.setVisibility(View.VISIBLE);
                leftDrawerPersonalAccountBadge.setText(String.valueOf(totalCount));
            }
        }
    }

    /**
     * Both NavigationAdapter.NavigationItemClick callbacks do nothing in this class.
     */
    @Override
    public void toAnotherBusinessAccount(BusinessAccount businessAccount) {
    }

    @Override
    public void toPersonalAccount() {
    }

}
