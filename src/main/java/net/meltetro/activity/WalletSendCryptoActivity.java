/*
 * Sends a wallet's coin to a registered contact by phone number or to a typed or scanned address,
 * and opens TransactionSummaryActivity once the server has checked the transfer. onCreate loads
 * the wallet row and its fee wallet from the local database, wires the inputs and registers a
 * local broadcast receiver. The Next button then starts a chain of asynchronous web tasks, where
 * each task's listener starts the next step. Address-validation results come back through a local
 * broadcast to getValidateAddressAPIData, which picks the escrow, internal-transfer, mobile-lookup
 * or fund-out request. Intermediate results such as addresses, contract, nonce and fees live in
 * fields shared by these callbacks, and isGetMinerFees decides whether a fund-out reply only
 * previews the fee or opens the summary.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DecimalDigitInputFilter;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.WalletUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole send flow's state in instance fields that the chained web-task listeners read
 * and overwrite, so a field such as nonce or contract holds whatever the latest reply stored until
 * another reply replaces it.
 */
public class WalletSendCryptoActivity extends AppCompatActivity{

    public Toolbar toolbar;

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Shows the converted miner fee and its currency value once a fee preview succeeds;
     * callWebServiceCryptoVerifyFundOut fills it.
     */
    private TextView tvMinerFeesValue;
    /**
     * setUpCorrectUI hides this label on every call and sets its text for the two address modes.
     */
    private TextView minerFeesReminder;

    /**
     * Application context, handed to SecondCurlWebService for address validation.
     */
    private Context context;

    /** Xun Application. */
    public XunApplication application;

    /**
     * Recipient area for the phone-number mode; setUpCorrectUI shows either it or llSendToAddress,
     * depending on sendType.
     */
    private LinearLayout llSendToTheNux;
    private LinearLayout llSendToAddress;
    /**
     * Destination address field; its text, not receiverInternalAddress, is sent as receiverAddress
     * in the fee request and shown as the receiver on the external summary.
     */
    private EditText etWalletAddress;

    private TextView tvSelectedUserName;
    private TextView tvSelectedContactNumber;
    /**
     * Card showing a picked contact; displaySelectedMobile shows it and hides
     * llManualContactNumber, and setUpCorrectUI hides it again.
     */
    private LinearLayout llSelectedTheNuxUser;
    private ImageView ivSelectedUserImage;
    private LinearLayout llManualContactNumber;
    private ImageView ivCancelSelectedContact;

    private TextView tvCoinShortName;
    /**
     * Amount text; afterTextChanged copies it into transactionCoinAmount, which every request
     * builder parses as a BigDecimal.
     */
    private TextView etCoinInput;
    /**
     * Holds the converted value as text such as "(2000.12 USD)", passed unchanged as the
     * currencyAmount extra and inside transactionAmountFullString.
     */
    private TextView tvCurrencyOutput;
    /**
     * Its enabled state is recomputed by each text watcher and by displaySelectedMobile, so
     * whichever ran last decides it.
     */
    private Button btnNext;

    private EditText etContactNumber;

    private TextView tvCoinBalance;
    private TextView tvWalletShortName;
    private ImageView ivCoinImage;
    /**
     * Inline warning for an insufficient coin balance, filled from the server's status message.
     */
    private TextView tvCoinInsufficient;
    /**
     * Inline warning used both for an insufficient miner-fee balance and for an invalid address.
     */
    private TextView tvTxFeeInsufficient;
    private ImageView ivSelectContact;

    private WalletDBHelper walletDBHelper;

    /**
     * Wallet balance divided by its unit conversion with trailing zeros stripped, e.g. "1.5"; set
     * by loadCoinInfoFromDB.
     */
    private String coinBalance;
    private String shortName;
    /**
     * "USD" when the wallet's value_currency JSON has a usd entry, otherwise left as "".
     */
    private String currencyShortName = "";

    private String walletName;
    /**
     * Receiver kind sent as the type extra: "user" when a number is typed, or the type value
     * returned by the mobile lookup.
     */
    private String type = "";

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean isManualTypeNumber;

    //Progress dialog
    LoadingDialog loadingDialog;

    /**
     * One of "toTheNux", "toAddress" or "toQrCode" from the launching intent; most listeners
     * branch on it, so it has to be set before any text watcher fires.
     */
    public String sendType;
    /**
     * Wallet row id from the intent; while it is null setUpCorrectUI skips all mode-specific
     * setup.
     */
    public String walletID;
    /**
     * The wallet's type column; the value "bitcoin" makes every request send the amount as a
     * whole-number BigInteger instead of a plain decimal string.
     */
    public String walletType;

    /**
     * Read from the application once; sent as senderAddress in transfer and fee requests and as
     * buyerAddress in the escrow request.
     */
    private String senderAddress; //Sender address
    /**
     * Raw amount text kept in step with etCoinInput; starts as "" and is parsed again by each
     * request builder.
     */
    private String transactionCoinAmount;
    /**
     * The wallet's unit_conversion value that multiplies the typed coin amount into the amount
     * sent to the server; stays "0" if no wallet row loads.
     */
    public String conversionRate;
    /**
     * Internal address of the receiver, filled either by the phone-number lookup or by the
     * validated address when the server classes it as internal.
     */
    private String receiverInternalAddress;
    /**
     * Receiver phone number from the picker, the manual field, the chat2 intent or the mobile
     * lookup; "" means none chosen.
     */
    private String mobileNumber;
    /**
     * Contract value from the latest verify or fund-out reply; starts as "" and is forwarded as
     * the contract extra.
     */
    private String contract;
    /**
     * Nonce from the latest verify or fund-out reply, forwarded as the nonce extra.
     */
    private String nonce;
    /**
     * Amount parsed from the fund-out reply and passed as txAmount on the external summary.
     */
    private double txAmount;
    /**
     * Fee from the fund-out reply's txFee field, forwarded as the txFee extra.
     */
    private String txFee;
    private double formatedTxFee;
    private String txID;
    /**
     * Address from the fund-out reply, sent as both companyAddress and receiverInternalAddress on
     * the external summary.
     */
    private String companyAddress;
    /**
     * Hex amount from the fund-out reply; the internal and escrow paths use their own local copy
     * instead.
     */
    private String amountInHexaDecimal;

    /**
     * Read only after an address is confirmed internal in phone-number mode; checked means the
     * escrow path replaces the plain internal transfer.
     */
    private SwitchCompat escrow_switch;
    private ImageView escrow_instruction;
    /**
     * Escrow agent address from getEscrowAddress; used in the escrow request and stripped of quote
     * marks for the summary.
     */
    private String escrowAddress;
    /**
     * Popup built in initialiseUiVariables with a padded text view; the info icon opens it and a
     * tap on the layout or the text closes it.
     */
    private PopupWindow escrow_instruction_tooltip;

    /**
     * "internal" or "external", set by setUpCorrectUI or by the chat2 path, and sent as
     * transactionType in validateAddress.
     */
    private String transactionType;
    /**
     * Filled only when the mobile lookup returns the type business; otherwise it stays null in the
     * summary extras.
     */
    private String businessName;

    /**
     * Looked up in setupCoinBalance and hidden there; the fee preview makes it visible for a
     * non-zero amount.
     */
    private LinearLayout minerFeeRow;
    // Token Wallet
    private String feeType;
    /**
     * Fee-wallet fields below are filled only when the wallet's fee_type differs from its type and
     * a wallet of that type exists; the balance is stored raw, without unit conversion.
     */
    private String feeTypeBalance = "";
    private String feeTypeShortName = "";
    private String feeTypeCurrencyRate = "";
    /**
     * Unit conversion of the fee wallet, used instead of conversionRate to convert the miner fee
     * for token wallets.
     */
    private String feeTypeUnitConversion = "";
    private String feeTypeName = "";
    private String feeTypeType = "";
    /**
     * Currency label shown after the fee value; falls back to currencyShortName when fee type and
     * wallet type match.
     */
    private String feeTypeCurrencyShortName = "";

    /**
     * The usd entry of the wallet's value_currency JSON; while it is "" the currency preview's
     * BigDecimal parse fails and the output shows "0.00".
     */
    public String exchangeRate = "";

    /**
     * Set only on the chat2 path.
     */
    private String navigateFrom = "";
    public DecimalFormat numberFormat = new DecimalFormat("#.00");

    /**
     * true makes a fund-out reply only update the fee preview; getValidateAddressAPIData sets it
     * to false just before the confirming request, and the next non-zero amount edit sets it back.
     */
    private boolean isGetMinerFees = true;

    /**
     * Raw miner fee from either txFee or minerFees.txFee in the fund-out reply, converted for
     * display by WalletUtils.
     */
    private String minerFees = "";

    /**
     * true when fees are paid from a separate fee wallet; set from the database and then
     * overwritten by each fund-out reply.
     */
    private boolean isTokenWallet = false;

    /**
     * true when the marketplace lookup for shortName returns ""; chooses which
     * DecimalDigitInputFilter the amount field gets.
     */
    private boolean isC2F;

