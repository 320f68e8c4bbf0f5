/*
 * Lists payment-gateway transactions for a business, filtered by coin, status and date range, and
 * opens the detail screen for a tapped row. It is opened either for one coin through a
 * "paymentGateway" extra or for all coins through a "paymentGatewayList" extra, to which an "All
 * Coins" entry is prepended. The filter state lives in walletType, status, fromDate and toDate,
 * and defaults to every status from one month ago to today. The filter row passes these values to
 * FilterPaymentGatewayTransactionListActivity, whose OK result replaces them and starts a new
 * fetch. Each fetch refills transHisList, which the adapter shares, and switches between the list
 * view and the empty view.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.PaymentGatewayTransHisAdapter;
import net.meltetro.model.PaymentGateway;
import net.meltetro.model.Transaction;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;

public class PaymentGatewayTransactionHistoryActivity extends AppCompatActivity implements PaymentGatewayTransHisAdapter.TransHisItemClick {
    private String tag = getClass().getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the filter screen's result.
     */
    private static final int GET_FILTER_SELECTION = 200;
    /**
     * The first entry, "all", is the default status filter.
     */
    private static final String[] STATUSLIST = {"all", "success", "failed", "pending"};

    private XunApplication application;
    private Toolbar tbTransHistory;
    private RecyclerView rvTransHistory;
    private LinearLayout llFilterTransaction;
    private LinearLayout llHasListingView;
    private LinearLayout llNoListingView;
    private TextView tvCoinBalanceConverted;

    private PaymentGateway paymentGateway;
    private List<PaymentGateway> paymentGatewayList;
    private List<Transaction> transHisList;
    private String businessId;
    private String walletType;
    private String status;
    private String fromDate;
    private String toDate;
    /**
     * True when the screen was opened with a coin list. It decides which extra the filter screen
     * receives.
     */
    private boolean isFilterAll;

    private PaymentGatewayTransHisAdapter adapter;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;

    private Calendar calendar;
    private Calendar calendarStartDate;
    /**
     * Today's date, with the month stored 1-based, because Calendar.MONTH counts from 0 and 1 is
     * added.
     */
    private int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway_transaction_history);
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        setupAdapter();
        displayUI();
        callAPIGetLatestData();
    }

    private void initUiVariables() {
        tbTransHistory = findViewById(R.id.tbTransHistory);
        rvTransHistory = findViewById(R.id.rvTransHistory);
        llFilterTransaction = findViewById(R.id.llFilterTransaction);
        llHasListingView = findViewById(R.id.llHasListingView);
        llNoListingView = findViewById(R.id.llNoListingView);
        tvCoinBalanceConverted = findViewById(R.id.tvCoinBalanceConverted);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        recyclerviewLayoutManager = new LinearLayoutManager(this);
        paymentGateway = new PaymentGateway();
        paymentGatewayList = new ArrayList<>();
        transHisList = new ArrayList<>();
        businessId = "";
        walletType = "";
        status = STATUSLIST[0];
        isFilterAll = false;
        calendar = Calendar.getInstance();
        calendarStartDate = Calendar.getInstance();
        // Steps back one calendar month. Calendar.add clamps the day when that month is shorter,
        // so day 31 going back into a 30-day month becomes day 30.
        calendarStartDate.add(Calendar.MONTH,-1);

        // current date
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // display minus 1 month
        fromDate = formatDate(calendarStartDate.get(Calendar.YEAR), calendarStartDate.get(Calendar.MONTH) + 1, calendarStartDate.get(Calendar.DAY_OF_MONTH));
        toDate = formatDate(year, month, day);
    }

    private void readIntent() {
        Intent intent = getIntent();
        // If neither extra is present, walletType stays "" and isFilterAll stays false. The filter
        // screen then receives the empty placeholder gateway.
        if (intent.hasExtra("paymentGateway")) {
            paymentGateway = (PaymentGateway) intent.getSerializableExtra("paymentGateway");
            walletType = paymentGateway.getCoinType();
            isFilterAll = false;
        } else if (intent.hasExtra("paymentGatewayList")){
            paymentGatewayList = (ArrayList<PaymentGateway>) intent.getSerializableExtra("paymentGatewayList");

            // add all coins item
            PaymentGateway allPaymentGateway = new PaymentGateway();
            allPaymentGateway.setCoinName("All Coins");
            allPaymentGateway.setCoinType("allcoin");
            // Index 0 puts "All Coins" first in the list the filter screen gets, and its type
            // "allcoin" is sent to the server as the wallet filter.
            paymentGatewayList.add(0, allPaymentGateway);

            walletType = allPaymentGateway.getCoinType();
            isFilterAll = true;
        }
        businessId = intent.getStringExtra("businessId");
    }

    private void setupToolbar() {
        tbTransHistory.setTitle(R.string.payment_gateway_trans_his_action_bar_title);
        setSupportActionBar(tbTransHistory);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initViewListener() {
        llFilterTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentGatewayTransactionHistoryActivity.this, FilterPaymentGatewayTransactionListActivity.class);
                if (isFilterAll) {
                    // The list was cast to ArrayList in readIntent, so the cast to Serializable
                    // holds.
                    intent.putExtra("paymentGatewayList", (Serializable) paymentGatewayList);
                } else {
                    intent.putExtra("paymentGateway", paymentGateway);
                }
                intent.putExtra("isFilterAll", isFilterAll);
                intent.putExtra("walletType", walletType);
                intent.putExtra("status", status);
                intent.putExtra("startDate", fromDate);
                intent.putExtra("endDate", toDate);
                // The current filters go out under the same keys that onActivityResult reads back.
                startActivityForResult(intent, GET_FILTER_SELECTION);
            }
        });
    }

    private void setupAdapter() {
        // The adapter holds this same list instance, which is why the fetch callback clears and
        // refills it instead of assigning a new list.
        adapter = new PaymentGatewayTransHisAdapter(this, transHisList, this);
        rvTransHistory.setAdapter(adapter);
        rvTransHistory.setLayoutManager(recyclerviewLayoutManager);
    }

    private void displayUI() {
        if (transHisList.size() > 0) {
            llNoListingView.setVisibility(View.GONE);
            llHasListingView.setVisibility(View.VISIBLE);
        } else {
            llNoListingView.setVisibility(View.VISIBLE);
            llHasListingView.setVisibility(View.GONE);
        }
    }

    private void callAPIGetLatestData() {
        // Sends the current filter fields. This runs once at start and again after each filter the
        // user accepts.
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayTransactionList(this, General.getEncodeStreamJID(this, application.getUsername()), businessId, walletType, status, fromDate, toDate, null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object objectResult) {
                ArrayList<Transaction> transactionArrayList = (ArrayList<Transaction>) objectResult;
                transHisList.clear();
                transHisList.addAll(transactionArrayList);
                adapter.notifyDataSetChanged();
                displayUI();
            }
        });
    }

    private String formatDate(int year, int month, int day) {
        // Builds an unpadded "y-m-d" string, then parses and reformats it so the month and day get
        // two digits; month 3 and day 7 come out as "03" and "07". If parsing fails, today's date
        // is returned instead.
        String dateString = year + "-" + month + "-" + day;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // SimpleDateFormat is lenient by default, so out-of-range parts roll over into the next
        // field instead of throwing.
        try { // turn String to Date
            date = formatter.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatter.format(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or any other request code leaves the filters and the list unchanged.
        if (requestCode == GET_FILTER_SELECTION) {
            if (resultCode == Activity.RESULT_OK) {
                // Each returned extra replaces the matching filter field as it is, so the filter
                // screen must send all four.
                walletType = data.getStringExtra("walletType");
                status = data.getStringExtra("status");
                fromDate = data.getStringExtra("startDate");
                toDate = data.getStringExtra("endDate");

                callAPIGetLatestData();
            }
        }
    }

    @Override
    public void toTransDetailPage(Transaction trans) {
        Intent intent = new Intent(this, PaymentGatewayTransactionDetailActivity.class);
        // With CLEAR_TOP, if a detail screen is already in the task, the activities above it are
        // finished before this intent is delivered.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selectedTransaction", trans);
        startActivity(intent);
    }
}
