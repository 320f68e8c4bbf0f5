/*
 * The caller sends the gateway list and the wallet type that is already selected, and these are
 * handed to a FilterCoinAdapter. The adapter calls back into onSelectCoin, which returns the
 * picked gateway to the caller as this activity's result.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.adapters.FilterCoinAdapter;
import net.meltetro.model.PaymentGateway;

/**
 * Picks the coin to filter payment gateway transactions by; the current one is ticked and the
 * chosen one is returned under "selectedPaymentGateway".
 */
public class FilterCoinSelectionActivity extends AppCompatActivity implements FilterCoinAdapter.CoinItemClick {

    private String tag = getClass().getSimpleName();

    private List<PaymentGateway> paymentGatewayList = new ArrayList<>();
    private String selectedWalletType = "";

    private Toolbar toolbar;
    private RecyclerView coinList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_coin_selection);

        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
    }

    private void readIntent(Intent intent) {
        // If an extra is missing, the field keeps its default: an empty list, or an empty string
        // for the wallet type.
        if (intent.getSerializableExtra("paymentGatewayList") != null) {
            // The cast is unchecked, so the caller must send a Serializable List whose elements
            // are PaymentGateway objects.
            paymentGatewayList = (List<PaymentGateway>) intent.getSerializableExtra("paymentGatewayList");
        }
        if (intent.getStringExtra("selectedWalletType") != null) {
            selectedWalletType = intent.getStringExtra("selectedWalletType");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.filterCoinSelectionToolbar);
        coinList = findViewById(R.id.filterCoinSelectionList);
        coinList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity both as its context and as its click callback, and it
        // gets the wallet type so it can tick the current coin.
        coinList.setAdapter(new FilterCoinAdapter(this, paymentGatewayList, this, selectedWalletType));
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.qr_filter_coin);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public void onSelectCoin(PaymentGateway coin) {
        Intent data = new Intent();
        data.putExtra("selectedPaymentGateway", coin);
        // The caller reads the chosen gateway from the "selectedPaymentGateway" extra of the
        // result intent.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No result is set on this path, so the caller gets the default RESULT_CANCELED and no
        // data.
        finish();
        return true;
    }
}
