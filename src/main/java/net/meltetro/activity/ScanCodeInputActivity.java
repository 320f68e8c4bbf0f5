/*
 * Lets the user enter a coin amount on an on-screen numpad for a QR-code payment, shows its USD
 * value, and then either opens a receive confirmation or asks a web service to check the transfer
 * before opening the send confirmation. onCreate copies the launching intent's extras into fields.
 * getWalletData picks the wallet from preferences or the wallet table according to qr_type and
 * derives coinRate from it. setNumpad edits the amount text and refreshes the USD line.
 * goToConfirmation checks the amount against the balance and calls verifyInternalTransfer or
 * verifyExternalTransfer according to address_type; each posts a JSON command and, on success,
 * starts ScanCodeConfirmationActivity with the results. A local broadcast with action
 * "endSendCryptoActivity" finishes the screen.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ScanCodeChooseCoinAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

/**
 * The entered coin amount lives only as text in the cryptocurrency field; every later step rereads
 * it from there rather than from a numeric field.
 */
public class ScanCodeInputActivity extends AppCompatActivity {
    private XunApplication application;
    private Context context;
    private final String tag = getClass().getSimpleName();
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;
    private ImageButton cancelButton;
    private TextView coinShortName, coinBalance, nextButton, numpad0, numpad1, numpad2, numpad3, numpad4, numpad5, numpad6, numpad7, numpad8, numpad9, numpaddot, numpadback;
    private EditText cryptocurrency;
    /**
     * Holds a preset amount from the intent, or the amount picked from currency_amount in
     * onActivityResult; setNumpad works on a local variable of the same name and leaves this field
     * untouched.
     */
    private String amount = "";
    private LoadingDialog loadingDialog;
    private String coinName = "";
    /**
     * USD value of one whole coin, parsed from the wallet's value_currency in getWalletData or
     * onActivityResult; it stays 0.00 until one of them runs, so every USD figure reads 0 before
     * that.
     */
    private double coinRate = 0.00;
    private String coinReceiverAddress = "";
    private String coinTotalBalance = "";
    /**
     * qr_type selects both the wallet lookup in getWalletData and what the next button does; the
     * values tested are "myqr", "myqrshare" and "myqrreceive", and any other value falls into the
     * lookup by wallet_id.
     */
    private String qr_type = "", wallet_id = "", address_type = "", receiver_number = "", subject = "", description = "", qr_ref;
    private ImageView coinImage;
    private RecyclerView recyclerView;
    private TextView currency;
    private RecyclerView.LayoutManager layoutManager;
    private ScanCodeChooseCoinAdapter adapter;
    /**
     * In the "myqrshare" and default flows, getWalletData loads a wallet only while this is null,
     * so a wallet set in onActivityResult survives later resumes.
     */
    private Wallet walletData;
    private ConstraintLayout totalBalanceView;
    /**
     * True until the first onResume finishes; onResume uses it to keep a preset amount, and
     * getWalletData uses it to look up the wallet by primary currency only on the first load.
     */
    private boolean isFirstTime = true;
    private String receiver_external_address = "";
    private String qr_from;
    private String primary_currency;
    private String accepted_currencies;
    private String currency_amount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before setupBroadcastReceiver registers with it; onDestroy
        // unregisters the same receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setupBroadcastReceiver();
        // Shown while a verification request runs and dismissed by every listener of that request.
        loadingDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_scan_code_input);
        // amounts are typed through the on-screen numpad, not the soft keyboard
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> cancel());
        coinImage = findViewById(R.id.coinImage);
        coinBalance = findViewById(R.id.coin_balance);
        cryptocurrency = findViewById(R.id.cryptocurrency);
        coinShortName = findViewById(R.id.coinShortName);
        totalBalanceView = findViewById(R.id.total_balance_view);
        currency = findViewById(R.id.currency);
        numpad0 = findViewById(R.id.numpad0);numpad1 = findViewById(R.id.numpad1);numpad2 = findViewById(R.id.numpad2);numpad3 = findViewById(R.id.numpad3);
        numpad4 = findViewById(R.id.numpad4);numpad5 = findViewById(R.id.numpad5);numpad6 = findViewById(R.id.numpad6);numpad7 = findViewById(R.id.numpad7);
        numpad8 = findViewById(R.id.numpad8);numpad9 = findViewById(R.id.numpad9);numpaddot = findViewById(R.id.numpaddot);numpadback = findViewById(R.id.numpadback);
        // Each key passes its own label to setNumpad, so the labels must be the digits, "." and,
        // for the back key, "<", which setNumpad treats as delete.
        numpad0.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));numpad1.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpad2.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));numpad3.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpad4.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));numpad5.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpad6.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));numpad7.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpad8.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));numpad9.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpaddot.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        numpadback.setOnClickListener(view -> setNumpad(((TextView) view).getText().toString()));
        nextButton = findViewById(R.id.next_button);
        Intent intent = getIntent();
        // The extra is read again on each click; "myqrreceive" skips the balance check and the web
        // service, and every other type goes through goToConfirmation.
        nextButton.setOnClickListener(view -> {
            if (intent.getStringExtra("qr_type").equals("myqrreceive")) {
                goToReceiveConfirmation();
            }else {
                goToConfirmation();
            }
        });
        // Every extra is read with getStringExtra, so an absent one becomes null; qr_type is
        // compared with equals() on the string itself in this method and in getWalletData, so the
        // intent must supply it.
        wallet_id = intent.getStringExtra("wallet_id");
        coinReceiverAddress = intent.getStringExtra("receiver_address");
        receiver_external_address = intent.getStringExtra("receiver_external_address");
        qr_type = intent.getStringExtra("qr_type");
        Log.d(tag, "qr type = "+qr_type);


        // In the own-QR flows the receiver's external address is cleared, so the confirmation
        // screen gets an empty receiver_external_address.
        if (qr_type.equals("myqrshare") || qr_type.equals("myqr")){
            receiver_external_address = "";
        }
        address_type = intent.getStringExtra("address_type");
        receiver_number = intent.getStringExtra("receiver_number");
        subject = intent.getStringExtra("subject");
        description = intent.getStringExtra("description");
        qr_ref = intent.getStringExtra("qr_ref");
        qr_from = intent.getStringExtra("qr_from");
        primary_currency = intent.getStringExtra("primary_currency");
        accepted_currencies = intent.getStringExtra("accepted_currencies");
        currency_amount = intent.getStringExtra("currency_amount");
        // application and context must be set before getWalletData, which reads preferences
        // through application and builds WalletDBHelper with context.
        application = XunApplication.getInstance();
        context = application.getApplicationContext();
        // Runs after qr_type, wallet_id and primary_currency are read, because it chooses the
        // wallet from them; it also sets coinRate, which the preset-amount conversion below needs.
        getWalletData();
        amount = intent.getStringExtra("amount");

        // A preset amount locks the field (not focusable, disabled). onResume then does not reset
        // it, and in the "myqrshare" flow setNumpad ignores keys.
        if (amount != null && amount.length() > 0) {
            cryptocurrency.setText(amount);
            cryptocurrency.setFocusable(false);
            cryptocurrency.setEnabled(false);
            BigDecimal currencyBigD = new BigDecimal(0);
            try {
                // Example: amount "0.5" at coinRate 123.456 gives 61.728, cut down (not rounded)
                // to 61.72, shown as "61.72 USD"; an unparseable amount leaves the USD text
                // unchanged.
                currencyBigD = BigDecimal.valueOf(Double.parseDouble(amount)).multiply(BigDecimal.valueOf(coinRate)).setScale(2, RoundingMode.DOWN);
                currency.setText(currencyBigD.toPlainString().concat(" USD"));
            }catch (NumberFormatException n){

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first launch loads the wallet twice. On returning
        // from ScanCodeChooseCoinActivity in the "myqr" and "myqrreceive" flows, it rereads
        // myWalletData from preferences and refreshes balance, icon and rate.
        getWalletData();
        // The first onResume follows onCreate and keeps any preset amount. On later resumes the
        // amount resets to zero, unless the amount is locked or a primary currency fixes it.
        if (!isFirstTime){
            // A disabled field means the amount was preset, and a primary currency means
            // onActivityResult filled it, so neither is cleared.
            if (TextUtils.isEmpty(primary_currency) && cryptocurrency.isEnabled()){
                cryptocurrency.setText("0");
                currency.setText("0 USD");
            }
        }
        isFirstTime = false;


    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupBroadcastReceiver; it must run before the activity
        // is gone so the manager no longer holds the receiver.
        localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void setupBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only "endSendCryptoActivity" is registered and handled; any local broadcast with
                // that action finishes this screen.
                switch (action){
                    case "endSendCryptoActivity":
                        finish();
                        break;
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("endSendCryptoActivity");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Applies one numpad key to the amount text and refreshes the USD line. Trace from "0": "5"
     * gives "5", "." gives "5.", "2" gives "5.2", and "<" three times gives "5.", "5", then "0".
     */
    private void setNumpad(String num) {
        Log.d(tag, "num = "+num + " text = "+cryptocurrency.getText().toString());
        // In the "myqrshare" flow a locked, preset amount cannot be edited.
        if (qr_type.equals("myqrshare") && cryptocurrency.isEnabled() == false){
            return;
        }
        String amount = cryptocurrency.getText().toString();

        // A second dot is dropped with no change to either text; every other key, and a first dot,
        // goes on to the edit below.
        if (!num.equals(".") || num.equals(".") && !amount.contains(".")) {
            // Delete keeps at least "0": removing the last character of a one-character text gives
            // "0", not an empty string.
            if (num.equals("<")) {
                if ((amount.length() - 1) > 0) {
                    amount = amount.substring(0, amount.length() - 1);
                } else
                    amount = "0";
            } else if (num.equals("0")) {
                if (!amount.equals("0")) {
                    if (amount.length() > 0) {
                        amount = amount.concat(num);
                    }else {
                        amount = "";
                    }
                } else {
                    amount = "0";
                }

            } else if (amount.length() < 10) {
                // A lone "0" is replaced by a digit, so "0" then "7" gives "7", while a dot keeps
                // it, giving "0.".
                if (amount.equals("0")) {
                    if (num.equals(".")) {
                        amount = amount.concat(num);
                    } else {
                        amount = num;
                    }
                } else {
                    amount = amount.concat(num);
                }
            }
            amount.length();
            cryptocurrency.setText(amount);
            // Puts the cursor at the end, because setText would otherwise move it to the start.
            cryptocurrency.setSelection(amount.length());
            // A text such as "." or "" fails parseDouble, so the value stays zero and the line
            // shows "0 USD".
            BigDecimal currencyBigD = new BigDecimal(0);
            try {
                currencyBigD = BigDecimal.valueOf(Double.parseDouble(amount)).multiply(BigDecimal.valueOf(coinRate)).setScale(2, RoundingMode.DOWN);
            }catch (NumberFormatException n){

            }
            // Zero or values under one cent show a plain "0 USD". Example: "0.001" at rate 5 gives
            // 0.005, which cuts down to 0.00.
            if (currencyBigD.doubleValue() <= 0) {
                currency.setText("0 " + String.valueOf("USD"));
            } else {
                currency.setText(currencyBigD.toPlainString().concat(" USD"));
            }
        }
    }

    private void cancel() {

        finish();
    }

    /**
     * Validates the amount and starts the verification request that matches address_type; every
     * failure shows a dialog and keeps the user on this screen.
     */
    private void goToConfirmation() {
        String amount = cryptocurrency.getText().toString();
        double coinAmount;
        // An empty field, or a scanned amount that is not a number (such as "1,5"), counts as
        // zero and is rejected with "Enter an amount.".
        if (amount.isEmpty() && amount.equals("")) {
            coinAmount = 0.0;
        } else {
            try {
                coinAmount = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                coinAmount = 0.0;
            }
        }
        // The numpad cannot produce a negative number, so zero is the only rejected value here.
        if(coinAmount == 0){
            displayCustomMessageDialog("Enter an amount.");
        }else if(new BigDecimal(walletData.getCryptoBalance()).divide(new BigDecimal(walletData.getUnitChange())).doubleValue() < coinAmount){
            displayCustomMessageDialog("insufficient balance");
        }else {
            // address_type comes from the intent and is not checked for null before equals().
            if(address_type.equals("internal")){
                verifyInternalTransfer();
            }else if(address_type.equals("external")){
                verifyExternalTransfer();
            }else{
                displayCustomMessageDialog("Neither external nor internal");
            }
        }
    }

    /**
     * Opens the coin chooser. Only "myqrshare" waits for a result (request 1001, handled in
     * onActivityResult). The other flows rely on onResume rereading preferences.
     */
    private void goToChooseCoin() {
        Intent intent = new  Intent(this, ScanCodeChooseCoinActivity.class);
        if (qr_type.equals("myqrshare")){
            intent.putExtra("qr_type", "chooseCoin");
            if(!TextUtils.isEmpty(accepted_currencies)){
                // accepted_currencies is forwarded only when it is non-empty.
                intent.putExtra("accepted_currencies", accepted_currencies);
            }
            startActivityForResult(intent,1001);
        }else{
            intent.putExtra("qr_type", "myqrreceive");
            startActivity(intent);
        }
    }

    /**
     * Runs before onResume, so the wallet set here is still there when getWalletData runs, and the
     * "myqrshare" branch does not replace it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1001){
            SharedPreferences preferences = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            String walletDataString = preferences.getString("myWalletData", "");
            Gson gson = new Gson();
            // Reads the wallet that the chooser left in preferences under myWalletData.
            walletData = gson.fromJson(walletDataString, Wallet.class);
            // Without a primary currency only the wallet changes and the typed amount stays; with
            // one, the amount is replaced by the figure set for the chosen coin.
            if(!TextUtils.isEmpty(primary_currency)){
                // value_currency is a one-key JSON text: the part after the first colon, with "}"
                // and quotes removed, is the rate. Example: {"usd":"1.23"} gives 1.23.
                coinRate = Double.parseDouble(walletData.getPhysicalValueCurrency().split(":")[1].replace("}", "").replace("\"", ""));
                try {
                    Log.d(tag,"currency amount = "+currency_amount);
                    JSONObject jsonObject = new JSONObject(currency_amount);
                    // currency_amount is a JSON object keyed by lowercase wallet type. For
                    // example, {"bitcoin":"0.01"} with type "Bitcoin" gives "0.01". A missing key
                    // throws JSONException, which is caught below, and the field stays as it was.
                    amount = jsonObject.getString(walletData.getType().toLowerCase());
                    Log.d(tag,"currency amount = "+amount);

                    // The amount comes from the payment request, so the field is locked the same
                    // way as a preset amount in onCreate.
                    cryptocurrency.setText(amount);
                    cryptocurrency.setFocusable(false);
                    cryptocurrency.setEnabled(false);
                    BigDecimal currencyBigD = new BigDecimal(0);
                    try {
                        currencyBigD = BigDecimal.valueOf(Double.parseDouble(amount)).multiply(BigDecimal.valueOf(coinRate)).setScale(2, RoundingMode.DOWN);
                        currency.setText(currencyBigD.toPlainString().concat(" USD"));
                    }catch (NumberFormatException n){
                        n.printStackTrace();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }



            }
        }
    }



    /**
     * Chooses the wallet for the current flow and then shows its icon, balance and short name and
     * sets coinRate; each table lookup takes get(0), so it needs at least one matching row.
     */
    private void getWalletData() {
        // In these flows the coin can change between resumes, so the wallet is reread from
        // preferences every time.
        if(qr_type.equals("myqr") || qr_type.equals("myqrreceive")){
            totalBalanceView.setOnClickListener(view -> goToChooseCoin());
            SharedPreferences preferences = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            String walletDataString = preferences.getString("myWalletData", "");
            Gson gson = new Gson();
            walletData = gson.fromJson(walletDataString, Wallet.class);
            // With nothing stored in preferences, the fallback is the first table row whose type
            // is 'theNuxCoin'.
            if(walletData == null){
                ArrayList<String> column = new ArrayList<String>(){
                    {
                        add("id");
                        add("name");
                        add("short_name");
                        add("type");
                        add("fee_type");
                        add("balance");
                        add("value_currency");
                        add("confirmation_target");
                        add("miner_fee");
                        add("unit_conversion");
                        add("external_address");
                    }
                };
                WalletDBHelper walletDBHelper = new WalletDBHelper(context);
                String where = "type = 'theNuxCoin'";
                walletData = walletDBHelper.selectWalletTable(column, where, "", "", "").get(0);
            }
        }else if (qr_type.equals("myqrshare")){
            totalBalanceView.setOnClickListener(view -> goToChooseCoin());
            ArrayList<String> column = new ArrayList<String>(){
                {
                    add("id");
                    add("name");
                    add("short_name");
                    add("type");
                    add("fee_type");
                    add("balance");
                    add("value_currency");
                    add("confirmation_target");
                    add("miner_fee");
                    add("unit_conversion");
                    add("external_address");
                }
            };
            WalletDBHelper walletDBHelper = new WalletDBHelper(context);
            String where;
            if (walletData == null) {
                if (TextUtils.isEmpty(primary_currency)) {
                    where = "id = '" + String.valueOf(wallet_id).replace("'", "''") + "'";
                    walletData = walletDBHelper.selectWalletTable(column, where, "", "", "").get(0);
                }else{
                    if (isFirstTime) {
                        where = "lower(type) = '"+primary_currency.toLowerCase().replace("'", "''")+"'";
                        walletData = walletDBHelper.selectWalletTable(column, where, "", "", "").get(0);
                        // Keeps wallet_id pointing at the wallet found by currency, so a later
                        // lookup by id returns the same row.
                        wallet_id = walletData.getId();
                    }else{
                        where = "id = '" + String.valueOf(wallet_id).replace("'", "''") + "'";
                        walletData = walletDBHelper.selectWalletTable(column, where, "", "", "").get(0);
                    }
                }

            }

        }else{
            // Every other flow loads the wallet named by the intent's wallet_id, and only when
            // none is loaded yet.
            ArrayList<String> column = new ArrayList<String>(){
                {
                    add("id");
                    add("name");
                    add("short_name");
                    add("type");
                    add("fee_type");
                    add("balance");
                    add("value_currency");
                    add("confirmation_target");
                    add("miner_fee");
                    add("unit_conversion");
                    add("external_address");
                }
            };
            WalletDBHelper walletDBHelper = new WalletDBHelper(context);
            String where = "id = '"+String.valueOf(wallet_id).replace("'", "''")+"'";
            if(walletData == null){
                walletData = walletDBHelper.selectWalletTable(column, where, "", "", "").get(0);
            }

        }
        coinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(walletData.getShortName()));
        // Balance in whole coins: 2500000 over 100000000 gives 0.025. stripTrailingZeros with
        // toPlainString shows 10 rather than 1E+1.
        String balance = (new BigDecimal(walletData.getCryptoBalance())).divide(new BigDecimal( walletData.getUnitChange() ) ).stripTrailingZeros().toPlainString();
        coinBalance.setText(balance.concat(" ").concat(walletData.getShortName().toUpperCase()));

        // Same parsing of value_currency as in onActivityResult, so both paths get the same rate
        // format.
        coinRate = Double.parseDouble(walletData.getPhysicalValueCurrency().split(":")[1].replace("}","").replace("\"",""));
        coinShortName.setText(walletData.getShortName().toUpperCase());
    }

    /**
     * Builds a verifyInternalTransfer command for the entered amount and sends it; the response is
     * handled in callWebServiceCryptoVerifyInternalTransfer.
     */
    private void verifyInternalTransfer() {
        loadingDialog.show();

        // Converts whole coins to the smallest unit: "1.5" times 100000000 gives 150000000.
        BigDecimal amount = new BigDecimal(cryptocurrency.getText().toString()).multiply(new BigDecimal(walletData.getUnitChange()));
        JsonObject inputDataJsonObject = new JsonObject();
        inputDataJsonObject.addProperty("command", "verifyInternalTransfer");
        inputDataJsonObject.addProperty("partnerSite", "xun");
        JsonObject paramsJsonObject = new JsonObject();
        paramsJsonObject.addProperty("senderAddress", application.getCryptoPrivateAddress());
        paramsJsonObject.addProperty("receiverAddress", coinReceiverAddress);
        // For "bitcoin" the amount is sent as an integer; toBigIntegerExact needs the scaled
        // amount to have no fractional part. Other types send plain decimal text.
        if(walletData.getType().equals("bitcoin")) {
            paramsJsonObject.addProperty("amount", amount.toBigIntegerExact());
        }else {
            paramsJsonObject.addProperty("amount", amount.stripTrailingZeros().toPlainString());
        }
        paramsJsonObject.addProperty("walletType", walletData.getType());

        inputDataJsonObject.add("params", paramsJsonObject);
        Gson gson = new Gson();
        // The params bundle is not used by the caller, so null is passed.
        callWebServiceCryptoVerifyInternalTransfer("https://api.payments.example/forwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(inputDataJsonObject), null);

    }

    /**
     * Sends the request on the thread pool executor, so it can run alongside other AsyncTasks;
     * exactly one of the three listeners handles the outcome.
     */
    private void callWebServiceCryptoVerifyInternalTransfer(String url, CryptoCurlWebService.RequestMethod requestMethod, String JSONInput, Bundle params) {
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(JSONInput);
        Log.d(tag, "internal transfer input = "+JSONInput);

        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, "alex callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation complete");
                Map<String, Object> data = curlResponse.getData();
                JsonParser jsonParser = new JsonParser();
                // The response's "data" entry is parsed again as a Gson object.
                JsonObject jsonObject = (JsonObject) jsonParser.parse(data.get("data").toString());
                // Gson's toString keeps the quotes around string values, so contract and nonce go
                // to the next screen quoted, while hexadecimalAmount has its quotes removed.
                String contract = jsonObject.get("contract").toString();
                String nonce = jsonObject.get("nonce").toString();
                String hexadecimalAmount = jsonObject.get("hexadecimalAmount").toString().replace("\"", "");
                Intent intent = new Intent(context, ScanCodeConfirmationActivity.class);
                intent.putExtra("address_type", address_type);
                intent.putExtra("receiver_number", receiver_number);
                intent.putExtra("receiver_address", coinReceiverAddress);
                intent.putExtra("nonce", nonce);
                intent.putExtra("contract", contract);
                intent.putExtra("hexadecimal_amount", hexadecimalAmount);
                intent.putExtra("crypto_amount", cryptocurrency.getText().toString());
                intent.putExtra("currency_amount", currency.getText().toString());
                intent.putExtra("wallet_id", walletData.getId());
                intent.putExtra("wallet_type", walletData.getType());
                intent.putExtra("subject", subject);
                intent.putExtra("description", description);
                intent.putExtra("receiver_external_address", receiver_external_address);
                intent.putExtra("qr_ref", qr_ref);
                intent.putExtra("qr_from", qr_from);
                startActivity(intent);
                loadingDialog.dismiss();
            }
        });
        // Two known status messages get fixed wording; otherwise the status message, then the
        // plain message, is shown. If both are empty, no dialog appears.
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "alex callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation fail error");
                loadingDialog.dismiss();
                try {
                    if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                        displayCustomMessageDialog("Insufficient balance.");
                    }else if(curlResponse.getStatusMsg().equals("Sender address cannot be receiver address.")){
                        displayCustomMessageDialog("Cannot send to yourself.");
                    }else if(!curlResponse.getStatusMsg().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    }else if (!curlResponse.getMessage().isEmpty()) {
                        displayCustomMessageDialog(curlResponse.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A lost connection only closes the loading dialog; no message is shown on this path.
        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.i(tag, "alex callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation lost connection");
                loadingDialog.dismiss();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Same amount conversion as verifyInternalTransfer, but it sends a calculateMinerFee command;
     * the reply supplies the fee data the confirmation screen needs.
     */
    private void verifyExternalTransfer() {
        loadingDialog.show();

        BigDecimal amount = new BigDecimal(cryptocurrency.getText().toString()).multiply(new BigDecimal(walletData.getUnitChange()));
        JsonObject jsonObjectInput = new JsonObject();
        jsonObjectInput.addProperty("command", "calculateMinerFee");
        jsonObjectInput.addProperty("partnerSite", "xun");
        JsonObject jsonObjectParams = new JsonObject();
        jsonObjectParams.addProperty("senderAddress", application.getCryptoPrivateAddress());
        jsonObjectParams.addProperty("receiverAddress", coinReceiverAddress);
        if(walletData.getType().equals("bitcoin")) {
            jsonObjectParams.addProperty("amount", amount.toBigIntegerExact());
        }else{
            jsonObjectParams.addProperty("amount", amount.stripTrailingZeros().toPlainString());
        }
        jsonObjectParams.addProperty("walletType", walletData.getType());
        jsonObjectInput.add("params", jsonObjectParams);
        Gson gson = new Gson();

        callWebServiceCryptoVerifyFundOut("https://api.payments.example/forwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(jsonObjectInput), null);
    }

    /**
     * Parses the fee reply with org.json. Its get and toString give string values without quotes,
     * unlike the Gson parsing on the internal path.
     */
    private void callWebServiceCryptoVerifyFundOut(String url, CryptoCurlWebService.RequestMethod requestMethod, String JSONInput, Bundle params) {
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(JSONInput);

        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // These defaults reach the confirmation intent only for optional fields; any parse
                // failure returns early.
                String txFee = "";
                String amount = "0";
                String contract = "";
                String nonce = "";
                String hexadecimalAmount = "";
                String coinCompanyAddress = "";
                String coinContract = "";
                String coinNonce = "";
                String coinTxFee = "";
                String coinHexadecimalFees = "";
                String companyAddressInternal = "";
                try {
                    Map<String, Object> data = curlResponse.getData();
                    JSONObject jsonObject = new JSONObject(curlResponse.getData());
                    JSONObject jsonObjectInside = new JSONObject(jsonObject.getString("data"));

                    // org.json's get throws when a key is absent instead of returning null. So
                    // contract, nonce, hexadecimalAmount, amount and companyAddress are required,
                    // and a missing one goes to the catch and shows "Unable to calculate miner
                    // fee."
                    if (jsonObjectInside.get("contract") != null) {
                        contract = jsonObjectInside.get("contract").toString();
                        Log.i(tag, "verifyFundOut contract = " + contract);
                    }
                    if (jsonObjectInside.get("nonce") != null) {
                        nonce = jsonObjectInside.get("nonce").toString();
                    }
                    if (jsonObjectInside.get("hexadecimalAmount") != null) {
                        hexadecimalAmount = jsonObjectInside.get("hexadecimalAmount").toString();
                    }
                    // txFee is optional: has() is checked first, so a missing key leaves it empty.
                    if (jsonObjectInside.has("txFee") && jsonObjectInside.get("txFee") != null) {
                        txFee = jsonObjectInside.get("txFee").toString();
                    }
                    if (jsonObjectInside.get("amount") != null) {
                        amount = jsonObjectInside.get("amount").toString();
                    }

                    if (jsonObjectInside.get("companyAddress") != null) {
                        companyAddressInternal = jsonObjectInside.get("companyAddress").toString();
                    }
                    JSONObject jsonObjectOutside = new JSONObject(data.get("data").toString());
                    // minerFees is optional, but when present its txFee, hexadecimalFees,
                    // companyAddress, contract and nonce are all required under the same get rule.
                    if (jsonObjectOutside.has("minerFees")) {
                        JSONObject jsonObjectMinerFees = new JSONObject(jsonObjectOutside.get("minerFees").toString());
                        Log.i(tag, "verifyFundOut jsonObjectMinerFees data = " + jsonObjectMinerFees);
                        if (jsonObjectInside.get("minerFees") != null) {
                            coinTxFee = jsonObjectMinerFees.get("txFee") != null ? jsonObjectMinerFees.get("txFee").toString() : "";
                            if (jsonObjectMinerFees.get("hexadecimalFees") != null) {
                                coinHexadecimalFees = jsonObjectMinerFees.get("hexadecimalFees").toString();
                            }
                            if (jsonObjectMinerFees.get("companyAddress") != null) {
                                coinCompanyAddress = jsonObjectMinerFees.get("companyAddress").toString();
                            }
                            if (jsonObjectMinerFees.get("contract") != null) {
                                coinContract = jsonObjectMinerFees.get("contract").toString();
                            }
                            if (jsonObjectMinerFees.get("nonce") != null) {
                                coinNonce = jsonObjectMinerFees.get("nonce").toString();
                            }
                        } else {
                            coinTxFee = "";
                        }
                    } else {
                        coinTxFee = "";
                    }
                } catch (Exception e) {
                    // Any parse failure dismisses the loading dialog before the message dialog
                    // appears, and no confirmation screen opens.
                    Log.i(tag, "verifyFundOut CalculateMinerFee API get data issue = " + e);
                    loadingDialog.dismiss();
                    displayCustomMessageDialog("Unable to calculate miner fee.");
                    return;
                }
                // Carries the main transfer fields plus the separate miner-fee fields (coin*), and
                // the server's amount as txAmount next to the typed crypto_amount.
                Intent intent = new Intent(context, ScanCodeConfirmationActivity.class);
                intent.putExtra("address_type", address_type);
                intent.putExtra("receiver_number", receiver_number);
                intent.putExtra("receiver_address", coinReceiverAddress);
                intent.putExtra("nonce", nonce);
                intent.putExtra("contract", contract);
                intent.putExtra("hexadecimal_amount", hexadecimalAmount);
                intent.putExtra("coinNonce", coinNonce);
                intent.putExtra("coinContract", coinContract);
                intent.putExtra("coinHexadecimalFees", coinHexadecimalFees);
                intent.putExtra("coinCompanyAddress", coinCompanyAddress);
                intent.putExtra("crypto_amount", cryptocurrency.getText().toString());
                intent.putExtra("coinTxFee", coinTxFee);
                intent.putExtra("currency_amount", currency.getText().toString());
                intent.putExtra("wallet_type", walletData.getType());
                intent.putExtra("transaction_fee", txFee);
                intent.putExtra("txAmount", amount);
                intent.putExtra("wallet_id", walletData.getId());
                intent.putExtra("subject", subject);
                intent.putExtra("description", description);
                intent.putExtra("receiver_external_address", receiver_external_address);
                intent.putExtra("qr_ref", qr_ref);
                intent.putExtra("qr_from", qr_from);
                intent.putExtra("companyAddress", companyAddressInternal);
                startActivity(intent);
                loadingDialog.dismiss();
            }
        });
        // Each listed status is shown as sent; otherwise the status message, then the plain
        // message, is used, and nothing is shown when both are empty.
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "alex verifyFundOut transaction setTaskError error");
                loadingDialog.dismiss();
                try {

                    if(curlResponse.getStatusMsg().equals("Insufficient balance for miner fee.")){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    }else if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    }else if(curlResponse.getStatusMsg().equals("Invalid receiver address.") || curlResponse.getStatusMsg().equals("Error return from bitcoin node")){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    }else if(!curlResponse.getStatusMsg().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    }else if (!curlResponse.getMessage().isEmpty()) {
                        displayCustomMessageDialog(curlResponse.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Unlike the internal path, a lost connection here shows the status message in a dialog.
        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getStatusMsg());
                Log.i(tag, "alex verifyFundOut transaction confirmation lost connection" + curlResponse.getStatusMsg());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message is the dialog title; the dialog cannot be cancelled, so only OK closes it.
     */
    private void displayCustomMessageDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(msg).setCancelable(false).setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The receive flow needs no balance or server check. It passes the raw amount, the amount with
     * the coin's short name (such as "0.5 BTC"), and the USD text.
     */
    private void goToReceiveConfirmation() {
        Intent intent = new Intent(this, ScanCodeReceiveConfirmationActivity.class);
        intent.putExtra("amount", cryptocurrency.getText().toString());
        intent.putExtra("crypto_amount", cryptocurrency.getText().toString().concat(" ").concat(coinShortName.getText().toString()));
        intent.putExtra("currency_amount", currency.getText().toString());
        startActivity(intent);
    }



}
