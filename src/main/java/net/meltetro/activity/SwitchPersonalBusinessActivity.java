/*
 * Shows the signed-in user's business accounts in a grid and switches the app between the personal
 * account and a business account, or answers a pending employee invitation. onCreate builds the
 * toolbar and list, creates the database helpers and loads the rows. It then hands them to a
 * NavigationAdapter, whose clicks come back through toPersonalAccount and
 * toAnotherBusinessAccount. A switch saves the wallet state of the account being left, rewrites
 * the shared XunApplication fields and restarts the target screen in a fresh task. Invitation
 * replies go through callWebService, whose listeners update the business account table and refresh
 * the list.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.NavigationAdapter;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.vCard;
import net.meltetro.util.Business.WalletSharedPrefUtil;
import net.meltetro.util.BusinessUtil;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;

/**
 * Implements the adapter's click callbacks, so the personal tile and each business tile call
 * toPersonalAccount or toAnotherBusinessAccount on this activity.
 */
public class SwitchPersonalBusinessActivity extends AppCompatActivity implements NavigationAdapter.NavigationItemClick {
    private static final String tag = "mSwitchPersonalBusiness";

    /**
     * Assigned in initVariables; holds the current account ID, username, mobile number, business
     * fields and wallet fields that every switch reads and rewrites.
     */
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private BusinessAccountDBHelper businessAccountDBHelper;
    private BusinessDBHelper businessDBHelper;
    private vCardDBHelper vCardDBHelper;
    /**
     * Rows for the current user with active_flag 1 or 2, each with its business image filled in;
     * reassigned on every load and passed to the adapter.
     */
    private ArrayList<BusinessAccount> businessAccountList;
    private RecyclerView rvPersonalAndBusinessAccountList;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private Toolbar tbSwitchPersonalBusiness;
    private MenuItem miCloseSwitchPersonalBusiness;
    private NavigationAdapter navigationAdapter;
    /**
     * Kept as a field so the accept and reject listeners can dismiss the dialog after sending
     * their reply.
     */
    private Dialog followBusinessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate: called");

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_switch_personal_business);
        // Any framework fragment still attached under R.id.fragmentWalletLinear is removed, so it
        // is not shown over this screen.
        Fragment fragDelete = getFragmentManager().findFragmentById(R.id.fragmentWalletLinear);
        if(fragDelete != null){
            Log.d(tag, "onCreate: fragment not null is removed");
            getFragmentManager().beginTransaction().remove(fragDelete).commit();
        }
        // The order matters. initVariables sets the application and DB helpers that
        // loadDataFromBusinessAccountDb uses, and the list must be loaded before
        // setNavigationAdapter passes it to the adapter.
        toolbarSetup();
        initUiVariables();
        initVariables();
        loadDataFromBusinessAccountDb();
        setNavigationAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void toPersonalAccount() {
        Log.d(tag, "toPersonalAccount: called");
        Log.d(tag, "onClick: application.getAccountID()->" + application.getAccountID());
        Log.d(tag, "onClick: application.getMobileNumber()->" + application.getMobileNumber());
        // The current ID counts as personal when it contains the mobile number, because the
        // personal ID is built below as mobile number plus "@" plus BuildConfig.host; a business
        // JID such as "1234@host" normally does not contain it.
        if (!application.getAccountID().contains(application.getMobileNumber())){
            Log.d(tag, "onClick: from business account");
            // The first visit to this account creates its wallet store; later visits update the
            // existing one.
            if (WalletSharedPrefUtil.checkNewAccount(this,application.getAccountID())){
                WalletSharedPrefUtil.createWalletSharePrefDB(this,application);
            }else{
                WalletSharedPrefUtil.updateSharedPrefForExistingAccount(this,application);
            }
            SharedPreferences pref = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Gson gson = new Gson();
            // Putting null for a key removes it in SharedPreferences, so the next account never
            // reads the previous account's cached wallet data.
            editor.putString("myWalletData", null);
            editor.apply();
            editor.commit();
            // The ID is switched before loadDataFromSharedPref, so the load sees the personal
            // account ID.
            application.setAccountID(application.getMobileNumber()+"@" + BuildConfig.host);
            WalletSharedPrefUtil.loadDataFromSharedPref(this, application);
            LogSharedPrefOut();
            // An empty business ID marks personal mode; setCurrentBusinessAccountDetails clears
            // the employee fields on the same condition.
            application.setBusinessID("");
            Intent intent = new Intent(this, Navigation2Activity.class);
            // These flags clear the back stack, so no business screen is left below the personal
            // home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }else {
            overridePendingTransition(0, 0);
            finish();
        }

    }

    @Override
    public void toAnotherBusinessAccount(BusinessAccount currentAccount) {
        String[] businessID = currentAccount.getBusinessJID().split("@");
        String[] streamJID = currentAccount.getStreamBareJID().split("@");
        // For business "1234@host" and stream "+60123@host" this gives "1234_60123": the local
        // part of the business JID, "_", and the stream local part with its first character
        // dropped.
        final String employeeID = businessID[0] + "_" + streamJID[0].substring(1);
        if (currentAccount.getActiveFlag()==2) {
            // The dialog is shown before the listeners are set; clicks can only arrive after this
            // method returns, so the listeners are in place in time.
            followBusinessDialog = new Dialog(SwitchPersonalBusinessActivity.this);
            followBusinessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            followBusinessDialog.setContentView(R.layout.dialog_follow_business);
            followBusinessDialog.show();
            followBusinessDialog.setCancelable(true);
            TextView followBusinessMsg = followBusinessDialog.findViewById(R.id.xunFollowBusinessMsg);
            Button acceptBtn = followBusinessDialog.findViewById(R.id.xunFollowBusinessBtn);
            Button rejectBtn = followBusinessDialog.findViewById(R.id.xunIgnoreBusinessBtn);
            TextView receiverName = followBusinessDialog.findViewById(R.id.xunBusinessName);
            TextView receiverInitial = followBusinessDialog.findViewById(R.id.receiverInitial);
            ImageView receiverImage = followBusinessDialog.findViewById(R.id.receiverPhoto);
            // loadBusiness returns the stored image bytes for the business local part, or null
            // when the business table has no row.
            General.displayBusinessPicture(getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverImage, loadBusiness(currentAccount.getBusinessJID().split("@")[0]),currentAccount.getBusinessName());
            receiverName.setText(currentAccount.getBusinessName());
            followBusinessMsg.setText(getString(R.string.navi2_label_wants_to_add_employee, currentAccount.getBusinessName()));
            rejectBtn.setText(R.string.all_btn_reject);
            acceptBtn.setText(R.string.all_btn_accept);
            // Posts the reply with the stream JID, employee ID and status. The bundle carries the
            // status and full business JID, so the response listeners know which row to update.
            // The dialog closes without waiting for the server.
            rejectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject dataObj = new JsonObject();
                    dataObj.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                    dataObj.addProperty("employee_id", employeeID);
                    dataObj.addProperty("status", "reject");
                    Gson gson = new Gson();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "reject");
                    bundle.putString("businessID", currentAccount.getBusinessJID());
                    callWebService("/xun/app/business/employee/response", CurlWebService.RequestMethod.POST, gson.toJson(dataObj), bundle);
                    followBusinessDialog.dismiss();
                }
            });
            // Same request as reject, with status "accept"; on success the row's flag becomes 1.
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject dataObj = new JsonObject();
                    dataObj.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                    dataObj.addProperty("employee_id", employeeID);
                    dataObj.addProperty("status", "accept");
                    Gson gson = new Gson();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "accept");
                    bundle.putString("businessID", currentAccount.getBusinessJID());
                    callWebService("/xun/app/business/employee/response", CurlWebService.RequestMethod.POST, gson.toJson(dataObj), bundle);
                    followBusinessDialog.dismiss();
                }
            });
        } else if (currentAccount.getActiveFlag()==1) {
            if (currentAccount.getBusinessJID().equals(application.getAccountID())){
                // Already on the selected business account
                overridePendingTransition(0, 0);
                finish();
            }else{
            // Removes the cached wallet data before any other switching step; this also happens
            // when the wallet check below stops the switch.
            SharedPreferences pref = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Gson gson = new Gson();
            editor.putString("myWalletData", null);
            editor.apply();
            editor.commit();

                LogSharedPrefOut();
            Log.d(tag, "toAnotherBusinessAccount: accountID->" + application.getAccountID());
            Log.d(tag, "toAnotherBusinessAccount: getStreamBareJID->" + currentAccount.getStreamBareJID());

            // Only when leaving the personal account: a wallet is required first, and without one
            // the switch stops with a dialog and leaves the account ID unchanged.
            if (application.getAccountID().contains(application.getMobileNumber())){
                if (checkUserhasWallet() == false){
                    displayDialog("","Please create wallet before enter to business account");
                    return;
                }
            }

                // Saves the wallet state of the account being left. Its first visit creates its
                // store and resets the in-memory fields; otherwise the store is updated and
                // reloaded.
                if (WalletSharedPrefUtil.checkNewAccount(this,application.getAccountID())){
                    Log.d(tag, "toAnotherBusinessAccount: new account Main Account jid->"+ application.getAccountID());
                    WalletSharedPrefUtil.createWalletSharePrefDB(this,application);
                    WalletSharedPrefUtil.newSetSharedPref(application);
                }else{
                    WalletSharedPrefUtil.updateSharedPrefForExistingAccount(this,application);
                    WalletSharedPrefUtil.loadDataFromSharedPref(this, application);
                }
                // Prepares the target account. A business with no store yet gets reset fields and
                // a new store created under the business ID. A known one has its saved state
                // loaded after the ID is switched.
                if (WalletSharedPrefUtil.checkNewAccount(this,currentAccount.getBusinessJID())){
                    WalletSharedPrefUtil.newSetSharedPref(application);
                    application.setAccountID(currentAccount.getBusinessJID());
                    WalletSharedPrefUtil.createWalletSharePrefDB(this,application);
                }else{
                    application.setAccountID(currentAccount.getBusinessJID());
                    WalletSharedPrefUtil.loadDataFromSharedPref(this, application);
                }

            // Copies the business details into the application before the next screen starts,
            // requests fresh business details from the server, and opens the live chat listing for
            // this business in a new task.
            setCurrentBusinessAccountDetails(currentAccount);
            BusinessUtil.callAPIGetBusinessDetails(this, currentAccount.getBusinessJID().split("@")[0]);
            Intent intent = new Intent(this, LiveChatListingActivity2.class);
            intent.putExtra("businessID", currentAccount.getBusinessJID());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            }
        }
    }

    /**
     * Sends a local broadcast with the action "destroybroadcastReceiver"; only receivers
     * registered with LocalBroadcastManager in this process for that action get it.
     */
    private void destroyBroadcastReceiver(){
        Log.d(tag, "destroyBroadcastReceiver: called");
        Intent intent = new Intent();
        intent.setAction("destroybroadcastReceiver");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A non-null account overwrites the business ID, name, role and picture; a null account keeps
     * the current ones. The employee fields are then derived from the application's business ID:
     * an empty ID clears them. Otherwise the staff ID, employee ID, image and nickname are set
     * from the user's vCard row.
     */
    protected void setCurrentBusinessAccountDetails(BusinessAccount currentAccount) {
        Log.d(tag, "setCurrentBusinessAccountDetails: currentAccount->"+currentAccount.toString());
        XunApplication xunApplication;
        xunApplication = application;
        if( xunApplication != null ){
            if( currentAccount != null ){
                xunApplication.setBusinessID(currentAccount.getBusinessJID());
                xunApplication.setBusinessName(currentAccount.getBusinessName());
                xunApplication.setBusinessRole(currentAccount.getBusinessRole());
                xunApplication.setBusinessDisplayPicture(currentAccount.getBusinessImage());
            }
            if( xunApplication.getBusinessID().isEmpty() ){
                xunApplication.setStaffID("");
                xunApplication.setEmployeeNickname("");
                xunApplication.setEmployeeID("");
                xunApplication.setEmployeeImage(null);
            } else {
                // The staff ID is the username plus "@" plus BuildConfig.host, the same form as
                // the stream JID used in the web service calls.
                String staffID = xunApplication.getUsername().concat("@").concat(BuildConfig.host);
                xunApplication.setStaffID(staffID);

                // For example, business ID "1234@host" and username "+60123" give
                // "1234_60123@" followed by BuildConfig.live_chat_host.
                String employeeID = xunApplication.getBusinessID().split("@")[0].concat("_")
                        .concat(xunApplication.getUsername().replace("+","")).concat("@").concat(BuildConfig.live_chat_host);
                xunApplication.setEmployeeID(employeeID);

                // When the vCard table has no matching row, this vCard comes back fresh, with
                // image and nickname never set.
                vCard vCard = getEmployeeDetailsFromvCardTable(employeeID);
                xunApplication.setEmployeeImage(General.readImageFile(vCard.getvCardImg()));
                xunApplication.setEmployeeNickname(vCard.getvCardNickname());
            }
        }else{
            Log.e(tag, "XunApplication is null");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the image path and nickname of one vCard row for the given user_id, limited to one
     * row, and copies them into a new vCard.
     */
    private vCard getEmployeeDetailsFromvCardTable(String employeeID){
        vCard vCard = new vCard();
        ArrayList<String> fields = new ArrayList<String>() {
            {
                add("vcard_image_path");
                add("vcard_nickname");
            }

        };
        // sqlEscapeString wraps the value in single quotes and doubles inner quotes, so "a'b"
        // becomes 'a''b' in the clause.
        String whereClause = "user_id = " + DatabaseUtils.sqlEscapeString(employeeID);

        ArrayList<vCard> result = vCardDBHelper.selectvCardTableQuery(fields, whereClause, null, null, "1");
        if( result.isEmpty() ){
            Log.e(tag, "getEmployeeDetailsFromvCardTable incurred a result error with db result of size " + result.size());
        } else {
            vCard.setvCardImg(result.get(0).getvCardImg());
            vCard.setvCardNickname(result.get(0).getvCardNickname());
        }
        return vCard;

    }

    /**
     * Sets up a CurlWebService request with the relative URL, method and JSON body, attaches the
     * three listeners and starts it. The listeners read "status" and "businessID" from the bundle,
     * so every caller must put both.
     */
    private void callWebService(final String callurl, CurlWebService.RequestMethod method, String jsonInput, final Bundle extras){
        Log.i(tag, "callWebservice() at ChatroomListingActivity");
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag,"ChatroomListingActivity" + callurl + " (Status) => " + response.getStatus());
                Log.i(tag,"ChatroomListingActivity" + callurl + " (Code) => " + response.getCode());
                Log.i(tag,"ChatroomListingActivity" + callurl + " (Message) => " + response.getMessage());
                Log.i(tag,"ChatroomListingActivity" + callurl + " (Data) => " + response.getData());
                // Only the employee response endpoint is handled. Reject sets the row's flag to 0,
                // which drops it from the list query. Accept sets it to 1 and then asks the
                // application for the staff nickname.
                if (callurl.equals("/xun/app/business/employee/response")) {
                    if (extras.getString("status").equals("reject")) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("active_flag", 0);
                        businessAccountDBHelper.updateExistingBusinessAccount(contentValues, "business_jid =" + DatabaseUtils.sqlEscapeString(extras.getString("businessID")), null);
                        // Reloads the rows from the database and hands them to the adapter, so the
                        // answered tile changes at once.
                        setupBusinessAccountList();
                    }
                    if (extras.getString("status").equals("accept")) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("active_flag", 1);
                        businessAccountDBHelper.updateExistingBusinessAccount(contentValues, "business_jid =" + DatabaseUtils.sqlEscapeString(extras.getString("businessID")), null);
                        setupBusinessAccountList();
                        String streamJID = application.getUsername().concat("@").concat(BuildConfig.host);
                        // The employee JID is built the same way as in
                        // setCurrentBusinessAccountDetails. The business local part, "_" and the
                        // username with every "+" removed come before "@" and BuildConfig.live_chat_host.
                        String employeeJID = extras.getString("businessID").split("@")[0].concat("_").concat(application.getUsername().replace("+","")).concat("@").concat(BuildConfig.live_chat_host);
                        application.apiGetStaffNickname(streamJID, employeeJID);
                    }
                }
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // A server message of "Invalid invitation" on either reply is handled as an
                // accepted invitation: the row becomes flag 1 and the business's live chat listing
                // opens on top of this screen.
                if ((extras.getString("status").equals("accept") || extras.getString("status").equals("reject")) && response.getMessage().equals("Invalid invitation")) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("active_flag", 1);
                    businessAccountDBHelper.updateExistingBusinessAccount(contentValues, "business_jid =" + DatabaseUtils.sqlEscapeString(extras.getString("businessID")), null);
                    Intent intent = new Intent(SwitchPersonalBusinessActivity.this, LiveChatListingActivity2.class);
                    intent.putExtra("businessID", extras.getString("businessID"));
                    startActivity(intent);
                    loadDataFromBusinessAccountDb();
                    setupBusinessAccountList();
                }
            }
        });

        // Connection failures take no action; the dialog has already closed, and the row keeps
        // flag 2, so the invitation can be answered again.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });

        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
        // on the default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupBusinessAccountList() {
        // Before an adapter exists, the full setup builds it from the current list; after that,
        // only the data is reloaded and pushed through businessAccountUpdate.
        if( navigationAdapter == null ){
            setNavigationAdapter();
        } else {
            loadDataFromBusinessAccountDb();
            navigationAdapter.businessAccountUpdate(businessAccountList);
        }
    }

    private void initUiVariables(){
        rvPersonalAndBusinessAccountList = findViewById(R.id.rvPersonalAndBusinessAccountList);
        // Nested scrolling is turned off, so the grid does not pass scroll gestures to a scrolling
        // parent.
        rvPersonalAndBusinessAccountList.setNestedScrollingEnabled(false);
    }

    private void initVariables() {
        application = (XunApplication) getApplication();
        businessAccountDBHelper = new BusinessAccountDBHelper(this);
        businessDBHelper = new BusinessDBHelper(this);
        vCardDBHelper = new vCardDBHelper(this);
    }

    /**
     * Shows a cancelable dialog with the message and an OK button that dismisses it. The switch on
     * title has only a default case, so every title gives the same dialog.
     */
    public void displayDialog(String title, String message){
        AlertDialog.Builder builder;
        Log.i(tag,"Display Dialog");
        builder = new AlertDialog.Builder(this);
        switch( title ){
            default:
                break;
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void loadDataFromBusinessAccountDb() {
        Log.i(tag,"loadDataFromBusinessAccountDb()");

        ArrayList<String> fields =  new ArrayList<String>() {
            {
                add("business_jid");
                add("business_name");
                add("business_role");
                add("stream_bare_jid");
                add("active_flag");
                add("created_timestamp");
                add("filtered_count");
            }
        };

        // For username "+60123" this matches stream_bare_jid '+60123@host'; rows with flag 0, such
        // as rejected invitations, are left out.
        String whereClause = "stream_bare_jid = " + DatabaseUtils.sqlEscapeString(application.getUsername() + "@" + BuildConfig.host) + " AND (active_flag = 1 OR active_flag = 2)";
        // The null sort, grouping and limit arguments return every matching row.
        businessAccountList = businessAccountDBHelper.selectBusinessAccountTableQuery(fields, whereClause, null, null, null);

        if( businessAccountList.isEmpty() ){
            Log.i(tag,"here running");
        } else {
            for (BusinessAccount businessAccount : businessAccountList) {
                // Each account's image is looked up by the local part of its business JID, one
                // query per row.
                businessAccount.setBusinessImage(loadBusiness(businessAccount.getBusinessJID().split("@")[0]));
            }
        }
    }

    /**
     * Takes the business local part, though the parameter is named businessJID, and returns its
     * stored image bytes or null. The "1" limit keeps the result to zero or one row.
     */
    private byte[] loadBusiness(String businessJID) {
        Business businessLogo = new Business();

        ArrayList<String> fields = new ArrayList<String>() {
            {
                add("business_image_path");
            }
        };

        String whereClause = "business_uuid = " + DatabaseUtils.sqlEscapeString(businessJID);
        ArrayList<Business> result = businessDBHelper.selectBusinessTableQuery(fields, whereClause, null, null, "1");
        if( result.size() == 0) {
            businessLogo.setImage(null);
        }
        if( result.size() == 1) {
            businessLogo.setImage(result.get(0).getImage());
        }
        if( result.size() > 2) {
            Log.e(tag,"[Unexpected] Result from Business table exceeds limit parameter placed on select query.");
        }
        return businessLogo.getImage();
    }


    /**
     * Logs the application's wallet fields after a switch, so the state can be checked; the
     * private key appears only as "<empty>" or "<hidden>".
     */
    private void LogSharedPrefOut() {
        Log.d(tag, "createWalletSharePrefDB: accountId->" +application.getAccountID());
        Log.d(tag, "createWalletSharePrefDB: setPrivateKeyBackup->" +application.getHasPrivateKeyBackup());
        Log.d(tag, "createWalletSharePrefDB: setUsername->" +application.getUsername());
        Log.d(tag, "createWalletSharePrefDB: setAuthWalletOpen->" +application.getAuthWalletOpen());
        Log.d(tag, "createWalletSharePrefDB: walletAccessGranted->" +application.walletAccessGranted);
        Log.d(tag, "createWalletSharePrefDB: getAuthWalletTransaction->" +application.getAuthWalletTransaction());
        Log.d(tag, "createWalletSharePrefDB: getWalletVerified->" +application.getWalletVerified());
        Log.d(tag, "createWalletSharePrefDB: creatingWalletFlag->" +application.creatingWalletFlag);
        Log.d(tag, "createWalletSharePrefDB: walletCanAcceptAuthenticate->" +application.walletCanAcceptAuthenticate);
        Log.d(tag, "createWalletSharePrefDB: getWalletEmail->" +application.getWalletEmail() );
        Log.d(tag, "createWalletSharePrefDB: getCryptoPrivateAddress->" +application.getCryptoPrivateAddress() );
        // The private key itself is never written to the log
        Log.d(tag, "createWalletSharePrefDB: getCryptoPrivateKey->" + ((application.getCryptoPrivateKey() == null || application.getCryptoPrivateKey().isEmpty()) ? "<empty>" : "<hidden>"));
    }

    /**
     * Returns false only when both the private address and the private key are empty strings;
     * either one being non-empty counts as having a wallet.
     */
    private boolean checkUserhasWallet() {

        Log.d(tag, "checkUserhasWallet: application.getCryptoPrivateAddress()->"+ application.getCryptoPrivateAddress());
        Log.d(tag, "checkUserhasWallet: application.getCryptoPrivateAddress()->"+ ((application.getCryptoPrivateKey() == null || application.getCryptoPrivateKey().isEmpty()) ? "<empty>" : "<hidden>"));

        if (application.getCryptoPrivateAddress().isEmpty() && application.getCryptoPrivateKey().isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * Builds the adapter and a grid whose column count fits 100 dp cards in the screen width. For
     * 1080 px at density 3.0: 360 dp minus the 20 dp margin is 340, which gives 3 columns. The 40
     * dp left over, divided by 2 gaps, gives 20 dp. That spacing is passed in dp, and
     * drawHorizontal multiplies it by density.
     */
    private void setNavigationAdapter(){
        navigationAdapter = new NavigationAdapter(businessAccountList, this, this);
        Log.i(tag, "application getScreenWidth = " + application.getScreenWidth());
        Log.i(tag, "application getScreenWidth * (0.9) = " + application.getScreenWidth() * (0.9));

        int cardWidth = 100;
        int margin = 20;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density - margin;
        int columns = (int)(dpWidth / cardWidth);
        int length = (int)((dpWidth - (columns * cardWidth))/(columns-1));
        recyclerviewLayoutManager = new GridLayoutManager(this, columns);
        rvPersonalAndBusinessAccountList.addItemDecoration(new GridSpacingItemDecoration(this, R.drawable.gridview_grey_divider_line, columns, length, true));
        rvPersonalAndBusinessAccountList.setAdapter(navigationAdapter);
        rvPersonalAndBusinessAccountList.setLayoutManager(recyclerviewLayoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_switch_personal_business_menu, menu);
        // The close icon is scaled to 150 by 150 pixels before it is set on the menu item.
        miCloseSwitchPersonalBusiness = menu.findItem(R.id.miClosePersonalBusinessSwitch).setIcon(resizeImage(R.drawable.close, 150, 150));
        return super.onCreateOptionsMenu(menu);
    }

    private void toolbarSetup() {
        tbSwitchPersonalBusiness = findViewById(R.id.tbAccount);
        tbSwitchPersonalBusiness.setTitle(R.string.switch_personal_business_toolbar_title);
        setSupportActionBar(tbSwitchPersonalBusiness);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing from the toolbar finishes the screen with no transition animation; other items
        // fall through to the default handling.
        switch( item.getItemId() ){
            case R.id.miClosePersonalBusinessSwitch:
                overridePendingTransition(0, 0);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decodes the resource and scales it to exactly width by height with a filtered matrix, so the
     * aspect ratio is not kept. A 48 by 48 source uses a scale of 3.125 on each axis to reach 150.
     */
    private Drawable resizeImage(int resId, int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources() , resId);

        int w = imageBitmap.getWidth();
        int h = imageBitmap.getHeight();

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(((float) width) / w, ((float) height) / h);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, w, h, matrix, true);

        // make a Drawable from Bitmap to allow to set the Bitmap
        // to the ImageView, ImageButton or what ever
        Drawable resizedDrawable = new BitmapDrawable(resizedBitmap);
        return resizedDrawable;
    }

    private void setupBroadcastReceiver() {

    }

    /**
     * Draws a vertical divider in the gap to the right of the first item, after the children are
     * drawn; the item offsets are left unchanged.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private int spanCount;
        private int spacing;
        private boolean includeEdge;
        private Drawable mDivider;
        /**
         * Card inset in pixels, read from R.dimen.card_insets; drawVertical uses it to widen and
         * lower the line.
         */
        private int mInsets;

        /**
         * The divider drawable and inset are read from the enclosing activity's resources.
         */
        public GridSpacingItemDecoration(Context context, int divider, int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
            mInsets = getResources().getDimensionPixelSize(R.dimen.card_insets);
            mDivider = ResourcesCompat.getDrawable(getResources(), divider, null);


        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawHorizontal(c, parent);
        }
        /**
         * Draws a horizontal line below the first child, widened on both sides by the margins and
         * the inset; nothing is drawn when the list has no children.
         */
        public void drawVertical(Canvas canvas, RecyclerView parent) {
            final int childCount = parent.getChildCount();
            if (parent.getChildCount() == 0) {
                return;
            }
            // The bound of 1 limits the loop to the first child.
            for (int i = 0; i < 1; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();

                final int left = child.getLeft() - params.leftMargin - mInsets;
                final int right = child.getRight() + params.rightMargin + mInsets;
                final int top = child.getBottom() + params.bottomMargin + mInsets;
                final int bottom = top + mDivider.getIntrinsicHeight();
                Log.i(tag, "check drawVertical : left = child.getLeft() - params.leftMargin - mInsets");
                Log.i(tag, "check drawVertical : "+ left + " = " +child.getLeft() +" - " + params.leftMargin +" - "+ mInsets);
                Log.i(tag, "check drawVertical : right = child.getRight() + params.rightMargin + mInset");
                Log.i(tag, "check drawVertical : " + left + " = " +child.getLeft()+" - "+ params.leftMargin+" - "+mInsets);
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }

        /**
         * Places the divider right of the first child. With density 3.0 and spacing 20, spacing/2
         * is 10, so left is the child's right edge plus 30 px. The line runs from 60 px to 210 px
         * from the top. The halving is integer division, so a spacing of 21 also gives 10.
         */
        public void drawHorizontal(Canvas canvas, RecyclerView parent) {
            final int childCount = parent.getChildCount();

            for (int i = 0; i < 1; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();

                // Spacing arrives in dp from setNavigationAdapter, so it is converted to pixels
                // here.
                float density = getResources().getDisplayMetrics().density;
                final int left = (int) (child.getRight() + spacing / 2 * density);
                final int right = left + mDivider.getIntrinsicWidth();
                final int top = (int) (density * 20.0F);
                final int bottom = (int) (density * 70.0F);
                Log.i(tag, "check drawHorizontal : left = child.getRight() + params.rightMargin + mInsets + (spacing/2)");
                Log.i(tag, "check drawHorizontal : " + left + " = " + child.getRight() + " + " + params.rightMargin + " + " + mInsets + " + " + (spacing/2));
                Log.i(tag, "check drawHorizontal : right = left + mDivider.getIntrinsicWidth()");
                Log.i(tag, "check drawHorizontal : 0 = " + left + " + " + mDivider.getIntrinsicWidth());
                Log.i(tag, "check drawHorizontal : top = child.getTop() - params.topMargin - mInsets + (spacing/2)");
                Log.i(tag, "check drawHorizontal : " + top +" = " + child.getTop()+" - "+ params.topMargin + " - "+ mInsets + " + " + (spacing/2) );
                Log.i(tag, "check drawHorizontal : bottom = child.getBottom() + params.bottomMargin + mInsets - spacing");
                Log.i(tag, "check drawHorizontal : "+ bottom +" = "+ child.getBottom() + " + "+ params.bottomMargin + " + " + mInsets+" - "+spacing);

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }

    }


    /**
     * Draws a full-width horizontal line under the first child and spaces grid items evenly across
     * spanCount columns.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        private int spanCount;
        private int spacing;
        private boolean includeEdge;
        private Drawable divider;

        public DividerItemDecoration(Context context) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;

            // Reads the theme's android.R.attr.listDivider drawable; the TypedArray is recycled
            // once the drawable has been taken.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        /**
         * Takes a drawable resource ID for the divider and the grid values used by getItemOffsets.
         */
        public DividerItemDecoration(Context context, int divider, int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
            this.divider = ContextCompat.getDrawable(context, divider);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // The line spans the parent's width inside its left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < 1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // With spanCount 3 and spacing 30 including edges, the columns get left/right offsets
            // of 30/10, 20/20 and 10/30. Each gap between neighbours is then 30, and both outer
            // edges are 30.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // With edges, only the first row gets a top offset, and every item gets a bottom
                // offset.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same 3-column case gives 0/20, 10/10 and 20/0. That keeps
                // inner gaps at 30 with no outer margin, and only rows after the first get a top
                // offset.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Puts the given value into the left offset of every item; the top, right and bottom offsets
     * stay unchanged.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = verticalSpaceHeight;
        }
    }
}
