/*
 * Lets the user pick the cryptocurrency to trade and the fiat or crypto currency to accept for
 * marketplace listings, then stores both as application defaults. onCreate reads the current
 * defaults from the application object and builds the accept candidates by dropping the traded
 * coin. initViews then wires the views, adapters and click handlers, and setupUi fills the summary
 * rows. The three list adapters hold the selection state. Item clicks keep the fiat and crypto
 * accept lists exclusive by setting one list's selection to an empty string when the other is
 * chosen. The Done button copies the adapter selections back to the application, sends a local
 * broadcast and closes the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.MarketplaceCurrencyListAdapter;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

/**
 * Screen with two sections, trade and accept, each toggled between a one-line summary and its full
 * list by tapping its header.
 */
public class MarketplaceCurrencyFilterActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "CurrencyFilterActivity";

    private Toolbar mMarketplaceCurrencyFilterToolbar;
    private ListView mCurrencyListLC;
    private ListView mCryptoCurrencyListLV, lvCryptoToAccept;
    private LinearLayout mllToTradeSummary, llToAcceptSummary, mCryptoCurrencyLinearLayout,
            mFiatCurrencyLayout, mllToAcceptListing, llCryptoToTrade, llAcceptPayWith;

    private Button mCurrencyFilterDoneButton;

    private XunApplication mApplication;
    private AlertDialog mAlertDialog;
    private ImageView mCurrencyImageView, ivToAcceptCoinImage, mivFilterCaretToTrade, mivFilterCaretToAccept;
    private TextView mTvToTradeShortName, mTvToAcceptShortName,
            mTvCoinTypeToAcceptTitle, mtvYourChoice;

    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The adapters are static, so they outlive a single activity instance.
     * setListViewHeightBasedOnChildren picks one of them by an identifier string rather than
     * reading the ListView's own adapter.
     */
    private static MarketplaceCurrencyListAdapter mCurrencyListAdapter;
    private static MarketplaceCurrencyListAdapter cryptoToAcceptListAdapter;
    private static MarketplaceCurrencyListAdapter mCryptoCurrencyListAdapter;

    /**
     * Full candidate list from General, shown in the trade list. The Done button also stores it on
     * the application.
     */
    private ArrayList<MarketplaceCurrencyListing> toAcceptList = new ArrayList<>();
    /**
     * Accept candidates are toAcceptList minus the coin being traded, compared in upper case. The
     * list is cleared and refilled in place whenever the traded coin changes.
     */
    private ArrayList<MarketplaceCurrencyListing> toAcceptCryptoList = new ArrayList<>();
    /**
     * Working copies of the current choices, used for the "your choice" label and the summary
     * rows. Done saves the adapters' selections, not these strings.
     */
    private String shortNameToTrade = "", shortNameToAccept = "", moneyTypeToAccept = "";
    /**
     * These flags are static, so the expanded or collapsed state of each section survives leaving
     * and reopening this screen in the same process. initViews reapplies that state.
     */
    private static boolean isCollapseToTrade = true, isCollapseToAccept = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = ((XunApplication) getApplication());
        // LocalBroadcastManager delivers only within this app's process, so the Done broadcast
        // reaches in-app receivers only.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(XunApplication.getContext());
        setContentView(R.layout.activity_marketplace_currency_filtering);
        shortNameToTrade = mApplication.getMarketplaceDefaultCryptoCurrency();
        moneyTypeToAccept = mApplication.getMarketplaceDefaultAcceptCurrencyType();
        // The filtered lists must exist before initViews. It hides the crypto accept block when
        // toAcceptCryptoList is empty and hands both lists to adapters.
        toAcceptList = General.getFilteredMarketplaceCryptoListing(this);

        // Example: listing BTC, ETH and LTC with a stored trade coin of "btc" matches BTC after
        // upper-casing both sides, so toAcceptCryptoList becomes ETH and LTC.
        for (MarketplaceCurrencyListing item : toAcceptList) {
            Log.d(TAG, "to accept currency listing = " + item.getCurrencyId());
            if(!item.getSymbol().toUpperCase().equals(mApplication.getMarketplaceDefaultCryptoCurrency().toUpperCase())) {
                Log.d(TAG, "added?");
                toAcceptCryptoList.add(item);
            }
        }

        shortNameToAccept = mApplication.getMarketplaceDefaultAcceptCurrency();
        Log.d("RemoveFiat", "shortNameToAccept-->" + shortNameToAccept + " shortNameToTrade-->" + shortNameToTrade);
        // Order matters here. initViews looks up the views and creates the adapters, and setupUi
        // then writes into those views.
        toolbarSetup();
        initViews();
        setupUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow only closes the screen. It saves no selection and sends no broadcast.
        finish();
        return true;
    }

    private void toolbarSetup() {
        mMarketplaceCurrencyFilterToolbar = findViewById(R.id.marketplaceCurrencyFilterToolbar);
        mMarketplaceCurrencyFilterToolbar.setTitle("Filter");
        setSupportActionBar(mMarketplaceCurrencyFilterToolbar);
        // getSupportActionBar returns the toolbar installed just above, so it is set before these
        // calls.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    /**
     * Fills the summary rows and the "your choice" label from the stored application defaults, not
     * from the adapters' selections.
     */
    private void setupUi(){

        // The format string takes the accept name first, then the trade name. Every handler that
        // changes either name rebuilds the label in the same order.
        mtvYourChoice.setText(getString(R.string.marketplace_curr_filter_label_your_choice, shortNameToAccept, shortNameToTrade));

        // set ToTrade data
        mCurrencyImageView.setImageBitmap(WalletUtils.getWalletImageDrawable(mApplication.getMarketplaceDefaultCryptoCurrency().toLowerCase()));
        mTvToTradeShortName.setText(mApplication.getMarketplaceDefaultCryptoCurrency());

        // set ToAccept data
        if (mApplication.getMarketplaceDefaultAcceptCurrencyType().toLowerCase().equals("cryptocurrency")){
            ivToAcceptCoinImage.setBackgroundResource(0);
            ivToAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(mApplication.getMarketplaceDefaultAcceptCurrency().toLowerCase()));
        } else {
            ivToAcceptCoinImage.setImageBitmap(null);
            ivToAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(mApplication.getMarketplaceDefaultAcceptCurrencyType(),
                    mApplication.getMarketplaceDefaultAcceptCurrency()));
        }
        mTvToAcceptShortName.setText(mApplication.getMarketplaceDefaultAcceptCurrency());

    }

    /**
     * Looks up the views, creates and sizes the three lists, attaches the header toggles, restores
     * the saved collapse state and registers the Done and item-click handlers.
     */
    private void initViews() {

        mllToTradeSummary = findViewById(R.id.lltoTradeSummary);
        llToAcceptSummary = findViewById(R.id.llToAcceptSummary);
        mCurrencyImageView = findViewById(R.id.currencyImage);
        mTvToTradeShortName = findViewById(R.id.currencyName);
        mTvCoinTypeToAcceptTitle = findViewById(R.id.tvCoinTypeToAcceptTitle);

        mFiatCurrencyLayout = findViewById(R.id.FiatCurrencyLayout);
        // The accept section title shows the stored accept type upper-cased; the fiat and crypto
        // accept click handlers update it.
        mTvCoinTypeToAcceptTitle.setText(moneyTypeToAccept.toUpperCase());
        ivToAcceptCoinImage = findViewById(R.id.ivToAcceptCoinImage);
        mTvToAcceptShortName = findViewById(R.id.tvToAcceptShortName);
        mllToAcceptListing = findViewById(R.id.llToAcceptListing);
        mCryptoCurrencyLinearLayout = findViewById(R.id.cryptoCurrencyLinearLayout);

        // If nothing is left to accept in crypto, for example when only the traded coin is listed,
        // the whole crypto accept block is hidden.
        if (toAcceptCryptoList.size() == 0) {
            mCryptoCurrencyLinearLayout.setVisibility(View.GONE);
        }

        mtvYourChoice = findViewById(R.id.tvYourChoice);

        mCurrencyListLC = findViewById(R.id.currencyList); // Fiat currency list in To Accept
        mCryptoCurrencyListLV = findViewById(R.id.cryptoCurrencyList);
        lvCryptoToAccept = findViewById(R.id.lvCryptoToAccept);

        // The fiat adapter is created only when fiat is enabled. Later uses either check the same
        // flag or run in the fiat list's handler, and that list is hidden when the flag is off.
        if(mApplication.isFiatEnabled) {
            mCurrencyListLC.setVisibility(View.VISIBLE);
            // The one-element array seeds the adapter's selection with the stored accept currency.
            // getSelectedCurrency later returns it to the Done button.
            mCurrencyListAdapter = new MarketplaceCurrencyListAdapter(mApplication.marketplaceCurrencyList,
                    getApplicationContext(), "currency", mApplication, new String[]
                    {mApplication.getMarketplaceDefaultAcceptCurrency()}, false);
            mCurrencyListLC.setAdapter(mCurrencyListAdapter);
            mCurrencyListAdapter.notifyDataSetChanged();

            // Gives the list a fixed height that covers all its rows, computed from the adapter's
            // current row count.
            setListViewHeightBasedOnChildren(mCurrencyListLC, "currencyListLC");
        } else {
            mCurrencyListLC.setVisibility(View.GONE);
        }
        // The trade list shows every listed coin and is seeded with the stored trade coin.
        mCryptoCurrencyListAdapter = new MarketplaceCurrencyListAdapter(toAcceptList,
                getApplicationContext(), "cryptocurrency", mApplication, new String[]
                {mApplication.getMarketplaceDefaultCryptoCurrency()}, false);
        mCryptoCurrencyListLV.setAdapter(mCryptoCurrencyListAdapter);
        mCryptoCurrencyListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mCryptoCurrencyListLV, "cryptoCurrencyListLV");


        // The crypto accept list shows only the filtered coins and is seeded with the stored
        // accept currency.
        cryptoToAcceptListAdapter = new MarketplaceCurrencyListAdapter(toAcceptCryptoList,
                getApplicationContext(), "cryptocurrency", mApplication, new String[]
                {mApplication.getMarketplaceDefaultAcceptCurrency()}, false);
        lvCryptoToAccept.setAdapter(cryptoToAcceptListAdapter);
        cryptoToAcceptListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(lvCryptoToAccept, "lvCryptoToAccept");

        mivFilterCaretToTrade = findViewById(R.id.ivFilterCaretToTrade);
        llCryptoToTrade = findViewById(R.id.llCryptoToTrade);
        // Tapping the trade header flips isCollapseToTrade, swaps the summary row for the full
        // list and switches the caret icon to match.
        llCryptoToTrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCollapseToTrade) {
                    isCollapseToTrade = false;
                    mivFilterCaretToTrade.setBackgroundResource(R.drawable.filter_caret_open);
                    mllToTradeSummary.setVisibility(View.GONE);
                    mCryptoCurrencyListLV.setVisibility(View.VISIBLE);

                } else {
                    isCollapseToTrade = true;
                    mivFilterCaretToTrade.setBackgroundResource(R.drawable.filter_caret_close);
                    mllToTradeSummary.setVisibility(View.VISIBLE);
                    mCryptoCurrencyListLV.setVisibility(View.GONE);
                }
            }
        });

        mivFilterCaretToAccept = findViewById(R.id.ivFilterCaretToAccept);
        llAcceptPayWith = findViewById(R.id.llAcceptPayWith);
        // Same toggle for the accept section, which swaps the summary for the container holding
        // both accept lists.
        llAcceptPayWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCollapseToAccept) {
                    isCollapseToAccept = false;
                    mivFilterCaretToAccept.setBackgroundResource(R.drawable.filter_caret_open);
                    llToAcceptSummary.setVisibility(View.GONE);
                    mllToAcceptListing.setVisibility(View.VISIBLE);

                } else {
                    isCollapseToAccept = true;
                    mivFilterCaretToAccept.setBackgroundResource(R.drawable.filter_caret_close);
                    llToAcceptSummary.setVisibility(View.VISIBLE);
                    mllToAcceptListing.setVisibility(View.GONE);
                }
            }
        });


        // The flags are static and may still be false from an earlier visit, so an expanded state
        // is reapplied here.
        if (!isCollapseToTrade) {
            mivFilterCaretToTrade.setBackgroundResource(R.drawable.filter_caret_open);
            mllToTradeSummary.setVisibility(View.GONE);
            mCryptoCurrencyListLV.setVisibility(View.VISIBLE);
        }
        if (!isCollapseToAccept) {
            mivFilterCaretToAccept.setBackgroundResource(R.drawable.filter_caret_open);
            llToAcceptSummary.setVisibility(View.GONE);
            mllToAcceptListing.setVisibility(View.VISIBLE);
        }

        mCurrencyFilterDoneButton = findViewById(R.id.currencyFilterDoneButton);
        // Done saves the selections held by the adapters, not the working strings. It then always
        // broadcasts and closes, even when nothing was saved.
        mCurrencyFilterDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] selectedCurrencies = null;
                String[] selectedCryptoCurrency = mCryptoCurrencyListAdapter.getSelectedCurrency();
                // The fiat choice wins when fiat is enabled and its selection is non-empty. The
                // flag is tested first, so the fiat adapter is not read when fiat is off. Example:
                // a fiat pick of USD gives {USD}. After a crypto accept click has set fiat to
                // {""}, the crypto accept selection is used instead.
                if(mApplication.isFiatEnabled && !mCurrencyListAdapter.getSelectedCurrency()[0].equals("")) {
                    selectedCurrencies = mCurrencyListAdapter.getSelectedCurrency();
                } else {
                    selectedCurrencies = cryptoToAcceptListAdapter.getSelectedCurrency();
                }

                Log.d("Remove fiat", "selectedCryptoCurrency[0]-->" + selectedCryptoCurrency[0]);
                // Defaults are written only when the trade adapter holds exactly one symbol and
                // the accept array has at least one entry.
                if (selectedCryptoCurrency.length == 1 && (selectedCurrencies.length>= 1) ) {
                    mApplication.setMarketplaceDefaultCryptoCurrency(selectedCryptoCurrency[0]);
                    Log.d("RemoveFiat","filterActivity Done Button-->("+selectedCurrencies[0]);
                    mApplication.setMarketplaceDefaultAcceptCurrency(selectedCurrencies[0]);
                    // Stores the full candidate list, not the filtered accept list.
                    mApplication.marketplaceCryptoToAcceptList = toAcceptList;
                }
                // Receivers registered for this action can reload using the new defaults.
                Intent intent = new Intent();
                intent.setAction("marketplaceChangeDefaultCurrency");
                mLocalBroadcastManager.sendBroadcast(intent);
                finish();
            }
        });

        // Picking a fiat row clears the crypto accept selection. Done then reads this fiat choice,
        // and at most one accept list holds a choice.
        mCurrencyListLC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same application list the fiat adapter was built from.
                MarketplaceCurrencyListing item = mApplication.marketplaceCurrencyList.get(position);
                moneyTypeToAccept = item.getType();
                String currencyId = "";
                // Rows of type "currency" are keyed by upper-cased currency id, and others by
                // upper-cased name. That key feeds the adapter selection, the label and the icon
                // lookup.
                if (moneyTypeToAccept.toLowerCase().equals("currency")) {
                    currencyId = item.getCurrencyId().toUpperCase();
                } else {
                    currencyId = item.getName().toUpperCase();
                }
                // The empty string is the "no selection" marker that Done checks on the fiat
                // adapter.
                cryptoToAcceptListAdapter.setSelectedCurrency(new String[]{""});
                cryptoToAcceptListAdapter.notifyDataSetChanged();
                mCurrencyListAdapter.setSelectedCurrency(new String[]{currencyId});
                mCurrencyListAdapter.notifyDataSetChanged();
                shortNameToAccept = currencyId;
                mtvYourChoice.setText(getString(R.string.marketplace_curr_filter_label_your_choice,
                        shortNameToAccept, shortNameToTrade));
                // Fiat icons go in the background and crypto icons in the bitmap slot, each
                // clearing the other slot as in setupUi.
                if (moneyTypeToAccept.toLowerCase().equals("currency")) {
                    ivToAcceptCoinImage.setImageBitmap(null);
                    ivToAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(moneyTypeToAccept,
                            shortNameToAccept));
                } else {
                    ivToAcceptCoinImage.setBackgroundResource(0);
                    ivToAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortNameToAccept.toLowerCase()));
                }
                mTvToAcceptShortName.setText(shortNameToAccept);
                mTvCoinTypeToAcceptTitle.setText(moneyTypeToAccept.toUpperCase());
            }
        });

        // Choosing a trade coin updates the trade summary and rebuilds the accept list without
        // that coin. If the accept choice was that same coin, it moves to the first remaining one.
        mCryptoCurrencyListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "crypto currency list LV to click?");
                // The position maps into toAcceptList, the list the trade adapter shows.
                String selectedCryptoCurrency = toAcceptList.get(position).getSymbol().toUpperCase();
                mCryptoCurrencyListAdapter.setSelectedCurrency(new String[]{selectedCryptoCurrency});
                mCryptoCurrencyListAdapter.notifyDataSetChanged();
                shortNameToTrade = selectedCryptoCurrency;
                mtvYourChoice.setText(getString(R.string.marketplace_curr_filter_label_your_choice,
                        shortNameToAccept, shortNameToTrade));
                mCurrencyImageView.setImageBitmap(WalletUtils.getWalletImageDrawable(shortNameToTrade.toLowerCase()));
                mTvToTradeShortName.setText(shortNameToTrade);

                System.out.println("selectedCryptoCurrency = " + selectedCryptoCurrency + ", shortNameToAccept = " + shortNameToAccept);
                // Refilled in place, so lvCryptoToAccept's click handler, which indexes
                // toAcceptCryptoList, sees the same rows as the new adapter.
                toAcceptCryptoList.clear();
                for (MarketplaceCurrencyListing item : toAcceptList) {
                    if(!item.getSymbol().toUpperCase().equals(shortNameToTrade)) {
                        toAcceptCryptoList.add(item);
                    }
                }
                // A new adapter keeping the current accept selection is built because the rows changed. The height is
                // measured again because the row count changes. For example, with 5 coins listed
                // and BTC now traded, the accept list shows 4 rows.
                cryptoToAcceptListAdapter = new MarketplaceCurrencyListAdapter(toAcceptCryptoList,
                        getApplicationContext(), "cryptocurrency", mApplication, new String[]
                        {cryptoToAcceptListAdapter.getSelectedCurrency()[0]}, false);
                lvCryptoToAccept.setAdapter(cryptoToAcceptListAdapter);
                cryptoToAcceptListAdapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(lvCryptoToAccept, "lvCryptoToAccept");
                // The accepted currency can't equal the traded one; fall back to the first remaining coin
                if(selectedCryptoCurrency.equals(shortNameToAccept)) {
                    selectedCryptoCurrency = toAcceptCryptoList.get(0).getSymbol().toUpperCase();
                    cryptoToAcceptListAdapter.setSelectedCurrency(new String[]{selectedCryptoCurrency});
                    cryptoToAcceptListAdapter.notifyDataSetChanged();
                    // Reads the value back from the adapter, so the label and summary match what
                    // Done will save.
                    shortNameToAccept = cryptoToAcceptListAdapter.getSelectedCurrency()[0];

                    // The fiat choice is cleared so that Done uses the crypto accept selection.
                    if(mApplication.isFiatEnabled) {
                        mCurrencyListAdapter.setSelectedCurrency(new String[]{""});
                    }
                    moneyTypeToAccept = mApplication.marketplaceCryptoCurrencyList.get(0).getType();

                    mtvYourChoice.setText(getString(R.string.marketplace_curr_filter_label_your_choice,
                            shortNameToAccept, shortNameToTrade));
                    ivToAcceptCoinImage.setBackgroundResource(0);
                    ivToAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortNameToAccept));
                    mTvToAcceptShortName.setText(shortNameToAccept);
                }
            }
        });

        // Choosing a crypto accept coin clears the fiat selection when fiat exists, keeping the
        // two accept lists exclusive.
        lvCryptoToAccept.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes toAcceptCryptoList, which the trade handler keeps in step
                // with this list's adapter.
                MarketplaceCurrencyListing item = toAcceptCryptoList.get(position);
                String selectedCryptoCurrency = item.getSymbol().toUpperCase();
                cryptoToAcceptListAdapter.setSelectedCurrency(new String[]{selectedCryptoCurrency});
                cryptoToAcceptListAdapter.notifyDataSetChanged();
                if(mApplication.isFiatEnabled) {
                    mCurrencyListAdapter.setSelectedCurrency(new String[]{""});
                    mCurrencyListAdapter.notifyDataSetChanged();
                }
                // The working accept name and type are updated so the label, icon and title below
                // reflect the new pick.
                shortNameToAccept = selectedCryptoCurrency;

                moneyTypeToAccept = item.getType();

                mtvYourChoice.setText(getString(R.string.marketplace_curr_filter_label_your_choice,
                        shortNameToAccept, shortNameToTrade));
                ivToAcceptCoinImage.setBackgroundResource(0);
                ivToAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortNameToAccept.toLowerCase()));
                mTvToAcceptShortName.setText(shortNameToAccept.toUpperCase());
                mTvCoinTypeToAcceptTitle.setText(moneyTypeToAccept);

            }
        });

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Sizes a ListView to show all its rows at once by measuring every row view and adding the
     * heights and dividers. The identifier chooses which static adapter is measured. An identifier
     * matching none of the three strings changes nothing.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, String identifier) {

        // The three branches are identical apart from the adapter they measure.
        if(identifier.equals("currencyListLC")) {
            int totalHeight = 0;
            for (int i = 0; i < mCurrencyListAdapter.getCount(); i++) {
                View listItem = mCurrencyListAdapter.getView(i, null, listView);
                // Each row gets wrap-content parameters before measuring, so it reports its
                // natural size.
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The width is capped at the list's current width and the height is left
                // unbounded, so each row reports its full height.
                listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between rows. Example: 4 rows of 48 px with a 2 px divider give
            // 192 + 2 * 3 = 198 px.
            params.height = totalHeight + (listView.getDividerHeight() * (mCurrencyListAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            // requestLayout makes the new fixed height take effect on the next layout pass.
            listView.requestLayout();
        } else if(identifier.equals("cryptoCurrencyListLV")) {
            int totalHeight = 0;
            for (int i = 0; i < mCryptoCurrencyListAdapter.getCount(); i++) {
                View listItem = mCryptoCurrencyListAdapter.getView(i, null, listView);
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (mCryptoCurrencyListAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        } else if(identifier.equals("lvCryptoToAccept")) {
            int totalHeight = 0;
            for (int i = 0; i < cryptoToAcceptListAdapter.getCount(); i++) {
                View listItem = cryptoToAcceptListAdapter.getView(i, null, listView);
                listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (cryptoToAcceptListAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }

    }

}
