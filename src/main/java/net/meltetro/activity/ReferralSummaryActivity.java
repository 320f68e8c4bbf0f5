/*
 * Shows the user's referral earnings summary: a header row with total and previous-month earnings,
 * one row per coin, and the number of referred users. onCreate reads the "from" extra, which
 * selects the master dealer variant, then sets up the list and starts getSummary. getSummary POSTs
 * to the referral summary endpoint through CurlWebService and refills the list in its completion
 * callback. The two buttons open SettingReferralActivity and ReferralHistoryActivity, passing
 * "from" along.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ReferralSummaryAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.ReferralHistory;
import net.meltetro.util.CurlWebService;

public class ReferralSummaryActivity extends AppCompatActivity {

    private final static String tag = "ReferralSummaryActivity";

    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;

    private ArrayList<ReferralHistory> referralHistoryList;

    private ReferralSummaryAdapter adapter;

    private LoadingDialog loadingDialog;

    private AlertDialog alertDialog;

    private XunApplication application;
    private Context context;

    /**
     * Range sent to the server and given to the adapter; onCreate requests "day".
     */
    private String date_range = "day";
    /**
     * Value of the "from" extra; "masterdealer" changes the referral image and the master_upline
     * flag sent with the summary request.
     */
    private String from = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_summary);

        referralHistoryList = new ArrayList<>();

        application = XunApplication.getInstance();

        // from is later compared with equals without a null check, so callers must pass this
        // extra.
        from = getIntent().getStringExtra("from");

        /** Toolbar **/
        toolbar = findViewById(R.id.referral_setting_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.qr_summary);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The adapter gets the same list that getSummary clears and refills.
        adapter = new ReferralSummaryAdapter(referralHistoryList, this, date_range, from);
        layoutManager = new LinearLayoutManager(context);

        recyclerView = findViewById(R.id.referralHistoryView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.referral_history_button).setOnClickListener((View v) -> {
            toReferralHistoryActivity();
        });

        ConstraintLayout referralList = findViewById(R.id.referral_view);
        referralList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToReferralList();
            }
        });

        ImageView referral_image = findViewById(R.id.referral_image);
        if (from.equals("masterdealer")) {
            referral_image.setImageResource(R.drawable.yellow_bottom_referral);
        }

        // Every getSummary callback dismisses this dialog, whether on success, connection error or
        // task error.
        getSummary(date_range);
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

    private void goToReferralList() {
        Intent intent = new Intent(ReferralSummaryActivity.this, SettingReferralActivity.class);
        intent.putExtra("from", from);
        startActivity(intent);
    }

    private void toReferralHistoryActivity() {
        Intent intent = new Intent(ReferralSummaryActivity.this, ReferralHistoryActivity.class);
        intent.putExtra("from", from);
        startActivity(intent);
    }

    /**
     * Builds a JSON body of stream_jid (username@host), date_range and master_upline, and POSTs it
     * asynchronously on the thread pool executor.
     */
    public void getSummary(String date_range){
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("stream_jid" , application.getUsername() + "@" + BuildConfig.host);
        dataObj.addProperty("date_range" , date_range);

        // masterdealer summaries send the stored isMasterDealer flag as master_upline
        if (from.equals("masterdealer")) {
            // The flag is stored as a string and defaults to "false" when it was never saved.
            SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            String isMasterDealer = sharedPreferences.getString("isMasterDealer", "false");
            dataObj.addProperty("master_upline", isMasterDealer);
        } else {
            dataObj.addProperty("master_upline", "false");
        }

        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(this.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/referral/summary");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(dataObj));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // The response's data map must hold total_earning, prev_month_earning,
                // referral_summary and total_downline; all rows are rebuilt from it on each
                // response.
                Map res = (Map) curlResponse.getData().get("data");
                Log.d(tag,res.toString());

                // Clearing first keeps repeated calls from appending duplicate rows.
                referralHistoryList.clear();

                // The row typed "header" is always first, ahead of the per-coin rows, which leave
                // their type unset.
                ReferralHistory hr = new ReferralHistory();
                hr.setType("header");
                hr.setTotalValue(res.get("total_earning").toString());
                hr.setPrevTotalValue(res.get("prev_month_earning").toString());
                referralHistoryList.add(hr);

                ArrayList<Map<String, Object>> referral_summary = (ArrayList<Map<String, Object>>)res.get("referral_summary");
                if (referral_summary.size()>0){
                    for (Map<String, Object> rs : referral_summary) {
                        ReferralHistory referral_history = new ReferralHistory();
                        // Each coin row carries its crypto amount, currency amount and coin name.
                        referral_history.setTncValue(rs.get("crypto_amount").toString());
                        referral_history.setUsdValue(rs.get("currency_amount").toString());
                        referral_history.setCoinName(rs.get("name").toString());
                        referralHistoryList.add(referral_history);
                    }
                }

                TextView txtReferralAmount = findViewById(R.id.referral_amount);

                // The label shows the downline count in brackets: a total_downline of 12 gives the
                // referral label followed by " (12)".
                if(res.get("total_downline").equals("0")) {
                    txtReferralAmount.setText(getString(R.string.setting_label_referral) + " (0)");
                } else {
                    txtReferralAmount.setText(getString(R.string.setting_label_referral) + " (" + res.get("total_downline") + ")");
                }

                // Notified only after the whole list is rebuilt, so the view redraws once per
                // response.
                adapter.notifyDataSetChanged();

                loadingDialog.dismiss();
            }
        });
        // On a connection or task error the dialog is dismissed and the list is left as it was.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
