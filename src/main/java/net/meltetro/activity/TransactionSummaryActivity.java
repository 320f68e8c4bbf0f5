/*
 * Shows a summary of a pending crypto send and then signs and submits it, after a
 * device-credential check if the user has turned that on. getDataFromIntent reads amounts,
 * addresses, nonces, contracts and fee inputs from the launching intent and builds the fee text.
 * initialiseUiVariable then fills the views and wires the Continue button. Continue, either
 * directly or through onActivityResult, calls callXunGetTransToken, which fetches a transaction
 * token, builds one or two signed raw transactions with encryptRawTransaction, and passes them to
 * sendInternalTransfer, approveEscrow or sendExternalTransfer. Those post to a forwarder endpoint
 * and show a dialog on success, and the internal and escrow paths also report the hash through
 * updateTransactionHashAndBatchId. Many fields are shared mutable state: the token callback strips
 * quotes and prefixes from them and increments the nonce before the request methods read them.
 */
package net.meltetro.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.Business.WalletSharedPrefUtil;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.TransactionEncryption;
import net.meltetro.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Convert;

public class TransactionSummaryActivity extends AppCompatActivity {
    /**
     * Chain id passed to every signature made in encryptRawTransaction.
     */
    private final int chainId = 1048;
    /**
     * Converted from zero gwei, so every raw transaction built here carries a gas price of zero
     * wei.
     */
    private final BigInteger gasPrice = Convert.toWei("0", Convert.Unit.GWEI).toBigIntegerExact();
    /**
     * Gas limit for every transaction signed while escrow_switch is false, including the second
     * fee transaction of a token-wallet transfer.
     */
    private final BigInteger gasLimit = BigInteger.valueOf(90000);
    /**
     * Gas limit for every transaction signed while escrow_switch is true. This covers both the
     * approve and the escrow transaction, because the choice depends only on the switch and not on
     * the call type.
     */
    private final BigInteger escrowGasLimit = BigInteger.valueOf(400000);
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;
    private ImageView ivSelectedUserImage;
    private Context context;
    private String tag = getClass().getSimpleName();
    private String receiverInternalAddress;
    /**
     * Hex amount without prefix that encryptRawTransaction left-pads into the call data of the
     * main transaction.
     */
    private String amountInHexaDecimal;
    private byte[] image;
    private String type;
    private String receiverMobileOrAddress;
    private String receiverMobileOrAddressUser;
    private String receiverMobileOrAddressBusiness;
    private String transactionAmountFullString;
    private String transactionBTCAmount;
    private String currencyAmount;
    private String coinShortName;
    private String currencyShortName;
    private String transactionType;
    private String txAmount;
    private String txFee;
    private String contract;
    private String nonce;
    private String companyAddress;
    private String imagePath;
    private String userName;
    private String transferMessage;
    private String senderAddress = "";
    private String walletType = "";
    private String conversionRate;
    private String exchangeRate = "";
    private String balance;
    private LoadingDialog loadingDialog;
    private ContactListDBHelper contactListDBHelper;
    private TextView tvFromCoinWalletName;
    private TextView tvTransferMessage;
    private LinearLayout llToTheNuxAccountRow;
    private TextView tvManualContactNumber;
    private LinearLayout llSelectedTheNuxUser;
    private TextView tvSelectedUserName;
    private TextView tvSelectedContactNumber;
    private LinearLayout llToWalletAddressRow;
    private TextView tvWalletAddress;
    private TextView tvTransferAmount;
    private LinearLayout llMinerFeeRow;
    private TextView tvTransferMinerFee;
    private Button btnContinue;
    private LinearLayout llManualContactNumber;
    private Toolbar toolbar;
    private LinearLayout llSubAndDesc;
    private boolean hasSubAndDesc = false;
    private TextView tvSubject;
    private TextView tvDescription;
    private String subject;
    private String description;
    private boolean escrow_switch;
    private String escrow_contract = "";
    private String credit_contract = "";
    private String escrow_agent_address = "";
    private LinearLayout llEscrowRow;
    /**
     * Receiver address after quotes are removed but before its hex prefix is stripped. This is the
     * form reported as recipient_address to the update endpoint.
     */
    private String receiverInternalAddressWithHex = "";
    /**
     * Escrow contract address with its prefix, captured before stripping. It stays empty unless an
     * escrow internal transfer is signed, and it is reported as escrow_contract_address.
     */
    private String escrow_contract_with_hex = "";
    private String receiverMobileOrAddressDisplay = "";
    /**
     * Filled by the token request in callXunGetTransToken and sent with the internal and external
     * transfer requests. It is empty until that request completes.
     */
    private String transactionToken = "";
    private Business selectedBusiness;
    private String coinTxFee = "";
    private String coinHexadecimalFees = "";
    private String coinCompanyAddress = "";
    private String coinContract = "";
    private String coinNonce = "";
    private String coinUnitConversionRate = "";
    private String coinCurrencyRate = "";
    private String coinWalletShortName = "";
    private String coinCurrencyShortName = "";
    /**
     * Set to true together with tokenSignTwice, and only when an External transfer arrives with an
     * empty txFee.
     */
    private boolean isTokenWallet = false;
    private boolean tokenSignTwice = false;
    /**
     * Holds the single signed transaction in most flows. In the token-wallet flow it is
     * overwritten with the signed fee transaction, which sendExternalTransfer then sends inside
     * minerFees.
     */
    private String coinSignedRawTransactionHex = "";
    private String tokenSignedRawTransactionHex = "";
    private String minerFee;
    private String minerFeeValue;
    private BigDecimal bigDecTxFee, bigDecConversionRate, bigDecFormatedTxFee;
    private String minerFeeFullString;
    private String feeTypeCoinShortName = "";
    private String feeTypeCurrencyShortName = "";
    /**
     * Refreshed from storage by compareSharedPredPrivateKeywithDB on every signing call. It is
     * used as the signing key whenever it is non-empty and differs from the application key.
     */
    private String dbprivateKey = "";
    private String walletID;
    /**
     * Prints up to eleven fraction digits and drops trailing zeros. The pattern requires no
     * integer digit, so a fee below one prints without a leading zero: 0.021 becomes ".021", while
     * 1.5 stays "1.5".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#.###########");
    private String walletName;

    private KeyguardManager mKeyguardManager;
    /**
     * Request code that onActivityResult uses to recognise the result of the device-credential
     * screen.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1911;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_summary);

        application = (XunApplication) getApplication();
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        loadingDialog = new LoadingDialog(this);
        selectedBusiness = new Business();
        // Must run before initialiseUiVariable, which reads transactionType, type, escrow_switch,
        // subject, walletName and receiverMobileOrAddressDisplay, all set from the intent here.
        getDataFromIntent();
        initialiseUiVariable();
        // hasContactList filled these contact fields during initialiseUiVariable; they are cleared
        // here after the views already show them.
        userName = "";
        imagePath = "";
        image = null;

        // Both strings were built in getDataFromIntent: the amount text comes ready-made from the
        // intent, and the fee text is derived there.
        tvTransferAmount.setText(transactionAmountFullString);
        tvTransferMinerFee.setText(minerFeeFullString);

        transferMessage = "";
        // Arguments fill the conclusion template in order: coin amount, coin short name, currency
        // amount, and the receiver as displayed (an internationally formatted phone number for
        // users, the raw value for businesses).
        transferMessage = this.getString(R.string.trans_summ_label_send_msg_conclusion, transactionBTCAmount, coinShortName, currencyAmount, receiverMobileOrAddressDisplay);
        tvTransferMessage.setText(transferMessage);

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        Date tip = new Date();
        String sendAmount = tvTransferAmount.getText().toString();
        String[] amount = sendAmount.split("\\(");
        String sendName = amount[0];

        // Runs last so that the app-level authentication flags are settled before the user can tap
        // Continue.
        initAuthView();



    }

    /**
     * Prepares the device-credential prompt: it enables the launch flag and turns the app-level
     * authentication settings off when the device cannot show a secure lock screen.
     */
    private void initAuthView(){
        mKeyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Shared application flag that lets showAuthenticationScreen start the confirmation
        // screen. It is cleared while that screen is open.
        application.walletCanAcceptAuthenticate = true;

        // The flags are kept only when the device has a secure lock and runs API level 21 or
        // later. Otherwise both settings are switched off, so Continue goes straight to
        // callXunGetTransToken.
        if (mKeyguardManager.isKeyguardSecure() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        } else {
            application.setAuthWalletOpen(false);
            application.setAuthWalletTransaction(false);
        }
    }

