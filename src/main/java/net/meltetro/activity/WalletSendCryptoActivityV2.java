/*
 * Collects a recipient and a coin amount for a crypto send, checks them with remote services and
 * opens TransactionSummaryActivity with the results. One of three send types (phone number, raw
 * address, business) sets up the form's inputs and decides which request chain Next starts. Phone
 * and business sends resolve an internal address first. Every address is then validated, and the
 * result comes back as a local broadcast that getValidateAddressAPIData routes to an internal,
 * escrow or fund-out check. Steps pass data through shared fields such as receiverInternalAddress,
 * mobileNumber, nonce and contract, so each step relies on earlier ones having set them.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import net.meltetro.model.Business;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.BottomSheetDialogManager;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DecimalDigitInputFilter;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet details are loaded from the local wallet table by walletID, so walletID, sendType and the
 * coin fields must be set before setUpCorrectUI or any request method runs. validateCoinInput
 * shows the loading dialog, and whichever callback ends the chain dismisses it.
 */
public class WalletSendCryptoActivityV2 extends AppCompatActivity {

    private TextView tvMinerFeesValue, tvSelectedUserName, tvSelectedContactNumber, tvCoinShortName, etCoinInput, tvCurrencyOutput, tvCoinBalance, tvCoinInsufficient, tvTxFeeInsufficient, tvSendType;
    private EditText etContactNumber;
    private EditText etSubject, etDescription;
    private Button btnNext;
    /**
     * ivToAction's icon and click action both depend on sendType: it opens the contact picker, the
     * QR scanner or the business search.
     */
    private ImageView ivToAction, ivCoinImage, ivSelectedUserImage, ivCancelSelectedContact, ivSendType, escrow_instruction;
    private LinearLayout llSelectedTheNuxUser, llCoinDetail, llMinerFeeRow, llSubAndDesc;
    private RelativeLayout rlType;
    /**
     * sendType holds one of the values in sendTypeCompareValueList. A value that matches neither
     * of the first two falls into the business branch in setUpCorrectUI and in the Next handler.
     */
    public String walletID, sendType, conversionRate, walletType;
    private Context context;
    /**
     * type goes to the summary as its type extra. It is "user" after a typed phone number, or
     * whatever type the mobile lookup service reports for an address.
     */
    private String senderAddress, contract, type = "", walletName, shortName, receiverInternalAddress, companyAddress, nonce, description;
    /**
     * transactionType is "internal" for phone and business sends and "external" for raw addresses,
     * as chosen in setUpCorrectUI. It is passed as-is to the address validation service.
     */
    private String transactionType, mobileNumber, businessName, businessId, feeType;
    /**
     * transactionCoinAmount mirrors the amount field after each edit. validateCoinInput checks it,
     * and the three request builders multiply it by conversionRate with BigDecimal.
     */
    private String transactionCoinAmount, coinBalance;
    private boolean isManualTypeNumber;
    LoadingDialog loadingDialog;
    public DecimalFormat numberFormat = new DecimalFormat("#.00");
    public String exchangeRate = "";
    private WalletDBHelper walletDBHelper;
    private String currencyShortName = "";
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    public XunApplication application;
    private boolean isC2F;
    public Toolbar toolbar;
    private String navigateFrom = "";
    private String tag = this.getClass().getSimpleName();
    /**
     * txFee and amountInHexaDecimal are filled from the fund-out reply and forwarded to the
     * summary of an external send.
     */
    private String txFee, txID, amountInHexaDecimal, subject;
    /**
     * The feeType fields describe the wallet whose coin pays the miner fee. loadCoinInfoFromDB
     * fills them from a second wallet row when the fee type differs from the wallet type;
     * otherwise it only copies this wallet's short names into them.
     */
    private String feeTypeBalance = "", feeTypeShortName = "", feeTypeCurrencyRate = "", feeTypeUnitConversion = "";
    private String feeTypeName = "", feeTypeType = "", feeTypeCurrencyShortName = "";
    private double formatedTxFee;
    /**
     * isGetMinerFees chooses what the fund-out callback does. It is true while an amount is being
     * typed, so the callback only shows the fee row. It is false after validation reports an
     * external address, so the callback goes on to the summary. It is set just before each
     * readyToVerifyFundOut call, so it always reflects the latest request.
     */
    private boolean isGetMinerFees = true;
    private String minerFees = "";
    /**
     * isTokenWallet is first set from the database in loadCoinInfoFromDB and then overwritten by
     * each fund-out reply. It selects whose unit conversion and exchange rate are used to price
     * the displayed miner fee.
     */
    private boolean isTokenWallet = false;
    /**
     * The synchronized blocks on this lock cover only building and queuing a request.
     * executeOnExecutor returns at once, so the request itself runs after the lock is released.
     */
    private final Object mWebserviceLock = new Object();
    public ContactObserver contactObserver;
    // Escrow
    private SwitchCompat escrow_switch;
    /**
     * escrowAddress is filled by getEscrowAddress and read by readyToVerifyEscrowTransfer and by
     * the summary intent it builds.
     */
    private String escrowAddress;
    private PopupWindow escrow_instruction_tooltip;

    /**
     * These five arrays are parallel. The index picked in the bottom sheet, or chosen in
     * setUpCorrectUI, selects the label, the sendType value, the hint and two icons, so entries
     * must stay in the same order.
     */
    private final static String sendTypeList[] = {"TheNux Wallet", "Wallet Address", "Business"};
    private final static String sendTypeCompareValueList[] = {"toTheNux", "toAddress", "toBusiness"};
    private final static String sendTypeToHintList[] = {"Phone Number", "Wallet Address", "Business ID"};
    private final static int sendTypeImageList[] = {R.drawable.send_thenux, R.drawable.send_walletaddress, R.drawable.send_business};
    private final static int sendTypeToIconList[] = {R.drawable.select_contacts, R.drawable.select_address, R.drawable.select_business};

    /**
     * These are request codes for startActivityForResult. The contact picker uses 1 and the QR
     * scanner uses 2; both appear as literals in setUpViewsFunc and onActivityResult.
     */
    private final static int SELECT_CRYPTO = 103;
    private final static int FILTER_BUSINESS = 104;

