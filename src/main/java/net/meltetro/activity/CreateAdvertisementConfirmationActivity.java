/*
 * Shows a read-only summary of a marketplace advertisement filled in on an earlier screen, and
 * submits it when the user confirms. onCreate must run getIntentData before initView because
 * initView reads the intent fields: it fills the views, computes the trading fee and escrow totals
 * from apiPriceList and builds the payment icons; initListener then wires the buttons. On confirm,
 * a sell ad or any c2c ad opens MarketplaceEscrowActivity with JSON from placeOrderJson, and a
 * non-c2c buy ad is posted through MarketplaceUtil. The receiver registered in
 * setupBroadcastReceiver handles the result broadcast of each later step of that buy flow: each
 * success branch starts the next MarketplaceUtil call, and each failure dismisses loadingDialog
 * and shows a dialog. Cancel and the final dialogs broadcast
 * "marketplaceAdvertisementOrderMessageAction", which this same receiver answers by finishing the
 * activity.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the state copied from its launching intent plus view references. It never finishes
 * itself on a successful submit; it closes when its own receiver sees an "orderlisting" redirect,
 * or through the back or up actions.
 */
public class CreateAdvertisementConfirmationActivity extends AppCompatActivity {

    private TextView cryptoSellBuyTV;
    private TextView summaryDescriptionTV;
    private TextView tvAdvertCoinName;
    private ImageView ivAdvertCoinImage;
    private TextView acceptCurrencyListTV;
    private LinearLayout floatingRatioLinearLayour;
    private TextView tvFloatingRatio;
    private TextView yourAdvertisementPriceTV;
    private TextView minMaxPriceLabelTV;
    private TextView minMaxPriceTV;
    private LinearLayout paymentMethodLinearLayout;
    private LinearLayout maxMinPriceLinearLayout;
    private TextView minimumTransactionLimitTV;
    private TextView maximumTransactionLimitTV;
    private TextView maximumProcessingOrderTV;
    private TextView tvAdvertDescInfo;
    private TextView tvAdvertDescRemarks;
    private Button btnAdvertConfirmation;
    private Button btnAdvertCancel;

    /**
     * These defaults are kept only when getIntent() is null; otherwise getIntentData overwrites
     * every field with getStringExtra, which yields null for an extra that was not sent.
     */
    String intentTradeMode = "";
    String intentTradeType = "";
    String intentCryptocurrency = "";
    String intentCurrency = "";
    /**
     * Joined with ", " for display; in c2c mode only element 0 is sent to the server, after
     * mapping it through getMarketplaceCurrencyName.
     */
    String[] intentMultiCurrencies = {};
    String intentCryptocurrencyUnit = "";
    /**
     * Payment method names that only drive the icons built in
     * updateSelectedPaymentMethodDisplayList, one icon per entry.
     */
    String[] intentSelectedPaymentMethodArray = {};
    /**
     * Payment IDs that become the "payment_method" JSON array of the order.
     */
    ArrayList<String> intentPaymentID = new ArrayList<>();
    String intentMinimumPurchase = "";
    String intentMaximumPurchase = "";
    String intentMaximumProcessingOrders = "";
    String intentInfo = "";
    String intentRemarks = "";
    /**
     * Shown with a "%" suffix and sent as "floating_ratio" only for float-mode ads.
     */
    String intentFloatingRatio = "";
    /**
     * Despite the name, sent as "minimum_price" for sell ads and as "maximum_price" for buy ads in
     * float mode.
     */
    String intentMinimumPrice = "";
    /**
     * The displayed quote; it is sent as "price" only for "fix" mode, and it is the factor or
     * divisor for the c2c "min_purchase".
     */
    String intentYourAdvertisementQuote = "";
    /**
     * The divisor that turns intentMaximumPurchase into a crypto amount, and the "price" sent for
     * non-fix modes.
     */
    String intentOriAdvertisementQuote = "";
    /**
     * theNuxTradingFeeSwitch picks which fee and escrow branch initView uses and fills the
     * "tnc_trading_fee" JSON value.
     */
    boolean intentC2cMode = false, theNuxTradingFeeSwitch = false;
    /**
     * tradingFeeRate is a percentage (every formula divides it by 100); cryptoCurrencyAmount is
     * derived once in getIntentData; apiPriceList is looked up by "<from>_<to>" keys via
     * getMarketplaceValueFromKey.
     */
    String tradingFeeRate = "", cryptoCurrencyAmount = "", apiPriceList = "";

