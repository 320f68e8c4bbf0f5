/*
 * Lists the API keys of one business and lets the user copy, view or delete each one. onCreate
 * binds views, reads businessId from the intent and attaches an adapter to an empty list. onResume
 * then fetches the keys through PaymentGatewayUtil, so the list reloads each time the screen comes
 * back to the foreground, including after a key is generated. Fetched keys replace the contents of
 * the list the adapter was given, and displayUI switches between the list and the empty view.
 * Tapping an item opens a bottom sheet whose positions line up with APIKeyActionList.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.APIKeyListingAdapter;
import net.meltetro.model.APIKey;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.BottomSheetDialogManager;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;

import org.json.JSONObject;

public class APIKeyListingActivity extends AppCompatActivity implements APIKeyListingAdapter.APIKeyItemClick {
    //Initial Variables
    private String tag = getClass().getSimpleName();
    /**
     * Order matters: toAPIKeyAction switches on the clicked position, so index 0 copies, 1 opens
     * details and 2 deletes.
     */
    private static final String[] APIKeyActionList = {"Copy Key", "Details", "Delete"};

    //local variables
    private List<APIKey> apiKeyList;
    /**
     * Starts as an empty string, then is replaced by the intent extra, which is null when that
     * extra is absent. It is sent with every fetch, create and delete.
     */
    private String businessId;
    private XunApplication application;

    //ui variables
    private Toolbar tbAPIKeyListing;
    private RecyclerView rvAPIKeyListing;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private APIKeyListingAdapter adapter;
    private MenuItem miSearch, miCreateAPIKey;
    private TextView tvCoinName;
    private LinearLayout llHasListingView, llNoListingView;
    private String coinName;

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the list after returning from
        // GenerateAPIKeyActivity or the detail screen. The adapter already exists by the first
        // onResume because onCreate runs first.
        callAPIGetLatestData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_listing);

        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        setupAdapter();
        // This first call runs before any fetch, so the empty view shows until data arrives.
        displayUI();
    }

    private void initUiVariables() {
        tbAPIKeyListing = findViewById(R.id.tbAddressListing);
        rvAPIKeyListing = findViewById(R.id.rvAddressListing);
        tvCoinName = findViewById(R.id.tvCoinName);
        llHasListingView = findViewById(R.id.llHasListingView);
        llNoListingView = findViewById(R.id.llNoListingView);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        recyclerviewLayoutManager = new LinearLayoutManager(this);
        coinName = "";
        // This instance is handed to the adapter in setupAdapter. The fetch callback clears and
        // refills it rather than replacing it, then notifies the adapter.
        apiKeyList = new ArrayList<>();
        businessId = "";
    }

    private void readIntent() {
        businessId = getIntent().getStringExtra("businessId");
    }

    private void setupToolbar() {
        tbAPIKeyListing.setTitle(R.string.addr_listing_action_bar_title_api_keys);
        setSupportActionBar(tbAPIKeyListing);
        // getSupportActionBar is non-null only after setSupportActionBar has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {

    }

    private void setupAdapter() {
        adapter = new APIKeyListingAdapter(this, apiKeyList, this);
        rvAPIKeyListing.setAdapter(adapter);
        rvAPIKeyListing.setLayoutManager(recyclerviewLayoutManager);
    }

    private void displayUI() {
        // The coin name label comes with the address layout and is not used for API keys, so it is
        // always hidden.
        tvCoinName.setVisibility(View.GONE);

        // For example, a fetch returning 3 keys shows the list, while a fetch returning none shows
        // the empty view.
        if (apiKeyList.size() > 0) {
            llNoListingView.setVisibility(View.GONE);
            llHasListingView.setVisibility(View.VISIBLE);
        } else {
            llNoListingView.setVisibility(View.VISIBLE);
            llHasListingView.setVisibility(View.GONE);
        }
    }

    private void callAPIGetLatestData() {
        // Identifies the user by a stream JID encoded from the username via General, and passes
        // businessId. The callback receives the result as a plain Object.
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayAPIKey(this, General.getEncodeStreamJID(this, application.getUsername()), businessId, null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object obj) {
                System.out.println("alertdialog negative string = " + obj.toString());

                // Unchecked cast: the callback delivers an Object, which is treated as an
                // ArrayList of APIKey.
                List<APIKey> fetchedAPIKeyList = (ArrayList<APIKey>) obj;

                // Clearing then adding keeps the list reference the adapter holds. For example, 2
                // old keys and 3 fetched ones leave exactly the 3 fetched.
                apiKeyList.clear();
                apiKeyList.addAll(fetchedAPIKeyList);

                adapter.notifyDataSetChanged();
                // Recomputes list or empty-view visibility from the refreshed size.
                displayUI();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_address_listing_menu, menu);
        miSearch = menu.findItem(R.id.miSearch);
        // The create item uses the address menu's id, which is why onOptionsItemSelected matches
        // R.id.miCreateAddress.
        miCreateAPIKey = menu.findItem(R.id.miCreateAddress);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miCreateAddress:
                //Add API Key
                Intent intent = new Intent(this, GenerateAPIKeyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // businessId is forwarded so the new key is made for the same business. When that
                // screen closes, onResume reloads this list.
                intent.putExtra("businessId", businessId);
                startActivity(intent);
                return true;
            case R.id.miSearch:
                return true;
        }

        // Items not matched above fall through to the framework default.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void toAPIKeyAction(final APIKey selectedAPIKey) {
        BottomSheetDialogManager bottomSheetDialogManager = new BottomSheetDialogManager();
        bottomSheetDialogManager.setBottomSheetDialogClick(new BottomSheetDialogManager.BottomSheetDialogClick() {
            @Override
            public void onBottomSheetDialogClick(String title, int position) {
                // One Intent is built up front but used only by the Details choice; copy and
                // delete ignore it.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                switch (position) {
                    case 0:
                        General.copyStringToClipBoard(APIKeyListingActivity.this, selectedAPIKey.getAPIKey(), "Key copied");
                        break;
                    case 1:
                        intent.setClass(APIKeyListingActivity.this, APIKeyDetailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The APIKey travels as a Serializable extra, read back under the same
                        // name by APIKeyDetailActivity.
                        intent.putExtra("selectedAPIKey", selectedAPIKey);
                        startActivity(intent);
                        break;
                    case 2:
                        // confirm before deleting the key
                        AlertDialogManager.displayAlertDialog(APIKeyListingActivity.this, getString(R.string.api_key_listing_dialog_title_confirm_delete), getString(R.string.api_key_listing_dialog_msg_confirmation_to_delete), getString(R.string.all_dialog_delete), getString(R.string.all_dialog_cancel), new AlertDialogManager.TwoButtons() {
                            @Override
                            public void onPositiveButton(Object obj) {
                                System.out.println("alertdialog positive string = " + obj.toString());
                                goToDeleteAPIKey(selectedAPIKey);
                            }

                            @Override
                            public void onNegativeButton(Object obj) {

                            }
                        });
                        break;
                }
            }
        });
        bottomSheetDialogManager.displayBottomSheetDialog(this, "Action", APIKeyActionList);
    }

    private void goToDeleteAPIKey(APIKey selectedAPIKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
            jsonObject.put("business_id", businessId);
            jsonObject.put("apikey_id", selectedAPIKey.getKeyId());
            PaymentGatewayUtil.callTheNuxAPIDeletePaymentGatewayAPIKey(this, jsonObject, null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                @Override
                public void onAPICallbackListener(Object obj) {
                    CurlResponse curlResponse = (CurlResponse) obj;

                    // Only a response code of "1" counts as success. Any other code shows nothing
                    // and leaves the list unchanged.
                    if (curlResponse.getCode().equals("1")) {
                        AlertDialogManager.displayAlertDialog(APIKeyListingActivity.this, "", "API Key deleted successfully", getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                            @Override
                            public void onPositiveButton(Object obj) {
                                // The reload happens only after the user dismisses the success
                                // dialog, so the deleted key disappears from the list at that
                                // point.
                                callAPIGetLatestData();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // JSONObject.put can throw JSONException. Any failure while building or sending is
            // printed, and the delete is dropped without a message to the user.
            e.printStackTrace();
        }
    }
}
