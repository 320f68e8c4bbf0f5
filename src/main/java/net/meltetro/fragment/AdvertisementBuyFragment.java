/*
 * Builds the buy-side form for creating a marketplace advertisement. The user picks the coin to
 * buy, the currencies to pay with, fixed or floating pricing, transaction limits, payment methods
 * and descriptive text, and the form then passes everything to a confirmation screen. Price and
 * fee data arrive as strings in the host activity's intent and are looked up by keys built from
 * the selected currency pair. Pickers and dialogs change the shared currency, type and c2cMode
 * fields, and each change ends in updateCurrencyDisplay, which redraws labels, payment tiles and
 * quotes. inputChecking must pass before anything is sent on.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.CreateAdvertisementActivity;
import net.meltetro.activity.CreateAdvertisementConfirmationActivity;
import net.meltetro.activity.MarketplaceCreateAdvertisementSelectPaymentMethod;
import net.meltetro.activity.MarketplaceCurrencyPickerList;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementBuyFragment extends Fragment {

    private static String TAG = "AdvertisementBuyFragment";
    private TextView minimumMaximumPriceTV,advertisementPriceQuoteTV,tvLabelAcceptOrPayWith,tvFloatingPriceSetting,tvFloatingPriceSettingDesc,tradeTypeTV,tvAdvertCryptocurrencyType,buySellFixPriceTV,createSellBuyAdsTopInfo,acceptedPaymentListTV,
            highestLowestMarketPriceTV,highestLowestMarketPriceTV2,tvProcessingOrders,
            tvTransactionLimitCurrency,txMaxTransactionLimitCurrency,tvMaxTransactionLimit2, tvTransactionLimit2,floatingRatioCurrencyTV,tvAdvertQuotePriceCurrency,tvAdvertQuotePrice,tvAdvertMinPrice,tvAdvertMinPriceCurrency,
            tvAdvertFixPriceCurrency,tvAdvertFixPrice;
    private ImageView ivAdvertCoinImage,ivAcceptCoinImage;
    private LinearLayout llAdvertCryptocurrency,llFloatingRatio,llFixPrice,selectPaymentMethodLinearLayout;
    private CreateAdvertisementActivity parentActivity;
    private Context context;
    /**
     * Static and never reassigned in the shown code, so the Buy test on the confirmation path
     * depends only on c2cMode.
     */
    private static String tradeType="Buy";
    private SeekBar sbFloatingRatio;
    private SwitchCompat advertisementSwitch,tradingFeeSwitch;
    private EmojiTextView tradingFeeDescTV;
    private EditText etFloatingRatio,etAdvertDescInfo,etRemarksDesc;
    private Dialog loadingDialog;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * True when the main accept currency resolves to a cryptocurrency name, so the buyer pays coin
     * for coin. It switches quote rounding from 2 to 8 decimal places and turns on the escrow
     * worth sent to confirmation.
     */
    private boolean c2cMode=false;
    private LinearLayout acceptedLinearLayout,buySellAdsLinearLayout;
    private XunApplication application;
    /**
     * selectedTradeCurrency is the coin being bought. selectedAcceptMainCurrency is the one
     * accepted currency that prices are quoted in. tempDefaultCurrencyType set to "cryptocurrency"
     * makes updateCurrencyDisplay lock payment to ESCROW; any other value unlocks the picker.
     */
    private String selectedTradeCurrency,selectedAcceptMainCurrency,tempDefaultCurrencyType;
    /**
     * selectedAcceptCurrency holds every accepted currency, and element 0 becomes the main
     * currency after an accept picker result. selectedPaymentMethod holds upper-case method names
     * that getPaymentMethodID later matches against the API list.
     */
    private String selectedAcceptCurrency[],selectedPaymentMethod[];
    /**
     * Unadjusted market price of the current pair. updateCurrencyDisplay refreshes it, and it is
     * sent to confirmation in both pricing modes.
     */
    private String oriAdvertisementQuote;
    /**
     * Strings copied from the activity intent in readIntent. They are read through
     * MarketplaceUtil.getMarketplaceValueFromKey or, for payment methods, parsed as a JSON array.
     * The last four fields are derived from apiTradingFee rather than copied.
     */
    String apiCryptoCurrency="",
            apiMinAdvertisementCurrency="",
            apiLowestMarketPriceList="",
            apiLowestMarketPrice="",
            apiCryptoCurrencyRates="",
            apiMinAdvertisementCryptoCurrency="",
            apiHighestMarketPrice="",
            apiPriceList="",
            apiPrice="",
            apiExchangeRates="",
            apiHighestMarketPriceList="",
            apiCurrency="",
            apiPaymentMethod="",
            apiAdvertisementExpirationDays="",
            apiTradingFee="",
            originalTradingFee="",
            theNuxTradingFee="",
            discountTradingFee="",discountTradingFeePercent="";

    /**
     * Editable minimum and maximum limits. Their watchers cut any fraction longer than eight
     * digits, and inputChecking compares the two.
     */
    private EditText tvMaxTransactionLimit,tvTransactionLimit;
    @Override
    public void onAttach(Context context) {
        // Read before the superclass call. The cast assumes the host is
        // CreateAdvertisementActivity.
        parentActivity = (CreateAdvertisementActivity) getActivity();
        super.onAttach(context);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RemoveFiat", "buyfragment oncreate start");
        // The application object supplies the default trade coin, the default accept currency and
        // its type. The application context is used for views built later and for the local
        // broadcast manager.
        application = (XunApplication) getActivity().getApplication();
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        loadingDialog = MarketplaceUtil.setupLoadingDialog(getActivity());
        selectedTradeCurrency = application.getMarketplaceDefaultCryptoCurrency();
        // The default accept currency seeds both the accepted list and the main currency, so at
        // start they agree.
        selectedAcceptCurrency = MarketplaceUtil.convertStringToArrayString(application.getMarketplaceDefaultAcceptCurrency());
        selectedAcceptMainCurrency = application.getMarketplaceDefaultAcceptCurrency();
        // Starts empty. updateCurrencyDisplay replaces it with ESCROW when the accept type is
        // cryptocurrency.
        selectedPaymentMethod = new String[0];
        tempDefaultCurrencyType = application.getMarketplaceDefaultAcceptCurrencyType();
        Log.i(TAG, "selectedAcceptMainCurrency-->" + selectedAcceptMainCurrency);
        // c2cMode starts true exactly when the default accept currency has a non-empty
        // cryptocurrency name.
        c2cMode = !application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptMainCurrency).equals("");
        Log.i(TAG, "c2cMode start-->" + c2cMode);
        // The intent must be read before onCreateView. setupTradingFee formats
        // discountTradingFeePercent, and updateCurrencyDisplay reads the price lists and
        // expiration days.
        readIntent();
        // Registered here and unregistered in onDestroy, so the receiver covers the fragment's
        // whole life, including when no view exists.
        setupBroadcastReceiver();
        Log.d("RemoveFiat", "buyfragment oncreate end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate. The receiver calls hideKeyboard and
        // dismisses the loading dialog, so it must not fire after destruction.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RemoveFiat", "buyfragment oncreateview start");
        View rootView = inflater.inflate(R.layout.fragment_sell_advertisement, container, false);
        // Each setup binds views that later steps use. updateCurrencyDisplay must come after all
        // of them because it writes to views bound by floatingFixPriceExchange,
        // changingFloatingRatioValue, setupPaymentMethod, setupTopSellBuyAdsInfo, setupBottomInfo
        // and setupHighestLowestMarketPrice.
        floatingFixPriceExchange(rootView);
        btnAdvertConfirmation(rootView);
        changingFloatingRatioValue(rootView);
        setupTransactMethod(rootView);
        setupAcceptedMethod(rootView);
        setupTopSellBuyAdsInfo(rootView);
        setupTradingFee(rootView);
        setupBottomInfo(rootView);
        setupBottomRemarks(rootView);
        setupBuySellFixPrice(rootView);
        setupHighestLowestMarketPrice(rootView);
        setupPaymentMethod(rootView);
        setupTradingFeeSwitch(rootView);
        updateCurrencyDisplay();
        // hideKeyboard takes its window token from this view, so it needs this assignment before a
        // hide broadcast is handled.
        buySellAdsLinearLayout = rootView.findViewById(R.id.buySellAdsLinearLayout);
        Log.d("RemoveFiat", "buyfragment oncreateview end");
        return rootView;
    }


    private void readIntent() {
        // Every extra is read as a String, and an absent key leaves its field null instead of the
        // empty default.
        Intent readIntent = getActivity().getIntent();
        if (readIntent != null) {
            this.apiCryptoCurrency = readIntent.getStringExtra("apiCryptoCurrency");
            this.apiMinAdvertisementCurrency = readIntent.getStringExtra("apiMinAdvertisementCurrency");
            this.apiLowestMarketPriceList = readIntent.getStringExtra("apiLowestMarketPriceList");
            this.apiLowestMarketPrice = readIntent.getStringExtra("apiLowestMarketPrice");
            this.apiCryptoCurrencyRates = readIntent.getStringExtra("apiCryptoCurrencyRates");
            this.apiMinAdvertisementCryptoCurrency = readIntent.getStringExtra("apiMinAdvertisementCryptoCurrency");
            this.apiHighestMarketPrice = readIntent.getStringExtra("apiHighestMarketPrice");
            this.apiPriceList = readIntent.getStringExtra("apiPriceList");
            this.apiPrice = readIntent.getStringExtra("apiPrice");
            this.apiExchangeRates = readIntent.getStringExtra("apiExchangeRates");
            this.apiHighestMarketPriceList = readIntent.getStringExtra("apiHighestMarketPriceList");
            this.apiCurrency = readIntent.getStringExtra("apiCurrency");
            this.apiPaymentMethod = readIntent.getStringExtra("apiPaymentMethod");
            this.apiAdvertisementExpirationDays = readIntent.getStringExtra("apiAdvertisementExpirationDays");
            this.apiTradingFee = readIntent.getStringExtra("apiTradingFee");
            // The rates come from apiTradingFee under the keys default and thenuxcoin. The first
            // is sent when tradingFeeSwitch is off, the second when it is on.
            this.originalTradingFee = MarketplaceUtil.getMarketplaceValueFromKey(this.apiTradingFee, "default");
            this.theNuxTradingFee = MarketplaceUtil.getMarketplaceValueFromKey(this.apiTradingFee, "thenuxcoin");
            // Double.valueOf throws on an empty or non-numeric rate, so both keys must hold
            // numbers for the fragment to be created.
            this.discountTradingFee = String.valueOf(Double.valueOf(this.originalTradingFee)-Double.valueOf(this.theNuxTradingFee));
            // The rate difference is turned into a percentage cut to two places. For example, a
            // difference of 0.0015 becomes 0.15 after multiplying by 100, and stays "0.15" after
            // setScale(2, DOWN) and stripping zeros. A difference of 0.002 gives "0.2".
            this.discountTradingFeePercent = String.valueOf(BigDecimal.valueOf(Double.valueOf(Double.valueOf(this.discountTradingFee)*100)).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
        }
    }

    private void setupHighestLowestMarketPrice(View rootView) {
        highestLowestMarketPriceTV = rootView.findViewById(R.id.highestLowestMarketPriceTV);
        highestLowestMarketPriceTV2 = rootView.findViewById(R.id.highestLowestMarketPriceTV2);
    }

    private void setupTradingFeeSwitch(View rootView) {
        tradingFeeSwitch = rootView.findViewById(R.id.tradingFeeSwitch);
    }

    private void setupPaymentMethod(View rootView) {
        tvTransactionLimitCurrency = rootView.findViewById(R.id.tvTransactionLimitCurrency);
        txMaxTransactionLimitCurrency= rootView.findViewById(R.id.txMaxTransactionLimitCurrency);
        selectPaymentMethodLinearLayout = rootView.findViewById(R.id.selectPaymentMethodLinearLayout);
        // Opens the payment picker with the names already chosen. The result returns to
        // onActivityResult under request code 981.
        selectPaymentMethodLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getActivity(),MarketplaceCreateAdvertisementSelectPaymentMethod.class);
                Bundle bundle= new Bundle();
                bundle.putSerializable("selectedPaymentMethod",selectedPaymentMethod);
                intent.putExtras(bundle);
                intent.putExtra("apiPaymentMethod",apiPaymentMethod);
                startActivityForResult(intent,981);
            }
        });
        tvTransactionLimit2 = rootView.findViewById(R.id.tvTransactionLimit2);
        // Cleared here. Afterwards updateCurrencyDisplay only changes its visibility, hiding it
        // while payment is locked to escrow.
        tvTransactionLimit2.setText("");

        tvTransactionLimit = rootView.findViewById(R.id.tvTransactionLimit);
        tvTransactionLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("testing", "checking... before1 = " + s + "|" + start + "|" + count + "|" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("testing", "checking... change1 = " + s + "|" + start + "|" + before + "|" + count);

                // Only edits made while the field has focus are trimmed. A value such as
                // 0.123456789 has nine fraction digits, so it is cut, not rounded, to 0.12345678,
                // and the cursor moves to the end. The setText call re-enters this watcher, but
                // the fraction then has eight digits and the branch is skipped.
                if (tvTransactionLimit.isFocused()){
                    String strNum[] = s.toString().split("\\.");
                    // Text with no dot, or with more than one, does not split into exactly two
                    // parts, so it is left alone.
                    if(strNum.length ==2 && strNum[1].length()>8){
                        tvTransactionLimit.setText(BigDecimal.valueOf(Double.valueOf(s.toString())).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
                        tvTransactionLimit.setSelection(tvTransactionLimit.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("testing", "checking... after1 = " + s.toString());
            }
        });


        tvMaxTransactionLimit2 = rootView.findViewById(R.id.tvMaxTransactionLimit2);
        tvMaxTransactionLimit2.setText("");

        tvMaxTransactionLimit = rootView.findViewById(R.id.tvMaxTransactionLimit);
        tvMaxTransactionLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("testing", "checking... before1 = " + s + "|" + start + "|" + count + "|" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("testing", "checking... change1 = " + s + "|" + start + "|" + before + "|" + count);
                // Applies the same eight-digit cut to the maximum limit, also only while it has
                // focus.
                if (tvMaxTransactionLimit.isFocused()){
                    String strNum[] = s.toString().split("\\.");
                    if(strNum.length ==2 && strNum[1].length()>8){
                        tvMaxTransactionLimit.setText(BigDecimal.valueOf(Double.valueOf(s.toString())).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
                        tvMaxTransactionLimit.setSelection(tvMaxTransactionLimit.getText().length());
                    }
                }
            }
                @Override
            public void afterTextChanged(Editable s) {
                Log.i("testing", "checking... after1 = " + s.toString());
            }
        });

    }

    private void updateSelectedPaymentMethodDisplayList(boolean escrow) {
        // Tiles are rebuilt from scratch on every call, so selectedPaymentMethod must already hold
        // the final list.
        selectPaymentMethodLinearLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sizes and margins come from dimension resources of the application's current activity.
        // Every tile shares this one params object, and every image shares the wrap-content params
        // above.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_width), application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_height));
        linearLayoutParams.setMargins(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_left),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_top),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_right),application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_bottom));
        // Each method name becomes one bordered, centred tile. escrow picks the "escrow" image set
        // for the name, otherwise the "bank" set.
        for (int i = 0; i < selectedPaymentMethod.length; i++) {
            String paymentMethod = selectedPaymentMethod[i];
            ImageView ivCoinItemImage = new ImageView(context);
            if (escrow) {
                ivCoinItemImage.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethod,"escrow"));
            } else {
                ivCoinItemImage.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethod,"bank"));
            }
            ivCoinItemImage.setCropToPadding(true);
            ivCoinItemImage.setLayoutParams(params);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setBackground(application.getCurrentActivity().getResources().getDrawable(R.drawable.border_yes));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(ivCoinItemImage);
            selectPaymentMethodLinearLayout.addView(linearLayout);
        }
        // Outside escrow a create_business tile is added after the chosen methods, so an empty
        // selection still shows one tile.
        if(escrow==false) {
            ImageView ivCoinItemImage = new ImageView(context);
            ivCoinItemImage.setImageResource(R.drawable.create_business);
            ivCoinItemImage.setCropToPadding(true);
            ivCoinItemImage.setLayoutParams(params);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setBackground(application.getCurrentActivity().getResources().getDrawable(R.drawable.border_yes));
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(ivCoinItemImage);
            selectPaymentMethodLinearLayout.addView(linearLayout);
        }
    }

    private void setupBuySellFixPrice(View rootView) {
        // The shared fix-price heading is filled with the capitalized buy label.
        String buySellFixPriceTxt = getString(R.string.marketplace_advertisement_buy_sell_at_fix_price, StringUtils.capitalize(getString(R.string.buy)));
        buySellFixPriceTV = rootView.findViewById(R.id.buySellFixPriceTV);
        buySellFixPriceTV.setText(buySellFixPriceTxt);
    }

    private void setupTradingFee(View rootView) {
        // discountTradingFeePercent must already be set by readIntent. A value of "0.15" is shown
        // as "0.15%".
        String tradingFeeDescTxt = getString(R.string.marketplace_advertisement_trading_fee_description, discountTradingFeePercent+"%");
        tradingFeeDescTV = rootView.findViewById(R.id.tradingFeeDescTV);
        tradingFeeDescTV.setText(tradingFeeDescTxt);
    }

    private void setupTopSellBuyAdsInfo(View rootView) {
        createSellBuyAdsTopInfo = rootView.findViewById(R.id.createSellBuyAdsTopInfo);
    }

    private void setupBottomInfo(View rootView) {
        etAdvertDescInfo = rootView.findViewById(R.id.etAdvertDescInfo);
    }

    private void setupBottomRemarks(View rootView) {
        etRemarksDesc = rootView.findViewById(R.id.etRemarksDesc);
        // Prefilled with the default buy remarks. inputChecking rejects the form if the user
        // clears this to blanks.
        etRemarksDesc.setText(getString(R.string.marketplace_buy_remarks_description));
    }

    private void btnAdvertConfirmation(View rootView) {
        Button btnToConfirmation = rootView.findViewById(R.id.btnToConfirmation);
        btnToConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passing "buy" makes inputChecking treat tvAdvertMinPrice as a maximum price, so
                // the adjusted quote must stay below it.
                if (inputChecking("buy")) {
                    Intent startCreateAdvertisementConfirmation = new Intent(getActivity(), CreateAdvertisementConfirmationActivity.class);
                    String advertisementRemarks = etRemarksDesc.getText().toString();
                    // A checked switch means fixed pricing, and only the fixed quote goes to
                    // confirmation. Unchecked means floating: the ratio, the limit price, the
                    // original market quote and the adjusted quote are sent.
                    if (advertisementSwitch.isChecked()) {
                        startCreateAdvertisementConfirmation.putExtra("tradeMode", "fix");
                        startCreateAdvertisementConfirmation.putExtra("yourAdvertisementQuote", tvAdvertFixPrice.getText().toString().trim());
                    } else {//floating mode
                        startCreateAdvertisementConfirmation.putExtra("tradeMode", "float");
                        startCreateAdvertisementConfirmation.putExtra("floatingRatio", etFloatingRatio.getText().toString().trim());
                        startCreateAdvertisementConfirmation.putExtra("minimumPrice", tvAdvertMinPrice.getText().toString().trim());
                        startCreateAdvertisementConfirmation.putExtra("oriAdvertisementQuote", oriAdvertisementQuote);
                        startCreateAdvertisementConfirmation.putExtra("yourAdvertisementQuote", tvAdvertQuotePrice.getText().toString().trim());
                    }

                    String escrowPageC2CWorthy = "";
                    // When c2cMode is set, the worth is the maximum limit times the pair price
                    // under accept-id_trade-id, cut to 8 places. For example, a maximum of 2 at a
                    // price of 0.05 gives 0.1. Otherwise the extra stays empty. inputChecking has
                    // already required the maximum to look numeric.
                    if (tradeType.equals("Buy") && c2cMode) {
                        String apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase()+"_"+application.getMarketplaceCurrencyName("currencyCurrencyId", selectedTradeCurrency).toLowerCase();
                        String apiPriceListValue=  MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, apiPriceListKey);
                        escrowPageC2CWorthy = BigDecimal.valueOf(Double.valueOf(tvMaxTransactionLimit.getText().toString().trim()) * Double.valueOf(apiPriceListValue)).setScale(c2cMode?8:2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        escrowPageC2CWorthy = escrowPageC2CWorthy.equals("0.00000000") ? "0" : escrowPageC2CWorthy;
                    }
                    // Put for both modes, so the floating branch's identical entry is simply
                    // replaced.
                    startCreateAdvertisementConfirmation.putExtra("oriAdvertisementQuote", oriAdvertisementQuote);
                    Bundle bundle= new Bundle();
                    // Arrays and the price list travel as serializable extras in a bundle.
                    // multiCurrencies is also put directly below under the same key with the same
                    // array.
                    bundle.putSerializable("multiCurrencies",selectedAcceptCurrency);
                    bundle.putSerializable("selectedPaymentMethodArray",selectedPaymentMethod);
                    // Payment method names are turned into API ids here; see getPaymentMethodID.
                    bundle.putSerializable("paymentID",getPaymentMethodID());
                    bundle.putSerializable("priceToPriceConversionList",apiPriceList);
                    startCreateAdvertisementConfirmation.putExtras(bundle);
                    startCreateAdvertisementConfirmation.putExtra("c2cMode", c2cMode);
                    startCreateAdvertisementConfirmation.putExtra("tradeType", "Buy");
                    // cryptocurrency carries the coin's currency id, while cryptocurrencyUnit
                    // below carries the symbol itself.
                    startCreateAdvertisementConfirmation.putExtra("cryptocurrency",application.getMarketplaceCurrencyName("currencyCurrencyId",selectedTradeCurrency));

                    Log.d("buyfragment","selected trade currency = "+selectedTradeCurrency);
                    Log.d("buyfragment",application.getMarketplaceCurrencyName("currencyCurrencyId",selectedTradeCurrency));
                    startCreateAdvertisementConfirmation.putExtra("currency",selectedAcceptMainCurrency);
                    startCreateAdvertisementConfirmation.putExtra("multiCurrencies", selectedAcceptCurrency);
                    startCreateAdvertisementConfirmation.putExtra("cryptocurrencyUnit", selectedTradeCurrency);
                    startCreateAdvertisementConfirmation.putExtra("minimumPurchase", tvTransactionLimit.getText().toString().trim());
                    startCreateAdvertisementConfirmation.putExtra("maximumPurchase", tvMaxTransactionLimit.getText().toString().trim());

                    startCreateAdvertisementConfirmation.putExtra("escrowPageC2CWorthy", escrowPageC2CWorthy);
                    startCreateAdvertisementConfirmation.putExtra("maximumProcessingOrders", tvProcessingOrders.getText().toString().trim());
                    startCreateAdvertisementConfirmation.putExtra("info", etAdvertDescInfo.getText().toString().trim());
                    startCreateAdvertisementConfirmation.putExtra("remarks", etRemarksDesc.getText().toString().trim());
                    startCreateAdvertisementConfirmation.putExtra("apiPriceList", apiPriceList);
                    // The switch decides which rate from readIntent goes with the advertisement,
                    // and the flag records the choice.
                    if (tradingFeeSwitch.isChecked()) {
                        startCreateAdvertisementConfirmation.putExtra("theNuxTradingFeeSwitch", true);
                        startCreateAdvertisementConfirmation.putExtra("tradingFeeRate", theNuxTradingFee);
                    } else {
                        startCreateAdvertisementConfirmation.putExtra("theNuxTradingFeeSwitch", false);
                        startCreateAdvertisementConfirmation.putExtra("tradingFeeRate", originalTradingFee);
                    }
                    Log.i("test","123");
                    startActivity(startCreateAdvertisementConfirmation);
                }
            }
        });

    }
    private void floatingFixPriceExchange(View rootView) {
        floatingRatioCurrencyTV = rootView.findViewById(R.id.floatingRatioCurrencyTV);
        tvAdvertQuotePriceCurrency = rootView.findViewById(R.id.tvAdvertQuotePriceCurrency);
        tvAdvertQuotePrice = rootView.findViewById(R.id.tvAdvertQuotePrice);

        tvAdvertMinPrice = rootView.findViewById(R.id.tvAdvertMinPrice);
        tvAdvertMinPriceCurrency = rootView.findViewById(R.id.tvAdvertMinPriceCurrency);
        tvAdvertFixPriceCurrency = rootView.findViewById(R.id.tvAdvertFixPriceCurrency);
        // Tapping the pair label lets the user choose which accepted currency prices are quoted
        // in.
        tvAdvertFixPriceCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptMainCurrencySelection();
            }
        });
        tvAdvertFixPrice = rootView.findViewById(R.id.tvAdvertFixPrice);

        llFloatingRatio = rootView.findViewById(R.id.llFloatingRatio);
        llFixPrice = rootView.findViewById(R.id.llFixPrice);
        advertisementPriceQuoteTV = rootView.findViewById(R.id.advertisementPriceQuoteTV);
        advertisementPriceQuoteTV.setText(getString(R.string.marketplace_advertisement_fix_price));
        minimumMaximumPriceTV = rootView.findViewById(R.id.minimumMaximumPriceTV);
        minimumMaximumPriceTV.setText(getString(R.string.marketplace_advertisement_maximum_price));
        tvFloatingPriceSetting = rootView.findViewById(R.id.tvFixedFloatingPriceSetting);
        tvFloatingPriceSettingDesc = rootView.findViewById(R.id.tvFixedFloatingPriceSettingDesc);
        advertisementSwitch = rootView.findViewById(R.id.advertisementSwitch);
        // Labels and panels follow the switch. Checked shows the fixed-price panel and hides the
        // floating-ratio panel; unchecked does the reverse.
        advertisementSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    tvFloatingPriceSetting.setText(getString(R.string.marketplace_advertisement_fix_price_setting));
                    tvFloatingPriceSettingDesc.setText(getString(R.string.marketplace_advertisement_fix_price_setting_description));
                    llFloatingRatio.setVisibility(View.GONE);
                    llFixPrice.setVisibility(View.VISIBLE);
                } else {
                    tvFloatingPriceSetting.setText(getString(R.string.marketplace_advertisement_floating_price_setting));
                    tvFloatingPriceSettingDesc.setText(getString(R.string.marketplace_advertisement_floating_price_description));
                    llFloatingRatio.setVisibility(View.VISIBLE);
                    llFixPrice.setVisibility(View.GONE);
                }
            }
        });
    }


    private void changingFloatingRatioValue(View rootView) {
        // The processing-orders field is bound here. inputChecking requires it to be non-empty,
        // and its text is sent to confirmation as given.
        tvProcessingOrders = rootView.findViewById(R.id.tvProcessingOrders);

        // Used for text derived from the seek bar, giving two decimals such as 12.50.
        final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        etFloatingRatio = rootView.findViewById(R.id.etFloatingRatio);
        // Set before the watcher is attached, so this initial value causes no update.
        etFloatingRatio.setText("0.0");
        etFloatingRatio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the field loses focus and is empty or holds only a minus sign, it resets to
                // 0.0 and the quote is recomputed. Other text stays as typed.
                if (!b) {
                    if (etFloatingRatio.getText().toString().isEmpty() || etFloatingRatio.getText().toString().equals("-")) {
                        etFloatingRatio.setText("0.0");
                        updateCurrencyDisplay();
                    }
                }
            }
        });
        etFloatingRatio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("testing", "checking... before1 = " + s + "|" + start + "|" + count + "|" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("testing", "checking... change1 = " + s + "|" + start + "|" + before + "|" + count);
                // Clamps a typed ratio to -70..70. The setText call re-enters the watcher with the
                // clamped value, which then passes unchanged. A lone minus or non-numeric text is
                // left for the focus handler.
                if (etFloatingRatio.isFocused() && !s.toString().isEmpty() && !s.toString().equals("-") && NumberUtils.isCreatable(s.toString())) {
                    Double numberDouble = Double.valueOf(s.toString());
                    if (numberDouble > 70)
                        etFloatingRatio.setText("70");
                    else if (numberDouble < -70)
                        etFloatingRatio.setText("-70");


                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("testing", "checking... after1 = " + s.toString());
                if (etFloatingRatio.isFocused()) {
                    // 7000 is the bar's midpoint, meaning ratio 0, and is used for empty,
                    // lone-minus or non-numeric text. A ratio r maps to the truncated value of
                    // r×100 plus 7000: 12.5 gives 8250, and -70 gives 0.
                    int floatingRatio=7000;
                    if (!etFloatingRatio.getText().toString().isEmpty() && !etFloatingRatio.getText().toString().equals("-")) {
                        if (NumberUtils.isCreatable(etFloatingRatio.getText().toString())) {
                            Double d = Double.valueOf(etFloatingRatio.getText().toString())*100;
                            floatingRatio = d.intValue()+7000;
                        }
                    }
                    // Moving the bar here does not write back into the text, because
                    // onProgressChanged ignores changes while the field has focus.
                    sbFloatingRatio.setProgress(floatingRatio);
                    updateCurrencyDisplay();
                }
            }
        });


        sbFloatingRatio = rootView.findViewById(R.id.sbFloatingRatio);
        // Progress 0..14000 covers ratios -70.00 to 70.00 in steps of 0.01. The start value of
        // 7000 is set before the listener exists, so it triggers no update.
        sbFloatingRatio.setMax(14000);
        sbFloatingRatio.setProgress(7000);
        sbFloatingRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Writes the ratio only while the field is unfocused, so typed text is never
                // overwritten. Progress 8250 becomes 82.50 − 70 = 12.50, and progress 0 becomes
                // -70.00.
                if (!etFloatingRatio.isFocused()) {
                    float f = (float) i / 100;
                    etFloatingRatio.setText(String.valueOf(decimalFormat.format(f - 70)));
                    updateCurrencyDisplay();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // During a drag the field is made unfocusable so onProgressChanged may write it.
                // Focusability returns when the drag stops.
                etFloatingRatio.setFocusable(false);
                etFloatingRatio.setFocusableInTouchMode(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                etFloatingRatio.setFocusable(true);
                etFloatingRatio.setFocusableInTouchMode(true);
            }
        });
    }


    private void setupTransactMethod(View rootView) {
        tradeTypeTV = rootView.findViewById(R.id.tradeTypeTV);
        tradeTypeTV.setText(getString(R.string.marketplace_advertisement_buy_label));

        llAdvertCryptocurrency = rootView.findViewById(R.id.llAdvertCryptocurrency);
        tvAdvertCryptocurrencyType = rootView.findViewById(R.id.tvAdvertCryptocurrencyType);
        ivAdvertCoinImage = rootView.findViewById(R.id.ivAdvertCoinImage);

        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
        llAdvertCryptocurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request 980 is shared with the accept picker. onActivityResult tells the two
                // apart by the returned activityType.
                Intent intent=new Intent(getActivity(),MarketplaceCurrencyPickerList.class);
                intent.putExtra("activityType","Buy");
                intent.putExtra("selectedCurrencyList",selectedTradeCurrency);
                startActivityForResult(intent, 980);
            }
        });

        // The initial name and icon come from the default trade currency. Picker results later
        // replace both.
        tvAdvertCryptocurrencyType.setText(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency));
        ivAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedTradeCurrency));
    }


    private void setupAcceptedMethod(View rootView) {
        tvLabelAcceptOrPayWith = rootView.findViewById(R.id.tvLabelAcceptOrPayWith);
        tvLabelAcceptOrPayWith.setText(R.string.ads_buy_fragment_label_pay_with);

        acceptedLinearLayout = rootView.findViewById(R.id.acceptedLinearLayout);
        acceptedLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The accept picker receives the displayed comma-separated list and the current
                // trade coin.
                Intent intent=new Intent(getActivity(),MarketplaceCurrencyPickerList.class);
                intent.putExtra("activityType","Accept");
                intent.putExtra("selectedCurrencyList",acceptedPaymentListTV.getText().toString());
                intent.putExtra("selectedTradeCurrency",selectedTradeCurrency);
                startActivityForResult(intent, 980);

            }
        });

        acceptedPaymentListTV = rootView.findViewById(R.id.acceptedPaymentListTV);
        // Shown in upper case. The icon is a wallet image when the default accept type is
        // cryptocurrency, otherwise a background resource chosen by type and currency.
        acceptedPaymentListTV.setText(MarketplaceUtil.convertArrayStringToString(selectedAcceptCurrency).toUpperCase());
        ivAcceptCoinImage= rootView.findViewById(R.id.ivAcceptCoinImage);
        if (application.getMarketplaceDefaultAcceptCurrencyType().toLowerCase().equals("cryptocurrency") ){
            ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(application.getMarketplaceDefaultAcceptCurrency().toLowerCase()));
        } else {
            ivAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(application.getMarketplaceDefaultAcceptCurrencyType(),application.getMarketplaceDefaultAcceptCurrency()));
        }


    }
    private void updateCurrencyDisplay()
    {
        // Both currencies are upper-cased in place, so every later lookup and label in this
        // method, and in callers afterwards, sees upper case.
        selectedAcceptMainCurrency = selectedAcceptMainCurrency.toUpperCase();
        selectedTradeCurrency = selectedTradeCurrency.toUpperCase();
        // Pair label in accept/trade order, used for the quote, limit and fixed-price units.
        String exchangeRateCurrencyTxt = selectedAcceptMainCurrency + "/" + selectedTradeCurrency;
        String cryptoCurrency = application.getMarketplaceCurrencyName("cryptocurrencyName",selectedTradeCurrency);
        String tempselectCryptoCurrencyType = "";
        // selectedPaymentMethod becomes ESCROW only, with the picker locked, when the accept type
        // is cryptocurrency. Otherwise the picker is enabled and an ESCROW-only choice is cleared,
        // while methods the user already picked are kept.
        if (tempDefaultCurrencyType.equals("cryptocurrency") ) {
                // With a coin as accept type, the limits are labelled with that coin's name
                // capitalized, and the method list is forced to ESCROW and the picker disabled.
                // Their second labels are hidden.
                tempselectCryptoCurrencyType = General.convertFirstCharToCapital(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptMainCurrency));
                selectedPaymentMethod = MarketplaceUtil.convertStringToArrayString("ESCROW");
                updateSelectedPaymentMethodDisplayList(true);
                selectPaymentMethodLinearLayout.setEnabled(false);
                tvTransactionLimit2.setVisibility(View.INVISIBLE);
                tvMaxTransactionLimit2.setVisibility(View.INVISIBLE);
        } else {
                // Otherwise the limits are labelled with the trade coin's symbol, and the picker
                // is re-enabled.
                tempselectCryptoCurrencyType = selectedTradeCurrency.toUpperCase();
                if (Arrays.asList(selectedPaymentMethod).contains("ESCROW"))
                    selectedPaymentMethod = new String[0];
                updateSelectedPaymentMethodDisplayList(false);
                selectPaymentMethodLinearLayout.setEnabled(true);
                tvTransactionLimit2.setVisibility(View.VISIBLE);
                tvMaxTransactionLimit2.setVisibility(View.VISIBLE);
        }

        Log.d("buy fragment","crypto name display = "+tempselectCryptoCurrencyType);


        floatingRatioCurrencyTV.setText(selectedAcceptMainCurrency);
        tvTransactionLimitCurrency.setText(tempselectCryptoCurrencyType);
        txMaxTransactionLimitCurrency.setText(tempselectCryptoCurrencyType);
        tvAdvertQuotePriceCurrency.setText(exchangeRateCurrencyTxt);
        tvAdvertMinPriceCurrency.setText(exchangeRateCurrencyTxt);
        tvAdvertFixPriceCurrency.setText(exchangeRateCurrencyTxt + " >");
        String apiPriceListKey = "";
        // Both branches build the same key: the accept currency's id and the trade coin's id,
        // looked up by its name, each lower-cased and joined by an underscore. The key indexes the
        // lowest, highest and current price lists.
        if (!application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency.toUpperCase()).isEmpty()) {// c2c
            apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_" + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptoCurrency).toLowerCase();
        } else {//fiat
            apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_" + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptoCurrency).toLowerCase();
        }
        Log.i("test", "test lowestMarketPriceValue:  " + MarketplaceUtil.getMarketplaceValueFromKey(apiLowestMarketPriceList,apiPriceListKey));
        final String strHighestMarketPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiHighestMarketPriceList,apiPriceListKey);
        Log.i("test", "test highestMarketPriceValue:  " + strHighestMarketPrice);
        final String strPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList,apiPriceListKey);
        // The raw market price becomes the fixed quote, replacing the fixed-panel value on every
        // refresh.
        oriAdvertisementQuote = String.valueOf(strPrice);
        tvAdvertFixPrice.setText(oriAdvertisementQuote); // fix



        // Quote price: market price adjusted by the floating ratio percentage
        String quotePrice = BigDecimal.valueOf(!NumberUtils.isCreatable(strPrice) ? Double.valueOf(0) : etFloatingRatio.getText().toString().isEmpty() ||etFloatingRatio.getText().toString().equals("-")? Double.valueOf(strPrice) : NumberUtils.isCreatable(etFloatingRatio.getText().toString()) ? Double.valueOf(strPrice) * ((Double.valueOf(etFloatingRatio.getText().toString()) + 100) / 100) : Double.valueOf(strPrice)).setScale(c2cMode?8:2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
        // quotePrice above scales the market price by (ratio + 100) / 100. A price of 100 with
        // ratio 5 gives 105, and ratio -10 gives 90. An empty or lone-minus ratio keeps the price,
        // and a non-numeric price gives 0. The result is cut to 8 places in c2cMode, 2 otherwise.
        Log.d(TAG,"test apiPriceListKey:  " + strPrice + " => " + quotePrice);
        tvAdvertQuotePrice.setText(quotePrice);
        Log.d(TAG,"c2cMode tvAdvertQuotePrice-->"+c2cMode);
        // The highest-price line is blanked when the key is missing or the stored value is the
        // literal text null.
        if (!strHighestMarketPrice.isEmpty() && !strHighestMarketPrice.equals("null")) {
            String marketplaceHighestLowestPriceTxt = getString(R.string.marketplace_advertisement_highest_market_price, strHighestMarketPrice, exchangeRateCurrencyTxt);
            highestLowestMarketPriceTV.setText(marketplaceHighestLowestPriceTxt);
            highestLowestMarketPriceTV2.setText(marketplaceHighestLowestPriceTxt);

        } else {
            highestLowestMarketPriceTV.setText("");
            highestLowestMarketPriceTV2.setText("");
        }

            // The top info shows the trade coin, a fixed 0.1% and the expiration days from the
            // intent. It is parsed as HTML with link movement so its links can be tapped.
            String createBuySellAdsInfoTxt = getString(R.string.marketplace_when_create_advertisement_description, selectedTradeCurrency, "0.1%", apiAdvertisementExpirationDays);
            createSellBuyAdsTopInfo.setText(Html.fromHtml(createBuySellAdsInfoTxt));
            createSellBuyAdsTopInfo.setMovementMethod(LinkMovementMethod.getInstance());


        String advertisementInfoTxt = getString(R.string.marketplace_buy_advertisement_info_description, "90");
        // Default info is written only into an empty field, so text the user typed survives later
        // refreshes.
        if (etAdvertDescInfo.getText().toString().isEmpty())
            etAdvertDescInfo.setText(advertisementInfoTxt);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 980 returns picker results for both the trade coin and the accept list, 981
        // returns payment methods, and 982 triggers a reload of payment method data. Other
        // results, and any non-OK result, are ignored.
        if(requestCode==980) {
        if(resultCode==Activity.RESULT_OK) {
            String activityType=data.getStringExtra("activityType");
            ArrayList<String> selectedCurrency= (ArrayList<String>) data.getExtras().getSerializable("activityResult");

            String selectedCurrencyJoin="";
            // Each entry is swapped for its upper-cased short name when one exists, then joined
            // with ", ". Two entries a and b become "a, b" in that form.
            for(int x = 0;x<selectedCurrency.size();x++){
                String txListValue = selectedCurrency.get(x);
                if(!application.getMarketplaceCurrencyName("currenyShortName", txListValue).isEmpty())
                    txListValue = application.getMarketplaceCurrencyName("currenyShortName", txListValue).toUpperCase();

                if(!selectedCurrencyJoin.isEmpty())
                    selectedCurrencyJoin+=", "+txListValue;
                else
                    selectedCurrencyJoin=txListValue;
            }
            Log.i("test","testing: "+selectedCurrency);
            // The first accepted currency becomes the main one. A single coin switches to c2c with
            // a wallet icon. Otherwise the type resets to currency and the icon is replaced, but
            // only when leaving c2c.
            if(activityType.toLowerCase().equals("accept")){
                selectedAcceptCurrency=MarketplaceUtil.convertStringToArrayString(selectedCurrencyJoin);
                acceptedPaymentListTV.setText(selectedCurrencyJoin.toUpperCase());
                selectedAcceptMainCurrency = selectedAcceptCurrency[0];
                if(selectedAcceptCurrency.length==1 && !application.getMarketplaceCurrencyName("cryptocurrencyName",selectedAcceptCurrency[0]).isEmpty()) {// c2c
                    tempDefaultCurrencyType = "cryptocurrency";
                    c2cMode = true;
                        ivAcceptCoinImage.setBackgroundResource(0);
                        ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedAcceptCurrency[0].toLowerCase()));
                }else {
                        if(c2cMode) {
                            tempDefaultCurrencyType = "currency";
                            c2cMode = false;
                            ivAcceptCoinImage.setImageBitmap(null);
                            ivAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(tempDefaultCurrencyType, selectedAcceptCurrency[0]));
                        }
                }



            } else { // Trade
                // trade currency equals the accept currency: switch accept currency to another listed cryptocurrency
                if(selectedCurrencyJoin.toUpperCase().equals(selectedAcceptCurrency[0].toUpperCase())){
                    selectedPaymentMethod = MarketplaceUtil.convertStringToArrayString(application.getMarketplaceDefaultAcceptCurrency());
                    // Walks marketplaceCryptoCurrencyList from index 0 and stops at the first
                    // symbol that differs from the chosen trade coin. With [BTC, ETH] and BTC
                    // chosen, z=0 matches and loops again, and z=1 sets ETH. If the list runs out,
                    // the loop breaks keeping the last symbol it set, or none if the list is
                    // empty.
                    int z = -1;
                    do {
                        z++;
                        if(z >= application.marketplaceCryptoCurrencyList.size())
                            break;
                        selectedAcceptCurrency = MarketplaceUtil.convertStringToArrayString(application.marketplaceCryptoCurrencyList.get(z).getSymbol().toUpperCase());
                        acceptedPaymentListTV.setText(application.marketplaceCryptoCurrencyList.get(z).getSymbol().toUpperCase());
                        ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(application.marketplaceCryptoCurrencyList.get(z).getSymbol()));

                    } while(application.marketplaceCryptoCurrencyList.get(z).getSymbol().toUpperCase().equals(selectedCurrencyJoin.toUpperCase()));

                    selectedAcceptMainCurrency = selectedAcceptCurrency[0];
                    // The accept side is now a coin, so the refresh below locks payment to ESCROW.
                    tempDefaultCurrencyType = "cryptocurrency";
                }

                // The joined string is stored as the trade currency, so the trade picker is
                // expected to return a single currency.
                selectedTradeCurrency = selectedCurrencyJoin;
                tvAdvertCryptocurrencyType.setText(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedCurrencyJoin));
                ivAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedCurrencyJoin));
            }
            // Refreshes labels, prices and payment tiles after either kind of picker result.
            updateCurrencyDisplay();
        }
        }
        else if (requestCode == 981) {
            if(resultCode==Activity.RESULT_OK) {
                // A missing selection keeps the current methods. A returned list is redrawn in
                // non-escrow form.
                if (data.getExtras().getSerializable("selectedPaymentMethod") != null) {
                    ArrayList<String> selectedListString = (ArrayList<String>) data.getExtras().getSerializable("selectedPaymentMethod");
                    selectedPaymentMethod = selectedListString.toArray(new String[selectedListString.size()]);
                    updateSelectedPaymentMethodDisplayList(false);
                }
            }
        } else if (requestCode == 982) {
            if(resultCode==Activity.RESULT_OK) {
                // Requests advertisement detail for the default accept and crypto currencies. The
                // last argument names the reloadPaymentMethod action this fragment's receiver
                // handles.
                String fiatCurrency = application.getMarketplaceDefaultAcceptCurrency();
                MarketplaceUtil.callGetPlaceAdvertisementDetailAPI("Buy", fiatCurrency, application.getMarketplaceCurrencyName("currencyCurrencyId",application.getMarketplaceDefaultCryptoCurrency()), context ,"reloadPaymentMethod");

            }
        }

    }

    /**
     * Shows the accepted currencies in a dialog list. Picking one only logs it and closes the
     * dialog, leaving every selection unchanged.
     */
    protected void addDailog(){
        View confirmDialog = LayoutInflater.from(getContext()).inflate(R.layout.layout_coin_alertdialog, null);
        ListView lv = confirmDialog.findViewById(R.id.list_view);
        // Adapter binding the accepted currencies to the currencyTV of each row
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.coin_item_dialog, R.id.currencyTV, selectedAcceptCurrency) {
        };
        lv.setAdapter(adapter);

        AlertDialog confirmationDialog = new AlertDialog.Builder(getContext())
                .setTitle("Select")
                .setView(confirmDialog)
                .setNegativeButton("Cancel", null).create();
        confirmationDialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("test", "selected item is: " + selectedAcceptCurrency[position]);
                confirmationDialog.dismiss();
            }
        });
    }


    /**
     * Hides the soft keyboard using the window of buySellAdsLinearLayout. It needs getActivity()
     * and that view to be available.
     */
    public void hideKeyboard(){
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(
                buySellAdsLinearLayout.getWindowToken(), 0);
    }
    private void setupBroadcastReceiver() {
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The integer comparison is a quick pre-check and the equals call decides.
                // marketplaceHideKeyboard maps to 0, reloadPaymentMethod to 1, and anything else
                // to -1, which does nothing.
                int actionIndex = -1;
                int hashCode = action.hashCode();
                if (hashCode != -1174757010) {
                    if (hashCode == 1856510260 && action.equals("marketplaceHideKeyboard")) {
                        actionIndex = 0;
                    }
                } else if (action.equals("reloadPaymentMethod")) {
                    actionIndex = 1;
                }
                if (actionIndex == 0) {
                        hideKeyboard();
                } else if (actionIndex == 1) {
                    // Stores the refreshed payment-method JSON used by getPaymentMethodID and the
                    // payment picker, then closes the loading dialog.
                    apiPaymentMethod = intent.getStringExtra("apiPaymentMethod");
                    MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                }
            }
        };
        // Only these two actions reach the receiver, matching the two cases handled above.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceHideKeyboard");
        intentFilter.addAction("reloadPaymentMethod");
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, intentFilter);
    }
    /**
     * Lists selectedAcceptCurrency. The chosen entry becomes the currency prices are quoted in,
     * and the display is rebuilt. Cancel or tapping outside changes nothing.
     */
    private void promptMainCurrencySelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCancelable(true).setTitle("Select")
                .setItems(selectedAcceptCurrency, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedAcceptMainCurrency = selectedAcceptCurrency[which];

                        updateCurrencyDisplay();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.all_dialog_cancel), null);
        builder.create().show();
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message in a dialog and
     * returning false. The caller's extra parameter picks between the sell and buy wording and
     * comparisons.
     */
    private boolean inputChecking(String alertMsgIndicator) {
        // In fixed pricing the only pricing-stage check is that at least one payment method is
        // chosen.
        if (advertisementSwitch.isChecked()) {//fix price
            if (selectedPaymentMethod.length==0) {
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_payment_method_empty));
                return false;
            }

        } else { //floating price
                if(selectedPaymentMethod.length==0){
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_payment_method_empty));
                    return false;
                }
            // For the "buy" indicator, an empty limit price shows the maximum-price message, and
            // the adjusted quote must be strictly below the limit. A quote of 105 with a limit of
            // 110 passes; a limit of 105 or less fails.
            if(tvAdvertMinPrice.getText().toString().isEmpty()){
                if(alertMsgIndicator.equals("sell"))
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_price_empty));
                else
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_price_empty));
                return false;
            } else if (alertMsgIndicator.equals("sell")) {
                if(Double.valueOf(tvAdvertMinPrice.getText().toString())>=Double.valueOf(tvAdvertQuotePrice.getText().toString())){
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_price_less_than_ads_price));
                return false;
               }
            } else {
                if(Double.valueOf(tvAdvertQuotePrice.getText().toString())>=Double.valueOf(tvAdvertMinPrice.getText().toString())){
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_price_less_than_ads_price));
                    return false;
                }
            }

        }
        // A limit passes this step if either NumberUtils parser accepts its text, so an empty
        // field fails here.
        if (!NumberUtils.isParsable(tvTransactionLimit.getText().toString()) && !NumberUtils.isCreatable(tvTransactionLimit.getText().toString())) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_transaction_limit_empty));
            return false;
        }
        if (!NumberUtils.isParsable(tvMaxTransactionLimit.getText().toString()) && !NumberUtils.isCreatable(tvMaxTransactionLimit.getText().toString())) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_transaction_limit_empty));
            return false;
        }
        if (etAdvertDescInfo.getText().toString().trim().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_info_empty));
            return false;
        }
        if (etRemarksDesc.getText().toString().trim().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_remarks_empty));
            return false;
        }
        if (tvProcessingOrders.getText().toString().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_processing_order_empty));
            return false;
        }
        // A minimum above the maximum is rejected, while equal limits pass.
        if (Double.valueOf(tvTransactionLimit.getText().toString()) > Double.valueOf(tvMaxTransactionLimit.getText().toString())) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_larger_than_max));
            return false;
        }


        String apiPriceListKey = "";

        // Minimum transaction limit is the equivalent of 5 USD
        Double dollar = 0.0;
        String minValueInCurrency = "0";
        // When the main accept currency is a coin, the minimum is measured in it; otherwise in the
        // trade coin. The rate under usd2_<id> converts: a rate of 25000 gives 5 / 25000 = 0.0002
        // after an 8-place cut. A missing, non-numeric or non-positive rate leaves the minimum at
        // 0, so any limit passes.
        if (!application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptMainCurrency).isEmpty()) {
            apiPriceListKey = "usd2_" + application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency);
            String strPriceListValue = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, apiPriceListKey);
            if (NumberUtils.isCreatable(strPriceListValue))
                if (Double.parseDouble(strPriceListValue) > 0) {
                    dollar = 5 / Double.valueOf(strPriceListValue);
                    minValueInCurrency = BigDecimal.valueOf(Double.valueOf(dollar)).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                }
            if (NumberUtils.isCreatable(tvTransactionLimit.getText().toString()) && NumberUtils.isCreatable(minValueInCurrency))
                if (Double.valueOf(tvTransactionLimit.getText().toString()) < Double.valueOf(minValueInCurrency)) {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_ads_limit, minValueInCurrency, selectedAcceptMainCurrency));
                    return false;
                }
        } else {
            // Same conversion keyed by the trade coin's id, with the message naming the trade
            // currency.
            apiPriceListKey = "usd2_" + application.getMarketplaceCurrencyName("currencyCurrencyId", selectedTradeCurrency);
            String strPriceListValue = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, apiPriceListKey);
            if (NumberUtils.isCreatable(strPriceListValue))
                if (Double.parseDouble(strPriceListValue) > 0) {
                    dollar = 5 / Double.valueOf(strPriceListValue);
                    minValueInCurrency = BigDecimal.valueOf(Double.valueOf(dollar)).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                }
            if (NumberUtils.isCreatable(tvTransactionLimit.getText().toString()) && NumberUtils.isCreatable(minValueInCurrency))
                if (Double.valueOf(tvTransactionLimit.getText().toString()) < Double.valueOf(minValueInCurrency)) {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_ads_limit, minValueInCurrency, selectedTradeCurrency));
                    return false;
                }
        }

        return true;
    }
    /**
     * Shows a message with the app name as title. It can't be dismissed by back or tapping
     * outside; only OK closes it, and OK does nothing more.
     */
    private void promptAlertDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(text)
                .setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), null);
        builder.create().show();

    }

    /**
     * Collects the id of each apiPaymentMethod entry whose upper-cased payment_method_name is in
     * selectedPaymentMethod, in API order. Chosen names absent from the API list are dropped. On a
     * parse or lookup error the ids gathered so far are returned.
     */
    private ArrayList<String> getPaymentMethodID() {
        ArrayList<String> selectedPaymentMethodList = new ArrayList<String>(Arrays.asList(selectedPaymentMethod));
        ArrayList<String> newSelectedPaymentMethod = new ArrayList<String>();
        try {
            JSONArray apiJsonArray=new JSONArray(apiPaymentMethod);

            ArrayList<String> advertisementCurrencyArr = new ArrayList<>();
            for(int x = 0;x<apiJsonArray.length();x++){
                JSONObject apiJsonObject= new JSONObject(apiJsonArray.get(x).toString());
                String paymentMethodName=apiJsonObject.getString("payment_method_name");
                String paymentMethodID=apiJsonObject.getString("id");
                if(selectedPaymentMethodList.contains(paymentMethodName.toUpperCase()))
                    newSelectedPaymentMethod.add(paymentMethodID);
            }

        } catch (Exception e) {
            Log.i("test", e.getLocalizedMessage());
        }

        return newSelectedPaymentMethod;
    }

}
