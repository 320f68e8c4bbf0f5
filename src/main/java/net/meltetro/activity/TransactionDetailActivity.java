/*
 * Shows the detail screen for one wallet transaction, built from the local transaction table and
 * then refreshed by two network requests. onCreate reads the record id and created timestamp from
 * the intent and loads that row and its wallet settings into fields. It then converts the
 * base-unit amounts into coin and USD values and draws the views from those fields. One request
 * asks the crypto relay for the transaction's status, hash and confirmations; the other looks up
 * the counterparty's nickname or mobile for internal transfers. Each success handler writes its
 * result back into the same row, keyed by record id, account id and created timestamp, then calls
 * redisplayUi to re-read the row and redraw.
 */
package net.meltetro.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.helper.WalletTransactionDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.model.WalletTransaction;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.Utils;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

/**
 * loadTransDetailFromDb and loadWalletDetailFromDB fill the fields below and displayUI reads them.
 * displayUI writes only transactionType and, through hasContactList, the contact fields userName,
 * imagePath and image.
 */
public class TransactionDetailActivity extends AppCompatActivity{
    public Toolbar toolbar;
    private String tag = this.getClass().getSimpleName();
    /**
     * transactionID and createdTimestamp, together with the application's account id, form the key
     * for every read and update of the transaction row.
     */
    private String transactionID = "";
    private String confirmationNo = "";
    /**
     * sentFrom and sentTo are display text: the raw address, replaced by a formatted phone number
     * when an internal transfer has a remark. sentFromAddress and sentToAddress keep the raw
     * address that callWebService sends.
     */
    private String sentFrom = "";
    private String sentTo = "";
    private String sentFromAddress = "";
    private String sentToAddress = "";
    /**
     * Holds the unformatted remark, which hasContactList matches against the contact table's
     * phone_number column.
     */
    private String sentFromContact = "";
    private String sentToContact = "";
    /**
     * Label appended to the fiat amounts; the rates read from the row are only ever the "USD"
     * entries of their JSON.
     */
    private String currencyType = "USD";
    private long dateTime = 0;
    private String walletID = "";
    private String walletName = "";
    /**
     * Stays null unless the wallet row has a confirmation_target; displayUI concatenates it as is
     * into the confirmation text.
     */
    private String confirmationTarget;
    private String createdTimestamp = "";
    private String walletType = "";
    /**
     * Copied from the row's tbl column and sent as the "date" parameter of the
     * getTransactionDetails request.
     */
    private String tbl = "";
    private String ID = "";

    private LinearLayout llMinerFees,llTransactionDetailUpperWall,llTheNuxAccount,llManualContactNumber,llSelectedTheNuxUser,llTransactionDesc,llTransactionID,llFromSelectedTheNuxUser;
    private TextView tvTransferredCoin,tvConvertedCurrency,tvMinerFees,tvTransactionType,transactionDate,tvSelectedUserName,tvSelectedContactNumber,
            tvWalletAddressTitle,tvToTheNuxTitle,tvTransactionStatus,tvWalletType,tvTransactionDesc,tvTransactionID,
            tvFromSelectedUserName,tvFromSelectedContactNumber,tvFromWalletType,tvFromWalletAddress,tvWalletAddress,tvManualContactNumber;
    private TextView tvConfirmation;

