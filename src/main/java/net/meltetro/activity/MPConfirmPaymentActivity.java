/*
 * Confirmation screen for a marketplace buy or sell order. It shows the price, amount and quantity
 * passed in by the intent; after Continue and an OK in the confirmation dialog, it either opens
 * MarketplaceEscrowActivity (for sell or C2C orders) or calls the order API directly (for non-C2C
 * buys). API results and redirect requests arrive as local broadcasts, through a receiver
 * registered in onCreate and unregistered in onDestroy. onCreate's order matters: readIntent needs
 * the application set, displayUI needs both the views and the intent values, and the receiver must
 * exist before onResume can replay a result that arrived while the screen was paused.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.MarketplaceUtil;

public class MPConfirmPaymentActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView tvTransferRemind;
    private TextView tvTransferMessage;
    private TextView tvTrasferPrice;
    private TextView transferAmountType;
    private TextView tvTransferAmount;
    private TextView transferQuantityType;
    private TextView tvTransferQuantity;
    private Button btnContinue;
    private Button btnCancel;

    private XunApplication application;

    /**
     * The fields from here to type are filled only by readIntent, from intent extras of the same
     * names; each is null if its extra is missing.
     */
    private String price;
    private String priceForAPI;
    private String currency;
    private String cryptoCurrency;
    private String currencyAmount;
    private String cryptoQuantity;
    private String tradeType;
    private String userMobile;
    private String userNick;
    private String advertisementID;
    private String cryptoCurrencyAmount;
    private String type;
    /**
     * True when the application has a "cryptocurrencyName" entry for the fiat currency; it selects
     * the escrow path and the swapped currency extras for buy orders.
     */
    private boolean c2cMode;


    /**
     * Created in onCreate, passed into the order API call, and dismissed by the receiver once a
     * buy result arrives.
     */
    private Dialog loadingDialog;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * This is set in onResume and onPause, so API results of this screen's own order call that
     * arrive while it is not in the foreground are held in pendingOrderResult until it resumes.
     */
    private Boolean isActive;

    /**
     * Holds at most one result; a second result arriving while paused replaces the first.
     */
    private Intent pendingOrderResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MPConfirmPayment", "confirm payment activity oncreate");
        setContentView(R.layout.activity_mp_confirm_payment);

        application = (XunApplication) getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = MarketplaceUtil.setupLoadingDialog(MPConfirmPaymentActivity.this);

        initLocalVariables();
        // Runs after application is set, because the C2C check inside it reads from the
        // application.
        readIntent();
        initUiVariables();
        displayUI();
        setupViewListener();
        setupBroadcastReceiver();
    }



    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (pendingOrderResult != null) {
            // The field is cleared before the replay so the same result is handled once; isActive
            // is already true, so the receiver will not store it again.
            Intent pending = pendingOrderResult;
            pendingOrderResult = null;
            broadcastReceiver.onReceive(this, pending);
        }
    }


    private void initLocalVariables() {

    }


    private void initUiVariables() {
        toolbar = findViewById(R.id.tbMPConfirmation);
        tvTransferRemind = findViewById(R.id.tvTransferRemind);
        tvTransferMessage = findViewById(R.id.tvTransferMessage);
        tvTrasferPrice = findViewById(R.id.tvTrasferPrice);
        transferAmountType = findViewById(R.id.transferAmountType);
        tvTransferAmount = findViewById(R.id.tvTransferAmount);
        transferQuantityType = findViewById(R.id.transferQuantityType);
        tvTransferQuantity = findViewById(R.id.tvTransferQuantity);
        btnContinue = findViewById(R.id.btnContinue);
        btnCancel = findViewById(R.id.btnCancel);
    }


    private void readIntent() {
        Intent intent = this.getIntent();
        if (intent != null) {
            price = intent.getStringExtra("price");
            priceForAPI = intent.getStringExtra("priceForAPI");
            currency = intent.getStringExtra("currency");
            currencyAmount = intent.getStringExtra("currencyAmount");
            cryptoQuantity = intent.getStringExtra("cryptoQuantity");
            tradeType = intent.getStringExtra("tradeType");
            userMobile = intent.getStringExtra("userMobile");
            userNick = intent.getStringExtra("userNick");
            advertisementID = intent.getStringExtra("advertisementID");
            cryptoCurrency = intent.getStringExtra("cryptoCurrency");
            cryptoCurrencyAmount = intent.getStringExtra("cryptoCurrencyAmount");

            type = intent.getStringExtra("type");

            Log.d("confirmpayment","crypto currency = " + cryptoCurrency);

            // For example, if the lookup for currency returns a non-empty name, c2cMode becomes
            // true; an empty string makes it false.
            String cryptoCurrencyName = application.getMarketplaceCurrencyName("cryptocurrencyName",currency);
            if (!cryptoCurrencyName.isEmpty()) {
                c2cMode = true;
            } else {
                c2cMode = false;
            }
        }
    }


    /**
     * Any tradeType other than "sell" (case-insensitive) gets the buy labels and the buy message.
     */
    private void displayUI() {
        toolbar.setTitle(R.string.MPconfirm_payment_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String remindStr =  getString(R.string.buy_sell_ad_confirm_remind,cryptoCurrency.toLowerCase());
        tvTransferRemind.setText(remindStr);

        String confirmMessageStr;
        if (tradeType.toLowerCase().equals("sell")) {
            transferAmountType.setText(R.string.marketplace_payment_sellamount);
            transferQuantityType.setText(R.string.marketplace_payment_sellquantity);
            // The message arguments are the quantity, the amount joined with the currency (such as
            // "100 USD") and the counterparty's nick.
            confirmMessageStr = getString(R.string.buy_sell_ad_confirm_message_sell,cryptoQuantity,currencyAmount + " " + currency,userNick);
        } else {
            transferAmountType.setText(R.string.marketplace_payment_buyamount);
            transferQuantityType.setText(R.string.marketplace_payment_buyquantity);
            confirmMessageStr = getString(R.string.buy_sell_ad_confirm_message_buy,cryptoQuantity,currencyAmount + " " + currency,userNick);
        }

        tvTransferMessage.setText(confirmMessageStr);
        tvTransferAmount.setText(currencyAmount + " " + currency);
        tvTransferQuantity.setText(cryptoQuantity);
        tvTrasferPrice.setText(price);
    }


    private void setupViewListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tradeType other than "buy" is shown as the sell word in the prompt.
                String tradeAction = tradeType.toLowerCase().equals("buy") ? getString(R.string.buy) : getString(R.string.sell);
                String promptMessage = getString(R.string.buy_sell_ad_confirm_alert, tradeAction, cryptoQuantity, currency);
                promptConfirmationDialog(promptMessage);
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcastReceiver, so the receiver does not outlive
        // the screen.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }


    /**
     * Handles two local actions: the order API result, and the redirect request that closes this
     * screen.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "marketplaceOrderAPIResult":
                        // Only results whose own tradeType is buy produce a dialog; sell results
                        // are dropped here. This local tradeType is read from the broadcast and
                        // hides the field of the same name.
                        if (isActive) {
                            String apiResult = intent.getStringExtra("apiResult");
                            String apiMessage = intent.getStringExtra("apiMessage");
                            String tradeType = intent.getStringExtra("tradeType");

                            if (tradeType.toLowerCase().equals("buy")) {
                                if (apiResult.toLowerCase().equals("success")) {
                                    // An empty type, or any type other than "placeorder", uses the
                                    // string resource; "placeorder" uses fixed English text.
                                    if (TextUtils.isEmpty(type) || !type.equals("placeorder")) {
                                        MarketplaceUtil.dismissLoadingDialogMP(MPConfirmPaymentActivity.this, loadingDialog);
                                        promptAlertDialog(getString(R.string.buy_sell_ad_placed_success), apiResult);
                                    } else {
                                        MarketplaceUtil.dismissLoadingDialogMP(MPConfirmPaymentActivity.this, loadingDialog);
                                        promptAlertDialog("Order placed successfully.", apiResult);
                                    }
                                } else {
                                    MarketplaceUtil.dismissLoadingDialogMP(MPConfirmPaymentActivity.this, loadingDialog);
                                    promptAlertDialog(apiMessage, apiResult);
                                }
                            }
                        } else if (!c2cMode) {
                            pendingOrderResult = intent;
                        }
                        break;
                    case "marketplaceAdvertisementOrderMessageAction":
                        // This screen sends this same redirect from promptAlertDialog's OK button,
                        // so confirming the result alert finishes the screen through its own
                        // receiver.
                        String redirectAction = intent.getStringExtra("redirect");
                        if (redirectAction.toLowerCase().equals("orderlisting")) {
                            finish();
                        }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marketplaceOrderAPIResult");
        intentFilter.addAction("marketplaceAdvertisementOrderMessageAction");

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }



    /**
     * The alert cannot be cancelled, so OK is the only way out. Both branches send the same
     * redirect and reload broadcast, so status does not change what is sent.
     */
    private void promptAlertDialog(String alertMessage, final String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (status.toLowerCase().equals("success")) {
                            Intent intent = new Intent();
                            intent.setAction("marketplaceAdvertisementOrderMessageAction");
                            intent.putExtra("redirect","orderlisting");
                            intent.putExtra("action", "reloadlisting");
                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("marketplaceAdvertisementOrderMessageAction");
                            intent.putExtra("redirect","orderlisting");
                            intent.putExtra("action", "reloadlisting");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * OK starts the order; Cancel only closes the dialog and leaves the screen open.
     */
    private void promptConfirmationDialog(String promptMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder((this));
        builder.setMessage(promptMessage)
                .setPositiveButton(getString(R.string.all_dialog_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Sell orders and every C2C order go through the escrow screen; only a
                        // non-C2C buy reaches the direct API call below.
                        if (tradeType.toLowerCase().equals("sell") || c2cMode) {
                            Log.d("confirmpayment","currency = " + currency);
                            Log.d("confirmpayment","crypto currency = " + cryptoCurrency);
                            Intent intent = new Intent(MPConfirmPaymentActivity.this,MarketplaceEscrowActivity.class);

                            intent.putExtra("advertisementID", advertisementID);
                            intent.putExtra("cryptoCurrencyAmount",cryptoCurrencyAmount);
                            intent.putExtra("priceForAPI", priceForAPI);
                            intent.putExtra("currency", currency);
                            intent.putExtra("currencyAmount", currencyAmount);
                            if (c2cMode) {
                                if (tradeType.toLowerCase().equals("buy")) {
                                    // C2C buy orders pass currency and cryptoCurrency swapped
                                    intent.putExtra("cryptoCurrency", currency);
                                    intent.putExtra("currency",cryptoCurrency);
                                } else {
                                    intent.putExtra("cryptoCurrency", cryptoCurrency);
                                    intent.putExtra("currency",currency);
                                }
                            } else {
                                intent.putExtra("cryptoCurrency", cryptoCurrency);
                                intent.putExtra("currency",currency);
                            }
                            intent.putExtra("tradeType",tradeType);
                            // The escrow screen receives "placeOrder" as its tradeCategory, along
                            // with the C2C flag.
                            intent.putExtra("tradeCategory","placeOrder");
                            intent.putExtra("c2cMode",c2cMode);

                            // type is forwarded only when present, so the escrow screen gets no
                            // "type" extra otherwise.
                            if (!TextUtils.isEmpty(type)) {
                                intent.putExtra("type",type);
                            }

                            MPConfirmPaymentActivity.this.startActivity(intent);
                        } else {
                            // Integer.valueOf throws NumberFormatException if the advertisement id
                            // extra is missing or not numeric.
                            int advertisementID_int = Integer.valueOf(advertisementID);
                            // The loading dialog passed here is dismissed by the receiver when a
                            // marketplaceOrderAPIResult broadcast for a buy arrives.
                            MarketplaceUtil.callMarketplaceOrderAPI(advertisementID_int, cryptoCurrencyAmount, priceForAPI, currency, tradeType, MPConfirmPaymentActivity.this,c2cMode,loadingDialog);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.all_dialog_cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
