/*
 * Shows a confirmation screen for sending a crypto amount from one of the user's wallets to a
 * contact, a phone number or an external address, then signs the transfer and submits it. onCreate
 * reads the transfer details from the launching Intent, looks up the wallet row to work out a
 * currency value, and fills in the recipient views. When opened with "from" set to "scanner", it
 * first asks the forwarder service to verify the transfer, and the reply fills the contract,
 * nonce, amount and fee fields. Those fields are the shared state: the verify callbacks write
 * them, and callXunGetTransToken and the send methods read them. Pressing transfer may first
 * require the device credential, then fetches a transaction token, signs one or two raw
 * contract-call transactions on the device and posts them to the forwarder.
 */
package net.meltetro.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.ScanCodeChooseCoinAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.TransactionEncryption;
import net.meltetro.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Convert;

public class ScanCodeConfirmationActivity extends AppCompatActivity {

    private XunApplication application;
    private Context context;

    private Toolbar toolbar;

    private ScanCodeChooseCoinAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * transferButton starts the send flow through transferCoin; amountvalue is not assigned here,
     * and the amount view is looked up locally in onCreate instead.
     */
    private TextView amountvalue,transferButton;
    private TextView usdvalue;
    /**
     * Transfer state shared across callbacks. Values come either from Intent extras (when "from"
     * is empty) or from the verify responses (scanner path). callXunGetTransToken,
     * encryptRawTransaction and the two send methods read them later. coinSignedRawTransactionHex
     * is reused: it first holds the token transfer and then the separate fee transaction.
     */
    private String address_type, receiver_number, receiver_address, crypto_amount, wallet_type, wallet_id,hexadecimal_amount,currency_amount, subject, description, receiver_external_address, txFee,
            qr_ref,qr_from, coinSignedRawTransactionHex, coinNonce, coinContract, coinTxFee,txAmount,company_address,coin_company_address,coin_hexadecimal_fees,nonce,
            transactionToken,contract,conversion_rate,exchange_rate;
    private LoadingDialog loadingDialog;
    /**
     * Gas price used for every signed transaction; converting "0" gwei gives zero wei.
     */
    private final BigInteger gasPrice = Convert.toWei("0", Convert.Unit.GWEI).toBigIntegerExact();
    /**
     * Fixed gas limit of 90000 applied to both the token transaction and the fee transaction.
     */
    private final BigInteger gasLimit = BigInteger.valueOf(90000);
    private Wallet walletData;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request code that links the device credential prompt to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 3000;
    private KeyguardManager mKeyguardManager;

    /**
     * Chain id handed to TransactionEncryption.signTransaction for every transaction this screen
     * signs.
     */
    private final int chainId = 1048;

