/*
 * Fetches the user's referral history from the server and lists it. onCreate sets up the toolbar
 * and a RecyclerView bound to referralHistoryList, starts getHistory and shows a loading dialog.
 * getHistory posts the user's JID, the stored last_id and a master_upline flag. On success it
 * rebuilds referralHistoryList from the response, formats each entry's date, looks up a contact
 * image and refreshes the adapter. Every callback closes the loading dialog, and error callbacks
 * leave the list as it was.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ReferralActivityAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.ReferralHistory;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DateTimeFormatting;

public class ReferralHistoryActivity extends AppCompatActivity {

    private static final String tag = "ReferralHistoryActivity";
    
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ReferralActivityAdapter adapter;
    /**
     * The adapter keeps this same list object, so the response handler edits it in place and then
     * calls notifyDataSetChanged.
     */
    private ArrayList<ReferralHistory> referralHistoryList;
    private Toolbar toolbar;
    
    //dialog
    private AlertDialog alertDialog;
    private LoadingDialog loadingDialog;

    private Context context;
    
    /**
     * Stored from each successful response and sent as the last_id property on the next getHistory
     * call; it is null on the first call.
     */
    private String last_id;
    /**
     * Comes from the launching intent's "from" extra. It must be present, because getHistory calls
     * equals on it; "masterdealer" changes the master_upline value.
     */
    private String from;

    private XunApplication application;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_history);

        referralHistoryList = new ArrayList<>();
        application = XunApplication.getInstance();

        toolbar = findViewById(R.id.referral_setting_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);
    
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("History");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back arrow
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        from = getIntent().getStringExtra("from");

        context = application.getApplicationContext();
        // The adapter and layout manager get the application context instead of this activity's
        // context.
        adapter = new ReferralActivityAdapter(referralHistoryList, context);
        adapter.setHasStableIds(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.referralHistoryView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        getHistory();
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
        Intent toRefSum = new Intent(this, ReferralSummaryActivity.class);
        startActivity(toRefSum);
    }
    
    private void getHistory() {

        //Retrieving XUN ID
        String stream_JID = application.getUsername();

        //create post json
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", stream_JID + "@" + BuildConfig.host);
        jsonObject.addProperty("crypto_currency", "");
        jsonObject.addProperty("last_id", last_id);
        // From the master dealer entry point, master_upline is the stored "isMasterDealer"
        // preference string, which is "false" when unset. Every other entry point sends "false".
        if (from.equals("masterdealer")) {
            jsonObject.addProperty("master_upline", getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).getString("isMasterDealer", "false"));
        }else {
            jsonObject.addProperty("master_upline", "false");
        }
        Gson gson = new Gson();

        CurlWebService mCurlWebService = new CurlWebService(getApplicationContext());

        // Set URL.
        mCurlWebService.setUrl("/xun/app/user/referral/history/list");

        // Set request method.
        mCurlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);

        // Set JSON input, if any.
        mCurlWebService.setJSONInput(gson.toJson(jsonObject));

        mCurlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // Each successful response replaces the whole list instead of adding to it.
                referralHistoryList.clear();

                // The response is expected to hold a data map containing a result list of entry
                // maps and a last_id string.
                Map<String, Object> mData = (Map<String, Object>) curlResponse.getData().get("data");
                ArrayList<Map<String, Object>> content = (ArrayList<Map<String, Object>>) mData.get("result");
                last_id = (String) mData.get("last_id");

                if (content.size() > 0) {
                    for (Map<String, Object> element : content) {
                        ReferralHistory referral = new ReferralHistory();
                        String user = (String) element.get("username");
                        String nickname = (String) element.get("nickname");
                        String crypto_amount = (String) element.get("crypto_amount");
                        String currency_amount = (String) element.get("currency_amount");
                        // The list shows the nickname. The username is used only to look up the
                        // contact image below.
                        referral.setUsername(nickname);
                        referral.setTncValue(crypto_amount);
                        referral.setUsdValue(currency_amount);

                        String iso_date = (String) element.get("created_at");
                        // created_at must look like an ISO time with a literal Z, and it is read
                        // as UTC. If parsing fails, millisecond stays 0.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        long millisecond = 0;
                        try {
                            Date date = sdf.parse(iso_date);
                            millisecond = date.getTime();

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        //store it in timeStamp
                        long timeStamp = System.currentTimeMillis();

                        // When DateTimeFormatting labels an entry "Today", the entry shows its
                        // time difference from now instead of the label.
                        String transactionDate = DateTimeFormatting.getDateForChatroomList(millisecond);
                        if (transactionDate.equals("Today")) {
                            String duration = DateTimeFormatting.getTimeDifference(millisecond, timeStamp);
                            referral.setDate(duration);
                        } else {
                            referral.setDate(transactionDate);
                        }
                        ArrayList<Contact> contactListResult = new ArrayList<>();
                        //get xun profile image
                        ArrayList<String> columnNames = new ArrayList<String>() {{
                            add("image");
                        }};
                        ContactListDBHelper contactListDBHelper = new ContactListDBHelper(application.getApplicationContext());
                        // Looks up the image column of the contact whose phone_number equals the
                        // entry's username. The image path is set only if a contact is found.
                        contactListResult.addAll(contactListDBHelper.selectContactListTableQuery(columnNames, "phone_number = ?", null, null, "1", new String[]{user}));
                        if (!contactListResult.isEmpty()) {
                            referral.setImagePath(contactListResult.get(0).getPath());
                        }
                        referralHistoryList.add(referral);
                    }
                }else {
                    // An empty result still produces one list entry, of type "noresult", so the
                    // list is never empty after a successful response.
                    ReferralHistory referral = new ReferralHistory();
                    referral.setType("noresult");
                    referralHistoryList.add(referral);
                }
                adapter.notifyDataSetChanged();
                loadingDialog.dismiss();

            }
        });

        mCurlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
            }
        });

        mCurlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
            }
        });

        mCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
