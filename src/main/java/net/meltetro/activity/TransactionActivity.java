/*
 * Shows one wallet's balance and transaction history, using a local database as the source the
 * visible list is always rebuilt from and a remote transaction-history service as the way new rows
 * reach that database. onCreate reads the wallet ID from the launching intent, loads the wallet
 * row, then calls loadTransactionHistory, which either fills transactionList from stored rows or,
 * when none are stored, asks the service for the newest 25. Scrolling to either end of the list,
 * and each onResume, request a further page keyed on the newest or oldest stored record; each
 * successful response inserts or re-flags rows and then calls loadTransactionHistory again. For
 * internal transfers a second lookup writes the counterparty's name into the stored row and into
 * the visible list. Every call site of callCryptoWebservice first checks isCallingAPIs, and flags
 * set by empty pages stop repeated requests until onPause clears them.
 */
package net.meltetro.activity;

import android.database.DatabaseUtils;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import net.meltetro.adapters.WalletTransactionAdapter;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.helper.WalletTransactionDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.Utils;
import net.meltetro.util.WalletUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter reports clicks through WalletTransactionAdapterInterface, and it is built over the
 * same transactionList instance this activity edits, so every change to that list has to be
 * followed by walletTransactionAdapter.notifyDataSetChanged() to reach the screen.
 */
public class TransactionActivity extends AppCompatActivity implements WalletTransactionAdapter.WalletTransactionAdapterInterface {

    /**
     * Holds the runtime simple class name, so log lines using TAG follow the class if it is
     * renamed; several other log calls below use literal tags instead.
     */
    private String TAG = getClass().getSimpleName();

    public Toolbar toolbar;
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver = null;

    private RecyclerView.LayoutManager transactionLayoutManager;
    private RecyclerView transactionRecycleView;
    private WalletTransactionAdapter walletTransactionAdapter;

    private WalletTransactionDBHelper walletTransactionDBHelper;
    private WalletDBHelper walletDBHelper;

    /**
     * Set only from the "walletID" intent extra in getDataFromIntent; it stays empty when the
     * extra is absent, and every wallet and transaction query below filters on it.
     */
    private String walletID = "";
    /**
     * Display string built by loadDataFromDB: the stored crypto balance divided by the unit
     * conversion, followed by a space and the wallet's short name.
     */
    private String balance = "";
    /**
     * USD value of the balance with a " USD" suffix, also built by loadDataFromDB; it stays empty
     * when the wallet's currency JSON has no "usd" key.
     */
    private String currencyBalance = "";

    private String walletType = "";
    private String walletName = "";
    private String navigateFrom = "";

    private String shortName = "";
    /**
     * Divisor that turns stored raw amounts into display units; copied from the wallet row, and
     * the string held at onCreate time is what the adapter receives.
     */
    private String conversionRate = "0";
    private String previousDate = "";

    /**
     * Paging cursors for the history service: loadTransactionHistory sets the IDs and yyyyMMdd
     * dates from the newest and oldest stored rows, and the scroll listener and onResume send them
     * as txnsID and txnsDate.
     */
    private String latestTransactionId = "";
    private String latestTransactionHash = "";
    private String latestTransactionDate = "";
    private String oldestTransactionId = "";
    private String oldestTransactionHash = "";
    private String oldestTransactionDate = "";

    /**
     * Set when a request of the matching kind returns no transactions, so the top check
     * (noMoreLatest), the bottom check (noMoreOldest) and the empty-list rebuild (noTransaction)
     * stop asking again; onPause clears all three.
     */
    private boolean noMoreLatest = false;
    private boolean noMoreOldest = false;
    private boolean noTransaction = false;
    /**
     * True from the start of callCryptoWebservice until one of its three listeners runs; each
     * caller checks it so history requests never overlap.
     */
    private boolean isCallingAPIs = false;
    /**
     * True while loadTransactionHistory clears and refills transactionList;
     * updateExistingTransactionHistoryRemark skips its in-memory edit during that window.
     */
    private boolean isLoadingTransactionHistory = false;
    private boolean isExchangeRatePresent = false;
    private boolean isVisibility = false;

    private TextView transactionExplanation;
    private TextView transactionExplanation1;
    private TextView amount;
    private TextView amountCurrency;
    private ImageView ivCoinImage;
    private Button send;
    private Button receive;
    private LinearLayout llSendTransaction;
    private LinearLayout llReceivedTransaction;
    private View vTransactionExplanation;
    private View vTransaction;

    /**
     * The adapter receives this exact instance, so it is cleared and refilled in place and never
     * replaced by a new list.
     */
    private ArrayList<WalletTransaction> transactionList = new ArrayList<>();

    /**
     * Tags passed as the action argument of callCryptoWebservice; when a page comes back empty,
     * the tag decides which stop flag is set.
     */
    private static String GET_NEW_TRANSACTION = "getNewTransaction";
    private static String GET_NEXT_TRANSACTION_END = "getNextTransactionEnd";
    private static String GET_PREV_TRANSACTION_END = "getPrevTransactionEnd";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast holds only when the manifest names XunApplication as the application class; the
        // account ID, username, crypto address and upline check all come from it.
        this.application = (XunApplication) getApplication();

        // The wallet ID must be read first because loadDataFromDB and loadTransactionHistory both
        // filter on it.
        getDataFromIntent();
        setContentView(R.layout.activity_transaction);
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(TransactionActivity.this);
        walletTransactionDBHelper = new WalletTransactionDBHelper(this);
        walletDBHelper = new WalletDBHelper(this);

        transactionExplanation = findViewById(R.id.transactionExplanation);
        transactionExplanation1 = findViewById(R.id.transactionExplanation1);
        amount = findViewById(R.id.amount);
        vTransactionExplanation = findViewById(R.id.vTransactionExplanation);
        vTransaction = findViewById(R.id.vTransaction);
        amountCurrency = findViewById(R.id.amountCurrency);
        transactionExplanation1 = findViewById(R.id.transactionExplanation1);

        ivCoinImage = findViewById(R.id.ivCoinImage);
        llSendTransaction = findViewById(R.id.llSendTransaction);
        llReceivedTransaction = findViewById(R.id.llReceivedTransaction);

