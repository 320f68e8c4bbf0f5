/*
 * Shows one marketplace advertisement and lets the viewer enter a trade against it before going on
 * to payment confirmation. onCreate reads the ad's details and its JSON price and limit maps from
 * the launching intent's extras. It then works out labels, limits and currency codes for the
 * viewer's side, since an ad of type "sell" becomes a Buy trade and any other type becomes a Sell
 * trade, and fills the views. The two input fields are kept in step through the ad's price, and a
 * picker dialog can change the accept currency and reload price and limits from the maps. The Next
 * button checks the first field against the limits and starts MPConfirmPaymentActivity, and a
 * local broadcast can close the screen.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private fields below are shared state: readIntent and initLocalVariables set them once, and
 * the picker dialog and the text watchers read them and write them back.
 */
public class BuySellAdvertisementActivity extends AppCompatActivity {
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private XunApplication application;

    private Toolbar toolbar;
    private ImageView ivMPUserImage;
    private TextView tvMPUserName;
    private TextView tvMPValueCurrency;
    private TextView tvMPLimitRange;
    private TextView tvTrade;
    private TextView tvRating;
    private TextView tvTradeAmtQty1;
    private TextView tvTradeAmtQtyLimitRange;
    private EditText etTradeAmtQty1;
    private TextView tvTradeAmtQty1Currency;
    private TextView tvTradeAmtQty2;
    private EditText etTradeAmtQty2;
    private TextView tvTradeAmtQty2Currency;
    private Button btnMPPaymentNext;

    private String id;
    private String MPuserName;
    /**
     * MPvalueCurrency holds the price of one unit of the marketplace crypto in the accept
     * currency, as text. The watchers multiply a quantity by it to get an amount, or divide an
     * amount by it to get a quantity.
     */
    private String MPminLimit, MPmaxLimit, MPvalueCurrency;
    /**
     * These are the bounds used by the Next check. For a Buy trade they are in the accept
     * currency, because field one holds the amount. For a Sell trade they are in the crypto,
     * because field one holds the quantity.
     */
    private String minAmount, maxAmount;
    private String ratingNumerator, ratingDenominator;
    private String trade;
    /**
     * This holds the type of the app's default accept currency. The value "cryptocurrency" turns
     * on eight-decimal trimming and hides the currency picker cues.
     */
    private String tempDefaultCurrencyType = "";
    /**
     * tradeType is "Buy" or "Sell", seen from the viewer's side, so it is the opposite of the ad's
     * own type.
     */
    private String tradeType;
    private String infoMessage, remindMessage;
    private String userMobile;
    /**
     * isC2F selects the bank-style or escrow-style payment icons and the number formatting for the
     * price.
     */
    private boolean isC2F;
    /**
     * The *Entered strings mirror the text of the two fields. The *ShortName strings are the
     * uppercase currency codes shown beside each field, and they also pick 2 or 8 decimal places.
     */
    private String amtQty1Entered = "";
    private String amtQty1EnteredShortName = "";
    private String amtQty2Entered = "";
    private String amtQty2EnteredShortName = "";

    private String toolbarTitle = "";
    private String MPtotalConvertedValueCurrency = "";
    private String MPLimitRange = "";
    private String rating = "";
    private String labelTradeAmtQty1 = "";
    private String amtQtyLimitRange = "";
    private String labelTradeAmtQty2 = "";

    private LinearLayout bankListLinearLayout;
    private LinearLayout buySellAdsLinearLayout;

    private TextView tvInfo, tvRemind;
    private TextView tvCurrencyType;
    private String labelCurrencyType = "";

    private ImageView ivErrow1, ivErrow2;
    private LinearLayout llTrade1, llTrade2;

    private ListView listView;
    private AlertDialog alertDialog;
    private View findListView;


    /**
     * This list holds the accept currency codes parsed from the "currencyList" extra. The picker
     * dialog's adapter is given this same list object.
     */
    private List<String> selectedAcceptCurrencyList = new ArrayList<>();
    String currencyListJson;
    private String selectedAcceptCurrency = "";