    /**
     * selectedBusiness starts as an empty Business and is replaced when a business is picked.
     * Every summary intent carries it, even for user sends.
     */
    private Business selectedBusiness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "Test navigation, at WalletSendCryptoActivity startActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_send_crypto_v2);
        initialiseVariables();
        initialiseUiVariables();
        setUpToolBar();
        setUpViewsFunc();
        setupBroadcastReceiver();
        getDataFromIntent();
        Log.i(tag, "Test navigation, at WalletSendCryptoActivity endActivity");
    }

    /**
     * Opens a bottom sheet with the three labels. The clicked position indexes
     * sendTypeCompareValueList, then subject and description are cleared and setUpCorrectUI
     * rebuilds the form, which also empties the recipient and amount fields.
     */
    private void displaySelectTypeDialog() {
        BottomSheetDialogManager bottomSheetDialogManager = new BottomSheetDialogManager();

        bottomSheetDialogManager.setBottomSheetDialogClick(new BottomSheetDialogManager.BottomSheetDialogClick() {
            @Override
            public void onBottomSheetDialogClick(String title, int id) {

                sendType = sendTypeCompareValueList[id];
                resetVariables();
                setUpCorrectUI();
            }
        });

        bottomSheetDialogManager.displayBottomSheetDialog(this, "Type", sendTypeList);
    }

    private void setupBroadcastReceiver() {
        // Results of callCryptoAPIValidateAddress arrive here as a local broadcast, which
        // separates the network callback from the next step; endSendCryptoActivity lets another
        // screen close this one. LocalBroadcastManager delivers on the main thread, so the
        // handlers can touch views.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "getValidateAddressAPIData":
                        getValidateAddressAPIData(intent);
                        break;
                    case "endSendCryptoActivity":
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("endSendCryptoActivity");
        intentFilter.addAction("getValidateAddressAPIData");

        // The contact observer is created here because refreshContactList registers this same
        // instance once the contacts permission is granted.
        contactObserver = new ContactObserver(getApplicationContext(), application);

        contactObserver.fetchContactList("Refresh Contact List");

        // The receiver is registered here and unregistered in onDestroy, so it does not outlive
        // the activity.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    /**
     * Routes the validation result. An internal address is stored as receiverInternalAddress.
     * Phone sends then go straight to the escrow or internal transfer check, while raw address and
     * business sends first ask the mobile lookup service who owns the address. An external address
     * starts the fund-out request in submit mode. Any other address type only dismisses the
     * loading dialog and logs.
     */
    private void getValidateAddressAPIData(Intent intent) {
        Log.i(tag, "dev callCryptoAPIValidateAddress print out broadcastReceiver = " + broadcastReceiver);

        String addressReturned = intent.getStringExtra("addressReturned");
        String addressTypeReturned = intent.getStringExtra("addressTypeReturned");
        String statusReturned = intent.getStringExtra("statusReturned");
        Log.i(tag, "dev callCryptoAPIValidateAddress addressReturned = " + addressReturned + ", addressTypeReturned = " + addressTypeReturned + ", statusReturned = " + statusReturned);

        if (addressTypeReturned.equalsIgnoreCase("internal")) {

            receiverInternalAddress = addressReturned;

            if (sendType.equals("toTheNux")) {
                // The escrow switch is read when the result arrives, so its state at that moment
                // decides between the escrow check and the plain internal check.
                synchronized (mWebserviceLock) {

                    if (escrow_switch.isChecked()){
                        //Call getEscrowAddress
                        getEscrowAddress();
                    }else{
                        readyToVerifyInternalTransfer();
                    }
                }
            } else if(sendType.equals("toAddress") || sendType.equals("toBusiness")) {
                // Even a typed raw address can turn out to be internal. The mobile lookup then
                // supplies the type and the mobile number or business name shown on the summary.
                readyToCallXunGetMobileNumber();
            }

        } else if (addressTypeReturned.equalsIgnoreCase("external")) {
            // false marks this fund-out request as the real submit, so its callback opens the
            // summary instead of only showing the fee.
            isGetMinerFees = false;
            synchronized (mWebserviceLock) {
                readyToVerifyFundOut();
            }
        } else {
            loadingDialog.dismiss();
            Log.i(tag, "dev callCryptoAPIValidateAddress invalid address");
        }
    }

    /**
     * function on back arrow
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in setUpToolBar, arrives as android.R.id.home and is
        // handled like the back key, which just finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * react according to return intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 is the contact picker started by toAddContactActivity.
            case 1:
                // A contact was picked. Here we will just display it
                // to the user.
                if (resultCode == RESULT_OK) {
                    displaySelectedMobile(data);
                }
                break;
            // Request code 2 is the QR scanner. Subject and description are assigned before
            // setUpCorrectUI because it copies them into their fields and shows their row only
            // when both are non-blank. The scanned address and amount are written after it because
            // setUpCorrectUI empties both fields.
            case 2:
                if (resultCode == RESULT_OK) {
                    walletID = data.getStringExtra("walletID");
                    sendType = data.getStringExtra("sendType");
                    subject = data.getStringExtra("subject");
                    description = data.getStringExtra("description");
                    loadCoinInfoFromDB();
                    setUpCorrectUI();
                    etContactNumber.setText(data.getStringExtra("QrCode"));
                    if (StringUtils.isNotBlank(data.getStringExtra("coinAmount"))) {
                        etCoinInput.setText(data.getStringExtra("coinAmount"));
                        // When the scan carries an amount, the field is locked to that amount;
                        // otherwise it stays editable.
                        etCoinInput.setEnabled(false);
                    } else {
                        etCoinInput.setEnabled(true);
                    }
                    // Recipient, subject and description stay locked to the scanned values until
                    // setUpCorrectUI runs again, for example after a type change or a cancel.
                    etContactNumber.setEnabled(false);
                    etSubject.setEnabled(false);
                    etDescription.setEnabled(false);
                }
                break;
            case SELECT_CRYPTO:
                if (resultCode == RESULT_OK) {
                    walletID = data.getStringExtra("walletID");
                    loadCoinInfoFromDB();
                    // resetVariables runs before setUpCorrectUI, so a subject or description from
                    // an earlier scan is not carried over to the newly chosen coin.
                    resetVariables();
                    setUpCorrectUI();
                }
                break;
            case FILTER_BUSINESS:
                if (resultCode == RESULT_OK) {
                    // The picked business is repackaged into the same extras a contact pick
                    // returns, with the business uuid under mobileNumber, so displaySelectedMobile
                    // handles both. In its business branch that value is stored in businessId.
                    selectedBusiness = (Business) data.getSerializableExtra("selectedFilteredBusiness");
                    Intent intent = new Intent();
                    intent.putExtra("mobileNumber", selectedBusiness.getUuid());
                    intent.putExtra("userName", selectedBusiness.getName());
                    intent.putExtra("userImage", General.readImageFile(selectedBusiness.getImagePath()));
                    displaySelectedMobile(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches from the typed recipient field to the selected-recipient row. For phone sends the
     * number is kept in mobileNumber and shown in international format; for business sends the id
     * goes to businessId. A supplied image is decoded and rounded; without one, a default user or
     * business picture is shown. For a raw address send neither branch stores the value.
     */
    private void displaySelectedMobile(Intent data) {
        isManualTypeNumber = false;
        llSelectedTheNuxUser.setVisibility(View.VISIBLE);
        etContactNumber.setVisibility(View.GONE);
        // Clearing the typed field fires its text watcher, which re-evaluates Next before the
        // check at the end of this method sets it again.
        etContactNumber.setText("");

        if (sendType.equals("toTheNux")) {
            mobileNumber = data.getStringExtra("mobileNumber");
            tvSelectedContactNumber.setText(General.formatPhoneNumberToInternationalFormat(mobileNumber, application));
        } else if (sendType.equals("toBusiness")) {
            businessId = data.getStringExtra("mobileNumber");
            tvSelectedContactNumber.setText(businessId);
        }

        tvSelectedUserName.setText(data.getStringExtra("userName"));

        if(data.getByteArrayExtra("userImage") != null){
            byte[] userImage = data.getByteArrayExtra("userImage");
            Bitmap bitmap = (General.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(userImage, 0, userImage.length)));
            ivSelectedUserImage.setImageBitmap(bitmap);
        } else {
            if (sendType.equals("toTheNux")) {
                ivSelectedUserImage.setImageResource(R.drawable.user_pic);
            } else {
                ivSelectedUserImage.setImageResource(R.drawable.default_business);
            }
        }

        // Next is enabled only when both the shown recipient and the amount are non-empty.
        if (!tvSelectedContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals("")) {
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }

    /**
     * Gives the string fields non-null starting values, so later calls such as
     * mobileNumber.equals("") and URL-encoding businessId work before the user picks anything.
     * conversionRate starts at "0" until loadCoinInfoFromDB reads the wallet's unit conversion.
     */
    private void initialiseVariables(){
        application = (XunApplication)this.getApplication();
        application.setCurrentActivity(this);
        context = application.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        loadingDialog = new LoadingDialog(this);
        selectedBusiness = new Business();

        // The sender address comes from the application object. It is the sender in every verify
        // request and on every summary intent.
        senderAddress = application.getCryptoPrivateAddress();
        transactionCoinAmount = "";
        conversionRate = "0";
        receiverInternalAddress = "";
        shortName = "";
        mobileNumber = "";
        businessId = "";
        isManualTypeNumber = true;
        contract = "";
        nonce = "";
        txAmount = "0.0";
        formatedTxFee = 0;
        txFee = "";
        txID = "";
        companyAddress = "";
        amountInHexaDecimal = "";
        transactionType = "";
        subject = "";
        description = "";
    }

    /**
     * Nothing is set up when the intent has no walletID. Otherwise the wallet is loaded first, so
     * setUpCorrectUI can show its balance and name. When opened from chat with navigateFrom
     * "chat2", the given phone number is looked up in the local contact table: a match is shown as
     * a selected contact with its name and image, otherwise the number is typed into the recipient
     * field and focus moves to the amount.
     */
    private void getDataFromIntent() {
        if (getIntent().getStringExtra("walletID") != null) {

            walletID = getIntent().getStringExtra("walletID");
            sendType = getIntent().getStringExtra("sendType");

            loadCoinInfoFromDB();

            if (getIntent().getStringExtra("navigateFrom") != null) {

                Log.i(tag, "navigateFrom value getIntent = " + getIntent().getStringExtra("navigateFrom"));

                if (getIntent().getStringExtra("navigateFrom").equals("chat2")) {

                    mobileNumber = getIntent().getStringExtra("mobileNumber");
                    navigateFrom = getIntent().getStringExtra("navigateFrom");
                    Log.i(tag, "navigateFrom value getIntent2 = " + navigateFrom);
                    transactionType = "internal";

                    ContactListDBHelper contactListDBHelper = new ContactListDBHelper(this);

                    ArrayList<String> tableColumns = new ArrayList<>();
                    tableColumns.add("name");
                    tableColumns.add("image");

                    // sqlQuote wraps the number in single quotes and doubles any quote inside, as
                    // DatabaseUtils.sqlEscapeString does, before it is spliced into the WHERE
                    // text.
                    ArrayList<Contact> contactList = contactListDBHelper.selectContactListTableQuery(
                            tableColumns,
                            "phone_number" + " = " + sqlQuote(mobileNumber),
                            null,
                            null,
                            null
                    );

                    if(!contactList.isEmpty()){

                        String userName = contactList.get(0).getName();
                        byte[] userImage = null;

                        // An empty image path means there is no stored picture. userImage then
                        // stays null and displaySelectedMobile falls back to the default user
                        // picture.
                        if(!"".equals(contactList.get(0).getPath())){
                            userImage = General.readImageFile(contactList.get(0).getPath());
                        }

                        Intent intent = new Intent();
                        intent.putExtra("mobileNumber", mobileNumber);
                        intent.putExtra("userName", userName);
                        intent.putExtra("userImage", userImage);

                        // setUpCorrectUI must run first: it hides the selected-contact row and
                        // clears the fields, which displaySelectedMobile then fills.
                        setUpCorrectUI();
                        displaySelectedMobile(intent);

                    } else {
                        // Display mobile number
                        setUpCorrectUI();
                        etContactNumber.setText(mobileNumber);
                        etCoinInput.requestFocus();
                    }

                } else {
                    setUpCorrectUI();
                }
            } else {
                setUpCorrectUI();
            }
        }
        Log.i(tag, "dev chat2 receive intent walletID = " + walletID + "sendType = " + sendType);
        Log.i(tag, "dev chat2 receive intent mobileNumber = " + mobileNumber);
    }

    /**
     * Prefills the recipient from QR extras in the launching intent. The recipient field's enabled
     * state follows QRWalletAddressEnabled, which defaults to true, and the amount is written only
     * when the scanned amount is non-empty.
     */
    private void getQRDetailFromIntent(){

        if (getIntent().getStringExtra("QRWalletAddress") != null) {
            String QRCoinInput = getIntent().getStringExtra("QRCoinInput");
            String QRWalletAddress = getIntent().getStringExtra("QRWalletAddress");
            Boolean QRWalletEnabled = getIntent().getBooleanExtra("QRWalletAddressEnabled", true);
            etContactNumber.setText(QRWalletAddress);
            etContactNumber.setEnabled(QRWalletEnabled);
            etCoinInput.requestFocus();

            if(!QRCoinInput.isEmpty()){
                etCoinInput.setText(QRCoinInput);
            }
        }
    }

    /**
     * Binds every view this class uses and builds the escrow tooltip. The escrow label is removed
     * from the layout, while the switch and info icon are made invisible, which keeps their space.
     * The transfer steps still read the switch, so its checked state decides the escrow path.
     */
    private void initialiseUiVariables() {

        tvMinerFeesValue = findViewById(R.id.tvMinerFeesValue);
        tvSelectedUserName = findViewById(R.id.tvSelectedUserName);
        tvSelectedContactNumber = findViewById(R.id.tvSelectedContactNumber);
        llSelectedTheNuxUser = findViewById(R.id.llSelectedTheNuxUser);
        ivSelectedUserImage = findViewById(R.id.ivSelectedUserImage);
        ivCancelSelectedContact = findViewById(R.id.ivCancelSelectedContact);
        tvCoinShortName = findViewById(R.id.tvCoinShortName);
        etCoinInput = findViewById(R.id.etCoinInput);
        tvCurrencyOutput = findViewById(R.id.tvCurrencyOutput);
        btnNext = findViewById(R.id.btnNext);
        etContactNumber = findViewById(R.id.etContactNumber);
        tvCoinBalance = findViewById(R.id.tvCoinBalance);
        ivToAction = findViewById(R.id.ivToAction);
        ivCoinImage = findViewById(R.id.ivCoinImage);
        tvCoinInsufficient = findViewById(R.id.tvCoinInsufficient);
        tvTxFeeInsufficient = findViewById(R.id.tvTxFeeInsufficient);
        llMinerFeeRow = findViewById(R.id.llMinerFeeRow);
        rlType = findViewById(R.id.rlType);
        tvSendType = findViewById(R.id.tvSendType);
        ivSendType = findViewById(R.id.ivSendType);
        llSubAndDesc = findViewById(R.id.llSubAndDesc);
        etSubject = findViewById(R.id.etSubject);
        etDescription = findViewById(R.id.etDescription);
        llCoinDetail = findViewById(R.id.llCoinDetail);

        // Escrow
        TextView escrow_text = findViewById(R.id.escrow_text);
        escrow_text.setVisibility(View.GONE);
        escrow_switch = findViewById(R.id.escrow_switch);
        escrow_instruction = findViewById(R.id.escrow_instruction);
        escrow_instruction_tooltip = new PopupWindow(this);
        escrow_instruction_tooltip.setOutsideTouchable(false);
        escrow_instruction_tooltip.setFocusable(true);

        escrow_switch.setVisibility(View.INVISIBLE);
        escrow_instruction.setVisibility(View.INVISIBLE);

        // The tooltip content is a TextView built in code. Tapping the info icon shows it as a
        // drop-down anchored to the icon, with a fixed vertical offset.
        TextView tv = new TextView(this);
        tv.setTextSize(14);
        tv.setText(R.string.escrow_instruction);
        tv.setPadding(20, 20, 20, 20);
        tv.setLineSpacing(20, 1);
        tv.setBackgroundColor(getResources().getColor(R.color.wallet_wrapper_menu_filled));
        escrow_instruction_tooltip.setContentView(tv);
        escrow_instruction.setOnClickListener(v -> escrow_instruction_tooltip.showAsDropDown(escrow_instruction, 0, -480));

    }

    public void setUpToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.wallet_send_crypto_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only subject and description are cleared; recipient and coin state stay. setUpCorrectUI must
     * run afterwards for the cleared values to reach the fields.
     */
    public void resetVariables() {
        subject = "";
        description = "";
    }

    /**
     * Rebuilds the form from walletID, sendType, subject, description and the coin fields. All
     * inputs are enabled and emptied, the balance and coin name are shown, warnings and the fee
     * row are hidden, and Next is disabled. Emptying the fields triggers both text watchers, so
     * sendType must already be set. The send type then picks the input type, transactionType,
     * label, hint and icons through the parallel arrays; for example, "toAddress" gives index 1, a
     * text keyboard and transactionType "external".
     */
    public void setUpCorrectUI() {

        ivToAction.setVisibility(View.VISIBLE);
        etContactNumber.setEnabled(true);
        etCoinInput.setEnabled(true);
        etSubject.setEnabled(true);
        etDescription.setEnabled(true);

        etContactNumber.setText("");
        etCoinInput.setText("");
        etContactNumber.setVisibility(View.VISIBLE);
        tvCoinBalance.setText(coinBalance + " " + shortName);
        tvCoinShortName.setText(shortName);
        etSubject.setText(subject);
        etDescription.setText(description);

        if (StringUtils.isNotBlank(subject) && StringUtils.isNotBlank(description)){
            llSubAndDesc.setVisibility(View.VISIBLE);
        } else {
            llSubAndDesc.setVisibility(View.GONE);
        }

            ivCoinImage.setImageBitmap(WalletUtils.getWalletImageDrawable(shortName));
            llMinerFeeRow.setVisibility(View.GONE);
        // isC2F is true when the application has no marketplace currency name for this coin's
        // short name. The amount filter then gets 8 as its second argument instead of 2.
        isC2F = application.getMarketplaceCurrencyName("cryptocurrencyShortName", shortName).equals("");

        if (isC2F) {
            etCoinInput.setFilters(new InputFilter[]{new DecimalDigitInputFilter(10,8)});
        } else {
            etCoinInput.setFilters(new InputFilter[]{new DecimalDigitInputFilter(10,2)});
        }
        isManualTypeNumber = false;
        tvCoinInsufficient.setVisibility(View.GONE);
        tvTxFeeInsufficient.setVisibility(View.GONE);
        llSelectedTheNuxUser.setVisibility(View.GONE);
        btnNext.setEnabled(false);

        int index = 0;

        // Without a walletID, the type-specific setup is skipped and the labels and icons keep
        // their previous state.
        if (walletID != null) {
            if (sendType.equals("toTheNux")) {
                // setup to the nux
                etContactNumber.requestFocus();
                index = 0;
                llSelectedTheNuxUser.setVisibility(View.GONE);
                etContactNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                transactionType = "internal";
            } else if (sendType.equals("toAddress")) {
                // copy and paste / scan QR code
                etContactNumber.setEnabled(true);
                index = 1;
                etContactNumber.setInputType(InputType.TYPE_CLASS_TEXT);
                transactionType = "external";
            } else {
                // for business
                index = 2;
                transactionType = "internal";
                etContactNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            ivSendType.setBackgroundResource(sendTypeImageList[index]);
            tvSendType.setText(sendTypeList[index]);
            etContactNumber.setHint(sendTypeToHintList[index]);
            ivToAction.setBackgroundResource(sendTypeToIconList[index]);
        }
    }

    /**
     * Reads one wallet row by walletID and derives the displayed balance, names, unit conversion
     * and fee type. The stored balance is divided by unit_conversion; for example, 150000000 /
     * 100000000 gives 1.5. divide without a MathContext needs an exact quotient and throws
     * ArithmeticException otherwise. The USD rate comes from the value_currency JSON: a missing
     * "usd" key leaves exchangeRate unchanged, and bad JSON is only printed. When no row matches,
     * every field keeps its earlier value.
     */
    private void loadCoinInfoFromDB() {
        // get wallet info
        ArrayList<String> tableColumns = new ArrayList<String>() {{
            add("balance");
            add("short_name");
            add("value_currency");
            add("unit_conversion");
            add("name");
            add("type");
            add("fee_type");
            add("miner_fee");
        }};

        ArrayList<Wallet> data = new ArrayList<>();
        walletDBHelper = new WalletDBHelper(getApplicationContext());
        data.addAll(walletDBHelper.selectWalletTable(tableColumns, "id = " + sqlQuote(walletID), null, null, "1"));

        if (!data.isEmpty()) {
            BigDecimal cryptoBalance = new BigDecimal(data.get(0).getCryptoBalance());
            BigDecimal unitChange = new BigDecimal(data.get(0).getUnitChange());
            BigDecimal backToCoin = cryptoBalance.divide(unitChange);
            // update variables
            walletType = data.get(0).getType();
            coinBalance = backToCoin.stripTrailingZeros().toPlainString();
            shortName = data.get(0).getShortName();
            walletName = data.get(0).getName();
            conversionRate = data.get(0).getUnitChange();
            feeType = data.get(0).getFeeType();

            try {
                JSONObject rates = new JSONObject(data.get(0).getPhysicalValueCurrency());
                if (rates.has("usd")) {
                    // get usd rate
                    exchangeRate = rates.getString("usd");
                    currencyShortName = "USD";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i(tag, "FeeType = " + feeType + ", walletType = " + walletType);

            // A fee type different from the wallet type means the miner fee is paid from another
            // wallet. That wallet is found by its type, and its balance, unit conversion and USD
            // rate feed the fee preview. When no such wallet exists, the feeType fields stay as
            // they were and isTokenWallet is not set here.
            if (!feeType.equals(walletType)) { // Check is Token Wallet

                // In case is Token Wallet find out the fee type coin detail
                ArrayList<String> feeTableColumns = new ArrayList<String>() {{
                    add("name");
                    add("type");
                    add("short_name");
                    add("balance");
                    add("unit_conversion");
                    add("value_currency");
                }};

                ArrayList<Wallet> feeWalletData = new ArrayList<>();
                walletDBHelper = new WalletDBHelper(getApplicationContext());
                feeWalletData.addAll(walletDBHelper.selectWalletTable(feeTableColumns, "type = " + sqlQuote(feeType), null, null, "1"));

                if (!feeWalletData.isEmpty()) {

                    Log.i(tag, "Enter feeTypeWallet");

                    Wallet feeTypeWallet = feeWalletData.get(0);

                    isTokenWallet = true;

                    feeTypeName = feeTypeWallet.getName();
                    feeTypeType = feeTypeWallet.getType();
                    feeTypeShortName = feeTypeWallet.getShortName();
                    feeTypeBalance = feeTypeWallet.getCryptoBalance();
                    feeTypeUnitConversion = feeTypeWallet.getUnitChange();

                    try {
                        JSONObject rates = new JSONObject(feeTypeWallet.getPhysicalValueCurrency());
                        if (rates.has("usd")) {
                            // get usd rate
                            feeTypeCurrencyShortName = "USD";
                            feeTypeCurrencyRate = rates.getString("usd");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else{
                // For a wallet that pays its own fee, only the display names are copied. The
                // preview then prices the fee with conversionRate and exchangeRate instead of the
                // feeType values.
                feeTypeShortName = shortName;
                feeTypeCurrencyShortName = currencyShortName;
            }
        }
    }

    /**
     * Escapes a value as a SQL string literal. String.valueOf turns null into the text "null", so
     * a null walletID becomes the quoted word rather than an exception.
     */
    private static String sqlQuote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Attaches all click and text listeners. The coin row opens a coin chooser (result
     * SELECT_CRYPTO); the to-icon opens a contact picker, QR scanner or business search depending
     * on sendType; the cancel icon clears the chosen recipient. The two text watchers keep Next,
     * the fiat preview and the miner fee preview in step with the inputs.
     */
    private void setUpViewsFunc() {

        llCoinDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletSendCryptoActivityV2.this, ScanCodeChooseCoinActivity.class);
                intent.putExtra("qr_type", "chooseCoin");
                startActivityForResult(intent, SELECT_CRYPTO);
            }
        });

        ivToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sendType.equals("toTheNux")) {
                    // pick contact
                    if (ActivityCompat.checkSelfPermission(application, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                        final Dialog dialogPermission;
                        dialogPermission = new Dialog(WalletSendCryptoActivityV2.this);
                        dialogPermission.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogPermission.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
                        dialogPermission.show();

                        // Not Now Button
                        TextView notNow = dialogPermission.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
                        notNow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogPermission.dismiss();
                            }
                        });

                        // Continue Button
                        TextView btnContinue = dialogPermission.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
                        btnContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogPermission.dismiss();
                                ActivityCompat.requestPermissions(WalletSendCryptoActivityV2.this, new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, 1);
                            }
                        });

                    } else {
                        toAddContactActivity();
                    }
                } else if (sendType.equals("toAddress")) {
                    // scan qr
                    try {
                        Intent intent = new Intent(WalletSendCryptoActivityV2.this, QrCodeScanner.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("walletID", walletID);
                        startActivityForResult(intent, 2);
                    } catch (Exception e) {
                        Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivity(marketIntent);
                    }
                } else if (sendType.equals("toBusiness")) {
                    // filter business
                    Intent intent = new Intent(WalletSendCryptoActivityV2.this, FilterSearchBusinessActivity.class);
                    startActivityForResult(intent, FILTER_BUSINESS);
                }

            }
        });

        // Clearing the selection also resets mobileNumber and selectedBusiness. setUpCorrectUI
        // then empties the amount as well, so the user starts again with both recipient and
        // amount.
        ivCancelSelectedContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = "";
                selectedBusiness = new Business();
                tvSelectedContactNumber.setText("");

                btnNext.setEnabled(false);
                etContactNumber.setVisibility(View.VISIBLE);
                etContactNumber.requestFocus();
                setUpCorrectUI();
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

                Log.i(tag, "etWalletAddress afterTextChanged");

                if (sendType.equals("toAddress")) {
                    if (!etContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals("")) {
                        tvTxFeeInsufficient.setText("");
                        tvTxFeeInsufficient.setVisibility(View.GONE);
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                } else if (sendType.equals("toTheNux")) {
                    if (!etContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals("")) {
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                }
            }
        });

        // AddTextChangedListener
        etCoinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence userEntry, int i, int i1, int i2) {

                if (!userEntry.toString().equals("")) {
                    try {
                        BigDecimal userEntryToBD = new BigDecimal(userEntry.toString());
                        BigDecimal exchangeRateToBD = new BigDecimal(exchangeRate);

                        String currenyOuput = "(" + userEntryToBD.multiply(exchangeRateToBD).setScale(2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString().concat(" USD)");

                        tvCurrencyOutput.setText(currenyOuput);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tvCurrencyOutput.setText("0.00");
                    }
                } else {
                    tvCurrencyOutput.setText("0.00 USD");
                }
            }

            // Used to skip the fee request for text that Double cannot parse, such as a lone ".".
            private boolean isDoubleAmount(String value) {
                try {
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.i(tag, "etCoinInput afterTextChanged");
                transactionCoinAmount = s.toString();

                if (sendType.equals("toAddress")) {
                    Log.i(tag, "etCoinInput editable.toString()-->" + s.toString());
                    if (!s.toString().isEmpty()) {
                        if (!etContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals("")) {
                            tvTxFeeInsufficient.setText("");
                            tvTxFeeInsufficient.setVisibility(View.GONE);
                            btnNext.setEnabled(true);

                            if (isDoubleAmount(s.toString())) {
                                // Check if value == 0
                                if (Double.valueOf(s.toString()) != 0) {
                                    isGetMinerFees = true;
                                    synchronized (mWebserviceLock) {
                                        readyToVerifyFundOut();
                                    }
                                } else {
                                    tvCoinInsufficient.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            tvTxFeeInsufficient.setText("Invalid " + walletName + " Address");
                            tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                            btnNext.setEnabled(false);
                        }
                    } else {
                        btnNext.setEnabled(false);
                        tvCoinInsufficient.setVisibility(View.GONE);
                        llMinerFeeRow.setVisibility(View.GONE);
                    }
                } else {
                    // To the nux
                    if ((!etContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals("")) || (!tvSelectedContactNumber.getText().toString().equals("") && !etCoinInput.getText().toString().equals(""))) {
                        btnNext.setEnabled(true);
                    } else {
                        btnNext.setEnabled(false);
                    }
                }
            }
        });

        rlType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                displaySelectTypeDialog();

            }
        });

        // Next button for confirm in transaction
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Log.i(tag, "coin input = " + etCoinInput.getText().toString());
                } catch (Exception e) {

                }

                if (sendType.equals("toTheNux")) {
                    // empty check
                    if (!etContactNumber.getText().toString().equals("")) {
                        isManualTypeNumber = true;
                        type = "user";
                        mobileNumber = etContactNumber.getText().toString();
                    }

                    if (!mobileNumber.equals("") && !etCoinInput.getText().toString().equals("")) {

                        // Only numbers starting with '+' are accepted, so a typed local number
                        // gets the invalid phone format dialog.
                        if (mobileNumber.charAt(0) == '+') {

                            // A zero amount such as "0.00", or partial input such as ".", is
                            // rejected before any request is sent.
                            double enteredAmount;
                            try {
                                enteredAmount = Double.valueOf(etCoinInput.getText().toString());
                            } catch (NumberFormatException e) {
                                enteredAmount = 0;
                            }
                            if (enteredAmount == 0) {

                                displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));

                            } else {
                                validateCoinInput();
                            }

                        } else {

                            AlertDialog.Builder dialogInvalidPhoneNumber = new AlertDialog.Builder(WalletSendCryptoActivityV2.this);
                            dialogInvalidPhoneNumber.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_phone_number);
                            dialogInvalidPhoneNumber.setMessage(R.string.wallet_send_crypto_dialog_msg_invalid_phone_format).setCancelable(false)
                                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            dialogInvalidPhoneNumber.create().show();
                        }
                    } else if (mobileNumber.equals("")) {
                        displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_phone_number));
                    } else if (etCoinInput.getText().toString().equals("")) {
                        displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));
                    }
                } else if (sendType.equals("toAddress")) {
                    // empty check
                    if (!etContactNumber.getText().toString().equals("")) {

                        if (!etCoinInput.getText().toString().equals("")) {
                            validateCoinInput();


                        } else {
                            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_amount));
                        }
                    } else {
                        displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_empty_address));
                    }
                } else {
                    // To business
                    if (!etContactNumber.getText().toString().equals("")) {
                        businessId = etContactNumber.getText().toString();
                    }

                    validateCoinInput();
                }
            }
        });

    }

    /**
     * Shows the text as the dialog title with a single OK button. setCancelable(false) blocks back
     * and outside touches, so OK is the only way to close it.
     */
    private void displayCustomMessageDialog(String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(WalletSendCryptoActivityV2.this);
        dialog.setTitle(text)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog1, which) -> dialog1.dismiss());
        dialog.create().show();
    }


    /**
     * txAmount holds the amount echoed by the fund-out reply and is forwarded to the summary. It
     * starts as "0.0" from initialiseVariables.
     */
    private String txAmount;


    /**
     * Rejects an amount that General.isValidDecimalPlaces refuses for this conversion rate.
     * Otherwise it clears the balance warning, shows the loading dialog and starts the chain.
     * Phone and business sends resolve the recipient's internal address first; a raw address send
     * goes straight to address validation with the typed text.
     */
    private void validateCoinInput() {

        if (!General.isValidDecimalPlaces(transactionCoinAmount, conversionRate)) {
            displayCustomMessageDialog(getResources().getString(R.string.wallet_send_crypto_dialog_msg_invalid_amount));
        } else {
            tvCoinInsufficient.setText("");
            tvCoinInsufficient.setVisibility(View.GONE);
            loadingDialog.show();
            if (sendType.equals("toTheNux") || sendType.equals("toBusiness")) {
                readyToCallXunGetInternalAddr();
            } else if (sendType.equals("toAddress")) {
                // check again wallet type and invalid address before moving onto next page
                Log.i(tag, " dev validateCoinInput toAddress case, receiverInternalAddress = " + etContactNumber.getText().toString() + ", transactionType = " + transactionType + ", walletType = " + walletType);
                callCryptoAPIValidateAddress(etContactNumber.getText().toString(), transactionType, walletType);
            }
        }


    }

    /**
     * Builds a GET query with the user's stream JID, mobile and business id, each URL-encoded.
     * Both recipient keys are always sent, even when one is empty. UTF-8 is always supported, so
     * the catch is not expected to run; if it did, the parameters would stay empty.
     */
    private void readyToCallXunGetInternalAddr() {

        String streamJid = "";
        String mobile = "";
        String businessID = "";
        try {
            // The stream JID is username@host, with the host taken from BuildConfig. The mobile
            // lookup and escrow requests use the same form.
            streamJid = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host,"UTF-8");
            mobile = URLEncoder.encode(mobileNumber, "UTF-8");
            businessID = URLEncoder.encode(businessId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = "/xun/app/crypto/address/get?stream_jid=" + streamJid + "&mobile=" + mobile + "&business_id=" + businessID;

        callTheNuxAPIGetInternalAddr(url, CurlWebService.RequestMethod.GET, "", null);

    }

    /**
     * Runs the internal address lookup. On success, the returned crypto_address becomes
     * receiverInternalAddress and is sent for validation with this send's transactionType and
     * walletType; the loading dialog stays up for that next step. A task error shows a
     * not-registered-account dialog, and a connection error shows the service's status message.
     */
    private void callTheNuxAPIGetInternalAddr(String url, CurlWebService.RequestMethod requestMEthod, String jsonInput, Bundle extras) {

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMEthod);
        curlWebService.setJSONInput(jsonInput);
        Log.i(tag, "dev callTheNuxAPIGetInternalAddr api JSONInput = " + jsonInput);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                Log.i(tag, "dev callCryptoAPIValidateAddress callTheNuxAPIGetInternalAddr api task complete");

                Map<String, Object> data = result.getData();
                receiverInternalAddress = data.get("crypto_address").toString();
                Log.i(tag, "dev receiverInternalAddress = " + data.get("crypto_address").toString());
                Log.i(tag, "dev receiverInternalAddress = " + receiverInternalAddress + ", transactionType = " + transactionType + ", walletType = " + walletType);

                callCryptoAPIValidateAddress(receiverInternalAddress, transactionType, walletType);

            }

        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.i(tag, "dev callTheNuxAPIGetInternalAddr api task error");
                String errorMessage = result.getStatusMsg();
                loadingDialog.dismiss();

                AlertDialog.Builder dialogInvalidAccount = new AlertDialog.Builder(WalletSendCryptoActivityV2.this);
                dialogInvalidAccount.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_account);
                dialogInvalidAccount.setMessage(R.string.wallet_send_crypto_dialog_msg_not_registered_account).setCancelable(false)
                        .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialogInvalidAccount.create().show();
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {

                displayCustomMessageDialog(result.getStatusMsg());
                loadingDialog.dismiss();
                Log.i(tag, "dev callTheNuxAPIGetInternalAddr api connection error");
                return;
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void readyToCallXunGetMobileNumber() {

        JsonObject json = new JsonObject();
        json.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        // receiverInternalAddress here is the address returned by validation, set in
        // getValidateAddressAPIData just before this call.
        json.addProperty("crypto_address", receiverInternalAddress);
        Gson gson = new Gson();
        String url = "/xun/app/crypto/mobile/get";
        CurlWebService.RequestMethod requestMEthod = CurlWebService.RequestMethod.POST;
        String jsonInput = gson.toJson(json);

        callTheNuxAPIGetMobileNumber(url, requestMEthod, jsonInput, null);
    }

    /**
     * Posts the internal address and reads who owns it. A "user" type supplies mobileNumber and a
     * "business" type supplies businessName, compared in lower case, while type itself is stored
     * as reported. The escrow switch then picks the escrow check or the plain internal transfer
     * check. A task error shows a not-registered-user dialog.
     */
    private void callTheNuxAPIGetMobileNumber(String url, CurlWebService.RequestMethod requestMEthod, String jsonInput, Bundle extras) {

        Log.i(tag, "dev callTheNuxAPIGetMobileNumber url = " + url);
        Log.i(tag, "dev callTheNuxAPIGetMobileNumber requestMEthod = " + requestMEthod);
        Log.i(tag, "dev callTheNuxAPIGetMobileNumber jsonInput = " + jsonInput);

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(requestMEthod);
        curlWebService.setJSONInput(jsonInput);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                Log.i(tag, "dev callTheNuxAPIGetMobileNumber api task complete");

                Map<String, Object> data = result.getData();
                type = data.get("type").toString();
                if (data.get("type").toString().toLowerCase().equals("user")) {
                    mobileNumber = data.get("mobile").toString();
                } else if (data.get("type").toString().toLowerCase().equals("business")) {
                    businessName = data.get("business_name").toString();
                }

                Log.i(tag, "mobileNumber = " + mobileNumber);
                Log.i(tag, "businessName = " + businessName);

                if (escrow_switch.isChecked()){
                    //Call getEscrowAddress
                    getEscrowAddress();
                }else{
                    readyToVerifyInternalTransfer();
                }
            }
        });

        curlWebService.setTaskErrorListener(result -> {
            Log.i(tag, "dev callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api task error");
            String errorMessage = result.getStatusMsg();
            loadingDialog.dismiss();

            AlertDialog.Builder dialogInvalidAccount = new AlertDialog.Builder(WalletSendCryptoActivityV2.this);
            dialogInvalidAccount.setTitle(R.string.wallet_send_crypto_dialog_title_invalid_account);
            dialogInvalidAccount.setMessage(R.string.wallet_send_crypto_dialog_msg_not_registered_user).setCancelable(false)
                    .setPositiveButton(R.string.all_dialog_OK, (dialog, which) ->
                            dialog.dismiss());
            dialogInvalidAccount.create().show();
        });

        curlWebService.setConnectionErrorListener(result -> {

            loadingDialog.dismiss();
            displayCustomMessageDialog(result.getStatusMsg());
            Log.i(tag, "dev callCryptoAPIValidateAddress callTheNuxAPIGetMobileNumber api connection error");

        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Scales the entered amount by conversionRate; for example, "0.5" × "100000000" gives
     * 50000000.0. Bitcoin wallets send it as a JSON number through toBigIntegerExact, which
     * requires no fractional part and throws ArithmeticException otherwise. Other wallets send a
     * plain string with trailing zeros removed, here "50000000". The request goes to the forwarder
     * endpoint with command verifyInternalTransfer.
     */
    private void readyToVerifyInternalTransfer() {

        BigDecimal bigAmount = new BigDecimal(this.transactionCoinAmount).multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command", "verifyInternalTransfer");
        json.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", senderAddress);
        params.addProperty("receiverAddress", receiverInternalAddress);
        if (walletType.equals("bitcoin")) {
            params.addProperty("amount", bigAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", bigAmount.stripTrailingZeros().toPlainString());
        }
        params.addProperty("walletType", walletType);

        json.add("params", params);

        Gson gson = new Gson();

        String url = "https://crypto.wallet.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMEthod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = gson.toJson(json);

        Log.i(tag, "dev callCryptoAPIValidateAddress readyToVerifyInternalTransfer json = " + json.toString());

        callWebServiceCryptoVerifyInternalTransfer(url, requestMEthod, jsonInput, null);
    }

    /**
     * Asks for the escrow agent address for this user. The address sits in a nested data map. An
     * empty address stops the chain with a message; otherwise readyToVerifyEscrowTransfer
     * continues. Both error paths show result.getMessage() rather than the status message.
     */
    private void getEscrowAddress(){
        loadingDialog.show();
        JsonObject json = new JsonObject();
        json.addProperty("stream_jid", application.getUsername() +"@" + BuildConfig.host);

        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/crypto/escrow_agent_address/get");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(json));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                Map<String, Object> data = result.getData();
                Map<String, Object> dataData = (Map<String, Object>) data.get("data");
                escrowAddress = dataData.get("escrow_agent_address").toString();
                if (TextUtils.isEmpty(escrowAddress)){
                    displayCustomMessageDialog("Escrow Address not found.");
                    loadingDialog.dismiss();
                }else{
                    readyToVerifyEscrowTransfer();
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(result.getMessage());
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(result.getMessage());
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same amount scaling as readyToVerifyInternalTransfer, but sends the receiver as
     * sellerAddress and this user as buyerAddress, together with the escrow address. The success
     * callback opens the summary with the escrow fields, and errors are mapped as in the internal
     * transfer check.
     */
    private void readyToVerifyEscrowTransfer(){

        BigDecimal bigAmount = new BigDecimal(this.transactionCoinAmount).multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command", "verifyEscrowTransfer");
        json.addProperty("partnerSite", "xun");

        JsonObject params = new JsonObject();
        params.addProperty("sellerAddress", receiverInternalAddress);
        params.addProperty("buyerAddress", senderAddress);
        params.addProperty("escrowAddress", escrowAddress);
        if (walletType.equals("bitcoin")) {
            params.addProperty("amount", bigAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", bigAmount.stripTrailingZeros().toPlainString());
        }
        params.addProperty("walletType", walletType);

        json.add("params", params);

        Gson gson = new Gson();

        String url = "https://crypto.wallet.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMEthod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = gson.toJson(json);

        CryptoCurlWebService cryptoCurlWebService = new CryptoCurlWebService();
        cryptoCurlWebService.setUrl(url);
        cryptoCurlWebService.setRequestMethod(requestMEthod);
        cryptoCurlWebService.setJSONInput(jsonInput);
        cryptoCurlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                loadingDialog.dismiss();

                Map<String, Object> data = result.getData();

                // JsonElement.toString renders a string value with its quotes, which is why
                // hexadecimalAmount and the contract fields are stripped of double quotes before
                // use. nonce is forwarded exactly as toString returns it.
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(data.get("data").toString());
                nonce = jsonObject.get("nonce").toString();
                String hexadecimalAmount = jsonObject.get("hexadecimalAmount").toString().replace("\"", "");
                String escrowContract = jsonObject.get("escrow_contract").toString();
                String creditContract = jsonObject.get("credit_contract").toString();

                Log.i(tag, "amountInHexaDecimal = " + hexadecimalAmount);
                Log.i(tag, "escrow_contract = " + escrowContract);
                Log.i(tag, "credit_contract = " + creditContract);
                Log.i(tag, "nonce => " + nonce);

                Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("walletName", walletName);
                intent.putExtra("type", type);
                intent.putExtra("receiverMobileOrAddressUser", mobileNumber);
                intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                intent.putExtra("selectedBusiness", selectedBusiness);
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
                intent.putExtra("escrow_contract", escrowContract.replace("\"", ""));
                intent.putExtra("credit_contract", creditContract.replace("\"", ""));
                // escrow_switch and escrow_agent_address mark this as an escrow send for the
                // summary. Unlike the plain internal transfer, subject and description are not
                // added.
                intent.putExtra("escrow_switch", escrow_switch.isChecked());
                intent.putExtra("escrow_agent_address", escrowAddress.replace("\"", ""));
                intent.putExtra("senderAddress", senderAddress);
                startActivity(intent);
            }
        });

        cryptoCurlWebService.setTaskErrorListener(result -> {

            Log.i(tag, "dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation fail error");

            loadingDialog.dismiss();
            // If getStatusMsg() returns null, the equals call throws inside this try and is only
            // printed, so no message appears.
            try {
                if (result.getStatusMsg().equals("Insufficient balance.")) {

                    tvCoinInsufficient.setVisibility(View.VISIBLE);
                    tvCoinInsufficient.setText(result.getStatusMsg());

                } else if (result.getStatusMsg().equals("Sender address cannot be receiver address.")) {
                    displayCustomMessageDialog("Cannot send to yourself.");

                } else if (!result.getStatusMsg().isEmpty()) {
                    displayCustomMessageDialog(result.getStatusMsg());
                } else if (!result.getMessage().isEmpty()) {
                    displayCustomMessageDialog(result.getMessage());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        cryptoCurlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                // A lost connection only dismisses the loading dialog and logs; no message is
                // shown.
                loadingDialog.dismiss();
                Log.i(tag, "dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation lost connection");
            }
        });

        cryptoCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Serves both the typing preview and the real external send; isGetMinerFees, set by the
     * caller, tells the callback which. Old warnings are cleared first so a new result replaces
     * them. The receiver comes from the recipient field, not from receiverInternalAddress. The
     * amount is scaled as in readyToVerifyInternalTransfer and sent with command
     * calculateMinerFee.
     */
    private void readyToVerifyFundOut() {
        tvTxFeeInsufficient.setText("");
        tvTxFeeInsufficient.setVisibility(View.GONE);
        tvCoinInsufficient.setText("");
        tvCoinInsufficient.setVisibility(View.GONE);

        BigDecimal bigAmount = new BigDecimal(this.transactionCoinAmount).multiply(new BigDecimal(conversionRate));

        JsonObject json = new JsonObject();
        json.addProperty("command", "calculateMinerFee");
        json.addProperty("partnerSite", "xun");


        JsonObject params = new JsonObject();
        params.addProperty("senderAddress", senderAddress);
        params.addProperty("receiverAddress", etContactNumber.getText().toString());
        if (walletType.equals("bitcoin")) {
            params.addProperty("amount", bigAmount.toBigIntegerExact());
        } else {
            params.addProperty("amount", bigAmount.stripTrailingZeros().toPlainString());
        }

        params.addProperty("walletType", walletType);
        json.add("params", params);

        Gson gson = new Gson();

        String url = "https://crypto.wallet.example/forwarder.php";
        CryptoCurlWebService.RequestMethod requestMEthod = CryptoCurlWebService.RequestMethod.POST;
        String jsonInput = gson.toJson(json);

        Log.i(tag, "dev callCryptoAPIValidateAddress readyToVerifyFundOut json  = " + json.toString());

        callWebServiceCryptoVerifyFundOut(url, requestMEthod, jsonInput, null);

    }


    /**
     * On success, parses the nested data string, keeps contract and nonce in fields and opens the
     * summary as an "Internal" transaction with subject and description. On error, "Insufficient
     * balance." shows the inline warning under the amount and a self-send gets its own message.
     * Anything else shows the status message or, if that is empty, the general message.
     */
    private void callWebServiceCryptoVerifyInternalTransfer(String url, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, Bundle extras) {

        CryptoCurlWebService confirm_transaction = new CryptoCurlWebService();
        confirm_transaction.setUrl(url);
        confirm_transaction.setRequestMethod(requestMethod);
        confirm_transaction.setJSONInput(jsonInput);
        confirm_transaction.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                loadingDialog.dismiss();

                Log.i(tag, "dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation complete");
                Map<String, Object> data = result.getData();

                JsonObject jsonObject = (JsonObject) new JsonParser().parse(data.get("data").toString());
                // contract is kept as JsonElement.toString returns it, with quotes for a string
                // value; only hexadecimalAmount is stripped here.
                contract = jsonObject.get("contract").toString();
                nonce = jsonObject.get("nonce").toString();
                String hexadecimalAmount = jsonObject.get("hexadecimalAmount").toString().replace("\"","");
                Log.i(tag,"amountInHexaDecimal = "+hexadecimalAmount);
                Log.i(tag,"contract =>" + contract + "  nonce => "
                        + nonce);
                Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("walletName", walletName);
                intent.putExtra("type", type);
                intent.putExtra("receiverMobileOrAddressUser", mobileNumber);
                intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                intent.putExtra("selectedBusiness", selectedBusiness);
                intent.putExtra("receiverInternalAddress", receiverInternalAddress);
                intent.putExtra("transactionAmountFullString", etCoinInput.getText().toString() + " " + tvCoinShortName.getText().toString() + " " + tvCurrencyOutput.getText().toString());
                intent.putExtra("coinAmount", etCoinInput.getText().toString());
                intent.putExtra("coinShortName", tvCoinShortName.getText().toString());
                intent.putExtra("currencyAmount", tvCurrencyOutput.getText().toString());
                intent.putExtra("currencyShortName", "USD");
                intent.putExtra("contract", contract);
                intent.putExtra("nonce", nonce);
                // transactionType goes to the summary capitalised, unlike the lower-case field
                // used for address validation.
                intent.putExtra("transactionType", "Internal");
                intent.putExtra("conversionRate", conversionRate);
                intent.putExtra("exchangeRate", exchangeRate);
                intent.putExtra("amountInHexaDecimal", hexadecimalAmount);
                intent.putExtra("subject", subject);
                intent.putExtra("description", description);
                Log.i(tag,"dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer testing =>"+etCoinInput.getText().toString());
                startActivity(intent);

            }
        });

        confirm_transaction.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.i(tag, "dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation fail error");

                loadingDialog.dismiss();
                try {
                    if (result.getStatusMsg().equals("Insufficient balance.")) {

                        tvCoinInsufficient.setVisibility(View.VISIBLE);
                        tvCoinInsufficient.setText(result.getStatusMsg());

                    } else if (result.getStatusMsg().equals("Sender address cannot be receiver address.")) {
                        displayCustomMessageDialog("Cannot send to yourself.");

                    } else if (!result.getStatusMsg().isEmpty()) {
                        displayCustomMessageDialog(result.getStatusMsg());
                    } else if (!result.getMessage().isEmpty()) {
                        displayCustomMessageDialog(result.getMessage());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        confirm_transaction.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {

                loadingDialog.dismiss();
                Log.i(tag, "dev callCryptoAPIValidateAddress callWebServiceCryptoVerifyInternalTransfer transaction confirmation lost connection");
            }
        });

        confirm_transaction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Parses the fee calculation reply, then either opens the summary as an "External" transaction
     * or shows the fee row, depending on isGetMinerFees. Reply fields are read into shared fields
     * (contract, nonce, txFee, txAmount, companyAddress). When a nested minerFees object says the
     * fee is paid in another coin, they are also read into local coin values.
     */
    private void callWebServiceCryptoVerifyFundOut(String url, CryptoCurlWebService.RequestMethod requestMethod, String jsonInput, Bundle extras) {

        CryptoCurlWebService confirm_transaction = new CryptoCurlWebService();
        confirm_transaction.setUrl(url);
        confirm_transaction.setRequestMethod(requestMethod);
        confirm_transaction.setJSONInput(jsonInput);
        Log.i(tag,"callWebserviceVerifyFundOut jsonInput = "+jsonInput);
        confirm_transaction.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                // These coin values describe the fee paid from the fee wallet. They stay empty
                // unless the reply has a minerFees object.
                String coinTxFee = "";
                String coinHexadecimalFees = "";
                String coinCompanyAddress = "";
                String coinContract = "";
                String coinNonce = "";
                Log.i(tag, "dev VerifyFundOut transaction confirmation complete");
                // The loading dialog is dismissed first: the preview never shows it, but the
                // submit path does.
                loadingDialog.dismiss();
                try {
                    Map<String, Object> data;

                    data = result.getData();
                    Log.i(tag, "verifyFundOut Map String Object curlResponse.getData() = " + data);

                    // org.json's get throws JSONException for a missing key instead of returning
                    // null, so an absent field ends the try block at that point. Fields read
                    // before it keep their new values; later ones keep their old values.
                    JSONObject jsonObject = new JSONObject(result.getData());
                    JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));

                    Log.i(tag, "verifyFundOut jsonObject data = " + jsonObjectData);

                    if (jsonObjectData.get("contract") != null) {
                        contract = jsonObjectData.get("contract").toString();
                        Log.i(tag, "verifyFundOut contract = " + contract);
                    }
                    if (jsonObjectData.get("nonce") != null) {
                        nonce = jsonObjectData.get("nonce").toString();
                    }
                    if (jsonObjectData.get("hexadecimalAmount") != null) {
                        amountInHexaDecimal = jsonObjectData.get("hexadecimalAmount").toString();
                    }

                    // A txFee value means the fee is taken from this wallet, so isTokenWallet is
                    // cleared; a minerFees object further down sets it again.
                    if (jsonObjectData.has("txFee")) {
                        if (jsonObjectData.get("txFee") != null) {
                            txFee = jsonObjectData.get("txFee").toString();
                            minerFees = txFee;
                            isTokenWallet = false;
                        } else {
                            isTokenWallet = true;
                        }
                    }
                    if (jsonObjectData.get("amount") != null) {
                        txAmount = jsonObjectData.get("amount").toString();
                    }
                    if (jsonObjectData.get("companyAddress") != null) {
                        companyAddress = jsonObjectData.get("companyAddress").toString();
                    }

                    // A "minerFees" object means the fee is paid in another wallet (token wallet)
                    JSONObject jsonObjectParent = new JSONObject(data.get("data").toString());
                    if (jsonObjectParent.has("minerFees")) {
                        JSONObject jsonObjectMinerFees = new JSONObject(jsonObjectParent.get("minerFees").toString());

                        Log.i(tag, "verifyFundOut jsonObjectMinerFees data = " + jsonObjectMinerFees);
                        // The nested fee values replace minerFees, so the preview shows the fee
                        // paid from the fee wallet.
                        if (jsonObjectData.get("minerFees") != null) {
                            isTokenWallet = true;
                            Log.i(tag, "jsonObject get(minerFee), isTokenWallet? = " + isTokenWallet);
                            if (jsonObjectMinerFees.get("txFee") != null) {
                                coinTxFee = jsonObjectMinerFees.get("txFee").toString();
                                minerFees = coinTxFee;
                            }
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
                        }
                    }

                } catch (Exception e) {
                    // A parse failure is logged. For an external send it stops here with a
                    // message; for the fee preview the code below still runs with whatever
                    // values were set before the failure.
                    Log.i(tag, "verifyFundOut CalculateMinerFee API get data issue = " + e);
                    if (!isGetMinerFees) {
                        displayCustomMessageDialog("Unable to calculate miner fee.");
                        return;
                    }
                }

                // In submit mode this is reached only after parsing succeeded, because the catch
                // returns early for submit.
                if (!isGetMinerFees) {

                    Log.i(tag, "amountInHexaDecimal = " + amountInHexaDecimal);
                    Log.i(tag, "contract =>" + contract + "  nonce => "
                            + nonce);

                    Log.d(tag, "isGetMinerFees: type->" + type);

                    if (type == null) {
                        type = "user";
                    }

                    // The summary gets the typed address as the visible receiver and
                    // companyAddress from the reply as receiverInternalAddress. For token sends it
                    // also gets the fee-wallet details loaded by loadCoinInfoFromDB.
                    Intent intent = new Intent(getApplicationContext(), TransactionSummaryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("receiverMobileOrAddressUser", etContactNumber.getText().toString());
                    intent.putExtra("receiverMobileOrAddressBusiness", businessName);
                    intent.putExtra("selectedBusiness", selectedBusiness);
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
                    intent.putExtra("coinTxFee", coinTxFee);
                    intent.putExtra("coinHexadecimalFees", coinHexadecimalFees);
                    intent.putExtra("coinCompanyAddress", coinCompanyAddress);
                    intent.putExtra("coinContract", coinContract);
                    intent.putExtra("coinNonce", coinNonce);
                    intent.putExtra("coinUnitConversionRate", feeTypeUnitConversion);
                    intent.putExtra("coinCurrencyRate", feeTypeCurrencyRate);
                    intent.putExtra("coinWalletShortName", feeTypeShortName);
                    intent.putExtra("coinCurrencyShortName", feeTypeCurrencyShortName);
                    intent.putExtra("subject", subject);
                    intent.putExtra("description", description);

                    startActivity(intent);
                } else {

                    // Preview mode prices the fee through WalletUtils. Token wallets use the fee
                    // wallet's unit conversion and USD rate; other wallets use their own.
                    BigDecimal minerFee;
                    BigDecimal coinOutputRef;

                    //Check on token wallet
                    if (isTokenWallet) {
                        Log.i(tag, "afterTextChanged, " + "minerFees = " + minerFees + ", feeTypeUnitConversion = " + feeTypeUnitConversion + ", feeTypeCurrencyRate = " + feeTypeCurrencyRate);
                        minerFee = WalletUtils.calculateMinerFeesInBigDec(minerFees, feeTypeUnitConversion);
                        coinOutputRef = WalletUtils.convertMinerFeesIntoCurrency(minerFee, feeTypeCurrencyRate);
                    } else {
                        minerFee = WalletUtils.calculateMinerFeesInBigDec(minerFees, conversionRate);
                        coinOutputRef = WalletUtils.convertMinerFeesIntoCurrency(minerFee, exchangeRate);
                    }

                    Log.i(tag, "etCoinInput --> " + etCoinInput.getText().toString());
                    // The amount field is read again because the user may have changed it while
                    // the request ran; an empty or zero amount leaves the fee row as it is. The
                    // fiat part is cut to two decimals and trimmed; for example, 0.4567 gives
                    // "0.45" and 1.50 gives "1.5".
                    if (!etCoinInput.getText().toString().isEmpty() && Double.valueOf(etCoinInput.getText().toString()) != 0) {
                        tvTxFeeInsufficient.setVisibility(View.GONE);
                        llMinerFeeRow.setVisibility(View.VISIBLE);
                        tvMinerFeesValue.setText(minerFee.toPlainString() + " " + feeTypeShortName + " (" + coinOutputRef.setScale(2, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString().concat(" " + feeTypeCurrencyShortName + ")"));
                    }
                }
            }
        });

        // Maps known status texts to inline hints: a fee shortfall appears under the fee row, a
        // coin shortfall under the amount, and address errors as "Invalid <walletName> address".
        // Any other text falls back to a dialog with the status message, then the general message.
        confirm_transaction.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {

                loadingDialog.dismiss();
                Log.i(tag, "dev verifyFundOut transaction setTaskError error");
                try {

                    if (result.getStatusMsg().equals("Insufficient balance for miner fee.")) {

                        tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                        tvTxFeeInsufficient.setText(result.getStatusMsg());

                    } else if (result.getStatusMsg().equals("Insufficient balance.")) {

                        tvCoinInsufficient.setVisibility(View.VISIBLE);
                        tvCoinInsufficient.setText(result.getStatusMsg());

                    } else if (result.getStatusMsg().equals("Invalid receiver address.") || result.getStatusMsg().equals("Error return from bitcoin node")) {

                        tvTxFeeInsufficient.setVisibility(View.VISIBLE);
                        tvTxFeeInsufficient.setText("Invalid " + walletName + " address");
                    } else if (!result.getStatusMsg().isEmpty()) {
                        displayCustomMessageDialog(result.getStatusMsg());
                    } else if (!result.getMessage().isEmpty()) {
                        displayCustomMessageDialog(result.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        confirm_transaction.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {

                loadingDialog.dismiss();
                // Unlike the internal transfer check, a lost connection here also shows the status
                // message.
                displayCustomMessageDialog(result.getStatusMsg());
                Log.i(tag, "dev verifyFundOut transaction confirmation lost connection" + result.getStatusMsg());

            }
        });

        confirm_transaction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // this function will call cryptoAPIAddress/validateAddress to get correct addressType/address
    public void callCryptoAPIValidateAddress(String inputAddress, String inputTransactionType, String inputWalletType) {

        SecondCurlWebService curlWebService = new SecondCurlWebService(application, context);
        curlWebService.setCommand("validateAddress");
        curlWebService.setUrl("https://crypto.wallet.example/forwarder.php");

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("address", inputAddress);
        dataMap.put("transactionType", inputTransactionType);
        dataMap.put("walletType", inputWalletType);

        curlWebService.setInputMap(dataMap);

        // now print out all the data
        Log.i(tag, "dev callCryptoAPIValidateAddress (request) => " + inputAddress + ", transactionType => " + inputTransactionType + ", walletType => " + inputWalletType);

        curlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse result) {

                Log.i(tag, "dev callCryptoAPIValidateAddress (Status) => " + result.getStatus());
                Log.i(tag, "dev callCryptoAPIValidateAddress (Code) => " + result.getCode());
                Log.i(tag, "dev callCryptoAPIValidateAddress (Message) => " + result.getMessage());
                Log.i(tag, "dev callCryptoAPIValidateAddress (Data) => " + result.getData());


                try {
                    JSONObject jsonObject = new JSONObject(result.getData());

                    String tempAddress = jsonObject.get("address").toString();
                    String tempAddressType = jsonObject.get("addressType").toString();
                    String tempStatus = jsonObject.get("status").toString();

                    Log.i(tag, "dev callCryptoAPIValidateAddress get address = " + tempAddress + ", addressType = " + tempAddressType + ", status = " + tempStatus);

                    // pass result to another function
                    Intent broadcastIntent = new Intent();
                    // These extra names must match the ones getValidateAddressAPIData reads.
                    broadcastIntent.putExtra("addressReturned", tempAddress);
                    broadcastIntent.putExtra("addressTypeReturned", tempAddressType);
                    broadcastIntent.putExtra("statusReturned", tempStatus);
                    // The action must be one of the two registered in setupBroadcastReceiver, or
                    // no receiver here gets the broadcast.
                    broadcastIntent.setAction("getValidateAddressAPIData");
                    localBroadcastManager.sendBroadcast(broadcastIntent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse result) {

                Log.i(tag, "dev callCryptoAPIValidateAddress taskerror (Status) => " + result.getStatus());
                Log.i(tag, "dev callCryptoAPIValidateAddress taskerror (Code) => " + result.getCode());
                Log.i(tag, "dev callCryptoAPIValidateAddress taskerror (Message) => " + result.getMessage());
                Log.i(tag, "dev callCryptoAPIValidateAddressI taskerror (Data) => " + result.getData());

                // dismiss loading dialog
                loadingDialog.dismiss();

                // show error message
                displayCustomMessageDialog(result.getMessage());
            }

            @Override
            public void onConnectionError(SecondCurlResponse result) {

                Log.i(tag, "dev callCryptoAPIValidateAddress connectionerror ");

                // dismiss loading dialog
                loadingDialog.dismiss();

                // show error message
                displayCustomMessageDialog(result.getMessage());
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //permission granted
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            refreshContactList();

            toAddContactActivity();
        }
    }

    // registers the contact observer for changes to the device contacts
    private void refreshContactList() {

        // notifyForDescendants is true, so changes under any URI below the contacts content URI
        // reach contactObserver.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    /**
     * Opens StartChatActivity as a picker with From set to "sendCrypto". Its result comes back
     * under request code 1 and is shown by displaySelectedMobile.
     */
    public void toAddContactActivity() {
        Intent intent = new Intent(WalletSendCryptoActivityV2.this, StartChatActivity.class);
        intent.putExtra("From", "sendCrypto");
        startActivityForResult(intent, 1);
    }
}