    /**
     * Created and registered in setupBroadcastReceiver and unregistered in onDestroy; both go
     * through localBroadcastManager.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private XunApplication application;
    /**
     * The application context, used as the context of the payment icon ImageViews.
     */
    private Context context;
    private LinearLayout escrowTotalAmountLinearLayout, tradingFeeLinearLayout;
    private TextView tradingFeePriceTV, escrowTotalAmountPriceTV, acceptCurrencyLableTV;
    private Toolbar advertToolbar;
    private View escrowTotalAmountSeperatorView, tradingFeeSeperatorView;
    /**
     * Passed through unchanged to MarketplaceEscrowActivity by both escrow paths of the confirm
     * button.
     */
    private String escrowPageC2CWorthy = "";
    private String priceToPriceConversionList = "";
    /**
     * Created in getIntentData and handed to each MarketplaceUtil call of the buy flow; the
     * receiver dismisses it on every failure and on the final result.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_advertisement_confirmation);

        application = (XunApplication) getApplication();
        context = application.getApplicationContext();

        // Must exist before setupBroadcastReceiver registers and before either button sends a
        // broadcast.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(getApplicationContext());

        // The toolbar comes first so getSupportActionBar is not null, and the intent data must be
        // read before initView formats it.
        initToolbar();
        getIntentData();
        initView();
        initListener();

        // Registered last, after the listeners, so result broadcasts for this screen start
        // arriving only once the confirm button can trigger them.
        setupBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the receiver would keep reacting
        // after the activity is gone.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Builds one receiver for six actions; all but the first are steps of the non-c2c buy flow,
     * and each step reads "apiResult", "apiMessage", "tradeType" and "c2cMode" from the broadcast.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the actions added to the filter below can reach this switch, so no default
                // case is needed.
                switch (intent.getAction()) {
                    case "marketplaceAdvertisementOrderMessageAction":
                        String redirect = intent.getStringExtra("redirect");

                        // The cancel button and promptAlertDialog send this same action with
                        // redirect "orderlisting", so both end up closing this screen here.
                        if (redirect.toLowerCase().equals("orderlisting")) {
                            finish();
                        }
                        break;

                    // Result of callMarketPlaceBuyOrder, which the confirm button calls only for
                    // non-c2c buy ads.
                    case "marketPlaceBuySellOrderAPIResult":
                        String apiResult = intent.getStringExtra("apiResult");
                        String apiMessage = intent.getStringExtra("apiMessage");
                        String tradeType = intent.getStringExtra("tradeType");
                        boolean c2cMode = intent.getBooleanExtra("c2cMode", false);

                        // Sell and c2c results are ignored, because those ads are submitted from
                        // MarketplaceEscrowActivity rather than from here.
                        if (tradeType.toLowerCase().equals("buy") && !c2cMode) {
                            switch (apiResult.toLowerCase()) {
                                case "success":
                                    String apiAdvertisementId = intent.getStringExtra("apiAdvertisementId");
                                    String apiTradingFee = intent.getStringExtra("apiTradingFee");
                                    // The trading fee block of the response is read field by field
                                    // with MarketplaceUtil key lookups.
                                    String feeQuantity = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee,"quantity");
                                    String feeCryptoCurrency = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee,"crypto_currency");
                                    String feeOrderId = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee,"order_id");
                                    String apiEscrowAddress = intent.getStringExtra("apiEscrowAddress");
                                    Log.d("ad confirmation","fee stuff = "+feeQuantity+" | "+feeCryptoCurrency+" | "+feeOrderId);
                                    // A fee escrow is submitted only when quantity, crypto
                                    // currency and order id are all non-empty and none is "0";
                                    // otherwise no fee is due and the ad is treated as placed,
                                    // closing to the order listing.
                                    if(!feeQuantity.isEmpty() && !feeCryptoCurrency.isEmpty() && !feeOrderId.isEmpty() && !feeQuantity.equals("0")
                                            && !feeCryptoCurrency.equals("0") && !feeOrderId.equals("0")) {
                                        // Looks up the local wallet's unit conversion for the fee
                                        // currency; it is "" when no wallet row matches.
                                        String feeConversionRate = checkFeeConversionRate(feeCryptoCurrency);
                                        Log.i("test", "feeQuantity: " + feeQuantity + "| feeCryptoCurrency: " +
                                                feeCryptoCurrency + "| feeConversionRate: " + feeConversionRate );
                                        // The advertisement and fee order ids arrive as strings
                                        // and are parsed to ints; "fee" marks this as the fee
                                        // transfer, and loadingDialog stays up while the flow
                                        // continues.
                                        MarketplaceUtil.signedSubmitEscrowTransaction(Integer.valueOf(apiAdvertisementId),
                                                Integer.valueOf(feeOrderId),feeQuantity, feeCryptoCurrency,
                                                apiEscrowAddress, feeCryptoCurrency.toLowerCase(), feeConversionRate,tradeType,
                                                CreateAdvertisementConfirmationActivity.this, "fee",c2cMode);
                                    }else {
                                        MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                        promptAlertDialog(apiMessage,"orderlisting");
                                    }

                                    break;

                                // Any apiResult other than "success" ends the flow and still
                                // redirects to the order listing.
                                default:
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(apiMessage,"orderlisting");
                                    break;
                            }
                        }
                        break;

                    // Result of the internal transfer verification; on success a transaction is
                    // signed locally with the application's crypto private key.
                    case "verifyInternalTransferAPIResult":
                        apiResult = intent.getStringExtra("apiResult");
                        apiMessage = intent.getStringExtra("apiMessage");
                        tradeType = intent.getStringExtra("tradeType");
                        String apiTransactType = intent.getStringExtra("apiTransactType");
                        c2cMode = intent.getBooleanExtra("c2cMode", false);

                        if (tradeType.toLowerCase().equals("buy") && !c2cMode) {
                            switch (apiResult.toLowerCase()) {
                                case "success":
                                    String receiverInternalAddress = intent.getStringExtra("receiverInternalAddress");
                                    String amountInHexaDecimal = intent.getStringExtra("amountInHexaDecimal");
                                    String nonce = intent.getStringExtra("nonce");
                                    String contract = intent.getStringExtra("contract");
                                    // Ids default to 0 when the extras are missing, and are passed
                                    // along unchanged to the next step.
                                    int advertisementId = intent.getIntExtra("advertisementId", 0);
                                    int orderId = intent.getIntExtra("orderId", 0);
                                    String signedCryptoTransaction = MarketplaceUtil.signedCryptoTransaction(receiverInternalAddress, amountInHexaDecimal,
                                            nonce, contract, application.getCryptoPrivateKey());

                                    // An empty signature ends the flow with a failure message.
                                    if (!signedCryptoTransaction.isEmpty()) {
                                        MarketplaceUtil.callGetTransactionTokenAPI(tradeType,
                                                signedCryptoTransaction,
                                                advertisementId,
                                                orderId,
                                                CreateAdvertisementConfirmationActivity.this,
                                                apiTransactType,
                                                c2cMode,
                                                loadingDialog);
                                    } else {
                                        MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                        // An empty redirect makes the dialog's OK only close the
                                        // dialog, so the user stays on this screen and can retry.
                                        promptAlertDialog(getString(R.string.buy_sell_ad_placed_failed), "");
                                    }
                                    break;

                                default:
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(apiMessage, "");
                                    break;
                            }
                        }
                        break;

                    // The transaction token step; on success its raw transaction hash and token
                    // feed the internal transfer call.
                    case "getTransactionTokenAPIResult":
                        apiResult = intent.getStringExtra("apiResult");
                        apiMessage = intent.getStringExtra("apiMessage");
                        tradeType = intent.getStringExtra("tradeType");
                        apiTransactType = intent.getStringExtra("apiTransactType");
                        c2cMode = intent.getBooleanExtra("c2cMode", false);

                        if (tradeType.toLowerCase().equals("buy") && !c2cMode) {
                            switch (apiResult.toLowerCase()) {
                                case "success":
                                    String transactionToken = intent.getStringExtra("transactionToken");
                                    String rawTransactionHash = intent.getStringExtra("rawTransactionHash");
                                    int advertisementId = intent.getIntExtra("advertisementId", 0);
                                    int orderId = intent.getIntExtra("orderId", 0);

                                    MarketplaceUtil.callInternalTransferAPI(rawTransactionHash,
                                            transactionToken,
                                            advertisementId,
                                            orderId,
                                            tradeType,
                                            application,
                                            CreateAdvertisementConfirmationActivity.this,
                                            apiTransactType,
                                            c2cMode,
                                            loadingDialog);
                                    break;

                                default:
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(apiMessage, "");
                                    break;
                            }
                        }
                        break;

                    // The internal transfer step; on success the returned transaction hash is
                    // reported to the server for this advertisement and order.
                    case "internalTransferAPIResult":
                        apiResult = intent.getStringExtra("apiResult");
                        apiMessage = intent.getStringExtra("apiMessage");
                        tradeType = intent.getStringExtra("tradeType");
                        apiTransactType = intent.getStringExtra("apiTransactType");
                        c2cMode = intent.getBooleanExtra("c2cMode", false);

                        if (tradeType.toLowerCase().equals("buy") && !c2cMode) {
                            switch (apiResult.toLowerCase()) {
                                case "success":
                                    int advertisementId = intent.getIntExtra("advertisementId", 0);
                                    int orderId = intent.getIntExtra("orderId", 0);
                                    String transactionHash = intent.getStringExtra("transactionHash");
                                    MarketplaceUtil.callMarketOrderUpdateServerTransactionHash(advertisementId,
                                            orderId,
                                            transactionHash,
                                            tradeType,
                                            CreateAdvertisementConfirmationActivity.this,
                                            apiTransactType,
                                            c2cMode,
                                            loadingDialog);
                                    break;

                                default:
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(apiMessage, "");
                                    break;
                            }
                        }
                        break;

                    // Final step of the chain: success or failure both dismiss the loading dialog
                    // and close to the order listing once OK is pressed.
                    case "marketOrderUpdateServerAPIResult":
                        apiResult = intent.getStringExtra("apiResult");
                        apiMessage = intent.getStringExtra("apiMessage");
                        tradeType = intent.getStringExtra("tradeType");
                        apiTransactType = intent.getStringExtra("apiTransactType");
                        c2cMode = intent.getBooleanExtra("c2cMode", false);

                        if (tradeType.toLowerCase().equals("buy") && !c2cMode) {
                            switch (apiResult.toLowerCase()) {
                                case "success":
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(getString(R.string.buy_sell_ad_placed_success), "orderlisting");
                                    break;

                                default:
                                    MarketplaceUtil.dismissLoadingDialogMP(CreateAdvertisementConfirmationActivity.this,loadingDialog);
                                    promptAlertDialog(apiMessage, "orderlisting");
                                    break;
                            }
                        }
                        break;
                }
            }
        };

        // Lists the same six actions the switch handles; a new step needs both a filter entry and
        // a case.
        IntentFilter filter = new IntentFilter();
        filter.addAction("marketplaceAdvertisementOrderMessageAction");
        filter.addAction("marketPlaceBuySellOrderAPIResult");
        filter.addAction("verifyInternalTransferAPIResult");
        filter.addAction("getTransactionTokenAPIResult");
        filter.addAction("internalTransferAPIResult");
        filter.addAction("marketOrderUpdateServerAPIResult");
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Binds every view and fills it from the intent fields, so it relies on getIntentData having
     * run.
     */
    private void initView() {
        cryptoSellBuyTV = findViewById(R.id.cryptoSellBuyTV);
        summaryDescriptionTV = findViewById(R.id.summaryDescriptionTV);
        tvAdvertCoinName = findViewById(R.id.tvAdvertCoinName);
        ivAdvertCoinImage = findViewById(R.id.ivAdvertCoinImage);
        acceptCurrencyListTV = findViewById(R.id.acceptCurrencyListTV);
        floatingRatioLinearLayour = findViewById(R.id.floatingRatioLinearLayour);
        tvFloatingRatio = findViewById(R.id.tvFloatingRatio);
        yourAdvertisementPriceTV = findViewById(R.id.yourAdvertisementPriceTV);
        minMaxPriceLabelTV = findViewById(R.id.minMaxPriceLabelTV);
        minMaxPriceTV = findViewById(R.id.minMaxPriceTV);
        paymentMethodLinearLayout = findViewById(R.id.paymentMethodLinearLayout);
        maxMinPriceLinearLayout = findViewById(R.id.maxMinPriceLinearLayout);
        minimumTransactionLimitTV = findViewById(R.id.minimumTransactionLimitTV);
        maximumTransactionLimitTV = findViewById(R.id.maximumTransactionLimitTV);
        maximumProcessingOrderTV = findViewById(R.id.maximumProcessingOrderTV);
        tvAdvertDescInfo = findViewById(R.id.tvAdvertDescInfo);
        tvAdvertDescRemarks = findViewById(R.id.tvAdvertDescRemarks);
        btnAdvertConfirmation = findViewById(R.id.btnAdvertConfirmation);
        btnAdvertCancel = findViewById(R.id.btnAdvertCancel);
        acceptCurrencyLableTV = findViewById(R.id.acceptCurrencyLableTV);
        tradingFeeSeperatorView = findViewById(R.id.tradingFeeSeperatorView);
        tradingFeeLinearLayout = findViewById(R.id.tradingFeeLinearLayout);
        tradingFeePriceTV = findViewById(R.id.tradingFeePriceTV);
        escrowTotalAmountSeperatorView = findViewById(R.id.escrowTotalAmountSeperatorView);
        escrowTotalAmountLinearLayout = findViewById(R.id.escrowTotalAmountLinearLayout);
        escrowTotalAmountPriceTV = findViewById(R.id.escrowTotalAmountPriceTV);

        // For example currency "usd" and unit "eth" give "USD/ETH", the suffix of both price
        // lines.
        String formattedCurrencyUnit = intentCurrency.toUpperCase()
                + "/"
                + intentCryptocurrencyUnit.toUpperCase();
        // "buy" in any case (the buy form sends "Buy") picks the buy label; else the sell text.
        int tradeTypeInt = (intentTradeType.toLowerCase().equals("buy")) ? R.string.buy : R.string.sell;
        String summaryDescription = getString(R.string.marketplace_advertisement_confirmation_type, getString(tradeTypeInt));
        summaryDescriptionTV.setText(summaryDescription);

        // Shows the trade type text exactly as it arrived, with no mapping to a string resource.
        cryptoSellBuyTV.setText(intentTradeType);

        tvAdvertCoinName.setText(application.getMarketplaceCurrencyName("cryptocurrencyName", intentCryptocurrency));
        // The coin icon comes from WalletUtils by the cryptocurrency value from the intent.
        ivAdvertCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(intentCryptocurrency));

