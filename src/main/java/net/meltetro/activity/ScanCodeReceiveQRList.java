/*
 * Lists the user's receive QR addresses of type normal in a RecyclerView. onCreate sets up the
 * list, its adapter and layout manager, reads the current_address extra, starts getAddressList()
 * and shows a loading dialog. The success callback rebuilds the shared list from the server
 * response, marks the entry matching the current address as selected and notifies the adapter.
 * Both error callbacks only dismiss the loading dialog and leave the list unchanged.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ScanCodeReceiveQRListAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.QRCode;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.MarketplaceUtil;

public class ScanCodeReceiveQRList extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ScanCodeReceiveQRListAdapter adapter;
    private AlertDialog alertDialog;
    private Context context;
    private LoadingDialog loadingDialog;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place and
     * then the adapter is notified.
     */
    private ArrayList<QRCode> QRCodeList;
    private XunApplication application;
    /**
     * Address from the launching intent; the entry with this address is marked selected. It is
     * compared without a null check, so the extra must be present when the server returns
     * addresses.
     */
    private String currentAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_receive_qr_list);
        QRCodeList = new ArrayList<QRCode>();

        application = XunApplication.getInstance();

        //set toolbar
        toolbar = findViewById(R.id.qr_list_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Address Listing");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        context = application.getApplicationContext();
        adapter = new ScanCodeReceiveQRListAdapter(QRCodeList, this);
        adapter.setHasStableIds(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.qrListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        // The loading dialog is created and shown after the request has been started; the request
        // callbacks dismiss it.
        currentAddress = intent.getStringExtra("current_address");
        getAddressList();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void toReferralSummaryActivity() {
        Log.d(tag, "to referral summary");
        Intent intent = new Intent(this, ReferralSummaryActivity.class);
        startActivity(intent);
    }

    private void getAddressList() {

        JsonObject jobj = new JsonObject();
        jobj.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jobj.addProperty("type", "normal");

        // Same business ID rule as in the create screen: only the part before @ is sent, and
        // nothing is sent when it is empty.
        if (!application.getBusinessID().isEmpty()) {
            jobj.addProperty("business_id", application.getBusinessID().split("@")[0]);
        }

        Gson gson = new Gson();

        CurlWebService cws = new CurlWebService(getApplicationContext());
        cws.setUrl("/xun/app/crypto/address/external/list");
        cws.setRequestMethod(CurlWebService.RequestMethod.POST);
        cws.setJSONInput(gson.toJson(jobj));

        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse r) {
                // Clearing first means each successful response replaces the list rather than
                // adding to it.
                QRCodeList.clear();
                Map<String, Object> data = r.getData();
                Map<String, Object> content = (Map<String, Object>) data.get("data");

                // Each address entry must carry address, amount, wallet_type, subject, description
                // and created_at; a missing key makes toString() throw.
                ArrayList<Map<String, Object>> addressList = (ArrayList<Map<String, Object>>) content.get("addresses");
                if (addressList.size() > 0) {
                    for (Map<String, Object> addressContent : addressList) {
                        QRCode address = new QRCode();
                        address.setAddress(addressContent.get("address").toString());
                        address.setCryptoValue(addressContent.get("amount").toString());
                        address.setWalletType(addressContent.get("wallet_type").toString());
                        address.setSubject(addressContent.get("subject").toString());
                        address.setDescription(addressContent.get("description").toString());
                        address.setDate(addressContent.get("created_at").toString());
                        Log.d(tag, "amount = " + address.getCryptoValue());
                        // created_at is kept raw as the date, and MarketplaceUtil converts it into
                        // the local form that is displayed.
                        String createdAt = (String) addressContent.get("created_at");
                        String localCreatedAt = MarketplaceUtil.getLocalExpiredDate(createdAt);
                        address.setDateDisplay(localCreatedAt);
                        if (currentAddress.equals(addressContent.get("address").toString())) {
                            address.setSelected(true);
                        }
                        QRCodeList.add(address);
                    }
                } else {
                    // An empty result becomes one placeholder entry whose type is noresult instead
                    // of an empty list.
                    QRCode address = new QRCode();
                    address.setType("noresult");
                    QRCodeList.add(address);
                }
                adapter.notifyDataSetChanged();
                loadingDialog.dismiss();
            }
        });

        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse r) {
                // Errors only dismiss the loading dialog; the list keeps its previous contents,
                // which are empty on first load.
                loadingDialog.dismiss();
            }
        });

        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse r) {
                loadingDialog.dismiss();
            }
        });

        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