    /**
     * These are raw JSON strings from the intent. The price list and the min/max maps are read by
     * currency code through MarketplaceUtil.getMarketplaceValueFromKey.
     */
    String paymentMethodJson;
    String priceListJson;
    String minCurrenciesJson;
    String maxCurrenciesJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_sell_advertisement);

        application = (XunApplication) getApplication();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Views must be found first, because initLocalVariables sets backgrounds and listeners on
        // them.
        initUiVariables();

        // readIntent must run before initLocalVariables, which reads tradeType,
        // tempDefaultCurrencyType and the limits that readIntent sets.
        readIntent();

        initLocalVariables();

        // displayUI only copies the strings built by initLocalVariables into the views, so it must
        // come after it.
        displayUI();

        setupViewListener();

        setupBroadcastReceiver();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.tbBuySellAdv);
        ivMPUserImage = findViewById(R.id.ivMPUserImage);
        tvMPUserName = findViewById(R.id.tvMPUserName);
        tvMPValueCurrency = findViewById(R.id.tvMPValueCurrency);
        tvMPLimitRange = findViewById(R.id.tvMPLimitRange);
        tvTrade = findViewById(R.id.tvTrade);
        tvRating = findViewById(R.id.tvRating);
        tvTradeAmtQty1 = findViewById(R.id.tvTradeAmtQty1);
        tvTradeAmtQtyLimitRange = findViewById(R.id.tvTradeAmtQtyLimitRange);
        etTradeAmtQty1 = findViewById(R.id.etTradeAmtQty1);
        tvTradeAmtQty1Currency = findViewById(R.id.tvTradeAmtQty1Currency);
        tvTradeAmtQty2 = findViewById(R.id.tvTradeAmtQty2);
        etTradeAmtQty2 = findViewById(R.id.etTradeAmtQty2);
        tvTradeAmtQty2Currency = findViewById(R.id.tvTradeAmtQty2Currency);
        btnMPPaymentNext = findViewById(R.id.btnMPPaymentNext);

        tvInfo = findViewById(R.id.infoTV);
        tvRemind = findViewById(R.id.remindTV);
        tvCurrencyType = findViewById(R.id.currencyTypeTV);

        bankListLinearLayout = findViewById(R.id.bankListLinearLayout);
        buySellAdsLinearLayout = findViewById(R.id.buySellAdsLinearLayout);

        ivErrow1 = findViewById(R.id.ivErrow1);
        ivErrow2 = findViewById(R.id.ivErrow2);

        llTrade1 = findViewById(R.id.llTrade1);
        llTrade2 = findViewById(R.id.llTrade2);
    }

    private void initLocalVariables() {
        // The title pairs the viewer's action with the marketplace crypto, for example "Buy" plus
        // the crypto code.
        toolbarTitle = tradeType + " " + application.getMarketplaceDefaultCryptoCurrency();
        MPtotalConvertedValueCurrency = MPvalueCurrency;
        rating = ratingNumerator + "/" + ratingDenominator;

        isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName",selectedAcceptCurrency).equals(""); //true when the accept currency is not a cryptocurrency

        Log.d("RemoveFiat","BuySellAdvertisementActivity");

        // In a Sell trade, field one is the crypto quantity and field two is the accept-currency
        // amount. So the limits are shown in the crypto, and field two's row opens the currency
        // picker.
        if (tradeType.toLowerCase().equals("sell")) {
            if (tempDefaultCurrencyType.equals("cryptocurrency")) {
                MPtotalConvertedValueCurrency = General.strimToEightDp(MPtotalConvertedValueCurrency);
            }

            // Sell limits always come from the minCryptocurrency and maxCryptocurrency extras, so
            // they are always trimmed to eight decimals.
            MPLimitRange = General.strimToEightDp(MPminLimit) + "-" + General.strimToEightDp(MPmaxLimit) + " "
                    + application.getMarketplaceDefaultCryptoCurrency().toUpperCase();
            amtQtyLimitRange = "Limit: " + General.strimToEightDp(minAmount) + "-" + General.strimToEightDp(maxAmount) + " " +
                    application.getMarketplaceDefaultCryptoCurrency().toUpperCase();
            labelTradeAmtQty1 = tradeType + " Quantity";
            labelTradeAmtQty2 = tradeType + " Amount";

            amtQty1EnteredShortName = application.getMarketplaceDefaultCryptoCurrency().toUpperCase();
            amtQty2EnteredShortName = application.getMarketplaceDefaultAcceptCurrency().toUpperCase();

            // Only the row that shows the accept currency gets the rounded background, the arrow
            // and the picker click.
            llTrade1.setBackground(null);
            llTrade2.setBackgroundResource(R.drawable.grey_rounded_corner_et);

            ivErrow1.setVisibility(View.GONE);
            ivErrow2.setVisibility(View.VISIBLE);
            llTrade2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogListView();
                }
            });

            tvTradeAmtQty1Currency.setEnabled(false);
        } else {
            if (!tempDefaultCurrencyType.equals("cryptocurrency")) {
                MPLimitRange = MPminLimit + "-" + MPmaxLimit + " "
                        + application.getMarketplaceDefaultAcceptCurrency().toUpperCase();
                amtQtyLimitRange = "Limit: " + minAmount + "-" + maxAmount + " "
                        + application.getMarketplaceDefaultAcceptCurrency().toUpperCase();
            } else {
                MPtotalConvertedValueCurrency = General.strimToEightDp(MPtotalConvertedValueCurrency);
                MPLimitRange = General.strimToEightDp(MPminLimit) + "-" + General.strimToEightDp(MPmaxLimit) + " "
                        + application.getMarketplaceDefaultAcceptCurrency().toUpperCase();
                amtQtyLimitRange = "Limit: " + General.strimToEightDp(minAmount) + "-" + General.strimToEightDp(maxAmount) + " "
                        + application.getMarketplaceDefaultAcceptCurrency().toUpperCase();
            }

            labelTradeAmtQty1 = tradeType + " Amount";
            labelTradeAmtQty2 = tradeType + " Quantity";

            amtQty1EnteredShortName = application.getMarketplaceDefaultAcceptCurrency().toUpperCase();
            amtQty2EnteredShortName = application.getMarketplaceDefaultCryptoCurrency().toUpperCase();

            llTrade1.setBackgroundResource(R.drawable.grey_rounded_corner_et);
            llTrade2.setBackground(null);

            ivErrow1.setVisibility(View.VISIBLE);
            ivErrow2.setVisibility(View.GONE);

            llTrade1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogListView();
                }
            });

            tvTradeAmtQty2Currency.setEnabled(false);
        }

        // When the default accept currency is a cryptocurrency, the backgrounds and arrows are
        // removed from both rows. The click listener set above stays attached.
        if (tempDefaultCurrencyType.equals("cryptocurrency")){
            llTrade1.setBackground(null);
            llTrade2.setBackground(null);

            ivErrow1.setVisibility(View.GONE);
            ivErrow2.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and shows a dialog listing selectedAcceptCurrencyList. Picking a row makes that code
     * the accept currency and refreshes the price, limits and currency labels in place. It does
     * not recompute the numbers already typed into the fields.
     */
    public void showDialogListView() {

        findListView = LayoutInflater.from(BuySellAdvertisementActivity.this).inflate(R.layout.layout_listview,null);

        listView = findListView.findViewById(R.id.listview);

        final ToAcceptCurrencyAdapter adapter = new ToAcceptCurrencyAdapter(BuySellAdvertisementActivity.this,selectedAcceptCurrencyList);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println("print out adapter selected position = "+ i );

                selectedAcceptCurrency = selectedAcceptCurrencyList.get(i).toUpperCase();

                alertDialog.dismiss();

                labelCurrencyType = selectedAcceptCurrency + "/" + application.getMarketplaceDefaultCryptoCurrency();

                String tempShortName;
                // In a Sell trade only field two's currency changes, and the crypto limits stay as
                // they were. In a Buy trade field one takes the picked currency, so the amount
                // limits are re-read from the min and max maps under that code.
                if (tradeType.toLowerCase().equals("sell")) {
                    tempShortName = application.getMarketplaceDefaultCryptoCurrency().toUpperCase();
                    amtQty1EnteredShortName = tempShortName;
                    amtQty2EnteredShortName = selectedAcceptCurrency;
                } else {
                    tempShortName = selectedAcceptCurrency;
                    amtQty1EnteredShortName = tempShortName;
                    amtQty2EnteredShortName = application.getMarketplaceDefaultCryptoCurrency().toUpperCase();

                    minAmount = MarketplaceUtil.getMarketplaceValueFromKey(minCurrenciesJson, tempShortName);
                    maxAmount = MarketplaceUtil.getMarketplaceValueFromKey(maxCurrenciesJson, tempShortName);

                    MPminLimit =  MarketplaceUtil.getMarketplaceValueFromKey(minCurrenciesJson, tempShortName);
                    MPmaxLimit = MarketplaceUtil.getMarketplaceValueFromKey(maxCurrenciesJson, tempShortName);
                }


                // The price is re-read for the new currency, so later conversions in the watchers
                // use it. isC2F keeps the value it was given in initLocalVariables.
                MPvalueCurrency = General.strimToEightDp(MarketplaceUtil.getMarketplaceValueFromKey(priceListJson, selectedAcceptCurrency));
                // The limit suffix is the crypto code in a Sell trade and the picked currency in a
                // Buy trade, which matches the units of minAmount and maxAmount.
                MPLimitRange = General.strimToEightDp(MPminLimit) + "-" + General.strimToEightDp(MPmaxLimit) + " "
                        + tempShortName;

                amtQtyLimitRange = "Limit: " + General.strimToEightDp(minAmount) + "-" + General.strimToEightDp(maxAmount) + " " +
                        tempShortName;

                tvMPLimitRange.setText(MPLimitRange);
                tvTradeAmtQtyLimitRange.setText(amtQtyLimitRange);
                tvTradeAmtQty1Currency.setText(amtQty1EnteredShortName);
                tvTradeAmtQty2Currency.setText(amtQty2EnteredShortName);
                tvCurrencyType.setText(labelCurrencyType);
                tvMPValueCurrency.setText(General.formatNumberWithCommas(MPvalueCurrency, !isC2F));
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("Select")
                .setCancelable(true)
                .setNegativeButton(R.string.all_dialog_cancel, null)
                .setView(findListView);

        alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Copies the intent extras into fields and parses the accept-currency list. It picks the
     * default accept currency and sets tradeType and limits from the ad's "type" extra. When the
     * intent is null, every field keeps its default.
     */
    private void readIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            id = intent.getStringExtra("advertisementID");
            MPuserName = intent.getStringExtra("nickname");
            ratingNumerator = intent.getStringExtra("userRating");
            ratingDenominator = intent.getStringExtra("maxRating");
            trade = intent.getStringExtra("totalTrade");
            infoMessage = intent.getStringExtra("info");
            remindMessage = intent.getStringExtra("remarks");
            userMobile = intent.getStringExtra("username");
            paymentMethodJson = intent.getStringExtra("paymentMethod");
            priceListJson = intent.getStringExtra("priceList");
            minCurrenciesJson = intent.getStringExtra("minCurrencies");
            maxCurrenciesJson = intent.getStringExtra("maxCurrencies");

            currencyListJson = intent.getStringExtra("currencyList");
            // If the currency list is not a valid JSON array, the error is only printed, and the
            // picker list keeps whatever entries were added before the failure.
            try {
                JSONArray array = new JSONArray(currencyListJson);

                List<String> currencyJsonArray = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {

                    String currency = array.get(i).toString();
                    selectedAcceptCurrencyList.add(currency);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println("json error e = " + e);
            }

            // For a cryptocurrency default, the accept code is looked up again under
            // "currencyCurrencyId", and the result is used as the key into the price and limit
            // maps.
            selectedAcceptCurrency = application.getMarketplaceDefaultAcceptCurrency();
            tempDefaultCurrencyType = application.getMarketplaceDefaultAcceptCurrencyType();

            if (tempDefaultCurrencyType.equals("cryptocurrency")) {
                selectedAcceptCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptCurrency);
            }

            System.out.println("json error e selectedAcceptCurrencyList =  " + selectedAcceptCurrencyList);
            System.out.println("json error e currencyListJson =  " + currencyListJson);


            MPvalueCurrency = MarketplaceUtil.getMarketplaceValueFromKey(priceListJson, selectedAcceptCurrency);

            // A "sell" ad means the viewer buys, and the limits come from the per-currency maps in
            // accept-currency units. Any other type means the viewer sells, and the limits come
            // from the crypto min/max extras.
            if (intent.getStringExtra("type").toLowerCase().equals("sell")) {
                tradeType = "Buy";
                minAmount = MarketplaceUtil.getMarketplaceValueFromKey(minCurrenciesJson, selectedAcceptCurrency);
                maxAmount = MarketplaceUtil.getMarketplaceValueFromKey(maxCurrenciesJson, selectedAcceptCurrency);
                MPminLimit =  MarketplaceUtil.getMarketplaceValueFromKey(minCurrenciesJson, selectedAcceptCurrency);
                MPmaxLimit = MarketplaceUtil.getMarketplaceValueFromKey(maxCurrenciesJson, selectedAcceptCurrency);
            } else {
                tradeType = "Sell";
                minAmount = intent.getStringExtra("minCryptocurrency");
                maxAmount = intent.getStringExtra("maxCryptocurrency");
                MPminLimit = intent.getStringExtra("minCryptocurrency");
                MPmaxLimit = intent.getStringExtra("maxCryptocurrency");
            }
        }
    }

    /**
     * Sets up the toolbar with an Up button and fills the views from the prepared strings. It adds
     * one icon per payment method and locks the form when the ad belongs to the current user.
     */
    private void displayUI() {
        toolbar.setTitle(toolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivMPUserImage.setImageResource(R.drawable.user_pic);
        tvMPUserName.setText(MPuserName);
        tvMPValueCurrency.setText(General.formatNumberWithCommas(MPtotalConvertedValueCurrency, !isC2F));
        tvMPLimitRange.setText(MPLimitRange);
        tvTrade.setText(trade);
        tvRating.setText(rating);
        tvTradeAmtQty1.setText(labelTradeAmtQty1);
        tvTradeAmtQtyLimitRange.setText(amtQtyLimitRange);
        tvTradeAmtQty1Currency.setText(amtQty1EnteredShortName);
        tvTradeAmtQty2.setText(labelTradeAmtQty2);
        tvTradeAmtQty2Currency.setText(amtQty2EnteredShortName);

        tvInfo.setText(infoMessage);
        tvRemind.setText(remindMessage);
        tvCurrencyType.setText(labelCurrencyType);

        MarketplaceUtil.displayMarketplaceUserImage(this, userMobile, ivMPUserImage);

        // The icon size comes from the dimension resources, looked up through the application's
        // current activity.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_width), application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.banklist_height));

        try {
            final JSONArray array = new JSONArray(paymentMethodJson);

            List<String> paymentMethods = new ArrayList<String>();

            // Each payment method is a JSON object whose "name" picks a drawable. The "escrow" set
            // is used for crypto accept currencies and the "bank" set otherwise.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jObject = new JSONObject(array.get(i).toString());
                String paymentMethodName = jObject.getString("name");
                ImageView ivPaymentMethod = new ImageView(getApplicationContext());

                if (!isC2F) {
                    ivPaymentMethod.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethodName, "escrow"));
                } else {
                    ivPaymentMethod.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethodName, "bank"));
                }

                ivPaymentMethod.setLayoutParams(params);
                ivPaymentMethod.setPadding(0, 5, 5, 0);

                bankListLinearLayout.addView(ivPaymentMethod);
            }

        } catch (Exception e) {
            Log.i("test", e.getLocalizedMessage());
        }

        // A user viewing their own ad cannot trade on it, so both fields are disabled and Next is
        // hidden.
        if (userMobile.equals(application.getUsername())) {
            etTradeAmtQty1.setEnabled(false);
            etTradeAmtQty2.setEnabled(false);
            btnMPPaymentNext.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The keyboard is closed before finish so that it does not stay open over the previous
        // screen.
        hideKeyboard(buySellAdsLinearLayout);

        finish();
        return true;
    }

    private void setupViewListener() {

        // Validates the two fields and starts the confirmation screen. Both fields must be
        // non-empty, and field one must be at least minimumValue and inside minAmount..maxAmount.
        // Otherwise a dialog explains the problem.
        btnMPPaymentNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amtQty1Entered = etTradeAmtQty1.getText().toString();
                amtQty2Entered = etTradeAmtQty2.getText().toString();

                if (!amtQty1Entered.isEmpty() && !amtQty2Entered.isEmpty()) {
                    Double minLimit = Double.valueOf(minAmount);
                    Double maxLimit = Double.valueOf(maxAmount);
                    Double value1 = 0d;
                    Double value2 = 0d;
                    Double minimumValue = 0d;

                    if (tradeType.toLowerCase().equals("sell")) {
                        value1 = Double.valueOf(amtQty1Entered);

                        // The floor is 0.01 when the marketplace crypto has no
                        // "cryptocurrencyName" entry and 0.00001 when it has one. The Sell and Buy
                        // branches set the same floor.
                        if (application.getMarketplaceCurrencyName("cryptocurrencyName", application.getMarketplaceDefaultCryptoCurrency().toUpperCase()).isEmpty()){
                            minimumValue = 0.01;
                        } else {
                            minimumValue = 0.00001 ;
                        }
                    } else {
                        value1 = Double.valueOf(amtQty1Entered);

                        if (application.getMarketplaceCurrencyName("cryptocurrencyName", application.getMarketplaceDefaultCryptoCurrency().toUpperCase()).isEmpty()){
                            minimumValue = 0.01;
                        } else {
                            minimumValue = 0.00001 ;
                        }

                        // in buy mode the first field holds the amount and the second the quantity
                        String swap = amtQty2Entered;
                        amtQty2Entered = amtQty1Entered;
                        amtQty1Entered = swap;
                    }

                    // value1 is always field one, which is the same unit as the limits in both
                    // trade types. For example, in a Buy trade with limits 50-1000 and "100" typed
                    // as the amount, 100 passes.
                    if (value1 >= minimumValue && value1>=minLimit && value1 <= maxLimit) {
                        Intent intent = new Intent(BuySellAdvertisementActivity.this, MPConfirmPaymentActivity.class);
                        String cryptoCurrencyName = application.getMarketplaceCurrencyName("cryptocurrencyName", application.getMarketplaceDefaultCryptoCurrency());
                        String cryptoQuantity = amtQty1Entered + " " + application.getMarketplaceDefaultCryptoCurrency();
                        // Worked example for a Buy trade with "100" as the amount and "0.0025" as
                        // the quantity. After the swap, cryptoQuantity is "0.0025" plus the crypto
                        // code and currencyAmount is "100". The currency is field one's code.
                        String acceptCurrency = tradeType.toLowerCase().equals("sell") ? amtQty2EnteredShortName : amtQty1EnteredShortName;
                        String price = MPvalueCurrency + " " + acceptCurrency;
                        intent.putExtra("price", price);
                        intent.putExtra("priceForAPI", MPvalueCurrency);
                        intent.putExtra("currency", acceptCurrency);
                        intent.putExtra("currencyAmount", amtQty2Entered);
                        intent.putExtra("cryptoQuantity", cryptoQuantity);
                        intent.putExtra("tradeType", tradeType.toUpperCase());
                        intent.putExtra("userMobile", userMobile);
                        intent.putExtra("userNick", MPuserName);
                        intent.putExtra("advertisementID", id);
                        intent.putExtra("cryptoCurrency", cryptoCurrencyName);
                        intent.putExtra("cryptoCurrencyAmount", amtQty1Entered);
                        intent.putExtra("type", "placeorder");

                        startActivity(intent);
                    } else {
                        // The limit message embeds the same "Limit: ..." text that is shown under
                        // the fields.
                        String message = getString(R.string.buy_sell_ad_amount_limit, amtQtyLimitRange);
                        promptAlertDialog(message);
                    }
                } else {
                    String message = getString(R.string.buy_sell_ad_amount_invalid);
                    promptAlertDialog(message);
                }
            }
        });

        // Watches field one. onTextChanged truncates extra decimals, and afterTextChanged writes
        // the converted value into field two. Both act only while field one has focus, so the
        // setText they cause on field two is ignored by field two's own watcher and the two fields
        // do not loop.
        etTradeAmtQty1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing","checking... before1 = "+charSequence+"|"+i+"|"+i1+"|"+i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing","checking... change1 = "+charSequence+"|"+i+"|"+i1+"|"+i2);

                if (etTradeAmtQty1.isFocused()) {
                    // String.split drops trailing empty parts, so "12." gives one part and is left
                    // alone until digits follow the point.
                    String[] arrayNum = charSequence.toString().split("\\.");

                    if (arrayNum.length == 2) {

                        int decimalPoint = 2;
                        if (!application.getMarketplaceCurrencyName("cryptocurrencyName", amtQty1EnteredShortName).isEmpty()){
                            decimalPoint = 8;
                        }

                        // A crypto code (one with a "cryptocurrencyName" entry) allows 8 decimals
                        // and anything else allows 2. For example, a 2-decimal field holding
                        // "12.345" becomes "12.34", and the cursor moves to the end. The rewritten
                        // text is within the limit, so the nested callback does nothing more.
                        if (arrayNum[1].length() > decimalPoint) {
                            etTradeAmtQty1.setText(BigDecimal.valueOf(Double.valueOf(charSequence.toString())).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
                            etTradeAmtQty1.setSelection(etTradeAmtQty1.getText().length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("testing","checking... after1 = "+editable.toString());


                // Clearing field one clears field two. Text that does not parse, such as ".", also
                // clears field two and stops there.
                if (etTradeAmtQty1.isFocused()) {
                    amtQty1Entered = etTradeAmtQty1.getText().toString();

                    if (amtQty1Entered.isEmpty()) {
                        etTradeAmtQty2.setText("");
                    } else {
                        Double value2 = 0d;
                        Double valueOfCurrency;
                        Double value1;
                        try {
                            valueOfCurrency = Double.valueOf(MPvalueCurrency);
                            value1 = Double.valueOf(amtQty1Entered);
                        } catch (NumberFormatException e) {
                            etTradeAmtQty2.setText("");
                            return;
                        }


                        int decimalPoint = 2 ;
                        // The rounding follows the target field's currency, because the result is
                        // written into field two.
                        if (!application.getMarketplaceCurrencyName("cryptocurrencyName", amtQty2EnteredShortName).isEmpty()){
                            decimalPoint = 8;
                        } else {
                            decimalPoint = 2;
                        }

                        // A Sell trade turns quantity into amount as quantity × price, for example
                        // 0.5 × 40000 gives "20000" after rounding down and stripping zeros. A Buy
                        // trade turns amount into quantity as amount ÷ price, for example 100 ÷
                        // 40000 gives "0.0025" at 8 decimals.
                        if (tradeType.toLowerCase().equals("sell")) {
                            value2 = value1 * valueOfCurrency;
                            // A zero result is written as "0" directly instead of going through
                            // BigDecimal scaling.
                            if (value2.equals(0) || value2.equals(0d)) {
                                amtQty2Entered = "0";
                            } else {
                                amtQty2Entered = BigDecimal.valueOf(value2).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
                            }
                        } else {
                            value2 = value1 / valueOfCurrency;
                            if (value2.equals(0) || value2.equals(0d)) {
                                amtQty2Entered = "0";
                            } else {
                                amtQty2Entered = BigDecimal.valueOf(value2).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();

                            }
                        }
                        etTradeAmtQty2.setText(amtQty2Entered);

                    }
                }
            }
        });

        // Mirrors field one's watcher in the other direction. Edits typed into field two are
        // truncated to its currency's decimals and converted back into field one, again only while
        // field two has focus.
        etTradeAmtQty2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing","checking... before2 = "+charSequence+"|"+i+"|"+i1+"|"+i2);

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing","checking... change2 = "+charSequence+"|"+i+"|"+i1+"|"+i2);

                if (etTradeAmtQty2.isFocused()) {
                    String[] arrayNum = charSequence.toString().split("\\.");

                    if (arrayNum.length == 2) {

                        int decimalPoint = 2;
                        if (!application.getMarketplaceCurrencyName("cryptocurrencyName", amtQty2EnteredShortName).isEmpty()){
                            decimalPoint = 8;
                        }

                        if (arrayNum[1].length() > decimalPoint) {
                            etTradeAmtQty2.setText(BigDecimal.valueOf(Double.valueOf(charSequence.toString())).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
                            etTradeAmtQty2.setSelection(etTradeAmtQty2.getText().length());
                        }

                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("testing","checking... after2 = "+editable.toString());
                if (etTradeAmtQty2.isFocused()) {
                    amtQty2Entered = etTradeAmtQty2.getText().toString();

                    if (amtQty2Entered.isEmpty()) {
                        etTradeAmtQty1.setText("");
                    } else {
                        Double value1 = 0d;
                        Double valueOfCurrency;
                        Double value2;
                        try {
                            valueOfCurrency = Double.valueOf(MPvalueCurrency);
                            value2 = Double.valueOf(amtQty2Entered);
                        } catch (NumberFormatException e) {
                            etTradeAmtQty1.setText("");
                            return;
                        }


                        int decimalPoint = 2 ;
                        if (!application.getMarketplaceCurrencyName("cryptocurrencyName", amtQty1EnteredShortName).isEmpty()){
                            decimalPoint = 8;
                        } else {
                            decimalPoint = 2;
                        }

                        // A Sell trade turns amount into quantity as amount ÷ price, and a Buy
                        // trade turns quantity into amount as quantity × price. Both round down to
                        // field one's decimals. There is no special case for zero here.
                        if (tradeType.toLowerCase().equals("sell")) {
                            value1 = value2 / valueOfCurrency;
                            amtQty1Entered = BigDecimal.valueOf(value1).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();

                        } else {

                            value1 = value2 * valueOfCurrency;
                            amtQty1Entered = BigDecimal.valueOf(value1).setScale(decimalPoint, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString(); ;
                        }

                        etTradeAmtQty1.setText(amtQty1Entered);

                    }
                }
            }
        });

        // Tapping the background closes the soft keyboard.
        buySellAdsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This unregisters the receiver that setupBroadcastReceiver registered in onCreate, so the
        // pairing depends on both running.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Listens on the app-local broadcast manager for order messages. A message whose "redirect"
     * extra equals "orderlisting", ignoring case, closes this screen. Every other action is
     * ignored.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "marketplaceAdvertisementOrderMessageAction":
                        String redirect = intent.getStringExtra("redirect");
                        if (redirect.toLowerCase().equals("orderlisting")) {
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Shows a message that cannot be dismissed by tapping outside it. Only the OK button closes
     * it, because a null listener simply dismisses the dialog.
     */
    private void promptAlertDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.all_dialog_OK), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the given view's window token, so any view attached to this activity's window will
     * work.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(BuySellAdvertisementActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Adapter for the currency picker. Each row shows the code's wallet icon, looked up in
     * lowercase, and the code itself in uppercase. It keeps a reference to the list it is given
     * and reads from that list directly.
     */
    public class ToAcceptCurrencyAdapter extends BaseAdapter {

        Context context;
        List<String> avaiCurrencyList;

        public ToAcceptCurrencyAdapter(@NonNull Context applicationContext, List<String> avaiCurrencyList) {
            this.context = applicationContext;
            this.avaiCurrencyList = avaiCurrencyList;
            System.out.println("avaiCurrencyList = "+avaiCurrencyList);
        }

        @Override
        public int getCount() {
            return avaiCurrencyList.size();
        }

        @Override
        public Object getItem(int i) {
            return avaiCurrencyList.get(i);
        }

        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {

            // A new row view is inflated on every call and the recycled view is not used, which is
            // acceptable for a short list.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View subView = layoutInflater.inflate(R.layout.layout_popup_bank_name, viewGroup, false);

            ImageView ivBankIcon = subView.findViewById(R.id.ivBankIcon);
            TextView tvBankName = subView.findViewById(R.id.tvBankName);

            ivBankIcon.setImageBitmap(WalletUtils.getWalletImageDrawable(avaiCurrencyList.get(i).toLowerCase()));
            tvBankName.setText(avaiCurrencyList.get(i).toUpperCase());

            return subView;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id. The click handler also indexes the list by
            // position.
            return i;
        }
    }
}
