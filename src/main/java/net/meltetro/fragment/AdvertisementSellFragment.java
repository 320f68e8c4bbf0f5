/*
 * Builds the sell-advertisement form of the marketplace. The user picks the coin to trade and the
 * currencies to accept, chooses a fixed or floating price, enters transaction limits, payment
 * methods and texts, and the form checks all of it before handing it to the confirmation screen.
 * Market data arrives as strings on the host activity's intent and is read once in onCreate.
 * onCreateView binds every view and then calls updateCurrencyDisplay, the one routine that
 * recomputes quotes, labels and converted limits from the selection fields. Picker screens report
 * back through onActivityResult, which changes those fields and calls updateCurrencyDisplay again,
 * so every view it touches must be bound before the first call.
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

/**
 * The host must be a CreateAdvertisementActivity, since onAttach casts to it. Local broadcasts
 * register in onCreate and unregister in onDestroy, so the receiver lives as long as the fragment.
 */
public class AdvertisementSellFragment extends Fragment {

    private CreateAdvertisementActivity parentActivity;
    /**
     * Static and never reassigned here, so the c2c worthiness branch in the confirm handler always
     * sees "Sell".
     */
    private static String tradeType = "Sell";
    private XunApplication application;
    private Context context, parentContext;

    private TextView tradeTypeTV, advertisementPriceQuoteTV, acceptedPaymentListTV, minimumMaximumPriceTV, highestLowestMarketPriceTV,
            highestLowestMarketPriceTV2, tvFloatingPriceSetting, tvFloatingPriceSettingDesc, buySellFixPriceTV, createSellBuyAdsTopInfo,
            floatingRatioCurrencyTV, tvProcessingOrders, tvTransactionLimitCurrency, txMaxTransactionLimitCurrency,
            tvAdvertQuotePriceCurrency, tvAdvertFixPriceCurrency, tvAdvertMinPriceCurrency, tvAdvertCryptocurrencyType,
            tvAdvertFixPrice, tvAdvertMinPrice, tvAdvertQuotePrice, tvTransactionLimit2,tvMaxTransactionLimit2;

    private EmojiTextView tradingFeeDescTV;
    private EditText etAdvertDescInfo, etRemarksDesc, etFloatingRatio, tvTransactionLimit, tvMaxTransactionLimit;

    /**
     * selectedAcceptCurrency holds every accepted currency symbol; promptMainCurrencySelection and
     * the picker result draw selectedAcceptMainCurrency from it. selectedPaymentMethod holds
     * upper-case method names, or the single entry "ESCROW" in cryptocurrency-accept mode.
     */
    private String[] selectedAcceptCurrency, selectedPaymentMethod;
    /**
     * oriAdvertisementQuote is the unadjusted market price found by the last updateCurrencyDisplay
     * call. tempDefaultCurrencyType ("cryptocurrency" or "currency") decides which branch
     * updateCurrencyDisplay takes.
     */
    private String oriAdvertisementQuote, selectedTradeCurrency, selectedAcceptMainCurrency, tempDefaultCurrencyType;
    /**
     * When true, the main accepted currency is itself a cryptocurrency. Typed limits and computed
     * quotes then keep 8 decimals instead of 2, and the confirm step computes a c2c worthiness
     * value.
     */
    private boolean c2cMode = false;
    private ImageView ivAcceptCoinImage, ivAdvertCoinImage;

    private SwitchCompat advertisementSwitch, tradingFeeSwitch;
    private Dialog loadingDialog;
    private SeekBar sbFloatingRatio;
    private LinearLayout buySellAdsLinearLayout, selectPaymentMethodLinearLayout, llFixPrice, llFloatingRatio,
            llAdvertCryptocurrency, acceptedLinearLayout;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Raw strings passed in by the host activity. The *List ones are key/value collections read
     * through MarketplaceUtil.getMarketplaceValueFromKey with keys of the form
     * "<acceptId>_<tradeId>". apiPaymentMethod is a JSON array parsed by getPaymentMethodID.
     */
    String apiCryptoCurrency = "", apiMinAdvertisementCurrency = "", apiLowestMarketPriceList = "", apiLowestMarketPrice = "",
            apiCryptoCurrencyRates = "", apiMinAdvertisementCryptoCurrency = "", apiHighestMarketPrice = "", apiPriceList = "",
            apiPrice = "", apiExchangeRates = "", apiHighestMarketPriceList = "", apiCurrency = "", apiPaymentMethod = "",
            apiAdvertisementExpirationDays = "", apiTradingFee = "";
    /**
     * Fee strings derived in readIntent: the default rate, the reduced rate used when the trading
     * fee switch is on, their difference, and that difference shown as a percentage.
     */
    String originalTradingFee = "", theNuxTradingFee = "", discountTradingFee = "", discountTradingFeePercent = "";

    @Override
    public void onAttach(Context context) {
        // getActivity() is already set when onAttach runs, so the cast sees the host. A different
        // host class would throw ClassCastException here.
        parentActivity = (CreateAdvertisementActivity) getActivity();
        parentContext = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("RemoveFiat", "oncreate start");
        application = (XunApplication) getActivity().getApplication();
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        loadingDialog = MarketplaceUtil.setupLoadingDialog(getActivity());
        selectedTradeCurrency = application.getMarketplaceDefaultCryptoCurrency();
        selectedAcceptCurrency = MarketplaceUtil.convertStringToArrayString(application.getMarketplaceDefaultAcceptCurrency());
        selectedAcceptMainCurrency = application.getMarketplaceDefaultAcceptCurrency();
        selectedPaymentMethod = new String[0];
        tempDefaultCurrencyType = application.getMarketplaceDefaultAcceptCurrencyType();
        // c2cMode starts true only when the default accepted currency resolves to a non-empty
        // cryptocurrency name. onActivityResult can flip it later.
        c2cMode = !application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptMainCurrency).equals("");

        // readIntent must run before onCreateView, because setupTradingFee formats
        // discountTradingFeePercent and updateCurrencyDisplay reads the price lists.
        readIntent();
        setupBroadcastReceiver();
        Log.d("RemoveFiat", "oncreate end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver, called from onCreate. Without it
        // the local manager would keep a reference to this destroyed fragment.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("RemoveFiat", "sellfragment oncreateview start");

        View rootView = inflater.inflate(R.layout.fragment_sell_advertisement, container, false);

        // The order matters. Each setup method binds the views that updateCurrencyDisplay writes
        // to, and that method dereferences them unguarded.
        floatingFixPriceExchange(rootView);
        btnAdvertConfirmation(rootView);
        changingFloatingRatioValue(rootView);
        setupTransactMethod(rootView);
        setupAcceptedMethod(rootView);

        setupTopSellBuyAdsInfo(rootView);
        // The fee text is built once here from the percentage computed in readIntent. Later
        // refreshes do not change it.
        setupTradingFee(rootView);
        setupBottomInfo(rootView);
        setupBottomRemarks(rootView);
        setupBuySellFixPrice(rootView);
        setupHighestLowestMarketPrice(rootView);
        setupPaymentMethod(rootView);
        setupTradingFeeSwitch(rootView);

        // First fill of prices, currency labels and payment tiles, from the defaults chosen in
        // onCreate.
        updateCurrencyDisplay();
        // Bound last but still needed before any "marketplaceHideKeyboard" broadcast, because
        // hideKeyboard takes its window token.
        buySellAdsLinearLayout = rootView.findViewById(R.id.buySellAdsLinearLayout);

        Log.d("RemoveFiat", "sellfragment oncreateview end");

        return rootView;
    }