        String acceptedCurrencyStr = String.join(", ", intentMultiCurrencies);
        acceptCurrencyListTV.setText(acceptedCurrencyStr);

        // Only "float" ads show the ratio and min/max price rows; the comparison is
        // case-sensitive.
        if (intentTradeMode.equals("float")) {
            floatingRatioLinearLayour.setVisibility(View.VISIBLE);
            maxMinPriceLinearLayout.setVisibility(View.VISIBLE);
        } else {
            floatingRatioLinearLayour.setVisibility(View.GONE);
            maxMinPriceLinearLayout.setVisibility(View.GONE);
        }

        // The limit unit swaps between the two modes: non-c2c sell and c2c buy show the fiat
        // currency, while non-c2c buy and c2c sell show the crypto short name.
        if (intentTradeType.toLowerCase().equals("sell")) {
            // Sell ads show a minimum price and buy ads a maximum price, matching the JSON keys
            // chosen in placeOrderJson.
            minMaxPriceLabelTV.setText(getString(R.string.marketplace_advertisement_minimum_price));

            if (!intentC2cMode) {
                minimumTransactionLimitTV.setText(intentMinimumPurchase + " " + intentCurrency.toUpperCase());
                maximumTransactionLimitTV.setText(intentMaximumPurchase + " " + intentCurrency.toUpperCase());
            } else {
                minimumTransactionLimitTV.setText(intentMinimumPurchase + " " + application.getMarketplaceCurrencyName("cryptocurrencyShortName", intentCryptocurrency).toUpperCase());
                maximumTransactionLimitTV.setText(intentMaximumPurchase + " " + application.getMarketplaceCurrencyName("cryptocurrencyShortName", intentCryptocurrency).toUpperCase());
            }

        } else {
            minMaxPriceLabelTV.setText(getString(R.string.marketplace_advertisement_maximum_price));

            if (!intentC2cMode) {
                minimumTransactionLimitTV.setText(intentMinimumPurchase + " " + application.getMarketplaceCurrencyName("cryptocurrencyShortName", intentCryptocurrency).toUpperCase());
                maximumTransactionLimitTV.setText(intentMaximumPurchase + " " + application.getMarketplaceCurrencyName("cryptocurrencyShortName", intentCryptocurrency).toUpperCase());
            } else {
                minimumTransactionLimitTV.setText(intentMinimumPurchase + " " + intentCurrency.toUpperCase());
                maximumTransactionLimitTV.setText(intentMaximumPurchase + " " + intentCurrency.toUpperCase());
            }
        }

