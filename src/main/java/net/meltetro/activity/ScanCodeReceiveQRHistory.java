/*
 * Shows the transactions of one wallet that carry a given transaction reference, which is read
 * from the launching intent along with the wallet type. The list on screen is always rebuilt from
 * the local wallet transaction table by loadTransactionHistory. Network calls only fetch pages of
 * up to 25 transactions with the command getTransactionHistoryListByTxRef, write them into that
 * table and then trigger another rebuild. The newest and oldest stored records act as paging
 * cursors, the scroll position decides which end to extend, and the isCallingAPIs flag keeps those
 * requests from overlapping. For internal transfers a second request looks up the counterparty,
 * and its answer is written both to the table row and to the matching in-memory item;
 * getWalletData must run first, because the loading, paging and saving paths all dereference
 * realWalletData.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ScanCodeReceiveQRHistoryAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.helper.WalletTransactionDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeReceiveQRHistory extends AppCompatActivity {

    /**
     * Log tag for the Log.d calls; many other log calls use the literal "tag" instead, so
     * filtering on this value does not catch them.
     */
    private final String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private vCardDBHelper vCardDBHelper;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private ScanCodeReceiveQRHistoryAdapter adapter;
    /**
     * Items handed to the adapter, in display order. After each loadTransactionHistory, index 0 is
     * a header item and the rest are stored transactions, newest first, or a single "noresult"
     * item when none are stored. It is cleared and refilled in place and never reassigned, since
     * the adapter was constructed with this instance.
     */
    private ArrayList<WalletTransaction> walletTransactionArrayList = new ArrayList<>();
    private Context context;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Wallet whose id, short name, type, unit change, description and subject are used when
     * querying, converting and saving transactions; it is set once, by getWalletData in onCreate.
     */
    private Wallet realWalletData;

    /**
     * transactionRef filters both the requests and the local query, and walletType goes into the
     * requests and the wallet fallback lookup; each is null when its intent extra is absent.
     */
    private String transactionRef, walletType;
    private String walletID = "", shortName = "";
    /**
     * Paging cursors taken in loadTransactionHistory from the newest and oldest stored rows. The
     * id fields hold the server record id and the date fields hold that row's creation day as
     * yyyyMMdd; they stay empty until at least one row for this reference is stored.
     */
    private String latestTransactionId = "", latestTransactionHash = "", latestTransactionDate = "";
    private String oldestTransactionId = "", oldestTransactionHash = "", oldestTransactionDate = "";

    /**
     * True from the moment callCryptoWebservice starts a request until its completion, task-error
     * or connection-error listener runs. Every caller of callCryptoWebservice checks it first, so
     * at most one of those requests is in flight at a time.
     */
    private boolean isCallingAPIs = false;
    /**
     * True only while the body of loadTransactionHistory is running.
     */
    private boolean isLoadingTransactionHistory = false;
    private boolean isExchangeRatePresent = false;

    private BroadcastReceiver broadcastReceiver = null;

    private LoadingDialog loadingDialog;
    /**
     * One-way stop flags. Each is set when a request for the matching action returns an empty
     * transaction list, and while it is set it blocks further requests of that kind from the
     * scroll listener or loadTransactionHistory. onResume does not check noMoreLatest.
     */
    private boolean  noMoreLatest = false, noMoreOldest = false, noTransaction = false;

    /**
     * Action keys handed to callCryptoWebservice; they matter only when a response is empty, where
     * they choose which stop flag to set.
     */
    private static String GET_NEW_TRANSACTION = "getNewTransaction";
    private static String GET_NEXT_TRANSACTION_END = "getNextTransactionEnd";
    private static String GET_PREV_TRANSACTION_END = "getPrevTransactionEnd";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The adapter is created and attached before the intent extras are read. getWalletData
        // must come before loadTransactionHistory, which reads realWalletData, and the scroll
        // listener is added last, after the first rebuild has filled the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_receive_qr_history);

        application  = XunApplication.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        vCardDBHelper = new vCardDBHelper(application.getApplicationContext());

        toolbar = findViewById(R.id.qr_history_toolbar);
        setSupportActionBar(toolbar);

        registerForContextMenu(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("History");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The application context is used for the adapter and the layout manager, while dialogs
        // are built on the activity itself, because an alert dialog needs an activity window.
        context = application.getApplicationContext();

        adapter = new ScanCodeReceiveQRHistoryAdapter(walletTransactionArrayList, context);
        // RecyclerView allows the stable-id mode to change only while the adapter has no
        // observers, so this call has to come before setAdapter below.
        adapter.setHasStableIds(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.qrHistoryView);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        loadingDialog = new LoadingDialog(this);

        // getStringExtra returns null for a missing extra, and that null then travels into the
        // request bodies and the local query.
        Intent i = getIntent();
        transactionRef = i.getStringExtra("transactionRef");
        walletType = i.getStringExtra("walletType");
        getWalletData();
        loadTransactionHistory();
        // Runs on each scroll state change, not on every scrolled pixel. Reaching position 0 asks
        // for records relative to the latest cursor, and showing the last item asks for records
        // relative to the oldest cursor. When the whole list fits on screen both conditions hold
        // in the same callback, but the second request is skipped, because callCryptoWebservice
        // sets isCallingAPIs before returning and the second check then fails.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Guards the position lookups; once onCreate has run loadTransactionHistory, the
                // header keeps the list non-empty.
                if (walletTransactionArrayList.size() == 0){
                    return;
                }

                // Positions count the header and any "noresult" item, so position 0 is the header
                // rather than the newest transaction.
                int firstItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int itemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                if (firstItemPosition == 0 && !noMoreLatest) {
                    String callurl = "https://crypto.example/bcForwarder.php";
                    JsonObject params = new JsonObject();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("walletType", walletType);
                    jsonObject.addProperty("address", application.getCryptoPrivateAddress());
                    // The page size is sent as a number here, whereas getHistory sends it as the
                    // string "25".
                    jsonObject.addProperty("txnsListLimit", 25);
                    jsonObject.addProperty("txnsDate", latestTransactionDate);
                    // The latest cursor goes with orderBy asc, and the oldest cursor in the next
                    // block goes with desc. Either way the response is stored and the list is
                    // rebuilt from the table, so the order on screen comes from created_timestamp,
                    // not from the order of the response.
                    jsonObject.addProperty("orderBy", "asc");
                    jsonObject.addProperty("txnsHash", latestTransactionHash);
                    jsonObject.addProperty("txnsID", latestTransactionId);
                    jsonObject.addProperty("transactionRef", transactionRef);
                    params.addProperty("command", "getTransactionHistoryListByTxRef");
                    params.addProperty("partnerSite", "xun");
                    params.add("params", jsonObject);

                    Gson gson = new Gson();
                    if ( !isCallingAPIs){
                        // The wallet's short name and id are passed so that inserted rows are
                        // tagged with this wallet and match the wallet_id filter of the local
                        // query.
                        callCryptoWebservice(callurl, CryptoCurlWebService.RequestMethod.POST, gson.toJson(params), null, realWalletData.getShortName(), realWalletData.getId(), GET_NEXT_TRANSACTION_END);
                    }
                }
                // itemCount also counts the header and any "noresult" row. With only those two
                // items the placeholder is last, so this branch fires even when nothing is stored,
                // sending empty cursors.
                if (lastVisibleItemPosition == itemCount - 1 && !noMoreOldest){
                    String callurl = "https://crypto.example/bcForwarder.php";
                    JsonObject params = new JsonObject();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("walletType", walletType);
                    jsonObject.addProperty("address", application.getCryptoPrivateAddress());
                    jsonObject.addProperty("txnsListLimit", 25);
                    jsonObject.addProperty("txnsDate", oldestTransactionDate);
                    jsonObject.addProperty("orderBy", "desc");
                    jsonObject.addProperty("txnsHash", oldestTransactionHash);
                    jsonObject.addProperty("txnsID", oldestTransactionId);
                    jsonObject.addProperty("transactionRef", transactionRef);
                    params.addProperty("command", "getTransactionHistoryListByTxRef");
                    params.addProperty("partnerSite", "xun");
                    params.add("params", jsonObject);

                    Gson gson = new Gson();
                    if ( !isCallingAPIs){
                        callCryptoWebservice(callurl, CryptoCurlWebService.RequestMethod.POST, gson.toJson(params), null, realWalletData.getShortName(), realWalletData.getId(), GET_PREV_TRANSACTION_END);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes newer records each time the activity comes to the front, but only after a
        // stored row has set the latest cursor; on the first resume this depends on whether the
        // synchronous rebuild in onCreate found any rows. It ignores noMoreLatest, so it asks
        // again on every resume, and it sends realWalletData's type where the scroll requests send
        // the walletType extra.
        if (!latestTransactionDate.isEmpty() && !latestTransactionId.isEmpty()) {
            String callurl = "https://crypto.example/bcForwarder.php";
            JsonObject params = new JsonObject();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("walletType", realWalletData.getType());
            jsonObject.addProperty("address", application.getCryptoPrivateAddress());
            jsonObject.addProperty("txnsListLimit", 25);
            jsonObject.addProperty("txnsDate", latestTransactionDate);
            jsonObject.addProperty("orderBy", "asc");
            jsonObject.addProperty("txnsHash", latestTransactionHash);
            jsonObject.addProperty("txnsID", latestTransactionId);
            jsonObject.addProperty("transactionRef", transactionRef);
            params.addProperty("command", "getTransactionHistoryListByTxRef");
            params.addProperty("partnerSite", "xun");
            params.add("params", jsonObject);

            Gson gson = new Gson();
            if ( !isCallingAPIs){
                callCryptoWebservice(callurl, CryptoCurlWebService.RequestMethod.POST, gson.toJson(params), null, realWalletData.getShortName(), realWalletData.getId(), GET_NEXT_TRANSACTION_END);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity is the whole up action; returning true reports the navigation as
        // handled.
        finish();
        return true;
    }

    /**
     * Prefers the wallet saved as JSON under "myWalletData" in the "xunPreferences" preferences.
     * Only when that yields null does it query the wallet table for a row whose type matches
     * walletType ignoring case, and it takes the first match. That fallback needs a non-null
     * walletType and at least one matching row, otherwise it throws.
     */
    private void getWalletData(){
        SharedPreferences myPrefs = application.getSharedPreferences("xunPreferences", MODE_PRIVATE);
        String myData = myPrefs.getString("myWalletData", "");
        Gson gson = new Gson();
        realWalletData = gson.fromJson(myData, Wallet.class);
        if (realWalletData == null) {
            WalletDBHelper dbHelper = new WalletDBHelper(application.getApplicationContext());
            // Columns read by the fallback query, built with double-brace initialisation, which
            // creates an anonymous ArrayList subclass.
            ArrayList<String> columns = new ArrayList<String>() {
                {
                    add("id");
                    add("name");
                    add("short_name");
                    add("type");
                    add("fee_type");
                    add("balance");
                    add("value_currency");
                    add("confirmation_target");
                    add("miner_fee");
                    add("unit_conversion");
                    add("external_address");
                }
            };
            // sqlEscapeString turns the lowered type into one SQL string literal by wrapping it in
            // single quotes and doubling any quote inside, so ab'c becomes 'ab''c'.
            ArrayList<Wallet> walletDataList = dbHelper.selectWalletTable(columns, "lower(type) = " + DatabaseUtils.sqlEscapeString(walletType.toLowerCase()),"", "", "");
            realWalletData = walletDataList.get(0);
        }
    }


    /**
     * A second fetch-and-store path that pages by the record id of the last item in the adapter
     * list, in descending order. It differs from callCryptoWebservice in several ways: it first
     * compares the status message with "No result found.", keeps the server type string unchanged,
     * does not tag inserted rows with transactionRef, marks already stored rows with
     * is_main_selected = 1, and on failure shows a dialog and dismisses loadingDialog. It never
     * sets isCallingAPIs, but clears it after a non-empty response.
     */
    private void getHistory() {
        String lastTransactionId = "";
        if (!walletTransactionArrayList.isEmpty()) {
            WalletTransaction lastElement = walletTransactionArrayList.get(walletTransactionArrayList.size() - 1);
            lastTransactionId = lastElement.getRecordId();
        }
        JsonObject params = new JsonObject();
        params.addProperty("command", "getTransactionHistoryListByTxRef");
        params.addProperty("partnerSite", "xun");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("walletType", walletType);
        jsonObject.addProperty("transactionRef", transactionRef);
        jsonObject.addProperty("address", application.getCryptoPrivateAddress());
        jsonObject.addProperty("txnsListLimit", "25");
        jsonObject.addProperty("orderBy", "desc");
        jsonObject.addProperty("txnsID", lastTransactionId);
        params.add("params", jsonObject);

        Gson gson = new Gson();
        CryptoCurlWebService service = new CryptoCurlWebService();
        service.setUrl("https://crypto.example/bcForwarder.php");
        service.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        service.setJSONInput(gson.toJson(params));
        service.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // The expected response shape is data.data.transactions, a list of maps. The
                // unchecked casts fail only when those keys are used, so a missing inner "data"
                // object gives a NullPointerException on the transactions lookup.
                Map data = curlResponse.getData();
                if (!curlResponse.getStatusMsg().equals("No result found.")){
                    HashMap<String ,ArrayList<LinkedTreeMap<String, Object>>> result = (HashMap<String, ArrayList<LinkedTreeMap<String, Object>>>) data.get("data");
                    ArrayList<LinkedTreeMap<String, Object>> transactions = result.get("transactions");
                    WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());
                    if (transactions.size() > 0) {
                        for (int i = 0; i < transactions.size(); i++) {
                            LinkedTreeMap<String, Object> getData = transactions.get(i);
                            WalletTransaction walletTransaction = new WalletTransaction();

                            // The casts expect numeric fields to arrive as Double, which is what
                            // Gson produces for numbers in untyped maps; unboxing a missing
                            // blockNumber, transactionIndex or id throws.
                            double blockNumber = (double) getData.get("blockNumber");
                            double transactionIndex = (double) getData.get("transactionIndex");
                            String transactionHash = (String) getData.get("transactionHash");
                            double tranID = (Double) getData.get("id");
                            // The id is narrowed to int before it becomes text, so 4711.0 becomes
                            // "4711", and any value above Integer.MAX_VALUE becomes "2147483647".
                            String transactionId = String.valueOf((int) tranID);
                            Log.i("tag", " transaction id = " + transactionId);
                            String from = (String) getData.get("from");
                            String to = (String) getData.get("to");
                            String amount = (String) getData.get("amountCoin");
                            String amountCurrency = (String) getData.get("amountUnit");
                            String feeCurrency = (String) getData.get("feeUnit");
                            String type = (String) getData.get("type");
                            String time = (String) getData.get("time");
                            String successTimestamp = (String) getData.get("successTime");
                            String status = (String) getData.get("status");

                            String confirmationNumber;
                            String tokenName = "";
                            boolean isExternal = false;
                            String feeExchangeRate = "";
                            String exchangeRate = "";
                            String tbl = "";
                            double minerFee = 0.0;
                            String exId = "";

                            // Only "external" sets the flag; "internal" and any other value leave
                            // it false, while a missing target throws on the equals call.
                            if (getData.get("target").equals("external")) {
                                isExternal = true;
                            } else if (getData.get("target").equals("internal")) {
                                isExternal = false;
                            }

                            // A missing exchangeRate throws on toString, which is caught and
                            // leaves an empty string. The text is stored as fee_value_currency and
                            // is later read by loadTransactionHistory as a JSON object with a USD
                            // key.
                            try {
                                exchangeRate = getData.get("exchangeRate").toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Going through toString accepts the fee as either a JSON number or a
                            // numeric string, such as 0.0021 or "0.0021"; a non-numeric string
                            // throws a NumberFormatException that is not caught here.
                            if (getData.get("fee") != null) {
                                minerFee = Double.valueOf(getData.get("fee").toString());
                            }

                            if (getData.get("exTransactionHash") != null) {
                                exId = (String) getData.get("exTransactionHash");
                            }

                            // Confirmation count rules: absent or null gives "0", a number such as
                            // 12.0 gives "12", and any other type fails the cast, is caught and
                            // also gives "0".
                            try {
                                if (getData.containsKey("confirmation")) {
                                    if (getData.get("confirmation") == null) {
                                        confirmationNumber = "0";
                                    } else {
                                        confirmationNumber = String.valueOf((int) ((double) getData.get("confirmation")));
                                    }
                                } else {
                                    confirmationNumber = "0";
                                }
                            } catch (Exception e) {
                                confirmationNumber = "0";
                                e.printStackTrace();
                            }

                            try {
                                feeExchangeRate = getData.get("feeExchangeRate").toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The token name falls back to an empty string when it is absent,
                            // null, or not a string, since a failed cast is caught.
                            try {
                                if (getData.containsKey("tokenName")) {
                                    if (getData.get("tokenName") == null) {
                                        tokenName = "";
                                    } else {
                                        tokenName = (String) getData.get("tokenName");
                                    }
                                } else {
                                    tokenName = "";
                                }
                            } catch (Exception e) {
                                tokenName = "";
                                e.printStackTrace();
                            }

                            // Duplicate check by server record id, account and creation time. An
                            // empty result means a new row; otherwise the stored id is returned
                            // for the update in the else branch.
                            String row_id = isExistingTransactions(transactionId, time);
                            if (row_id.equals("")) {
                                walletTransaction.setBlockNumber(blockNumber);
                                walletTransaction.setTransactionIndex(transactionIndex);
                                walletTransaction.setId(transactionHash);
                                walletTransaction.setAccountID(application.getAccountID());
                                walletTransaction.setRecordId(transactionId);
                                walletTransaction.setFromAddress(from);
                                walletTransaction.setToAddress(to);
                                walletTransaction.setAmount(amount);
                                walletTransaction.setAmountCurrency(amountCurrency);
                                walletTransaction.setType(type);
                                walletTransaction.setExternal(isExternal);
                                walletTransaction.setFee(minerFee);
                                walletTransaction.setFeeCurrency(feeCurrency);
                                walletTransaction.setFeeValueCurrency(exchangeRate);
                                walletTransaction.setFeeExchangeRate(feeExchangeRate);
                                walletTransaction.setTokenName(tokenName);
                                walletTransaction.setConfirmationNumber(String.valueOf(confirmationNumber));
                                // Overrides the amountUnit set a few lines earlier, so stored rows
                                // always carry the wallet short name as their amount currency.
                                walletTransaction.setAmountCurrency(realWalletData.getShortName());
                                walletTransaction.setWalletId(realWalletData.getId());
                                walletTransaction.setStatus(status);
                                walletTransaction.setExId(exId);
                                walletTransaction.setIsMainSelected(0);

                                try {
                                    // The server time is read as wall-clock time in GMT+8, so
                                    // 08:00:00 there becomes the epoch millis of 00:00:00 UTC on
                                    // the same day. isExistingTransactions parses the same way,
                                    // which keeps duplicate detection consistent with what is
                                    // stored.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                    Date d3 = sdf.parse(time);
                                    walletTransaction.setCreatedTimestamp(d3.getTime());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                    Date d4 = sdf.parse(successTimestamp);
                                    walletTransaction.setSuccessTimestamp(d4.getTime());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // parse reads only the leading yyyy-MM-dd and ignores the time
                                // after it, and formatting with the same formatter and zone gives
                                // back that date. tbl therefore ends up as the year, month and day
                                // digits with the dashes removed, or stays empty when time does
                                // not parse.
                                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                                Date date;
                                try {
                                    date = fmt.parse(time);
                                    tbl = fmt.format(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (tbl.contains("-")) {
                                    tbl = tbl.replace("-", "");
                                }
                                Log.i("tag", "my success timestamp5 = " + tbl + " find here");
                                walletTransaction.setTbl(tbl);
                                walletTransactionDBHelper.insertWalletTransaction(walletTransaction);
                                // Internal transfers get a counterparty lookup. The address on the
                                // far side (to for send, from for receive, compared
                                // case-insensitively) goes to callWebService, and the bundle
                                // carries the record id and created timestamp that later locate
                                // this row; any other type sends no crypto_address.
                                if (!walletTransaction.isExternal()) {
                                    String vCardRequest;
                                    Bundle transactionHashBundle = new Bundle();
                                    transactionHashBundle.putString("txnsID", walletTransaction.getRecordId());
                                    transactionHashBundle.putLong("txnsDate", walletTransaction.getCreatedTimestamp());
                                    vCardRequest = "/xun/app/crypto/mobile/get";
                                    JsonObject jsonObject = new JsonObject();
                                    jsonObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                                    if (walletTransaction.getType().toLowerCase().equals("send")) {
                                        jsonObject.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getToAddress()));
                                    } else if (walletTransaction.getType().toLowerCase().equals("receive")) {
                                        jsonObject.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getFromAddress()));
                                    }
                                    Gson gson = new Gson();
                                    callWebService(vCardRequest, CurlWebService.RequestMethod.POST, gson.toJson(jsonObject), transactionHashBundle);
                                }
                            } else {
                                // A row that is already stored is not rewritten; only
                                // is_main_selected is set to 1.
                                ContentValues row = new ContentValues();
                                row.put("is_main_selected", 1);

                                walletTransactionDBHelper.updateExistingWalletTransaction(row, "id = ? and accountID = ?", new String[]{row_id, application.getAccountID()});
                            }
                        }
                        // The rebuild only follows a non-empty page; an empty list or a "No result
                        // found." status leaves the screen as it was.
                        isCallingAPIs = false;
                        loadTransactionHistory();
                    }
                }
            }
        });
        // Both failure listeners show a dialog on the activity and dismiss loadingDialog.
        service.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i("tag", "get address fail error");
                displayCustomMessageDialog("Error, please try again.");
                loadingDialog.dismiss();
            }
        });
        service.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.i("tag", "get address lost connection");
                displayCustomMessageDialog("Connection lost, please try again.");
                loadingDialog.dismiss();
            }
        });
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The dialog cannot be cancelled, so back presses and outside taps leave it open and only the
     * OK button dismisses it.
     */
    private void displayCustomMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the stored id of the first row with this record id, account and created_timestamp,
     * or an empty string when there is none. time must parse with the GMT+8 pattern; otherwise
     * date stays null and getTime throws a NullPointerException.
     */
    private String isExistingTransactions(String tid, String time) {
        Log.d(tag, "tid = " + tid + " time = " + time);
        WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());
        ArrayList<String> columns = new ArrayList<String>() {
            {
                add("id");
            }
        };
        // This local list shadows the field of the same name, so the lookup never touches the
        // adapter's items.
        ArrayList<WalletTransaction> walletTransactionArrayList = new ArrayList<>();
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            date = sdf.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The record id and account go through sqlEscapeString, and the timestamp is inlined as
        // quoted millis, which matches the value saved on insert because both come from the same
        // GMT+8 parse.
        walletTransactionArrayList.addAll(walletTransactionDBHelper.selectWalletTransactionTable(columns, "record_id = " + DatabaseUtils.sqlEscapeString(tid) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID())) + " AND created_timestamp = '" + date.getTime() + "'", null, null, "1"));
        if (walletTransactionArrayList.isEmpty()) {
            Log.d(tag,"is empty");
            return "";
        } else {
            Log.d(tag,"not empty id = " + walletTransactionArrayList.get(0).getId());
            return walletTransactionArrayList.get(0).getId();
        }
    }

    /**
     * Handles only the counterparty lookup. A response with address_type sets just the nickname;
     * otherwise type user gives remark = mobile and nickname = nickname, and type business takes
     * both from business_name. The values are written to the row found by record id, account and
     * created timestamp, then mirrored into the list on screen. Errors and connection failures are
     * ignored, so the row keeps no nickname.
     */
    private void callWebService(String url, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle) {
        CurlWebService service = new CurlWebService(getApplicationContext());
        service.setUrl(url);
        service.setRequestMethod(requestMethod);
        service.setJSONInput(jsonInput);
        service.setTaskCompletedListener(curlResponse -> {
            Map data = curlResponse.getData();
            String nickName = "";
            ContentValues values = new ContentValues();
            // The URL check confines this handling to lookup responses.
            if (url.contains("/xun/app/crypto/mobile/get")) {
                if (data.containsKey("address_type")) {
                    nickName = data.get("address_type").toString();
                    values.put("nickname", data.get("address_type").toString());
                } else {
                    // Any type other than user or business leaves values empty and nickName as an
                    // empty string.
                    if (data.get("type").toString().toLowerCase().equals("user")) {
                        values.put("remark", data.get("mobile").toString());
                        nickName = data.get("nickname").toString();
                        values.put("nickname", nickName);
                    } else if (data.get("type").toString().toLowerCase().equals("business")) {
                        values.put("remark", data.get("business_name").toString());
                        nickName = data.get("business_name").toString();
                        values.put("nickname", nickName);
                    }
                }
                WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(getApplicationContext());
                // Without a bundle the row cannot be located, so nothing is written.
                if (bundle != null) {
                    // created_timestamp is matched as the decimal text of the long, the same value
                    // put into the bundle from the inserted transaction.
                    walletTransactionDBHelper.updateExistingWalletTransaction(values, "record_id = ? and accountID = ? and created_timestamp = ?", new String[]{bundle.getString("txnsID"), application.getAccountID(), String.valueOf(bundle.getLong("txnsDate"))});
                    updateExistingTransactionHistoryRemark(values.getAsString("remark"), nickName, bundle.getString("txnsID"), bundle.getLong("txnsDate"));
                }
            }
        });
        service.setTaskErrorListener(curlResponse -> {
        });
        service.setConnectionErrorListener(curlResponse -> {
        });
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the first in-memory item whose record id and created timestamp both match. The
     * remark is replaced only when the response supplied one, while the nickname is always set.
     * The adapter is refreshed whenever the list is non-empty, whether or not an item matched.
     */
    private void updateExistingTransactionHistoryRemark(String remark, String nickname, String recordID, Long txnsDate){
        if (!walletTransactionArrayList.isEmpty()){
            for (WalletTransaction wt : walletTransactionArrayList){
                Log.i("tag", "txnsDate : " + txnsDate + " find here");
                Log.i("tag", "getcreatedtimestamp : " + String.valueOf(wt.getCreatedTimestamp())  + " find here");
                if (wt.getRecordId().equals(recordID)){
                    // txnsDate is unboxed here; it comes from Bundle.getLong through autoboxing,
                    // so it is never null on this path.
                    if (wt.getCreatedTimestamp() == txnsDate.longValue()){
                        if (remark != null)
                            wt.setRemark(remark);
                        wt.setNickname(nickname);
                        Log.i("tag", "mobile number2 : " + wt.getRemark()  + " find here");
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the adapter list from the local table: the header first, then every stored row for
     * this wallet, account and transaction reference, newest first, each copied into a fresh
     * display item with converted amounts. When nothing is stored it instead starts the first
     * network fetch, whose completion calls this method again. The noTransaction flag breaks that
     * cycle once the server returns an empty list.
     */
    private void loadTransactionHistory(){
        walletTransactionArrayList.clear();
        WalletTransaction headerData = new WalletTransaction();
        headerData.setType("header");
        // The header carries the wallet type in its amount currency field, not the short name used
        // by the transaction rows.
        headerData.setAmountCurrency(realWalletData.getType());
        if (!TextUtils.isEmpty(realWalletData.getCreatedDate())) {
            headerData.setDateDisplay(MarketplaceUtil.getLocalExpiredDate(realWalletData.getCreatedDate()));
        }
        walletTransactionArrayList.add(headerData);

        isLoadingTransactionHistory = true;
        ArrayList<String> columns = new ArrayList<String>() {
            {
                add("id");
                add("wallet_id");
                add("confirmation_number");
                add("type");
                add("status");
                add("remark");
                add("from_address");
                add("to_address");
                add("amount");
                add("amount_currency");
                add("fee");
                add("fee_currency");
                add("fee_value_currency");
                add("fee_exchange_rate");
                add("token_name");
                add("created_timestamp");
                add("block_number");
                add("transaction_index");
                add("is_external");
                add("record_id");
                add("nickname");
            }
        };

        ArrayList<WalletTransaction> storedTransactions = new ArrayList<>();

        WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(application.getApplicationContext());

        // All three values go through sqlEscapeString. String.valueOf turns a null transactionRef
        // into the text "null", which then matches only rows stored with that literal.
        storedTransactions = walletTransactionDBHelper.selectWalletTransactionTable(columns, "wallet_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(realWalletData.getId())) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID())) + " AND transaction_ref = " + DatabaseUtils.sqlEscapeString(String.valueOf(transactionRef)), null, "created_timestamp DESC", null);
        if (!storedTransactions.isEmpty()) {
            for (int i = 0; i < storedTransactions.size(); i++) {
                // newest first, so the first row is the latest and the last row the oldest
                if (i == 0) {
                    latestTransactionId = storedTransactions.get(i).getRecordId();
                    try {
                        Date date = new Date(storedTransactions.get(i).getCreatedTimestamp());
                        // The cursor day uses the device's default zone, while created_timestamp
                        // came from a GMT+8 time string, so on a device set to UTC a record at
                        // 01:00 GMT+8 gets the previous day.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getDefault());
                        latestTransactionDate = sdf.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (i == storedTransactions.size() - 1) {
                    oldestTransactionId = storedTransactions.get(i).getRecordId();
                    try {
                        Date date = new Date(storedTransactions.get(i).getCreatedTimestamp());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getDefault());
                        oldestTransactionDate = sdf.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WalletTransaction walletTransaction = new WalletTransaction();
                // The display time follows the device zone on a 12-hour clock with an AM/PM
                // marker, so 13:05 shows as 01:05 PM.
                walletTransaction.setDateDisplay(DateFormat.format("yyyy-MM-dd hh:mm a", storedTransactions.get(i).getCreatedTimestamp()).toString());
                if (storedTransactions.get(i).getWalletId() != null) {
                    walletTransaction.setWalletId(storedTransactions.get(i).getWalletId());
                }
                // The fee is copied only when non-zero, the transaction index only when it is not
                // -1, and the external flag only when true; otherwise the new item keeps
                // WalletTransaction's own defaults.
                if (storedTransactions.get(i).getFee() != 0.00) {
                    walletTransaction.setFee(storedTransactions.get(i).getFee());
                }
                if (!"".equals(storedTransactions.get(i).getAmount())) {
                    walletTransaction.setAmount(storedTransactions.get(i).getAmount());
                    // Converts base units to coins: an amount of 150000000 with a unit change of
                    // 100000000 gives 1.5 after cutting to 8 decimals and dropping trailing zeros.
                    // divide without a MathContext needs an exact quotient, which a power-of-ten
                    // unit change always gives; a divisor that yields a repeating decimal throws
                    // ArithmeticException.
                    walletTransaction.setAmountInBigD(new BigDecimal(walletTransaction.getAmount()).divide(new BigDecimal(realWalletData.getUnitChange())).setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros());
                }
                if (storedTransactions.get(i).getAmountCurrency() != null) {
                    walletTransaction.setAmountCurrency(storedTransactions.get(i).getAmountCurrency());
                }
                if (storedTransactions.get(i).getType() != null) {
                    walletTransaction.setType(storedTransactions.get(i).getType());
                }
                if (storedTransactions.get(i).getStatus() != null) {
                    walletTransaction.setStatus(storedTransactions.get(i).getStatus());
                }
                walletTransaction.setRemark(storedTransactions.get(i).getRemark());
                if (storedTransactions.get(i).getCreatedTimestamp() != 0) {
                    walletTransaction.setCreatedTimestamp(storedTransactions.get(i).getCreatedTimestamp());
                }
                walletTransaction.setBlockNumber(storedTransactions.get(i).getBlockNumber());
                if (storedTransactions.get(i).getFromAddress() != null) {
                    walletTransaction.setFromAddress(storedTransactions.get(i).getFromAddress());
                }
                if (storedTransactions.get(i).getTransactionIndex() != -1) {
                    walletTransaction.setTransactionIndex(storedTransactions.get(i).getTransactionIndex());
                }
                if (storedTransactions.get(i).getToAddress() != null) {
                    walletTransaction.setToAddress(storedTransactions.get(i).getToAddress());
                }
                if (!storedTransactions.get(i).getId().isEmpty()) {
                    walletTransaction.setId(storedTransactions.get(i).getId());
                }
                if (!storedTransactions.get(i).getRecordId().isEmpty()) {
                    walletTransaction.setRecordId(storedTransactions.get(i).getRecordId());
                }
                if (storedTransactions.get(i).getConfirmationNumber() != null) {
                    walletTransaction.setConfirmationNumber(storedTransactions.get(i).getConfirmationNumber());
                }
                if (storedTransactions.get(i).getNickname() != null) {
                    walletTransaction.setNickname(storedTransactions.get(i).getNickname());
                }
                if (storedTransactions.get(i).isExternal()) {
                    walletTransaction.setExternal(storedTransactions.get(i).isExternal());
                }
                if (storedTransactions.get(i).getFeeValueCurrency() != null) {
                    try {
                        JSONObject exchangeRate = new JSONObject(storedTransactions.get(i).getFeeValueCurrency());
                        if (exchangeRate.has("USD")) {
                            String usd = exchangeRate.getString("USD");
                            // The fiat value is the coin amount times the USD rate, truncated to 2
                            // decimals: 1.5 × 2.345 = 3.5175, shown as "3.51". A stored value that
                            // is not valid JSON gives "0.00", and JSON without USD leaves the
                            // converted amount unset.
                            walletTransaction.setConvertedAmount(new BigDecimal(walletTransaction.getAmount()).divide(new BigDecimal(realWalletData.getUnitChange())).multiply((new BigDecimal(usd))).setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        walletTransaction.setConvertedAmount("0.00");
                    }
                }
                walletTransactionArrayList.add(walletTransaction);
            }
            // The adapter is notified once, after all stored rows have been added.
            adapter.notifyDataSetChanged();

            // Called only after a rebuild from stored rows, not when the table has nothing for
            // this reference.
            application.getWalletInfo();
        }else{
            // No stored rows, so the newest page is requested without cursors. The request is
            // skipped while another request is running, or after the server has reported no
            // transactions for this reference.
            JsonObject params = new JsonObject();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("walletType", walletType);
            jsonObject.addProperty("address", application.getCryptoPrivateAddress());
            jsonObject.addProperty("txnsListLimit", 25);
            jsonObject.addProperty("orderBy", "desc");
            jsonObject.addProperty("transactionRef", transactionRef);
            params.addProperty("command", "getTransactionHistoryListByTxRef");
            params.addProperty("partnerSite", "xun");
            params.add("params", jsonObject);
            Log.i("tag", "walletType = " + walletType + ", addresss = " + application.getCryptoPrivateAddress() + "txnsListLimit = 25, orderBy = desc, command = getTransactionHistoryList find here");
            Gson gson = new Gson();
            if ( !isCallingAPIs && !noTransaction){
                Log.d(tag, "CALL CRYPTO WEBSERVICE");
                callCryptoWebservice("https://crypto.example/bcForwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(params), null, realWalletData.getShortName(), realWalletData.getId(), GET_NEW_TRANSACTION);
            }
        }

        // A size of 1 means only the header is present, so a "noresult" item follows it for the
        // adapter to show.
        if (walletTransactionArrayList.size() == 1) {
            WalletTransaction lastData = new WalletTransaction();
            lastData.setType("noresult");
            walletTransactionArrayList.add(lastData);
        }
        isLoadingTransactionHistory = false;
    }


    /**
     * Starts one request and sets isCallingAPIs before returning, so checks made right after this
     * call already see it. On completion a non-empty page is stored row by row and an empty page
     * sets the stop flag for its action; in both cases the flag is then cleared and
     * loadTransactionHistory rebuilds the list. The shortName and walletID parameters shadow the
     * fields with the same names.
     */
    private void callCryptoWebservice(String callurl, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle, String shortName, String walletID, String action){
        isCallingAPIs = true;
        CryptoCurlWebService service = new CryptoCurlWebService();
        service.setUrl(callurl);
        service.setRequestMethod(requestMethod);
        service.setJSONInput(jsonInput);
        service.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i("tag", callurl + " at WalletFragment (Status) => " + curlResponse.getStatus());
                Log.i("tag", callurl + " at WalletFragment (Code) => " + curlResponse.getCode());
                Log.i("tag", callurl + " at WalletFragment (Message) => " + curlResponse.getMessage());
                Log.i("tag", callurl + " at WalletFragment (Data) => " + curlResponse.getData());
                Map data = curlResponse.getData();
                // Unlike getHistory there is no status-message check, so a completed response must
                // contain data.transactions for these lookups to succeed.
                HashMap<String ,ArrayList<LinkedTreeMap<String, Object>>> result = (HashMap<String, ArrayList<LinkedTreeMap<String, Object>>>) data.get("data");
                ArrayList<LinkedTreeMap<String, Object>> transactions = result.get("transactions");
                WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());
                Log.d(tag, "walletData2.size() = " + transactions.size());
                if (transactions.size() > 0){
                    for (int i = 0; i < transactions.size(); i++) {
                        LinkedTreeMap<String, Object> getData = transactions.get(i);
                        WalletTransaction walletTransaction = new WalletTransaction();

                        // Assign values to variables
                        double blockNumber = (double) getData.get("blockNumber");
                        double transactionIndex = (double) getData.get("transactionIndex");
                        String transactionHash = (String) getData.get("transactionHash");

                        double tranID = (double) getData.get("id");
                        String transactionId = String.valueOf((int)tranID);
                        Log.i("tag", " transaction id = " + transactionId);

                        String from = (String) getData.get("from");
                        String to = (String) getData.get("to");
                        String amount = (String) getData.get("amountCoin");
                        String amountCurrency = (String) getData.get("amountUnit");
                        String feeCurrency = (String) getData.get("feeUnit");
                        String type = (String) getData.get("type");
                        String time = (String) getData.get("time");
                        String status = (String) getData.get("status");
                        String successTimestamp = (String) getData.get("successTime");

                        String confirmationNumber;
                        String tokenName = "";
                        boolean isExternal = false;
                        String feeExchangeRate = "";
                        String exchangeRate = "";
                        String tbl = "";
                        double minerFee = 0.00;
                        String exId = "";

                        if (getData.get("target").equals("external")) {
                            isExternal = true;
                        }else if (getData.get("target").equals("internal")){
                            isExternal = false;
                        }
                        try {
                            exchangeRate = getData.get("exchangeRate").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getData.get("fee") != null) {
                            minerFee =  Double.valueOf(getData.get("fee").toString());
                        }

                        if (getData.get("exTransactionHash") != null) {
                            exId =  (String) getData.get("exTransactionHash");
                        }

                        try {
                            if (getData.containsKey("confirmation")) {
                                if (getData.get("confirmation") == null){
                                    confirmationNumber = "0";
                                }else{
                                    confirmationNumber = String.valueOf((int) ((double) getData.get("confirmation")));
                                }
                            }else{
                                confirmationNumber = "0";
                            }
                        } catch (Exception e) {
                            confirmationNumber = "0";
                            e.printStackTrace();
                        }

                        try {
                            feeExchangeRate = getData.get("feeExchangeRate").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (getData.containsKey("tokenName")) {
                                if (getData.get("tokenName") == null){
                                    tokenName = "";
                                }else{
                                    tokenName = (String) getData.get("tokenName");
                                }
                            }else{
                                tokenName = "";
                            }
                        } catch (Exception e) {
                            tokenName = "";
                            e.printStackTrace();
                        }

                        Log.i(tag, "data for transaction history : blockNumber = " + blockNumber + ", transactionIndex = " + transactionIndex + ", transactionHash = " + transactionHash + ", transactionId = " + transactionId + ", from = " + from + ", to = " + to + ", amount = " + amount + ", amountCurrency = " + amountCurrency + ", feeCurrency = " + feeCurrency + ", type = " + type + ", feeExchangeRate = " + feeExchangeRate + ", tokenName = " + tokenName + ", time =" + time + ", isExternal = " + isExternal + ", exchangeRate = " + exchangeRate + ", minerFee = " + minerFee + ", confirmationNumer = " + confirmationNumber);
                        String row_id = isExistingTransactions(transactionId, time);
                        if (row_id.equals("")) {
                            walletTransaction.setBlockNumber(blockNumber);
                            walletTransaction.setTransactionIndex(transactionIndex);
                            walletTransaction.setId(transactionHash);
                            walletTransaction.setAccountID(application.getAccountID());
                            walletTransaction.setRecordId(transactionId);
                            walletTransaction.setFromAddress(from);
                            walletTransaction.setToAddress(to);
                            walletTransaction.setAmount(amount);
                            walletTransaction.setAmountCurrency(amountCurrency);
                            // Capitalises the first letter, so "send" becomes "Send"; an empty
                            // type throws StringIndexOutOfBoundsException. The counterparty check
                            // below compares against these capitalised forms exactly.
                            walletTransaction.setType(type.substring(0, 1).toUpperCase() + type.substring(1));
                            walletTransaction.setExternal(isExternal);
                            walletTransaction.setFee(minerFee);
                            walletTransaction.setFeeCurrency(feeCurrency);
                            walletTransaction.setFeeValueCurrency(exchangeRate);
                            walletTransaction.setFeeExchangeRate(feeExchangeRate);
                            walletTransaction.setTokenName(tokenName);
                            walletTransaction.setConfirmationNumber(String.valueOf(confirmationNumber));
                            walletTransaction.setAmountCurrency(shortName);
                            walletTransaction.setWalletId(walletID);
                            walletTransaction.setStatus(status);
                            walletTransaction.setExId(exId);
                            walletTransaction.setIsMainSelected(0);

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                Date d4 = sdf.parse(time);
                                walletTransaction.setCreatedTimestamp(d4.getTime());
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                Date d4 = sdf.parse(successTimestamp);
                                walletTransaction.setSuccessTimestamp(d4.getTime());
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                            Date d = null;
                            try {
                                d = fmt.parse(time);
                                tbl = fmt.format(d);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (tbl.contains("-")){
                                tbl = tbl.replace("-", "");
                            }
                            Log.i("tag", "my success timestamp5 = " + tbl + " find here");
                            walletTransaction.setTbl(tbl);
                            // Tagging the row with transactionRef is what lets it match the
                            // transaction_ref filter in loadTransactionHistory; the description
                            // and subject come from the wallet data.
                            walletTransaction.setTransactionRef(transactionRef);
                            walletTransaction.setTransactionDescription(realWalletData.getDescription());
                            walletTransaction.setTransactionSubject(realWalletData.getSubject());

                            Log.d(tag, "insert");
                            walletTransactionDBHelper.insertWalletTransaction(walletTransaction);
                            if (!walletTransaction.isExternal()){
                                String vCardRequest;
                                Bundle transactionHashBundle = new Bundle();
                                transactionHashBundle.putString("txnsID", walletTransaction.getRecordId());
                                transactionHashBundle.putLong("txnsDate", walletTransaction.getCreatedTimestamp());
                                vCardRequest = "/xun/app/crypto/mobile/get";
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
                                if (walletTransaction.getType().equals("Send")){
                                    jsonObject.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getToAddress()));
                                }else if (walletTransaction.getType().equals("Receive")){
                                    jsonObject.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getFromAddress()));
                                }
                                Gson gson = new Gson();
                                callWebService(vCardRequest, CurlWebService.RequestMethod.POST, gson.toJson(jsonObject), transactionHashBundle);
                            }
                        }else {
                            // A row already stored, possibly under another reference or none, is
                            // linked to this one by setting transaction_ref, so it also appears in
                            // the next rebuild.
                            Log.d(tag, "update");
                            ContentValues row = new ContentValues();
                            row.put("transaction_ref", transactionRef);
                            walletTransactionDBHelper.updateExistingWalletTransaction(row, "id = ? and accountID = ?", new String[]{row_id, application.getAccountID()});
                        }
                    }
                }else if (action.equals(GET_NEXT_TRANSACTION_END)){
                    noMoreLatest = true;
                }else if (action.equals(GET_PREV_TRANSACTION_END)){
                    noMoreOldest = true;
                }else if (action.equals(GET_NEW_TRANSACTION)){
                    noTransaction = true;
                }
                Log.d(tag, "reload history?");
                // Cleared before the rebuild so that loadTransactionHistory can start the initial
                // fetch again while the table is still empty and noTransaction is unset.
                isCallingAPIs = false;
                loadTransactionHistory();
            }
        });
        // Both failure listeners only clear the flag, so later scroll or resume events can retry;
        // the list is not rebuilt and nothing is shown to the user.
        service.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + curlResponse.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + curlResponse.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + curlResponse.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + curlResponse.getData());
                isCallingAPIs = false;
            }
        });
        service.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                isCallingAPIs = false;
                Log.i("tag", "connection error");
            }
        });
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
