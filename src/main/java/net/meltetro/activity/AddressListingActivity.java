/*
 * Lists the payment-gateway addresses for one business and coin type, and lets the user generate a
 * new one. onCreate binds the views, reads the gateway and business id from the intent, attaches
 * the adapter to addressList and shows the empty state, then requests the addresses. The response
 * callback refills that same list and redraws. Confirming the create-address menu item posts a
 * creation request, and a success reply leads to another fetch. Tapping an item opens
 * AddressDetailActivity with the extra keys it reads.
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
import net.meltetro.adapters.AddressListingAdapter;
import net.meltetro.model.APIKey;
import net.meltetro.model.Address;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.PaymentGateway;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;

import org.json.JSONObject;

public class AddressListingActivity extends AppCompatActivity implements AddressListingAdapter.AddressItemClick {

    private String tag = getClass().getSimpleName();

    // Layout variables
    private RecyclerView rvAddressListing;
    private LinearLayout llHasListingView, llNoListingView;
    private MenuItem miCreateAddress, miSearch;
    private Toolbar tbAddressListing;
    private TextView tvCoinName;

    // Local variables
    private XunApplication application;
    private AddressListingAdapter adapter;
    /**
     * Shared with the adapter from setupAdapter onward. It is only cleared and refilled, never
     * reassigned, so the adapter keeps pointing at the current contents.
     */
    private List<Address> addressList;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;
    private String coinName;
    private PaymentGateway paymentGateway;

    /**
     * Sent with both the listing and the creation requests to pick which business's addresses are
     * involved.
     */
    private String businessId;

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
        // Runs before any data arrives, so the no-listing view shows while the list is still
        // empty, until the API callback calls displayUI again.
        displayUI();
        callAPIGetLatestData();
    }

    private void initUiVariables() {
        tbAddressListing = findViewById(R.id.tbAddressListing);
        rvAddressListing = findViewById(R.id.rvAddressListing);
        tvCoinName = findViewById(R.id.tvCoinName);
        llHasListingView = findViewById(R.id.llHasListingView);
        llNoListingView = findViewById(R.id.llNoListingView);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        recyclerviewLayoutManager = new LinearLayoutManager(this);
        coinName = "";
        addressList = new ArrayList<>();
        paymentGateway = new PaymentGateway();
        businessId = "";
    }

    private void readIntent() {
        Intent intent = getIntent();
        // The default empty PaymentGateway stays when no gateway extra is sent. businessId, by
        // contrast, is overwritten unconditionally and becomes null if its extra is missing.
        if(intent.hasExtra("paymentGateway"))
            paymentGateway = (PaymentGateway) intent.getSerializableExtra("paymentGateway");
        businessId = intent.getStringExtra("businessId");
    }

    private void setupToolbar() {
        tbAddressListing.setTitle(R.string.addr_listing_action_bar_title_addr_listing);
        setSupportActionBar(tbAddressListing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {

    }

    private void setupAdapter() {
        adapter = new AddressListingAdapter(this, addressList, this);
        rvAddressListing.setAdapter(adapter);
        rvAddressListing.setLayoutManager(recyclerviewLayoutManager);
    }

    private void displayUI() {
        tvCoinName.setText(paymentGateway.getCoinName());

        // Toggles between the two containers by list size. For example, 0 addresses shows
        // llNoListingView, and 3 addresses shows llHasListingView.
        if(addressList.size() > 0) {
            llNoListingView.setVisibility(View.GONE);
            llHasListingView.setVisibility(View.VISIBLE);
        } else {
            llNoListingView.setVisibility(View.VISIBLE);
            llHasListingView.setVisibility(View.GONE);
        }
    }

    private void callAPIGetLatestData() {
        // Requests the addresses for this business and coin type. The same method runs again after
        // a new address is generated, so both paths refresh through this callback.
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayAddressListing(this, General.getEncodeStreamJID(this, application.getUsername()),
                businessId, paymentGateway.getCoinType(), "", "", "", null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object response) {
                System.out.println("alertdialog negative string = " + response.toString());
                // The response is treated as a list of Address. Using clear plus addAll keeps the
                // list object the adapter holds, and notifyDataSetChanged makes every row redraw.
                List<Address> addrList = (ArrayList<Address>) response;
                addressList.clear();
                addressList.addAll(addrList);
                adapter.notifyDataSetChanged();
                displayUI();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_address_listing_menu, menu);
        miSearch = menu.findItem(R.id.miSearch);
        miCreateAddress = menu.findItem(R.id.miCreateAddress);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.miCreateAddress) {
            // Generation needs confirmation first. Only the positive button goes on to
            // goToGenerateAddress, and cancelling does nothing.
            AlertDialogManager.displayAlertDialog(AddressListingActivity.this, getString(R.string.addr_listing_dialog_title_create_confirmation),
                    getString(R.string.addr_listing_dialog_msg_generate_new, paymentGateway.getCoinName()), getString(R.string.all_dialog_generate),
                    getString(R.string.all_dialog_cancel), new AlertDialogManager.TwoButtons() {
                        @Override
                        public void onPositiveButton(Object response) {
                            System.out.println("alertdialog positive string = " + response.toString());
                            goToGenerateAddress();
                        }

                        @Override
                        public void onNegativeButton(Object response) {

                        }
                    });
        } else if (id == R.id.miSearch) {
            // Search is consumed here with no action, so the super call is skipped for it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToGenerateAddress() {
        JSONObject params = new JSONObject();
        try {
            params.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);
            params.put("business_id", businessId);
            params.put("wallet_type", paymentGateway.getCoinType());

            PaymentGatewayUtil.callTheNuxAPICreatePaymentGatewayAddress(AddressListingActivity.this, params, null,
                    new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                        @Override
                        public void onAPICallbackListener(Object response) {
                            CurlResponse curlResponse = (CurlResponse) response;
                            // Only code "1" counts as success. Any other code leaves the user with
                            // no message and the list unchanged.
                            if (curlResponse.getCode().equals("1")) {
                                AlertDialogManager.displayAlertDialog(AddressListingActivity.this, "",
                                        "New address generated.",
                                        getString(R.string.all_dialog_OK), new AlertDialogManager.OneButton() {
                                            @Override
                                            public void onPositiveButton(Object response) {
                                                System.out.println("alertdialog positive string = " + response.toString());
                                                // Dismissing the OK dialog refetches the listing, so
                                                // the screen reflects the server's addresses after
                                                // generation.
                                                callAPIGetLatestData();
                                            }
                                        });
                            }
                        }
                    });

        } catch (Exception e) {
            // JSONObject.put can throw JSONException. Any exception while building the params or
            // starting the request is only printed, and no request is sent if it happens before
            // the call.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Required by AddressListingAdapter.AddressItemClick; this screen does nothing for API key
     * items.
     */
    @Override
    public void toAPIKeyAction(APIKey apiKey) {

    }

    @Override
    public void toAddressDetailPage(Address address) {
        Intent intent = new Intent(AddressListingActivity.this, AddressDetailActivity.class);
        // With CLEAR_TOP, if an AddressDetailActivity already sits in the task, the activities
        // above it are removed before it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These keys match what AddressDetailActivity.readIntent reads, and both models travel as
        // Serializable extras.
        intent.putExtra("selectedAddress", address);
        intent.putExtra("paymentGateway", paymentGateway);
        startActivity(intent);
    }
}