    /**
     * Starts the platform's confirm-device-credential screen with the transaction title and
     * description strings; the outcome arrives in onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // The flag stops a second confirmation screen from starting while one is already open, for
        // example after a double tap on Continue.
        if(application.walletCanAcceptAuthenticate) {
            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(getApplicationContext().getString(R.string.auth_wallet_transaction_title_prompt), getApplicationContext().getString(R.string.auth_wallet_make_transaction_desc_prompt));
            // The platform returns null when no secure lock screen is set. In that case nothing is
            // launched and the flag stays true.
            if (intent != null) {
                application.walletCanAcceptAuthenticate = false;
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Device credentials confirmed, proceed with the transfer
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // A cancelled or failed confirmation leaves the transfer unstarted; only RESULT_OK
            // goes on to fetch the token.
            if (resultCode == RESULT_OK) {
                callXunGetTransToken();
            }
        }
        // Reset for every result, including cancels and other request codes, so the next tap on
        // Continue can prompt again.
        application.walletCanAcceptAuthenticate = true;
    }

    /**
     * Function that used to get data from intent
     */
    private void getDataFromIntent() {
        BigDecimal bigDecTxAmount = new BigDecimal("0");
        BigDecimal bigDecTxAmountFee = new BigDecimal("0");
        Intent intent = getIntent();

        Log.i(tag, "Intent data = " + intent);

        // type decides whether the receiver is a person (the user extra) or a business (the
        // business extra), both here and in the UI and dialogs.
        type = intent.getStringExtra("type");
        subject = intent.getStringExtra("subject");
        description = intent.getStringExtra("description");
        receiverMobileOrAddressUser = intent.getStringExtra("receiverMobileOrAddressUser");
        receiverMobileOrAddressBusiness = intent.getStringExtra("receiverMobileOrAddressBusiness");
        // Replaces the instance created in onCreate. It becomes null when the intent carries no
        // such extra.
        selectedBusiness = (Business) intent.getSerializableExtra("selectedBusiness");
        receiverInternalAddress = intent.getStringExtra("receiverInternalAddress");
        transactionAmountFullString = intent.getStringExtra("transactionAmountFullString");
        transactionBTCAmount = intent.getStringExtra("coinAmount");
        coinShortName = intent.getStringExtra("coinShortName");
        currencyAmount = intent.getStringExtra("currencyAmount");
        currencyShortName = intent.getStringExtra("currencyShortName");
        transactionType = intent.getStringExtra("transactionType");

        contract = intent.getStringExtra("contract");
        nonce = intent.getStringExtra("nonce");
        conversionRate = intent.getStringExtra("conversionRate");
        amountInHexaDecimal = intent.getStringExtra("amountInHexaDecimal");
        exchangeRate = intent.getStringExtra("exchangeRate");

        walletName = intent.getStringExtra("walletName");

        escrow_switch = intent.getBooleanExtra("escrow_switch", false);
        senderAddress = intent.getStringExtra("senderAddress");
        // Escrow extras are read only when the switch is on. Otherwise these fields keep their
        // empty-string defaults.
        if(escrow_switch) {
            escrow_contract = intent.getStringExtra("escrow_contract");
            credit_contract = intent.getStringExtra("credit_contract");
            escrow_agent_address = intent.getStringExtra("escrow_agent_address");
        }
        // An empty type or "user" in any letter case counts as a person, and the stored phone
        // number is formatted internationally for display. Any other type uses the business value
        // unchanged.
        if (type.toLowerCase().equals("user") || type.equals("")) {
            receiverMobileOrAddress = receiverMobileOrAddressUser;
            receiverMobileOrAddressDisplay = General.formatPhoneNumberToInternationalFormat(receiverMobileOrAddress, application);
        } else {
            receiverMobileOrAddress = receiverMobileOrAddressBusiness;
            receiverMobileOrAddressDisplay = receiverMobileOrAddress;
        }

        // Fee labels default to the wallet's own coin and currency names; the token branch
        // replaces them with the coin wallet's names.
        feeTypeCoinShortName = coinShortName;
        feeTypeCurrencyShortName = currencyShortName;

        BigDecimal multiply_fee;
        // Only External transfers carry a miner fee. The fee is the raw fee divided by the unit
        // conversion rate, then multiplied by a currency rate for the bracketed value.
        if (transactionType.equals("External")) {
            txAmount = intent.getStringExtra("txAmount");
            txFee = intent.getStringExtra("txFee");
            walletType = intent.getStringExtra("walletType");
            companyAddress = intent.getStringExtra("companyAddress");

            // An empty txFee marks a token wallet whose fee is paid with a separate coin
            // transaction. All fee inputs then come from the coin* extras, and tokenSignTwice
            // makes callXunGetTransToken sign that second transaction.
            if (txFee.isEmpty()) {
                isTokenWallet = true;
                tokenSignTwice = true;
                coinTxFee = intent.getStringExtra("coinTxFee");
                coinHexadecimalFees = intent.getStringExtra("coinHexadecimalFees");
                coinCompanyAddress = intent.getStringExtra("coinCompanyAddress");
                coinContract = intent.getStringExtra("coinContract");
                coinNonce = intent.getStringExtra("coinNonce");
                coinUnitConversionRate = intent.getStringExtra("coinUnitConversionRate");
                coinCurrencyRate = intent.getStringExtra("coinCurrencyRate");
                coinWalletShortName = intent.getStringExtra("coinWalletShortName");
                coinCurrencyShortName = intent.getStringExtra("coinCurrencyShortName");

                feeTypeCoinShortName = coinWalletShortName;
                feeTypeCurrencyShortName = coinCurrencyShortName;

                Log.i(tag, "feeTypeCoinShortName = coinWalletShortName : " + feeTypeCoinShortName);
                Log.i(tag, "feeTypeCurrencyShortName = coinWalletShortName : " + feeTypeCurrencyShortName);

                bigDecTxFee = new BigDecimal(coinTxFee);
                bigDecConversionRate = new BigDecimal(coinUnitConversionRate);
                // DECIMAL32 keeps seven significant digits, so 1 divided by 3 gives 0.3333333. The
                // rate strings must be non-zero numbers, otherwise the BigDecimal constructor or
                // divide throws.
                bigDecFormatedTxFee = bigDecTxFee.divide(bigDecConversionRate, MathContext.DECIMAL32);

                BigDecimal bigDecimal_currencyRate = new BigDecimal(coinCurrencyRate);
                multiply_fee = bigDecFormatedTxFee.multiply(bigDecimal_currencyRate);
            } else {
                bigDecTxFee = new BigDecimal(txFee);
                bigDecConversionRate = new BigDecimal(conversionRate);
                // For example, txFee "1500000" with conversionRate "1000000" gives a formatted fee
                // of 1.5; with exchangeRate "2.37" the multiplied fee is 3.555.
                bigDecFormatedTxFee = bigDecTxFee.divide(bigDecConversionRate, MathContext.DECIMAL32);

                BigDecimal bigDecimal_currencyRate = new BigDecimal(exchangeRate);
                multiply_fee = bigDecFormatedTxFee.multiply(bigDecimal_currencyRate);

                Log.i(tag, "txFee2 = " + txFee);
                Log.i(tag, "bigDecTxFee = " + bigDecTxFee);
                Log.i(tag, "biDecFormatedTxFee = " + bigDecFormatedTxFee);
            }
        } else {
            // Internal transfers show a zero fee. conversionRate and exchangeRate are still
            // parsed, so they must be numeric here as well.
            bigDecTxFee = new BigDecimal("0");
            bigDecConversionRate = new BigDecimal(conversionRate);
            bigDecFormatedTxFee = new BigDecimal("0");

            BigDecimal bigDecimal_currencyRate = new BigDecimal(exchangeRate);
            multiply_fee = bigDecFormatedTxFee.multiply(bigDecimal_currencyRate);
        }

        // Continuing the example above: 1.5 prints as "1.5", and 3.555 cut down to two places
        // gives 3.55, so the text reads "1.5 COIN (3.55 CUR)". A zero fee gives "0 COIN (0 CUR)",
        // because stripTrailingZeros turns 0.00 into 0.
        String formattedMinerFee = decimalFormat.format(bigDecFormatedTxFee);
        minerFeeFullString = formattedMinerFee + " " + feeTypeCoinShortName + " (" + multiply_fee.setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString().concat(" " + feeTypeCurrencyShortName + ")");
    }

