/*
 * Shows the user's referral downline. onCreate reads the "from" extra and stops early if it is
 * absent. Otherwise it posts stream_jid and master_upline as JSON to the referral details endpoint
 * and attaches the adapter to the RecyclerView. The completion listener rebuilds the shared
 * referralList: a "noresult" entry when the downline is empty, otherwise a "header" entry with the
 * count followed by one "referral" entry per member. Both error listeners only dismiss the loading
 * dialog.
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
import net.meltetro.adapters.SettingReferralAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Referral;
import net.meltetro.util.CurlWebService;

public class SettingReferralActivity extends AppCompatActivity {

    /**
     * This is the log tag used by searchReferral.
     */
    private static final String tag = "SettingReferralActivity";
    private Context context;
    private XunApplication application;
    private String from;

    private LoadingDialog loadingDialog;
    private RecyclerView recyclerView;
    private SettingReferralAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Shared with the adapter and rebuilt in place by the completion listener, so
     * notifyDataSetChanged shows the new entries.
     */
    private ArrayList<Referral> referralList;
    private AlertDialog alertDialog;
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_referral);
        referralList = new ArrayList<>();

        application = XunApplication.getInstance();
        toolbar = findViewById(R.id.referral_setting_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(findViewById(R.id.referral_setting_toolbar));

        loadingDialog = new LoadingDialog(SettingReferralActivity.this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.setting_label_referral));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        }

        // share and search buttons
        findViewById(R.id.referral_share_button).setOnClickListener((view -> goToMyQRCode()));
        // The share button opens ReferralShareActivity, and the search button only writes a debug
        // log.
        findViewById(R.id.referral_search_button).setOnClickListener((view -> searchReferral()));

        //get intent from
        from = getIntent().getStringExtra("from");
        Log.i("ReferralNotification3", "from" + "-->" + from);
        // With no "from" extra, onCreate stops here, so no request is made and the adapter and
        // RecyclerView are never set up.
        if (from == null) {
            return;
        }
        Log.d("ReferralNotification3", "application.getUsername()" + "-->" + application.getUsername());
        Log.d("ReferralNotification3", "getSharedPreferences" + "-->" + getSharedPreferences("xunPreferences",
                MODE_PRIVATE).getString("isMasterDealer", "false"));
        JsonObject data = new JsonObject();
        data.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        // The comparison is exact. For "masterdealer", master_upline is the string stored under
        // isMasterDealer (defaulting to "false"); for any other value it is "false".
        if (from.equals("masterdealer")) {
            //get isMasterDealer status
            String isMasterDealer = getSharedPreferences("xunPreferences",
                    MODE_PRIVATE).getString("isMasterDealer", "false");
            data.addProperty("master_upline", isMasterDealer);
        } else {
            data.addProperty("master_upline", "false");
        }
        // Gson turns the JsonObject into its JSON text, for example
        // {"stream_jid":"name@host","master_upline":"false"}.
        String json = new Gson().toJson(data);
        callWebservice("/xun/app/user/referral/details", json);

        context = application.getApplicationContext();
        // The adapter is created after the request has started, and the completion listener then
        // refreshes it.
        adapter = new SettingReferralAdapter(referralList, context);
        // Tells RecyclerView that the adapter's item ids identify rows across data changes.
        adapter.setHasStableIds(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.referralSettingView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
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

    /**
     * UI Operation
     */
    private void toReferralHistoryActivity() {
        startActivity(new Intent(SettingReferralActivity.this, ReferralHistoryActivity.class));
    }

    /**
     * call API
     */
    private void callWebservice(String URLToConnect, String JSONDATA) {

        // The dialog is shown before the request, and each of the three listeners dismisses it.
        loadingDialog.show();

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(URLToConnect);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(JSONDATA);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {

                //recreate referralList
                referralList.clear();
                Map<String, Object> map = curlResponse.getData();
                // The response is read as data.downline and cast to a list of maps.
                ArrayList<Map> downline = (ArrayList) ((Map) map.get("data")).get("downline");
                // An empty downline becomes a single "noresult" entry, so the adapter has one row
                // to display.
                if (downline.size() == 0) {

                    Referral referral = new Referral();
                    referral.setType("noresult");
                    referralList.add(referral);
                    loadingDialog.dismiss();
                    adapter.notifyDataSetChanged();


                } else {

                    Referral referral = new Referral();
                    referral.setType("header");
                    // The header label joins the count with the referral label, so three members
                    // give "3 " followed by that string.
                    referral.setUsername(downline.size() + " " + getString(R.string.setting_label_referral));
                    referralList.add(referral);

                    for (Map object : downline) {

                        // The server's username is stored as the phone number, and its nickname is
                        // stored as the display username.
                        String phonenumber = (String) object.get("username");
                        String name = (String) object.get("nickname");
                        Referral referral2 = new Referral();
                        referral2.setType("referral");
                        referral2.setPhonenumber(phonenumber);
                        referral2.setUsername(name);

                        //recreate referralList
                        referralList.add(referral2);

                    }

                }
                loadingDialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // On a connection error the list is left as it was; only the dialog is closed.
                loadingDialog.dismiss();
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
            }
        });

        // Running on THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead
        // of on the default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void goToMyQRCode() {
        startActivity(new Intent(SettingReferralActivity.this, ReferralShareActivity.class));
    }

    private void searchReferral() {
        Log.d(tag, "search search");
    }

}
