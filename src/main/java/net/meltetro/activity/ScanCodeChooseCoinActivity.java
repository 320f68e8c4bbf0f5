package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.adapters.ScanCodeChooseCoinAdapter;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Wallet;

/**
 * Lists the user's wallets to choose a coin; ScanCodeChooseCoinAdapter saves the choice and
 * closes this screen (returning it for qr_type "chooseCoin"). With accepted_currencies only
 * those wallet types are offered.
 */
public class ScanCodeChooseCoinActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private String qr_type = "";
    private String accepted_currencies = "";

    private Toolbar toolbar;
    private RecyclerView coinList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_choose_coin);

        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
    }

    private void readIntent(Intent intent) {
        if (intent.getStringExtra("qr_type") != null) {
            qr_type = intent.getStringExtra("qr_type");
        }
        if (intent.getStringExtra("accepted_currencies") != null) {
            accepted_currencies = intent.getStringExtra("accepted_currencies");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.scanCodeChooseCoinToolbar);
        coinList = findViewById(R.id.scanCodeChooseCoinList);
        coinList.setLayoutManager(new LinearLayoutManager(this));
        coinList.setAdapter(new ScanCodeChooseCoinAdapter(loadWallets(), this, qr_type));
    }

    private ArrayList<Wallet> loadWallets() {
        ArrayList<String> columns = new ArrayList<String>() {{
            add("id");
            add("name");
            add("short_name");
            add("type");
            add("balance");
            add("value_currency");
        }};
        ArrayList<Wallet> wallets = new ArrayList<>();
        Wallet header = new Wallet();
        header.setType("header");
        wallets.add(header);
        for (Wallet wallet : new WalletDBHelper(this).selectWalletTable(columns, "", "", "", "")) {
            if (TextUtils.isEmpty(accepted_currencies) || accepted_currencies.contains(wallet.getType())) {
                wallets.add(wallet);
            }
        }
        return wallets;
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.scan_code_choose_coin_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