    /**
     * Function that used to initialise all ui variables
     */
    private void initialiseUiVariable() {
        tvFromCoinWalletName = findViewById(R.id.tvFromCoinWalletName);
        tvTransferMessage = findViewById(R.id.tvTransferMessage);

        llToTheNuxAccountRow = findViewById(R.id.llToTheNuxAccountRow);

        tvManualContactNumber = findViewById(R.id.tvManualContactNumber);
        llSelectedTheNuxUser = findViewById(R.id.llSelectedTheNuxUser);
        ivSelectedUserImage = findViewById(R.id.ivSelectedUserImage);
        tvSelectedUserName = findViewById(R.id.tvSelectedUserName);
        tvSelectedContactNumber = findViewById(R.id.tvSelectedContactNumber);

        llToWalletAddressRow = findViewById(R.id.llToWalletAddressRow);

        tvWalletAddress = findViewById(R.id.tvWalletAddress);

        tvTransferAmount = findViewById(R.id.tvTransferAmount);

        llMinerFeeRow = findViewById(R.id.llMinerFeeRow);
        tvTransferMinerFee = findViewById(R.id.tvTransferMinerFee);

        btnContinue = findViewById(R.id.btnContinue);

        llManualContactNumber = findViewById(R.id.llManualContactNumber);

        llSubAndDesc = findViewById(R.id.llSubAndDesc);
        tvSubject = findViewById(R.id.tvSubject);
        tvDescription = findViewById(R.id.tvDescription);

        llEscrowRow = findViewById(R.id.llEscrowRow);
        // The escrow row is only ever made visible; when the switch is off it keeps its layout
        // default.
        if(escrow_switch) {
            llEscrowRow.setVisibility(View.VISIBLE);
        }

        tvFromCoinWalletName.setText(getString(R.string.trans_summ_label_wallet_type, walletName));

        tvSubject.setText(subject);
        tvDescription.setText(description);
        // The subject and description block shows only when both values are non-blank. A blank or
        // null value in either one hides the whole block.
        if (StringUtils.isNotBlank(subject) && StringUtils.isNotBlank(description)) {
            llSubAndDesc.setVisibility(View.VISIBLE);
        } else {
            llSubAndDesc.setVisibility(View.GONE);
        }

        // Internal transfers show the in-app account rows and hide the address and fee rows. Any
        // other transactionType does the reverse.
        if (transactionType.equals("Internal")) {
            llToWalletAddressRow.setVisibility(View.GONE);
            llMinerFeeRow.setVisibility(View.GONE);
            llToTheNuxAccountRow.setVisibility(View.VISIBLE);
            llManualContactNumber.setVisibility(View.VISIBLE);
            llSelectedTheNuxUser.setVisibility(View.VISIBLE);
            // hasContactList also loads userName, imagePath and image as a side effect, and the
            // else branch below relies on them.
            if (!hasContactList()) {

                llManualContactNumber.setVisibility(View.VISIBLE);
                llSelectedTheNuxUser.setVisibility(View.GONE);
                tvManualContactNumber.setText(receiverMobileOrAddressDisplay);

                // With no saved contact, only a placeholder picture is chosen, based on whether
                // the receiver is a person or a business.
                if (type.toLowerCase().equals("user") || type.equals("")) {
                    ivSelectedUserImage.setImageResource(R.drawable.user_pic);
                } else {
                    ivSelectedUserImage.setImageResource(R.drawable.default_business);
                }

            } else {
                llManualContactNumber.setVisibility(View.GONE);
                llSelectedTheNuxUser.setVisibility(View.VISIBLE);

                if (type.toLowerCase().equals("user") || type.equals("")) {
                    tvSelectedUserName.setText(userName);
                    tvSelectedContactNumber.setText(General.formatPhoneNumberToInternationalFormat(receiverMobileOrAddress, application));

                    // Compares against the literal text "null". Any other path decodes the bytes
                    // that readImageFile returned and rounds the bitmap's corners.
                    if (!imagePath.equals("null")) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        Bitmap resized = General.getRoundedCornerBitmap(bitmap);
                        ivSelectedUserImage.setImageBitmap(resized);
                    } else {
                        ivSelectedUserImage.setImageResource(R.drawable.user_pic);
                    }

                } else {
                    tvSelectedUserName.setText(selectedBusiness.getName());
                    tvSelectedContactNumber.setText(selectedBusiness.getUuid());

                    // The business picture is loaded from file once for the check and again for
                    // display.
                    if (selectedBusiness.getBusinessProfileImageFromFile() != null) {
                        Bitmap bitmap = selectedBusiness.getBusinessProfileImageFromFile();
                        Bitmap resized = General.getRoundedCornerBitmap(bitmap);
                        ivSelectedUserImage.setImageBitmap(resized);
                    } else {
                        ivSelectedUserImage.setImageResource(R.drawable.default_business);
                    }
                }
            }
        } else {
            llToTheNuxAccountRow.setVisibility(View.GONE);
            llToWalletAddressRow.setVisibility(View.VISIBLE);
            llMinerFeeRow.setVisibility(View.VISIBLE);
            // External transfers show the receiver value as given, without phone formatting.
            tvWalletAddress.setText(receiverMobileOrAddress);
        }

