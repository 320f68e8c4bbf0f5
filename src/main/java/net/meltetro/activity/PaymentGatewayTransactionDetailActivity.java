/*
 * Shows one payment-gateway transaction: its amount, its optional ID, its date and a status badge.
 * The screen first renders the Transaction passed in the Intent. It then requests that
 * transaction's detail by id, replaces selectedTransaction with the reply and renders again.
 * displayUI reads nothing but selectedTransaction and resets every view it touches, so it can run
 * again each time that field is replaced.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Transaction;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.PaymentGatewayUtil;

import org.apache.commons.lang3.StringUtils;

public class PaymentGatewayTransactionDetailActivity extends AppCompatActivity {
    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private Toolbar tbTransDetail;
    private LinearLayout llId;
    private TextView tvCoinBalance;
    private TextView tvId;
    private TextView tvDate;
    private TextView tvStatus;

    private Transaction selectedTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway_transaction_detail);
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        initViewListener();
        displayUI();
        callAPIGetLatestData();
    }

    private void initUiVariables() {
        tbTransDetail = findViewById(R.id.tbTransDetail);
        llId = findViewById(R.id.llId);
        tvCoinBalance = findViewById(R.id.tvCoinBalance);
        tvId = findViewById(R.id.tvId);
        tvDate = findViewById(R.id.tvDate);
        tvStatus = findViewById(R.id.tvStatus);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        // Placeholder that readIntent overwrites straight away.
        selectedTransaction = new Transaction();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // Callers must supply a "selectedTransaction" extra, because displayUI and the detail
        // request read it right after this.
        selectedTransaction = (Transaction) intent.getSerializableExtra("selectedTransaction");
    }

    private void setupToolbar() {
        tbTransDetail.setTitle(R.string.payment_gateway_trans_detail_action_bar_title);
        setSupportActionBar(tbTransDetail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
    }


    private void displayUI() {
        tvCoinBalance.setText(selectedTransaction.getAmount());
        // The ID row is hidden when the ID is null, empty or whitespace. The text is also cleared
        // so a repaint cannot leave an earlier ID behind.
        if (StringUtils.isNotBlank(selectedTransaction.getTransId())) {
            tvId.setText(selectedTransaction.getTransId());
            llId.setVisibility(View.VISIBLE);
        } else {
            tvId.setText("");
            llId.setVisibility(View.GONE);
        }
        // The underline flag is OR'd onto the existing paint flags, so other flags survive.
        // Repeating this on each repaint changes nothing further.
        tvId.setPaintFlags(tvId.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        // Day, full month name and four-digit year, then " at " and 12-hour time with seconds and
        // an AM/PM marker. A date the server sent in another form leaves the text empty.
        String stringDate = "";
        // Without a transaction date the text is set to an empty string.
        if (selectedTransaction.getTransactionDateTime() != null) {
            stringDate =
                DateTimeFormatting.getDateTime("dd MMMM yyyy", selectedTransaction.getTransactionDateTime().getTime())
                + " at " +
                DateTimeFormatting.getDateTime("hh:mm:ss a", selectedTransaction.getTransactionDateTime().getTime());
        }
        tvDate.setText(stringDate);

        // Only the exact strings "success" and "pending" get their own backgrounds. Every other
        // value, including a different letter case, gets the failed background.
        if (selectedTransaction.getStatus().equals("success")) {
            tvStatus.setBackground(getResources().getDrawable(R.drawable.wallet_transactions_details_corner_success));
        } else if (selectedTransaction.getStatus().equals("pending")) {
            tvStatus.setBackground(getResources().getDrawable(R.drawable.wallet_transactions_details_corner_pending));
        } else {
            tvStatus.setBackground(getResources().getDrawable(R.drawable.wallet_transactions_details_corner_failed));
        }

        // The label comes from getStatusDisplay, separate from the raw status string that chose
        // the background.
        tvStatus.setText(selectedTransaction.getStatusDisplay());
    }

    private void callAPIGetLatestData() {
        PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayTransactionDetail(this, General.getEncodeStreamJID(this, application.getUsername()), selectedTransaction.getId(), null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
            @Override
            public void onAPICallbackListener(Object objectResult) {
                // The reply is cast to Transaction and replaces the Intent copy entirely, so the
                // repaint shows only what the server returned.
                selectedTransaction = (Transaction) objectResult;
                displayUI();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