    private void readIntent() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            apiCryptoCurrency = intent.getStringExtra("apiCryptoCurrency");
            apiMinAdvertisementCurrency = intent.getStringExtra("apiMinAdvertisementCurrency");
            apiLowestMarketPriceList = intent.getStringExtra("apiLowestMarketPriceList");
            apiLowestMarketPrice = intent.getStringExtra("apiLowestMarketPrice");
            apiCryptoCurrencyRates = intent.getStringExtra("apiCryptoCurrencyRates");
            apiMinAdvertisementCryptoCurrency = intent.getStringExtra("apiMinAdvertisementCryptoCurrency");
            apiHighestMarketPrice = intent.getStringExtra("apiHighestMarketPrice");
            apiPriceList = intent.getStringExtra("apiPriceList");
            apiPrice = intent.getStringExtra("apiPrice");
            apiExchangeRates = intent.getStringExtra("apiExchangeRates");
            apiHighestMarketPriceList = intent.getStringExtra("apiHighestMarketPriceList");
            apiCurrency = intent.getStringExtra("apiCurrency");
            apiPaymentMethod = intent.getStringExtra("apiPaymentMethod");
            apiAdvertisementExpirationDays = intent.getStringExtra("apiAdvertisementExpirationDays");
            apiTradingFee = intent.getStringExtra("apiTradingFee");
            // "default" gives the normal fee rate and "thenuxcoin" the reduced one. Both are
            // parsed as doubles on the next line, so either lookup must return a number.
            originalTradingFee = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee, "default");
            theNuxTradingFee = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee, "thenuxcoin");
            // The discount is the default rate minus the reduced rate, both taken as fractions.
            discountTradingFee = String.valueOf(Double.valueOf(originalTradingFee) - Double.valueOf(theNuxTradingFee));
            // Converts the fractional discount to a percent truncated to 2 decimals without
            // trailing zeros. For example, default 0.5 and reduced 0.25 give a difference of 0.25,
            // which becomes 25.0 and then "25".
            discountTradingFeePercent = String.valueOf(BigDecimal.valueOf(Double.valueOf(Double.valueOf(discountTradingFee) * 100))
                    .setScale(2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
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
        txMaxTransactionLimitCurrency = rootView.findViewById(R.id.txMaxTransactionLimitCurrency);

        selectPaymentMethodLinearLayout = rootView.findViewById(R.id.selectPaymentMethodLinearLayout);
        // Opens the payment-method chooser with the current selection and the raw method JSON. The
        // answer comes back under request code 991.
        selectPaymentMethodLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MarketplaceCreateAdvertisementSelectPaymentMethod.class);
                Bundle bundle_2 = new Bundle();
                bundle_2.putSerializable("selectedPaymentMethod", selectedPaymentMethod);
                intent.putExtras(bundle_2);
                intent.putExtra("apiPaymentMethod", apiPaymentMethod);
                startActivityForResult(intent, 991);
            }
        });

        tvTransactionLimit2 = rootView.findViewById(R.id.tvTransactionLimit2);
        tvTransactionLimit = rootView.findViewById(R.id.tvTransactionLimit);
        tvTransactionLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing", "checking... before1 = " + charSequence+"|"+i+"|"+i1+"|"+i2);
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing", "checking... change1 = " + charSequence+"|"+i+"|"+i1+"|"+i2);
                // The trimming runs only while the user is typing in this field. Programmatic
                // setText from elsewhere is left alone.
                if (tvTransactionLimit.isFocused()) {
                    // limit the number of decimal places that can be typed
                    if(charSequence.toString().split("\\.").length == 2){
                        // Allows 2 decimals for fiat limits and 8 when the accepted currency is a
                        // cryptocurrency.
                        int max = 2;
                        if(c2cMode){
                            max = 8;
                        }
                        if(charSequence.toString().split("\\.")[1].length() > max){
                            // Truncates rather than rounds. With max 2, "1.239" becomes 1.23.
                            // setText re-enters this watcher, but the shorter text no longer
                            // exceeds max, so it stops.
                            tvTransactionLimit.setText(BigDecimal.valueOf(Double.valueOf(charSequence.toString())).setScale(max, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
                            // setText moves the cursor to the start, so it is put back at the end
                            // to keep typing natural.
                            tvTransactionLimit.setSelection(tvTransactionLimit.getText().length());
                        }
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("testing", "checking... after1 = " + editable.toString());
                // Every edit, typed or programmatic, refreshes the converted amount shown under
                // the field.
                calculateMinTransactionValue();
            }
        });

        tvMaxTransactionLimit2 = rootView.findViewById(R.id.tvMaxTransactionLimit2);
        tvMaxTransactionLimit = rootView.findViewById(R.id.tvMaxTransactionLimit);
        tvMaxTransactionLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing", "checking... before1 = " + charSequence+"|"+i+"|"+i1+"|"+i2);
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.i("testing", "checking... change1 = " + charSequence+"|"+i+"|"+i1+"|"+i2);
                // Same focus-guarded decimal limit as the minimum limit field: 2 places in fiat
                // mode, 8 in c2c mode.
                if (tvMaxTransactionLimit.isFocused()) {
                    // limit the number of decimal places that can be typed
                    if(charSequence.toString().split("\\.").length == 2){
                        int max = 2;
                        if(c2cMode){
                            max = 8;
                        }
                        if(charSequence.toString().split("\\.")[1].length() > max){
                            // ROUND_DOWN truncation, e.g. "5.123" with max 2 becomes "5.12". The
                            // cursor is then moved back to the end.
                            tvMaxTransactionLimit.setText(BigDecimal.valueOf(Double.valueOf(charSequence.toString())).setScale(max, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
                            tvMaxTransactionLimit.setSelection(tvMaxTransactionLimit.getText().length());
                        }
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("testing", "checking... after1 = " + editable.toString());
                // Keeps tvMaxTransactionLimit2 in step with each change to the maximum limit.
                calculateMaxTransactionValue();
            }
        });

    }

    /**
     * Converts the typed minimum limit from the accepted currency into the trade currency by
     * dividing by the pair price. Its twin below does the same for the maximum.
     */
    private void calculateMinTransactionValue() {

        String input = tvTransactionLimit.getText().toString();
        String cryptocurrency = application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency);
        String currency = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency.toUpperCase());
        String pricePairsTemp = "";

        if (!currency.isEmpty()) {
            // Price key is the lower-cased currency id of the accepted currency, "_", then the
            // lower-cased id of the trade coin's cryptocurrency name, as updateCurrencyDisplay
            // also builds it.
            pricePairsTemp = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptocurrency).toLowerCase();
        } else {
            pricePairsTemp = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptocurrency).toLowerCase();
        }
        // An unknown pair gives the empty string, which the check below turns into the "0.00"
        // fallback.
        String price = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, pricePairsTemp);

        // Input must be non-empty and numeric, and the price non-empty and above zero, so the
        // division never divides by zero.
        if(!input.isEmpty() && !price.isEmpty() && Double.valueOf(price) > 0 && NumberUtils.isCreatable(input)){
            Double result = Double.valueOf(input) / Double.valueOf(price);
            // Truncates to 8 decimals. For example, input 50 with price 20 gives 2.5, shown as
            // "2.5 " plus the trade symbol.
            String resultTotals = BigDecimal.valueOf(Double.valueOf(result)).setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
            tvTransactionLimit2.setText(resultTotals+" "+selectedTradeCurrency);
        } else {
            // Shown for empty or non-numeric input, and when no usable price exists for the pair.
            tvTransactionLimit2.setText("0.00 "+selectedTradeCurrency);
        }

    }

    private void calculateMaxTransactionValue() {

        String input = tvMaxTransactionLimit.getText().toString();
        String cryptocurrency = application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency);
        String currency = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency.toUpperCase());
        String pricePairsTemp = "";

        if (!currency.isEmpty()) {
            pricePairsTemp = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptocurrency).toLowerCase();
        } else {
            pricePairsTemp = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", cryptocurrency).toLowerCase();
        }
        String price = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, pricePairsTemp);

        if(!input.isEmpty() && !price.isEmpty() && Double.valueOf(price) > 0 && NumberUtils.isCreatable(input)){
            Double result = Double.valueOf(input) / Double.valueOf(price);
            String resultTotals = BigDecimal.valueOf(Double.valueOf(result)).setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
            tvMaxTransactionLimit2.setText(resultTotals+" "+selectedTradeCurrency);
        } else {
            tvMaxTransactionLimit2.setText("0.00 "+selectedTradeCurrency);
        }

    }

    /**
     * Rebuilds the tile row from scratch on each call, one bordered tile per selected method. The
     * flag picks the "escrow" or "bank" icon variant for each name.
     */
    private void updateSelectedPaymentMethodDisplayList(boolean isSpecialPaymentMethodDisplayed) {
        Log.d("sellfragment", "update payment method display");

        // Clearing first keeps repeated refreshes from stacking duplicate tiles.
        selectPaymentMethodLinearLayout.removeAllViews();

        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Resources come from the host activity, so nothing is drawn while the fragment is
        // detached. The row is then left empty after the clear above.
        if (isAdded()) {
            int width = parentContext.getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_width);
            int height = application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_height);

            int marginLeft = application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_left);
            int marginTop = application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_top);
            int marginRight = application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_right);
            int marginBottom = application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_bottom);

            LinearLayout.LayoutParams parameterLL = new LinearLayout.LayoutParams(width, height);
            parameterLL.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            for (int i = 0; i < selectedPaymentMethod.length; i++) {

                String paymentMethodStringValue = selectedPaymentMethod[i];

                ImageView ivv = new ImageView(context);
                // The escrow variant is used only when updateCurrencyDisplay is in
                // cryptocurrency-accept mode. onActivityResult for code 991 always asks for the
                // bank variant.
                if (isSpecialPaymentMethodDisplayed) {
                    ivv.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethodStringValue, "escrow"));
                } else {
                    ivv.setImageResource(MarketplaceUtil.getDrawableImage(paymentMethodStringValue, "bank"));
                }
                ivv.setCropToPadding(true);
                ivv.setLayoutParams(parameter);
                LinearLayout ll = new LinearLayout(context);
                ll.setLayoutParams(parameterLL);
                ll.setBackground(application.getCurrentActivity().getResources().getDrawable(R.drawable.border_yes));
                ll.setGravity(Gravity.CENTER);
                ll.addView(ivv);
                selectPaymentMethodLinearLayout.addView(ll);
            }

            // In fiat mode a trailing tile with the create_business image is appended after the
            // chosen methods, so the row shows it even when nothing is selected.
            if (!isSpecialPaymentMethodDisplayed) {
                ImageView ivv = new ImageView(context);
                ivv.setImageResource(R.drawable.create_business);
                ivv.setCropToPadding(true);
                ivv.setLayoutParams(parameter);
                LinearLayout ll = new LinearLayout(context);
                ll.setLayoutParams(parameterLL);
                ll.setBackground(application.getCurrentActivity().getResources().getDrawable(R.drawable.border_yes));
                ll.setGravity(Gravity.CENTER);
                ll.addView(ivv);
                selectPaymentMethodLinearLayout.addView(ll);
            }
        }
    }

    private void setupBuySellFixPrice(View rootView) {
        String buySellFixPriceMessage = getString(R.string.marketplace_advertisement_buy_sell_at_fix_price,
                StringUtils.capitalize(getString(R.string.sell)));
        buySellFixPriceTV = rootView.findViewById(R.id.buySellFixPriceTV);
        buySellFixPriceTV.setText(buySellFixPriceMessage);
    }

    private void setupTradingFee(View rootView) {
        // discountTradingFeePercent gets a literal "%" appended, e.g. "25" becomes "25%".
        String tradingFeeDesc = getString(R.string.marketplace_advertisement_trading_fee_description, discountTradingFeePercent + "%");
        tradingFeeDescTV = rootView.findViewById(R.id.tradingFeeDescTV);
        tradingFeeDescTV.setText(tradingFeeDesc);
    }

    private void setupTopSellBuyAdsInfo(View rootView) {
        createSellBuyAdsTopInfo = rootView.findViewById(R.id.createSellBuyAdsTopInfo);
    }

    private void setupBottomInfo(View rootView) {
        etAdvertDescInfo = rootView.findViewById(R.id.etAdvertDescInfo);
    }


    private void setupBottomRemarks(View rootView) {
        etRemarksDesc = rootView.findViewById(R.id.etRemarksDesc);
        // Pre-filled with the default sell remarks, so the non-empty remarks check in
        // inputChecking passes unless the user clears it.
        etRemarksDesc.setText(getString(R.string.marketplace_sell_remarks_description));
    }

    private void btnAdvertConfirmation(View rootView) {
        Button btnConfirmation = rootView.findViewById(R.id.btnToConfirmation);
        btnConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent unless every check passes. inputChecking has already shown the
                // reason for a failure.
                if (inputChecking("sell")) {
                    Intent intent = new Intent(getActivity(), CreateAdvertisementConfirmationActivity.class);

                    String info = etRemarksDesc.getText().toString();

                    // Switch checked means fixed price: only the fixed quote is sent. Otherwise
                    // the ratio, minimum price and computed floating quote go together.
                    if (advertisementSwitch.isChecked()) {
                        intent.putExtra("tradeMode", "fix");
                        intent.putExtra("yourAdvertisementQuote", tvAdvertFixPrice.getText().toString().trim());
                    } else {
                        intent.putExtra("tradeMode", "float");
                        intent.putExtra("floatingRatio", etFloatingRatio.getText().toString().trim());
                        intent.putExtra("minimumPrice", tvAdvertMinPrice.getText().toString().trim());
                        intent.putExtra("yourAdvertisementQuote", tvAdvertQuotePrice.getText().toString().trim());
                    }

                    String escrowPageC2CWorthy = "";

                    // Only in c2c mode is the maximum limit turned into a value in the accepted
                    // currency, and the confirmation screen gets it as escrowPageC2CWorthy.
                    if (tradeType.equals("Sell") && c2cMode) {

                        String apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                                + application.getMarketplaceCurrencyName("currencyCurrencyId", selectedTradeCurrency).toLowerCase();
                        String customerBankSelectedStableCoinPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, apiPriceListKey);

                        // The maximum limit times the pair price, truncated to 8 decimals since
                        // c2cMode is true here. For example, max 10 at price 2.5 gives "25".
                        escrowPageC2CWorthy = BigDecimal.valueOf(Double.valueOf(tvMaxTransactionLimit.getText().toString().trim()) * Double.valueOf(customerBankSelectedStableCoinPrice))
                                .setScale(c2cMode ? 8 : 2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();

                    }
                    Log.d("sellfragment", "selectedPaymentMethod = " + selectedPaymentMethod);

                    intent.putExtra("oriAdvertisementQuote", oriAdvertisementQuote);
                    Bundle bundle_2 = new Bundle();
                    bundle_2.putSerializable("multiCurrencies", selectedAcceptCurrency);
                    bundle_2.putSerializable("selectedPaymentMethodArray", selectedPaymentMethod);
                    // Ids of the selected methods, looked up in apiPaymentMethod. Unmatched names
                    // add nothing.
                    bundle_2.putSerializable("paymentID", getPaymentMethodID());
                    bundle_2.putSerializable("priceToPriceConversionList", apiPriceList);
                    intent.putExtras(bundle_2);
                    intent.putExtra("c2cMode", c2cMode);
                    intent.putExtra("tradeType", "Sell");
                    intent.putExtra("cryptocurrency", application.getMarketplaceCurrencyName("currencyCurrencyId", selectedTradeCurrency));
                    intent.putExtra("currency", selectedAcceptMainCurrency);
                    intent.putExtra("cryptocurrencyUnit", selectedTradeCurrency);
                    intent.putExtra("minimumPurchase", tvTransactionLimit.getText().toString().trim());
                    intent.putExtra("maximumPurchase", tvMaxTransactionLimit.getText().toString().trim());
                    intent.putExtra("maximumProcessingOrders", tvProcessingOrders.getText().toString().trim());
                    intent.putExtra("escrowPageC2CWorthy", escrowPageC2CWorthy);
                    intent.putExtra("info", etAdvertDescInfo.getText().toString().trim());
                    intent.putExtra("remarks", etRemarksDesc.getText().toString().trim());
                    intent.putExtra("apiPriceList", apiPriceList);
                    // The switch decides which of the two rates read in readIntent goes out as
                    // tradingFeeRate.
                    if (tradingFeeSwitch.isChecked()) {
                        intent.putExtra("theNuxTradingFeeSwitch", true);
                        intent.putExtra("tradingFeeRate", theNuxTradingFee);
                    } else {
                        intent.putExtra("theNuxTradingFeeSwitch", false);
                        intent.putExtra("tradingFeeRate", originalTradingFee);
                    }
                    Log.i("test", "123");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Binds the price views and wires the fixed/floating toggle. The toggle listener fires only on
     * changes, so the starting visibility of the two price blocks is whatever the layout inflates
     * with.
     */
    private void floatingFixPriceExchange(View rootView) {
        floatingRatioCurrencyTV = rootView.findViewById(R.id.floatingRatioCurrencyTV);

        tvAdvertQuotePriceCurrency = rootView.findViewById(R.id.tvAdvertQuotePriceCurrency);
        tvAdvertQuotePrice = rootView.findViewById(R.id.tvAdvertQuotePrice);
        tvAdvertMinPrice = rootView.findViewById(R.id.tvAdvertMinPrice);
        tvAdvertMinPriceCurrency = rootView.findViewById(R.id.tvAdvertMinPriceCurrency);
        tvAdvertFixPriceCurrency = rootView.findViewById(R.id.tvAdvertFixPriceCurrency);

        // Tapping the fixed-price currency label lets the user choose the main currency among
        // those already accepted.
        tvAdvertFixPriceCurrency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promptMainCurrencySelection();
            }
        });

        tvAdvertFixPrice = rootView.findViewById(R.id.tvAdvertFixPrice);

        llFloatingRatio = rootView.findViewById(R.id.llFloatingRatio);
        llFixPrice = rootView.findViewById(R.id.llFixPrice);

        advertisementPriceQuoteTV = rootView.findViewById(R.id.advertisementPriceQuoteTV);
        advertisementPriceQuoteTV.setText(getString(R.string.marketplace_advertisement_fix_price));

        minimumMaximumPriceTV = rootView.findViewById(R.id.minimumMaximumPriceTV);
        minimumMaximumPriceTV.setText(getString(R.string.marketplace_advertisement_minimum_price));

        tvFloatingPriceSetting = rootView.findViewById(R.id.tvFixedFloatingPriceSetting);
        tvFloatingPriceSettingDesc = rootView.findViewById(R.id.tvFixedFloatingPriceSettingDesc);

        advertisementSwitch = rootView.findViewById(R.id.advertisementSwitch);
        // Swaps the heading texts and shows either the floating-ratio block or the fixed-price
        // block, never both.
        advertisementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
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

    /**
     * Keeps the ratio text field and the seek bar in sync over -70..70 percent in 0.01 steps. The
     * seek bar's 0..14000 progress maps to (progress / 100) - 70.
     */
    private void changingFloatingRatioValue(View rootView) {
        tvProcessingOrders = rootView.findViewById(R.id.tvProcessingOrders);

        final DecimalFormat decimal = new DecimalFormat("0.00");

        etFloatingRatio = rootView.findViewById(R.id.etFloatingRatio);
        // Starts at 0.0, matching the seek bar's midpoint of 7000 set below.
        etFloatingRatio.setText("0.0");

        etFloatingRatio.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A blank or lone "-" left on blur becomes 0.0. Focus is already gone, so
                // afterTextChanged skips the seek bar update and only the explicit refresh runs.
                if (!hasFocus && (etFloatingRatio.getText().toString().isEmpty() || etFloatingRatio.getText().toString().equals("-"))) {
                    etFloatingRatio.setText("0.0");
                    updateCurrencyDisplay();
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
                // Clamping works only on complete numbers. A lone "-" or an empty field is allowed
                // while the user is still typing.
                if (etFloatingRatio.isFocused() && !s.toString().isEmpty() && !s.toString().equals("-") && NumberUtils.isCreatable(s.toString())) {
                    Double doubleTextChange = Double.valueOf(s.toString());
                    // Out-of-range values are replaced, e.g. 85 becomes "70". setText re-runs this
                    // watcher, which then finds the value in range.
                    if (doubleTextChange > 70) {
                        etFloatingRatio.setText("70");
                    } else if (doubleTextChange < -70) {
                        etFloatingRatio.setText("-70");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("testing", "checking... after1 = " + editable.toString());
                if (etFloatingRatio.isFocused()) {
                    // 7000 is the seek bar position for a 0 ratio. A blank or non-numeric field
                    // leaves the bar there.
                    int formatedProgress = 7000;

                    if (!etFloatingRatio.getText().toString().isEmpty() && !etFloatingRatio.getText().toString().equals("-")) {
                        if (NumberUtils.isCreatable(etFloatingRatio.getText().toString())) {
                            Double floatingRatio = Double.valueOf(etFloatingRatio.getText().toString());
                            floatingRatio = floatingRatio * 100;
                            // The ratio in hundredths, truncated toward zero, is added to the
                            // midpoint. For example, "2.5" gives 7250 and "-1.234" gives 7000 -
                            // 123 = 6877.
                            formatedProgress += floatingRatio.intValue();
                        }
                    }

                    // While the field has focus the seek bar listener ignores this change, so text
                    // and bar do not feed each other.
                    sbFloatingRatio.setProgress(formatedProgress);
                    updateCurrencyDisplay();
                }
            }
        });

        sbFloatingRatio = rootView.findViewById(R.id.sbFloatingRatio);
        // 14000 steps cover -70.00 to +70.00 percent.
        sbFloatingRatio.setMax(14000);
        sbFloatingRatio.setProgress(7000);
        sbFloatingRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only moves the text when the user is not typing in it, which prevents a text →
                // bar → text loop.
                if (!etFloatingRatio.isFocused()) {
                    // For example, progress 7250 gives 72.5 - 70 = 2.5, shown as "2.50" by the
                    // 0.00 format.
                    float exchangeRate = ((float) progress / 100) - 70;
                    etFloatingRatio.setText(String.valueOf(decimal.format(exchangeRate)));
                    updateCurrencyDisplay();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the field cannot take focus, so the isFocused guard above lets
                // the drag write the text.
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
        tradeTypeTV.setText(getString(R.string.marketplace_advertisement_sell_label));

        llAdvertCryptocurrency = rootView.findViewById(R.id.llAdvertCryptocurrency);
        tvAdvertCryptocurrencyType = rootView.findViewById(R.id.tvAdvertCryptocurrencyType);
        ivAdvertCoinImage = rootView.findViewById(R.id.ivAdvertCoinImage);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Opens the currency picker in "Sell" mode. The choice comes back under request code 990
        // and changes the trade coin.
        llAdvertCryptocurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MarketplaceCurrencyPickerList.class);
                intent.putExtra("activityType", "Sell");
                intent.putExtra("selectedCurrencyList", selectedTradeCurrency);
                startActivityForResult(intent, 990);
            }
        });

        tvAdvertCryptocurrencyType.setText(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency));
        ivAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedTradeCurrency));
    }

    private void setupAcceptedMethod(View rootView) {
        acceptedLinearLayout = rootView.findViewById(R.id.acceptedLinearLayout);
        // Same picker in "Accept" mode, also on code 990. The current list text and trade coin let
        // the picker pre-mark its entries.
        acceptedLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MarketplaceCurrencyPickerList.class);
                intent.putExtra("activityType", "Accept");
                intent.putExtra("selectedCurrencyList", acceptedPaymentListTV.getText().toString());
                intent.putExtra("selectedTradeCurrency", selectedTradeCurrency);
                startActivityForResult(intent, 990);
            }
        });

        acceptedPaymentListTV = rootView.findViewById(R.id.acceptedPaymentListTV);
        acceptedPaymentListTV.setText(MarketplaceUtil.convertArrayStringToString(selectedAcceptCurrency).toUpperCase());

        ivAcceptCoinImage = rootView.findViewById(R.id.ivAcceptCoinImage);
        // Cryptocurrency accept types get a wallet bitmap, and anything else a background resource
        // from MarketplaceUtil.getCoinImage. onActivityResult clears the other slot when it
        // switches between them.
        if (application.getMarketplaceDefaultAcceptCurrencyType().toLowerCase().equals("cryptocurrency")) {
            ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(application.getMarketplaceDefaultAcceptCurrency().toLowerCase()));
        } else {
            ivAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(application.getMarketplaceDefaultAcceptCurrencyType(), application.getMarketplaceDefaultAcceptCurrency()));
        }
    }

    /**
     * The single refresh routine. It sets payment mode, currency labels, the market price and
     * floating quote, the lowest-price notice, the info texts and the converted limits from the
     * current selection fields. It is called after every selection change and every ratio change.
     */
    private void updateCurrencyDisplay() {

        String mainCurrencyDisplay = "";
        Log.d("sell fragment", "tempDefaultCurrencyType = " + tempDefaultCurrencyType);
        // Accepting a cryptocurrency forces escrow as the only payment method, locks the chooser
        // and hides the converted-limit texts.
        if (tempDefaultCurrencyType.equals("cryptocurrency")) {
            mainCurrencyDisplay = General.convertFirstCharToCapital(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency));
            selectedPaymentMethod = MarketplaceUtil.convertStringToArrayString("ESCROW");
            updateSelectedPaymentMethodDisplayList(true);
            // Disabling the row stops its click listener, so the escrow-only selection cannot be
            // changed.
            selectPaymentMethodLinearLayout.setEnabled(false);
            tvTransactionLimit2.setVisibility(View.INVISIBLE);
            tvMaxTransactionLimit2.setVisibility(View.INVISIBLE);
        } else {
            mainCurrencyDisplay = selectedAcceptMainCurrency.toUpperCase();
            // A refresh in fiat mode clears only the escrow method left over from c2c mode. The
            // chosen payment methods survive refreshes from the floating-ratio watcher and the seek bar.
            if (Arrays.asList(selectedPaymentMethod).contains("ESCROW")) {
                selectedPaymentMethod = new String[0];
            }
            updateSelectedPaymentMethodDisplayList(false);
            selectPaymentMethodLinearLayout.setEnabled(true);
            tvTransactionLimit2.setVisibility(View.VISIBLE);
            tvMaxTransactionLimit2.setVisibility(View.VISIBLE);
        }
        // Normalised to upper case here, so later key lookups and labels see one spelling.
        selectedAcceptMainCurrency = selectedAcceptMainCurrency.toUpperCase();
        selectedTradeCurrency = selectedTradeCurrency.toUpperCase();
        // Pair label "ACCEPT/TRADE", used for the quote, minimum price and fixed price units.
        String mainCurrency = selectedAcceptMainCurrency + "/" + selectedTradeCurrency;
        String tradeCurrency = application.getMarketplaceCurrencyName("cryptocurrencyName", selectedTradeCurrency);
        Log.d("sell fragment", "main currency = " + mainCurrencyDisplay);
        floatingRatioCurrencyTV.setText(selectedAcceptMainCurrency);
        tvTransactionLimitCurrency.setText(mainCurrencyDisplay);
        txMaxTransactionLimitCurrency.setText(mainCurrencyDisplay);
        tvAdvertQuotePriceCurrency.setText(mainCurrency);
        tvAdvertMinPriceCurrency.setText(mainCurrency);
        tvAdvertFixPriceCurrency.setText(mainCurrency + " >");

        // Same "<acceptId>_<tradeId>" key shape as the transaction conversions, with tradeCurrency
        // being the coin's cryptocurrency name.
        String apiPriceListKey = "";
        if (!application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency.toUpperCase()).isEmpty()) {
            apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", tradeCurrency).toLowerCase();
        } else {
            apiPriceListKey = application.getMarketplaceCurrencyName("currencyCurrencyId", selectedAcceptMainCurrency).toLowerCase() + "_"
                    + application.getMarketplaceCurrencyName("currencyCurrencyId", tradeCurrency).toLowerCase();
        }
        Log.d("sell fragment", "api price list key = " + apiPriceListKey);
        // An empty result hides the lowest-price notice further down.
        String lowestMarketPriceValueCalculatedByStableCoinPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiLowestMarketPriceList, apiPriceListKey);
        Log.i("test", "test lowestMarketPriceValue:  " + lowestMarketPriceValueCalculatedByStableCoinPrice);

        String highestMarketPriceValueCalculatedByStableCoinPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiHighestMarketPriceList, apiPriceListKey);
        Log.i("test", "test highestMarketPriceValue:  " + highestMarketPriceValueCalculatedByStableCoinPrice);

        String currentPriceValueCalculatedByStableCoinPrice = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, apiPriceListKey);
        // The raw market price is saved and written into the fixed-price field, replacing any
        // fixed price typed before this refresh.
        oriAdvertisementQuote = String.valueOf(currentPriceValueCalculatedByStableCoinPrice);
        tvAdvertFixPrice.setText(oriAdvertisementQuote);

        // Without a numeric market price the quote is 0. A blank or "-" ratio uses the price
        // unchanged, and a numeric ratio is applied as a percentage.
        Double quoteValue = Double.valueOf(0);
        if (!NumberUtils.isCreatable(currentPriceValueCalculatedByStableCoinPrice)) {
            quoteValue = Double.valueOf(0);
        } else if (etFloatingRatio.getText().toString().isEmpty() || etFloatingRatio.getText().toString().equals("-")) {
            quoteValue = Double.valueOf(currentPriceValueCalculatedByStableCoinPrice);
        } else if (NumberUtils.isCreatable(etFloatingRatio.getText().toString())) {
            // apply the floating ratio (percent) to the current price
            Double floatingRatio = Double.valueOf(etFloatingRatio.getText().toString());
            // The percentage becomes a multiplier: a ratio of 5 gives (5 + 100) / 100 = 1.05, so a
            // price of 200 quotes 210.
            floatingRatio += 100;
            floatingRatio /= 100;
            Double unifiedPrice = Double.valueOf(currentPriceValueCalculatedByStableCoinPrice).doubleValue();
            quoteValue = Double.valueOf(unifiedPrice * floatingRatio);
        } else {
            quoteValue = Double.valueOf(currentPriceValueCalculatedByStableCoinPrice);
        }

        // Truncated to 8 decimals in c2c mode and 2 otherwise, e.g. 210.129 becomes "210.12" in
        // fiat mode.
        String quoteValueText = BigDecimal.valueOf(quoteValue).setScale(c2cMode ? 8 : 2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();

        Log.i("test", "test apiPriceListKey:  " + currentPriceValueCalculatedByStableCoinPrice + " => " + quoteValueText);

        tvAdvertQuotePrice.setText(String.valueOf(quoteValueText));

        // The literal string "null" counts as missing, as does an empty lookup. Both notice views
        // then get the same text, or are both cleared.
        if (!lowestMarketPriceValueCalculatedByStableCoinPrice.isEmpty() && !lowestMarketPriceValueCalculatedByStableCoinPrice.equals("null")) {
            String lowestMarketPriceMessage = getString(R.string.marketplace_advertisement_lowest_market_price,
                    lowestMarketPriceValueCalculatedByStableCoinPrice, mainCurrency);

            highestLowestMarketPriceTV.setText(lowestMarketPriceMessage);
            highestLowestMarketPriceTV2.setText(lowestMarketPriceMessage);
        } else {
            highestLowestMarketPriceTV.setText("");
            highestLowestMarketPriceTV2.setText("");
        }

        // Filled from the trade symbol, a fixed "0.1%" and the expiration days from the intent.
        // Html.fromHtml with LinkMovementMethod lets links in the text be tapped.
        String createSellBuyAdsTopInfoMessage = getString(R.string.marketplace_when_create_advertisement_description, selectedTradeCurrency, "0.1%",
                apiAdvertisementExpirationDays);
        createSellBuyAdsTopInfo.setText(Html.fromHtml(createSellBuyAdsTopInfoMessage));
        createSellBuyAdsTopInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // The description field is overwritten on each refresh with the template filled from the
        // coin name and two fixed "90" values.
        String etAdvertInfoMessage = getString(R.string.marketplace_sell_advertisement_info_description, tradeCurrency, "90", "90", tradeCurrency);
        etAdvertDescInfo.setText(etAdvertInfoMessage);

        // Recomputes both converted limits against the price pair that may just have changed.
        calculateMinTransactionValue();
        calculateMaxTransactionValue();
        calculateMinTransactionValue();
        calculateMaxTransactionValue();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // 990 is the currency picker for both the trade coin and the accepted currencies. The
        // returned activityType tells them apart.
        if (requestCode == 990) {
            if (resultCode == Activity.RESULT_OK) {
                String activityType = intent.getStringExtra("activityType");

                Bundle bundle = intent.getExtras();
                ArrayList activityResult = (ArrayList) bundle.getSerializable("activityResult");

                String selectedCurrencyJoin = "";
                // Joins the chosen entries with ", ", each swapped for its upper-case short name
                // when one is known. For example, two entries with short names "a" and "b" give
                // "A, B".
                for (int i = 0; i < activityResult.size(); i++) {
                    String newString = (String) activityResult.get(i);

                    if (!application.getMarketplaceCurrencyName("currencyShortName", newString).isEmpty()) {
                        newString = application.getMarketplaceCurrencyName("currencyShortName", newString).toUpperCase();
                    }

                    if (!selectedCurrencyJoin.isEmpty()) {
                        selectedCurrencyJoin += ", " + newString;
                    } else {
                        selectedCurrencyJoin += newString;
                    }
                }
                Log.d("sell fragment", "str = " + selectedCurrencyJoin);
                Log.i("test", "testing: " + activityResult);
                Log.d("sell fragment", "activity type = " + activityType);

                // Accepted-currency result: the first entry becomes the main currency, and the
                // mode switches to crypto-to-crypto only when exactly one cryptocurrency was
                // chosen.
                if (activityType.toLowerCase().equals("accept")) {

                    selectedAcceptCurrency = MarketplaceUtil.convertStringToArrayString(selectedCurrencyJoin);

                    acceptedPaymentListTV.setText(selectedCurrencyJoin.toUpperCase());

                    selectedAcceptMainCurrency = selectedAcceptCurrency[0];

                    // Exactly one cryptocurrency enters c2c mode. The background is cleared so the
                    // wallet bitmap is not drawn over an earlier fiat icon.
                    if (selectedAcceptCurrency.length == 1 && !application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptCurrency[0]).isEmpty()) {
                        tempDefaultCurrencyType = "cryptocurrency";
                        c2cMode = true;
                        ivAcceptCoinImage.setBackgroundResource(0);
                        ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedAcceptCurrency[0].toLowerCase()));
                    } else if (c2cMode) {
                        tempDefaultCurrencyType = "currency";
                        c2cMode = false;
                        ivAcceptCoinImage.setImageBitmap(null);
                        ivAcceptCoinImage.setBackgroundResource(MarketplaceUtil.getCoinImage(tempDefaultCurrencyType, selectedAcceptCurrency[0]));
                    }

                } else {

                    // Trade-coin result: if the new trade coin equals the first accepted currency,
                    // the loop below picks another accepted cryptocurrency, so the pair never
                    // trades a coin against itself.
                    if (selectedCurrencyJoin.toUpperCase().equals(selectedAcceptCurrency[0].toUpperCase())) {
                        selectedPaymentMethod = MarketplaceUtil.convertStringToArrayString(application.getMarketplaceDefaultAcceptCurrency());
                        // pick another cryptocurrency as the accepted currency, starting from the first entry
                        int index = -1;
                        // Scanning starts at index 0. The
                        // loop stops at the first symbol that differs from the new trade currency,
                        // or at the end of the list. In that case the last entry tried stays
                        // selected.
                        do {
                            index++;
                            if (index >= application.marketplaceCryptoCurrencyList.size()) {
                                break;
                            }
                            selectedAcceptCurrency = MarketplaceUtil.convertStringToArrayString(application.marketplaceCryptoCurrencyList.get(index).getSymbol().toUpperCase());
                            acceptedPaymentListTV.setText(application.marketplaceCryptoCurrencyList.get(index).getSymbol().toUpperCase());
                            ivAcceptCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(application.marketplaceCryptoCurrencyList.get(index).getSymbol()));
                        } while (application.marketplaceCryptoCurrencyList.get(index).getSymbol().toUpperCase().equals(selectedCurrencyJoin.toUpperCase()));
                        // The main currency and accept type follow whatever symbol the loop left
                        // selected.
                        selectedAcceptMainCurrency = selectedAcceptCurrency[0];
                        tempDefaultCurrencyType = "cryptocurrency";
                    }
                    // The trade coin takes the joined string as is, so a multi-entry result would
                    // land here as "A, B".
                    selectedTradeCurrency = selectedCurrencyJoin;

                    tvAdvertCryptocurrencyType.setText(application.getMarketplaceCurrencyName("cryptocurrencyName", selectedCurrencyJoin));
                    ivAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(selectedCurrencyJoin));

                }
                // One refresh covers both branches, so prices, labels and payment mode match the
                // new selection.
                updateCurrencyDisplay();
            }
        } else if (requestCode == 991) {
            // Payment-method result. A null extra leaves the previous selection in place.
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();

                if (bundle.getSerializable("selectedPaymentMethod") != null) {
                    ArrayList activityResult = (ArrayList) bundle.getSerializable("selectedPaymentMethod");
                    // Entries are cast to String. The tiles are redrawn in bank style, as this
                    // chooser is only reachable while the row is enabled in fiat mode.
                    selectedPaymentMethod = (String[]) activityResult.toArray(new String[activityResult.size()]);
                    updateSelectedPaymentMethodDisplayList(false);
                }
            }
        } else if (requestCode == 992) {
            // Reloads advertisement details for the default currencies. "reloadPaymentMethod" is
            // the same action name the local receiver handles by replacing apiPaymentMethod.
            if (resultCode == Activity.RESULT_OK) {
                String newSelectedAcceptCurrency = application.getMarketplaceDefaultAcceptCurrency();
                MarketplaceUtil.callGetPlaceAdvertisementDetailAPI("Sell", newSelectedAcceptCurrency,
                        application.getMarketplaceCurrencyName("currencyCurrencyId", application.getMarketplaceDefaultCryptoCurrency()),
                        context, "reloadPaymentMethod");
            }
        }
    }

    /**
     * Lists the accepted currencies in a dialog. Tapping one only logs it and closes the dialog.
     * The selection state is not changed.
     */
    protected void addDailog() {

        View dialogCoinList = LayoutInflater.from(getContext()).inflate(R.layout.layout_coin_alertdialog, null);
        ListView listView = dialogCoinList.findViewById(R.id.list_view);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.coin_item_dialog, R.id.currencyTV, selectedAcceptCurrency) {
        };
        listView.setAdapter(adapter);

        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("Select").setView(dialogCoinList).setNegativeButton("Cancel", null).create();

        dialog.show();

        // The listener is attached after show(), which still works because taps are handled later
        // on the main thread.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Log.i("test", "selected item is: " + selectedAcceptCurrency[position]);

                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the soft keyboard using the layout bound in onCreateView, so it needs the view to
     * exist.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(buySellAdsLinearLayout.getWindowToken(), 0);
    }

    /**
     * Receives local broadcasts from the host: a refreshed payment-method JSON, after which the
     * loading dialog is dismissed, and a request to hide the keyboard.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "reloadPaymentMethod":
                        apiPaymentMethod = intent.getStringExtra("apiPaymentMethod");
                        MarketplaceUtil.dismissLoadingDialogMP(getActivity(), loadingDialog);
                        break;
                    case "marketplaceHideKeyboard":
                        hideKeyboard();
                        break;
                    default:
                        break;
                }
            }
        };

        // Only these two actions reach the receiver. The default case covers nothing else.
        IntentFilter filter = new IntentFilter();
        filter.addAction("marketplaceHideKeyboard");
        filter.addAction("reloadPaymentMethod");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Chooses the main currency among those already accepted. Only this main currency drives price
     * keys and labels.
     */
    private void promptMainCurrencySelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCancelable(true)
                .setTitle("Select")
                .setItems(selectedAcceptCurrency, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the tapped position in the same array passed to setItems, so
                        // the index is always in range.
                        selectedAcceptMainCurrency = selectedAcceptCurrency[which];
                        updateCurrencyDisplay();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.all_dialog_cancel), null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Checks the form in a fixed order and stops at the first problem, showing its message and
     * returning false. The argument picks the sell or buy direction for the floating-price rules.
     */
    private boolean inputChecking(String sellOrBuy) {

        // Both price modes need at least one payment method. In cryptocurrency-accept mode the
        // escrow entry satisfies this.
        if (advertisementSwitch.isChecked()) {
            if (selectedPaymentMethod.length == 0) {
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_payment_method_empty));
                return false;
            }

        } else {
            if (selectedPaymentMethod.length == 0) {
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_payment_method_empty));
                return false;
            } else if (tvAdvertMinPrice.getText().toString().isEmpty()) {
                // The same empty field gets a "min price" message for sell and a "max price" one
                // for buy.
                if (sellOrBuy.equals("sell")) {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_price_empty));
                } else {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_price_empty));
                }
                return false;
            } else if (sellOrBuy.equals("sell")) {
                // For a sell, the minimum price must be strictly below the floating quote. For
                // example, min 100 against quote 100 is rejected.
                if (Double.valueOf(tvAdvertMinPrice.getText().toString()) >= Double.valueOf(tvAdvertQuotePrice.getText().toString())) {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_price_less_than_ads_price));
                    return false;
                }
            } else {
                // For a buy the direction flips: the quote must be strictly below the price in the
                // same field.
                if (Double.valueOf(tvAdvertQuotePrice.getText().toString()) >= Double.valueOf(tvAdvertMinPrice.getText().toString())) {
                    promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_price_less_than_ads_price));
                    return false;
                }
            }

        }

        // A limit passes if either NumberUtils test accepts it, so only text that both reject,
        // such as empty or "abc", is refused.
        if (!NumberUtils.isParsable(tvTransactionLimit.getText().toString()) && !NumberUtils.isCreatable(tvTransactionLimit.getText().toString())) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_transaction_limit_empty));
            return false;
        } else if (!NumberUtils.isParsable(tvMaxTransactionLimit.getText().toString()) && !NumberUtils.isCreatable(tvMaxTransactionLimit.getText().toString())) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_transaction_limit_empty));
            return false;
        } else if (etAdvertDescInfo.getText().toString().trim().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_info_empty));
            return false;
        } else if (etRemarksDesc.getText().toString().trim().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_remarks_empty));
            return false;
        } else if (tvProcessingOrders.getText().toString().isEmpty()) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_max_processing_order_empty));
            return false;
        }  else if (Double.valueOf(tvTransactionLimit.getText().toString()) > Double.valueOf(tvMaxTransactionLimit.getText().toString()) ) {
            promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_larger_than_max));
            return false;
        }

        String minAdsLimit = "0";
        Double calculateTemp = Double.valueOf(0);
        // A fiat main currency takes its rate from apiExchangeRates. A cryptocurrency main
        // currency takes the trade coin's price under a key built from "usd2_" and the coin id.
        if( application.getMarketplaceCurrencyName("cryptocurrencyName", selectedAcceptMainCurrency).isEmpty() ){
            minAdsLimit = MarketplaceUtil.getMarketplaceValueFromKey(apiExchangeRates, selectedAcceptMainCurrency);
            if( NumberUtils.isCreatable(minAdsLimit) && Double.parseDouble(minAdsLimit) > 0) {
                 // The minimum allowed limit is 5 divided by the rate, truncated to 8 decimals.
                 // For example, rate 4 gives 1.25. A missing or non-positive rate gives 0, which
                 // any non-negative limit meets.
                 minAdsLimit = BigDecimal.valueOf( Double.valueOf( 5 / Double.valueOf(minAdsLimit)) ).setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
            } else {
                minAdsLimit = "0";
            }
            if(Double.valueOf(tvTransactionLimit.getText().toString()) < Double.valueOf(minAdsLimit)){
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_ads_limit, minAdsLimit, selectedAcceptMainCurrency));
                return false;
            }
        } else {
            // Key is "usd2_" plus the trade coin's currency id, as stored in apiPriceList.
            String inputCurrencyPrice = "usd2_"+application.getMarketplaceCurrencyName("currencyCurrencyId", selectedTradeCurrency);
            minAdsLimit = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, inputCurrencyPrice);
            if( NumberUtils.isCreatable(minAdsLimit) && Double.parseDouble(minAdsLimit) > 0) {
                // Same 5 / price rule. For example, price 2 gives 2.5, and a lower minimum limit
                // fails with a message quoting 2.5 and the trade symbol.
                minAdsLimit = BigDecimal.valueOf( Double.valueOf( 5 / Double.valueOf(minAdsLimit)) ).setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString();
            } else {
                minAdsLimit = "0";
            }
            // The minimum limit is compared here, and the message names the trade coin rather than
            // the accepted currency.
            if(Double.valueOf(tvTransactionLimit.getText().toString()) < Double.valueOf(minAdsLimit)){
                promptAlertDialog(getString(R.string.marketplace_create_advertisement_checking_min_ads_limit, minAdsLimit, selectedTradeCurrency));
                return false;
            }
        }

        return true;
    }

    /**
     * Shows a message the user must close with OK. Back and outside taps do not close it.
     */
    private void promptAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(message)
                .setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps the selected method names to ids through apiPaymentMethod, in JSON array order. For
     * example, [{"id":"7","payment_method_name":"bank"}] with "BANK" selected gives ["7"].
     */
    private ArrayList<String> getPaymentMethodID() {
        ArrayList<String> selectedPaymentMethodList = new ArrayList<>(Arrays.asList(selectedPaymentMethod));
        ArrayList<String> paymentMethodID = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(apiPaymentMethod);
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                String paymentName = jsonObject.getString("payment_method_name");
                String paymentId = jsonObject.getString("id");
                // Names are upper-cased before matching, so selected entries must be stored in
                // upper case to be found.
                if (selectedPaymentMethodList.contains(paymentName.toUpperCase())) {
                    paymentMethodID.add(paymentId);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the ids collected before it are still returned.
            Log.i("test", e.getLocalizedMessage());
        }

        return paymentMethodID;
    }
}