    /**
     * Setup order matters: state and views come first, listeners before intent data, and intent
     * data before the QR prefill, because setting text fires watchers that read sendType.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "Test navigation, at WalletSendCryptoActivity startActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_send_crypto);

        // Must come first: it creates localBroadcastManager and loadingDialog, which later steps
        // and listeners use.
        initialiseVariables();

        initialiseUiVariables();

        setUpToolBar();

        setUpViewsFunc();

        // Runs after initialiseVariables, because registration needs localBroadcastManager.
        setupBroadcastReceiver();

        // Runs after setUpViewsFunc, so text set here, such as a chat2 phone number, fires the
        // watchers; sendType is assigned before that text is set.
        getDataFromIntent();

        // Runs after getDataFromIntent, so an amount filled from the QR code is converted with the
        // loaded exchangeRate and, in toAddress mode, starts a fee preview.
        getQRDetailFromIntent();

        Log.i(tag, "Test navigation, at WalletSendCryptoActivity endActivity");
    }

    /**
     * Another component can close this screen with endSendCryptoActivity, and
     * callCryptoAPIValidateAddress delivers its result with getValidateAddressAPIData.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switching on a null action string would throw, but the filter below admits only
                // these two actions.
                switch (intent.getAction()) {
                    case "endSendCryptoActivity": {
                        finish();
                        break;
                    }
                    case "getValidateAddressAPIData": {
                        getValidateAddressAPIData(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("endSendCryptoActivity");
        intentFilter.addAction("getValidateAddressAPIData");
        // A LocalBroadcastManager receiver gets only broadcasts sent within this process;
        // onDestroy unregisters this same instance.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here drops any validation result still queued, so a reply that arrives
        // after the screen closes is not handled.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Continues the flow once the server has classified an address; the intent extras are the
     * address, addressType and status parsed in callCryptoAPIValidateAddress.
     */
    private void getValidateAddressAPIData(Intent data){
        Log.i(tag, "jdoe callCryptoAPIValidateAddress print out broadcastReceiver = " + broadcastReceiver);

        String addressReturned = data.getStringExtra("addressReturned");
        String addressTypeReturned = data.getStringExtra("addressTypeReturned");
        String statusReturned = data.getStringExtra("statusReturned");

        Log.i(tag, "jdoe callCryptoAPIValidateAddress addressReturned = "+addressReturned+", addressTypeReturned = "+addressTypeReturned+", statusReturned = "+statusReturned);
        // An internal result keeps the returned address as the receiver; what happens next depends
        // on sendType, and in toQrCode mode it takes neither branch below.
        if(addressTypeReturned.equalsIgnoreCase("internal")){
            receiverInternalAddress = addressReturned;

            if(sendType.equals("toTheNux"))
            {
                synchronized (mWebserviceLock) {
                    // With escrow on, the escrow agent address is fetched first and the escrow
                    // request replaces verifyInternalTransfer.
                    if (escrow_switch.isChecked()) {
                        getEscrowAddress();
                    } else {
                        readyToVerifyInternalTransfer();
                    }
                }
            }
            else if(sendType.equals("toAddress"))
            {
                // An address typed in toAddress mode turned out internal, so the owner's phone
                // number or business name is fetched before the internal transfer is checked.
                readyToCallXunGetMobileNumber();
            }
        }
        else if(addressTypeReturned.equalsIgnoreCase("external")){
            // Cleared before the request so that the fund-out reply opens the summary instead of
            // only refreshing the fee preview.
            isGetMinerFees = false;
            synchronized (mWebserviceLock){
                readyToVerifyFundOut();
            }
        }
        else {
            // Invalid address here

            loadingDialog.dismiss();
            // Any other address type only closes the loading dialog; the user sees no message.
            Log.i(tag, "jdoe callCryptoAPIValidateAddress invalid address");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's Up arrow behaves like Back, which simply finishes.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the contact picker started from ivSelectContact; a cancelled pick
        // leaves the current recipient unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                displaySelectedMobile(data);
            }
        }
    }

    /**
     * Shows a chosen contact, whether it comes from the picker result or from a synthetic intent
     * built on the chat2 path, and recomputes the Next button.
     */
    private void displaySelectedMobile(Intent data){

        // Picking a contact switches the UI away from manual entry and address entry.
        isManualTypeNumber = false;
        llSendToAddress.setVisibility(View.GONE);
        llManualContactNumber.setVisibility(View.GONE);
        llSelectedTheNuxUser.setVisibility(View.VISIBLE);

        mobileNumber = data.getStringExtra("mobileNumber");
        // Clearing the manual field makes the Next click handler use mobileNumber instead of typed
        // text; it also fires that field's watcher, which may disable Next before the check below
        // enables it again.
        etContactNumber.setText("");

        Log.i(tag, "mobile number, contact user selected from contact list = " + mobileNumber);

        // Only the displayed number is formatted; mobileNumber keeps the raw value that is later
        // URL-encoded and sent.
        tvSelectedContactNumber.setText(General.formatPhoneNumberToInternationalFormat(mobileNumber, application));
        tvSelectedUserName.setText(data.getStringExtra("userName"));

        // Next needs both a shown contact and an amount; picking a contact before typing an amount
        // leaves it disabled.
        if(tvSelectedContactNumber.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
            btnNext.setEnabled(false);
        }
        else {
            btnNext.setEnabled(true);
        }

        // The image bytes are decoded into a bitmap and given rounded corners; with no bytes the
        // default user picture is shown.
        if (data.getByteArrayExtra("userImage") != null) {
            Log.i(tag, "asd Have Image");
            byte[] receivedUserImage = data.getByteArrayExtra("userImage");
            Bitmap bitmapUserImage = BitmapFactory.decodeByteArray(receivedUserImage, 0, receivedUserImage.length);
            Bitmap selectedContactUserImageRounded = General.getRoundedCornerBitmap(bitmapUserImage);
            ivSelectedUserImage.setImageBitmap(selectedContactUserImageRounded);
        } else {
            ivSelectedUserImage.setImageResource(R.drawable.user_pic);
        }
    }

    /**
     * Sets working defaults so later .equals and isEmpty calls see "" rather than null, and
     * conversionRate "0" until loadCoinInfoFromDB replaces it.
     */
    private void initialiseVariables() {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        context = application.getApplicationContext();

        // The local broadcast manager is held once and used both to register the receiver and to
        // post validation results.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        loadingDialog = new LoadingDialog(this);

        // The sender address is fixed for the life of the screen.
        senderAddress= application.getCryptoPrivateAddress();
        transactionCoinAmount = "";
        conversionRate = "0";
        receiverInternalAddress = "";
        shortName = "";
        mobileNumber = "";

        isManualTypeNumber = true;

        contract = "";
        nonce = "";

        txAmount = 0;
        txFee = "";

        formatedTxFee = 0;
        txID = "";
        companyAddress = "";
        amountInHexaDecimal = "";
        transactionType = "";
    }

    /**
     * Reads the wallet id and send mode, loads wallet data, sets the amount filter and picks the
     * recipient UI; without a walletID none of this runs.
     */
    private void getDataFromIntent(){
        if (getIntent().getStringExtra("walletID") != null) {
            walletID = getIntent().getStringExtra("walletID");
            sendType = getIntent().getStringExtra("sendType");

            // loadCoinInfoFromDB must run before setupCoinBalance, which displays coinBalance and
            // shortName.
            loadCoinInfoFromDB();
            setupCoinBalance();
            // Example: a lookup that returns "" for shortName sets isC2F to true and installs the
            // (10, 8) filter; any other result installs (10, 2).
            isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName",shortName).equals("")?true:false;
            Log.i(tag, "shortName-->"+shortName+"(isc2f-->)"+isC2F);
            if(isC2F){
                etCoinInput.setFilters(new InputFilter[]{new DecimalDigitInputFilter(10, 8)});
            }else{
                etCoinInput.setFilters(new InputFilter[]{new DecimalDigitInputFilter(10, 2)});
            }
            if (getIntent().getStringExtra("navigateFrom") != null) {
                Log.i(tag,"navigateFrom value getIntent = " + getIntent().getStringExtra("navigateFrom"));
                // Every launch source except chat2 gets the standard layout for sendType.
                if (!getIntent().getStringExtra("navigateFrom").equals("chat2")) {
                    setUpCorrectUI();
                } else {
                    mobileNumber = getIntent().getStringExtra("mobileNumber");
                    navigateFrom = getIntent().getStringExtra("navigateFrom");
                    Log.i(tag, "navigateFrom value getIntent2 = " + navigateFrom);
                    // The chat2 path skips setUpCorrectUI when the contact is found, so
                    // transactionType is set here directly.
                    transactionType = "internal";

                    ContactListDBHelper contactListDBHelper = new ContactListDBHelper(this);

                    byte[] imageInByte = null;

                    ArrayList<String> columns = new ArrayList();
                    columns.add("name");
                    columns.add("image");

                    // Quotes are doubled so the number can't break out of the SQL literal
                    ArrayList<Contact> contactList = contactListDBHelper.selectContactListTableQuery(columns,
                            "phone_number = '" + String.valueOf(mobileNumber).replace("'", "''") + "'",
                            null,
                            null,
                            null
                    );
                    // A known contact is shown as a picked user; otherwise the number is placed in
                    // the manual field and the standard layout is used.
                    if (!contactList.isEmpty()) {
                        String receiver_name = contactList.get(0).getName();
                        // An empty stored path means the contact has no image, so imageInByte
                        // stays null and the default picture is shown.
                        if(!"".equals(contactList.get(0).getPath())){
                            imageInByte = General.readImageFile(contactList.get(0).getPath());
                        }


                        // The same extras the contact picker returns are built here, so
                        // displaySelectedMobile handles both sources in one way.
                        Intent intent = new Intent();
                        intent.putExtra("mobileNumber", mobileNumber);
                        intent.putExtra("userName", receiver_name);
                        intent.putExtra("userImage", imageInByte);

                        displaySelectedMobile(intent);

                    } else {
                        // Setting the text fires the contact watcher, which reads sendType,
                        // assigned earlier in this method.
                        etContactNumber.setText(mobileNumber);
                        setUpCorrectUI();
                        etCoinInput.requestFocus();
                    }
                }
            } else {
                setUpCorrectUI();
            }
        }
        Log.i(tag, "jdoe chat2 receive intent walletID = " + walletID + "sendType = " + sendType);
        Log.i(tag, "jdoe chat2 receive intent mobileNumber = " + mobileNumber);
    }

    /**
     * Prefills the address and amount when launched from a QR scan; the presence of
     * QRWalletAddress triggers it.
     */
    private void getQRDetailFromIntent(){
        if (getIntent().getStringExtra("QRWalletAddress") != null) {
            String qrCoinInput = getIntent().getStringExtra("QRCoinInput");
            String qrWalletAddress = getIntent().getStringExtra("QRWalletAddress");
            // When the extra is missing the address stays editable.
            Boolean qrWalletAddressEnabled = getIntent().getBooleanExtra("QRWalletAddressEnabled", true);

            // Setting the address fires its watcher, which in toAddress mode may enable Next if an
            // amount is already present.
            etWalletAddress.setText(qrWalletAddress);
            etWalletAddress.setEnabled(qrWalletAddressEnabled);

            etCoinInput.requestFocus();

            Log.i(tag, "WalletUtils etAddressWallet2 = " + qrWalletAddress);
            Log.i(tag, "WalletUtils tvCoinInput2 = " + qrCoinInput);
            Log.i(tag, "WalletUtils String.valueOf(etWalletAddressEnabled)2 = " + qrWalletAddressEnabled);

            // A non-empty amount is set after the address, so its watcher sees the address and, in
            // toAddress mode, starts a fee preview.
            if(!qrCoinInput.isEmpty() ){
                etCoinInput.setText(qrCoinInput);
            }

        }
    }

    /**
     * Looks up every view and builds the escrow tooltip content in code, since the PopupWindow has
     * no layout of its own.
     */
    private void initialiseUiVariables(){
        tvMinerFeesValue = findViewById(R.id.tvMinerFeesValue);
        minerFeesReminder = findViewById(R.id.minerFeesReminder);

        llSendToTheNux = findViewById(R.id.llSendToTheNux);
        llSendToAddress = findViewById(R.id.llSendToAddress);
        etWalletAddress = findViewById(R.id.etWalletAddress);

        tvSelectedUserName = findViewById(R.id.tvSelectedUserName);
        tvSelectedContactNumber = findViewById(R.id.tvSelectedContactNumber);
        llSelectedTheNuxUser = findViewById(R.id.llSelectedTheNuxUser);
        ivSelectedUserImage = findViewById(R.id.ivSelectedUserImage);

        llManualContactNumber = findViewById(R.id.llManualContactNumber);
        ivCancelSelectedContact = findViewById(R.id.ivCancelSelectedContact);

        tvCoinShortName = findViewById(R.id.tvCoinShortName);
        etCoinInput = findViewById(R.id.etCoinInput);
        tvCurrencyOutput = findViewById(R.id.tvCurrencyOutput);
        btnNext = findViewById(R.id.btnNext);
        etContactNumber = findViewById(R.id.etContactNumber);
        tvCoinBalance = findViewById(R.id.coinBalance);
        tvWalletShortName = findViewById(R.id.walletShortName);
        ivSelectContact = findViewById(R.id.ivSelectContact);
        etWalletAddress = findViewById(R.id.etWalletAddress);
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvCoinInsufficient = findViewById(R.id.tvCoinInsufficient);
        tvTxFeeInsufficient = findViewById(R.id.tvTxFeeInsufficient);

        escrow_switch = findViewById(R.id.escrow_switch);
        escrow_instruction = findViewById((R.id.escrow_instruction));
        // The tooltip text view is created here with fixed size, padding, line spacing and
        // background colour.
        escrow_instruction_tooltip = new PopupWindow(this);
        TextView popup_text = new TextView(this);
        popup_text.setTextSize(14);
        popup_text.setText(R.string.escrow_instruction);
        popup_text.setPadding(20,20,20,20);
        popup_text.setLineSpacing(20, 1);
        popup_text.setBackgroundColor(getResources().getColor(R.color.wallet_wrapper_menu_filled));
        escrow_instruction_tooltip.setContentView(popup_text);
        // Tapping the info icon shows the tooltip below it; tapping the outer layout or the
        // tooltip text closes it.
        escrow_instruction.setOnClickListener(v -> escrow_instruction());
        LinearLayout dismiss_win = findViewById(R.id.wallet_send_crypto_linear_layout);
        dismiss_win.setOnClickListener(v -> escrow_instruction_tooltip.dismiss());
        popup_text.setOnClickListener(v -> escrow_instruction_tooltip.dismiss());
    }

    /**
     * The toolbar becomes the action bar so the Up arrow reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    public void setUpToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.wallet_send_crypto_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Resets the recipient UI for sendType and disables Next; the cancel button calls it again, so
     * it must leave a clean starting state.
     */
    public void setUpCorrectUI(){

        isManualTypeNumber = false;
        minerFeesReminder.setVisibility(View.GONE);
        tvCoinInsufficient.setVisibility(View.GONE);
        tvTxFeeInsufficient.setVisibility(View.GONE);
        llSelectedTheNuxUser.setVisibility(View.GONE);

        // Next stays disabled until a watcher sees both a recipient and an amount.
        btnNext.setEnabled(false);

        if(walletID != null) {
            if (sendType.equals("toTheNux")) {
                minerFeesReminder.setVisibility(View.GONE);
                llSendToTheNux.setVisibility(View.VISIBLE);
                llManualContactNumber.setVisibility(View.VISIBLE);
                etContactNumber.requestFocus();
                llSelectedTheNuxUser.setVisibility(View.GONE);
                llSendToAddress.setVisibility(View.GONE);

                // The phone-number mode validates the looked-up address as internal.
                transactionType = "internal";
            } else if (sendType.equals("toQrCode")) {
                minerFeesReminder.setText(getResources().getString(R.string.wallet_send_crypto_label_avoid_miner_fee_msg));

                llSendToTheNux.setVisibility(View.GONE);
                llSendToAddress.setVisibility(View.VISIBLE);
                // In QR mode the scanned address is locked, so only the amount can change.
                etWalletAddress.setEnabled(false);

                // Both address modes validate the entered address as external; the server's
                // classification can still send it down the internal path.
                transactionType = "external";
            } else if (sendType.equals("toAddress")) {
                minerFeesReminder.setText(getResources().getString(R.string.wallet_send_crypto_label_avoid_miner_fee_msg));

                llSendToTheNux.setVisibility(View.GONE);
                llSendToAddress.setVisibility(View.VISIBLE);
                etWalletAddress.setEnabled(true);

                transactionType = "external";
            }
        }
    }

    /**
     * Loads the wallet by id and, when fees are paid in a different coin, the first wallet of that
     * fee type, filling the balance, rate and fee-wallet fields.
     */
    private void loadCoinInfoFromDB(){

        // The double-brace form creates an anonymous ArrayList subclass holding the column names
        // to select.
        ArrayList<String> fields = new ArrayList<String>()
        {{
            add("balance");
            add("short_name");
            add("value_currency");
            add("unit_conversion");
            add("name");
            add("type");
            add("fee_type");
            add("miner_fee");
        }};

        ArrayList<Wallet> cryptoWallet = new ArrayList<>();

        walletDBHelper = new WalletDBHelper(getApplicationContext());
        // The last argument limits the query to one row, so only the first match is used.
        cryptoWallet.addAll(walletDBHelper.selectWalletTable(fields, "id = '" + String.valueOf(walletID).replace("'", "''") + "'", null, null, "1"));
        if(!cryptoWallet.isEmpty()) {
            // The stored balance is divided by the unit conversion, e.g. "150000000" / "100000000"
            // gives 1.5 and shows as "1.5"; divide without a rounding mode needs an exact
            // quotient.
            BigDecimal balance = new BigDecimal(cryptoWallet.get(0).getCryptoBalance()).divide(new BigDecimal(cryptoWallet.get(0).getUnitChange()));
            walletType = cryptoWallet.get(0).getType();
            coinBalance = balance.stripTrailingZeros().toPlainString();
            shortName = cryptoWallet.get(0).getShortName();
            walletName = cryptoWallet.get(0).getName();
            // The same unit conversion later multiplies typed amounts back into the units sent to
            // the server.
            conversionRate = cryptoWallet.get(0).getUnitChange();
            feeType = cryptoWallet.get(0).getFeeType();

            try
            {
                JSONObject jsonPhysicalValueCurrencyObject;
                // value_currency is a JSON object; only its usd entry is used, and a parse failure
                // is printed and leaves exchangeRate as "".
                jsonPhysicalValueCurrencyObject = new JSONObject(cryptoWallet.get(0).getPhysicalValueCurrency());


                if (jsonPhysicalValueCurrencyObject.has("usd"))
                {
                    exchangeRate = jsonPhysicalValueCurrencyObject.getString("usd");
                    currencyShortName = "USD";
                }


            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.i(tag, "FeeType = " + feeType + ", walletType = " + walletType);

            // A fee type that differs from the wallet type means fees come from another wallet,
            // e.g. a token whose fee coin is a separate wallet row.
            if (!feeType.equals(walletType)) {
                ArrayList<String> fields2 = new ArrayList<String>() {{
                    add("name");
                    add("type");
                    add("short_name");
                    add("balance");
                    add("unit_conversion");
                    add("value_currency");
                }};

                ArrayList<Wallet> cryptoWallet2 = new ArrayList<>();

                walletDBHelper = new WalletDBHelper(getApplicationContext());
                cryptoWallet2.addAll(walletDBHelper.selectWalletTable(fields2, "type = '" + feeType + "'", null, null, "1"));

                if(!cryptoWallet2.isEmpty())
                {
                    Log.i(tag, "Enter feeTypeWallet");
                    Wallet feeTypeWallet = cryptoWallet2.get(0);
                    // isTokenWallet starts true here and is later overwritten by each fund-out
                    // reply.
                    isTokenWallet = true;
                    feeTypeName = feeTypeWallet.getName();
                    feeTypeType = feeTypeWallet.getType();
                    feeTypeShortName = feeTypeWallet.getShortName();
                    feeTypeBalance = feeTypeWallet.getCryptoBalance();
                    feeTypeUnitConversion = feeTypeWallet.getUnitChange();
                    try
                    {
                        JSONObject jsonPhysicalValueCurrencyObject;
                        jsonPhysicalValueCurrencyObject = new JSONObject(feeTypeWallet.getPhysicalValueCurrency());
                        if (jsonPhysicalValueCurrencyObject.has("usd"))
                        {
                            feeTypeCurrencyShortName = "USD";
                            feeTypeCurrencyRate = jsonPhysicalValueCurrencyObject.getString("usd");

                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    Log.i(tag, "feeTpyeWallet's data, feeTypeName = " + feeTypeName);
                    Log.i(tag, "feeTpyeWallet's data, feeTypeType = " + feeTypeType);
                    Log.i(tag, "feeTpyeWallet's data, feeTypeShortName = " + feeTypeShortName);
                    Log.i(tag, "feeTpyeWallet's data, feeTypeBalance = " + feeTypeBalance);
                    Log.i(tag, "feeTpyeWallet's data, feeTypeUnitConversion = " + feeTypeUnitConversion);
                    Log.i(tag, "feeTpyeWallet's data, feeTypeCurrencyRate = " + feeTypeCurrencyRate);

                }
            }
            else
            {
                // When fees are paid in the same coin, the fee labels reuse the wallet's own short
                // name and currency.
                feeTypeShortName = shortName;
                feeTypeCurrencyShortName = currencyShortName;
            }


        }
    }

    /**
     * Shows balance, short name and coin image, and hides the fee row until a preview succeeds.
     */
    private void setupCoinBalance(){
        tvCoinBalance.setText(coinBalance);
        tvWalletShortName.setText(shortName);
        tvCoinShortName.setText(shortName);
        ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortName));

        // minerFeeRow is only looked up here, so listeners that touch it rely on this having run.
        minerFeeRow = findViewById(R.id.miner_fee_row);
        minerFeeRow.setVisibility(View.GONE);
    }

    /**
     * Wires the contact picker, cancel, the three text watchers and Next; each watcher recomputes
     * Next for its own mode only.
     */
    private void setUpViewsFunc(){
        ivSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is told it was opened from this screen and answers through
                // onActivityResult with request code 1.
                Intent i = new Intent(getApplicationContext(), StartChatActivity.class);
                i.putExtra("From", "sendCrypto");
                startActivityForResult(i, 1);
            }
        });

        // Cancelling a picked contact clears the number and rebuilds the layout, which shows the
        // manual entry again.
        ivCancelSelectedContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = "";
                tvSelectedContactNumber.setText("");
                btnNext.setEnabled(false);
                setUpCorrectUI();
            }
        });

        etWalletAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(tag, "etWalletAddress afterTextChanged");
                if(sendType.equals("toAddress")) {
                    if (etWalletAddress.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
                        btnNext.setEnabled(false);
                    } else {
                        tvTxFeeInsufficient.setText("");
                        tvTxFeeInsufficient.setVisibility(View.GONE);
                        btnNext.setEnabled(true);
                    }
                }
            }
        });

        etContactNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(tag, "etContactNumber afterTextChanged");
                if(sendType.equals("toTheNux")) {
                    if (etContactNumber.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
                        btnNext.setEnabled(false);
                    } else {
                        btnNext.setEnabled(true);
                    }
                }
            }
        });

        etCoinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    Log.i(tag, "etCoinInput onTextChanged");
                    BigDecimal formatTransactionCoinAmount;
                    BigDecimal formatCurrencyValue;

                    String amount;

                    try {
                        formatTransactionCoinAmount = new BigDecimal(s.toString());
                        formatCurrencyValue = formatTransactionCoinAmount.multiply(new BigDecimal(exchangeRate));
                        // ROUND_DOWN drops extra cents instead of rounding them, so the shown
                        // value never exceeds the exact product.
                        formatCurrencyValue = formatCurrencyValue.setScale(2, BigDecimal.ROUND_DOWN);
                        amount = "(" + formatCurrencyValue.stripTrailingZeros().toPlainString().concat(" USD)");

                        Log.i(tag, "asmith debugggg: " + amount);
                        tvCurrencyOutput.setText(amount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tvCurrencyOutput.setText("0.00");
                    }
                }
                else
                {
                    tvCurrencyOutput.setText("0.00 USD");
                }
            }

            // Checks that the text parses as a double before any fee request is started.
            private boolean isDoubleAmount(String number)
            {
                try
                {
                    Double.valueOf(Double.parseDouble(number));
                    return true;
                }
                catch (NumberFormatException e)
                {
                }
                return false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(tag, "etCoinInput afterTextChanged");
                // Copied on every edit, whatever the mode, because validateCoinInput and the
                // request builders read this field.
                transactionCoinAmount = s.toString();

                if (sendType.equals("toAddress")) {
                    Log.i(tag, "etCoinInput editable.toString()-->"+s.toString());
                    if (!s.toString().isEmpty()) {
                        // Reached only with a non-empty amount, so an empty address is what leads
                        // to the invalid-address message.
                        if (etWalletAddress.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
                            tvTxFeeInsufficient.setText("Invalid " + walletName + " Address");
                            tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                            btnNext.setEnabled(false);
                        } else {
                            tvTxFeeInsufficient.setText("");
                            tvTxFeeInsufficient.setVisibility(View.GONE);
                            btnNext.setEnabled(true);
                            if(isDoubleAmount(s.toString()))
                            {
                                // A zero amount such as "0" or "0.00" hides the fee row instead of
                                // asking for a fee.
                                if(Double.valueOf(s.toString())!= 0)
                                {
                                    isGetMinerFees = true;
                                    // isGetMinerFees is set before the request, so the reply only
                                    // updates tvMinerFeesValue.
                                    synchronized (mWebserviceLock) {
                                        readyToVerifyFundOut();
                                    }
                                }
                                else
                                {
                                    tvCoinInsufficient.setVisibility(View.GONE);

                                    minerFeeRow.setVisibility(View.GONE);
                                }
                            }

                        }

                    } else {
                        btnNext.setEnabled(false);
                        tvCoinInsufficient.setVisibility(View.GONE);

                        minerFeeRow.setVisibility(View.GONE);
                    }
                } else {
                    // Outside toAddress mode either a typed number or a picked contact counts as a
                    // recipient, provided an amount is present.
                    if (etContactNumber.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
                        if (tvSelectedContactNumber.getText().toString().equals("") || etCoinInput.getText().toString().equals("")) {
                            btnNext.setEnabled(false);
                        } else {
                            btnNext.setEnabled(true);
                        }
                    } else {
                        btnNext.setEnabled(true);
                    }
                }
            }
        });

        // btnNext for both send methods
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i(tag, "coin input = "+etCoinInput.getText().toString());
                }catch(Exception e)
                {

                }

                if(sendType.equals("toTheNux")) {
                    // Typed text overrides any earlier recipient and marks the receiver as a user.
                    if (!etContactNumber.getText().toString().equals("")) {

                        isManualTypeNumber = true;
                        type = "user";

                        mobileNumber = etContactNumber.getText().toString();
                    }
                    if (mobileNumber.equals("") || etCoinInput.getText().toString().equals("")) {
                        if (mobileNumber.equals("")) {

                            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_phone_number));
                        } else if (etCoinInput.getText().toString().equals("")) {
                            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));
                        }
                    } else {
                        // A number must start with '+', e.g. "+60123456789" passes and
                        // "0123456789" gets the invalid-format dialog.
                        if (mobileNumber.charAt(0) == '+') {
                            // A zero amount such as "0.000" parses to 0 and gets the empty-amount
                            // message.
                            if (Double.valueOf(etCoinInput.getText().toString()) == 0) {
                                displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));
                            } else {
                                validateCoinInput();
                            }
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WalletSendCryptoActivity.this);
                            alertDialogBuilder.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_phone_number);
                            alertDialogBuilder.setMessage(R.string.wallet_send_crypto_dialog_msg_invalid_phone_format)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        }
                    }

                } else {
                    // Both address modes take this branch; toQrCode only differs in having a
                    // locked address field.
                    if (!etWalletAddress.getText().toString().equals("")) {
                        if(!etCoinInput.getText().toString().equals(""))
                        {
                            validateCoinInput();
                        }
                        else
                        {
                            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));
                        }
                    } else {
                        displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_address));
                    }
                }
            }
        });
    }

    /**
     * The message goes in the dialog title, not the body, and the dialog cannot be dismissed
     * except through OK.
     */
    private void displayCustomMessageDialog(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK,
                        (dialog, id) -> {
                            dialog.dismiss();
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks the amount's decimal places against the unit conversion, then shows the loading
     * dialog and starts the mode's first request; every later error path dismisses that dialog.
     */
    private void validateCoinInput(){

        if( !General.isValidDecimalPlaces(transactionCoinAmount, conversionRate)){
            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_invalid_amount));
        } else {
            tvCoinInsufficient.setText("");
            tvCoinInsufficient.setVisibility(View.GONE);

            // The loading dialog stays up across the chained requests until a final callback or an
            // error dismisses it.
            loadingDialog.show();

            if(sendType.equals("toTheNux")){
                // Phone-number mode first looks up the receiver's internal address by phone
                // number.
                readyToCallXunGetInternalAddr();
            } else {

                Log.i(tag, " jdoe validateCoinInput toAddress case, receiverInternalAddress = " + etWalletAddress.getText().toString()+", transactionType = "+transactionType
                        + ", walletType = "+walletType);
                // Address modes send the typed address straight to validation with the
                // transactionType from setUpCorrectUI.
                callCryptoAPIValidateAddress(etWalletAddress.getText().toString(), transactionType, walletType);
            }
        }
    }

    /**
     * Builds the GET query for the address lookup. Example: "+60123" encodes as "%2B60123" and the
     * '@' in the stream id as "%40", so '+' is not read as a space.
     */
    private void readyToCallXunGetInternalAddr(){
        String stream_jid = "";
        String mobile = "";
        try {
            stream_jid = URLEncoder.encode(application.getUsername()+"@" + BuildConfig.host, "UTF-8");
            mobile = URLEncoder.encode(mobileNumber, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run; if it did, empty values would be sent.
            e.printStackTrace();
        }

        String url = "/xun/app/crypto/address/get?stream_jid="+stream_jid+"&mobile="+mobile;
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        String jsonInput = "";
        Bundle bundle = null;

        callTheNuxAPIGetInternalAddr(url, requestMethod, jsonInput, bundle);
    }

    /**
     * Runs the phone-to-address lookup; success passes the address on to validation, and a task
     * error means no account matched.
     */
    private void callTheNuxAPIGetInternalAddr(String url, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle){
        CurlWebService mTask = new CurlWebService(application.getApplicationContext());
        mTask.setUrl(url);
        mTask.setRequestMethod(requestMethod);
        mTask.setJSONInput(jsonInput);
        Log.i(tag, "jdoe callTheNuxAPIGetInternalAddr api JSONInput = " + jsonInput);

        mTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callTheNuxAPIGetInternalAddr api task complete");

                Map result = curlResponse.getData();
                // The looked-up address becomes the receiver and is then validated like a typed
                // one.
                receiverInternalAddress = result.get("crypto_address").toString();
                Log.i(tag, "jdoe receiverInternalAddress = " + result.get("crypto_address").toString());
                Log.i(tag, "jdoe receiverInternalAddress = " + receiverInternalAddress +", transactionType = "+transactionType+", walletType = "+walletType);

                // transactionType is "internal" in this mode, so a matching reply continues in
                // getValidateAddressAPIData's phone-number branch.
                callCryptoAPIValidateAddress(receiverInternalAddress, transactionType, walletType);
            }
        });

        mTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callTheNuxAPIGetInternalAddr api task error");
                String errorMsg = curlResponse.getStatusMsg();

                // The dialog is dismissed before the not-registered message so the user can
                // respond to it.
                loadingDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WalletSendCryptoActivity.this);
                alertDialogBuilder.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_account);
                alertDialogBuilder.setMessage(R.string.wallet_send_crypto_dialog_msg_not_registered_account)
                        .setCancelable(false)
                        .setPositiveButton(R.string.all_dialog_OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        mTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // Connection errors show the service's status message as the dialog title.
                displayCustomMessageDialog(curlResponse.getStatusMsg());

                loadingDialog.dismiss();
                Log.i(tag, "jdoe callTheNuxAPIGetInternalAddr api connection error");
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for the owner of an internal address, posting a JSON body with the caller's stream id
     * and the address.
     */
    private void readyToCallXunGetMobileNumber(){
        String url = "/xun/app/crypto/mobile/get";
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.POST;
        String jsonInput = "";
        Bundle bundle = null;

        //prepare json data

        JsonObject json = new JsonObject();
        json.addProperty("stream_jid", (application.getUsername() + "@" + BuildConfig.host));
        json.addProperty("crypto_address", receiverInternalAddress);

        Gson gson = new Gson();
        jsonInput = gson.toJson(json);

        callTheNuxAPIGetMobileNumber(url, requestMethod, jsonInput, bundle);

    }

    /**
     * Stores the owner type and either the mobile number or the business name, then checks the
     * internal transfer.
     */
    private void callTheNuxAPIGetMobileNumber(String url, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle){
        Log.i(tag, "jdoe callTheNuxAPIGetMobileNumber url = "+url);
        Log.i(tag, "jdoe callTheNuxAPIGetMobileNumber requestMEthod = "+requestMethod);
        Log.i(tag, "jdoe callTheNuxAPIGetMobileNumber jsonInput = "+jsonInput);

        CurlWebService mTask = new CurlWebService(application.getApplicationContext());
        mTask.setUrl(url);
        mTask.setRequestMethod(requestMethod);
        mTask.setJSONInput(jsonInput);
        mTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callTheNuxAPIGetMobileNumber api task complete");

                Map result = curlResponse.getData();
                // type is kept exactly as returned, while the comparisons below ignore case.
                type = result.get("type").toString();
                if(result.get("type").toString().toLowerCase().equals("user")) {
                    mobileNumber = result.get("mobile").toString();
                }else if(result.get("type").toString().toLowerCase().equals("business")){
                    businessName = result.get("business_name").toString();
                }
                Log.i(tag, "mobileNumber = "+mobileNumber);
                Log.i(tag, "businessName = "+businessName);

                // Runs whatever the type value was, so a type other than user or business proceeds
                // with the previous mobileNumber and businessName.
                readyToVerifyInternalTransfer();

            }
        });

        mTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api task error");
                String errorMsg = curlResponse.getStatusMsg();

                loadingDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WalletSendCryptoActivity.this);
                alertDialogBuilder.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_account);
                alertDialogBuilder.setMessage(R.string.wallet_send_crypto_dialog_msg_not_registered_user)
                        .setCancelable(false)
                        .setPositiveButton(R.string.all_dialog_OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        mTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getStatusMsg());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api connection error");
            }
        });

        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the verifyInternalTransfer request with sender, receiver, converted amount and wallet
     * type.
     */
    private void readyToVerifyInternalTransfer(){
        String url = "https://wallet-api.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMethod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = "";
        Bundle bundle = null;

        // Example: "0.5" with conversion "100000000" gives 50000000.0; bitcoin sends it as the
        // integer 50000000, other wallets as the string "50000000".
        BigDecimal inputAmount = new BigDecimal(transactionCoinAmount); //BigDecimal
        BigDecimal convertedAmount = inputAmount.multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command","verifyInternalTransfer");
        json.addProperty("partnerSite", "xun");
        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", senderAddress);
        params.addProperty("receiverAddress", receiverInternalAddress);

        // toBigIntegerExact throws ArithmeticException when the product has a fractional part, so
        // a bitcoin amount must convert to whole units.
        if(walletType.equals("bitcoin")){
            params.addProperty("amount", convertedAmount.toBigIntegerExact());
        } else {
            // stripTrailingZeros alone would give "5E+7"; toPlainString keeps plain digits.
            params.addProperty("amount", convertedAmount.stripTrailingZeros().toPlainString());
        }

        params.addProperty("walletType", walletType);
        json.add("params", params);

        Gson gson = new Gson();
        jsonInput = gson.toJson(json);

        Log.i(tag, "jdoe callCryptoAPIValidateAddress readyToVerifyInternalTransfer json = " + json.toString());

        callWebServiceCryptoVerifyInternalTransfer(url, requestMethod, jsonInput, bundle);
    }

    /**
     * Fetches the escrow agent address for the caller; a non-empty one leads to the escrow check
     * and an empty one ends with a message.
     */
    private void getEscrowAddress(){
        // The dialog is already showing from validateCoinInput; showing it again keeps it up
        // during this extra step.
        loadingDialog.show();
        String url = "/xun/app/crypto/escrow_agent_address/get";

        JsonObject json = new JsonObject();
        json.addProperty("stream_jid", (application.getUsername() + "@" + BuildConfig.host));

        Gson gson = new Gson();
        String jsonInput = gson.toJson(json);

        CurlWebService mTask = new CurlWebService(application.getApplicationContext());
        mTask.setUrl(url);
        mTask.setRequestMethod(CurlWebService.RequestMethod.POST);
        mTask.setJSONInput(jsonInput);
        mTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // The address sits one level deeper, under the reply's data map.
                Map result = (Map) curlResponse.getData().get("data");

                escrowAddress = result.get("escrow_agent_address").toString();
                if(TextUtils.isEmpty(escrowAddress)){
                    displayCustomMessageDialog("Escrow Address not found.");
                    loadingDialog.dismiss();
                } else {
                    readyToVerifyEscrowTransfer();
                }
            }
        });

        mTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        mTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds and sends verifyEscrowTransfer, with the receiver as seller, the sender as buyer and
     * the converted amount, then opens the summary with escrow details.
     */
    private void readyToVerifyEscrowTransfer(){
        String url = "https://wallet-api.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMethod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = "";

        BigDecimal inputAmount = new BigDecimal(transactionCoinAmount); //BigDecimal
        BigDecimal convertedAmount = inputAmount.multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command","verifyEscrowTransfer");
        json.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("sellerAddress", receiverInternalAddress);
        params.addProperty("buyerAddress", senderAddress);
        params.addProperty("escrowAddress", escrowAddress);

        if(walletType.equals("bitcoin")){
            params.addProperty("amount", convertedAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", convertedAmount.stripTrailingZeros().toPlainString());
        }

        params.addProperty("walletType", walletType);
        json.add("params", params);

        Gson gson = new Gson();
        jsonInput = gson.toJson(json);

        CryptoCurlWebService mTask = new CryptoCurlWebService();
        mTask.setUrl(url);
        mTask.setRequestMethod(requestMethod);
        mTask.setJSONInput(jsonInput);
        mTask.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                loadingDialog.dismiss();

                Map result = curlResponse.getData();
                JsonObject json = (JsonObject) new JsonParser().parse(result.get("data").toString());
                // Gson's toString keeps JSON quoting, so a string nonce arrives with its quote
                // marks, while hexadecimalAmount has them removed at once.
                nonce = json.get("nonce").toString();

                String hexadecimalAmount = json.get("hexadecimalAmount").toString().replace("\"", "");
                String escrow_contract = json.get("escrow_contract").toString();
                String credit_contract = json.get("credit_contract").toString();

                Log.i(tag, "amountInHexaDecimal = " + hexadecimalAmount);
                Log.i(tag, "escrow_contract = " + escrow_contract);
                Log.i(tag, "credit_contract = " + credit_contract);

                Log.i(tag, "nonce => " + nonce);

                // The summary is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("walletName", walletName);
                intent.putExtra("type", type);
                intent.putExtra("receiverMobileOrAddressUser", mobileNumber);
                intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                intent.putExtra("receiverInternalAddress", receiverInternalAddress);
                intent.putExtra("transactionAmountFullString", etCoinInput.getText().toString() + " " + tvCoinShortName.getText().toString() + " " + tvCurrencyOutput.getText().toString());
                intent.putExtra("coinAmount", etCoinInput.getText().toString());
                intent.putExtra("coinShortName", tvCoinShortName.getText().toString());
                intent.putExtra("currencyAmount", tvCurrencyOutput.getText().toString());
                intent.putExtra("currencyShortName", "USD");
                // This path never sets contract, so the extra carries whatever an earlier reply
                // left in the field, or "".
                intent.putExtra("contract", contract);
                intent.putExtra("nonce", nonce);
                intent.putExtra("transactionType", "Internal");

                intent.putExtra("conversionRate", conversionRate);
                intent.putExtra("exchangeRate", exchangeRate);
                intent.putExtra("amountInHexaDecimal", hexadecimalAmount);
                intent.putExtra("escrow_contract", escrow_contract.replace("\"",""));
                intent.putExtra("credit_contract", credit_contract.replace("\"",""));
                // The escrow flag and contract extras let the summary screen tell this path from a
                // plain internal transfer.
                intent.putExtra("escrow_switch", escrow_switch.isChecked());
                intent.putExtra("escrow_agent_address", escrowAddress.replace("\"",""));
                intent.putExtra("senderAddress", senderAddress);

                startActivity(intent);
            }
        });

        mTask.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation fail error");
                loadingDialog.dismiss();

                // Known status messages become an inline warning or a dialog; any exception while
                // reading them is only printed, and no dialog appears.
                try {
                    if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                        tvCoinInsufficient.setVisibility(View.VISIBLE);
                        tvCoinInsufficient.setText(curlResponse.getStatusMsg());

                    } else if (curlResponse.getStatusMsg().equals("Sender address cannot be receiver address.")) {
                        displayCustomMessageDialog("Cannot send to yourself.");

                    } else if(!curlResponse.getStatusMsg().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    } else if(!curlResponse.getMessage().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getMessage());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mTask.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // A lost connection only closes the dialog, with no message to the user.
                loadingDialog.dismiss();
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation lost connection");
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the calculateMinerFee request, used both for the live fee preview and for the final
     * external check; isGetMinerFees tells callWebServiceCryptoVerifyFundOut which one it is.
     */
    private void readyToVerifyFundOut(){
        // Old warnings are cleared so only the new reply's errors show.
        tvTxFeeInsufficient.setText("");
        tvTxFeeInsufficient.setVisibility(View.GONE);

        tvCoinInsufficient.setText("");
        tvCoinInsufficient.setVisibility(View.GONE);

        String url = "https://wallet-api.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMethod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = "";
        Bundle bundle = null;

        BigDecimal inputAmount = new BigDecimal(transactionCoinAmount); //BigDecimal
        BigDecimal convertedAmount = inputAmount.multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command","calculateMinerFee");
        json.addProperty("partnerSite", "xun");
        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", senderAddress);
        // The receiver is the address typed on screen, not receiverInternalAddress.
        params.addProperty("receiverAddress", etWalletAddress.getText().toString());
        // The amount rules here match readyToVerifyInternalTransfer: a whole number for bitcoin
        // and a plain string otherwise.
        if(walletType.equals("bitcoin")){
            params.addProperty("amount", convertedAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", convertedAmount.stripTrailingZeros().toPlainString());
        }
        params.addProperty("walletType", walletType);
        json.add("params", params);

        Gson gson = new Gson();
        jsonInput = gson.toJson(json);
        Log.i(tag, "jdoe callCryptoAPIValidateAddress readyToVerifyFundOut json  = " + json.toString());

        callWebServiceCryptoVerifyFundOut(url, requestMethod, jsonInput, bundle);

    }

    /**
     * Sends the internal-transfer check; success stores contract and nonce and opens the summary
     * as an Internal transaction.
     */
    private void callWebServiceCryptoVerifyInternalTransfer(String url, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle){
        CryptoCurlWebService mTask = new CryptoCurlWebService();
        mTask.setUrl(url);
        mTask.setRequestMethod(requestMethod);
        mTask.setJSONInput(jsonInput);
        mTask.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation complete");

                Map result = curlResponse.getData();
                JsonObject json = (JsonObject) new JsonParser().parse(result.get("data").toString());
                // Like nonce, contract keeps any JSON quote marks from Gson's toString.
                contract = json.get("contract").toString();
                nonce = json.get("nonce").toString();

                String hexadecimalAmount = json.get("hexadecimalAmount").toString().replace("\"", "");

                Log.i(tag, "amountInHexaDecimal = " + hexadecimalAmount);

                Log.i(tag, "contract =>"+contract+"  nonce => "+nonce);

                Log.d(tag, "onTaskCompleted: type->"+type);

                Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);
                // New-task flag is needed because the intent starts from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("walletName", walletName);
                intent.putExtra("type", type);
                intent.putExtra("receiverMobileOrAddressUser", mobileNumber);
                intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                intent.putExtra("receiverInternalAddress", receiverInternalAddress);
                intent.putExtra("transactionAmountFullString", etCoinInput.getText().toString() + " " + tvCoinShortName.getText().toString() + " " + tvCurrencyOutput.getText().toString());
                intent.putExtra("coinAmount", etCoinInput.getText().toString());
                intent.putExtra("coinShortName", tvCoinShortName.getText().toString());
                intent.putExtra("currencyAmount", tvCurrencyOutput.getText().toString());
                intent.putExtra("currencyShortName", "USD");
                intent.putExtra("contract", contract);
                intent.putExtra("nonce", nonce);
                intent.putExtra("transactionType", "Internal");

                intent.putExtra("conversionRate", conversionRate);
                intent.putExtra("exchangeRate", exchangeRate);
                intent.putExtra("amountInHexaDecimal", hexadecimalAmount);
                intent.putExtra("senderAddress", senderAddress);

                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer testing =>"+etCoinInput.getText().toString());

                startActivity(intent);

            }
        });

        mTask.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation fail error");
                loadingDialog.dismiss();

                try {
                    // Status messages are matched by exact text, so a change in the server wording
                    // falls through to the generic dialog.
                    if(curlResponse.getStatusMsg().equals("Insufficient balance.")){
                        tvCoinInsufficient.setVisibility(View.VISIBLE);
                        tvCoinInsufficient.setText(curlResponse.getStatusMsg());

                    } else if (curlResponse.getStatusMsg().equals("Sender address cannot be receiver address.")) {
                        displayCustomMessageDialog("Cannot send to yourself.");

                    } else if(!curlResponse.getStatusMsg().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    } else if(!curlResponse.getMessage().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getMessage());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mTask.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // A lost connection only dismisses the dialog.
                loadingDialog.dismiss();
                Log.i(tag, "jdoe callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation lost connection");
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server to classify an address for the given transaction and wallet type; the result
     * returns through a local broadcast instead of a direct call.
     */
    public void callCryptoAPIValidateAddress(String address, String transactionType, String walletType){

        // Unlike the other tasks, this one takes a command and an input map instead of a prebuilt
        // JSON string.
        SecondCurlWebService mTask = new SecondCurlWebService(application, context);
        mTask.setCommand("validateAddress");
        mTask.setUrl("https://wallet-api.example/forwarder.php");

        Map<String, Object> params = new HashMap<>();

        params.put("address", address);
        params.put("transactionType", transactionType);
        params.put("walletType", walletType);

        mTask.setInputMap(params);
        Log.i(tag, "jdoe callCryptoAPIValidateAddress (request) => "+address+", transactionType => "+transactionType+", walletType => "+walletType);

        mTask.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress (Status) => " + curlResponse.getStatus());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress (Code) => " + curlResponse.getCode());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress (Message) => " + curlResponse.getMessage());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress (Data) => " + curlResponse.getData());

                try {
                    // Any missing key or malformed data lands in the catch, which only prints the
                    // error and sends no broadcast, so the loading dialog stays as it is.
                    JSONObject jsonObject = new JSONObject(curlResponse.getData());
                    String address = jsonObject.get("address").toString();
                    String addressType = jsonObject.get("addressType").toString();
                    String status = jsonObject.get("status").toString();

                    Log.i(tag, "jdoe callCryptoAPIValidateAddress get address = " + address + ", addressType = " + addressType + ", status = " + status);

                    // The result is handled in getValidateAddressAPIData via the local broadcast
                    Intent intent = new Intent();
                    intent.putExtra("addressReturned", address);
                    intent.putExtra("addressTypeReturned", addressType);
                    intent.putExtra("statusReturned", status);

                    intent.setAction("getValidateAddressAPIData");

                    // LocalBroadcastManager.sendBroadcast queues delivery, so
                    // getValidateAddressAPIData runs after this callback returns and only while
                    // the receiver is still registered.
                    localBroadcastManager.sendBroadcast(intent);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Task errors show the server message as a dialog title.
            @Override
            public void onTaskError(SecondCurlResponse curlResponse) {

                Log.i(tag, "jdoe callCryptoAPIValidateAddress taskerror (Status) => " + curlResponse.getStatus());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress taskerror (Code) => " + curlResponse.getCode());
                Log.i(tag, "jdoe callCryptoAPIValidateAddress taskerror (Message) => " + curlResponse.getMessage());
                Log.i(tag, "jdoe callCryptoAPIValidateAddressI taskerror (Data) => " + curlResponse.getData());

                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getMessage());
            }

            @Override
            public void onConnectionError(SecondCurlResponse curlResponse) {
                Log.i(tag, "jdoe callCryptoAPIValidateAddress connectionerror ");

                loadingDialog.dismiss();
                displayCustomMessageDialog(curlResponse.getMessage());
            }
        });

        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the calculateMinerFee reply: parses contract, nonce, amounts and any separate
     * fee-wallet details, then either opens the external summary or refreshes the fee preview,
     * depending on isGetMinerFees.
     */
    private void callWebServiceCryptoVerifyFundOut(String url, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bundle){
        CryptoCurlWebService mTask = new CryptoCurlWebService();
        mTask.setUrl(url);
        mTask.setRequestMethod(requestMethod);
        mTask.setJSONInput(jsonInput);

        Log.i(tag, "callWebserviceVerifyFundOut jsonInput = "+jsonInput);
        mTask.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, "jdoe VerifyFundOut transaction confirmation complete");

                // The dialog is dismissed for both previews and confirmations, although a preview
                // never showed it.
                loadingDialog.dismiss();

                // Fee-wallet values start empty and are only filled when the reply has a minerFees
                // object.
                String minerFeeCoin = "";
                String minerFeeCoinHexadecimal = "";
                String minerFeeCoinCompanyAddress = "";
                String minerFeeCoinContract = "";
                String minerFeeCoinNonce = "";

                try {
                    Map result = curlResponse.getData();

                    Log.i(tag, "verifyFundOut Map String Object" +
                            ""+
                            " curlResponse.getData() = "+result);

                    // org.json's get throws JSONException for a missing key, so a missing field
                    // stops parsing at that point and the rest keep their earlier values.
                    JSONObject jsonObj = new JSONObject(curlResponse.getData());
                    JSONObject jsonObjectData = new JSONObject(jsonObj.getString("data"));
                    Log.i(tag, "verifyFundOut jsonObject data = "+jsonObjectData);

                    if(jsonObjectData.get("contract") != null) {
                        contract = jsonObjectData.get("contract").toString();
                        Log.i(tag, "verifyFundOut contract = "+contract);
                    }

                    if(jsonObjectData.get("nonce") != null) {
                        nonce = jsonObjectData.get("nonce").toString();
                    }

                    if(jsonObjectData.get("hexadecimalAmount") != null) {
                        amountInHexaDecimal = jsonObjectData.get("hexadecimalAmount").toString();
                    }

                    // A txFee in the reply means the fee is paid in the wallet's own coin, so
                    // isTokenWallet becomes false.
                    if (jsonObjectData.has("txFee"))
                    {
                        if(jsonObjectData.get("txFee") != null)
                        {
                            txFee = jsonObjectData.get("txFee").toString();
                            minerFees = txFee;
                            isTokenWallet = false;

                        }
                        else
                        {
                            isTokenWallet = true;
                        }
                    }

                    if(jsonObjectData.get("amount") != null) {
                        txAmount = Double.parseDouble(jsonObjectData.get("amount").toString());
                    }

                    if(jsonObjectData.get("companyAddress") != null) {
                        companyAddress = jsonObjectData.get("companyAddress").toString();
                    }

                    // The same data field is parsed again here to read the nested minerFees
                    // object.
                    JSONObject jsonObjectMinerFees = new JSONObject(result.get("data").toString());


                    if (jsonObjectMinerFees.has("minerFees"))
                    {
                        JSONObject jsonObjectMinerFeesData = new JSONObject(jsonObjectMinerFees.get("minerFees").toString());
                        Log.i(tag, "verifyFundOut jsonObjectMinerFees data = "+jsonObjectMinerFeesData);
                        // A minerFees object means the fee is paid from the fee wallet, so its
                        // txFee replaces minerFees and isTokenWallet becomes true.
                        if(jsonObjectData.get("minerFees") != null)
                        {
                            isTokenWallet = true;
                            Log.i(tag, "jsonObject get(minerFee), isTokenWallet? = " + isTokenWallet);


                            if(jsonObjectMinerFeesData.get("txFee") != null)
                            {
                                minerFeeCoin = jsonObjectMinerFeesData.get("txFee").toString();
                                minerFees = minerFeeCoin;
                            }

                            if(jsonObjectMinerFeesData.get("hexadecimalFees") != null)
                            {
                                minerFeeCoinHexadecimal = jsonObjectMinerFeesData.get("hexadecimalFees").toString();
                            }

                            if(jsonObjectMinerFeesData.get("companyAddress") != null)
                            {
                                minerFeeCoinCompanyAddress = jsonObjectMinerFeesData.get("companyAddress").toString();
                            }

                            if(jsonObjectMinerFeesData.get("contract") != null)
                            {
                                minerFeeCoinContract = jsonObjectMinerFeesData.get("contract").toString();
                            }
                            if(jsonObjectMinerFeesData.get("nonce") != null)
                            {
                                minerFeeCoinNonce = jsonObjectMinerFeesData.get("nonce").toString();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // During a fee preview, parse failures are only logged and the step below
                    // still runs with whatever fields were filled. Otherwise the summary screen
                    // is not opened.
                    Log.i(tag, "verifyFundOut CalculateMinerFee API get data issue = " + e);
                    if(!isGetMinerFees)
                    {
                        displayCustomMessageDialog("Unable to get miner fee details.");
                        return;
                    }
                }

                // Confirmation path: all parsed values plus the fee-wallet fields are packed into
                // the summary as an External transaction.
                if(!isGetMinerFees)
                {
                    Log.i(tag, "amountInHexaDecimal = " + amountInHexaDecimal);
                    Log.i(tag, "contract =>" + contract + "  nonce => " + nonce);

                    Log.d(tag, "isGetMinerFees: type->" + type);

                    // Falls back to "user" when type is null, since it is passed as the type
                    // extra.
                    if(type == null)
                    {
                        type = "user";
                    }
                    Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("receiverMobileOrAddressUser", etWalletAddress.getText().toString());
                    intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                    // For external transfers the server-supplied companyAddress is sent as
                    // receiverInternalAddress.
                    intent.putExtra("receiverInternalAddress", companyAddress);
                    intent.putExtra("senderAddress", senderAddress);

                    intent.putExtra("walletName", walletName);
                    intent.putExtra("walletType", walletType);
                    intent.putExtra("type", type);

                    intent.putExtra("transactionAmountFullString", etCoinInput.getText().toString() + " " + tvCoinShortName.getText().toString() + " " + tvCurrencyOutput.getText().toString());
                    intent.putExtra("coinAmount", etCoinInput.getText().toString());
                    intent.putExtra("coinShortName", tvCoinShortName.getText().toString());
                    intent.putExtra("currencyAmount", tvCurrencyOutput.getText().toString());
                    intent.putExtra("currencyShortName", "USD");
                    intent.putExtra("contract", contract);
                    intent.putExtra("nonce", nonce);
                    intent.putExtra("txAmount", txAmount);
                    intent.putExtra("txFee", txFee);
                    intent.putExtra("companyAddress", companyAddress);
                    intent.putExtra("transactionType", "External");

                    intent.putExtra("conversionRate", conversionRate);
                    intent.putExtra("exchangeRate", exchangeRate);
                    intent.putExtra("amountInHexaDecimal", amountInHexaDecimal);

                    // The coin* extras hold the fee-wallet fee details and stay "" when the fee is
                    // paid in the wallet's own coin.
                    intent.putExtra("coinTxFee", minerFeeCoin);
                    intent.putExtra("coinHexadecimalFees", minerFeeCoinHexadecimal);
                    intent.putExtra("coinCompanyAddress", minerFeeCoinCompanyAddress);
                    intent.putExtra("coinContract", minerFeeCoinContract);
                    intent.putExtra("coinNonce", minerFeeCoinNonce);

                    // The fee wallet's rates and labels let the summary convert the fee the same
                    // way the preview does.
                    intent.putExtra("coinUnitConversionRate", feeTypeUnitConversion);
                    intent.putExtra("coinCurrencyRate", feeTypeCurrencyRate);
                    intent.putExtra("coinWalletShortName", feeTypeShortName);
                    intent.putExtra("coinCurrencyShortName", feeTypeCurrencyShortName);

                    startActivity(intent);
                }
                else{
                    // Preview path: converts the raw fee with the fee wallet's rates for token
                    // wallets and with the wallet's own rates otherwise.
                    BigDecimal convertedMinerFee = new BigDecimal("0");
                    BigDecimal formatCurrencyValue = new BigDecimal("0");

                    if(isTokenWallet)
                    {
                        Log.i(tag, "afterTextChanged, minerFees = "+minerFees+", feeTypeUnitConversion = "+feeTypeUnitConversion+", feeTypeCurrencyRate = "+feeTypeCurrencyRate);
                        convertedMinerFee = WalletUtils.calculateMinerFeesInBigDec(minerFees, feeTypeUnitConversion);
                        formatCurrencyValue = WalletUtils.convertMinerFeesIntoCurrency(convertedMinerFee, feeTypeCurrencyRate);
                    }
                    else
                    {
                        convertedMinerFee = WalletUtils.calculateMinerFeesInBigDec(minerFees, conversionRate);
                        formatCurrencyValue = WalletUtils.convertMinerFeesIntoCurrency(convertedMinerFee, exchangeRate);
                    }

                    Log.i(tag, "etCoinInput --> "+ etCoinInput.getText().toString());

                    // The amount is checked again because the user may have cleared it or set it
                    // to zero while the request was running.
                    if(!etCoinInput.getText().toString().isEmpty())
                    {
                        if(Double.valueOf(etCoinInput.getText().toString()) != 0)
                        {
                            tvTxFeeInsufficient.setVisibility(View.GONE);
                            minerFeeRow.setVisibility(View.VISIBLE);


                            // Example: a fee currency value of 0.4567 is cut to 0.45 and shown as
                            // the fee, then the short name, then "(0.45 USD)".
                            tvMinerFeesValue.setText(convertedMinerFee.toPlainString() + " " + feeTypeShortName + " (" + formatCurrencyValue.setScale(2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString().concat(" " + feeTypeCurrencyShortName + ")"));
                        }
                    }


                }


                // Logged for every reply, preview or confirmation, after the branch above has run.
                Log.i(tag, "verifyFundOut full outcome data , receiverMobileOrAddress => " + etWalletAddress.getText().toString());
                Log.i(tag, "verifyFundOut full outcome data , receiverInternalAddress => " + companyAddress);
                Log.i(tag, "verifyFundOut full outcome data , senderAddress =>" + senderAddress);

                Log.i(tag, "verifyFundOut full outcome data , walletType => " + walletType);

                Log.i(tag, "verifyFundOut full outcome data , coinAmount => " + etCoinInput.getText().toString());
                Log.i(tag, "verifyFundOut full outcome data , coinShortName => " + tvCoinShortName.getText().toString());
                Log.i(tag, "verifyFundOut full outcome data , currencyAmount => " + tvCurrencyOutput.getText().toString());
                Log.i(tag, "verifyFundOut full outcome data , currencyShortName => " + "USD");

                Log.i(tag, "verifyFundOut full outcome data , contract => " + contract);
                Log.i(tag, "verifyFundOut full outcome data , nonce => " + nonce);
                Log.i(tag, "verifyFundOut full outcome data , txAmount => " + txAmount);
                Log.i(tag, "verifyFundOut full outcome data , txFee => " + txFee);
                Log.i(tag, "verifyFundOut full outcome data , txID => " + txID);

                Log.i(tag, "verifyFundOut full outcome data , companyAddress => " + companyAddress);
                Log.i(tag, "verifyFundOut full outcome data , transactionType => External");

                Log.i(tag, "verifyFundOut full outcome data , conversionRate => " + conversionRate);
                Log.i(tag, "verifyFundOut full outcome data , exchangeRate => " + exchangeRate);

                Log.i(tag, "verifyFundOut full outcome data , amountInHexaDecimal => " + amountInHexaDecimal);

                Log.i(tag, "verifyFundOut full outcome data , coinTxFee => " + minerFeeCoin);
                Log.i(tag, "verifyFundOut full outcome data , coinHexadecimalFees => " + minerFeeCoinHexadecimal);
                Log.i(tag, "verifyFundOut full outcome data , coinCompanyAddress => " + minerFeeCoinCompanyAddress);
                Log.i(tag, "verifyFundOut full outcome data , coinContract => " + minerFeeCoinContract);
                Log.i(tag, "verifyFundOut full outcome data , coinNonce => " + minerFeeCoinNonce);

                Log.i(tag, "verifyFundOut full outcome data , feeTypeUnitConversion => " + feeTypeUnitConversion);
                Log.i(tag, "verifyFundOut full outcome data , feeTypeCurrencyRate => " + feeTypeCurrencyRate);
                Log.i(tag, "verifyFundOut full outcome data , feeTypeShortName => " + feeTypeShortName);
                Log.i(tag, "verifyFundOut full outcome data , feeTypeCurrencyShortName => " + feeTypeCurrencyShortName);


            }
        });

        // Fee-balance, coin-balance and address errors become inline warnings, and other messages
        // become dialogs.
        mTask.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                loadingDialog.dismiss();

                Log.i(tag, "jdoe verifyFundOut transaction setTaskError error");
                try {
                    // "Insufficient balance for miner fee." is checked before "Insufficient
                    // balance." and goes to the fee warning, not the coin warning.
                    if(curlResponse.getStatusMsg().equals("Insufficient balance for miner fee.")){
                        tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                        tvTxFeeInsufficient.setText(curlResponse.getStatusMsg());
                    } else if(curlResponse.getStatusMsg().equals("Insufficient balance.")) {
                        tvCoinInsufficient.setVisibility(View.VISIBLE);
                        tvCoinInsufficient.setText(curlResponse.getStatusMsg());

                    } else if (curlResponse.getStatusMsg().equals("Invalid receiver address.") ||
                            curlResponse.getStatusMsg().equals("Error return from bitcoin node")){
                        tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                        tvTxFeeInsufficient.setText("Invalid " + walletName + " address");
                    }  else if(!curlResponse.getStatusMsg().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getStatusMsg());
                    } else if(!curlResponse.getMessage().isEmpty()){
                        displayCustomMessageDialog(curlResponse.getMessage());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Connection errors show the status message, unlike the internal-transfer path, which
        // shows nothing.
        mTask.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                loadingDialog.dismiss();
                displayCustomMessageDialog((curlResponse.getStatusMsg()));
                Log.i(tag, "jdoe verifyFundOut transaction confirmation lost connection" + curlResponse.getStatusMsg());
            }
        });
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the tooltip anchored below the info icon.
     */
    private void escrow_instruction(){
        escrow_instruction_tooltip.showAsDropDown(escrow_instruction);
    }

    /**
     * Monitor held around the calls that start address-branch and fee-preview requests; field
     * initialisers run before onCreate, so it exists whenever those calls happen.
     */
    private final Object mWebserviceLock = new Object();
}