    private final String tag = getClass().getSimpleName();
    /**
     * Formats miner fees with up to eleven fraction digits and no trailing zeros, e.g. 0.00021
     * prints as "0.00021" and 21 prints as "21".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.###########");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Builds the screen from Intent extras and the local wallet table, then starts
        // verification only when launched from the scanner.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_code_confirmation_v2);

        application = XunApplication.getInstance();
        context = application.getApplicationContext();
        loadingDialog = new LoadingDialog(ScanCodeConfirmationActivity.this);
        mKeyguardManager = (KeyguardManager) application.getSystemService(KEYGUARD_SERVICE);
        // Allows a credential prompt; showAuthenticationScreen clears this while a prompt is open
        // and onActivityResult sets it back.
        application.walletCanAcceptAuthenticate = true;
        transferButton = findViewById(R.id.transfer_button);
        transferButton.setOnClickListener(v -> transferCoin());

        toolbar = findViewById(R.id.scan_code_confirmation_toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getResources().getString(R.string.scancodeconfirmation_action_title_bar_confirmation));
        }
        // These calls run after the title block regardless of the null check above, so they rely
        // on setSupportActionBar having installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        Intent intent = getIntent();
        String scanCode = intent.getStringExtra("from");
        address_type = intent.getStringExtra("address_type");
        receiver_number = intent.getStringExtra("receiver_number");
        receiver_address = intent.getStringExtra("receiver_address");
        crypto_amount = intent.getStringExtra("crypto_amount");
        wallet_type = intent.getStringExtra("wallet_type");
        wallet_id = intent.getStringExtra("wallet_id");
        Log.d(tag, "scan code confirmation wallet id = " + wallet_id);
        subject = intent.getStringExtra("subject");
        description = intent.getStringExtra("description");
        receiver_external_address = intent.getStringExtra("receiver_external_address");
        qr_ref = intent.getStringExtra("qr_ref");
        qr_from = intent.getStringExtra("qr_from");
        // With no "from" extra, the verified transfer values (fees, nonces, contracts, hex amount,
        // company addresses) arrive ready-made from the caller; with "from" set, the verify calls
        // below fill them instead.
        if(TextUtils.isEmpty(scanCode)){
            txFee = intent.getStringExtra("transaction_fee");
            coinNonce = intent.getStringExtra("coinNonce");
            coinContract = intent.getStringExtra("coinContract");
            coinTxFee = intent.getStringExtra("coinTxFee");
            txAmount= intent.getStringExtra("txAmount");
            currency_amount = intent.getStringExtra("currency_amount");
            nonce  = intent.getStringExtra("nonce");
            contract  = intent.getStringExtra("contract");
            hexadecimal_amount = intent.getStringExtra("hexadecimal_amount");
            company_address = intent.getStringExtra("companyAddress");
            coin_company_address = intent.getStringExtra("coinCompanyAddress");
        }

        // Columns requested from the wallet table; the wallet's currency value and unit change are
        // needed below for the currency amount and later fee maths.
        ArrayList<String> selections = new ArrayList<String>(){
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
        // The type match is case-insensitive because both sides are lower-cased, and the value is
        // quoted through sqlEscapeString. The first matching row is taken, so at least one wallet
        // of this type must exist.
        walletData = walletDBHelper.selectWalletTable(selections, "lower(type) = " + DatabaseUtils.sqlEscapeString(wallet_type.toLowerCase()), "", "", "").get(0);
        // Pulls the rate out of the stored currency text by taking what follows the first colon
        // and stripping braces and quotes. For example {"usd":"2.5"} becomes "2.5".
        conversion_rate = walletData.getPhysicalValueCurrency().split(":")[1].replace("}","").replace("\"","");
        double ratePerUnit = Double.parseDouble(conversion_rate);
        // Kept for the miner-fee display, where the raw fee is divided by this unit change.
        exchange_rate = walletData.getUnitChange();
        BigDecimal amountInTotalCurrency = new BigDecimal(0);
        try {
            // The amount is multiplied by the rate and truncated to two decimals. For example 1.5
            // × 2.345 = 3.5175, which becomes 3.51. A non-numeric amount leaves the value at 0.
            amountInTotalCurrency = BigDecimal.valueOf(Double.parseDouble(crypto_amount)).multiply(BigDecimal.valueOf(ratePerUnit)).setScale(2, RoundingMode.DOWN);
        } catch (NumberFormatException e) {
        }
        // The value is always labelled USD here, whatever the currency text held. This overwrites
        // any currency_amount passed in the Intent.
        currency_amount = amountInTotalCurrency.toPlainString().concat(" USD");

        Log.d(tag, "receiver external address = " + receiver_external_address);

        // Both rows become visible together, so one of them may show empty text.
        if (!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(description)) {  // display only if either one or both of the subject and description is not empty
            ConstraintLayout subject_row = findViewById(R.id.subject_row);
            ConstraintLayout description_row = findViewById(R.id.description_row);
            subject_row.setVisibility(View.VISIBLE);
            description_row.setVisibility(View.VISIBLE);

            TextView subject_value = findViewById(R.id.subject_value);
            TextView description_value = findViewById(R.id.description_value);

            subject_value.setText(subject);
            description_value.setText(description);
        }

        TextView toProfileName = findViewById(R.id.to_name);
        TextView recipient_text = findViewById(R.id.recipient_text);
        TextView fromProfileName = findViewById(R.id.from_name);
        fromProfileName.setText(wallet_type.concat(" ").concat("Wallet"));

        // External receivers are shown by address. Any other type is looked up in the contacts by
        // phone number, and the number is shown when no named contact is found.
        if (address_type.equals("external")) {  // receiver address is external
            ConstraintLayout no_contact_row = findViewById(R.id.no_contact_row);
            no_contact_row.setVisibility(View.VISIBLE);
            toProfileName.setText(receiver_address);
            recipient_text.setText(getString(R.string.trans_summ_label_send_msg_conclusion_scan_code, crypto_amount.concat(" ").concat(walletData.getShortName()), "(" + currency_amount + ")", receiver_address));
        } else {
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            ArrayList<String> contact_selections = new ArrayList<String>(){
                {
                    add("image");
                    add("name");
                }
            };
            ContactListDBHelper contactListDbHelper = new ContactListDBHelper(application.getApplicationContext());
            // The receiver number is bound as a query argument rather than joined into the
            // selection text.
            contacts.addAll(contactListDbHelper.selectContactListTableQuery(contact_selections, "phone_number = ?", null, null, "1", new String[]{receiver_number}));
            if(contacts.size()>0) {
                Contact contact = contacts.get(0);
                // A contact row with an empty name is treated like no contact and falls back to
                // showing the number.
                if(contact.getName().length() > 0){
                    ConstraintLayout has_contact_row = findViewById(R.id.has_contact_row);
                    has_contact_row.setVisibility(View.VISIBLE);

                    ImageView profilePicture = findViewById(R.id.userImage);
                    TextView tv_name = findViewById(R.id.userName);
                    TextView tv_phone_number = findViewById(R.id.userPhoneNumber);

                    tv_name.setText(contact.getName());
                    tv_phone_number.setText(receiver_number);

                    General.displayPersonalPicture(context, application.getScreenDensity(), null, profilePicture, contact.getImage(), contact.getName(), "", "");
                    recipient_text.setText(getString(R.string.trans_summ_label_send_msg_conclusion_scan_code, crypto_amount.concat(" ").concat(walletData.getShortName()), "(" + currency_amount + ")", contact.getName()));
                }else{
                    ConstraintLayout no_contact_row = findViewById(R.id.no_contact_row);
                    no_contact_row.setVisibility(View.VISIBLE);
                    toProfileName.setText(receiver_number);
                    recipient_text.setText(getString(R.string.trans_summ_label_send_msg_conclusion_scan_code, crypto_amount.concat(" ").concat(walletData.getShortName()), "(" + currency_amount + ")", receiver_number));
                }
            }else{
                ConstraintLayout no_contact_row = findViewById(R.id.no_contact_row);
                no_contact_row.setVisibility(View.VISIBLE);
                toProfileName.setText(receiver_number);
                recipient_text.setText(getString(R.string.trans_summ_label_send_msg_conclusion_scan_code, crypto_amount.concat(" ").concat(walletData.getShortName()), "(" + currency_amount + ")", receiver_number));
            }
        }

        TextView amount = findViewById(R.id.amountvalue);
        amount.setText(crypto_amount.concat(" ").concat(walletData.getShortName()).concat(" (").concat(currency_amount).concat(")"));
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Only the scanner path verifies here; the Intent-fed path already carries the verified
        // values.
        if (!TextUtils.isEmpty(scanCode)) {
            if (scanCode.equals("scanner")) {
                // Passes the activity's own loading dialog and application context; the verify
                // methods show and dismiss that dialog around their network calls.
                verifyTranferProcess(address_type, crypto_amount, wallet_type, receiver_address, receiver_number, subject, description, receiver_external_address, context, loadingDialog);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Uses the device credential when the app setting asks for it. In that case the token fetch
     * happens only after onActivityResult reports RESULT_OK.
     */
    private void transferCoin() {
        if(application.getAuthWalletTransaction()){
            showAuthenticationScreen();
        }else{
            callXunGetTransToken();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // Ask for the device credential before the transfer
        if(application.walletCanAcceptAuthenticate) {
            // Android returns null here when no secure lock screen is set. Then nothing is
            // launched, the flag stays true, and the transfer does not proceed.
            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(getApplicationContext().getString(R.string.auth_wallet_transaction_title_prompt), getApplicationContext().getString(R.string.auth_wallet_make_transaction_desc_prompt));
            if (intent != null) {
                // set flag to false first before displaying
                application.walletCanAcceptAuthenticate = false;
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }else{
            Log.d(tag, "showAuthenticationScreen: authentication already in progress");
        }
    }

    /**
     * First step of sending. It asks the server for a one-time transaction token, then signs and
     * submits using the fields set by verification. The loading dialog shown here is dismissed by
     * the send callbacks or by the error listeners below.
     */
    private void callXunGetTransToken(){
        Log.d(tag, "callXunGetTransToken: called");
        loadingDialog.show();

        final JsonObject jsonData = new JsonObject();
        // The stream id is the username joined to the build's host with "@".
        jsonData.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonData.addProperty("internal_address", application.getCryptoPrivateAddress());

        // The QR reference is sent only when one was scanned.
        if (!TextUtils.isEmpty(qr_ref)) {
            jsonData.addProperty("ref", qr_ref);
        }

        final Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/transaction/v2");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonData));
        curlWebService.setTaskCompletedListener(curlResponse -> {
            Log.d(tag, "/xun/app/crypto/transaction/v2 (Status) => " + curlResponse.getStatus());
            Log.d(tag, "/xun/app/crypto/transaction/v2 (Code) => " + curlResponse.getCode());
            Log.d(tag, "/xun/app/crypto/transaction/v2 (Message) => " + curlResponse.getMessage());
            Log.d(tag, "/xun/app/crypto/transaction/v2 (Data) => " + curlResponse.getData());

            Map dataMap = curlResponse.getData();
            // The token is read from the response data map and later sent with every forwarder
            // request in this transfer.
            transactionToken = dataMap.get("transaction_token").toString();
            Log.i(tag, "TransactionToken get from Xun site = " + transactionToken);

            // The verify responses can leave JSON quotes around these strings. They are removed,
            // and the receiver's hex prefix is cut, so the address pads to exactly 64 hex
            // characters inside encryptRawTransaction.
            if (contract.contains("\"")){
                contract = contract.replace("\"", "");
            }
            if (receiver_address.contains("\"")){
                receiver_address = receiver_address.replace("\"", "");
            }
            if (Utils.containsHexPrefix(receiver_address)){
                receiver_address = Utils.cleanHexPrefix(receiver_address);
            }

            // Internal transfers sign the token transfer straight to the receiver address.
            if (address_type.equals("internal")){  // Internal transfer
                coinSignedRawTransactionHex = encryptRawTransaction(receiver_address, hexadecimal_amount, nonce, contract);
                sendInternalTransfer(coinSignedRawTransactionHex);
            }else if(address_type.equals("external")){ // External transfer
                // External transfers sign the token transfer to the company address instead. The
                // real destination goes to the forwarder as toAddress in sendExternalTransfer.
                coinSignedRawTransactionHex = encryptRawTransaction(company_address, hexadecimal_amount, nonce, contract);
                Log.i(tag, "External tokenSignedRawTransactionHex = " + coinSignedRawTransactionHex);
                // A txFee from verification means the fee is covered in the same request, so only
                // the token transaction is sent.
                if(txFee != null && !txFee.isEmpty()) { // transaction fee given, no separate miner fee transaction
                    sendExternalTransfer(coinSignedRawTransactionHex);
                }else{ // miner fee is paid by a separately signed transaction
                    // The order matters here. The token transaction is saved in a local first,
                    // because the field is then reused for the fee transaction, and
                    // sendExternalTransfer reads that field for signedFeesTransactionData.
                    String tokenSignedRawTransactionHex = coinSignedRawTransactionHex;
                    // The fee transaction uses the minerFees values filled by
                    // verifyExternalTransfer: the company address (hex prefix removed), the hex
                    // fee amount, the fee nonce and the fee contract.
                    coinSignedRawTransactionHex = encryptRawTransaction(Utils.cleanHexPrefix(coin_company_address), coin_hexadecimal_fees, coinNonce, coinContract);
                    Log.i(tag, "External coinSignedRawTransactionHex = " + tokenSignedRawTransactionHex);
                    sendExternalTransfer(tokenSignedRawTransactionHex);
                }
            }else{
                // An address type that is neither internal nor external stops here and only closes
                // the loading dialog.
                loadingDialog.dismiss();
            }
        });
        curlWebService.setConnectionErrorListener(curlResponse -> {
            Log.d(tag, "onConnectionError: curlResponse->" + curlResponse.getMessage());
            loadingDialog.dismiss();
        });
        curlWebService.setTaskErrorListener(curlResponse -> {
            Log.d(tag, "onConnectionError: curlResponse->" + curlResponse.getMessage());
            loadingDialog.dismiss();
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult: called requestCode->" + requestCode);
        Log.d(tag, "onActivityResult: called resultCode->" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful credential check continues to the token fetch. Any result from this or
        // other requests still resets the flag below, so a later tap can prompt again.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == RESULT_OK) {
                callXunGetTransToken();
            }
        }

        application.walletCanAcceptAuthenticate = true;
    }


    /**
     * Submits a signed internal transfer through the forwarder's "internalTransfer" command, along
     * with the transaction token and receiver_external_address as the reference.
     */
    private void sendInternalTransfer(String transactionSignedCode) {

        SecondCurlWebService xunbcForwarder = new SecondCurlWebService(application, context);
        xunbcForwarder.setCommand("internalTransfer");
        xunbcForwarder.setUrl("https://crypto-forwarder.example/forwarder.php");

        Map<String, Object> xunbcForwarderInputMap = new HashMap<>();
        xunbcForwarderInputMap.put("signedTransactionData", transactionSignedCode);
        xunbcForwarderInputMap.put("transactionToken", transactionToken);
        xunbcForwarderInputMap.put("transactionRef",receiver_external_address);

        xunbcForwarder.setInputMap(xunbcForwarderInputMap);
        Log.i(tag, "sendInternalTransfer setInputMap data = " + xunbcForwarderInputMap);

        xunbcForwarder.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                try {
                    loadingDialog.dismiss();
                    JSONObject jsonData = new JSONObject(response.getData());
                    // A reply without transactionHash throws here, so the catch only closes the
                    // dialog and the success dialog is not shown.
                    Log.i(tag, "transactionHash = " + jsonData.getString("transactionHash"));
                    displaySuccessTransferDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse response) {
                Log.i(tag, "onTaskError");
                try{
                    loadingDialog.dismiss();
                    // Server error text is shown in a dialog that stays on this screen; an empty
                    // message shows nothing.
                    if(!response.getMessage().isEmpty()) {
                        displayCustomMessageDialog(response.getMessage());
                    }
                }catch(Exception e){
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                Log.i(tag, "onConnectionError");
                loadingDialog.dismiss();
            }
        });
        xunbcForwarder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Submits an external transfer through "transferOut". Besides the signed token transaction,
     * the forwarder gets the sender, the real receiver, the amount, the wallet type, the token and
     * the reference.
     */
    private void sendExternalTransfer(String transactionSignedCode) {

        SecondCurlWebService xunbcForwarder = new SecondCurlWebService(application, context);
        xunbcForwarder.setCommand("transferOut");
        xunbcForwarder.setUrl("https://crypto-forwarder.example/forwarder.php");

        Map<String, Object> xunbcForwarderInputMap = new HashMap<>();
        xunbcForwarderInputMap.put("signedTransactionData", transactionSignedCode);
        xunbcForwarderInputMap.put("fromAddress", application.getCryptoPrivateAddress());
        xunbcForwarderInputMap.put("toAddress", receiver_address);
        xunbcForwarderInputMap.put("amount", txAmount);
        xunbcForwarderInputMap.put("walletType", wallet_type);
        xunbcForwarderInputMap.put("transactionToken", transactionToken);
        xunbcForwarderInputMap.put("transactionRef",receiver_external_address);

        // With no txFee, the separately signed fee transaction (held in
        // coinSignedRawTransactionHex by then) and its fee go in a nested minerFees object.
        // Otherwise the fee value is sent as transactionFees.
        if (txFee == null || txFee.isEmpty()){  // if txFee not calculated
            JsonObject coinTransactionFees = new JsonObject();
            coinTransactionFees.addProperty("signedFeesTransactionData",coinSignedRawTransactionHex);
            coinTransactionFees.addProperty("txFees",coinTxFee);
            xunbcForwarderInputMap.put("minerFees",coinTransactionFees);
        }
        else{
            xunbcForwarderInputMap.put("transactionFees",txFee);
        }

        xunbcForwarder.setInputMap(xunbcForwarderInputMap);
        Log.i(tag, "verify secondCurlWebservice inputMap = " + xunbcForwarderInputMap);

        xunbcForwarder.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                try {
                    loadingDialog.dismiss();
                    JSONObject jsonData = new JSONObject(response.getData());
                    Log.i(tag, "transactionHash = " + jsonData.getString("transactionHash"));
                    displaySuccessTransferDialog();

                } catch (Exception e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse response) {
                Log.i(tag, "onTaskError");
                try{
                    loadingDialog.dismiss();
                    if(!response.getMessage().isEmpty()) {
                        displayCustomMessageDialog(response.getMessage());
                    }
                }catch(Exception e){
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    Log.i(tag, "onTaskError" + e);
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                Log.i(tag, "onConnectionError");
                loadingDialog.dismiss();
                // Unlike the internal path, a connection error here also shows the response
                // message in a dialog.
                displayCustomMessageDialog(response.getMessage());
            }
        });
        xunbcForwarder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds and signs one contract call. The address and the hex amount are each left-padded with
     * zeros to 64 characters and appended to the fixed selector. For example, a 40-character
     * address gains 24 leading zeros, and "1f4" becomes 61 zeros followed by "1f4". The
     * transaction sends zero native value to contractToken. It returns the signed hex, or null if
     * signing throws.
     */
    private String encryptRawTransaction(String address, String hexidecimalAmount, String nonce, String contractToken) {

        String paddedLeftReceiverAddress = StringUtils.leftPad(address, 64, "0");
        String paddedLeftHexidecimalAmount = StringUtils.leftPad(hexidecimalAmount, 64, "0");
        Log.d(tag, "paddedleftreceiveraddress = " + paddedLeftReceiverAddress);
        final String FUNCTION_SELECTOR = "0x90b98a11";


        // The nonce is parsed as a base-10 integer before the try block, so a nonce that is not a
        // decimal integer throws out of this method rather than returning null.
        RawTransaction rawTransactionBeforeSigning = RawTransaction.createTransaction(
                new BigInteger(nonce),
                gasPrice,
                gasLimit,
                contractToken,
                BigInteger.ZERO,
                FUNCTION_SELECTOR + paddedLeftReceiverAddress + paddedLeftHexidecimalAmount
        );


        String signedRawTransactionHex = null;
        try {
            Log.d(tag, "sign transaction = " + paddedLeftReceiverAddress + " | " + paddedLeftHexidecimalAmount + " | " + nonce + " | " + contractToken + " | " + gasPrice + " | " + gasLimit + " | " + chainId);
            signedRawTransactionHex = TransactionEncryption.signTransaction(
                    rawTransactionBeforeSigning,
                    chainId,
                    Utils.removeHexStringFormat(application.getCryptoPrivateKey())
            );
            Log.i(tag, "verify data needed for encryption: encryptedRawTransactionHash => " + signedRawTransactionHex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signedRawTransactionHex;
    }

    /**
     * A message dialog whose OK button only closes it, leaving this screen open, unlike the
     * overload that takes a Context.
     */
    private void displayCustomMessageDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displaySuccessTransferDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.trans_summ_dialog_title_successful);
        builder.setCancelable(false);
        // Internal transfers name the receiver by phone number in international format; external
        // ones name the address.
        if(address_type.equals("internal")) {
            builder.setMessage(getString(R.string.trans_summ_dialog_msg_successfully_sent, crypto_amount, General.formatPhoneNumberToInternationalFormat(receiver_number, application)));
        }else{
            builder.setMessage(getString(R.string.trans_summ_dialog_msg_successfully_sent, crypto_amount, receiver_address));
        }

        builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {
            // When the QR came from the matching source, every activity in the task is closed.
            // Otherwise local broadcasts are sent to end the send flow, switch the pager to the
            // wallet and open this wallet by id, and then only this screen finishes.
            if(!TextUtils.isEmpty(qr_from) && qr_from.toLowerCase().equals("superd")) {
                ScanCodeConfirmationActivity.this.finishAffinity(); // Clear everything in the activity stacks
            }else{
                Intent endSendCryptoActivity = new Intent();
                endSendCryptoActivity.setAction("endSendCryptoActivity");
                localBroadcastManager.sendBroadcast(endSendCryptoActivity);

                Intent setViewPagerToWallet = new Intent();
                setViewPagerToWallet.setAction("setViewPagerToWallet");
                localBroadcastManager.sendBroadcast(setViewPagerToWallet);

                Intent intent = new Intent();
                intent.putExtra("walletID", wallet_id);
                intent.setAction("navigateToWalletFragment");
                localBroadcastManager.sendBroadcast(intent);

                this.finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks the amount against the locally stored balance before asking the forwarder to verify.
     * The parameters shadow the fields of the same name, and `this` rather than the given context
     * is passed on for dialogs because an AlertDialog needs an activity context.
     */
    public void verifyTranferProcess(String address_type, String crypto_amount, String wallet_type, String receiver_address, String receiver_number, String subject, String description, String receiver_external_address, Context context, LoadingDialog loadingDialog) {
        ArrayList<String> selections = new ArrayList<String>() {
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
        // A local wallet row shadows the field; it is used only for the balance check and the
        // verify request.
        Wallet walletData = walletDBHelper.selectWalletTable(selections, "lower(type) = " + DatabaseUtils.sqlEscapeString(wallet_type.toLowerCase()), "", "", "").get(0);

        double amount;
        // An empty amount counts as zero and gets the "Enter an amount." message; any other text
        // must parse as a number.
        if (crypto_amount.isEmpty() && crypto_amount.equals("")) {
            amount = 0;
        } else {
            amount = Double.parseDouble(crypto_amount);
        }

        if (amount == 0) {
            loadingDialog.dismiss();
            // The context-taking dialog finishes this screen when OK is pressed, so each failure
            // here closes the confirmation.
            displayCustomMessageDialog("Enter an amount.", this);
        } else if (Double.parseDouble(walletData.getCryptoBalance()) < amount) {
            loadingDialog.dismiss();
            displayCustomMessageDialog("insufficient balance", this);
        } else {
            if (address_type.equals("internal")) {
                verifyInternalTransfer(crypto_amount, walletData, receiver_address, receiver_number, subject, description, receiver_external_address, this, loadingDialog);
            } else if (address_type.equals("external")) {
                verifyExternalTransfer(crypto_amount, walletData, receiver_address, receiver_number, subject, description, receiver_external_address, this, loadingDialog);
            } else {
                loadingDialog.dismiss();
                displayCustomMessageDialog("Neither external or internal", this);
            }
        }
    }

    /**
     * Asks the forwarder to verify an internal transfer. The reply supplies the contract, nonce
     * and hex amount that callXunGetTransToken needs later.
     */
    private void verifyInternalTransfer(String crypto_amount, Wallet walletData, String receiver_address, String receiver_number, String subject, String description, String receiver_external_address, Context context, LoadingDialog loadingDialog) {

        loadingDialog.show();
        // The amount is scaled by the wallet's unit change into base units. For example, "0.5"
        // with a unit change of 100000000 gives 50000000.0.
        BigDecimal decimalAmount = new BigDecimal(crypto_amount).multiply(new BigDecimal(walletData.getUnitChange()));
        final JsonObject createContractBc = new JsonObject();
        createContractBc.addProperty("command", "verifyInternalTransfer");
        createContractBc.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", XunApplication.getInstance().getCryptoPrivateAddress());
        params.addProperty("receiverAddress", receiver_address);
        if (walletData.getType().equals("bitcoin")) {
            // Bitcoin amounts must be whole base units: toBigIntegerExact throws if a fraction is
            // left, as with 0.000000005 × 100000000. Other wallets send the plain decimal with
            // trailing zeros removed, e.g. 123.000 becomes "123".
            params.addProperty("amount", decimalAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", decimalAmount.stripTrailingZeros().toPlainString());
        }
        params.addProperty("walletType", walletData.getType());

        createContractBc.add("params", params);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://crypto-forwarder.example/forwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(createContractBc));
        curlWebService.setTaskCompletedListener(curlResponse -> {
            Map dataMap = curlResponse.getData();
            loadingDialog.dismiss();
            // The data entry is re-parsed as JSON. Calling toString on a JsonElement keeps the
            // quotes around string values, which is why contract is unquoted later and
            // hexadecimalAmount is unquoted right here.
            JsonObject jsonresult = (JsonObject) new JsonParser().parse(dataMap.get("data").toString());
            contract = jsonresult.get("contract").toString();
            nonce = jsonresult.get("nonce").toString();
            hexadecimal_amount = jsonresult.get("hexadecimalAmount").toString().replace("\"","");

            // Recomputes the currency label the same way onCreate does, reading the wallet passed
            // in.
            conversion_rate = walletData.getPhysicalValueCurrency().split(":")[1].replace("}","").replace("\"","");
            double ratePerUnit = Double.parseDouble(conversion_rate);
            BigDecimal amountInTotalCurrency = new BigDecimal(0);
            try {
                amountInTotalCurrency = BigDecimal.valueOf(Double.parseDouble(crypto_amount)).multiply(BigDecimal.valueOf(ratePerUnit)).setScale(2, RoundingMode.DOWN);
            } catch (NumberFormatException e) {
            }
            currency_amount = amountInTotalCurrency.toPlainString().concat(" USD");
            loadingDialog.dismiss();
        });

        curlWebService.setTaskErrorListener(curlResponse -> {
            loadingDialog.dismiss();
            try{
                // Known server texts are shown as-is or reworded (a self-send becomes "Cannot send
                // to yourself."). Otherwise the status text is preferred, then the message. Each
                // of these dialogs finishes the screen on OK.
                if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                    displayCustomMessageDialog("Insufficient balance.", context);
                }else if(curlResponse.getStatusMsg().equals("Sender address cannot be receiver address.")){
                    displayCustomMessageDialog("Cannot send to yourself.", context);
                }else if(!curlResponse.getStatusMsg().isEmpty()) {
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(!curlResponse.getMessage().isEmpty()){
                    displayCustomMessageDialog(curlResponse.getMessage(), context);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        });
        curlWebService.setConnectionErrorListener(curlResponse -> {
            loadingDialog.dismiss();
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the forwarder to calculate the miner fee for an external transfer. The reply fills the
     * token-transfer fields, an optional txFee and, when present, a minerFees block for a separate
     * fee transaction.
     */
    private void verifyExternalTransfer(String crypto_amount, Wallet walletData, String receiver_address, String receiver_number, String subject, String description, String receiver_external_address, Context context, LoadingDialog loadingDialog) {
        loadingDialog.show();

        // Same base-unit scaling as the internal path; the bitcoin branch below needs a whole
        // result too.
        BigDecimal decimalAmount = new BigDecimal(crypto_amount).multiply(new BigDecimal(walletData.getUnitChange()));
        Log.d(tag, "crypto amount = " + crypto_amount + " unit change = "+walletData.getUnitChange());
        final JsonObject createContractBc = new JsonObject();
        createContractBc.addProperty("command", "calculateMinerFee");
        createContractBc.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", XunApplication.getInstance().getCryptoPrivateAddress());
        params.addProperty("receiverAddress", receiver_address);
        if (walletData.getType().equals("bitcoin")) {
            params.addProperty("amount", decimalAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", decimalAmount.stripTrailingZeros().toPlainString());
        }
        params.addProperty("walletType", walletData.getType());

        createContractBc.add("params", params);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://crypto-forwarder.example/forwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(createContractBc));
        curlWebService.setTaskCompletedListener(curlResponse -> {
            try {
                Map dataMap = curlResponse.getData();
                JSONObject jsonObject = new JSONObject(curlResponse.getData());
                JSONObject jsonObject2 = new JSONObject(jsonObject.getString("data"));

                // org.json's get throws for a missing key rather than returning null, so a reply
                // without one of these keys jumps to the outer catch, which shows the exception
                // message.
                if(jsonObject2.get("contract") != null){
                    contract = jsonObject2.get("contract").toString();
                }
                if(jsonObject2.get("nonce") != null) {
                    nonce = jsonObject2.get("nonce").toString();
                }
                if(jsonObject2.get("hexadecimalAmount") != null) {
                    hexadecimal_amount = jsonObject2.get("hexadecimalAmount").toString();
                }
                // txFee is optional. Its presence decides later whether one transaction is sent
                // with transactionFees, or a second fee transaction is signed and sent under
                // minerFees.
                if(jsonObject2.has("txFee")){
                    if(jsonObject2.get("txFee") != null) {
                       txFee = jsonObject2.get("txFee").toString();
                    }
                }
                if(jsonObject2.get("amount")!= null) {
                    txAmount = jsonObject2.get("amount").toString();
                }
                if(jsonObject2.get("companyAddress")!= null) {
                    company_address = jsonObject2.get("companyAddress").toString();
                }
                Log.d(tag, "commpany address = " + company_address);
                JSONObject jsonResult = new JSONObject(dataMap.get("data").toString());
                // The minerFees block carries the fee transaction's fee, hex fee amount, company
                // address, contract and nonce, which callXunGetTransToken uses when txFee is
                // empty.
                if(jsonResult.has("minerFees")){
                    JSONObject coinData = new JSONObject((jsonResult.get("minerFees").toString()));
                    if(jsonObject2.get("minerFees") != null) {
                        if(coinData.get("txFee") != null){
                            coinTxFee = coinData.get("txFee").toString();
                        }
                        if(coinData.get("hexadecimalFees") != null){
                            coin_hexadecimal_fees = coinData.get("hexadecimalFees").toString();
                        }
                        coin_company_address = coinData.get("companyAddress").toString();
                        if(coinData.get("contract") != null){
                            coinContract= coinData.get("contract").toString();
                        }
                        if(coinData.get("nonce") != null){
                            coinNonce= coinData.get("nonce").toString();
                        }
                    }
                }

                Log.d(tag, "tx fee = " + txFee);
                if(txFee != null && !txFee.isEmpty()) {
                    Log.d(tag, "inside tx fee");
                    try {
                        // The fee is turned into wallet units by dividing by the unit change, then
                        // priced with the rate and cut to two decimals. For example, txFee 21000
                        // with unit change 1000 and rate 2 gives 21, then 42, and displays as "21
                        // <short name> (42 USD)".
                        BigDecimal minerFeeDeci = new BigDecimal(txFee).divide(new BigDecimal(exchange_rate), MathContext.DECIMAL32);
                        BigDecimal minerFeeConverted = minerFeeDeci.multiply(new BigDecimal(conversion_rate), MathContext.DECIMAL32);
                        minerFeeConverted = minerFeeConverted.setScale(2, RoundingMode.DOWN).stripTrailingZeros();

                        final String minerFeeFullString = decimalFormat.format(minerFeeDeci) + " " + walletData.getShortName() + " (" + minerFeeConverted.toPlainString().concat(" USD)");
                        Log.d(tag, "miner fee string = " + minerFeeFullString);
                        // The fee row is updated through runOnUiThread, so the view changes run on
                        // the main thread whichever thread calls this listener.
                        ScanCodeConfirmationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConstraintLayout miner_fee_row = findViewById(R.id.miner_fee_row);
                                miner_fee_row.setVisibility(View.VISIBLE);

                                TextView miner_fee_value = findViewById(R.id.miner_fee_value);
                                miner_fee_value.setText(minerFeeFullString);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                displayCustomMessageDialog(e.getMessage(), context);
            }

            // Reached after success or a caught parse error, so the loading dialog closes in both
            // cases.
            loadingDialog.dismiss();
        });
        curlWebService.setTaskErrorListener(curlResponse -> {
            loadingDialog.dismiss();
            try{
                // The first four known texts are shown unchanged, the same as the generic status
                // branch; an empty status falls back to the message.
                if(curlResponse.getStatusMsg().equals("Insufficient balance for miner fee.")){
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(curlResponse.getStatusMsg().equals("Invalid receiver address.")){
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(curlResponse.getStatusMsg().equals("Error return from bitcoin node")){
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(!curlResponse.getStatusMsg().isEmpty()) {
                    displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
                }else if(!curlResponse.getMessage().isEmpty()) {
                    displayCustomMessageDialog(curlResponse.getMessage(), context);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        });
        curlWebService.setConnectionErrorListener(curlResponse -> {
            loadingDialog.dismiss();
            // Here a connection error shows the status text and, through this overload, finishes
            // the screen on OK.
            displayCustomMessageDialog(curlResponse.getStatusMsg(), context);
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the single-argument version, OK here also finishes this activity. The verify paths
     * use it so that a failed check closes the confirmation screen.
     */
    public void displayCustomMessageDialog(String msg, Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