        // loadDataFromDB has to run before updateUIVariables, the toolbar title and the adapter
        // constructor, since all three read walletName, balance, shortName or conversionRate,
        // which it sets.
        loadDataFromDB();
        updateUIVariables();

        toolbar = findViewById(R.id.walletTransactionLayout);
        setSupportActionBar(toolbar);

        // The title is whatever loadDataFromDB found; with no matching wallet row it is the empty
        // default.
        getSupportActionBar().setTitle(walletName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The scroll listener casts the layout manager to LinearLayoutManager, so it has to stay a
        // LinearLayoutManager or a subclass of it.
        transactionLayoutManager = new LinearLayoutManager(XunApplication.getContext());
        transactionRecycleView = findViewById(R.id.transaction_recyclerview);
        // The adapter takes the conversionRate string held now; later reassignments of the field
        // by an updateWalletInfo broadcast do not change the reference the adapter was given.
        walletTransactionAdapter = new WalletTransactionAdapter(transactionList, XunApplication.getContext(), walletName, conversionRate);
        walletTransactionAdapter.setOnWalletTransactionClickListener(this);
        transactionRecycleView.setAdapter(walletTransactionAdapter);
        transactionRecycleView.setLayoutManager(transactionLayoutManager);

        // Logs only the key names stored in the "xunPreferences" file, never their values.
        SharedPreferences allEntries = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        for(Map.Entry<String,?> entry : allEntries.getAll().entrySet()) {
            Log.d("tag", "try to print out map key sharedPreference = " + entry.getKey());
        }

        Log.i("tag", "wallet address is loaded");

        // The first history load runs after the adapter is attached, so the notifyDataSetChanged
        // call inside it reaches a live adapter.
        loadTransactionHistory();

        llSendTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sending opens the send screen only when the application reports an upline as
                // added; otherwise WalletUtils.promptWalletBlocking is shown and no activity
                // starts.
                if (!application.getisUplineAdded()) {
                    WalletUtils.promptWalletBlocking(TransactionActivity.this, null, false, true, false, true);
                }
                else{
                    // The send screen receives the wallet ID and a send-type extra;
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of
                    // it in the task instead of stacking a new one on top.
                    Intent walletSendCrypto = new Intent(getApplicationContext(), WalletSendCryptoActivityV2.class);
                    walletSendCrypto.putExtra("walletID", walletID);
                    walletSendCrypto.putExtra("sendType", "toTheNux");
                    walletSendCrypto.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(walletSendCrypto);
                }
            }
        });

        llReceivedTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receive screen gets the wallet ID, name and type, plus a "from" extra naming
                // this screen as the caller.
                Intent showQrCodeActivity = new Intent(getApplicationContext(), QrWalletAddressActivity.class);
                showQrCodeActivity.putExtra("walletID", walletID);
                showQrCodeActivity.putExtra("walletName", walletName);
                showQrCodeActivity.putExtra("walletType", walletType);
                showQrCodeActivity.putExtra("from", "transactionActivity");
                showQrCodeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(showQrCodeActivity);
            }
        });

        // Registers the local receiver once per activity instance; setupBroadcastReceiver repeats
        // the null check.
        if (broadcastReceiver == null)
            setupBroadcastReceiver();

        // Retrieve more data
        transactionRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // If user haven't done any transaction, return
                if(transactionList.size() == 0)
                    return;

                // These checks run on every scroll-state change (dragging, settling and idle), so
                // one gesture can reach an end more than once; isCallingAPIs blocks the repeats
                // while a request is out.
                int firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int scrollItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Top of the list reached: request up to 25 rows newer than the newest stored one,
                // in ascending order, starting from the latest cursor values.
                if(firstPosition == 0 && noMoreLatest == false){
                    JsonObject walletData = new JsonObject();
                    JsonObject params = new JsonObject();
                    params.addProperty("walletType", walletType);
                    params.addProperty("address", application.getCryptoPrivateAddress());
                    params.addProperty("txnsListLimit", 25); // continuously get 25 records from API
                    params.addProperty("txnsDate", latestTransactionDate);
                    params.addProperty("orderBy", "asc");
                    params.addProperty("txnsHash", latestTransactionHash);
                    params.addProperty("txnsID", latestTransactionId);
                    walletData.addProperty("command", "getTransactionHistoryList");
                    walletData.addProperty("partnerSite", "xun");
                    walletData.add("params", params);

                    Log.i(TAG, "latestTransactionHash = " + latestTransactionHash);

                    Gson gson = new Gson();

                    // When the list is short enough that both ends are visible, this call sets
                    // isCallingAPIs before returning, so the bottom check below skips its own
                    // request in the same pass.
                    if(isCallingAPIs == false){
                        callCryptoWebservice("https://crypto.service.example/bcForwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(walletData), null, shortName, walletID, GET_NEXT_TRANSACTION_END);
                    }
                }

                // The pre-decrement compares against the last adapter index: with 30 items,
                // scrollItemCount becomes 29 and the check fires once the row at position 29 is
                // visible.
                if(lastPosition == --scrollItemCount && noMoreOldest == false){
                    // Bottom of the list reached: the same request, but ordered descending from
                    // the oldest cursor so the service returns older rows.
                    JsonObject walletData = new JsonObject();
                    JsonObject params = new JsonObject();
                    params.addProperty("walletType", walletType);
                    params.addProperty("address", application.getCryptoPrivateAddress());
                    params.addProperty("txnsListLimit", 25); // continuously get 25 records from API
                    params.addProperty("txnsDate", oldestTransactionDate);
                    params.addProperty("orderBy", "desc");
                    params.addProperty("txnsHash", oldestTransactionHash);
                    params.addProperty("txnsID", oldestTransactionId);
                    walletData.addProperty("command", "getTransactionHistoryList");
                    walletData.addProperty("partnerSite", "xun");
                    walletData.add("params", params);

                    Log.i(TAG, "oldestTransactionHash = " + oldestTransactionHash);

                    Gson gson = new Gson();

                    if(isCallingAPIs == false){
                        callCryptoWebservice("https://crypto.service.example/bcForwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(walletData), null, shortName, walletID, GET_PREV_TRANSACTION_END);
                    }
                }
            }
        });

        Log.i("TAG", "Test navigation, at TransactionActivity endActivity");
    }

    /**
     * Reads the wallet row for walletID (limit "1") and fills name, type, short name, conversion
     * rate and both balance strings; when no row matches, every field keeps its previous value or
     * its default.
     */
    private void loadDataFromDB() {
        ArrayList<String> walletColumns = new ArrayList<String>() {{
            add("name");
            add("type");
            add("short_name");
            add("balance");
            add("value_currency");
            add("unit_conversion");
        }};

        ArrayList<Wallet> selectedWallet = new ArrayList<>();
        // sqlEscapeString quotes the ID as one SQL string literal before it is joined into the
        // where clause.
        selectedWallet.addAll(walletDBHelper.selectWalletTable(walletColumns, "id = " + DatabaseUtils.sqlEscapeString(walletID), null, null, "1"));

        Log.d(TAG, "loadDataFromDB: walletID-->"+walletID);
        Log.d(TAG, "loadDataFromDB: selectedWallet.isEmpty()-->"+selectedWallet.isEmpty());

        if(!selectedWallet.isEmpty()) {
            walletName = selectedWallet.get(0).getName();
            walletType = selectedWallet.get(0).getType();
            shortName = selectedWallet.get(0).getShortName();
            conversionRate = selectedWallet.get(0).getUnitChange();

            // For example, a crypto balance of "150000000" with a unit conversion of "100000000"
            // gives 1.5 and a balance text of "1.5 " plus the short name; this exact divide throws
            // ArithmeticException when the quotient has no finite decimal form or the divisor is
            // zero.
            BigDecimal walletBalance = new BigDecimal(selectedWallet.get(0).getCryptoBalance()).divide(new BigDecimal(selectedWallet.get(0).getUnitChange()));
            balance = walletBalance.toPlainString().concat(" ").concat(shortName);

            // Any non-empty currency JSON marks the rate as present and shows the currency view,
            // even if it lacks a "usd" key, in which case currencyBalance keeps its earlier text.
            if(!selectedWallet.get(0).getPhysicalValueCurrency().isEmpty()) {
                isExchangeRatePresent = true;
                try {
                    JSONObject data = new JSONObject(selectedWallet.get(0).getPhysicalValueCurrency());
                    // take USD as currency for displaying exchange rate
                    if(data.has("usd")) {
                        // Balance times the USD rate, cut to two decimals, then trailing zeros
                        // stripped: 1.5 × "2.345" = 3.5175, cut to 3.51, giving "3.51 USD"; 1.5 ×
                        // "2" = 3.0, set to 3.00, stripped to "3 USD".
                        currencyBalance = walletBalance.multiply(new BigDecimal(data.getString("usd")))
                                .setScale(2, BigDecimal.ROUND_DOWN)
                                .stripTrailingZeros()
                                .toPlainString()
                                .concat(" USD");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, such as malformed JSON or a non-numeric rate, shows "0.00
                    // USD" instead of leaving the old value.
                    currencyBalance = "0.00 USD";
                }
            }
            else {
                isExchangeRatePresent = false;
            }
        }
    }

    /**
     * Copies the fields set by loadDataFromDB into the header views; it is called after each
     * loadDataFromDB, in onCreate and on the updateWalletInfo broadcast.
     */
    private void updateUIVariables() {
        amount.setText(balance);

        if(isExchangeRatePresent) {
            amountCurrency.setVisibility(View.VISIBLE);
        }
        else {
            amountCurrency.setVisibility(View.GONE);
        }
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortName));
        // The currency text is set even when the view is hidden, so it is already current if a
        // later reload makes the view visible.
        amountCurrency.setText(currencyBalance);
    }

    /**
     * Listens on the local broadcast manager for three actions: reload the wallet header, rebuild
     * the transaction list, or close this screen.
     */
    private void setupBroadcastReceiver() {
        if (null == broadcastReceiver) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The filter below admits only these three actions, so getAction() here is
                    // always one of the cases.
                    switch (intent.getAction()) {
                        case "updateWalletInfo":
                            // Header refresh needs both steps in this order: loadDataFromDB
                            // updates the fields, then updateUIVariables shows them.
                            loadDataFromDB();
                            updateUIVariables();
                            break;
                        case "loadTransactionHistory":
                            loadTransactionHistory();
                            break;
                        case "goToMarketplaceFragment":
                            finish();
                    }
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("updateWalletInfo");
            intentFilter.addAction("loadTransactionHistory");
            intentFilter.addAction("goToMarketplaceFragment");
            // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
            // in this process reach it; onDestroy unregisters it.
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The latest cursors are set only once at least one stored row exists, so with no stored
        // history nothing is requested here; because onResume also follows onCreate, a wallet that
        // has stored rows asks for newer ones as soon as the screen opens.
        if (!latestTransactionDate.isEmpty() && !latestTransactionId.isEmpty()) {
            JsonObject walletData = new JsonObject();
            JsonObject params = new JsonObject();
            params.addProperty("walletType", walletType);
            params.addProperty("address", application.getCryptoPrivateAddress());
            params.addProperty("txnsListLimit", 25); // continuously get 25 records from API
            params.addProperty("txnsDate", latestTransactionDate);
            params.addProperty("orderBy", "asc");
            params.addProperty("txnsHash", latestTransactionHash);
            params.addProperty("txnsID", latestTransactionId);
            walletData.addProperty("command", "getTransactionHistoryList");
            walletData.addProperty("partnerSite", "xun");
            walletData.add("params", params);

            Log.i(TAG, "latestTransactionHash = " + latestTransactionHash);

            Gson gson = new Gson();

            if (isCallingAPIs == false) {
                callCryptoWebservice("https://crypto.service.example/bcForwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(walletData), null, shortName, walletID, GET_NEXT_TRANSACTION_END);
            }
        }
    }

    @Override
    protected void onPause() {
        // Clearing the stop flags lets the screen ask the service again after the user returns,
        // even if the last pages came back empty.
        noMoreLatest = false;
        noMoreOldest = false;
        noTransaction = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Any exception from unregistering is printed rather than thrown, so teardown
            // continues.
            localBroadcastManager.unregisterReceiver(broadcastReceiver);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Leaves walletID unchanged when the launching intent carries no "walletID" extra.
     */
    public void getDataFromIntent(){
        if(getIntent().getStringExtra("walletID") != null){
            walletID = getIntent().getStringExtra("walletID");
        }
    }

    /**
     * Rebuilds transactionList from the stored rows of this wallet and account that have
     * is_main_selected = 1, newest first, and updates the paging cursors on the way; when no such
     * rows exist it asks the service for the first page instead, and the completion handler calls
     * this method again once rows are stored.
     */
    private void loadTransactionHistory(){

        isLoadingTransactionHistory = true;
        // The list is emptied before the query, so while this runs the adapter's list is briefly
        // empty.
        transactionList.clear();

        ArrayList<String> walletTransactionColumns = new ArrayList<String>() {{
            add("id");
            add("wallet_id");
            add("confirmation_number");
            add("type");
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
        }};

        ArrayList<WalletTransaction> selectedWalletTransactions = new ArrayList<>();

        // Filters by wallet ID, the application's account ID and is_main_selected = 1, ordered by
        // created_timestamp descending, so index 0 is the newest row and the last index the
        // oldest.
        selectedWalletTransactions.addAll(walletTransactionDBHelper.selectWalletTransactionTable(walletTransactionColumns,
                "wallet_id = " + DatabaseUtils.sqlEscapeString(walletID) + " AND accountID = " + DatabaseUtils.sqlEscapeString(application.getAccountID()) + " AND is_main_selected = 1",
                null, "created_timestamp DESC", null));

        if (!selectedWalletTransactions.isEmpty()) {
            for (int i = 0; i < selectedWalletTransactions.size(); i++) {

                // Get latest transaction
                if (i == 0) {
                    // Because of the descending order, the first row fills the newest-side cursor.
                    latestTransactionId = selectedWalletTransactions.get(i).getRecordId();

                    try {
                        Date temp = new Date(selectedWalletTransactions.get(i).getCreatedTimestamp());
                        // The cursor date is the row's day in the device's default time zone,
                        // formatted as yyyyMMdd.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                        dateFormatter.setTimeZone(TimeZone.getDefault());
                        latestTransactionDate = dateFormatter.format(temp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Get oldest transaction
                if (i == selectedWalletTransactions.size() - 1) {
                    // The last row fills the oldest-side cursor; with a single stored row both
                    // cursors point at the same record.
                    oldestTransactionId = selectedWalletTransactions.get(i).getRecordId();

                    try {
                        Date temp = new Date(selectedWalletTransactions.get(i).getCreatedTimestamp());
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                        dateFormatter.setTimeZone(TimeZone.getDefault());
                        oldestTransactionDate = dateFormatter.format(temp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Each display row is a fresh object that copies only the stored fields below,
                // skipping nulls, zero fees, empty IDs and a transaction index of -1.0.
                WalletTransaction walletTransaction = new WalletTransaction();

                if (selectedWalletTransactions.get(i).getWalletId() != null) {
                    walletTransaction.setWalletId(selectedWalletTransactions.get(i).getWalletId());
                }

                if (selectedWalletTransactions.get(i).getFee() != 0.0) {
                    walletTransaction.setFee(selectedWalletTransactions.get(i).getFee());
                }

                if (!selectedWalletTransactions.get(i).getAmount().equals("")) {
                    walletTransaction.setAmount(selectedWalletTransactions.get(i).getAmount());

                    // only show decimal 8 if it has
                    // remove trailing zeros
                    Log.i(TAG, "walletTransaction.getAmount() = " + walletTransaction.getAmount());
                    // Raw amount over the conversion rate, cut to eight decimals, then trailing
                    // zeros stripped: "123456789" / "100000000" gives 1.23456789, and "150000000"
                    // / "100000000" gives 1.5.
                    BigDecimal bdAmount = new BigDecimal(walletTransaction.getAmount()).divide(new BigDecimal(conversionRate));
                    bdAmount = bdAmount.setScale(8, BigDecimal.ROUND_DOWN);
                    bdAmount = bdAmount.stripTrailingZeros();
                    walletTransaction.setAmountInBigD(bdAmount);
                }

                if (selectedWalletTransactions.get(i).getAmountCurrency() != null) {
                    walletTransaction.setAmountCurrency(selectedWalletTransactions.get(i).getAmountCurrency());
                }

                if (selectedWalletTransactions.get(i).getType() != null) {
                    walletTransaction.setType(selectedWalletTransactions.get(i).getType());
                }

                walletTransaction.setRemark(selectedWalletTransactions.get(i).getRemark());


                // Insert linear divider within same day and time, compare current transaction date with next item
                String previousDate = "";
                // This local previousDate is separate from the field of the same name and is reset
                // for every row.
                String nextDate = "";
                // With a zero timestamp both day strings stay empty and compare equal, so the
                // divider setting below is left unchanged for that row.
                if (selectedWalletTransactions.get(i).getCreatedTimestamp() != 0L) {
                    walletTransaction.setCreatedTimestamp(selectedWalletTransactions.get(i).getCreatedTimestamp());
                    previousDate = DateTimeFormatting.getDate(walletTransaction.getCreatedTimestamp());

                    // The next row is the next older one; for the last row nextDate stays empty,
                    // which never equals a real day string, so its divider is hidden by the check
                    // below.
                    if (i + 1 < selectedWalletTransactions.size()) {
                        nextDate = DateTimeFormatting.getDate(selectedWalletTransactions.get(i + 1).getCreatedTimestamp());
                    }
                }

                walletTransaction.setBlockNumber(selectedWalletTransactions.get(i).getBlockNumber());

                if (selectedWalletTransactions.get(i).getFromAddress() != null) {
                    walletTransaction.setFromAddress(selectedWalletTransactions.get(i).getFromAddress());
                }

                // A transaction index of -1.0 is treated as unset and left at the new object's
                // default.
                if (selectedWalletTransactions.get(i).getTransactionIndex() != -1.0) {
                    walletTransaction.setTransactionIndex(selectedWalletTransactions.get(i).getTransactionIndex());
                }

                if (selectedWalletTransactions.get(i).getToAddress() != null) {
                    walletTransaction.setToAddress(selectedWalletTransactions.get(i).getToAddress());
                }

                if (!selectedWalletTransactions.get(i).getId().isEmpty()) {
                    walletTransaction.setId(selectedWalletTransactions.get(i).getId());
                }

                if(!selectedWalletTransactions.get(i).getRecordId().isEmpty()) {
                    walletTransaction.setRecordId(selectedWalletTransactions.get(i).getRecordId());
                }

                if (selectedWalletTransactions.get(i).getConfirmationNumber() != null) {
                    walletTransaction.setConfirmationNumber(selectedWalletTransactions.get(i).getConfirmationNumber());
                }

                if (selectedWalletTransactions.get(i).isExternal()) {
                    walletTransaction.setExternal(selectedWalletTransactions.get(i).isExternal());
                }

                // The fee value currency column holds the service's exchangeRate string; its "USD"
                // value multiplies the converted amount: 1.5 × "2.5" gives "3.75", and 1.5 × "2"
                // gives "3.00", because no trailing zeros are stripped here.
                if(selectedWalletTransactions.get(i).getFeeValueCurrency() != null){
                    try {
                        JSONObject data = new JSONObject(selectedWalletTransactions.get(i).getFeeValueCurrency());

                        if (data.has("USD")) {
                            String convertedAmount = data.getString("USD");

                            convertedAmount = new BigDecimal(walletTransaction.getAmount()).divide(new BigDecimal(conversionRate))
                                    .multiply(new BigDecimal(convertedAmount))
                                    .setScale(2, BigDecimal.ROUND_DOWN)
                                    .toPlainString();
                            walletTransaction.setConvertedAmount(convertedAmount);
                        }
                    } catch (JSONException e) {
                        // A JSON parse failure shows "0.00" as the converted amount.
                        e.printStackTrace();
                        walletTransaction.setConvertedAmount("0.00");
                    }
                }

                if(selectedWalletTransactions.get(i).getNickname() != null){
                    walletTransaction.setNickname(selectedWalletTransactions.get(i).getNickname());
                    Log.d(TAG, "loadTransactionHistory: position-->"+i);
                    Log.d(TAG, "loadTransactionHistory: getNickname-->"+selectedWalletTransactions.get(i).getNickname());
                }

                // Hide linear divider if got different date or it is the last item
                if (!nextDate.equals(previousDate) || i == selectedWalletTransactions.size()) {
                    // The divider keeps its space but is not drawn between
                    // rows from different days.
                    walletTransaction.setDividerVisibility(View.INVISIBLE);
                }

                // Both display strings are derived from the copied type; types other than "Send"
                // and "Receive" get empty text from both helpers.
                walletTransaction.setTransactionCryptoValue(setCryptoValue(walletTransaction.getType(), walletTransaction.getAmountInBigD()));
                walletTransaction.setToFromMessage(setToFromMessage(walletTransaction.getType(), walletTransaction.isExternal(), walletTransaction.getNickname()));


                transactionList.add(walletTransaction);

            }

            // Tells the adapter the shared list was rebuilt, then calls
            // application.getWalletInfo().
            walletTransactionAdapter.notifyDataSetChanged();
            application.getWalletInfo();

        } else {
            // No stored rows: ask for the newest 25 with no date, hash or ID cursor, in descending
            // order.
            JsonObject walletData = new JsonObject();
            JsonObject params = new JsonObject();
            params.addProperty("walletType", walletType);
            params.addProperty("address", application.getCryptoPrivateAddress());
            params.addProperty("txnsListLimit", 25); // get top 25 records from API for first time loading
            params.addProperty("orderBy", "desc");
            walletData.addProperty("command", "getTransactionHistoryList");
            walletData.addProperty("partnerSite", "xun");
            walletData.add("params", params);

            Log.i("tag", "walletType = " + walletType + ", addresss = " + application.getCryptoPrivateAddress() + "txnsListLimit = 25, orderBy = desc, command = getTransactionHistoryList find here");

            Gson gson = new Gson();

            // The completion handler always calls this method again, so noTransaction ends the
            // cycle: an empty first page sets it, the rebuild still finds no rows, and this guard
            // skips another request.
            if (isCallingAPIs == false && noTransaction == false) {
                callCryptoWebservice("https://crypto.service.example/bcForwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(walletData), null, shortName, walletID, GET_NEW_TRANSACTION);
            }

        }

        // update UI
        if(!transactionList.isEmpty()){
            // A non-empty list hides the explanation text and its divider and shows the list; an
            // empty one does the reverse.
            transactionExplanation.setVisibility(View.GONE);
            transactionExplanation1.setVisibility(View.GONE);
            vTransactionExplanation.setVisibility(View.GONE);
            transactionRecycleView.setVisibility(View.VISIBLE);
            vTransaction.setVisibility(View.VISIBLE);
        }else{
            transactionExplanation.setVisibility(View.VISIBLE);
            transactionExplanation1.setVisibility(View.VISIBLE);
            vTransactionExplanation.setVisibility(View.VISIBLE);
            transactionRecycleView.setVisibility(View.GONE);
            vTransaction.setVisibility(View.GONE);
        }

        // Only after the list is complete may updateExistingTransactionHistoryRemark edit entries
        // in it.
        isLoadingTransactionHistory = false;
    }

    /**
     * Builds the counterparty line: "Send" uses the to-prefix string and "Receive" the from-prefix
     * string; external transfers append walletName and the suffix string, internal ones append the
     * third argument, which both callers pass as the nickname; any other type gives an empty
     * string.
     */
    private String setToFromMessage(String type, boolean external, String remark) {
        String toFromMessage = "";
        if (type.equals("Send")) {
            if(external) {
                toFromMessage = application.getResources().getString(R.string.wallet_transaction_label_to_prefix).concat(walletName).concat(application.getResources().getString(R.string.wallet_transaction_label_suffix));
            } else {
                toFromMessage = application.getResources().getString(R.string.wallet_transaction_label_to_prefix).concat(remark);
            }
        } else if (type.equals("Receive")) {
            if(external) {
                toFromMessage = application.getResources().getString(R.string.wallet_transaction_label_from_prefix).concat(walletName).concat(application.getResources().getString(R.string.wallet_transaction_label_suffix));
            } else {
                toFromMessage = application.getResources().getString(R.string.wallet_transaction_label_from_prefix).concat(remark);
            }
        }

        return toFromMessage;
    }

    /**
     * Signs the amount by direction after cutting it to eight decimals and stripping zeros: "Send"
     * with 1.23456789 gives "-1.23456789", "Receive" with 2.50 gives "+2.5"; other types give an
     * empty string.
     */
    private String setCryptoValue(String type, BigDecimal value) {
        String cryptoValue = "";
        if (type.equals("Send")) {
            cryptoValue = "-".concat(value.setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
        } else if (type.equals("Receive")) {
            cryptoValue = "+".concat(value.setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
        }

        return cryptoValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow runs the same path as the back key.
            case android.R.id.home:

                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity; the superclass handler is not called.
        finish();
    }

    /**
     * Posts one history request to the crypto service; on success it parses the transaction list,
     * inserts unseen rows or re-flags known ones, starts a counterparty lookup for new internal
     * transfers, then clears isCallingAPIs and rebuilds the list; on either error it only clears
     * the flag.
     */
    private void callCryptoWebservice(final String callurl, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, final Bundle bundle, final String mCoin, final String walletID, final String action){
        // The flag is set before the task starts, so a caller in the same pass sees it at once.
        isCallingAPIs = true;
        CryptoCurlWebService cryptoCurlWebService = new CryptoCurlWebService();
        cryptoCurlWebService.setUrl(callurl);
        cryptoCurlWebService.setRequestMethod(requestMethod);
        cryptoCurlWebService.setJSONInput(jsonInput);

        Log.i(TAG, "callCryptoWebservice getTransactionHistoryLisy jsonInput = " + jsonInput);

        cryptoCurlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {

            @Override
            public void onTaskCompleted(CurlResponse response) {

                Log.i("tag", callurl + " at WalletFragment (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at WalletFragment (Code) => " + response.getCode());
                Log.i("tag", callurl + " at WalletFragment (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at WalletFragment (Data) => " + response.getData());

                // The reply is expected as a map whose "data" entry is a map holding a
                // "transactions" list of maps.
                Map<String,Object> hashMapData = response.getData();
                HashMap<String,Object> updatedHashMapData = (HashMap<String,Object>) hashMapData.get("data");

                ArrayList transactionData = (ArrayList) updatedHashMapData.get("transactions");
                Log.i(TAG, "ArrayList LinkedTreeMap walletData2 = " + transactionData);


                WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());

                if(transactionData.size() > 0) {
                    for(int i = 0; i < transactionData.size(); i++){
                        // Gson delivers JSON objects as LinkedTreeMap and JSON numbers as Double,
                        // which is why numeric fields are cast to double.
                        LinkedTreeMap<String,Object> getData = (LinkedTreeMap<String, Object>) transactionData.get(i);
                        Log.i(TAG, "data blockNumber" + getData.get("blockNumber"));

                        WalletTransaction walletTransaction = new WalletTransaction();
                        double blockNumber = (double) getData.get("blockNumber");
                        double transactionIndex = (double) getData.get("transactionIndex");
                        String transactionHash = (String) getData.get("transactionHash");
                        double id = (double) getData.get("id");
                        // The server ID arrives as a double and is stored as its integer text:
                        // 1234.0 becomes "1234".
                        String recordId = String.valueOf((int) id);

                        Log.i("tag", " transaction id = " + recordId);

                        String fromAddress = (String) getData.get("from");
                        String toAddress = (String) getData.get("to");
                        String amount = (String) getData.get("amountCoin");
                        String amountCurrency = (String) getData.get("amountUnit");
                        String feeCurrency = (String) getData.get("feeUnit");
                        String type = (String) getData.get("type");
                        String timeStamp = (String) getData.get("time");
                        String mySuccessTimestamp = (String) getData.get("successTime");
                        String status = (String) getData.get("status");
                        String feeExchangeRate = "";
                        String tokenName = "";
                        String exchangeRate = "";
                        double minerFee = 0;
                        int confirmationNumber = 0;
                        String exTransactionHash = "";

                        boolean isExternal;
                        Log.i(TAG, "getData.containsKey = " + getData.containsKey("confirmation"));
                        Log.i(TAG, "getData.containsValue = " + getData.containsValue("USD"));

                        // Only "external" marks a transfer as external; "internal" and any other
                        // value both count as internal.
                        if(getData.get("target").equals("external"))
                            isExternal = true;
                        else if (getData.get("target").equals("internal"))
                            isExternal = false;
                        else
                            isExternal = false; // for minor error ==> just define as false, no serious.

                        try {
                            // A missing exchangeRate key throws on toString, which is caught,
                            // leaving an empty rate.
                            exchangeRate = getData.get("exchangeRate").toString();
                        } catch (Exception e){
                            e.printStackTrace();
                            exchangeRate = "";
                        }

                        // The fee is parsed from its text form when present and stays 0 otherwise.
                        if (getData.get("fee") != null)
                            minerFee = Double.valueOf(getData.get("fee").toString());

                        if(getData.get("exTransactionHash") != null)
                            exTransactionHash = (String) getData.get("exTransactionHash");

                        try {
                            if (getData.containsKey("confirmation")) {
                                if(getData.get("confirmation") != null) {
                                    Log.i(TAG," confirmation value :  "+getData.get("confirmation"));
                                    // A confirmation count such as 12.0 is cut to the int 12; a
                                    // missing or null value leaves 0.
                                    Double c = (Double) getData.get("confirmation");
                                    int ci  = c.intValue();
                                    confirmationNumber = ci;
                                    Log.i(TAG," confirmation value :  "+ci);
                                }

                            }
                        }catch(Exception e){

                            Log.i(TAG,"print exception for confirmation = "+e);
                            e.printStackTrace();
                        }

                        try {
                            // A missing feeExchangeRate throws on toString and is caught, leaving
                            // the empty default.
                            feeExchangeRate = getData.get("feeExchangeRate").toString();
                            Log.i(TAG, "Has feeExchangeRate = " + getData.get("feeExchangeRate"));

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            if (getData.containsKey("tokenName")) {
                                if(getData.get("tokenName") != null) {
                                    tokenName = (String) getData.get("tokenName");
                                    Log.i(TAG, "Has tokenName = " + getData.get("tokenName"));
                                }

                            }
                        }catch(Exception e){

                            Log.i(TAG,"print exception for tokenName = "+e);
                            e.printStackTrace();
                        }

                        Log.i(TAG, "data for transaction history : blockNumber = " + blockNumber + ", transactionIndex = " + transactionIndex +
                                ", transactionHash = " + transactionHash + ", transactionId = " + recordId + ", from = " + fromAddress + ", to = " + toAddress +
                                ", amount = " + amount + ", amountCurrency = " + amountCurrency + ", feeCurrency = " + feeCurrency + ", type = " + type +
                                ", feeExchangeRate = " + feeExchangeRate + ", tokenName = " + tokenName + ", time =" + timeStamp + ", isExternal = " + isExternal +
                                ", exchangeRate = " + exchangeRate + ", minerFee = " + minerFee + ", confirmationNumer = " +confirmationNumber);

                        // A row counts as known when its record ID, the account ID and its created
                        // timestamp (parsed the same way as on insert) all match a stored row.
                        String isTransactionExistId = isExistingTransactions(recordId, timeStamp);

                        if (isTransactionExistId.equals("")) {
                            walletTransaction.setBlockNumber(blockNumber);
                            walletTransaction.setTransactionIndex(transactionIndex);
                            walletTransaction.setId(transactionHash); // transactionID of import wallet ==> transaction hash
                            walletTransaction.setAccountID(application.getAccountID());
                            walletTransaction.setRecordId(recordId); // server-side transaction ID
                            walletTransaction.setFromAddress(fromAddress);
                            walletTransaction.setToAddress(toAddress);
                            walletTransaction.setAmount(amount);
                            walletTransaction.setAmountCurrency(amountCurrency);
                            // Capitalises the first letter, so "send" becomes "Send" and "receive"
                            // becomes "Receive", the exact forms setToFromMessage and
                            // setCryptoValue compare against.
                            String formattedType = type.substring(0, 1).toUpperCase() + type.substring(1); // capital first letter
                            walletTransaction.setType(formattedType);
                            walletTransaction.setExternal(isExternal);
                            walletTransaction.setFee(minerFee);
                            walletTransaction.setFeeCurrency(feeCurrency);
                            // The service's exchangeRate string is stored as the fee value
                            // currency; loadTransactionHistory later reads its "USD" key to
                            // compute the converted amount.
                            walletTransaction.setFeeValueCurrency(exchangeRate);
                            walletTransaction.setFeeExchangeRate(feeExchangeRate);
                            walletTransaction.setTokenName(tokenName);
                            walletTransaction.setConfirmationNumber(String.valueOf(confirmationNumber));
                            // This second call replaces the amountUnit value set above, so the
                            // stored amount currency is the wallet's short name passed in as
                            // mCoin.
                            walletTransaction.setAmountCurrency(mCoin);
                            walletTransaction.setWalletId(walletID);
                            walletTransaction.setStatus(status);
                            walletTransaction.setExId(exTransactionHash);
                            // New rows are flagged so the is_main_selected = 1 filter in
                            // loadTransactionHistory includes them.
                            walletTransaction.setIsMainSelected(1);

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // Server times are read as GMT+8, the same format and zone
                                // isExistingTransactions uses, so the stored timestamp and later
                                // lookups agree; on a parse failure the timestamp is left unset.
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                Date confirmedDate = sdf.parse(timeStamp);
                                walletTransaction.setCreatedTimestamp(confirmedDate.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8")); // add timezone
                                Date confirmedDate = sdf.parse(mySuccessTimestamp);
                                walletTransaction.setSuccessTimestamp(confirmedDate.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // date as yyyyMMdd
                            String date = "";
                            // Parsing with "yyyy-MM-dd" reads only the leading date and ignores
                            // the time that follows, and formatting back with the same pattern and
                            // zone keeps the calendar day; removing the dashes then yields
                            // yyyyMMdd, and a failed parse leaves an empty value.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                date = sdf.format(sdf.parse(timeStamp));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (date.contains("-")) {
                                date = date.replace("-", "");
                            }

                            Log.i("tag", "my success timestamp5 = " + date + " find here");
                            walletTransaction.setTbl(date);

                            // The row is stored before the counterparty lookup starts, so the
                            // lookup's update has a row to match.
                            walletTransactionDBHelper.insertWalletTransaction(walletTransaction);

                            // look up the counterparty's details for internal transactions
                            if (!walletTransaction.isExternal()) {
                                // The bundle carries the record ID and created timestamp, the same
                                // keys the lookup's update uses to find this row again.
                                Bundle bundle = new Bundle();
                                bundle.putString("txnsID", walletTransaction.getRecordId());
                                bundle.putLong("txnsDate", walletTransaction.getCreatedTimestamp());

                                JsonObject walletData = new JsonObject();
                                // Identifies the requesting user as the application's username at
                                // the host from the build configuration.
                                walletData.addProperty("stream_jid", application.getUsername()+"@" + BuildConfig.host);

                                // The counterparty is the receiving address for "Send" and the
                                // sending address for "Receive", each passed through
                                // Utils.cleanHexPrefix; other types send no crypto_address.
                                if (walletTransaction.getType().equals("Send")) {
                                    walletData.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getToAddress()));
                                } else if (walletTransaction.getType().equals("Receive")) {
                                    walletData.addProperty("crypto_address", Utils.cleanHexPrefix(walletTransaction.getFromAddress()));
                                }

                                Gson gson = new Gson();

                                callWebService("/xun/app/crypto/mobile/get", CurlWebService.RequestMethod.POST,
                                        gson.toJson(walletData), bundle);
                            }

                        }else{
                            // A known row is only re-flagged as main-selected, matched by its
                            // local ID and the account ID; its other columns are left as stored.
                            ContentValues values = new ContentValues();
                            values.put("is_main_selected", 1);
                            walletTransactionDBHelper.updateExistingWalletTransaction(values,
                                    "id = ? and accountID = ?",
                                    new String[]{isTransactionExistId, application.getAccountID()});
                        }
                    }
                }else{
                    // An empty page sets the stop flag that matches the request kind, so the same
                    // end is not asked again until onPause.
                    if(action.equals(GET_NEXT_TRANSACTION_END)){
                        noMoreLatest = true;
                    } else if (action.equals(GET_PREV_TRANSACTION_END)) {
                        noMoreOldest = true;
                    } else if (action.equals(GET_NEW_TRANSACTION)){
                        noTransaction = true;
                    }
                }

                // The flag must be cleared before the rebuild, because the rebuild's empty-list
                // branch checks it before asking the service for the first page.
                isCallingAPIs = false;
                loadTransactionHistory();
            }

        });

        // Service errors only clear the flag: no stop flag is set and no rebuild runs, so a later
        // scroll or resume can retry the same page.
        cryptoCurlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + response.getData());
                isCallingAPIs = false;

            }
        });

        cryptoCurlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse error) {
                isCallingAPIs = false;
                Log.i("tag", "connection error");
            }
        });

        // Runs on the shared thread-pool executor, so it can run alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        cryptoCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the local ID of a stored row with this record ID, account ID and created timestamp,
     * or an empty string when none matches.
     */
    private String isExistingTransactions(final String recordId, String time){

        WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());

        ArrayList<String> columns = new ArrayList<String>() {{
            add("id");
        }};

        Date confirmedDate = null;

        try {
            // Uses the same pattern and GMT+8 zone as the insert in callCryptoWebservice, so the
            // millisecond values compare equal.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            confirmedDate = sdf.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<WalletTransaction> walletTransactionArrayList = new ArrayList<>();
        // At most one matching row is fetched, and only its ID column.
        walletTransactionArrayList.addAll(walletTransactionDBHelper.selectWalletTransactionTable(columns,
                "record_id = " + DatabaseUtils.sqlEscapeString(recordId) + " AND accountID = " + DatabaseUtils.sqlEscapeString(application.getAccountID()) + " AND created_timestamp = " + confirmedDate.getTime(),
                null, null, "1"));

        if (walletTransactionArrayList.isEmpty())
            return "";
        else
            return walletTransactionArrayList.get(0).getId();
    }

    /**
     * Looks up who owns a crypto address and writes the result into the stored transaction named
     * by txnDetails and into the visible list; errors and connection failures are ignored, leaving
     * the stored name fields as they were.
     */
    private void callWebService(String api_call_name, CurlWebService.RequestMethod curlMethod, String jSON_object, Bundle txnDetails) {
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());

        curlWebService.setUrl(api_call_name);
        curlWebService.setRequestMethod(curlMethod);
        curlWebService.setJSONInput(jSON_object);

        curlWebService.setTaskCompletedListener(response -> {

            ContentValues values = new ContentValues();
            String addressType = "";

            Map<String, Object> getData = response.getData();
            // Only the address lookup path is handled; replies for any other path are ignored.
            if (api_call_name.contains("/xun/app/crypto/mobile/get")) {
                // An address_type in the reply becomes the nickname only, so no remark is written
                // and the in-memory remark is kept.
                if (getData.containsKey("address_type")) {
                    addressType = getData.get("address_type").toString();
                    values.put("nickname", getData.get("address_type").toString());

                } else if(getData.get("type").toString().toLowerCase().equals("user")){
                    values.put("remark", getData.get("mobile").toString());
                    values.put("nickname", getData.get("nickname").toString());

                } else if(getData.get("type").toString().toLowerCase().equals("business")){
                    values.put("remark", getData.get("business_name").toString());
                    values.put("nickname", getData.get("business_name").toString());
                }

                WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(getApplicationContext());

                if (txnDetails != null) {
                    // Matches the stored row by record ID, account ID and created timestamp as
                    // text, the values placed in the bundle when the row was inserted.
                    walletTransactionDBHelper.updateExistingWalletTransaction(values,
                            "record_id = ? and accountID = ? and created_timestamp = ?",
                            new String[]{txnDetails.getString("txnsID"), application.getAccountID(), String.valueOf(txnDetails.getLong("txnsDate"))});

                    // In memory the row gets the remark and the nickname stored above.
                    updateExistingTransactionHistoryRemark(values.getAsString("remark"), values.getAsString("nickname"), txnDetails.getString("txnsID"), txnDetails.getLong("txnsDate"));

                    Log.i("tag", "mobile number : " + values.getAsString("remark") + " find here");
                }
            }
        });

        // Lookup failures leave both the stored row and the visible list unchanged.
        curlWebService.setTaskErrorListener(response -> {
        });

        curlWebService.setConnectionErrorListener(response -> {
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Patches the matching in-memory row after a counterparty lookup so the list updates without a
     * full reload; the edit is skipped while the list is being rebuilt or is empty, and a rebuild
     * that queries the table after the stored update already picks up the names.
     */
    private void updateExistingTransactionHistoryRemark(String remark, String nickname, String txnsID, Long txnsDate) {

        if (!isLoadingTransactionHistory && !transactionList.isEmpty()) {

            for (WalletTransaction txn : transactionList) {
                Log.i("tag", "txnsDate : " + txnsDate + " find here");
                Log.i("tag", "getcreatedtimestamp : " + String.valueOf(txn.getCreatedTimestamp()) + " find here");
                // A row matches only when both its record ID and its created timestamp equal the
                // lookup's keys; the loop stops at the first match.
                if (txn.getRecordId().equals(txnsID) && txn.getCreatedTimestamp() == txnsDate) {
                    // A null remark, as in the address_type case, keeps the row's current remark.
                    if (remark != null)
                        txn.setRemark(remark);
                    txn.setNickname(nickname);
                    // The counterparty line is rebuilt with the new nickname, since internal
                    // transfers display it after the to or from prefix.
                    txn.setToFromMessage(setToFromMessage(txn.getType(), txn.isExternal(), nickname));
                    Log.i("tag", "mobile number2 : " + txn.getRemark() + " find here");
                    break;
                }
            }

            // The adapter is refreshed whenever the list was searched, whether or not a row
            // matched.
            walletTransactionAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onTransactionClick(String transactionID) {

    }
}
