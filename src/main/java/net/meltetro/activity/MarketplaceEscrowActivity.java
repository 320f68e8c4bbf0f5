/*
 * Shows how much will be put in escrow for a marketplace trade, next to the matching wallet
 * balance. It asks the user to confirm, then drives a chain of asynchronous MarketplaceUtil calls
 * whose results come back as local broadcasts to one receiver. onCreate registers that receiver.
 * Each onResume re-reads the intent extras into fields, binds the views and fills in the balance.
 * Each success branch in the receiver starts the next call, and each failure dismisses the loading
 * dialog and shows a message. The trading fee, order id and escrow address from the buy/sell
 * result are kept in fields for the later fee-escrow step.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Wallet;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MarketplaceUtil;
import net.meltetro.util.WalletUtils;

/**
 * Implements View.OnClickListener so the single escrow button routes through onClick in this
 * class.
 */
public class MarketplaceEscrowActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MarketplaceEscrow";

    private AlertDialog alertDialog;
    /**
     * Created once in onCreate and handed to every MarketplaceUtil call; every failure branch of
     * the receiver dismisses it before showing a dialog.
     */
    private Dialog loadingDialog;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives results that
     * arrive while the activity is paused.
     */
    private BroadcastReceiver broadcastReceiver;

    private XunApplication application;
    Toolbar toolbar;
    ImageView cryptCurrencyImage;
    TextView cryptoCurrencyBalance;
    TextView cryptoCurrencyShortName;
    TextView cryptoCurrencyEscrowAmount;
    TextView cryptoCurrencyEscrowWorth;
    Button escrowButton;

    /**
     * Filled from the intent only while still null, so a value stored from a
     * marketPlaceBuySellOrderAPIResult broadcast is not overwritten when onResume re-reads the
     * intent.
     */
    String advertisementID;
    String cryptoCurrencyAmount;
    String priceForAPI;
    String currency;
    String cryptoCurrency;
    /**
     * For buy trades this holds the looked-up cryptocurrencyName when one exists, otherwise the
     * same id as cryptoCurrency; it is used only in confirmation text.
     */
    private String cryptoToEscrow;
    String currencyAmount;
    String tradeType;
    Boolean c2cMode = false;
    String tradeCategory;
    /**
     * Set by checkWalletBalance from the matched wallet row. It stays null when no row matches,
     * and it is later passed as the unit conversion for the buy/sell escrow submission.
     */
    String unitConversion;
    String placeOrderJson;
    String tradeMode;
    /**
     * The empty default is replaced by the intent extra in readIntent, which is null when the
     * extra is absent.
     */
    private String escrowPageC2CWorthy = "";
    /**
     * apiTradingFee, eOrderID and eWalletAddress are only assigned in the
     * marketPlaceBuySellOrderAPIResult branch and are read again in the
     * marketOrderUpdateServerAPIResult fee step.
     */
    String apiTradingFee;
    String eOrderID;
    String eWalletAddress;
    /**
     * When equal to "placeorder", it selects the literal "Order placed successfully." message over
     * the string resource on final success.
     */
    private String type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_marketplace_escrow);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(this);
        // Registering here rather than in onResume gives exactly one registration per activity
        // instance, matching the single unregister in onDestroy.
        setupBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before initViews, which reads tradeCategory, tradeType, currency and the
        // amounts; toLowerCase on a null one of those would throw there.
        readIntent();

        toolbarSetup();

        initViews();

        // Requests fresh wallet data; the receiver's updateWalletInfo case reruns
        // checkWalletBalance so the balance label follows that refresh.
        application.getWalletInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private void toolbarSetup() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Send");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Looks views up on every resume and picks which intent amount goes in the amount label and
     * which in the bracketed worth label, depending on mode, category and trade side.
     */
    private void initViews() {
        cryptCurrencyImage = findViewById(R.id.cryptCurrencyImage);
        cryptoCurrencyBalance = findViewById(R.id.cryptoCurrencyBalance);
        cryptoCurrencyShortName = findViewById(R.id.cryptoCurrencyShortName);
        cryptoCurrencyEscrowAmount = findViewById(R.id.cryptoCurrencyEscrowAmount);
        cryptoCurrencyEscrowWorth = findViewById(R.id.cryptoCurrencyEscrowWorth);
        escrowButton = findViewById(R.id.escrowButton);
        escrowButton.setOnClickListener(this);

        // Outside C2C mode the crypto amount is primary and the fiat-side amount is shown in
        // brackets with the upper-cased currency, e.g. "0.5" and "(100 XYZ)".
        if (!c2cMode) {
            cryptoCurrencyEscrowAmount.setText(cryptoCurrencyAmount);
            cryptoCurrencyEscrowWorth.setText("(" + currencyAmount + " " + currency.toUpperCase() + ")");
        } else {
            // In C2C mode tradeCategory and tradeType must be non-null. An advertisement being
            // created always shows currencyAmount as the main figure; only the bracketed value
            // differs by side.
            if (tradeCategory.toLowerCase().equals("createadvertisement")) {
                if (tradeType.toLowerCase().equals("sell")) {
                    cryptoCurrencyEscrowAmount.setText(currencyAmount);
                    cryptoCurrencyEscrowWorth.setText("(" + escrowPageC2CWorthy + " " + currency.toUpperCase() + ")");
                } else {
                    cryptoCurrencyEscrowAmount.setText(currencyAmount);
                    cryptoCurrencyEscrowWorth.setText("(" + cryptoCurrencyAmount + " " + currency.toUpperCase() + ")");
                }
            } else {
                if (tradeType.toLowerCase().equals("sell")) {
                    cryptoCurrencyEscrowAmount.setText(cryptoCurrencyAmount);
                    cryptoCurrencyEscrowWorth.setText("(" + currencyAmount + " " + currency.toUpperCase() + ")");
                } else {
                    cryptoCurrencyEscrowAmount.setText(currencyAmount);
                    // This is the only branch that labels the bracketed value with the currency's
                    // cryptocurrencyShortName lookup rather than the mapped currency id.
                    cryptoCurrencyEscrowWorth.setText("(" + cryptoCurrencyAmount + " " + application.getMarketplaceCurrencyName("cryptocurrencyShortName", currency).toUpperCase() + ")");
                }
            }
        }

        // Runs after the views are bound because it writes the balance, short name and icon
        // straight into them.
        checkWalletBalance();

        Log.i("DV", "Dev CHECK EscrowPageC2CWorthy : " + escrowPageC2CWorthy);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.escrowButton) {
            String alertMsg = "";

            // The message argument order is always amount, currency name, then the localized
            // buy/sell word.
            if (c2cMode) {
                if (tradeCategory.toLowerCase().equals("createadvertisement")) {
                    alertMsg = getString(R.string.buy_sell_ad_transfer_escrow_confirmation, currencyAmount, this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoCurrency), tradeType.toLowerCase().equals("buy") ? getString(R.string.buy) : getString(R.string.sell));
                } else {
                    // For an order in C2C mode, buy uses currencyAmount with the cryptoCurrency
                    // name, and sell uses cryptoCurrencyAmount with the cryptoToEscrow name.
                    alertMsg = getString(R.string.buy_sell_ad_transfer_escrow_confirmation, tradeType.toLowerCase().equals("buy") ? currencyAmount : cryptoCurrencyAmount, tradeType.toLowerCase().equals("buy") ? this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoCurrency) : this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoToEscrow), tradeType.toLowerCase().equals("buy") ? getString(R.string.buy) : getString(R.string.sell));
                }
            } else {
                alertMsg = getString(R.string.sell_ad_transfer_escrow_confirmation, cryptoCurrencyAmount, this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoToEscrow), tradeType.toLowerCase().equals("buy") ? getString(R.string.buy) : getString(R.string.sell));
            }

            // Nothing is sent to the server until the positive button of this dialog is pressed.
            promptConfirmationDialog(alertMsg);
        }
    }

    /**
     * Copies every extra into fields, then maps the raw currency extras through
     * getMarketplaceCurrencyName; wallet queries and API calls later use the mapped values.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            General.printIntentExtras(TAG, intent);
            if (advertisementID == null) {
                advertisementID = intent.getStringExtra("advertisementID");
            }
            cryptoCurrencyAmount = intent.getStringExtra("cryptoCurrencyAmount");
            priceForAPI = intent.getStringExtra("priceForAPI");
            currency = intent.getStringExtra("currency");
            cryptoCurrency = intent.getStringExtra("cryptoCurrency");
            currencyAmount = intent.getStringExtra("currencyAmount");
            tradeType = intent.getStringExtra("tradeType");
            // A missing extra falls back to false, i.e. the non-C2C display and order paths.
            c2cMode = intent.getBooleanExtra("c2cMode", false);
            Log.d(TAG, "c2c mode = " + c2cMode);
            tradeCategory = intent.getStringExtra("tradeCategory");
            placeOrderJson = intent.getStringExtra("placeOrderJson");
            tradeMode = intent.getStringExtra("tradeMode");
            escrowPageC2CWorthy = intent.getStringExtra("escrowPageC2CWorthy");
            type = intent.getStringExtra("type");

            // The "currencyCurrencyId" lookup replaces the raw extra, so cryptoCurrency and
            // currency hold the mapped values from here on.
            cryptoCurrency = this.application.getMarketplaceCurrencyName("currencyCurrencyId", cryptoCurrency);
            Log.d(TAG, "crypto currency = " + cryptoCurrency);
            currency = this.application.getMarketplaceCurrencyName("currencyCurrencyId", currency);

            // tradeType must be present or this line throws. Example: on a buy whose lookup
            // returns "Token", cryptoToEscrow becomes "Token"; an empty lookup, or any sell, keeps
            // the mapped id.
            if (tradeType.toLowerCase().equals("buy")) {
                if (!this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoCurrency).isEmpty()) {
                    cryptoToEscrow = this.application.getMarketplaceCurrencyName("cryptocurrencyName", cryptoCurrency);
                } else {
                    cryptoToEscrow = cryptoCurrency;
                }
            } else {
                cryptoToEscrow = cryptoCurrency;
            }
        }
    }

    /**
     * Returns the unit_conversion of the first wallet row whose type matches case-insensitively
     * for the current account, or "" when no row exists; sqlEscapeString quotes both values for
     * the SQL literal.
     */
    private String checkFeeConversionRate(String feeCryptoCurrency) {
        ArrayList arrayList = DatabaseHelper.freeStyleSelect("SELECT unit_conversion FROM wallet WHERE LOWER(type) = " + DatabaseUtils.sqlEscapeString(feeCryptoCurrency.toLowerCase()) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID())));
        if (!arrayList.isEmpty()) {
            return ((ArrayList) arrayList.get(0)).get(0).toString();
        }

        return "";
    }

    /**
     * Tries a match on wallet type first and then on short_name, so cryptoCurrency may hold
     * either. The first row of the first match wins. With no match, the views and unitConversion
     * keep their previous values.
     */
    private void checkWalletBalance() {
        ArrayList arrayList = DatabaseHelper.freeStyleSelect("SELECT short_name, balance, unit_conversion FROM wallet WHERE lower(type) = " + DatabaseUtils.sqlEscapeString(cryptoCurrency.toLowerCase()) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID())));
        if (!arrayList.isEmpty()) {
            String cryptoCurrencyShortName = ((ArrayList) arrayList.get(0)).get(0).toString().toUpperCase();
            String balance = ((ArrayList) arrayList.get(0)).get(1).toString();
            unitConversion = ((ArrayList) arrayList.get(0)).get(2).toString();
            Log.d(TAG, cryptoCurrencyShortName + " | " + balance + " | " + unitConversion);
            // Balances are stored in whole units and divided by unit_conversion. divide without a
            // MathContext is exact: it throws ArithmeticException when the quotient does not
            // terminate, and also when unit_conversion is zero.
            BigDecimal walletBalance = (new BigDecimal(balance).divide(new BigDecimal(unitConversion)));
            // Example: balance 150000000 and unit_conversion 100000000 give 1.5. setScale(8,
            // ROUND_DOWN) gives 1.50000000, and stripping zeros gives 1.5, shown as "1.5 XYZ".
            // toPlainString keeps a value like 10 from printing as 1E+1.
            String walletBalanceString = walletBalance.setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString() + " " + cryptoCurrencyShortName;
            System.out.println("walletBalance = " + walletBalance + ", walletBalanceString = " + walletBalanceString);
            cryptoCurrencyBalance.setText(walletBalanceString);
            this.cryptoCurrencyShortName.setText(cryptoCurrencyShortName);
            cryptCurrencyImage.setImageBitmap(WalletUtils.getWalletImageDrawable(cryptoCurrencyShortName));
        } else {
            // Fallback for when cryptoCurrency is a short name rather than a type; it reads the
            // same three columns.
            arrayList = DatabaseHelper.freeStyleSelect("SELECT short_name, balance, unit_conversion FROM wallet WHERE lower(short_name) = " + DatabaseUtils.sqlEscapeString(cryptoCurrency.toLowerCase()) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID())));
            if (!arrayList.isEmpty()) {
                String cryptoCurrencyShortName = ((ArrayList) arrayList.get(0)).get(0).toString().toUpperCase();
                String balance = ((ArrayList) arrayList.get(0)).get(1).toString();
                unitConversion = ((ArrayList) arrayList.get(0)).get(2).toString();
                Log.d(TAG, cryptoCurrencyShortName + " | " + balance + " | " + unitConversion);
                BigDecimal walletBalance = (new BigDecimal(balance).divide(new BigDecimal(unitConversion)));
                String walletBalanceString = walletBalance.setScale(8, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString() + " " + cryptoCurrencyShortName;
                System.out.println("walletBalance = " + walletBalance + ", walletBalanceString = " + walletBalanceString);
                cryptoCurrencyBalance.setText(walletBalanceString);
                this.cryptoCurrencyShortName.setText(cryptoCurrencyShortName);
                cryptCurrencyImage.setImageBitmap(WalletUtils.getWalletImageDrawable(cryptoCurrencyShortName));
            }
        }
    }

    private void setupBroadcastReceiver() {
        // Each case reads the result extras for one API step. On success it calls the next
        // MarketplaceUtil step; on failure it dismisses the loading dialog and shows the API
        // message.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "updateWalletInfo":
                        checkWalletBalance();
                        break;

                    // The result of callMarketplaceOrderAPI started from the confirmation dialog.
                    case "marketplaceOrderAPIResult":
                        String apiResult = intent.getStringExtra("apiResult");
                        String apiMessage = intent.getStringExtra("apiMessage");
                        intent.getStringExtra("tradeType");
                        boolean apiC2CMode = intent.getBooleanExtra("c2cMode", false);

                        String orderID = intent.getStringExtra("orderID");
                        String walletAddress = intent.getStringExtra("walletAddress");

                        String escrowAmount = intent.getStringExtra("escrow_amount");
                        String escrowCryptoCurrency = intent.getStringExtra("escrow_cryptocurrency");

                        // Get wallet unit conversion
                        ArrayList returnCol = new ArrayList<String>() {{
                            add("unit_conversion");
                        }};
                        WalletDBHelper walletDBHelper = new WalletDBHelper(context);
                        // Unlike the other wallet queries, this one filters only by type, not by
                        // account. get(0) on the next line expects at least one row; an empty list
                        // makes it throw.
                        ArrayList<Wallet> wallets = walletDBHelper.selectWalletTable(returnCol, "lower(type) = " + DatabaseUtils.sqlEscapeString(escrowCryptoCurrency.toLowerCase()), "", "", null);
                        String unitChange = wallets.get(0).getUnitChange();

                        // On success the escrow is submitted with type "transact". advertisementID
                        // and orderID go through Integer.valueOf, so both must be decimal integer
                        // strings. The activity's own tradeType is used, not the broadcast's.
                        if (apiResult.toLowerCase().equals("success")) {
                            MarketplaceUtil.signedSubmitEscrowTransaction(Integer.valueOf(advertisementID), Integer.valueOf(orderID), escrowAmount, escrowCryptoCurrency, walletAddress, escrowCryptoCurrency.toLowerCase(), unitChange, tradeType, MarketplaceEscrowActivity.this, "transact", apiC2CMode);
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            // An empty redirect means pressing OK only closes the dialog, and the
                            // user stays on this screen.
                            promptAlertDialog(apiMessage, "");
                        }

                        break;

                    case "verifyInternalTransferAPIResult":
                        String apiResultVITAR = intent.getStringExtra("apiResult");
                        String apiMessageVITAR = intent.getStringExtra("apiMessage");
                        String apiTradeTypeVITAR = intent.getStringExtra("tradeType");
                        String apiTransactTypeVITAR = intent.getStringExtra("apiTransactType");

                        // On success the transfer is signed locally with the application's key. An
                        // empty signed result is treated as a failure and shows the generic
                        // placement-failed message.
                        if (apiResultVITAR.toLowerCase().equals("success")) {
                            String receiverInternalAddress = intent.getStringExtra("receiverInternalAddress");
                            String amountInHexaDecimal = intent.getStringExtra("amountInHexaDecimal");
                            String nonce = intent.getStringExtra("nonce");
                            String contract = intent.getStringExtra("contract");
                            // Missing id extras default to 0 rather than failing.
                            int advertisementId = intent.getIntExtra("advertisementId", 0);
                            int orderId = intent.getIntExtra("orderId", 0);
                            String privateKey = application.getCryptoPrivateKey();

                            String rawTransactionHash = MarketplaceUtil.signedCryptoTransaction(receiverInternalAddress, amountInHexaDecimal, nonce, contract, privateKey);
                            if (!rawTransactionHash.isEmpty()) {
                                // Passes the activity's c2cMode field rather than a c2cMode extra
                                // from this broadcast.
                                MarketplaceUtil.callGetTransactionTokenAPI(apiTradeTypeVITAR, rawTransactionHash, advertisementId, orderId, MarketplaceEscrowActivity.this, apiTransactTypeVITAR, c2cMode, loadingDialog);
                            } else {
                                MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                promptAlertDialog(getString(R.string.buy_sell_ad_placed_failed), "");
                            }
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            promptAlertDialog(apiMessageVITAR, "");
                        }

                        break;

                    case "getTransactionTokenAPIResult":
                        String apiResultGTTAR = intent.getStringExtra("apiResult");
                        String apiMessageGTTAR = intent.getStringExtra("apiMessage");
                        String apiTradeTypeGTTAR = intent.getStringExtra("tradeType");
                        String apiTransactTypeGTTAR = intent.getStringExtra("apiTransactType");
                        boolean apiC2CModeGTTAR = intent.getBooleanExtra("c2cMode", false);

                        // On success the signed hash and the returned token are forwarded to
                        // callInternalTransferAPI, with the c2cMode taken from this broadcast.
                        if (apiResultGTTAR.toLowerCase().equals("success")) {
                            String transactionToken = intent.getStringExtra("transactionToken");
                            String rawTransactionHash = intent.getStringExtra("rawTransactionHash");
                            int advertisementId = intent.getIntExtra("advertisementId", 0);
                            int orderId = intent.getIntExtra("orderId", 0);

                            MarketplaceUtil.callInternalTransferAPI(rawTransactionHash, transactionToken, advertisementId, orderId, apiTradeTypeGTTAR, application, MarketplaceEscrowActivity.this, apiTransactTypeGTTAR, apiC2CModeGTTAR, loadingDialog);
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            promptAlertDialog(apiMessageGTTAR, "");
                        }

                        break;

                    case "internalTransferAPIResult":
                        String apiResultITAR = intent.getStringExtra("apiResult");
                        String apiMessageITAR = intent.getStringExtra("apiMessage");
                        intent.getStringExtra("tradeType");
                        String apiTransactTypeITAR = intent.getStringExtra("apiTransactType");
                        boolean apiC2CModeITAR = intent.getBooleanExtra("c2cMode", false);

                        // On success the resulting transactionHash is forwarded to the server
                        // order-update call; the activity's tradeType is used again here.
                        if (apiResultITAR.toLowerCase().equals("success")) {
                            int advertisementId = intent.getIntExtra("advertisementId", 0);
                            int orderId = intent.getIntExtra("orderId", 0);
                            String transactionHash = intent.getStringExtra("transactionHash");

                            MarketplaceUtil.callMarketOrderUpdateServerTransactionHash(advertisementId, orderId, transactionHash, tradeType, MarketplaceEscrowActivity.this, apiTransactTypeITAR, apiC2CModeITAR, loadingDialog);
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            promptAlertDialog(apiMessageITAR, "");
                        }

                        break;

                    case "marketOrderUpdateServerAPIResult":
                        String apiResultMOUSAR = intent.getStringExtra("apiResult");
                        String apiMessageMOUSAR = intent.getStringExtra("apiMessage");
                        intent.getStringExtra("tradeType");
                        String apiTransactTypeMOUSAR = intent.getStringExtra("apiTransactType");
                        boolean apiC2CModeMOUSAR = intent.getBooleanExtra("c2cMode", false);

                        Log.d(TAG, action + " | " + apiResultMOUSAR);

                        // On success this either starts a fee escrow or ends the flow with a
                        // success dialog whose OK redirects to the order listing.
                        if (apiResultMOUSAR.toLowerCase().equals("success")) {
                            // Check trading fee
                            String feeQuantity = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee, "quantity");
                            String feeCryptoCurrency = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee, "crypto_currency");
                            String feeOrderId = MarketplaceUtil.getMarketplaceValueFromKey(apiTradingFee, "order_id");

                            // A fee is escrowed only when quantity, currency and order id are all
                            // non-empty and not "0", and the transact type is "transact". The fee
                            // submission itself is tagged "fee", so only a "transact" result can
                            // start it.
                            if (!feeQuantity.isEmpty() && !feeCryptoCurrency.isEmpty() && !feeOrderId.isEmpty()
                                    && !feeQuantity.equals("0") && !feeCryptoCurrency.equals("0") && !feeOrderId.equals("0")
                                    && apiTransactTypeMOUSAR.toLowerCase().equals("transact")) {
                                // Can be "" when the account has no wallet for the fee currency;
                                // that value is passed through unchanged.
                                String feeConversionRate = checkFeeConversionRate(feeCryptoCurrency);
                                Log.i("test", "feeQuantity: " + feeQuantity + "| feeCryptoCurrency: " + feeCryptoCurrency + "| feeConversionRate: " + feeConversionRate);
                                // Sends the fee to the escrow address and uses the advertisement
                                // id stored from the buy/sell result, with the fee's own order id.
                                MarketplaceUtil.signedSubmitEscrowTransaction(Integer.valueOf(advertisementID), Integer.valueOf(feeOrderId), feeQuantity, feeCryptoCurrency, eWalletAddress, feeCryptoCurrency.toLowerCase(), feeConversionRate, tradeType, MarketplaceEscrowActivity.this, "fee", apiC2CModeMOUSAR);
                            } else {
                                if(!TextUtils.isEmpty(type) && type.equals("placeorder")){
                                    MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                    promptAlertDialog("Order placed successfully." , "orderlisting");
                                }
                                else {
                                    MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                    promptAlertDialog(getString(R.string.buy_sell_ad_placed_success), "orderlisting");
                                }
                            }
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            // A failed server update also redirects on OK, closing this screen
                            // through the message-action case below.
                            promptAlertDialog(apiMessageMOUSAR, "orderlisting");
                        }

                        break;

                    // Raised by promptAlertDialog's OK button. It goes through
                    // LocalBroadcastManager, so this same receiver gets it and finishes the
                    // activity when redirect is "orderlisting".
                    case "marketplaceAdvertisementOrderMessageAction":
                        String messageAction = intent.getStringExtra("redirect");

                        if (messageAction.toLowerCase().equals("orderlisting")) {
                            finish();
                        }

                        break;

                    // The result of callMarketPlaceSellOrder or callMarketPlaceBuyOrder for a new
                    // advertisement. It needs a non-empty advertisement id, order id and escrow
                    // address, none equal to the text "null", before submitting the escrow.
                    case "marketPlaceBuySellOrderAPIResult":
                        String apiEscrowAddress = intent.getStringExtra("apiEscrowAddress");
                        String apiAdvertisementOrderId = intent.getStringExtra("apiAdvertisementOrderId");
                        String apiAdvertisementId = intent.getStringExtra("apiAdvertisementId");
                        String apiAPIResult = intent.getStringExtra("apiResult");
                        String apiAPIMessage = intent.getStringExtra("apiMessage");
                        String apiTradeTypePBSOAR = intent.getStringExtra("tradeType");
                        String apiQuantity = intent.getStringExtra("apiQuantity");
                        boolean apiC2CModePBSOAR = intent.getBooleanExtra("c2cMode", false);

                        if (apiAPIResult.toLowerCase().equals("success")) {
                            // Assigned before the checks below, so even a rejected result leaves
                            // this value in the field.
                            advertisementID = apiAdvertisementId;
                            if (!advertisementID.isEmpty() && !advertisementID.equals("null")) {
                                if (!apiAdvertisementOrderId.isEmpty() && !apiAdvertisementOrderId.equals("null")) {
                                    if (!apiEscrowAddress.isEmpty() && !apiEscrowAddress.equals("null")) {
                                        // Saved for the fee step in the
                                        // marketOrderUpdateServerAPIResult branch, which runs
                                        // later in the chain.
                                        apiTradingFee = intent.getStringExtra("apiTradingFee");
                                        eOrderID = apiAdvertisementOrderId;
                                        eWalletAddress = apiEscrowAddress;
                                        // Escrows apiQuantity of cryptoCurrency using the
                                        // unitConversion read by checkWalletBalance, and takes the
                                        // trade type and C2C flag from this broadcast.
                                        MarketplaceUtil.signedSubmitEscrowTransaction(Integer.valueOf(advertisementID), Integer.valueOf(eOrderID), apiQuantity, cryptoCurrency, eWalletAddress, cryptoCurrency.toLowerCase(), unitConversion, apiTradeTypePBSOAR, MarketplaceEscrowActivity.this, "transact", apiC2CModePBSOAR);
                                    } else {
                                        MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                        // Each missing-value case shows the API message and closes
                                        // the screen on OK, the same as an outright failure.
                                        promptAlertDialog(apiAPIMessage, "orderlisting");
                                    }
                                } else {
                                    MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                    promptAlertDialog(apiAPIMessage, "orderlisting");
                                }
                            } else {
                                MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                                promptAlertDialog(apiAPIMessage, "orderlisting");
                            }
                        } else {
                            MarketplaceUtil.dismissLoadingDialogMP(MarketplaceEscrowActivity.this, loadingDialog);
                            promptAlertDialog(apiAPIMessage, "orderlisting");
                        }

                        break;
                }
            }
        };

        // Must list every action the switch handles; an action left out here never reaches
        // onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updateWalletInfo");
        intentFilter.addAction("marketplaceOrderAPIResult");
        intentFilter.addAction("verifyInternalTransferAPIResult");
        intentFilter.addAction("getTransactionTokenAPIResult");
        intentFilter.addAction("internalTransferAPIResult");
        intentFilter.addAction("marketOrderUpdateServerAPIResult");
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");
        intentFilter.addAction("marketPlaceBuySellOrderAPIResult");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The positive button chooses the API. createadvertisement sends placeOrderJson to the sell or
     * buy order call; any other category places an order on advertisementID. The null negative
     * listener just closes the dialog.
     */
    private void promptConfirmationDialog(String alertMsg) {
        System.out.println("placeOrderJson = " + placeOrderJson);

        AlertDialog.Builder builder = new AlertDialog.Builder(MarketplaceEscrowActivity.this);
        builder.setMessage(alertMsg)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tradeCategory.toLowerCase().equals("createadvertisement")) {
                            if (tradeType.toLowerCase().equals("sell")) {
                                MarketplaceUtil.callMarketPlaceSellOrder(tradeType, tradeMode, c2cMode, placeOrderJson, MarketplaceEscrowActivity.this, loadingDialog);
                            } else {
                                // c2cMode is passed twice, matching that call's parameter list.
                                MarketplaceUtil.callMarketPlaceBuyOrder(tradeType, tradeMode, c2cMode, placeOrderJson, MarketplaceEscrowActivity.this, c2cMode, loadingDialog);
                            }
                        } else {
                            // C2C buy sends cryptoCurrencyAmount with cryptoCurrency, and C2C sell
                            // sends currencyAmount with currency. Outside C2C mode it sends
                            // cryptoCurrencyAmount with the lower-cased currency, whatever the
                            // side.
                            if (c2cMode) {
                                if (tradeType.toLowerCase().equals("buy")) {
                                    MarketplaceUtil.callMarketplaceOrderAPI(Integer.valueOf(advertisementID), cryptoCurrencyAmount, priceForAPI, cryptoCurrency, tradeType, MarketplaceEscrowActivity.this, c2cMode, loadingDialog);
                                } else {
                                    MarketplaceUtil.callMarketplaceOrderAPI(Integer.valueOf(advertisementID), currencyAmount, priceForAPI, currency, tradeType, MarketplaceEscrowActivity.this, c2cMode, loadingDialog);
                                }
                            } else {
                                MarketplaceUtil.callMarketplaceOrderAPI(Integer.valueOf(advertisementID), cryptoCurrencyAmount, priceForAPI, currency.toLowerCase(), tradeType, MarketplaceEscrowActivity.this, c2cMode, loadingDialog);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.all_dialog_cancel), null);
        builder.create().show();
    }

    /**
     * Not cancelable, so the user must press OK. redirect must be non-null because equals is
     * called on it; an empty string just closes the dialog.
     */
    private void promptAlertDialog(String alertMsg, String redirect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MarketplaceEscrowActivity.this);
        builder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (redirect.equals("orderlisting")) {
                            // The broadcast carries action
                            // "marketplaceAdvertisementOrderMessageAction" with redirect
                            // "orderlisting"; this activity's receiver reacts by finishing, and
                            // the "reloadlisting" extra is not read here.
                            Intent intent = new Intent();
                            intent.setAction("marketplaceAdvertisementOrderMessageAction");
                            intent.putExtra("redirect", "orderlisting");
                            intent.putExtra("action", "reloadlisting");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });
        builder.create().show();
    }
}