        // When the app-level transaction authentication setting is on, the transfer waits for the
        // credential screen; otherwise the token request starts at once.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //if the switch is turn on
                if (application.getAuthWalletTransaction())
                    showAuthenticationScreen();
                else
                    callXunGetTransToken();
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is a fixed literal rather than a string resource.
        getSupportActionBar().setTitle("Send");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled exactly like the Back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the summary without confirmation and without sending anything.
        finish();
    }

    /**
     * Method used to do encryption process
     */
private String encryptRawTransaction(String encryptInternalAddress, String encryptAmountInHexaDecimal, String encryptNonce, String encryptContract) {
    // Passes an empty type, which selects the default transfer encoding in the five-argument
    // overload.
    return encryptRawTransaction(encryptInternalAddress, encryptAmountInHexaDecimal, encryptNonce, encryptContract, "");
}

    /**
     * Builds hex call data for one contract call and signs a raw transaction carrying it. Each
     * argument is left-padded with zeros to 64 hex characters (32 bytes) after a fixed four-byte
     * prefix chosen by type. For example, address "ab12" becomes 60 zeros followed by "ab12".
     * Arguments must already have their 0x prefix removed, which callXunGetTransToken does, and
     * leftPad never shortens a value longer than 64 characters.
     */
    private String encryptRawTransaction(String encryptInternalAddress, String encryptAmountInHexaDecimal, String encryptNonce, String encryptContract, String type)
    {
        String stringData;
        Log.d(tag,"encryptInternalAddress = " + encryptInternalAddress);
        Log.d(tag,"encryptAmountInHexaDecimal = " + encryptAmountInHexaDecimal);
        Log.d(tag,"encryptNonce = " + encryptNonce);
        Log.d(tag,"encryptContract = " + encryptContract);
        Log.d(tag,"type = " + type);

        switch(type) {
            case "escrow":
                String stringToAddress = StringUtils.leftPad(encryptInternalAddress, 64, "0");
                String stringAmount = StringUtils.leftPad(encryptAmountInHexaDecimal, 64, "0");
                String escrowAgentAddress = StringUtils.leftPad(escrow_agent_address, 64, "0");
                String creditContractAddress = StringUtils.leftPad(credit_contract, 64, "0");
                String offset = StringUtils.leftPad("", 64, "0");
                // Escrow data is the prefix followed by five words in this order: receiver, escrow
                // agent, credit contract, amount, and a zero word. That makes 10 + 5 × 64 = 330
                // characters.
                stringData = "0xf0420d2a".concat(stringToAddress).concat(escrowAgentAddress).concat(creditContractAddress).concat(stringAmount).concat(offset);
                Log.d(tag, "escrow data string = " + stringData);
                break;
            case "approve":
                stringToAddress = StringUtils.leftPad(encryptInternalAddress, 64, "0");
                stringAmount = StringUtils.leftPad(encryptAmountInHexaDecimal, 64, "0");
                // Approve data holds two words: the address passed in, which the escrow caller
                // sets to the escrow contract, and the amount.
                stringData = "0x095ea7b3".concat(stringToAddress).concat(stringAmount);
                Log.d(tag, "approve data string = " + stringData);
                break;
            default:
                stringToAddress = StringUtils.leftPad(encryptInternalAddress, 64, "0");
                stringAmount = StringUtils.leftPad(encryptAmountInHexaDecimal, 64, "0");
                // Default transfer data is the prefix, receiver and amount: 10 + 64 + 64 = 138
                // characters.
                stringData = "0x90b98a11".concat(stringToAddress).concat(stringAmount);
        }

        String signedTransactionHex = null;
        // bi is only logged; the same conditional expression is repeated in createTransaction.
        BigInteger bi = escrow_switch ? escrowGasLimit : gasLimit;
        Log.d(tag, "big integer = " + bi);

        // The nonce string is parsed as a decimal integer and the value sent is zero. The
        // transaction goes to encryptContract, while the receiver and amount travel only inside
        // stringData.
        RawTransaction rawTransaction = RawTransaction.createTransaction(new BigInteger(encryptNonce), gasPrice, escrow_switch ? escrowGasLimit : gasLimit, encryptContract, BigInteger.ZERO, stringData);
        try {
            // Signs with the application's key when the stored key matches it or is empty.
            // Otherwise it signs with the stored key that the comparison just loaded.
            if(compareSharedPredPrivateKeywithDB(application.getCryptoPrivateKey())) {
                signedTransactionHex = TransactionEncryption.signTransaction(rawTransaction, chainId, Utils.removeHexStringFormat(application.getCryptoPrivateKey()));
                Log.d(tag,"signed with crypto private key");
            }
            else {
                signedTransactionHex = TransactionEncryption.signTransaction(rawTransaction, chainId, Utils.removeHexStringFormat(dbprivateKey));
                Log.d(tag,"signed with db private key");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag,"type = " + type + "encrypted raw transaction hash = " + signedTransactionHex);

        return signedTransactionHex;

    }

    /**
     * Loads the stored private key into dbprivateKey as a side effect. It returns true when that
     * key is empty or equal to the given one, and false for any other stored value.
     */
    private boolean compareSharedPredPrivateKeywithDB(String SharePrivateKey)
    {
        dbprivateKey = WalletSharedPrefUtil.loadPrivateKeyFromDB(this,application);
        if  (dbprivateKey.equals(SharePrivateKey)|| dbprivateKey.equals("")) {
            return  true;
        } else {
            return false;
        }
    }

    /**
     * Method used to send signed data to the blockchain server for internal transfer
     */
    private void sendInternalTransfer(String encryptedHex) {
        // The loading dialog stays up until one of the three listener callbacks dismisses it.
        loadingDialog.show();
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, context);
        secondCurlWebService.setCommand("internalTransfer");
        secondCurlWebService.setUrl("https://crypto.chain.example/bcForwarder.php");

        // The internal request carries only the signed transaction and the token fetched just
        // before.
        Map<String, Object> inputMap = new HashMap();
        inputMap.put("signedTransactionData", encryptedHex);
        inputMap.put("transactionToken", transactionToken);

        secondCurlWebService.setInputMap(inputMap);
        Log.i(tag, "sendInternalTransfer setInputMap data = " + inputMap);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskError(SecondCurlResponse response) {
                loadingDialog.dismiss();
                Log.i(tag, "onTaskError");

                try {
                    //display error message to user if message not empty
                    if (!response.getMessage().isEmpty()) {
                        displayCustomMessageDialog(response.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                loadingDialog.dismiss();

                try {
                    // The response data must be JSON holding transactionHash. Any parse failure is
                    // caught, so neither the hash report nor the success dialog happens.
                    JSONObject jsonObject = new JSONObject(response.getData());

                    String transactionHash = jsonObject.getString("transactionHash");
                    // Internal non-escrow transfers have no batch, so an empty batch id is
                    // reported.
                    updateTransactionHashAndBatchId(transactionHash, "");
                    displaySuccessTransferDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                // A connection failure here only removes the loading dialog; no message is shown.
                loadingDialog.dismiss();
                Log.i(tag, "onConnectionError");
            }
        });
        // Runs on the shared thread pool, so it does not queue behind other AsyncTasks that use
        // the default serial executor.
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Method used to send signed data to the blockchain server for external transfer
     */
    private void sendExternalTransfer(String encryptedHex) {
        loadingDialog.show();
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, context);
        secondCurlWebService.setCommand("transferOut");
        secondCurlWebService.setUrl("https://crypto.chain.example/bcForwarder.php");

        Map<String, Object> inputMap = new HashMap();
        inputMap.put("signedTransactionData", encryptedHex);
        inputMap.put("fromAddress", senderAddress);
        // toAddress is the receiver value from the intent, not the quote-stripped internal address
        // that was encoded into the signed data.
        inputMap.put("toAddress", receiverMobileOrAddress);
        inputMap.put("amount", txAmount);
        inputMap.put("walletType", walletType);
        inputMap.put("transactionToken", transactionToken);

        // A token wallet sends the token transaction as the main data and the signed coin fee
        // transaction with its fee in a nested minerFees object. A coin wallet sends the fee
        // string as transactionFees.
        if (isTokenWallet) {
            JsonObject minerFees = new JsonObject();
            minerFees.addProperty("signedFeesTransactionData", coinSignedRawTransactionHex);
            minerFees.addProperty("txFees", coinTxFee);
            inputMap.put("minerFees", minerFees);
        } else {
            inputMap.put("transactionFees", txFee);
        }

        secondCurlWebService.setInputMap(inputMap);
        Log.i(tag, "verify secondCurlWebservice inputMap = " + inputMap);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskError(SecondCurlResponse response) {
                loadingDialog.dismiss();
                Log.i(tag, "onTaskError");

                try {
                    //display error message to user if message not empty
                    if (!response.getMessage().isEmpty()) {
                        displayCustomMessageDialog(response.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i(tag, "onTaskError" + ex);
                }
            }

            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                loadingDialog.dismiss();

                try {
                    // The data is parsed only to check that it is JSON. External transfers report
                    // no hash, and a parse failure skips the success dialog.
                    JSONObject jsonObject = new JSONObject(response.getData());

                    displaySuccessTransferDialog();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                loadingDialog.dismiss();
                Log.i(tag, "onConnectionError" );
                // Unlike the internal and escrow paths, a connection failure here shows the
                // response message to the user.
                displayCustomMessageDialog(response.getMessage());
            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Method call server to get transaction token
     */
    private void callXunGetTransToken() {
        // create json object
        JsonObject requestData = new JsonObject();
        // Identifies the user by username@host together with the application's own address.
        requestData.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        requestData.addProperty("internal_address",
                application.getCryptoPrivateAddress());

        Gson gson = new Gson();
        CurlWebService curlWeb = new CurlWebService(getApplicationContext());
        curlWeb.setUrl("/xun/app/crypto/transaction/v2");
        curlWeb.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWeb.setJSONInput(gson.toJson(requestData));
        curlWeb.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/crypto/transaction/v2 (Status) => " + response.getStatus());
                Log.d(tag, "/xun/app/crypto/transaction/v2 (Code) => " + response.getCode());
                Log.d(tag, "/xun/app/crypto/transaction/v2 (Message) => " + response.getMessage());
                Log.d(tag, "/xun/app/crypto/transaction/v2 (Data) => " + response.getData());

                Map data = response.getData();
                // The rest of this callback depends on transaction_token being present in the
                // response data.
                transactionToken = data.get("transaction_token").toString();

                Log.i(tag, "TransactionToken get from Corvi site = " + transactionToken);

                // Values may arrive wrapped in double quotes. The quotes are removed before the
                // values are used as a transaction target or as call-data words.
                if (contract.contains("\"")) {
                    contract = contract.replace("\"","");
                }

                if (receiverInternalAddress.contains("\"")) {
                    receiverInternalAddress = receiverInternalAddress.replace("\"","");
                }
                // Snapshot taken after quote removal but before prefix removal, so the update
                // report keeps the prefixed form.
                receiverInternalAddressWithHex = receiverInternalAddress;

                // Prefixes are removed so that leftPad produces exact 64-character words.
                if(Utils.containsHexPrefix(receiverInternalAddress)) {
                    receiverInternalAddress = Utils.cleanHexPrefix(receiverInternalAddress);
                }
                if (transactionType.equals("Internal")) {
                    // Escrow signs two transactions back to back: an approve sent to the credit
                    // contract with the escrow contract as spender, then the escrow call sent to
                    // the escrow contract. Both are posted together in approveEscrow.
                    if(escrow_switch){
                        escrow_contract_with_hex = escrow_contract;
                        if(Utils.containsHexPrefix(escrow_contract)) {
                            escrow_contract = Utils.cleanHexPrefix(escrow_contract);
                        }
                        if(Utils.containsHexPrefix(credit_contract)) {
                            credit_contract = Utils.cleanHexPrefix(credit_contract);
                        }
                        if(Utils.containsHexPrefix(escrow_agent_address)) {
                            escrow_agent_address = Utils.cleanHexPrefix(escrow_agent_address);
                        }
                        String approveSignedData = encryptRawTransaction(escrow_contract, amountInHexaDecimal, nonce, credit_contract, "approve");
                        // The escrow transaction needs the next nonce after the approve
                        // transaction: nonce "7" signs the approve with 7 and the escrow with 8. A
                        // non-numeric nonce is not changed, so both transactions would share it.
                        if (NumberUtils.isCreatable(nonce)) {
                            nonce = String.valueOf(Integer.parseInt(nonce) + 1);
                        }
                        String escrowSignedData = encryptRawTransaction(receiverInternalAddress, amountInHexaDecimal, nonce, escrow_contract, "escrow");
                        approveEscrow(approveSignedData, escrowSignedData);
                    } else {
                        // Plain internal transfer: one transaction to contract encoding the
                        // receiver and amount.
                        coinSignedRawTransactionHex = encryptRawTransaction(receiverInternalAddress, amountInHexaDecimal, nonce, contract);
                        Log.i(tag, "Internal signedRawTransactionHex = " + coinSignedRawTransactionHex);
                        sendInternalTransfer(coinSignedRawTransactionHex);
                    }

                } else if (transactionType.equals("External")) {
                    // The main transfer is signed first with the wallet's own nonce and contract.
                    coinSignedRawTransactionHex = encryptRawTransaction(receiverInternalAddress, amountInHexaDecimal, nonce, contract);
                    Log.i(tag, "External tokenSignedRawTransactionHex = " + coinSignedRawTransactionHex);

                    if (tokenSignTwice) {
                        tokenSignedRawTransactionHex = coinSignedRawTransactionHex;
                        // For token wallets, the token signature moves to
                        // tokenSignedRawTransactionHex and a second transaction is signed. It pays
                        // coinHexadecimalFees to the coin company address on coinContract with
                        // coinNonce, and sendExternalTransfer then reads it from
                        // coinSignedRawTransactionHex as the fee transaction.
                        coinSignedRawTransactionHex = encryptRawTransaction(Utils.containsHexPrefix(coinCompanyAddress) ? Utils.cleanHexPrefix(coinCompanyAddress) : coinCompanyAddress, coinHexadecimalFees, coinNonce, coinContract);
                        Log.i(tag, "External coinSignedRawTransactionHex = " + tokenSignedRawTransactionHex);
                        sendExternalTransfer(tokenSignedRawTransactionHex);
                    } else {
                        sendExternalTransfer(coinSignedRawTransactionHex);
                    }
                }

            }
        });

        // Connection and server errors on the token request take no action, so nothing is signed
        // or sent in those cases.
        curlWeb.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });

        curlWeb.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
            }
        });

        curlWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Non-cancelable success dialog. Its OK button tells other screens through a local broadcast,
     * refreshes the wallet info and closes this screen.
     */
    private void displaySuccessTransferDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trans_summ_dialog_title_successful);
        builder.setCancelable(false);
        // The receiver appears in the same form as on the summary: an internationally formatted
        // phone number for people, the raw value for businesses.
        if (type.toLowerCase().equals("user") || type.equals("")) {
            builder.setMessage(getString(R.string.trans_summ_dialog_msg_successfully_sent, transactionAmountFullString, General.formatPhoneNumberToInternationalFormat(receiverMobileOrAddress, application)));
        } else {
            builder.setMessage(getString(R.string.trans_summ_dialog_msg_successfully_sent, transactionAmountFullString, receiverMobileOrAddress));
        }
        builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> {
            Intent intent = new Intent();
            // Local broadcast with the endSendCryptoActivity action, sent within this app only,
            // for any registered receiver that closes the earlier send screen.
            intent.setAction("endSendCryptoActivity");
            localBroadcastManager.sendBroadcast(intent);
            application.getWalletInfo();
            finish();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Method used to display custom dialog
     */
    private void displayCustomMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message is used as the dialog title, with no body. The dialog can be closed only
        // with OK.
        builder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    // Action for 'OK' Button
                    dialog.dismiss();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Method used to check whether receiver address or mobile number is exist in saved contact list
     */
    private boolean hasContactList() {
        // Starts as true, so a business receiver counts as known unless its uuid is blank.
        boolean isExist = true;
        if (type.toLowerCase().equals("user") || type.equals("")) {
            contactListDBHelper = new ContactListDBHelper(this);
            ArrayList<String> columnList = new ArrayList();
            columnList.add("name");
            columnList.add("image");

            Log.i("Tag", "Contactnumber = " + receiverMobileOrAddress);
            // quotes are doubled so the number cannot break out of the SQL literal
            ArrayList<Contact> contactInfoList = contactListDBHelper.selectContactListTableQuery(columnList, "phone_number = '" + String.valueOf(receiverMobileOrAddress).replace("'", "''") + "'", null, null, null);

            if (!contactInfoList.isEmpty()) {
                userName = contactInfoList.get(0).getName();
                imagePath = contactInfoList.get(0).getPath();
                // The image bytes read here are decoded in initialiseUiVariable unless the path is
                // the text "null".
                image = General.readImageFile(imagePath);
                Log.i("tag", "contact list get 0 = " + userName + ", imagePath = " + imagePath);
            } else {
                isExist = false;
            }
        } else {
            // For businesses no database lookup happens; a non-blank uuid on the selected business
            // is enough.
            if (!StringUtils.isNotBlank(selectedBusiness.getUuid())) {
                isExist = false;
            }
        }
        return isExist;
    }

    /**
     * Method used to send signed approve and escrow data to the blockchain server
     */
    private void approveEscrow(String approveSignedData, String escrowSignedData) {
        // Sends the approve and escrow signatures in a single request, so the server receives both
        // transactions together.
        loadingDialog.show();
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, context);
        secondCurlWebService.setCommand("approveEscrow");
        secondCurlWebService.setUrl("https://crypto.chain.example/bcForwarder.php");

        Map<String, Object> inputMap = new HashMap();
        inputMap.put("approveSignedData", approveSignedData);
        inputMap.put("escrowSignedData", escrowSignedData);

        secondCurlWebService.setInputMap(inputMap);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskError(SecondCurlResponse response) {
                loadingDialog.dismiss();
                Log.i(tag, "onTaskError");

                try {
                    //display error message to user if message not empty
                    if (!response.getMessage().isEmpty()) {
                        displayCustomMessageDialog(response.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                loadingDialog.dismiss();

                try {
                    // A successful escrow response must contain both transactionHash and batch_id.
                    // If either is missing, the catch block skips the hash report and the success
                    // dialog.
                    JSONObject jsonObject = new JSONObject(response.getData());
                    String transactionHash = jsonObject.getString("transactionHash");
                    String batch_id = jsonObject.getString("batch_id");

                    Log.d(tag, "transaction hash = " + transactionHash);
                    Log.d(tag, "batch id = " + batch_id);

                    // The batch id goes along with the hash so the update endpoint can link both
                    // transactions of the escrow.
                    updateTransactionHashAndBatchId(transactionHash, batch_id);
                    displaySuccessTransferDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
                // As with internal transfers, a connection failure only removes the loading
                // dialog.
                loadingDialog.dismiss();
                Log.i(tag, "onConnectionError");
            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports a finished transaction's hash to the server. It is called after internal and escrow
     * transfers, and external transfers never call it.
     */
    private void updateTransactionHashAndBatchId(String transaction_hash, String batch_id) {

        // create json object
        JsonObject requestData = new JsonObject();
        requestData.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        requestData.addProperty("sender_address",senderAddress);
        requestData.addProperty("recipient_address",receiverInternalAddressWithHex);
        requestData.addProperty("transaction_hash",transaction_hash);
        // The escrow flag is sent as a JSON boolean. When it is false, the batch id and escrow
        // contract fields are sent as empty strings.
        requestData.addProperty("escrow", escrow_switch);
        requestData.addProperty("batch_id", batch_id);
        requestData.addProperty("escrow_contract_address", escrow_contract_with_hex);

        Gson gson = new Gson();
        CurlWebService curlWeb = new CurlWebService(application.getApplicationContext());
        curlWeb.setUrl("/xun/app/crypto/wallet/transaction/update");
        curlWeb.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWeb.setJSONInput(gson.toJson(requestData));
        // Every outcome of this report is ignored: the success dialog is shown right after the
        // call without waiting for it.
        curlWeb.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
            }
        });

        curlWeb.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });

        curlWeb.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
            }
        });

        curlWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