    /**
     * transType keeps the stored value ("Send" or "Receive") for branching, while transactionType
     * is overwritten in displayUI with the label shown ("Sent" or "Received").
     */
    private String transactionType = "";
    private String transType = "";
    private String status = "";
    /**
     * coinAmount and feeMinerFee are in base units. The Converted fields are those amounts divided
     * by the unit conversion rate; the Exchanged fields are the converted values times the USD
     * rate.
     */
    private BigDecimal coinAmount = BigDecimal.ZERO;
    private String coinAmountCurrency = "";
    private BigDecimal coinConversionRate = BigDecimal.ZERO;
    private BigDecimal coinConvertedAmount = BigDecimal.ZERO;
    private BigDecimal coinExchangeRate = BigDecimal.ZERO;
    private BigDecimal coinExchangedAmount = BigDecimal.ZERO;
    private BigDecimal feeMinerFee = BigDecimal.ZERO;
    private String feeCurrency = "";
    private BigDecimal feeConversionRate = BigDecimal.ZERO;
    private BigDecimal feeConvertedMinerFee = BigDecimal.ZERO;
    private BigDecimal feeExchangeRate = BigDecimal.ZERO;
    private BigDecimal feeExchangedFee = BigDecimal.ZERO;
    private String tokenName = "";
    private String nickname = "";
    private WalletTransactionDBHelper walletTransactionDBHelper;
    private WalletDBHelper walletDBHelper;
    private String walletShortName = "";
    private LocalBroadcastManager localBroadcastManager;
    private Wallet walletData;
    private XunApplication application;
    /**
     * Decides whether callWebService sends a request at all and which address or contact views
     * displayUI shows.
     */
    private boolean isExternal = false;
    private ContactListDBHelper contactListDBHelper;
    /**
     * Overwritten by every hasContactList call, so displayUI reads them only after its own
     * hasContactList call.
     */
    private String userName = "";
    private String imagePath= "";
    private byte[] image= null;
    private ImageView ivSelectedUserImage,ivFromSelectedUserImage,ivGoToXChange;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        application = (XunApplication)getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        walletTransactionDBHelper = new WalletTransactionDBHelper(this);
        walletDBHelper = new WalletDBHelper(this);
        setupToolbar();
        // Views must be bound before displayUI runs. getDataFromIntent must run before
        // loadTransDetailFromDb because the query keys come from the intent extras.
        initialUIVariable();
        getDataFromIntent();
        loadTransDetailFromDb();
        displayUI();
        setupViewListener();
        // Both requests read fields that the first load set (tbl, coinAmountCurrency, isExternal,
        // transType, the addresses), so they start only after it. Their success handlers redraw
        // through redisplayUi.
        callCryptoWebServicesGetTransDetails();
        callWebService();

    }

    // Looks up the counterparty of an internal transfer and stores its name/contact on the transaction
    private void callWebService(){
        // External transfers skip the lookup entirely; their counterparty is shown as a raw
        // address.
        if (!isExternal) {
            JsonObject json = new JsonObject();
            json.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
            // The counterparty address is the to-address for a Send and the from-address for a
            // Receive, passed through Utils.cleanHexPrefix. Any other type sends no
            // crypto_address.
            if (transType.equals("Send")) {
                json.addProperty("crypto_address", Utils.cleanHexPrefix(sentToAddress));
            } else if (transType.equals("Receive")) {
                json.addProperty("crypto_address", Utils.cleanHexPrefix(sentFromAddress));
            }
            Gson gson = new Gson();
            CurlWebService cw = new CurlWebService(getApplicationContext());
            cw.setUrl("/xun/app/crypto/mobile/get");
            cw.setRequestMethod(CurlWebService.RequestMethod.POST);
            cw.setJSONInput(gson.toJson(json));
            cw.setTaskCompletedListener((CurlResponse cr) -> {
                Map data1 = cr.getData();
                ContentValues newValues = new ContentValues();

                // An address_type in the response takes priority: its value becomes the nickname
                // and the remark is left untouched.
                if (data1.containsKey("address_type")) {
                    String path = data1.get("address_type").toString();
                    newValues.put("nickname", data1.get("address_type").toString());
                }else{
                    // Without address_type, the response must carry "type". A user writes the
                    // mobile into remark and the nickname; a business writes business_name into
                    // both. On reload, that remark becomes sentToContact or sentFromContact.
                    if (data1.get("type").toString().toLowerCase().equals("user")) {
                        newValues.put("remark", data1.get("mobile").toString());
                        newValues.put("nickname", data1.get("nickname").toString());
                    } else if (data1.get("type").toString().toLowerCase().equals("business")) {
                        newValues.put("remark", data1.get("business_name").toString());
                        newValues.put("nickname", data1.get("business_name").toString());
                    }
                }
                // Uses the same three-part key as the initial query, so only this transaction's
                // row for the current account changes.
                new WalletTransactionDBHelper(getApplicationContext()).updateExistingWalletTransaction(newValues, "record_id = ? and accountID = ? and created_timestamp = ?", new String[]{transactionID, application.getAccountID(), createdTimestamp});

                redisplayUi();
            });
            // Both error listeners only read the message, so the screen keeps what was loaded from
            // the database.
            cw.setTaskErrorListener((CurlResponse data) -> {
                String data1 = data.getMessage();
                String message = data.getMessage();
            });

            cw.setConnectionErrorListener((CurlResponse data) -> {
                String data1 = data.getMessage();
                String message = data.getMessage();

            });
            cw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home arrow goes through onBackPressed, which finishes the activity without
        // calling the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Log.i(tag,"asynctask clicked in transaction activity");
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void setupToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, which is why the following calls use
        // getSupportActionBar without a null check.
        getSupportActionBar().setTitle(R.string.trans_detail_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    /**
     * Must run before displayUI, which uses every view field bound here.
     */
    public void initialUIVariable(){
        llMinerFees = findViewById(R.id.llMinerFees);
        tvTransferredCoin = findViewById(R.id.tvTransferredCoin);
        tvConvertedCurrency = findViewById(R.id.tvConvertedCurrency);
        tvConfirmation = findViewById(R.id.tvConfirmation);
        transactionDate = findViewById(R.id.transactionDate);
        tvWalletAddress = findViewById(R.id.tvWalletAddress);
        tvMinerFees = findViewById(R.id.tvMinerFees);
        tvTransactionType = findViewById(R.id.tvTransactionType);
        llTransactionDetailUpperWall = findViewById(R.id.llTransactionDetailUpperWall);
        llTheNuxAccount =findViewById(R.id.llTheNuxAccount);
        llManualContactNumber = findViewById(R.id.llManualContactNumber);
        llSelectedTheNuxUser = findViewById(R.id.llSelectedTheNuxUser);
        tvWalletAddressTitle = findViewById(R.id.tvWalletAddressTitle);
        tvToTheNuxTitle = findViewById(R.id.tvToTheNuxTitle);
        tvSelectedUserName = findViewById(R.id.tvSelectedUserName);
        tvSelectedContactNumber = findViewById(R.id.tvSelectedContactNumber);
        ivSelectedUserImage = findViewById(R.id.ivSelectedUserImage);
        tvManualContactNumber = findViewById(R.id.tvManualContactNumber);
        tvTransactionStatus = findViewById(R.id.tvTransactionStatus);
        tvWalletType = findViewById(R.id.tvWalletType);
        tvTransactionDesc = findViewById(R.id.tvtransactionDesc);
        tvTransactionID = findViewById(R.id.tvtransactionID);
        llTransactionDesc = findViewById(R.id.llTransactionDesc);
        llTransactionID =findViewById(R.id.llTransactionID);
        llFromSelectedTheNuxUser =findViewById(R.id.llFromSelectedTheNuxUser);
        tvFromSelectedUserName= findViewById(R.id.tvFromSelectedUserName);
        tvFromSelectedContactNumber= findViewById(R.id.tvFromSelectedContactNumber);
        ivFromSelectedUserImage = findViewById(R.id.ivFromSelectedUserImage);
        tvFromWalletType = findViewById(R.id.tvFromWalletType);
        tvFromWalletAddress = findViewById(R.id.tvFromWalletAddress);
        ivGoToXChange = findViewById(R.id.ivGoToXChange);
    }
    public void getDataFromIntent(){
        // The extras are read only when recordID is present. Otherwise transactionID and
        // createdTimestamp stay empty strings, and the query and both updates use those empty
        // keys.
        if (getIntent().getStringExtra("recordID") != null) {
            Log.i(tag,"asynctask createdTimestamp here "+createdTimestamp);
            transactionID = getIntent().getStringExtra("recordID");
            createdTimestamp = getIntent().getStringExtra("createdTimestamp");
            Log.i(tag,"asynctask transactionId = "+transactionID + " createdTimestamp here "+createdTimestamp);
        }
    }

    private void loadwalletData() {
        // Picks the wallet by the transaction's coin currency, so it needs coinAmountCurrency
        // already set by loadTransDetailFromDb. The result's type is sent as the walletType
        // parameter.
        walletData = WalletUtils.getWalletData("","",coinAmountCurrency);
    }

    /**
     * Reads the first wallet row whose short_name equals the coin currency and takes its display
     * name, confirmation target and unit conversion.
     */
    public void loadWalletDetailFromDB(String shortName) {
        ArrayList<String> columns = new ArrayList();
        columns.add("name");
        columns.add("confirmation_target");
        columns.add("unit_conversion");

        ArrayList conditions = new ArrayList();
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so the
        // name becomes a SQL string literal.
        ArrayList<Wallet> data = walletDBHelper.selectWalletTable(columns, "short_name = " + DatabaseUtils.sqlEscapeString(shortName), null, null, null);
        // With no matching row, coinConversionRate keeps its previous value, which is zero on the
        // first load, so the coin amount later converts to zero.
        if (!data.isEmpty()){
            if (data.get(0).getUnitChange() != null) {
                coinConversionRate = new BigDecimal(data.get(0).getUnitChange());
            }
            if (data.get(0).getName() != null) {
                walletName = data.get(0).getName();
            }
            if (data.get(0).getConfirmationTarget() != null) {
                confirmationTarget = data.get(0).getConfirmationTarget();
            }
        }

    }


    /**
     * Reads one transaction row into the fields, then derives the coin and fee amounts in coin
     * units and in USD from the stored base units and rates.
     */
    public void loadTransDetailFromDb(){
        ArrayList<String> columns = new ArrayList();
        columns.add("id");
        columns.add("wallet_id");
        columns.add("confirmation_number");
        columns.add("type");
        columns.add("from_address");
        columns.add("to_address");
        columns.add("amount");
        columns.add("amount_currency");
        columns.add("fee");
        columns.add("fee_currency");
        columns.add("fee_value_currency");
        columns.add("fee_exchange_rate");
        columns.add("token_name");
        columns.add("created_timestamp");
        columns.add("is_external");
        columns.add("remark");
        columns.add("record_id");
        columns.add("status");
        columns.add("tbl");
        columns.add("nickname");
        ArrayList conditions = new ArrayList();

        // All three key values are embedded as escaped literals, and the final "1" limits the
        // result to a single row.
        ArrayList<WalletTransaction> transactions = walletTransactionDBHelper.selectWalletTransactionTable(columns, "record_id = "+DatabaseUtils.sqlEscapeString(String.valueOf(transactionID))+" AND accountID = "+DatabaseUtils.sqlEscapeString(String.valueOf(application.getAccountID()))+" AND created_timestamp = "+DatabaseUtils.sqlEscapeString(String.valueOf(createdTimestamp)), null, null, "1");
        // An empty result leaves every field at its default or at the values from the previous
        // load.
        if (!transactions.isEmpty()){

            Log.i(tag,"size for data2"+transactions.size());

            // Each field is overwritten only when the column has a value, so on a reload a null
            // column keeps the earlier value.
            if (transactions.get(0).getWalletId() != null) {
                walletID = transactions.get(0).getWalletId();
            }
            if (transactions.get(0).getAmount() != null) {
                coinAmount = new BigDecimal(transactions.get(0).getAmount());
            }
            if (transactions.get(0).getAmountCurrency() != null) {
                coinAmountCurrency = transactions.get(0).getAmountCurrency();
            }
            if (transactions.get(0).getConfirmationNumber() != null) {
                confirmationNo = transactions.get(0).getConfirmationNumber();
            }
            if (transactions.get(0).getFromAddress() != null) {
                sentFrom = transactions.get(0).getFromAddress();
                sentFromAddress = transactions.get(0).getFromAddress();
            }
            // A null to_address clears the display text sentTo but leaves sentToAddress unchanged.
            if (transactions.get(0).getToAddress() != null) {
                sentTo = transactions.get(0).getToAddress();
                sentToAddress = transactions.get(0).getToAddress();
            }else{
                sentTo = "";
            }
            // A created timestamp of 0 is treated as missing and keeps dateTime unchanged.
            if (transactions.get(0).getCreatedTimestamp() != 0) {
                dateTime = transactions.get(0).getCreatedTimestamp();
            }

            if (transactions.get(0).getType() != null) {
                transactionType = transactions.get(0).getType();
                transType = transactions.get(0).getType();
            }

            if (transactions.get(0).getStatus() != null) {
                status = transactions.get(0).getStatus();
            }

            if (transactions.get(0).getTbl() != null) {
                tbl = transactions.get(0).getTbl();
            }

            // The fee is a double; String.valueOf turns it into decimal text before the BigDecimal
            // is built, so 21000.0 becomes 21000.0 rather than an inexact binary value. A fee of
            // 0.0 leaves feeMinerFee unchanged.
            try{
                Log.i(tag,"wallet getFee = "+transactions.get(0).getFee());
                if (transactions.get(0).getFee() != 0.d){
                    feeMinerFee = new BigDecimal(String.valueOf(transactions.get(0).getFee()));
                }
            }catch(Exception e){
                Log.i(tag,"wallet getFee Exception e = "+e);
            }

            if (transactions.get(0).getFeeCurrency() != null) {
                feeCurrency = transactions.get(0).getFeeCurrency();
            }

            // The USD entry of fee_value_currency sets both the coin and the fee rate; for example
            // {"USD":"200"} gives 200 for each. A parse failure is printed and the rates keep
            // their values.
            if (transactions.get(0).getFeeValueCurrency() != null && !transactions.get(0).getFeeValueCurrency().isEmpty()) {
                try{
                    JSONObject jsonObject = new JSONObject(transactions.get(0).getFeeValueCurrency());
                    if (jsonObject.has("USD")){
                        coinExchangeRate = new BigDecimal(jsonObject.getString("USD"));
                        feeExchangeRate = new BigDecimal(jsonObject.getString("USD"));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Runs after the fee_value_currency block, so a USD entry here replaces only the fee
            // rate and wins over the one set above.
            if (transactions.get(0).getFeeExchangeRate() != null ) {

                try{
                    JSONObject jsonObject = new JSONObject(transactions.get(0).getFeeExchangeRate());
                    if (jsonObject.has("USD")){
                        feeExchangeRate = new BigDecimal(jsonObject.getString("USD"));

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
            if (transactions.get(0).getTokenName() != null) {
                tokenName = transactions.get(0).getTokenName();
            }

            // The remark, holding a phone number, is used only for internal transfers: on a Send
            // it names the recipient, on a Receive the sender. getRemark must be non-null here.
            if (!transactions.get(0).getRemark().isEmpty() && !transactions.get(0).isExternal()){
                if (transactions.get(0).getType().equals("Send")){
                    sentTo = General.formatPhoneNumberToInternationalFormat(transactions.get(0).getRemark(),application);
                    sentToContact = transactions.get(0).getRemark();
                }else if (transactions.get(0).getType().equals("Receive")){
                    sentFrom = General.formatPhoneNumberToInternationalFormat(transactions.get(0).getRemark(),application);
                    sentFromContact = transactions.get(0).getRemark();
                }

            }
            if (transactions.get(0).getNickname() != null) {
                nickname = transactions.get(0).getNickname();
            }

            isExternal = transactions.get(0).isExternal();

            Log.i(tag,"coinAmointCurrency = "+coinAmountCurrency);
            Log.i(tag,"feeCurrency = "+feeCurrency);
            // The wallet row must load before the rate choice below, because the same-currency
            // branch copies coinConversionRate.
            loadWalletDetailFromDB(coinAmountCurrency);
            // When the fee is paid in a different currency from the amount, that currency's own
            // unit conversion is looked up. Otherwise the coin's rate is reused.
            if (!feeCurrency.equals(coinAmountCurrency)){
                feeConversionRate = new BigDecimal(WalletUtils.getUnitConversion(getApplicationContext(),feeCurrency));
            }else{
                feeConversionRate = coinConversionRate;
            }

            Log.i(tag,"coinConversionRate = "+coinConversionRate);
            Log.i(tag,"feeConversionRate = "+feeConversionRate);

            // Amounts are stored in base units. For example, 1500000000000000000 divided by a unit
            // conversion of 1000000000000000000 gives 1.5, and times a USD rate of 200 gives 300.
            // divide with no MathContext needs a terminating quotient; a power-of-ten rate always
            // gives one. A zero rate (no wallet row or unit conversion) leaves the amount at zero.
            coinConvertedAmount = coinConversionRate.signum() == 0 ? BigDecimal.ZERO : coinAmount.divide(coinConversionRate);
            coinExchangedAmount = coinConvertedAmount.multiply(coinExchangeRate);

            // Same steps for the fee: 21000000000000 divided by 1000000000000000000 gives
            // 0.000021, and times a USD rate of 200 gives 0.0042. A zero rate leaves the fee at
            // zero.
            feeConvertedMinerFee = feeConversionRate.signum() == 0 ? BigDecimal.ZERO : feeMinerFee.divide(feeConversionRate);
            feeExchangedFee = feeConvertedMinerFee.multiply(feeExchangeRate);
            Log.i(tag, "coinExchangedAmount = " + coinExchangedAmount);
            Log.i(tag, "feeExchangedFee = " + feeExchangedFee);
        }

    }


    private void callCryptoWebServicesGetTransDetails(){
        // walletData must be loaded here because its type goes into the request parameters.
        loadwalletData();
        Log.i(tag,"asynctask entered asyntask");
        JsonObject jObj = new JsonObject();
        JsonObject jObjParams = new JsonObject();

        // The body has the shape
        // {"command":"getTransactionDetails","partnerSite":"xun","params":{address,id,date,walletType}}.
        jObj.addProperty("command", "getTransactionDetails");
        jObj.addProperty("partnerSite", "xun");

        jObjParams.addProperty("address", application.getCryptoPrivateAddress());
        jObjParams.addProperty("id",transactionID);
        jObjParams.addProperty("date",tbl);
        jObjParams.addProperty("walletType",walletData.getType());

        jObj.add("params",jObjParams);

        Log.i(tag,"asynctask added jsononject "+jObj);

        Gson gson = new Gson();
        CryptoCurlWebService cw = new CryptoCurlWebService();
        cw.setUrl("https://coins.example/relay.php");
        cw.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        cw.setJSONInput(gson.toJson(jObj));
        cw.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {

            @Override
            public void onTaskCompleted(CurlResponse data) {
                Log.i(tag, "https://coins.example/relay.php"+"asynctask return success at WalletFragment (Status) => " + data.getStatus());
                Log.i(tag, "https://coins.example/relay.php"+"asynctask  at WalletFragment (Code) => " +data.getCode());
                Log.i(tag, "https://coins.example/relay.php"+"asynctask  at WalletFragment (Message) => " + data.getMessage());
                Log.i(tag, "https://coins.example/relay.php"+"asynctask  at WalletFragment (Data) => " + data.getData());

                String exIdAPI = "";
                String transactionIDAPI = "";
                String successTimestampAPI = "";
                String transactionHashAPI = "";
                String blockNumberAPI = "";
                String transactionIndexAPI = "";
                String fromAPI = "";
                String toAPI = "";
                String amountCoinAPI = "";
                String statusAPI = "";
                String createdTimestampAPI = "";
                String exchangeRateAPI = "";
                String minerFeeAPI = "";
                String confirmationNumberAPI = "";
                String typeAPI = "";

                Map<String, Object> dataAPI = data.getData();
                // The transaction fields come nested under the response's "data" key, which is
                // cast to a HashMap.
                HashMap<String, Object> data1 = (HashMap<String, Object>) dataAPI.get("data");

                // transactionID is replaced by the id the server returns, so the update below and
                // every later reload use that id as the record key.
                transactionID = data1.get("id").toString();
                // Each key read with a bare toString must be present; a missing one throws
                // NullPointerException and stops the handler before the database update.
                data1.get("transactionIndex").toString();
                data1.get("referenceID").toString();
                blockNumberAPI = data1.get("blockNumber").toString();
                transactionIndexAPI = data1.get("transactionIndex").toString();
                fromAPI = data1.get("from").toString();
                toAPI = data1.get("to").toString();
                amountCoinAPI = data1.get("amountCoin").toString();
                statusAPI = data1.get("status").toString();
                createdTimestampAPI = data1.get("time").toString();
                successTimestampAPI = data1.get("successTime").toString();
                data1.get("timeZone").toString();
                data1.get("target").toString();
                // exchangeRate and confirmation are the only fields allowed to be absent;
                // confirmationNumberAPI stays empty when confirmation is missing.
                try {
                    exchangeRateAPI = data1.get("exchangeRate").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                transactionHashAPI = data1.get("transactionHash").toString();
                typeAPI = data1.get("type").toString();
                minerFeeAPI = data1.get("fee").toString();
                if (data1.get("confirmation")!= null){
                    confirmationNumberAPI = data1.get("confirmation").toString();
                }

                WalletTransactionDBHelper walletTransactionDBHelper = new WalletTransactionDBHelper(XunApplication.getContext());

                Log.i("TAG", "asynctask data for transaction history ="+blockNumberAPI+","+transactionIndexAPI+","+
                        transactionHashAPI+","+transactionIDAPI+","+fromAPI+", to = "+toAPI+", amountCoin = "+amountCoinAPI+", type = "+typeAPI+
                        ", createdTimestamp = "+createdTimestamp+","+isExternal+", exchangeRate = "+ exchangeRateAPI+", "+minerFeeAPI+", "+confirmationNumberAPI);
                long timeStamp =0;
                try {
                    // Both server times use the pattern yyyy-MM-dd HH:mm:ss at a fixed GMT+8
                    // offset. A parse failure is printed and processing continues.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    Date date = sdf.parse(createdTimestampAPI);
                    timeStamp = date.getTime();
                    String timestamp = String.valueOf(timeStamp);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    sdf.parse(successTimestampAPI);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The transaction hash goes into the id column, and success_timestamp keeps the
                // server's raw string rather than a parsed value.
                ContentValues values = new ContentValues();
                values.put("id", transactionHashAPI);
                values.put("confirmation_number", confirmationNumberAPI);
                values.put("ex_id", exIdAPI);
                values.put("status", statusAPI);
                values.put("success_timestamp",successTimestampAPI);

                Log.i("Tag",  "asynctask record ID = "+transactionID+"createdTimestamp = "+createdTimestamp );
                // The key uses the server's id together with this account and the intent's created
                // timestamp.
                walletTransactionDBHelper.updateExistingWalletTransaction(values, "record_id = ? and accountID = ? and created_timestamp = ?", new String[]{transactionID,application.getAccountID(),createdTimestamp});
                // Re-reading the row shows the new status and confirmation count.
                redisplayUi();
            }

        });

        // A request error is only logged; the fields and views stay as loaded.
        cw.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse data) {
                Log.i("tag", "https://coins.example/relay.php"+"asynctask (Status) => " + data.getStatus());
                Log.i("tag", "https://coins.example/relay.php"+"asynctask (Code) => " + data.getCode());
                Log.i("tag", "https://coins.example/relay.php"+"asynctask (Message) => " + data.getMessage());
                Log.i("tag", "https://coins.example/relay.php"+"asynctask (Data) => " + data.getData());


            }
        });

        // A connection failure is only logged, with no retry.
        cw.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse data) {
                Log.i("tag", "asynctask connection error123");
            }

        });

        cw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }



    public void displayUI(){

        // When the converted coin amount is zero, the fee is shown as the main amount. For
        // example, 0 coins with a 0.000021 fee in XYZ shows "0.000021 XYZ".
        String showTransactionDetailTransferCoin;
        if (coinConvertedAmount.equals(new BigDecimal(0)) ){
             showTransactionDetailTransferCoin = feeConvertedMinerFee.toPlainString() + " "+feeCurrency;
        }else{
             showTransactionDetailTransferCoin = coinConvertedAmount.toPlainString() + " " + coinAmountCurrency;
        }
        // The fiat value is cut, not rounded, to two places: 300.129 shows as "300.12 USD".
        String convertedcurrency = coinExchangedAmount.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + " " + currencyType;
        String minerFees="";
        // A zero fee is shown at two places as "0.00". Any other fee keeps full precision in coin
        // units, while its fiat part is still cut to two places.
        if (feeConvertedMinerFee.equals(new BigDecimal(0))){
            minerFees = feeConvertedMinerFee.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + " " + feeCurrency + " (" +
                    feeExchangedFee.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + " " + currencyType + ")";
        }else{
            minerFees = feeConvertedMinerFee.toPlainString() + " " + feeCurrency + " (" +
                    feeExchangedFee.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + " " + currencyType + ")";
        }
        String dateTimeStr = DateTimeFormatting.getDateTime("dd MMMM yyyy", dateTime) + " at " + DateTimeFormatting.getDateTime("hh:mm:ss a", dateTime);
        tvWalletType.setText(walletName+" Wallet");
        tvFromWalletType.setText(walletName+" Wallet");
        Log.i("Tag","Asynctask show status = "+status);
        // Capitalizes only the first letter, so "pending" shows as "Pending"; status must hold at
        // least one character.
        tvTransactionStatus.setText(status.substring(0,1).toUpperCase() + status.substring(1));
        // Builds text such as "(3/12 Confirmations)" from the row's confirmation number and the
        // wallet's target.
        tvConfirmation.setText("("+confirmationNo+"/"+confirmationTarget+" Confirmations)");
        // Only the exact value "pending" shows the confirmation count and the pending badge; every
        // other status gets the success badge.
        if (status.equals("pending")){
            tvTransactionStatus.setBackground(getResources().getDrawable(R.drawable.wallet_transactions_details_corner_pending));
            tvConfirmation.setVisibility(View.VISIBLE);
        }else{
            tvTransactionStatus.setBackground(getResources().getDrawable(R.drawable.wallet_transactions_details_corner_success));
            tvConfirmation.setVisibility(View.GONE);
        }

        // The Send branch hides every from-side view and shows the to-side wallet label.
        if (transType.equals("Send")) {
            transactionType = "Sent";
            ivGoToXChange.setVisibility(View.GONE);
            llTransactionDetailUpperWall.setBackgroundResource(R.color.wallet_transaction_details_send_wall);
            tvTransferredCoin.setTextColor(getResources().getColor(R.color.black));
            tvTransactionType.setTextColor(getResources().getColor(R.color.wallet_transaction_details_crypto_send_text));
            tvTransactionType.setBackgroundResource(R.drawable.wallet_rectangle_round_corner_send_types);
            llFromSelectedTheNuxUser.setVisibility(View.GONE);
            tvFromSelectedUserName.setVisibility(View.GONE);
            tvFromSelectedContactNumber.setVisibility(View.GONE);
            ivFromSelectedUserImage.setVisibility(View.GONE);
            tvFromWalletType.setVisibility(View.GONE);
            tvFromWalletAddress.setVisibility(View.GONE);

            tvTransactionType.setText(transactionType);
            tvTransferredCoin.setText(showTransactionDetailTransferCoin);
            tvConvertedCurrency.setText(convertedcurrency);
            transactionDate.setText(dateTimeStr);
            tvWalletType.setVisibility(View.VISIBLE);
            llMinerFees.setVisibility(View.VISIBLE);
            Log.i("tag","find here sentfrom = "+sentFrom);
            // An external send shows the raw to-address and the fee line.
            if (isExternal){
                tvWalletAddressTitle.setText(R.string.trans_detail_label_to);
                tvWalletAddress.setText(sentTo);
                llMinerFees.setVisibility(View.VISIBLE);
                tvMinerFees.setText(minerFees);
                llTheNuxAccount.setVisibility(View.VISIBLE);
                llSelectedTheNuxUser.setVisibility(View.GONE);
            }else{
                llMinerFees.setVisibility(View.GONE);
                Log.i("tag","find here Receive sentFrom = "+sentFrom);
                if (!hasContactList(sentToContact)) {
                    tvWalletAddressTitle.setText(R.string.trans_detail_label_to);
                    llTheNuxAccount.setVisibility(View.VISIBLE);
                    tvWalletAddress.setText(nickname);
                    llSelectedTheNuxUser.setVisibility(View.GONE);
                }else{
                    llSelectedTheNuxUser.setVisibility(View.VISIBLE);
                    tvSelectedUserName.setText(userName);
                    tvWalletAddress.setVisibility(View.GONE);
                    tvSelectedContactNumber.setText(General.formatPhoneNumberToInternationalFormat(sentTo,application));
                    // Stored image bytes are decoded and rounded; without them the default user
                    // picture is shown.
                    if (image != null){
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        Bitmap roundedImage = General.getRoundedCornerBitmap(bitmap);
                        ivSelectedUserImage.setImageBitmap(roundedImage);
                    }else{
                        ivSelectedUserImage.setImageResource(R.drawable.user_pic);
                    }
                }
            }
        } else if (transType.equals("Receive")) {
            transactionType = "Received";
            ivGoToXChange.setVisibility(View.VISIBLE);
            llTransactionDetailUpperWall.setBackgroundResource(R.color.wallet_transaction_details_receive_wall);
            tvTransferredCoin.setTextColor(getResources().getColor(R.color.wallet_transaction_details_crypto_receive_text));
            tvTransactionType.setTextColor(getResources().getColor(R.color.wallet_transaction_details_crypto_receive_text));
            tvTransactionType.setBackgroundResource(R.drawable.wallet_rectangle_round_corner_types);

            tvTransactionType.setText(transactionType);
            llMinerFees.setVisibility(View.GONE);
            llTheNuxAccount.setVisibility(View.VISIBLE);
            tvTransferredCoin.setText(showTransactionDetailTransferCoin);
            tvConvertedCurrency.setText(convertedcurrency);
            transactionDate.setText(dateTimeStr);
            llSelectedTheNuxUser.setVisibility(View.GONE);
            tvFromWalletType.setVisibility(View.VISIBLE);
            tvWalletType.setVisibility(View.GONE);
            Log.i("tag","find here Receive sentFrom = "+sentFrom);
            // An external receive shows the raw sender address in the from-address view.
            if (isExternal){
                tvWalletAddressTitle.setText(R.string.trans_detail_label_to);
                tvFromWalletAddress.setText(sentFrom);
                tvFromWalletAddress.setVisibility(View.VISIBLE);
                llTheNuxAccount.setVisibility(View.VISIBLE);
                tvWalletAddress.setVisibility(View.GONE);
                llFromSelectedTheNuxUser.setVisibility(View.GONE);
            }else{
                tvToTheNuxTitle.setText(R.string.trans_detail_label_from);
                tvFromWalletAddress.setVisibility(View.GONE);
                tvWalletAddress.setVisibility(View.GONE);
                if (!hasContactList(sentFromContact)) {
                    llFromSelectedTheNuxUser.setVisibility(View.GONE);
                    Log.i(tag,"tvFromWalletAddress = "+tvFromWalletAddress);
                    Log.i(tag,"sentFrom = "+sentFrom);
                    tvFromWalletAddress.setVisibility(View.VISIBLE);
                    tvFromWalletAddress.setText(nickname);
                }else{
                    llFromSelectedTheNuxUser.setVisibility(View.VISIBLE);
                    llFromSelectedTheNuxUser.setVisibility(View.VISIBLE);
                    tvFromSelectedUserName.setText(userName);
                    tvFromSelectedContactNumber.setText(sentFrom);
                    if (image != null){
                        image = General.readImageFile(imagePath);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        Bitmap roundedImage = General.getRoundedCornerBitmap(bitmap);
                        ivFromSelectedUserImage.setImageBitmap(roundedImage);
                    }else{
                        ivFromSelectedUserImage.setImageResource(R.drawable.user_pic);
                    }
                }
            }
        }
    }

    private void setInternalView() {

    }

    private void setupViewListener() {
        // Makes this transaction's coin the marketplace's default currency, sends a local
        // broadcast with the action "goToMarketplaceFragment" and closes this screen.
        ivGoToXChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setMarketplaceDefaultCryptoCurrency(coinAmountCurrency);
                Intent intent = new Intent();
                intent.setAction("goToMarketplaceFragment");
                localBroadcastManager.sendBroadcast(intent);
                finish();
            }
        });
    }




    /**
     * Looks up a contact whose phone_number exactly equals the given raw remark. This call also
     * sets userName, imagePath and image from the first match, and clears all three when there is
     * none.
     */
    private boolean hasContactList(String sentTo){
        boolean exist = false;
        contactListDBHelper = new ContactListDBHelper(this);
        ArrayList<String> columns = new ArrayList();
        columns.add("name");
        columns.add("image");
        Log.i("tag","contact list get username1 = "+userName+", imagePath = "+imagePath+", sentTo = "+sentTo);
        ArrayList<Contact> data = contactListDBHelper.selectContactListTableQuery(columns, "phone_number = " + DatabaseUtils.sqlEscapeString(String.valueOf(sentTo)), null, null, null);
        if (!data.isEmpty()) {
            userName = data.get(0).getName();
            // An empty path leaves image unread and sets imagePath to an empty string.
            if (!"".equals(data.get(0).getPath())) {
                imagePath = data.get(0).getPath();
                image = General.readImageFile(imagePath);
            }else{
                imagePath = "";
            }
            Log.i("tag","contact list get username2 = "+userName+", imagePath = "+imagePath+", sentTo = "+sentTo);
            exist = true;
        }else{
            userName = "";
            imagePath = "";
            image = null;
        }
        return exist;
    }

    /**
     * Both success handlers call this after updating the row; fields are not reset first, so
     * values that a reload leaves unset carry over.
     */
    private void redisplayUi(){
        loadTransDetailFromDb();
        displayUI();
    }
}
