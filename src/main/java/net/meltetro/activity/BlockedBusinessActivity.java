/*
 * Shows the signed-in user's blocked businesses from the local database. The user can filter the
 * list with the toolbar search, open a business's detail screen, or follow a business from a row's
 * pop-up menu. onCreate sets up the database helper and column list once. Each onResume reloads
 * the rows and rebinds the adapter. A follow posts to the server. On success the row is removed
 * from the adapter, the local row is marked followed and unblocked, and its detail columns are
 * rewritten from the response. The selected-business fields carry the chosen row from the pop-up
 * callback to the asynchronous completion listener.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.BusinessListAdapter;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;

/**
 * Implements both adapter callbacks: one reports how many rows survive a search, the other reports
 * a pop-up menu choice on a row.
 */
public class BlockedBusinessActivity extends AppCompatActivity implements BusinessListAdapter.SearchBusinessResult,
                                                                BusinessListAdapter.PopupMenuIemSelect {
    private static final String UNFOLLOW_BUSINESS = "/xun/business/unfollow";

    final private static String TAG = "BlockedBusinessActivity";

    /**
     * Built once by setupLoadingDialog on the first onResume and reused for every request after
     * that.
     */
    Dialog loadingDialog;
    TextView loadingText;

    /**
     * Codes for displayMessageDialog, which picks the alert's title and message by these values.
     */
    private static final int API_CALL_ERROR = 1;
    private static final int CONNECTION_ERROR = 2;
    private static final int BLOCK_CONFIRMATION = 3;

    /**
     * Sent as the "parent" extra when the detail screen is opened.
     */
    private static final String BLOCKED_LIST_TITLE = "Blocked";
    private static final String EMPTY_FOLLOW_LIST = "No following businesses";
    private static final String EMPTY_BLOCKED_LIST = "Blocked businesses will no longer be able to send you notifications.";
    private static final String NETWORK_DIALOG_TITLE = "Network Problem";
    private static final String ERROR_DIALOG_TITLE = "Error";
    private static final String FOLLOW_LIST_TITLE = "Following";
    /**
     * Request path for following; onTaskCompleted also checks the URL against it to choose its
     * success branch.
     */
    private static final String FOLLOW_BUSINESS = "/xun/business/follow";

    private XunApplication application;
    BusinessDBHelper businessDB;
    /**
     * Replaced with a fresh query result on every loadListFromDB.
     */
    ArrayList<Business> blockedList;
    /**
     * Columns fetched for each row; set once in onCreate and reused on every reload.
     */
    ArrayList<String> columnList;

    Toolbar followingToolbar;
    ActionBar actionBar;
    TextView emptyListViewMessage;
    ListView blockedBusinessListView;
    BusinessListAdapter adapter;

    /**
     * Last text seen by onQueryTextChange; onResultChange puts it into the no-result message.
     */
    String searchString;

    /**
     * These four selected* fields are written in onPopupMenuItemSelected and read by the request
     * listeners when the response arrives. The listeners therefore see the most recent selection.
     */
    String selectedFollowBusiness;
    String selectedBusinessName;
    String selectedBusinessId;
    int selectedPositionInAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);

        application = (XunApplication)getApplication();
        application.setCurrentActivity(this);

        businessDB = new BusinessDBHelper(this);
        blockedList = new ArrayList<>();
        // Double-brace initialisation: an anonymous ArrayList subclass whose initializer adds the
        // column names in this order.
        columnList = new ArrayList<String>() {{
            this.add("business_user_uuid");
            this.add("business_uuid");
            this.add("business_name");
            this.add("business_image_path");
            this.add("business_verified");
            this.add("business_followed");
            this.add("business_block");
        }};
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground. The list is re-queried each time, so rows
        // changed elsewhere in the database show up on resume.
        super.onResume();
        // Creates the loading dialog only on the first resume, so later resumes reuse the same
        // dialog.
        if (loadingDialog == null) setupLoadingDialog();
        toolbarSetup();
        initViews();
        // Must run before setupListView, which reads blockedList and binds it to the adapter.
        loadListFromDB();
        setupListView();
        setClickListeners();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_business_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.businessList_search);
        // onPrepareOptionsMenu can run many times. Each run re-applies the hint and re-attaches
        // the query listeners to the same SearchView.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchThroughBusinessList(searchView);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items
        switch (item.getItemId()) {
            // The toolbar back arrow goes through onBackPressed, so the caller receives RESULT_OK
            // before the screen closes.
            case android.R.id.home:
                onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sends back an empty Intent with RESULT_OK, so the caller learns the screen ended
        // normally but gets no data.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /*
         Toolbar and its items.
     */
    private void toolbarSetup() {
        followingToolbar = findViewById(R.id.businessFollowingToolbar);
        this.setSupportActionBar(followingToolbar);
        actionBar = getSupportActionBar();
        // getSupportActionBar can be null, so the up arrow and title are set only when a bar is
        // present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setTitle(R.string.blocked_business_action_bar_title);
        }
    }

    private void initViews() {
        emptyListViewMessage = findViewById(R.id.businessFollowingEmptyFollowList);
        blockedBusinessListView = findViewById(R.id.followingList);
    }

    private void loadListFromDB() {
        // Matches rows that are not followed, are blocked, and belong to the current user. The
        // username's quotes are doubled, so O'Neil becomes 'O''Neil'. A null username is
        // concatenated as the text null inside the quotes.
        final String selection = "business_followed = '0' AND "
                + "business_block = '1' AND "
                + "business_user_belong_id = '" + escapeSql(application.getUsername()) + "'";
        // Sorts case-insensitively, so "apple" comes before "Banana".
        final String orderBy = "business_name COLLATE NOCASE ASC";
        blockedList = businessDB.selectBusinessTableQuery(columnList, selection, null,
                orderBy, null);
    }

    private void setupListView() {
        // An empty result hides the list and shows the empty-list message; otherwise the list is
        // shown and the message hidden.
        if(blockedList.isEmpty()) {
            emptyListViewMessage.setVisibility(View.VISIBLE);
            blockedBusinessListView.setVisibility(View.GONE);
            emptyListViewMessage.setText(R.string.blocked_business_label_empty_list);
        }
        else {
            emptyListViewMessage.setVisibility(View.GONE);
            blockedBusinessListView.setVisibility(View.VISIBLE);
        }

        // The adapter is created on the first resume only. Later resumes pass the new list to
        // switchList, which keeps the ListView bound to the same adapter. The activity serves as
        // the adapter's context and as both callbacks.
        if(adapter == null) {
            adapter = new BusinessListAdapter(blockedList, this, this, this);
            blockedBusinessListView.setAdapter(adapter);
        }
        else {
            adapter.switchList(blockedList);
        }
    }

    private void setClickListeners() {
        final BlockedBusinessActivity activity = this;
        // Opens the detail screen for the tapped row, passing the row's business uuid.
        blockedBusinessListView.setOnItemClickListener((adapterView, view, position, id) -> {
                Intent intent = new Intent(activity, BusinessDetailActivity.class);
                intent.putExtra("parent", BLOCKED_LIST_TITLE);
                // The position is looked up in the adapter, whose rows are the ones shown after a
                // search or a follow.
                intent.putExtra("uuid", ((Business) adapterView.getItemAtPosition(position)).getUuid());
                activity.startActivity(intent);
        });
    }

    /*
         Search button in the toolbar.
    */
    private void searchThroughBusinessList(SearchView searchView){
        // Sets the hint text and requests focus for the search field; the focus is cleared again
        // at the end of this method.
        searchView.setQueryHint(getString(R.string.blocked_business_query_hint_search));
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query filters the adapter but leaves searchString unchanged.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text longer than 255 characters is reported as handled and ignored. The previous
                // filter stays in place and searchString is not updated.
                if (newText.length() > 255) {
                    return true;
                }

                adapter.getFilter().filter(newText);
                // Saved after the filter is started; onResultChange reads it when the adapter
                // reports the result count.
                searchString = newText;
                return false;
            }
        });

        searchView.setOnSearchClickListener(v -> {
        });

        // Returning false lets SearchView do its default close handling.
        searchView.setOnCloseListener(() -> false);
        searchView.clearFocus();
    }

    /**
     * Callback from {@link BusinessListAdapter}, it is invoked when search result list is changed.
     * Tells the interface to update the UI.
     * @param notFound int - Number of items in the search result; below 1 means nothing was found.
     */
    @Override
    public void onResultChange(int notFound) {
        // A count of zero or below shows the "no result" message, with searchString filled into
        // the string resource, and hides the list.
        if(notFound < 1){
            emptyListViewMessage.setVisibility(View.VISIBLE);
            blockedBusinessListView.setVisibility(View.GONE);
            emptyListViewMessage.setText(getString(R.string.blocked_business_label_search_no_result, searchString));
        }
        else {
            emptyListViewMessage.setVisibility(View.GONE);
            blockedBusinessListView.setVisibility(View.VISIBLE);
            // Clears the old no-result text, so a stale query cannot reappear when the message is
            // shown again.
            emptyListViewMessage.setText("");
        }
    }

    /**
     * Callback from {@link BusinessListAdapter}, it is invoked when an item is selected from
     * {@link BusinessListAdapter}'s pop-up menu. Call API to follow the business.
     * @param businessUserUUID String - Follower ID (business_user_uuid) of the business.
     * @param filterName String - Name of the business.
     * @param followOrBlocked boolean - Not used here.
     * @param positionInAdapter int - Item's position in {@link BusinessListAdapter}
     * @param businessUUID String - ID of the business.
     */
    @Override
    public void onPopupMenuItemSelected(String businessUserUUID, String filterName, boolean followOrBlocked, int positionInAdapter, String businessUUID) {
        // The loading dialog is shown first. It is full-screen and not cancelable, so it covers
        // the list until a success or error path dismisses it.
        displayLoadingDialog(getString(R.string.all_dialog_msg_updating));
        // Stores the chosen row for the listeners in callWebservice, which run after the request
        // returns.
        selectedFollowBusiness = businessUserUUID;
        selectedBusinessName = filterName;
        selectedPositionInAdapter = positionInAdapter;
        selectedBusinessId = businessUUID;
        // Builds the request body {"mobile": username, "business_id": businessUUID};
        // followOrBlocked plays no part in it.
        JsonObject input = new JsonObject();
        input.addProperty("mobile", application.getUsername());
        input.addProperty("business_id", businessUUID);
        Gson gson = new Gson();
        callWebservice(FOLLOW_BUSINESS, CurlWebService.RequestMethod.POST, gson.toJson(input));
    }

    /*
         API call to follow businesses.
    */
    private void callWebservice(String URL, CurlWebService.RequestMethod requestMethod, String JSONInput) {
        // Each call builds a new CurlWebService with its own url, method, body and listeners.
        CurlWebService curlWebservice = new CurlWebService(getApplicationContext());
        curlWebservice.setUrl(URL);
        curlWebservice.setRequestMethod(requestMethod);
        curlWebservice.setJSONInput(JSONInput);
        curlWebservice.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // Success is handled only for the follow path; a response for any other URL does
                // nothing here.
                if(URL.contains(FOLLOW_BUSINESS)) {
                    // After this update the row no longer matches loadListFromDB's filter
                    // (followed '0', blocked '1'), so it does not come back on the next resume.
                    String updateColumn = "business_followed = '1', business_block = '0'";
                    // Matches by business uuid only, unlike updateBusinessDetail, which also
                    // filters by user.
                    String updateWhereClause = "business_uuid = '" + escapeSql(selectedBusinessId) + "'";

                    /* Remove from adapter list on UI thread */
                    runOnUiThread(() -> { adapter.removeItemfromList(selectedPositionInAdapter); dismissLoadingDialog(); });

                    /* Update the local DB to follow business */
                    Map<String, Object> businessFollowMap = (Map<String, Object>) curlResponse.getData().get("xun_business_follow");
                    Map<String, Object> updatedBusinessHashMap = (Map<String, Object>) curlResponse.getData().get("xun_business");

                    // When the server sends a follow uuid, the update also replaces
                    // business_user_uuid. For a uuid of abc the SET becomes "business_followed =
                    // '1', business_block = '0', business_user_uuid = 'abc'".
                    if(businessFollowMap.get("uuid") != null) {
                        Log.i(TAG, "New follow uuid " + businessFollowMap.get("uuid").toString());
                        updateColumn = updateColumn + ", business_user_uuid = '" + escapeSql(businessFollowMap.get("uuid").toString()) +"'";
                    }

                    // The follow flags are written first; updateBusinessDetail then issues a
                    // second update for the detail columns.
                    businessDB.updateBusinessTableQuery(updateColumn, updateWhereClause);
                    updateBusinessDetail(updatedBusinessHashMap);
                }
            }
        });

        curlWebservice.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // The loading dialog stays up behind this alert until the user presses OK.
                displayMessageDialog(CONNECTION_ERROR);
                Log.i(TAG, curlResponse.getStatus());
            }
        });

        curlWebservice.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                // Logs the server message together with the follower id of the selected row.
                Log.e(TAG, curlResponse.getMessage() + "The UUID is "+selectedFollowBusiness);
                displayMessageDialog(API_CALL_ERROR);
            }
        });

        /* Run the request on the thread pool */
        curlWebservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
        Handling of loading pop-up
    */
    /*
         Loading pop-up setup.
    */
    private void setupLoadingDialog() {
        // Translucent full-screen theme with a mask colour, so the dialog dims the whole screen.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Not cancelable, so the back key cannot close it; only dismissLoadingDialog does.
        loadingDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_loading, null, false);
        // Keeps the text view so displayLoadingDialog can change the message on later shows.
        loadingText = dialogLayout.findViewById(R.id.loadingText);
        loadingDialog.setContentView(dialogLayout);

    }

    /*
         Display loading pop-up.
    */
    final private void displayLoadingDialog(String message) {
        // Does nothing while the activity is finishing, before setup, or while the dialog is
        // already showing. A second call during a request therefore does not change the message.
        if(!this.isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
            Log.i(TAG, "Display Loading...");

            // A null message hides the text line and leaves only the dialog's other content.
            if(message != null) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(message);
            }
            else {
                loadingText.setVisibility(View.GONE);
                loadingText.setText("");
            }

            loadingDialog.show();
        }
    }


    /*
        Dismiss loading popup
    */
    final void dismissLoadingDialog() {
        // Dismisses only when the dialog is showing and the activity is not finishing.
        if(!this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            Log.i(TAG, "Dismiss Loading...");
            loadingDialog.dismiss();
        }
    }

    /*
         Various error dialog pop-ups.
    */
    private void displayMessageDialog(int msgType) {
        final BlockedBusinessActivity activity = this;
        // Builds a new AlertDialog on every call. The title and message depend on msgType.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        switch(msgType) {
            case API_CALL_ERROR:
                alertBuilder.setTitle(R.string.all_dialog_title_error);
                alertBuilder.setMessage(R.string.all_dialog_msg_error_occured);
                // OK closes the alert and then the loading dialog, so the overlay from the failed
                // request stays until the user acknowledges the error.
                alertBuilder.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        activity.dismissLoadingDialog();
                });
                break;
            case CONNECTION_ERROR:
                alertBuilder.setTitle(R.string.all_dialog_title_network_problem);
                alertBuilder.setMessage(R.string.all_dialog_msg_check_phone_internet);
                alertBuilder.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    activity.dismissLoadingDialog();
                });
                break;
        }

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /*
         Doubles single quotes so a value can sit inside an SQL string literal.
    */
    private static String escapeSql(String value) {
        // Doubles each quote, so Joe's becomes Joe''s. Null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one SET clause from the response's non-null fields and applies it to the selected
     * business for the current user. Some response keys map to different column names, e.g.
     * business_email_address to business_email and business_address_1 to business_address1.
     */
    final void updateBusinessDetail(Map<String, Object> businessToUpdateMap) {
        String whereClause = "business_uuid = '"+ escapeSql(selectedBusinessId)
                +"' AND business_user_belong_id = '" + escapeSql(application.getUsername())+"'";

        // business_name is the only field added without a leading ", "; each later field that is
        // present appends ", column = 'value'".
        String updateQuery = "";

        if(businessToUpdateMap.get("business_name") != null)
            updateQuery = "business_name = '" + escapeSql(businessToUpdateMap.get("business_name").toString()) + "'";

        if(businessToUpdateMap.get("business_email_address") != null)
            updateQuery = updateQuery + ", business_email = '" + escapeSql(businessToUpdateMap.get("business_email_address").toString()) + "'";

        if(businessToUpdateMap.get("business_website") != null)
            updateQuery = updateQuery + ", business_website = '" + escapeSql(businessToUpdateMap.get("business_website").toString()) + "'";

        if(businessToUpdateMap.get("business_address_1") != null)
            updateQuery = updateQuery + ", business_address1 = '" + escapeSql(businessToUpdateMap.get("business_address_1").toString()) + "'";

        if(businessToUpdateMap.get("business_address_2") != null)
            updateQuery = updateQuery + ", business_address2 = '" + escapeSql(businessToUpdateMap.get("business_address_2").toString()) + "'";

        if(businessToUpdateMap.get("business_city") != null)
            updateQuery = updateQuery + ", business_city = '" + escapeSql(businessToUpdateMap.get("business_city").toString()) + "'";

        if(businessToUpdateMap.get("business_state") != null)
            updateQuery = updateQuery + ", business_state = '" + escapeSql(businessToUpdateMap.get("business_state").toString()) + "'";

        if(businessToUpdateMap.get("business_postal") != null)
            updateQuery = updateQuery + ", business_postal = '" + escapeSql(businessToUpdateMap.get("business_postal").toString()) + "'";

        if(businessToUpdateMap.get("business_country") != null)
            updateQuery = updateQuery + ", business_country = '" + escapeSql(businessToUpdateMap.get("business_country").toString()) + "'";

        if(businessToUpdateMap.get("business_info") != null)
            updateQuery = updateQuery + ", business_info = '" + escapeSql(businessToUpdateMap.get("business_info").toString()) + "'";

        if(businessToUpdateMap.get("business_verified") != null)
            updateQuery = updateQuery + ", business_verified = '" + escapeSql(businessToUpdateMap.get("business_verified").toString()) + "'";

        if(businessToUpdateMap.get("business_status") != null)
            updateQuery = updateQuery + ", business_status = '" + escapeSql(businessToUpdateMap.get("business_status").toString()) + "'";

        if(businessToUpdateMap.get("business_company_size") != null)
            updateQuery = updateQuery + ", business_company_size = '" + escapeSql(businessToUpdateMap.get("business_company_size").toString()) + "'";

        // Parses a UTC timestamp such as 1970-01-01T00:00:10Z into epoch milliseconds (10000) and
        // stores it as text. If parsing fails, the stack trace is printed and the column is left
        // out.
        if(businessToUpdateMap.get("business_created_date") != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                updateQuery = updateQuery + ", business_created_date = '" +
                        dateFormat.parse(businessToUpdateMap.get("business_created_date").toString()).getTime() + "'";
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A present URL that is empty, a single space, or "undefined" is skipped, leaving the
        // image path unchanged. Only URLs containing .jpg or .png are downloaded.
        if(businessToUpdateMap.get("business_profile_picture_url") != null) {
            if (!businessToUpdateMap.get("business_profile_picture_url").toString().equals("") &&
                    !businessToUpdateMap.get("business_profile_picture_url").toString().equals("undefined") &&
                    !businessToUpdateMap.get("business_profile_picture_url").toString().equals(" ")) {
                String url = businessToUpdateMap.get("business_profile_picture_url").toString();
                if (url.contains(".jpg") || url.contains(".png")) {
                    try {
                        // Downloads the image bytes. On success the value returned by
                        // writeImageFile for this business is stored as the image path.
                        byte[] imageInBytes = General.fromUrlToByteArray(new URL(url));
                        if (imageInBytes != null)
                            updateQuery = updateQuery + ", business_image_path = '" +
                                    General.writeImageFile(application.getBaseContext(), selectedBusinessId, imageInBytes) + "'";
                        else
                            updateQuery = updateQuery + ", business_image_path = '" + null + "'";
                    } catch (IOException e) {
                        // Any IOException, including a MalformedURLException from new URL, leaves
                        // the image path column out of the update.
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // When the key is missing or null, the unquoted null sets the image path to SQL NULL.
            updateQuery = updateQuery + ", business_image_path = " + null + "";
        }
        // Runs one update with the assembled SET clause and the business-and-user where clause.
        businessDB.updateBusinessTableQuery(updateQuery, whereClause);
    }
}
