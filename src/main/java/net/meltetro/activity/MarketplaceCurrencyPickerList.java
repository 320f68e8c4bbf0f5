/*
 * Lets the user pick currencies for a calling screen and sends the choice back as an activity
 * result. The launching intent gives an activityType and the current selection as one ", "-joined
 * string. readIntent turns these into selectedCurrencyList and the mode fields, and initViews then
 * builds one or two lists whose data depends on that type. In every type except filter, a tap
 * replaces the selection and returns at once. In filter mode, taps toggle wallets and the Done
 * button returns. returnResult sends the selection back under "activityResult", and in filter mode
 * it also stores it through General.setWalletColumnIsShow.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.MarketplaceCurrencyListAdapter;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.model.Wallet;
import net.meltetro.util.General;

public class MarketplaceCurrencyPickerList extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MarketplaceCurrencyPick";

    LinearLayout currencyLinearLayout;
    ListView currencyListLC;
    private MarketplaceCurrencyListAdapter currencyListAdapter;
    ListView cryptoCurrencyListLV;
    private LinearLayout cryptoCurrencyLinearLayout;
    private MarketplaceCurrencyListAdapter cryptoCurrencyListAdapter;
    /**
     * The current choice, seeded from the intent and passed to every adapter so they can mark the
     * chosen rows. After a tap it holds uppercase symbols in single-pick types and wallet names in
     * filter mode.
     */
    private ArrayList<String> selectedCurrencyList;
    /**
     * The symbol the user trades in accept mode; it is left out of the crypto list, compared
     * without regard to case.
     */
    private String selectedTradeCurrency;
    private String toolbarTitle = "";
    private AlertDialog alertDialog;
    /**
     * Backing list of the crypto adapter in accept mode; tap positions are looked up here, so it
     * must keep the adapter's order.
     */
    private ArrayList<MarketplaceCurrencyListing> newMarketplaceCryptoCurrency = new ArrayList<>();
    private LinearLayout llDoneButton;

    /**
     * Wallet rows copied into listings for filter mode; this list backs the crypto adapter there,
     * and tap positions index into it.
     */
    private ArrayList<MarketplaceCurrencyListing> walletFilterList = new ArrayList<>();

    private List<String> selectedCurrencySymbolList = new ArrayList<>();
    /**
     * Holds "fiat" or "crypto", set from the intent and then by whichever list was tapped last. It
     * stays null in filter mode until a tap, and this class only logs it.
     */
    private String selectedMode;
    private String activityType;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private XunApplication application;
    Button currencyFilterDoneButton;
    Toolbar marketplaceCurrencyFilterToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(XunApplication.getContext());

        setContentView(R.layout.activity_marketplace_currency_filter);

        Log.d(TAG, "onCreate()");
        // readIntent must run first, because the toolbar title and every branch in initViews
        // depend on the activityType and selection it reads.
        readIntent();
        toolbarSetup();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void toolbarSetup() {
        marketplaceCurrencyFilterToolbar = findViewById(R.id.marketplaceCurrencyFilterToolbar);
        marketplaceCurrencyFilterToolbar.setTitle(toolbarTitle);
        setSupportActionBar(marketplaceCurrencyFilterToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void readIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            activityType = intent.getStringExtra("activityType");

            String bundle = intent.getStringExtra("selectedCurrencyList");

            // The selection arrives as one string joined by ", ". For example, "USD, EUR" gives
            // two entries, and a string without that separator gives one.
            List<String> selectedCurrencyData = Arrays.asList(bundle.split(", "));

            toolbarTitle = activityType;

            selectedCurrencyList = new ArrayList<>();
            selectedCurrencyList.addAll(selectedCurrencyData);
            if(activityType.toLowerCase().equals("accept")) {

                // In accept mode, more than one preselected entry is treated as fiat. A single
                // entry counts as crypto when the app finds a cryptocurrency name for it, and as
                // fiat when that lookup returns empty.
                if (selectedCurrencyData.size() > 1) {
                    selectedMode = "fiat";
                } else {
                    if (application.getMarketplaceCurrencyName("cryptocurrencyName", bundle).isEmpty()) {
                        selectedMode = "fiat";
                    } else {
                        selectedMode = "crypto";
                    }
                }

                selectedTradeCurrency = intent.getStringExtra("selectedTradeCurrency");
            } else if (activityType.toLowerCase().equals("filter")){
                // Filter mode shows a fixed title instead of the raw type and leaves selectedMode
                // unset.
                toolbarTitle = getString(R.string.qr_filter_coin);
            } else {
                // Every other type, such as buy or sell, picks a crypto currency.
                selectedMode = "crypto";
            }

        }
    }

    private void initViews() {

        cryptoCurrencyLinearLayout = findViewById(R.id.cryptoCurrencyLinearLayout);
        currencyLinearLayout = findViewById(R.id.currencyLinearLayout);
        currencyListLC = findViewById(R.id.currencyList);
        cryptoCurrencyListLV = findViewById(R.id.cryptoCurrencyList);

        // The filtered crypto listings are the base list for accept, buy and sell; the variable is
        // final so the click handler below can read it.
        final ArrayList<MarketplaceCurrencyListing> finalMarketplaceCryptoCurrencyList2 = General.getFilteredMarketplaceCryptoListing(this);

        if (activityType.toLowerCase().equals("accept")) {
            for (MarketplaceCurrencyListing listing : application.marketplaceCurrencyList) {
                Log.d(TAG, "a.getid = " + listing.getCurrencyId());
            }

            // Only accept mode shows the fiat list; the adapter gets the current selection so
            // matching rows appear chosen.
            currencyListAdapter = new MarketplaceCurrencyListAdapter(application.marketplaceCurrencyList, getApplicationContext(), "currency", application, selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]), true);
            currencyListLC.setAdapter(currencyListAdapter);
            currencyListAdapter.notifyDataSetChanged();
            // Gives the list the full height of its rows, so every row shows at once instead of
            // scrolling inside a fixed height.
            setListViewHeightBasedOnChildren(currencyListLC, "currencyListLC");
            currencyListLC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position maps straight into application.marketplaceCurrencyList, the
                    // same list this adapter was built on.
                    String selectedCurrency = application.marketplaceCurrencyList.get(position).getSymbol().toUpperCase().toUpperCase();
                    Log.d(TAG, "selected mode = " + selectedMode);

                    // A fiat tap replaces the whole selection with one symbol.
                    selectedCurrencyList = new ArrayList<>();
                    selectedCurrencyList.add(selectedCurrency);
                    Log.d(TAG, "selected currency = " + selectedCurrency);
                    currencyListAdapter.setSelectedCurrency(selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]));
                    currencyListAdapter.notifyDataSetChanged();

                    // Refreshing the crypto adapter too clears any crypto row marked before. That
                    // adapter is created further down in initViews, which has finished by the time
                    // any tap arrives.
                    cryptoCurrencyListAdapter.setSelectedCurrency(selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]));
                    cryptoCurrencyListAdapter.notifyDataSetChanged();

                    selectedMode = "fiat";

                    returnResult();
                }
            });
        } else {
            currencyLinearLayout.setVisibility(View.GONE);
        }

        if (activityType.toLowerCase().equals("accept")) {
            Log.d("filtering", "accept filter?");

            for (int i = 0; i < finalMarketplaceCryptoCurrencyList2.size(); i++) {
                MarketplaceCurrencyListing marketplaceCryptoCurrencyList = finalMarketplaceCryptoCurrencyList2.get(i);

                // Leaves out the trade currency itself: with trade currency "ABC", listings ABC,
                // DEF and GHI leave DEF and GHI.
                if (!marketplaceCryptoCurrencyList.getSymbol().toUpperCase().equals(selectedTradeCurrency.toUpperCase())) {
                    newMarketplaceCryptoCurrency.add(marketplaceCryptoCurrencyList);
                }
            }

            // Hides the crypto section when nothing is left after the exclusion.
            if (newMarketplaceCryptoCurrency.size() == 0) {
                cryptoCurrencyLinearLayout.setVisibility(View.GONE);
            }

            cryptoCurrencyListAdapter = new MarketplaceCurrencyListAdapter(newMarketplaceCryptoCurrency, getApplicationContext(), "cryptocurrency", application, selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]), true);
        } else if (activityType.toLowerCase().equals("filter")) {
            // Filter mode builds its list from wallet rows read through WalletDBHelper, only the
            // id, name, short_name and type columns, ordered by sequence ascending.
            WalletDBHelper walletDBHelper = new WalletDBHelper(this);
            List<Wallet> walletList = new ArrayList<>();
            String orderBy = "sequence" + " " + "ASC";
            ArrayList<String> individualColumn = new ArrayList<String>() {{
                add("id");
                add("name");
                add("short_name");
                add("type");
            }};
            walletList = walletDBHelper.selectWalletTable(individualColumn, null, null, orderBy, null);
            for (Wallet w : walletList) {
                // Each wallet row becomes a listing: the name is kept, the short name becomes the
                // symbol, and the type is kept.
                MarketplaceCurrencyListing marketplaceCurrencyFilterList = new MarketplaceCurrencyListing();
                marketplaceCurrencyFilterList.setName(w.getName());
                marketplaceCurrencyFilterList.setSymbol(w.getShortName());
                marketplaceCurrencyFilterList.setType(w.getType());
                walletFilterList.add(marketplaceCurrencyFilterList);
            }

            cryptoCurrencyListAdapter = new MarketplaceCurrencyListAdapter(walletFilterList, getApplicationContext(), "filter", application, selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]), true);
        } else if (activityType.toLowerCase().equals("sell")
                || activityType.toLowerCase().equals("buy")) {
            Log.d("filtering", "buy/sell filter?");
            cryptoCurrencyListAdapter = new MarketplaceCurrencyListAdapter(finalMarketplaceCryptoCurrencyList2, getApplicationContext(), "cryptocurrency", application, selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]), true);
        } else {
            Log.d("filtering", "default filter?");
            // Any other type falls back to the app's full crypto list, which the click handler
            // indexes the same way.
            cryptoCurrencyListAdapter = new MarketplaceCurrencyListAdapter(application.marketplaceCryptoCurrencyList, getApplicationContext(), "cryptocurrency", application, selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]), true);
        }

        cryptoCurrencyListLV.setAdapter(cryptoCurrencyListAdapter);
        cryptoCurrencyListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(cryptoCurrencyListLV, "cryptoCurrencyListLV");
        cryptoCurrencyListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each branch reads the tapped row from the same list its adapter was built on, so
                // positions line up.
                if(activityType.toLowerCase().equals("accept")) {
                    MarketplaceCurrencyListing listing = newMarketplaceCryptoCurrency.get(position);
                    selectedCurrencyList = new ArrayList<>();
                    selectedCurrencyList.add(listing.getSymbol().toUpperCase());
                } else if (activityType.toLowerCase().equals("filter")) {
                    MarketplaceCurrencyListing listing = walletFilterList.get(position);

                    Log.d(TAG, "position = " + position);
                    String selectedCurrency = listing.getName();
                    Log.d(TAG, "selected currency = " + selectedCurrency);

                    // toggle the wallet, but always keep at least one selected
                    if (!selectedCurrencyList.contains(selectedCurrency)) {
                        selectedCurrencyList.add(selectedCurrency);
                    } else if (selectedCurrencyList.size() - 1 != 0) {
                        Log.d(TAG, "remove? selected currency");
                        selectedCurrencyList.remove(selectedCurrency);
                    }
                } else {
                    if (activityType.toLowerCase().equals("sell") ||
                            activityType.toLowerCase().equals("buy")) {
                        MarketplaceCurrencyListing listing = finalMarketplaceCryptoCurrencyList2.get(position);
                        selectedCurrencyList = new ArrayList<>();
                        selectedCurrencyList.add(listing.getSymbol().toUpperCase());
                    } else {
                        MarketplaceCurrencyListing listing = application.marketplaceCryptoCurrencyList.get(position);
                        selectedCurrencyList = new ArrayList<>();
                        selectedCurrencyList.add(listing.getSymbol().toUpperCase());
                    }
                }

                cryptoCurrencyListAdapter.setSelectedCurrency(selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]));
                cryptoCurrencyListAdapter.notifyDataSetChanged();

                // The fiat adapter exists only in accept mode, so it is refreshed only there.
                if(activityType.toLowerCase().equals("accept")) {
                    currencyListAdapter.setSelectedCurrency(selectedCurrencyList.toArray(new String[selectedCurrencyList.size()]));
                    currencyListAdapter.notifyDataSetChanged();
                }

                selectedMode = "crypto";

                // Filter mode can toggle several wallets, so it waits for the Done button; every
                // other type returns after a single tap.
                if (!activityType.toLowerCase().equals("filter")) {
                    returnResult();
                }

            }
        });

        //done button only show when activity type === filter
        currencyFilterDoneButton = findViewById(R.id.currencyFilterDoneButton);
        llDoneButton = findViewById(R.id.llDoneButton);

        if (!activityType.toLowerCase().equals("filter")) {
            llDoneButton.setVisibility(View.GONE);
        }

        // The listener is attached in every mode, but the button can only be reached in filter
        // mode, where its wrapper stays visible.
        currencyFilterDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
    }

    /**
     * Returns the selection under "activityResult", together with the original activityType, then
     * closes. Filter mode first stores the choice through General.setWalletColumnIsShow and skips
     * the empty check. Other types need at least one entry; otherwise an alert is shown and the
     * screen stays open.
     */
    private void returnResult() {

        if (activityType.toLowerCase().equals("filter")) {
            General.setWalletColumnIsShow(this, selectedCurrencyList);
            Intent intent = new Intent();
            intent.putExtra("activityType", activityType);
            Bundle bundle = new Bundle();
            bundle.putSerializable("activityResult", selectedCurrencyList);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else if (selectedCurrencyList.size() > 0) {
            Log.d("pickerlist", "activity type = " + activityType);
            Log.d("pickerlist", "selected currency list = " + selectedCurrencyList);
            Intent intent = new Intent();
            intent.putExtra("activityType", activityType);
            Bundle bundle = new Bundle();
            bundle.putSerializable("activityResult", selectedCurrencyList);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            promptAlertDialog(getString(R.string.marketplace_currency_picker_list_no_pick));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Sets the ListView's height to the measured height of all its rows plus the dividers between
     * them. identifier picks which adapter to measure, and any other value leaves the height
     * unchanged. For three rows of 48 px with a 1 px divider, the height becomes 144 + 1 × 2 = 146
     * px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, String identifier) {
        int totalHeight = 0;

        if(identifier.equals("currencyListLC")){

            for (int i = 0; i < currencyListAdapter.getCount(); i++) {
                // Each row is built without a recycled view. It is measured with its width capped
                // at the list's current width and its height unconstrained, which gives its
                // natural height.
                View listItem = currencyListAdapter.getView(i, null, listView);
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.UNSPECIFIED;
                listItem.measure(widthSpec, heightSpec);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // n rows have n − 1 dividers between them, hence the count minus one.
            params.height = totalHeight + (listView.getDividerHeight() * (currencyListAdapter.getCount() - 1));
            listView.setLayoutParams(params);

        }
        else if (identifier.equals("cryptoCurrencyListLV")){
            for (int i = 0; i < cryptoCurrencyListAdapter.getCount(); i++) {
                View listItem = cryptoCurrencyListAdapter.getView(i, null, listView);
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.UNSPECIFIED;
                listItem.measure(widthSpec, heightSpec);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Same sum as for the fiat list, using the crypto adapter's rows.
            params.height = totalHeight + (listView.getDividerHeight() * (cryptoCurrencyListAdapter.getCount() - 1));
            listView.setLayoutParams(params);

        }

    }

    /**
     * Shows a message with a single OK button; back presses can't dismiss it, and the null
     * listener lets OK simply close it.
     */
    private void promptAlertDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MarketplaceCurrencyPickerList.this);
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), null);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void ConvertCurrencytoSymbolList(){
        for(int i = 0 ; i < selectedCurrencyList.size() ; i++ ){
            for (int j = 0 ; j < walletFilterList.size();j++){
                MarketplaceCurrencyListing walletData = walletFilterList.get(j);
                if(walletData.getType().toUpperCase().equals(selectedCurrencyList.get(i).toUpperCase())){
                    selectedCurrencySymbolList.add(walletData.getSymbol());
                }
            }
        }
    }
}