        // Comma formatting of the quote depends on c2c mode through
        // General.formatNumberWithCommas.
        yourAdvertisementPriceTV.setText(General.formatNumberWithCommas(intentYourAdvertisementQuote, intentC2cMode) + " " + formattedCurrencyUnit.toUpperCase());
        // A fixed price sends no minimum/maximum price; its row is hidden above.
        if (intentTradeMode.equals("float")) {
            minMaxPriceTV.setText(General.formatNumberWithCommas(intentMinimumPrice, intentC2cMode) + " " + formattedCurrencyUnit.toUpperCase());
        }
        // Set even for non-float ads, where its row is already hidden.
        tvFloatingRatio.setText(intentFloatingRatio + "%");
        maximumProcessingOrderTV.setText(intentMaximumProcessingOrders);
        tvAdvertDescInfo.setText(intentInfo);
        tvAdvertDescRemarks.setText(intentRemarks);

        // c2c ads label the currency list "pay with"; others label it "accept".
        if (intentC2cMode) {
            acceptCurrencyLableTV.setText(R.string.marketplace_advertisement_paywith_label);
        } else {
            acceptCurrencyLableTV.setText(R.string.marketplace_advertisement_accept_label);
        }

        // Every other case shows the escrow total; the trading fee row is set to GONE on both
        // branches of this if.
        if ((intentTradeType.toLowerCase().equals("buy")) && (!theNuxTradingFeeSwitch) && (!intentC2cMode)) {
            //only Buy |Crypto - Crypto| - (switch : off).
            tradingFeeSeperatorView.setVisibility(View.GONE);
            tradingFeeLinearLayout.setVisibility(View.GONE);
            escrowTotalAmountSeperatorView.setVisibility(View.GONE);
            escrowTotalAmountLinearLayout.setVisibility(View.GONE);
        } else {
            tradingFeeSeperatorView.setVisibility(View.GONE);
            tradingFeeLinearLayout.setVisibility(View.GONE);
            escrowTotalAmountSeperatorView.setVisibility(View.VISIBLE);
            escrowTotalAmountLinearLayout.setVisibility(View.VISIBLE);

            // With the switch on, the fee is quoted in "TNC" using "thenuxcoin_..." and
            // "..._thenuxcoin" rates from apiPriceList.
            if (theNuxTradingFeeSwitch) {
                if(intentC2cMode) {
                    if(intentTradeType.toLowerCase().equals("buy")){
                        // The currency is mapped to its "currencyCurrencyId" form because the
                        // price list keys are built from those ids.
                        String marketplaceCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency);
                        String tradingFeeKey = marketplaceCurrency + "_thenuxcoin";
                        String rateKey = "thenuxcoin_" + marketplaceCurrency;
                        String tncValueRate = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, rateKey);
                        // Fee = maximum purchase × rate ÷ 100 × rate, truncated to 8 decimals;
                        // e.g. 1000 × 0.5 ÷ 100 × 2 = 10, printed "10" after stripTrailingZeros.
                        String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(intentMaximumPurchase) * Double.valueOf(tradingFeeRate) / 100 * Double.valueOf(tncValueRate)))
                                .setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + "TNC";
                        // The "TNC" fee is multiplied back by the "<currency>_thenuxcoin" rate and
                        // shown in brackets with the crypto unit.
                        String tradingFeeValueRate = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, tradingFeeKey))
                                * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + intentCryptocurrencyUnit;
                        tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                        String cryptocurrencyKey = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency)+ "_" + marketplaceCurrency;
                        String marketplaceRate = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, cryptocurrencyKey);
                        // Escrow crypto = maximum purchase ÷ "<crypto>_<currency>" rate; e.g. 1000
                        // ÷ 250 = 4, truncated to 8 decimals.
                        String totalEscrowTokenUniCode = BigDecimal.valueOf(Double.valueOf((Double.valueOf(intentMaximumPurchase) / Double.valueOf(marketplaceRate)))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        String totalEscrowTokenValue = intentMaximumPurchase + " " + intentCurrency;
                        String totalEscrowToken = totalEscrowTokenUniCode + " " + intentCryptocurrencyUnit;
                        escrowTotalAmountPriceTV.setText(totalEscrowTokenValue + " (" + totalEscrowToken + ")");

                    }else{
                        //only sell
                        String marketplaceCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId",intentCurrency);
                        String tradingFeeKey = marketplaceCurrency + "_thenuxcoin";
                        // Unlike the buy branch, the "TNC" rate key is built from the
                        // cryptocurrency id rather than the currency id.
                        String rateKey = "thenuxcoin_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);
                        String tncValueRate = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, rateKey);
                        String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(intentMaximumPurchase) * Double.valueOf(tradingFeeRate) / 100 * Double.valueOf(tncValueRate))).
                                setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + "TNC";
                        String tradingFeeValueRate = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, tradingFeeKey))
                                * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + intentCurrency;
                        tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                        String cryptocurrencyKey = application.getMarketplaceCurrencyName("currencyCurrencyId",intentCryptocurrency) + "_" + marketplaceCurrency;
                        String marketplaceRate = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, cryptocurrencyKey);
                        String totalEscrowTokenUniCode = BigDecimal.valueOf(Double.valueOf((Double.valueOf(intentMaximumPurchase) / Double.valueOf(marketplaceRate)))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        // For c2c sell the maximum purchase is shown in the crypto unit, with its
                        // converted value in the currency in brackets.
                        String totalEscrowTokenValue = intentMaximumPurchase + " " + intentCryptocurrencyUnit;
                        String totalEscrowToken = totalEscrowTokenUniCode + " " + intentCurrency;
                        escrowTotalAmountPriceTV.setText(totalEscrowTokenValue + " (" + totalEscrowToken + ")");
                    }
                }else{
                    // The switch is already on and c2c already off here, so this test only
                    // separates buy from other trade types.
                    if((intentTradeType.toLowerCase().equals("buy")) && (theNuxTradingFeeSwitch) && (!intentC2cMode)){
                        // Non-c2c buy: both rate keys are built from the cryptocurrency id, and
                        // the converted fee keeps 2 decimals.
                        String key = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency) + "_thenuxcoin";
                        String rateKey = "thenuxcoin_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);
                        String value = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, rateKey);
                        String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(intentMaximumPurchase) * Double.valueOf(tradingFeeRate) / 100 * Double.valueOf(value))).
                                setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + "TNC";
                        String tradingFeeValueRate = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, key))
                                * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + intentCurrency;
                        tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");
                        // Re-hides the escrow rows that the enclosing else made visible, so
                        // non-c2c buy ads show no escrow total.
                        escrowTotalAmountSeperatorView.setVisibility(View.GONE);
                        escrowTotalAmountLinearLayout.setVisibility(View.GONE);

                    }else{
                        // Other non-c2c trades base the fee on cryptoCurrencyAmount, the crypto
                        // amount derived in getIntentData, not on the maximum purchase.
                        String key = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency) + "_thenuxcoin";
                        String rateKey = "thenuxcoin_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);
                        String value = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, rateKey);
                        String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(cryptoCurrencyAmount) * Double.valueOf(tradingFeeRate) / 100 * Double.valueOf(value))).
                                setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                        String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + "TNC";
                        String tradingFeeValueRate = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, key))
                                * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " " + intentCurrency;
                        tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                        // The escrow line leads with the crypto amount and puts the fiat maximum
                        // purchase in brackets.
                        String totalEscrowToken = cryptoCurrencyAmount + " " + intentCryptocurrencyUnit;
                        String totalEscrowTokenValue = intentMaximumPurchase + " " + intentCurrency;
                        escrowTotalAmountPriceTV.setText(totalEscrowToken + " (" + totalEscrowTokenValue + ")");
                    }
                }
            } else if(intentC2cMode){
                if (intentTradeType.toLowerCase().equals("buy")) {
                    String marketplaceCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency);
                    String tradingFeekey = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency) + "_" + marketplaceCurrency;
                    // Without the switch, c2c fees stay in the ad's own units: maximum purchase ×
                    // rate ÷ 100; e.g. 1000 × 1 ÷ 100 = 10.
                    String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(intentMaximumPurchase) * Double.valueOf(tradingFeeRate) / 100)).
                            setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    // The fee is converted with the "<crypto>_<currency>" rate for the bracketed
                    // value.
                    String tradingFeeValue2 = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, tradingFeekey))
                            * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + intentCurrency;
                    String tradingFeeValueRate = tradingFeeValue2 + " " + intentCryptocurrencyUnit;
                    tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                    String escrowTotalAmountCurrencyTokenValue = intentMaximumPurchase + " " + intentCurrency;
                    // The escrow lookup uses the reversed key "<currency>_<crypto>" and divides
                    // the maximum purchase by that rate.
                    String key = marketplaceCurrency + "_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);
                    String amount = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, key);
                    Log.i("Amount Rate", amount);

                    String escrowTotalAmountCryptoTokenAmount2 = BigDecimal.valueOf(Double.valueOf((Double.valueOf(intentMaximumPurchase) / Double.valueOf(amount)))).
                            setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    String escrowTotalAmountValue = escrowTotalAmountCryptoTokenAmount2 + " " + intentCryptocurrencyUnit;
                    escrowTotalAmountPriceTV.setText(escrowTotalAmountCurrencyTokenValue + " (" + escrowTotalAmountValue + ")");

                } else {

                    String marketplaceCurrency = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency);
                    // For c2c sell the fee conversion key is "<currency>_<crypto>", the reverse of
                    // the c2c buy branch.
                    String tradingFeekey = marketplaceCurrency + "_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);
                    String tradingFeeValueLocalCurrency = BigDecimal.valueOf(Double.valueOf(Double.valueOf(intentMaximumPurchase) * Double.valueOf(tradingFeeRate) / 100)).
                            setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    String tradingFeeValue2 = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, tradingFeekey))
                            * Double.valueOf(tradingFeeValueLocalCurrency))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    String tradingFeeValueCrypto = tradingFeeValueLocalCurrency + " " + intentCryptocurrencyUnit;
                    String tradingFeeValueRate = tradingFeeValue2 + " " + intentCurrency;
                    tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                    String escrowValueAmount = intentMaximumPurchase + " " + intentCryptocurrencyUnit;
                    // Only this lookup lowercases the crypto id part of the key.
                    String key = marketplaceCurrency + "_" + application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency).toLowerCase();
                    Log.d("ad confirmation",key);
                    String amount = MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, key);

                    // Here the escrow worth is a product, not a quotient: e.g. 2 × 300.5 = 601,
                    // then truncated to 2 decimals below.
                    Double escrowAmount = Double.valueOf(intentMaximumPurchase) * Double.valueOf(amount);
                    Log.d("ad confirmation","escrowTotalAmountWorth = "+escrowAmount);
                    String escrowTotalAmountCryptoValue = BigDecimal.valueOf((escrowAmount)).
                            setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                    String escrowTotalAmountValue = escrowTotalAmountCryptoValue + " " + intentCurrency;
                    escrowTotalAmountPriceTV.setText(escrowValueAmount + " (" + escrowTotalAmountValue + ")");
                }
            } else {

                // Reached only without the switch and without c2c for a trade type other than
                // "buy", since the outer if has already taken non-c2c buy with the switch off.
                double feeRate = Double.valueOf(tradingFeeRate);
                String key = application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency) + "_" +
                        application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency);


                String tradingFeeValue = null;
                // Fee = crypto amount × rate ÷ 100; e.g. 0.5 × 0.2 ÷ 100 = 0.001.
                Double fee = Double.valueOf(cryptoCurrencyAmount) * feeRate / 100;

                // cryptocurrency units are shown with 8 decimals, others with 2
                if (intentCryptocurrencyUnit.equals("BTC") || intentCryptocurrencyUnit.equals("TNC") || intentCryptocurrencyUnit.equals("ETH")
                || intentCryptocurrencyUnit.equals("BCH") || intentCryptocurrencyUnit.equals("LTC")){
                     tradingFeeValue = BigDecimal.valueOf(fee).
                     setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                }else{
                     tradingFeeValue = BigDecimal.valueOf(fee).
                             setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                }
                String tradingFeeValueCrypto = tradingFeeValue + " " + intentCryptocurrencyUnit;


                // The truncated fee string is multiplied by the "<currency>_<crypto>" rate and cut
                // to 2 decimals for the bracketed fiat value.
                String tradingFeeValue2 = BigDecimal.valueOf(Double.valueOf(Double.valueOf(MarketplaceUtil.getMarketplaceValueFromKey(apiPriceList, key))
                        * Double.valueOf(tradingFeeValue))).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                String tradingFeeValueRate = tradingFeeValue2 + " " + intentCurrency;
                tradingFeePriceTV.setText(tradingFeeValueCrypto + " (" + tradingFeeValueRate + ")");

                String escrowTotalTokenAmount = cryptoCurrencyAmount + " " + intentCryptocurrencyUnit;
                String escrowTotalTokenAmount2 = intentMaximumPurchase + " " + intentCurrency;
                escrowTotalAmountPriceTV.setText(escrowTotalTokenAmount + " (" + escrowTotalTokenAmount2 + ")");
            }

        }

        // Runs last, once the view references it uses are bound.
        updateSelectedPaymentMethodDisplayList();
    }

    /**
     * Confirm decides where the ad goes next; cancel only broadcasts and lets the receiver close
     * the screen.
     */
    private void initListener() {
        btnAdvertConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The payment ID list is copied to an array so placeOrderJson can wrap it as a
                // JSONArray.
                String[] paymentID = intentPaymentID.toArray(new String[intentPaymentID.size()]);
                String[] multiCurrencies;

                if (intentC2cMode) {
                    String crytoFullName;
                    Log.d("adconfirmation", "intent c2c mode");
                    // Only the first accepted currency is used in c2c mode, mapped through
                    // getMarketplaceCurrencyName with the "currencyCurrencyId" key.
                    crytoFullName = application.getMarketplaceCurrencyName("currencyCurrencyId", intentMultiCurrencies[0]);

                    multiCurrencies = new String[]{crytoFullName};
                } else {
                    Log.d("adconfirmation", "NOT intent c2c mode");
                    multiCurrencies = intentMultiCurrencies;

                }


                // Same formula as cryptoCurrencyAmount: maximum purchase ÷ original quote, e.g.
                // 1000 ÷ 250 = 4, truncated to 8 decimals.
                BigDecimal cryptoPriceAmount = BigDecimal.valueOf(Double.valueOf(intentMaximumPurchase) / Double.valueOf(intentOriAdvertisementQuote));
                String apiCryptoPriceAmount = cryptoPriceAmount.setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                String placeOrderJsonObject = placeOrderJson(multiCurrencies, paymentID, apiCryptoPriceAmount, theNuxTradingFeeSwitch);

                // Any sell ad, c2c or not, goes to the escrow screen; a c2c buy also does; only a
                // non-c2c buy is posted from here.
                if (intentTradeType.toLowerCase().equals("sell")) {
                    Intent intent = new Intent(CreateAdvertisementConfirmationActivity.this, MarketplaceEscrowActivity.class);
                    // advertisementID is empty and tradeCategory is "createAdvertisement" on this
                    // path, which is how these extras describe a new ad to the escrow screen.
                    intent.putExtra("advertisementID", "");
                    intent.putExtra("cryptoCurrencyAmount", apiCryptoPriceAmount);
                    intent.putExtra("priceForAPI", intentOriAdvertisementQuote);
                    intent.putExtra("currency", intentCurrency);
                    intent.putExtra("currencyAmount", intentMaximumPurchase);
                    intent.putExtra("cryptoCurrency", intentCryptocurrency);
                    intent.putExtra("tradeType", intentTradeType);
                    intent.putExtra("tradeMode", intentTradeMode);
                    intent.putExtra("tradeCategory", "createAdvertisement");
                    intent.putExtra("c2cMode", intentC2cMode);
                    intent.putExtra("placeOrderJson", placeOrderJsonObject);
                    intent.putExtra("escrowPageC2CWorthy",escrowPageC2CWorthy);
                    startActivity(intent);
                }else if(intentC2cMode) {
                    Intent intent = new Intent(CreateAdvertisementConfirmationActivity.this, MarketplaceEscrowActivity.class);
                    intent.putExtra("advertisementID", "");
                    intent.putExtra("cryptoCurrencyAmount", apiCryptoPriceAmount);
                    intent.putExtra("priceForAPI", intentOriAdvertisementQuote);
                    intent.putExtra("currencyAmount", intentMaximumPurchase);
                    // For c2c buy the currency and cryptoCurrency extras are swapped, each mapped
                    // to its "currencyCurrencyId" form.
                    if (intentTradeType.toLowerCase().equals("buy")) {
                        intent.putExtra("currency", application.getMarketplaceCurrencyName("currencyCurrencyId", intentCryptocurrency));
                        intent.putExtra("cryptoCurrency", application.getMarketplaceCurrencyName("currencyCurrencyId", intentCurrency));
                    } else {
                        intent.putExtra("currency", intentCurrency);
                        intent.putExtra("cryptoCurrency", intentCryptocurrency);
                    }
                    intent.putExtra("tradeType", intentTradeType);
                    intent.putExtra("tradeMode", intentTradeMode);
                    intent.putExtra("tradeCategory", "createAdvertisement");
                    intent.putExtra("c2cMode", true);
                    intent.putExtra("placeOrderJson", placeOrderJsonObject);
                    intent.putExtra("escrowPageC2CWorthy",escrowPageC2CWorthy);
                    startActivity(intent);
                }else {
                    // The result comes back as "marketPlaceBuySellOrderAPIResult" and is handled
                    // by the receiver, which starts the remaining steps.
                    MarketplaceUtil.callMarketPlaceBuyOrder(intentTradeType, intentTradeMode, false, placeOrderJsonObject, CreateAdvertisementConfirmationActivity.this, intentC2cMode,loadingDialog);
                }
            }
        });

        btnAdvertCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does not call finish; this broadcast reaches this activity's own
                // receiver, which finishes because redirect is "orderlisting", and any other
                // listener of the action can reload its listing.
                Intent intent = new Intent();
                intent.setAction("marketplaceAdvertisementOrderMessageAction");
                intent.putExtra("redirect", "orderlisting");
                intent.putExtra("action", "reloadlisting");
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Must run before anything uses getSupportActionBar, since setSupportActionBar installs this
     * toolbar as the action bar.
     */
    private void initToolbar() {
        advertToolbar = findViewById(R.id.advertisement_confirmation_toolbar);
        advertToolbar.setTitle(R.string.marketplace_advertisement_confirmation);
        setSupportActionBar(advertToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just closes this screen without broadcasting a reload.
        finish();
        return true;
    }

    /**
     * Copies every extra into the fields; the derived crypto amount is computed last, after the
     * maximum purchase and original quote are read.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            intentC2cMode = intent.getBooleanExtra("c2cMode", false);
            intentTradeMode = intent.getStringExtra("tradeMode");
            intentTradeType = intent.getStringExtra("tradeType");
            intentCryptocurrency = intent.getStringExtra("cryptocurrency");
            Log.d("adconfirmation", "intent cryptocurrency = " + intentCryptocurrency);
            intentCurrency = intent.getStringExtra("currency");
            Log.d("adconfirmation", "intent currency = " + intentCurrency);
            intentCryptocurrencyUnit = intent.getStringExtra("cryptocurrencyUnit");
            intentMinimumPurchase = intent.getStringExtra("minimumPurchase");
            intentMaximumPurchase = intent.getStringExtra("maximumPurchase");
            intentMaximumProcessingOrders = intent.getStringExtra("maximumProcessingOrders");
            intentInfo = intent.getStringExtra("info");
            intentRemarks = intent.getStringExtra("remarks");
            intentFloatingRatio = intent.getStringExtra("floatingRatio");
            intentMinimumPrice = intent.getStringExtra("minimumPrice");
            intentYourAdvertisementQuote = intent.getStringExtra("yourAdvertisementQuote");
            intentOriAdvertisementQuote = intent.getStringExtra("oriAdvertisementQuote");
            escrowPageC2CWorthy = intent.getStringExtra("escrowPageC2CWorthy");
            priceToPriceConversionList = intent.getStringExtra("priceToPriceConversionList");
            // These three extras are Serializable values, read through getExtras and cast to the
            // types the sending screen put in.
            intentPaymentID = (ArrayList<String>) intent.getExtras().getSerializable("paymentID");
            intentMultiCurrencies = (String[]) intent.getExtras().getSerializable("multiCurrencies");
            intentSelectedPaymentMethodArray = (String[]) intent.getExtras().getSerializable("selectedPaymentMethodArray");
            Log.d("adconfirmation","selectedPaymentMethod = "+Arrays.toString(intentSelectedPaymentMethodArray));
            theNuxTradingFeeSwitch = intent.getBooleanExtra("theNuxTradingFeeSwitch", false);
            tradingFeeRate = intent.getStringExtra("tradingFeeRate");
            apiPriceList = intent.getStringExtra("apiPriceList");
            // Pre-computes the crypto amount as maximum purchase ÷ original quote, truncated to 8
            // decimals; e.g. 500 ÷ 2000 = 0.25.
            cryptoCurrencyAmount = BigDecimal.valueOf(Double.valueOf(intentMaximumPurchase) / Double.valueOf(intentOriAdvertisementQuote)).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

            // The loading dialog is created here, so it exists only when an intent was present.
            loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back also just finishes, with no broadcast to the listing.
        finish();
    }

    private void updateSelectedPaymentMethodDisplayList() {
        // Clearing first keeps a repeated call from stacking duplicate icons.
        paymentMethodLinearLayout.removeAllViews();

        // Sizes and margins are read from application.getCurrentActivity()'s resources, and one
        // LayoutParams object is shared by every icon.
        LinearLayout.LayoutParams paymentIconLayoutParams = new LinearLayout.LayoutParams(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_width),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.confirm_create_advertisement_payment_method_image_height));
        paymentIconLayoutParams.setMargins(application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_left),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_top),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_right),
                application.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.payment_method_linearLayout_margin_bottom));

        for (int i = 0; i < intentSelectedPaymentMethodArray.length; i++) {

            final ImageView paymentIcon = new ImageView(context);
            // c2c ads use the "escrow" image set for each method name; others use the "bank" set.
            if (intentC2cMode) {
                paymentIcon.setImageResource(MarketplaceUtil.getDrawableImage(intentSelectedPaymentMethodArray[i], "escrow"));
            } else {
                paymentIcon.setImageResource(MarketplaceUtil.getDrawableImage(intentSelectedPaymentMethodArray[i], "bank"));
            }
            paymentIcon.setLayoutParams(paymentIconLayoutParams);
            // Padding is in raw pixels, unlike the size and margins, which come from dimension
            // resources.
            paymentIcon.setPadding(0, 5, 5, 0);
            paymentMethodLinearLayout.addView(paymentIcon);
        }
    }


    /**
     * Returns the order body as a JSON string; if any put throws, the trace is printed and
     * whatever was added so far is returned.
     */
    private String placeOrderJson(String[] currency, String[] paymentMethod, String cryptoPriceAmount, boolean theNuxTradingFeeStatus) {
        Log.d("adconfirmation", "order json = " + currency.toString() + " | " + paymentMethod + " | " + cryptoPriceAmount + " | " + theNuxTradingFeeStatus);
        JSONArray currencyJsonArray;
        JSONArray paymentMethodArray;
        JSONObject placeOrderJsonObject = new JSONObject();

        try {
            currencyJsonArray = new JSONArray(Arrays.asList(currency));
            paymentMethodArray = new JSONArray(Arrays.asList(paymentMethod));

            // The stream id joins the logged-in username with BuildConfig.host by "@".
            placeOrderJsonObject.put("stream_jid", application.getUsername() + "@" + BuildConfig.host);

            // Only a non-c2c sell sends the crypto amount as "max_purchase"; every other case
            // sends the maximum purchase as entered.
            if (intentTradeType.toLowerCase().equals("sell") && !intentC2cMode) {
                placeOrderJsonObject.put("max_purchase", cryptoPriceAmount);
            } else {
                placeOrderJsonObject.put("max_purchase", intentMaximumPurchase);
            }

            // c2c ads convert the minimum with the displayed quote: e.g. minimum 100 and quote 4
            // give 400 for sell and 25 for buy, truncated to 8 decimals.
            if (!intentC2cMode) {
                placeOrderJsonObject.put("min_purchase", intentMinimumPurchase);
            } else {
                String tempCryptoPriceAmount = "";
                if (intentTradeType.toLowerCase().equals("sell")) {
                    tempCryptoPriceAmount = BigDecimal.valueOf(Double.valueOf(intentYourAdvertisementQuote)*Double.valueOf(intentMinimumPurchase))
                            .setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();

                } else {
                    tempCryptoPriceAmount = BigDecimal.valueOf(Double.valueOf(intentMinimumPurchase)/Double.valueOf(intentYourAdvertisementQuote))
                            .setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
                }
                placeOrderJsonObject.put("min_purchase", tempCryptoPriceAmount);
            }

            placeOrderJsonObject.put("currency", currencyJsonArray);
            placeOrderJsonObject.put("crypto_currency", intentCryptocurrency);


            placeOrderJsonObject.put("max_processing_orders", intentMaximumProcessingOrders);
            placeOrderJsonObject.put("payment_method", paymentMethodArray);
            placeOrderJsonObject.put("remarks", intentRemarks);
            placeOrderJsonObject.put("info", intentInfo);

            // "fix" mode sends the displayed quote; every other mode sends the original quote.
            if (intentTradeMode.toLowerCase().equals("fix")) {
                placeOrderJsonObject.put("price", intentYourAdvertisementQuote);
            } else {
                placeOrderJsonObject.put("price", intentOriAdvertisementQuote);
            }

            if (intentTradeMode.toLowerCase().equals("float")) {
                // Booleans are sent as the strings "true" and "false" here and in
                // "tnc_trading_fee" below.
                placeOrderJsonObject.put("fix_price", "false");
                placeOrderJsonObject.put("floating_ratio", intentFloatingRatio);
                if (intentTradeType.toLowerCase().equals("sell")) {
                    // Both keys carry intentMinimumPrice; only the key name changes with the trade
                    // type.
                    placeOrderJsonObject.put("minimum_price", intentMinimumPrice);
                } else {
                    placeOrderJsonObject.put("maximum_price", intentMinimumPrice);
                }
            } else {
                placeOrderJsonObject.put("fix_price", "true");
            }

            if (theNuxTradingFeeStatus) {
                placeOrderJsonObject.put("tnc_trading_fee", "true");
            } else {
                placeOrderJsonObject.put("tnc_trading_fee", "false");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JSON is returned as text because it travels as a string extra or a string argument
        // to MarketplaceUtil.
        return placeOrderJsonObject.toString();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the OK handler always runs;
     * redirect "orderlisting" then broadcasts and closes this screen through its receiver, and any
     * other value only closes the dialog.
     */
    private void promptAlertDialog(String alertDialogMessage, String redirect) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertDialogMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (redirect.equals("orderlisting")) {
                            Intent intent = new Intent();
                            intent.setAction("marketplaceAdvertisementOrderMessageAction");
                            intent.putExtra("redirect", "orderlisting");
                            intent.putExtra("action", "reloadlisting");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the unit_conversion of the first wallet row whose type matches cryptoType
     * case-insensitively for the current account; freeStyleSelect returns rows as lists of column
     * values.
     */
    private String checkFeeConversionRate(String cryptoType) {
        // quotes are doubled so the values cannot break out of the SQL string literals
        String selectSQL = "SELECT unit_conversion " +
                "FROM wallet " +
                "WHERE LOWER(type) = '" + cryptoType.toLowerCase().replace("'", "''") + "' " +
                "AND accountID = '" + String.valueOf(application.getAccountID()).replace("'", "''") + "'";
        ArrayList data = DatabaseHelper.freeStyleSelect(selectSQL);

        if (!data.isEmpty()) {
            // Row 0, column 0, matching the single column selected above.
            return ((ArrayList) data.get(0)).get(0).toString();
        } else {
            // An empty result gives "", which is passed on as the fee conversion rate.
            return "";
        }
    }
}
