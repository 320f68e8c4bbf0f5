/*
 * Gathers the wallet helpers for the app: it parses scanned payment QR strings, reads wallet rows
 * through WalletDBHelper, converts amounts between coin, base-unit and fiat values, and runs the
 * transfer requests against the crypto backend and the app backend. The instance method
 * verifyTranferProcess checks the amount and the balance, then either verifies an internal
 * transfer or asks for a miner fee, and opens ScanCodeConfirmationActivity with the backend's
 * answer. A separate static chain starts at sendGroupChatCommand and runs through these steps:
 * fetch command details, validate the address, verify an internal transfer, get a transaction
 * token, sign a raw transaction, submit it, and report the result. That chain hands the group jid,
 * command message and wallet type to its last step through static fields it sets partway through.
 * Every network call is queued on AsyncTask's thread pool, and its outcome is only seen inside the
 * listeners registered before executeOnExecutor.
 */
package net.meltetro.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ScanCodeConfirmationActivity;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.model.Wallet;
import net.meltetro.util.Business.WalletSharedPrefUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Convert;

/**
 * Most members are static and share the static fields below; only the transfer-confirmation
 * methods and displayCustomMessageDialog need an instance, because they show dialogs for a
 * caller-supplied Context.
 */
public class WalletUtils {
    private static final String TAG = "WalletUtils";

    /**
     * A single hook that gets whatever object a request produced; callTheNuxAPIGetBusinessList
     * hands it the CurlResponse on success, task error and connection error alike, so the receiver
     * must inspect the response to tell these apart.
     */
    public interface WalletUtilsCallback {
        void onAPICallbackListener(Object result);
    }

    /**
     * Used by promptWalletBlocking when isUseCallback is true, in place of its dialogs; at most
     * one of the three methods is called per check, chosen by which wallet setup step is still
     * missing.
     */
    public interface PromptWalletBlockingDialogReturn {
        void onWalletBlockingToCreateReturn();
        void onWalletBlockingToVerifyReturn();
        void onWalletBlockingToAddUplineReturn();
    }

    //region Class initialize
    private static final int chainId = 1048;
    /**
     * Captured once when the class loads; the static internal-transfer chain reads the username,
     * own address and private key from it at the moment each step runs.
     */
    public static XunApplication application = XunApplication.getContext();

    /**
     * Zero gwei converted to wei; toBigIntegerExact cannot throw here because zero has no
     * fraction. Every raw transaction built by encryptRawTransaction uses this price.
     */
    private static final BigInteger gasPrice = Convert.toWei("0", Convert.Unit.GWEI).toBigIntegerExact();
    /**
     * The gas limit passed to RawTransaction.createTransaction for every call-data type in
     * encryptRawTransaction, approve and escrow included.
     */
    private static final BigInteger gasLimit = BigInteger.valueOf(90000);
    private static final BigInteger escrowGasLimit = BigInteger.valueOf(400000);
    /**
     * Overwritten by compareSharedPredPrivateKeywithDB on every signing; encryptRawTransaction
     * signs with this value only when it is non-empty and differs from the application's key.
     */
    private static String dbprivateKey = "";

    /**
     * These two, together with walletType, are filled by the success listener in
     * callGroupChatCommandDetatilsAPI and read by updateCryptoHasString at the end of the chain,
     * so they always hold the most recently fetched command's values and stay empty until one
     * arrives.
     */
    private static String groupJid = "";
    private static String commandMessage = "";
    private static String walletType = "";
    private static String senderAddress = "";
    //endregion Class initialize

    //region Scanned QR Code
    public static String[] analyseScannedQRCode(String qrCodeString)
    {
        // Parses strings of the form prefix:address?key=value&key=value and returns 13 strings in
        // a fixed order: prefix, address, amount, address-field-enabled flag, type, r, tn_code,
        // tn_type, from, address parameter, wallettype, tn_bid, tn_sid. Callers index into this
        // array, so the order must not change; every slot is at least an empty string.
        Log.d("WalletUtils", "qrCodeString = " + qrCodeString);
        String arrQRPrefix = "";
        // The limit of 2 keeps any later colons inside the address part, so "a:b:c" gives prefix
        // "a" and rest "b:c"; a string without a colon is taken whole as the address, with an
        // empty prefix.
        String[] arrQRSplit = qrCodeString.split(":",2);

        String arrQRAddress = "";
        if (arrQRSplit.length == 1)
        {
            arrQRPrefix = "";
            arrQRAddress = arrQRSplit[0];
        }
        else
        {
            arrQRPrefix = arrQRSplit[0];
            arrQRAddress = arrQRSplit[1];
        }

        String walletAddress = "";
        String tvCoinInput = "";
        String QRAmount = "";
        String QRType = "";
        String QRRef = "";

        String QRRedeempCode = "";
        String QRRedeempType = "";
        String QRFrom = "";
        String QRAddress = "";
        String QRWalletType = "";
        String QRTnBID = "";
        String QRTnSID = "";
        Boolean etWalletAddressEnabled = false;

        // For "pay:" or an empty input the rest is empty, so every field stays empty and the flag
        // below reports the address field as enabled.
        if (!arrQRAddress.isEmpty()) {

            // The question mark is escaped because split takes a regex; only the first two pieces
            // are read, so text after a second '?' is dropped.
            String[] arrQRItemString = arrQRAddress.split("\\?");
            Log.d("WalletUtils", "analyseScannedQRCode: arrQRItemString->" + TextUtils.join(",", arrQRItemString));
            Log.d("WalletUtils", "analyseScannedQRCode: arrQRItemString(0)->" + arrQRItemString[0]);

            if (arrQRItemString.length == 1) {
                walletAddress = arrQRItemString[0];
            } else {
                walletAddress = arrQRItemString[0];
                // Each pair is split on '='; a key with no '=' gets an empty value, and for
                // "r=a=b" only "a" is kept, because split yields three pieces and index 1 is
                // taken.
                String arrQueryString[] = arrQRItemString[1].split("&");

                Log.d("WalletUtils", "analyseScannedQRCode: arrQueryString->" + TextUtils.join(",", arrQueryString));
                for (int qrcounter = 0; qrcounter < arrQueryString.length; qrcounter++) {

                    String arrQueryItemString[] = arrQueryString[qrcounter].split("=");
                    String arrQueryKeyValue = ""; // Key = value eg (From, r, amount)
                    if (arrQueryItemString.length > 1)
                        arrQueryKeyValue = arrQueryItemString[1];

                    // Keys match case-insensitively ("AMOUNT" works), unknown keys are ignored,
                    // and a repeated key keeps its last value, since later pairs overwrite earlier
                    // ones.
                    if (arrQueryItemString[0].equalsIgnoreCase("amount")) {
                        QRAmount = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("type")) {
                        QRType = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("r")) {
                        QRRef = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("tn_code")) {
                        QRRedeempCode = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("tn_type")) {
                        QRRedeempType = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("from")) {
                        QRFrom = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("address")) {
                        QRAddress = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("wallettype")) {
                        QRWalletType = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("tn_bid")) {
                        QRTnBID = arrQueryKeyValue;
                    }

                    if (arrQueryItemString[0].equalsIgnoreCase("tn_sid")) {
                        QRTnSID = arrQueryKeyValue;
                    }
                }
            }
        }

        // The amount is only taken over when an address was found
        if (!walletAddress.isEmpty())
        {
            // False means the address came from the code and the input field should stay locked;
            // the flag is returned as the string "true" or "false" in slot 3.
            etWalletAddressEnabled = false;
            if (!QRAmount.isEmpty()) {
                tvCoinInput = QRAmount;
            }
        }
        else
        {
            // Without an address, any amount from the query is not copied into the coin input,
            // even though the raw query values are still returned in their own slots.
            etWalletAddressEnabled = true;
            walletAddress = "";
        }

        Log.i("Tag", "WalletUtils QrPrefix = " + arrQRPrefix);
        Log.i("Tag", "WalletUtils etAddressWallet = " + walletAddress);
        Log.i("Tag", "WalletUtils tvCoinInput = " + tvCoinInput);
        Log.i("Tag", "WalletUtils String.valueOf(etWalletAddressEnabled) = " + String.valueOf(etWalletAddressEnabled));

        Log.i("Tag", "WalletUtils QRType = " + QRType);
        Log.i("Tag", "WalletUtils QRRef = " + QRRef);
        Log.i("Tag", "WalletUtils QRRedeempCode = " + QRRedeempCode);
        Log.i("Tag", "WalletUtils QRRedeempType = " + QRRedeempType);
        Log.i("Tag", "WalletUtils QRAddress = " + QRAddress);
        Log.i("Tag", "WalletUtils QRWalletType = " + QRWalletType);

        // Example: "coin:0xab?amount=2&r=7" returns
        // ["coin","0xab","2","false","","7","","","","","","",""].
        return new String[]{arrQRPrefix, walletAddress, tvCoinInput,
                String.valueOf(etWalletAddressEnabled), QRType, QRRef, QRRedeempCode, QRRedeempType
                , QRFrom, QRAddress, QRWalletType, QRTnBID, QRTnSID};
    }
    //endregion

    //region Get Wallet info (id, unitchange)
    public static String getWalletId(Context context, String type){
        ArrayList<String> columns = new ArrayList<String>(){{
            add("id");
        }};

        // Looks up the wallet id by type, case-insensitively via lower(type) against the
        // lowercased argument; it returns the first row's id, or an empty string when no wallet
        // matches, and a null type throws at toLowerCase.
        Log.d("wallet utils", type.toLowerCase());
        WalletDBHelper walletDB = new WalletDBHelper(context);
        // DatabaseUtils.sqlEscapeString quotes the value and doubles any embedded single quotes
        // before it is concatenated into the where clause.
        ArrayList<Wallet> arrayList = walletDB.selectWalletTable(columns,"lower(type) = " + DatabaseUtils.sqlEscapeString(type.toLowerCase()),"","",null);
        if (arrayList.size() > 0)
        {
            return arrayList.get(0).getId();
        }
        return "";
    }
    public static String getUnitConversion(Context context, String shortName)
    {
        ArrayList<String> columns = new ArrayList<String>(){{
            add("unit_conversion");
        }};

        WalletDBHelper walletDB = new WalletDBHelper(context);
        // Unlike getWalletId, the short_name match is exact and case-sensitive, and get(0) throws
        // IndexOutOfBoundsException when no row matches instead of returning an empty value.
        Wallet currentWallet = walletDB.selectWalletTable(columns,"short_name = " + DatabaseUtils.sqlEscapeString(shortName),"","",null).get(0);

        return currentWallet.getUnitChange();
    }
    //endregion

    //region Convert Miner Fee into USDT Value
    //Calculate the miner fees that is originally in WEI/GWEI/Satoshi back to Coin value
    public static BigDecimal calculateMinerFeesInBigDec(String minerFees, String unitChange)
    {
        // Divides without a scale or rounding mode, so this only works when the quotient
        // terminates, as it does with power-of-ten unit changes: "21000000000000" /
        // "1000000000000000000" = 0.000021. A divisor such as "3" throws ArithmeticException, and
        // an empty or non-numeric string throws NumberFormatException.
        return new BigDecimal(minerFees).divide(new BigDecimal(unitChange));
    }
    //Convert Miner fees (Coin value) to USDT
    //Multiply the coinValue (first param) to the ValueCurrency (Coin value to USDT value)
    public static BigDecimal convertMinerFeesIntoCurrency(BigDecimal coinValue, String ChangeRate)
    {
        // The result keeps the combined scale of both factors, for example 0.000021 × "3000" =
        // 0.063000; callers that display it must round or strip zeros themselves.
        return coinValue.multiply(new BigDecimal(ChangeRate));
    }
    //endregion

    //======================Wallet=======================================================
    //region Get Wallet Icon
    public static Bitmap getWalletImageDrawable(String shortName) {
        Bitmap bitmap = null;

        // Reads <files dir>/<lowercased short name>.png, the same path that
        // callXunAPIGetCryptoLivePrice writes downloaded icons to; if anything fails, such as a
        // missing file, it falls back to the bundled default_coin_icon.
        String pathname = XunApplication.getInstance().getFilesDir().getPath();
        File file = new File(pathname, shortName.toLowerCase() + ".png");
        Uri myImageUri = Uri.fromFile(file);
        try {
            bitmap = MediaStore.Images.Media.getBitmap(XunApplication.getInstance().getContentResolver(), myImageUri);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeResource(XunApplication.getInstance().getResources(), R.drawable.default_coin_icon);
        }
        return bitmap;
    }
    //endregion

    //region Redesigned Transfer Confirmation

    public void verifyTranferProcess(String addressType, String cryptoAmount, String walletType, String receiverAddress, String receiverNumber, String subject,
                                     String description, String receiverExternalAddress, Context context, LoadingDialog loadingDialog)
    {
        //get wallet details from DB
        WalletDBHelper walletDB = new WalletDBHelper(XunApplication.getInstance().getApplicationContext());
        // The full wallet record is needed later: balance for the check below, unit_conversion for
        // base units, value_currency for the fiat amount, and the id, type and short name for the
        // confirmation screen.
        ArrayList<String> columns = new ArrayList<String>() {{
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
        }};

        WalletDBHelper walletDBHelper = new WalletDBHelper(context);
        // The type matches case-insensitively; get(0) throws when the user has no wallet of this
        // type, before any dialog is dismissed.
        Wallet walletData = walletDBHelper.selectWalletTable(columns, "lower(type) = " + DatabaseUtils.sqlEscapeString(walletType.toLowerCase()), "", "", "").get(0);
        // An empty amount becomes 0; any other text must parse as a double or
        // NumberFormatException escapes to the caller.
        Double txAmount = (cryptoAmount.isEmpty() && cryptoAmount.equals("")) ? 0 : Double.parseDouble(cryptoAmount);

        // The checks run in order: a zero amount, then the amount against the stored balance (both
        // compared as doubles), then routing by address type. Every rejection dismisses the
        // caller's loading dialog before showing its message, and both verify methods show that
        // same dialog again.
        if(txAmount == 0){
            loadingDialog.dismiss();
            displayCustomMessageDialog("Enter an amount.",context);
        }else if(Double.parseDouble(walletData.getCryptoBalance()) < txAmount){
            loadingDialog.dismiss();
            displayCustomMessageDialog("insufficient balance",context);
        }
        else if (addressType.equals("internal"))
            verifyInternalTransfer(cryptoAmount,walletData,receiverAddress,receiverNumber,subject,description,receiverExternalAddress,context,loadingDialog);
        else if(addressType.equals("external"))
            verifyExternalTransfer(cryptoAmount,walletData,receiverAddress,receiverNumber,subject,description,receiverExternalAddress,context,loadingDialog);
        else
        {
            loadingDialog.dismiss();
            displayCustomMessageDialog("Neither external or internal",context);
        }
    }

    private void verifyInternalTransfer(String cryptoAmount, Wallet walletData,String receiverAddress, String receiverNumber, String subject,
                                       String description, String receiverExternalAddress, Context context, LoadingDialog loadingDialog)
    {
        loadingDialog.show();
        // Converts the display amount into base units, for example "0.5" × "100000000" =
        // 50000000.0; the amount and the unit change both come in as decimal strings.
        BigDecimal unitConversionDB = new BigDecimal(cryptoAmount).multiply(new BigDecimal(walletData.getUnitChange()));
        BigDecimal amountInBigDecimal = unitConversionDB;

        // Call the Cryptocurrency backend (Internal)
        JsonObject jsonObject = new JsonObject();

        // Request envelope shared by every crypto-backend call in this class: command and
        // partnerSite at the top level, with the call's arguments nested under params.
        jsonObject.addProperty("command", "verifyInternalTransfer");
        jsonObject.addProperty("partnerSite", "xun");

        JsonObject paramsObject = new JsonObject();
        paramsObject.addProperty("senderAddress", XunApplication.getInstance().getCryptoPrivateAddress());
        paramsObject.addProperty("receiverAddress", receiverAddress);
        // Bitcoin amounts are sent as a whole number, so toBigIntegerExact throws
        // ArithmeticException if a fraction is left, for example 0.000000001 × 100000000 = 0.1.
        // Other coins are sent as plain text without trailing zeros, for example 1.5 ×
        // 1000000000000000000 gives "1500000000000000000".
        if (walletData.getType().equals("bitcoin"))
            paramsObject.addProperty("amount", amountInBigDecimal.toBigIntegerExact());
        else
            paramsObject.addProperty("amount", amountInBigDecimal.stripTrailingZeros().toPlainString());

        paramsObject.addProperty("walletType", walletData.getType());

        jsonObject.add("params", paramsObject);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://wallet.example/forwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                Map<String, Object> data = result.getData();
                loadingDialog.dismiss();

                JsonParser parser = new JsonParser();
                // Gson's JsonElement.toString keeps JSON quotes on string values, so contract and
                // nonce reach the confirmation screen still quoted, while the quotes are stripped
                // from the hex amount.
                JsonObject dataObject = (JsonObject) parser.parse(data.get("data").toString());

                String contract = dataObject.get("contract").toString();
                String nonce = dataObject.get("nonce").toString();
                String amountInHexaDecimal = dataObject.get("hexadecimalAmount").toString().replace("\"", "");

                Intent intent = new Intent(context, ScanCodeConfirmationActivity.class);
                intent.putExtra("address_type", "internal");
                intent.putExtra("receiver_number", receiverNumber);
                intent.putExtra("receiver_address", receiverAddress);
                intent.putExtra("nonce", nonce);
                intent.putExtra("contract", contract);
                intent.putExtra("hexadecimal_amount", amountInHexaDecimal);
                intent.putExtra("crypto_amount", cryptoAmount.concat(" ").concat(walletData.getShortName()));
                // Takes value_currency shaped like {"usd":"3000.5"}: the text after the first ':'
                // with '}' and '"' removed, which gives 3000.5.
                Double walletValueCurrency = Double.parseDouble(walletData.getPhysicalValueCurrency().split(":")[1].toString().replace("}","").replace("\"",""));
                BigDecimal currencyAmount = new BigDecimal(0);
                try {
                    // The fiat amount is amount × rate truncated to two decimals: 0.5 × 3000.5 =
                    // 1500.25, and 0.333 × 3 = 0.999 becomes 0.99. If parsing fails it stays 0,
                    // and "0 USD" is shown.
                    currencyAmount = BigDecimal.valueOf(Double.parseDouble(cryptoAmount)).multiply(BigDecimal.valueOf(walletValueCurrency)).setScale(2, RoundingMode.DOWN);
                } catch (NumberFormatException e) {
                }
                intent.putExtra("currency_amount", currencyAmount.toPlainString() + " USD");
                intent.putExtra("wallet_id", walletData.getId());
                intent.putExtra("wallet_type", walletData.getType());
                intent.putExtra("subject", subject);
                intent.putExtra("description", description);
                intent.putExtra("receiver_external_address", receiverExternalAddress);
                context.startActivity(intent);
            }
        });
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
                // Two known status messages are handled explicitly, and the self-transfer one is
                // reworded; otherwise the status message is shown, falling back to the plain
                // message. An exception such as a null status message is caught, and then no
                // dialog appears at all.
                loadingDialog.dismiss();
                try {
                    if (result.getStatusMsg().equals("Insufficient balance.")) {
                        displayCustomMessageDialog("Insufficient balance.", context);

                    } else if (result.getStatusMsg().equals("Sender address cannot be receiver address.")) {
                        displayCustomMessageDialog("Cannot send to yourself.", context);

                    } else if (!result.getStatusMsg().isEmpty()) {
                        displayCustomMessageDialog(result.getStatusMsg(), context);

                    } else if (!result.getMessage().isEmpty()) {
                        displayCustomMessageDialog(result.getMessage(), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
                // The internal path only dismisses the loading dialog on a connection error,
                // whereas the external path also shows the status message.
                loadingDialog.dismiss();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void verifyExternalTransfer(String cryptoAmount, Wallet walletData,String receiverAddress, String receiverNumber, String subject,
                                       String description, String receiverExternalAddress, Context context, LoadingDialog loadingDialog)
    {
        // Follows the same steps as verifyInternalTransfer, with the same base-unit conversion and
        // amount format, but calls calculateMinerFee, so the confirmation screen also gets fee and
        // company-address details.
        loadingDialog.show();

        BigDecimal unitConversionDB = new BigDecimal(cryptoAmount).multiply(new BigDecimal(walletData.getUnitChange()));

        BigDecimal amountInBigDecimal =unitConversionDB;

        // Call the Cryptocurrency backend (miner fee)
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("command", "calculateMinerFee");
        jsonObject.addProperty("partnerSite", "xun");

        JsonObject paramsObject = new JsonObject();
        paramsObject.addProperty("senderAddress", XunApplication.getInstance().getCryptoPrivateAddress());

        paramsObject.addProperty("receiverAddress", receiverAddress);
        if (walletData.getType().equals("bitcoin"))
            paramsObject.addProperty("amount", amountInBigDecimal.toBigIntegerExact());
        else
            paramsObject.addProperty("amount", amountInBigDecimal.stripTrailingZeros().toPlainString());

        paramsObject.addProperty("walletType", walletData.getType());

        jsonObject.add("params", paramsObject);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://wallet.example/forwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                String coinTxFee = "";
                String coinHexadecimalFees = "";
                String coinCompanyAddress = "";
                String coinContract = "";
                String coinNonce = "";
                double txAmount = 0;
                String transactionFee = "";
                String nonce = "";
                String contract = "";
                String amountInHexaDecimal = "";
                String companyAddress = "";

                try {
                    Map<String, Object> data = result.getData();

                    // JSONObject is built from the response map, and its "data" entry is read as a
                    // string and parsed again into its own object.
                    JSONObject _jsonObject = new JSONObject(result.getData());
                    JSONObject dataObject = new JSONObject(_jsonObject.getString("data"));

                    // org.json's get throws for a missing key, so a response without contract,
                    // nonce, hexadecimalAmount, amount or companyAddress falls into the catch
                    // below and no screen opens; only txFee is optional, through has(). The null
                    // checks do not cover missing keys.
                    if (dataObject.get("contract") != null) {
                        contract = dataObject.get("contract").toString();
                    }

                    if (dataObject.get("nonce") != null) {
                        nonce = dataObject.get("nonce").toString();
                    }

                    if (dataObject.get("hexadecimalAmount") != null) {
                        amountInHexaDecimal = dataObject.get("hexadecimalAmount").toString();
                    }

                    if (dataObject.has("txFee")) {
                        if (dataObject.get("txFee") != null) {
                            transactionFee = dataObject.get("txFee").toString();
                        }
                    }

                    if (dataObject.get("amount") != null) {
                        // The backend's amount is parsed as a double and passed on as the double
                        // extra "txAmount", separate from the user's typed crypto_amount string.
                        txAmount = Double.parseDouble(dataObject.get("amount").toString());
                    }

                    if (dataObject.get("companyAddress") != null) {
                        companyAddress = dataObject.get("companyAddress").toString();
                    }

                    // The miner-fee block is read from a second parse of the same data and only
                    // when a minerFees key exists; its five fields fill the coin* extras, which
                    // otherwise stay empty strings.
                    JSONObject httpResponseJsonObject = new JSONObject(data.get("data").toString());
                    if (httpResponseJsonObject.has("minerFees")) {
                        JSONObject minerFeesJsonObject = new JSONObject(httpResponseJsonObject.get("minerFees").toString());
                        if (dataObject.get("minerFees") != null) {
                            if (minerFeesJsonObject.get("txFee") != null) {
                                coinTxFee = minerFeesJsonObject.get("txFee").toString();
                            }

                            if (minerFeesJsonObject.get("hexadecimalFees") != null) {
                                coinHexadecimalFees = minerFeesJsonObject.get("hexadecimalFees").toString();
                            }

                            if (minerFeesJsonObject.get("companyAddress") != null) {
                                coinCompanyAddress = minerFeesJsonObject.get("companyAddress").toString();
                            }

                            if (minerFeesJsonObject.get("contract") != null) {
                                coinContract = minerFeesJsonObject.get("contract").toString();
                            }

                            if (minerFeesJsonObject.get("nonce") != null) {
                                coinNonce = minerFeesJsonObject.get("nonce").toString();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure closes the loading dialog and returns silently; the user
                    // sees no message for a malformed fee response.
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    return;
                }

                // Here the values come from org.json, whose toString returns string values without
                // quotes, unlike the Gson path in verifyInternalTransfer.
                Intent intent = new Intent(context, ScanCodeConfirmationActivity.class);
                intent.putExtra("address_type", "external");
                intent.putExtra("receiver_number", receiverNumber);
                intent.putExtra("receiver_address", receiverAddress);
                intent.putExtra("nonce", nonce);
                intent.putExtra("contract", contract);
                intent.putExtra("hexadecimal_amount", amountInHexaDecimal);

                intent.putExtra("coinNonce", coinNonce);
                intent.putExtra("coinContract", coinContract);
                intent.putExtra("coinHexadecimalFees", coinHexadecimalFees);
                intent.putExtra("coinCompanyAddress", coinCompanyAddress);
                intent.putExtra("crypto_amount", cryptoAmount.concat(" ").concat(walletData.getShortName()));
                intent.putExtra("coinTxFee", coinTxFee);

                Double walletValueCurrency = Double.parseDouble(walletData.getPhysicalValueCurrency().split(":")[1].toString().replace("}","").replace("\"",""));
                BigDecimal currencyAmount = new BigDecimal(0);
                try {
                    currencyAmount = BigDecimal.valueOf(Double.parseDouble(cryptoAmount)).multiply(BigDecimal.valueOf(walletValueCurrency)).setScale(2, RoundingMode.DOWN);
                } catch (NumberFormatException e) {
                }
                intent.putExtra("currency_amount", currencyAmount.toPlainString() + " USD");

                intent.putExtra("wallet_type", walletData.getType());
                intent.putExtra("transaction_fee", transactionFee);
                intent.putExtra("txAmount", txAmount);

                intent.putExtra("wallet_id", walletData.getId());
                intent.putExtra("subject", subject);
                intent.putExtra("description", description);
                intent.putExtra("receiver_external_address", receiverExternalAddress);
                context.startActivity(intent);
                // The loading dialog is closed only after the activity has started; the internal
                // path closes it first, before parsing.
                loadingDialog.dismiss();
            }
        });
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
                loadingDialog.dismiss();

                try {
                    // Every status message, whether listed here or not, is shown unchanged; the
                    // plain message is used only when the status message is empty.
                    if (result.getStatusMsg().equals("Insufficient balance for miner fee.")) {
                        displayCustomMessageDialog(result.getStatusMsg(),context);

                    } else if (result.getStatusMsg().equals("Insufficient balance.")) {
                        displayCustomMessageDialog(result.getStatusMsg(),context);

                    } else if (result.getStatusMsg().equals("Invalid receiver address.") || result.getStatusMsg().equals("Error return from bitcoin node")) {
                        displayCustomMessageDialog(result.getStatusMsg(),context);
                    } else if (!result.getStatusMsg().isEmpty()) {
                        displayCustomMessageDialog(result.getStatusMsg(),context);
                    } else if (!result.getMessage().isEmpty()) {
                        displayCustomMessageDialog(result.getMessage(),context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
                loadingDialog.dismiss();

                // Shows the status message of the failed connection, which may be empty.
                displayCustomMessageDialog(result.getStatusMsg(),context);
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void displayCustomMessageDialog(String message, Context context){
        // The message goes into the dialog title, not the body; the dialog cannot be cancelled, so
        // only the OK button closes it, and the context must be able to host a dialog.
        AlertDialog.Builder messageDialog = new  AlertDialog.Builder(context);
        messageDialog.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> dialog.dismiss());
        messageDialog.create().show();
    }
    //endregion

    public static Wallet getWalletData(String walletId, String walletType, String shortName) {
        // Chooses the lookup in priority order. If all three arguments are empty, it reads the
        // Wallet stored as JSON under "myWalletData" in the "xunPreferences" preferences.
        // Otherwise a non-empty id wins, then the type (exact case), then the short name.
        Log.d(TAG, "getWalletData: walletId->" + walletId);
        Log.d(TAG, "getWalletData: walletType->" + walletType);
        Log.d(TAG, "getWalletData: shortName->" + shortName);
        Wallet walletData = null;
        ArrayList<String> columns = new ArrayList<String>() {{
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
            add("subject");
            add("description");
            add("created_date");
            add("amount");
        }};

        WalletDBHelper walletDBHelper = new WalletDBHelper(XunApplication.getInstance().getApplicationContext());

        // Null arguments throw here, because isEmpty is called on each of the three arguments.
        if (walletId.isEmpty() && walletType.isEmpty() && shortName.isEmpty()) {
            SharedPreferences mPrefs = XunApplication.getInstance().getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = mPrefs.getString("myWalletData", "");
            // With no stored preference, the empty default makes Gson return null, and the
            // fallback below then applies.
            walletData = gson.fromJson(json, Wallet.class);
        } else if (!TextUtils.isEmpty(walletId)) {
            // A database lookup with no match throws from get(0); the fallback below only covers a
            // null result, which can only come from the preferences branch.
            walletData = walletDBHelper.selectWalletTable(columns, "id = " + DatabaseUtils.sqlEscapeString(walletId), "", "", "").get(0);
        } else if (!TextUtils.isEmpty(walletType)) {
            walletData = walletDBHelper.selectWalletTable(columns, "type = " + DatabaseUtils.sqlEscapeString(walletType), "", "", "").get(0);
        } else if (!TextUtils.isEmpty(shortName)) {
            walletData = walletDBHelper.selectWalletTable(columns, "short_name = " + DatabaseUtils.sqlEscapeString(shortName), "", "", "").get(0);
        }
        if(walletData == null){
            // The last resort is the wallet row whose type is exactly 'theNuxCoin'; this throws as
            // well if that row is missing.
            walletData = walletDBHelper.selectWalletTable(columns, "type = 'theNuxCoin'" , "", "", "").get(0);
        }
        return walletData;
    }

    /**
     * Sends the currency list to the app backend. For each coin in the reply it stores the live
     * price, downloads a new icon when the icon's md5 changed, and then broadcasts
     * "updateWalletInfo" so screens refresh.
     */
    public static void callXunAPIGetCryptoLivePrice(List<String> currencyList, Context context) {
        // Call the Xun backend
        String path = "/xun/app/crypto/live_price";

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", XunApplication.getInstance().getUsername() + "@" + BuildConfig.host);

        JsonArray jsonArray = new JsonArray();
        for (String currency : currencyList)
        {
            jsonArray.add(currency);
        }
        jsonObject.add("currency_list",jsonArray);
        Gson gson = new Gson();

        CurlWebService curlWebService = new CurlWebService(XunApplication.getInstance().getApplicationContext());
        curlWebService.setUrl(path);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Map<String, Object> data = result.getData();
                // The reply's "data" must be a map from coin name to a per-coin object; anything
                // else throws ClassCastException inside the listener.
                HashMap<String, Object> cryptoHashMap = (HashMap<String, Object>)  data.get("data");
                ArrayList<String> arrCoinName = new ArrayList<>(cryptoHashMap.keySet());

                for (String coinName : arrCoinName)
                {
                    // Stores the whole per-coin value, rendered as text, in live_price, limited to
                    // rows of this coin type and the current account; each value is escaped before
                    // it is concatenated into the SQL.
                    String strQuery =   "UPDATE wallet SET live_price = " + DatabaseUtils.sqlEscapeString(String.valueOf(cryptoHashMap.get(coinName)))
                            + " WHERE LOWER(type) = " + DatabaseUtils.sqlEscapeString(coinName) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(XunApplication.getInstance().getAccountID()));

                    DatabaseHelper.freeStyleQuery(strQuery);

                    try
                    {
                        // The per-coin steps sit in one try, so a coin whose data cannot be
                        // parsed, or that has no wallet row (get(0) throws), is skipped and the
                        // loop moves on.
                        JSONObject cryptoData = new JSONObject(cryptoHashMap.get(coinName).toString());
                        ArrayList<String> columns = new ArrayList<String>() {{
                            add("id");
                            add("type");
                            add("short_name");
                            add("image_md5");
                        }};

                        WalletDBHelper walletDBHelper = new WalletDBHelper(XunApplication.getInstance().getApplicationContext());
                        Wallet wallet = walletDBHelper.selectWalletTable(columns,"lower(type) = " + DatabaseUtils.sqlEscapeString(coinName.toLowerCase()), "", "", "").get(0);

                        // The download is skipped only when a stored md5 exists and equals the
                        // server's image_md5; an empty stored md5 always triggers a download.
                        if (!TextUtils.isEmpty(wallet.getImageMd5()))
                        {
                            if (cryptoData.get("image_md5").toString().equals(wallet.getImageMd5()))
                            {
                                continue;
                            }
                        }
                        Log.d("Walletutils", "image not found, downloading");

                        // Each icon gets its own AsyncTask started with execute(), which uses the
                        // platform's default serial executor, so downloads run one after another,
                        // off the listener's thread.
                        new AsyncTask<String, String, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Boolean doInBackground(String... f_url) {
                                int count;

                                try {
                                    // Reads the whole image from the per-coin "image" URL into
                                    // memory, 1024 bytes at a time.
                                    URL url = new URL(cryptoData.get("image").toString());
                                    InputStream input = new BufferedInputStream(url.openStream());
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    byte[] data = new byte[1024];

                                    try {
                                        while ((count = input.read(data)) != -1) {
                                            output.write(data, 0, count);
                                        }
                                    } finally {
                                        output.close();
                                        input.close();
                                    }

                                    byte[] result = output.toByteArray();

                                    Log.d("walletutils", "output path = " + XunApplication.getInstance().getFilesDir().getPath().concat("/").concat(wallet.getShortName().toLowerCase()).concat(".png"));
                                    // The same bytes are written twice, once named after the
                                    // lowercased short name (the name getWalletImageDrawable
                                    // reads) and once after the lowercased type.
                                    FileOutputStream fos = new FileOutputStream(XunApplication.getInstance().getFilesDir().getPath().concat("/").concat(wallet.getShortName().toLowerCase()).concat(".png"));
                                    try {
                                        fos.write(result);
                                    } finally {
                                        fos.close();
                                    }

                                    fos = new FileOutputStream(XunApplication.getInstance().getFilesDir().getPath().concat("/").concat(wallet.getType().toLowerCase()).concat(".png"));
                                    try {
                                        fos.write(result);
                                    } finally {
                                        fos.close();
                                    }

                                    // The new md5 is saved only after both files are written; if
                                    // anything fails the task returns false and the old md5 stays,
                                    // so the next refresh tries again.
                                    Wallet w = new Wallet();
                                    w.setImageMd5(cryptoData.get("image_md5").toString());

                                    walletDBHelper.updateWalletImageMd5(w, "id = ? and accountID = ?", new String[]{wallet.getId(),XunApplication.getInstance().getAccountID()});

                                    return true;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                            }
                        }.execute();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                //update UI after short delay
                new Handler().postDelayed(new Runnable() {
                    // The broadcast fires 1000 ms after the loop queues its downloads, not when
                    // they finish, so a slow icon can arrive after the refresh; new Handler()
                    // needs a Looper on the listener's thread.
                    public void run() {
                        Intent i = new Intent();
                        i.setAction("updateWalletInfo");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                }, 1000);
            }
        });
        // Connection and task errors are ignored: no live price is written and no broadcast is
        // sent.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static Boolean promptWalletBlocking(Context context, ViewPager viewPager, boolean isScanner, boolean isDiscover, boolean isTrading, boolean finishActivity) {
        // Convenience overload: not a payment gateway, dialogs instead of callbacks, and no
        // callback object.
        return promptWalletBlocking(context, viewPager, isScanner, isDiscover, isTrading, finishActivity, false, false, null);
    }

    public static Boolean promptWalletBlocking(Context context, ViewPager viewPager, boolean isScanner, boolean isDiscover, boolean isTrading, boolean finishActivity, boolean isPaymentGatway, boolean isUseCallback, WalletUtils.PromptWalletBlockingDialogReturn callback) {
        // Returns false only when the wallet has an address and key, is verified, is backed up,
        // and needs no upline prompt (upline added or finishActivity false). Every other path
        // returns true, meaning the caller should stop, whether or not a dialog or callback was
        // triggered.
        Log.d(TAG, "promptWalletBlocking: called");
        XunApplication xunApplication = XunApplication.getInstance();
        if (!TextUtils.isEmpty(xunApplication.getCryptoPrivateAddress())
                && !TextUtils.isEmpty(xunApplication.getCryptoPrivateKey())
                && xunApplication.getWalletVerified() == true && xunApplication.getHasPrivateKeyBackup() == true) {
            if (xunApplication.getisUplineAdded() == false && finishActivity == true) {
                if(!isUseCallback) {
                    // Asks the user to scan for an upline. Scan now opens the scanner activity
                    // when there is no ViewPager; otherwise it moves to page 1 for the scanner, or
                    // to page 2 with currentTabPosition reset to 0.
                    AlertDialog messageDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.dialog_msg_get_started)
                            .setMessage(R.string.dialog_msg_please_scan)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_msg_scan_now, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (viewPager == null) {
                                        Intent intent = new Intent(context, ScanCodeScannerActivity.class);
                                        // NEW_TASK lets the scanner start even when the context is
                                        // not an Activity; CLEAR_TOP drops activities above an
                                        // existing scanner.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        if (isScanner) {
                                            viewPager.setCurrentItem(1);
                                        } else {
                                            viewPager.setCurrentItem(2);
                                            XunApplication.getInstance().currentTabPosition = 0;
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // While the dialog is showing, the negative button is disabled for five
                    // seconds with a live countdown, then becomes an enabled Skip button.
                    messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        private static final int AUTO_DISMISS_MILLIS = 5000;

                        @Override
                        public void onShow(final DialogInterface dialog) {
                            final Button defaultButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                            final CharSequence negativeButtonText = context.getString(R.string.dialog_msg_sec);

                            new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    defaultButton.setTextColor(context.getResources().getColor(R.color.xun_grey_2));
                                    // The label rounds the remaining time up: 4999 ms gives 4 + 1
                                    // = 5, and 950 ms gives 0 + 1 = 1, so it counts 5 down to 1.
                                    defaultButton.setText(String.format(Locale.getDefault(), "%d %s", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1, negativeButtonText));
                                    defaultButton.setEnabled(false);
                                }

                                @Override
                                public void onFinish() {
                                    // Enable the button
                                    defaultButton.setText(R.string.dialog_msg_skip);
                                    defaultButton.setEnabled(true);
                                }
                            }.start();
                        }
                    });
                    messageDialog.show();
                }else {
                    // The callback must be non-null whenever isUseCallback is true, or this call
                    // throws NullPointerException.
                    callback.onWalletBlockingToAddUplineReturn();
                }
            } else {
                return false;
            }
        } else {
            AlertDialog.Builder messageDialog = null;
            // An address and key exist but the wallet is not verified or not backed up, so the
            // verify prompt or callback is used.
            if (!TextUtils.isEmpty(xunApplication.getCryptoPrivateAddress())
                    && !TextUtils.isEmpty(xunApplication.getCryptoPrivateKey())) {
                if(!isUseCallback) {
                    if (xunApplication.getHasPrivateKeyBackup() == false || xunApplication.getWalletVerified() == false) {
                        messageDialog = new AlertDialog.Builder(context);
                        if (isPaymentGatway) {
                            messageDialog.setMessage(R.string.dialog_msg_please_verify_wallet_first_payment_gateway);
                        } else {
                            messageDialog.setMessage(isTrading ? R.string.dialog_msg_please_verify_wallet_first_trading : R.string.dialog_msg_please_verify_wallet_first);
                        }
                        messageDialog.setTitle(R.string.app_name)
                                .setCancelable(false)
                                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                                    // From the scanner, OK sets the tab to 1 and finishes the
                                    // hosting activity, so the context must be an Activity;
                                    // elsewhere it moves the ViewPager to page 1, so viewPager
                                    // must be non-null.
                                    if (isScanner) {
                                        XunApplication.getInstance().currentTabPosition = 1;
                                        ((Activity) context).finish();
                                    } else {
                                        viewPager.setCurrentItem(1);
                                    }
                                });
                        messageDialog.create().show();
                    }
                }else {
                    callback.onWalletBlockingToVerifyReturn();
                }
            }else {
                // No address or no key: the create-wallet prompt, with separate wording for
                // payment gateway and trading.
                if(!isUseCallback) {
                    messageDialog = new AlertDialog.Builder(context);
                    if (isPaymentGatway) {
                        messageDialog.setMessage(R.string.dialog_msg_please_create_wallet_first_payment_gateway);
                    } else {
                        messageDialog.setMessage(isTrading ? R.string.dialog_msg_please_create_wallet_first_trading : R.string.dialog_msg_please_create_wallet_first);
                    }
                    messageDialog.setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                                if (isScanner) {
                                    XunApplication.getInstance().currentTabPosition = 1;
                                    ((Activity) context).finish();
                                } else {
                                    viewPager.setCurrentItem(1);
                                }
                            });
                    messageDialog.create().show();
                }else {
                    callback.onWalletBlockingToCreateReturn();
                }
            }
        }

        return true;
    }

    public static Boolean sendGroupChatCommand(Context context, String givenInput, String stringJid) {
        // Returns true as soon as the request is queued; whether the transfer later succeeds is
        // never reported back to the caller.
        Log.d(TAG, "sendGroupChatCommand: message->" + givenInput);

        callGroupChatCommandDetatilsAPI(givenInput, stringJid);
        return true;
    }

    private static void callGroupChatCommandDetatilsAPI(String message, String jid) {
        // The placeholders are replaced with URL-encoded values below. UTF-8 is a charset every
        // Java runtime must support, so the catch is not expected to run.
        String path = "/xun/group_chat/commanddetails/get?stream_jid=##stream_jid##&group_jid=##group_jid##&command_message=##command_message##";
        String streamJid = "";
        // These locals shadow the static fields of the same names; the listener writes the statics
        // explicitly through the WalletUtils prefix.
        String groupJid = "";
        String commandMessage = "";

        try {
            streamJid = URLEncoder.encode(XunApplication.getInstance().getUsername() + "@" + BuildConfig.host, "UTF-8");
            groupJid = URLEncoder.encode(jid, "UTF-8");
            commandMessage = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        path = path.replace("##stream_jid##", streamJid);
        path = path.replace("##group_jid##", groupJid);
        path = path.replace("##command_message##", commandMessage);

        CurlWebService.RequestMethod method = CurlWebService.RequestMethod.GET;

        CurlWebService curlWebService = new CurlWebService(XunApplication.getInstance().getApplicationContext());
        curlWebService.setUrl(path);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {

                Map<String, Object> data = result.getData();
                // The reply must carry a "result" map with crypto_address, crypto_currency and
                // amount; a missing key throws NullPointerException at toString inside the
                // listener.
                Map<String, Object> resultMap = (Map<String, Object>) data.get("result");

                String cryptoAddress = resultMap.get("crypto_address").toString();
                String cryptoCurrency = resultMap.get("crypto_currency").toString();
                String amount = resultMap.get("amount").toString();

                // Stored before validation so that updateCryptoHasString, at the far end of the
                // chain, can report the group and command; walletType has no local copy and sets
                // the static field directly.
                WalletUtils.groupJid = jid;
                WalletUtils.commandMessage = message;
                walletType = cryptoCurrency;

                Log.d(TAG, "onTaskCompleted: crypto_address->" + cryptoAddress);
                Log.d(TAG, "onTaskCompleted: crypto_currency->" + cryptoCurrency);
                Log.d(TAG, "onTaskCompleted: amount->" + amount);

                // Always validated as an external transaction type; the backend's addressType
                // reply decides whether the chain goes on.
                callCryptoAPIValidateAddress(cryptoAddress, "external", cryptoCurrency, amount);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {

            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {

            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static Boolean inputCommandValidation(String input)
    {
        // Valid input looks like "*#send-10": prefix "*#", then segments separated by "##", each
        // made of a letters-only command word, '-', and a number. Anything shorter than five
        // characters is rejected.
        if (input.isEmpty() || input.length() < 5)
        {
            return false;
        }

        String prefix = input.substring(0,2);
        String suffix = input.substring(input.length() - 2);

        Log.d(TAG, "inputCommandValidation: prefix->" + prefix);
        Log.d(TAG, "inputCommandValidation: suffix->" + suffix);

        if (!prefix.equals("*#")) {
            return false;
        }

        // Input ending in "##" is rejected, so "*#send-10##" fails even though its only segment is
        // valid.
        if (suffix.equals("##")) {
            return false;
        }


        // replace removes every "*#", not just the leading one. Example: "*#send-1##pay-2" gives
        // the segments "send-1" and "pay-2", and each must pass.
        String removePrefix = input.replace("*#", "");
        String[] validationArr = removePrefix.split("##");
        for (String validatedWord : validationArr)
        {
            Log.d(TAG, "inputCommandValidation: w->" + validatedWord);

            String[] arrValidation = validatedWord.split("-");
            Log.d(TAG, "inputCommandValidation: length->" + arrValidation.length);

            int i = 0;

            // A segment without '-' fails, as does an empty middle segment such as the one
            // "*#a-1####b-2" produces.
            if (arrValidation.length < 2)
            {
                return false;
            }
            else
            {
                for (String word : arrValidation)
                {
                    Log.d(TAG, "inputCommandValidation: w->" + word);

                    // The position is 1-based: the first piece is checked as a command word, the
                    // second as a number, and any third piece, as in "send-1-2", fails through the
                    // default case.
                    i++;
                    if (!checkForAlphabetNumeric(word, i))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    public static void callCryptoAPIValidateAddress(String address, String transactionType, String walletType, String amount) {
        // Call the Cryptocurrency backend (Validate address)
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, XunApplication.getInstance().getApplicationContext());
        // Validates the address through the crypto backend. Only an internal address with a known
        // unit conversion continues to readyToVerifyInternalTransfer; external addresses and every
        // error end the chain without any notice.
        secondCurlWebService.setCommand("validateAddress");
        secondCurlWebService.setUrl("https://wallet.example/forwarder.php");

        Map<String, Object> params = new HashMap<>();
        params.put("address", address);
        params.put("transactionType", transactionType);
        params.put("walletType", walletType);
        secondCurlWebService.setInputMap(params);

        Log.i("WalletUtils", "dev callCryptoAPIValidateAddress (request) => " + address + ", transactionType => " + transactionType + ", walletType => " + walletType);

        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse result) {

                Log.i("WalletUtils", "dev callCryptoAPIValidateAddress (Status) => " + result.getStatus());
                Log.i("WalletUtils", "dev callCryptoAPIValidateAddress (Code) => " + result.getCode());
                Log.i("WalletUtils", "dev callCryptoAPIValidateAddress (Message) => " + result.getMessage());
                Log.i("WalletUtils", "dev callCryptoAPIValidateAddress (Data) => " + result.getData());

                try {
                    // org.json's get throws if address, addressType or status is missing, and the
                    // catch below then ends the chain.
                    JSONObject addressData = new JSONObject(result.getData());
                    String receiverAddress = addressData.get("address").toString();
                    String addressType = addressData.get("addressType").toString();
                    String receivedAddatus = addressData.get("status").toString();

                    Log.i("WalletUtils", "dev callCryptoAPIValidateAddress get address = " + receiverAddress + ", addressType = " + addressType + ", status = " + receivedAddatus);

                    // Looks up the unit conversion by exact wallet type; an empty result stops the
                    // chain here, just like an external address does.
                    String strUnitChangeDB = getWalletData2(walletType);

                    if (!strUnitChangeDB.isEmpty() && addressType.equals("internal"))
                    {
                        // The sender is the application's own address; the receiver is the address
                        // as the backend returned it, which may differ in form from the one
                        // scanned.
                        readyToVerifyInternalTransfer(walletType, application.getCryptoPrivateAddress(), receiverAddress, amount, strUnitChangeDB);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse result) {

            }

            @Override
            public void onTaskError(SecondCurlResponse result) {

            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void readyToVerifyInternalTransfer(String walletType, String senderAddress, String receiverAddress, String amount, String strUnitChangeDB)
    {

        // Uses the same base-unit conversion and amount format as verifyInternalTransfer; bitcoin
        // amounts must convert to a whole number or toBigIntegerExact throws.
        BigDecimal unitConversionDB = new BigDecimal(amount).multiply(new BigDecimal(strUnitChangeDB));

        BigDecimal amountInBigDecimal =unitConversionDB;

        // Call the Cryptocurrency backend (Internal)
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("command", "verifyInternalTransfer");
        jsonObject.addProperty("partnerSite", "xun");

        JsonObject paramsObject = new JsonObject();
        paramsObject.addProperty("senderAddress", senderAddress);
        paramsObject.addProperty("receiverAddress", receiverAddress);
        if (walletType.equals("bitcoin"))
            paramsObject.addProperty("amount", amountInBigDecimal.toBigIntegerExact());
        else
            paramsObject.addProperty("amount", amountInBigDecimal.stripTrailingZeros().toPlainString());

        paramsObject.addProperty("walletType", walletType);

        jsonObject.add("params", paramsObject);

        Gson gson = new Gson();
        // The bundle carries the receiver address into the success listener, which passes it on to
        // the token and signing steps.
        Bundle bundle = new Bundle();
        bundle.putString("senderAddress",senderAddress);
        bundle.putString("receiverAddress",receiverAddress);
        bundle.putString("walletType",walletType);
        Log.i("WalletUtils", "dev callCryptoAPIValidateAddress readyToVerifyInternalTransfer json = " + jsonObject.toString());
        callWebServiceCryptoVerifyInternalTransfer("https://wallet.example/forwarder.php", CryptoCurlWebService.RequestMethod.POST, gson.toJson(jsonObject), bundle);
    }

    private static void callWebServiceCryptoVerifyInternalTransfer(String url, CryptoCurlWebService.RequestMethod method, String JsonInput, Bundle serviceCallBundle) {
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl(url);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput(JsonInput);
        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Map<String, Object> data = result.getData();
                // Here the reply's data is cast to a Map instead of being parsed, so contract and
                // nonce come through Object.toString without JSON quotes; a missing key throws
                // NullPointerException.
                Map<String, Object> dataObject = (Map<String, Object>) data.get("data");

                String contract = dataObject.get("contract").toString();
                String nonce = dataObject.get("nonce").toString();
                String amountInHexaDecimal = dataObject.get("hexadecimalAmount").toString().replace("\"", "");

                Log.i("WalletUtils", "callWebServiceCryptoVerifyInternalTransfer amountInHexaDecimal = " + amountInHexaDecimal);
                Log.i("WalletUtils", "callWebServiceCryptoVerifyInternalTransfer contract =>" + contract + "  nonce => " + nonce);

                String receiverInternalAddress = "";
                String transactionType = "";

                // A missing receiver address becomes an empty string, which then gets padded to 64
                // zeros in the call data.
                if (serviceCallBundle.getString("receiverAddress") != null)
                    receiverInternalAddress = serviceCallBundle.getString("receiverAddress");
                Log.d(TAG, "onTaskCompleted: recieveinternaladdress->" + receiverInternalAddress);
                transactionType = "Internal";
                callXunGetTransToken(contract, receiverInternalAddress,transactionType, amountInHexaDecimal, nonce);
            }
        });
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
            }
        });
        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String getWalletData2(String walletType) {
        ArrayList<String> columns = new ArrayList<String>() {{
            add("balance");
            add("short_name");
            add("value_currency");
            add("unit_conversion");
            add("name");
            add("type");
            add("fee_type");
            add("miner_fee");
        }};

        WalletDBHelper walletDBHelper = new WalletDBHelper(XunApplication.getInstance().getApplicationContext());
        ArrayList<Wallet> arrayListWallets = new ArrayList<>();
        // Limited to one row of the exact type; an empty string signals that the wallet is
        // unknown.
        arrayListWallets.addAll(walletDBHelper.selectWalletTable(columns,"type = " + DatabaseUtils.sqlEscapeString(walletType),null,null,"1"));

        //Only 1 database value received
        if (!arrayListWallets.isEmpty())
        {
            Wallet walletData = arrayListWallets.get(0);
            return walletData.getUnitChange();
        }
        return "";
    }

    private static void callXunGetTransToken(final String contract, final String receiverInternalAddress, final String transactionType, final String amountInHexaDecimal, final String nonce) {
        // Call the Xun backend
        String path = "/xun/app/crypto/transaction/v2";

        JsonObject jsonObject = new JsonObject();
        // Asks the app backend for a transaction token for this user's address; only when one
        // arrives are the raw transaction signed and sent.
        jsonObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObject.addProperty("internal_address", application.getCryptoPrivateAddress());

        Gson gson = new Gson();

        CurlWebService curlWebService = new CurlWebService(XunApplication.getInstance().getApplicationContext());
        curlWebService.setUrl(path);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(TAG, "/xun/app/crypto/transaction/v2 (Status) => " + result.getStatus());
                Log.d(TAG, "/xun/app/crypto/transaction/v2 (Code) => " + result.getCode());
                Log.d(TAG, "/xun/app/crypto/transaction/v2 (Message) => " + result.getMessage());
                Log.d(TAG, "/xun/app/crypto/transaction/v2 (Data) => " + result.getData());

                Map<String, Object> data = result.getData();
                // A reply without transaction_token throws NullPointerException here, and nothing
                // is signed.
                String transactionToken = data.get("transaction_token").toString();

                Log.i(TAG, "TransactionToken get from Xun site = " + transactionToken);

                String encryptInternalAddress = receiverInternalAddress;
                String encryptContract = contract;
                String encryptAmountInHexaDecimal = amountInHexaDecimal;
                String encryptNonce = nonce;

                // Quotes are stripped because these values can arrive as JSON text; the address
                // and the contract must be bare hex to be used in call data and as the target.
                if (encryptContract.contains("\"")) {
                    encryptContract = encryptContract.replace("\"", "");
                }

                if (encryptInternalAddress.contains("\"")) {
                    encryptInternalAddress = encryptInternalAddress.replace("\"", "");
                }
                // The 0x prefix must be removed before encryptRawTransaction pads the address to
                // 64 hex digits, or the 'x' would end up inside the call data.
                if (Utils.containsHexPrefix(encryptInternalAddress)) {
                    encryptInternalAddress = Utils.cleanHexPrefix(encryptInternalAddress);
                }

                // Only the "Internal" type is signed and sent; for any other value the fetched
                // token goes unused.
                if(transactionType.equals("Internal")){
                    Log.d(TAG, "onTaskCompleted: ->" + encryptInternalAddress + " & " + encryptAmountInHexaDecimal + " & " + encryptNonce + " & " + encryptContract);
                    String signedRawTransactionHex = encryptRawTransaction(encryptInternalAddress, encryptAmountInHexaDecimal, encryptNonce, encryptContract, "");
                    Log.i(TAG, "Internal signedRawTransactionHex = " + signedRawTransactionHex);
                    sendInternalTransfer(signedRawTransactionHex, transactionToken, encryptInternalAddress);
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Call the Cryptocurrency wallet network to send the internal transfer
    private static void sendInternalTransfer( final String rawTransactionHex, String transactionToken, String receiverAddress) {

        // Submits the signed raw transaction together with the token. On success it reports the
        // returned transaction hash to the app backend, then sends the signed raw hex, not that
        // hash, as the transaction_hash of the group-chat update.
        SecondCurlWebService secondCurlWebService = new SecondCurlWebService(application, XunApplication.getInstance().getApplicationContext());
        String command = "internalTransfer";
        secondCurlWebService.setCommand(command);
        String url = "https://wallet.example/forwarder.php";
        secondCurlWebService.setUrl(url);
        Map<String, Object> params = new HashMap<>();
        params.put("signedTransactionData", rawTransactionHex);
        params.put("transactionToken", transactionToken);

        secondCurlWebService.setInputMap(params);

        Log.i(TAG, "sendInternalTransfer setInputMap data = " + params);
        secondCurlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse result) {
                try {
                    JSONObject _jsonObject = new JSONObject(result.getData());
                    Log.d(TAG, "onTaskCompleted: sendInternalTransfer done");
                    // A reply without transactionHash throws into the catch, and neither report is
                    // sent.
                    String transactionHash = _jsonObject.getString("transactionHash");
                    String senderAddress = application.getCryptoPrivateAddress();
                    String recipientAddress = receiverAddress;

                    // Reported as a plain transfer: empty batch id, escrow false, and no escrow
                    // contract address.
                    updateTransactionHashAndBatchId(transactionHash, "", senderAddress, recipientAddress, false, "");
                    // update the crypto hash
                    updateCryptoHasString(rawTransactionHex);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse result) {

            }

            @Override
            public void onConnectionError(SecondCurlResponse result) {

            }
        });
        secondCurlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String encryptRawTransaction(String encryptInternalAddress, String encryptAmountInHexaDecimal, String encryptNonce, String encryptContract, String typeEscrow) {
        Log.d(TAG, "encryptInternalAddress = " + encryptInternalAddress);
        Log.d(TAG, "encryptAmountInHexaDecimal = " + encryptAmountInHexaDecimal);
        Log.d(TAG, "encryptNonce = " + encryptNonce);
        Log.d(TAG, "encryptContract = " + encryptContract);
        Log.d(TAG, "type = " + typeEscrow);

        String data = null;
        String encryptSignedData = null;

        // Call data: function selector followed by both arguments padded to 64 hex digits
        switch (typeEscrow) {
            case  "approve":
                // StringUtils.leftPad leaves a value that is already 64 characters or longer
                // unchanged, so an oversized value would shift the layout.
                encryptInternalAddress = StringUtils.leftPad(encryptInternalAddress, 64, "0");
                encryptAmountInHexaDecimal = StringUtils.leftPad(encryptAmountInHexaDecimal, 64, "0");

                data = "0x095ea7b3" + encryptInternalAddress + encryptAmountInHexaDecimal;

                Log.d(TAG, "approve data string = " + data);
                break;
            case  "escrow":
                data = "";
                break;
            default:
                Log.d(TAG, "encryptRawTransaction: default");
                encryptInternalAddress = StringUtils.leftPad(encryptInternalAddress, 64, "0");
                encryptAmountInHexaDecimal = StringUtils.leftPad(encryptAmountInHexaDecimal, 64, "0");

                data = "0x90b98a11" + encryptInternalAddress + encryptAmountInHexaDecimal;
                break;
        }

        Log.d(TAG, "big integer = " + gasLimit);

        Log.d(TAG, "encryptRawTransaction: " + encryptNonce + " & " + gasPrice + " & false & " + gasLimit + " & " + encryptContract + " & " + BigInteger.ZERO  + " & " + data);
        // The nonce is parsed as a decimal BigInteger outside the try, so a hex or quoted nonce
        // throws NumberFormatException to the caller; the transfer value is zero, because the
        // amount travels in the call data.
        RawTransaction rawTransaction = RawTransaction.createTransaction(
                new BigInteger(encryptNonce), gasPrice, gasLimit, encryptContract, BigInteger.ZERO, data);

        Log.d(TAG, "encryptRawTransaction: chainId->" + chainId);

        try {
            // This call also reloads dbprivateKey, so it must run before the else branch reads
            // that field.
            if (compareSharedPredPrivateKeywithDB(application.getCryptoPrivateKey()))
            {
                encryptSignedData = TransactionEncryption.signTransaction(rawTransaction, chainId, Utils.removeHexStringFormat(application.getCryptoPrivateKey()));
                Log.d(TAG, "signed with crypto private key");
            }
            else {
                encryptSignedData = TransactionEncryption.signTransaction(rawTransaction, chainId, Utils.removeHexStringFormat(dbprivateKey));
                Log.d(TAG, "signed with db private key");
            }
        } catch (Exception e) {
            // A signing failure is only printed, and the method then returns null as the signed
            // data.
            e.printStackTrace();
        }

        Log.d(TAG, "type = " + typeEscrow + "encrypted raw transaction hash = " + encryptSignedData);

        return encryptSignedData;
    }

    private static boolean compareSharedPredPrivateKeywithDB(String cryptoPrivateKey) {
        // True when the stored key equals the application's key, or when the stored key is empty;
        // the application's key is therefore used unless the stored key is non-empty and
        // different.
        dbprivateKey = WalletSharedPrefUtil.loadPrivateKeyFromDB(XunApplication.getInstance().getApplicationContext(), application);
        boolean blnHas = dbprivateKey.equals(cryptoPrivateKey) || dbprivateKey.equals("") ? true : false;
        return blnHas;
    }

    private static void updateTransactionHashAndBatchId(String transactionHash, String batchId, String senderAddress, String recipientAddress, boolean isEscProcessed, String escCompanyAddress) {
        // Call Xun backend
        String path = "/xun/app/crypto/wallet/transaction/update";

        // Reports the transaction to the app backend; the reply is only logged, and errors are
        // ignored.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        jsonObject.addProperty("sender_address", senderAddress);
        jsonObject.addProperty("recipient_address", recipientAddress);
        jsonObject.addProperty("transaction_hash", transactionHash);
        jsonObject.addProperty("escrow", isEscProcessed);
        jsonObject.addProperty("batch_id", batchId);
        jsonObject.addProperty("escrow_contract_address", escCompanyAddress);

        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(path);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(TAG, "onTaskCompleted: done");
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void updateCryptoHasString(String rawTransactionHex) {
        // Call the Xun backend
        String path = "/xun/group_chat/cryptohash/update";

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        // Reads the static group jid, command message and wallet type last set by
        // callGroupChatCommandDetatilsAPI; before any command completes they are empty strings.
        jsonObject.addProperty("group_jid", groupJid);
        jsonObject.addProperty("command_message", commandMessage);
        jsonObject.addProperty("transaction_hash", rawTransactionHex);
        jsonObject.addProperty("wallet_type", walletType);
        jsonObject.addProperty("address", application.getCryptoPrivateAddress());

        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(path);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(TAG, "updateCryptoHasString done");
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {

            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {


            @Override
            public void onTaskError(CurlResponse result) {

            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Boolean checkForAlphabetNumeric(String word, int type)
    {
        //1: Letters only, must be a known command
        //2: Number only

        Log.d(TAG, "checkForAlphabetNumeric: type->" + type);
        Log.d(TAG, "checkForAlphabetNumeric: word->" + word);
        // An empty piece fails every position, so "send-" and "-10" are both rejected.
        if (word.isEmpty())
        {
            return false;
        }

        switch (type)
        {
            case 1:
                //Validate word
                if (word.matches("[A-Za-z]+"))
                {
                    // Letters alone are not enough: the word must exactly equal, case included,
                    // one entry of Constants.SEND_COMMAND_VALIDATION.
                    for (String w : Constants.SEND_COMMAND_VALIDATION)
                    {
                        if (w.equals(word))
                            return true;
                    }
                    return false;
                }
                else
                {
                    return false;
                }
            case 2:
                // Accepts digits with at most one dot anywhere, for example "10", "1.5", ".5" and
                // "5.", and also a lone "."; signs and exponents fail.
                return word.matches("[0-9]*\\.?[0-9]*");
            default:
                return false;
        }
    }

    public static void callTheNuxAPIGetBusinessList(Context context, String streamJid, String businessName, Dialog progressDialog, WalletUtilsCallback walletUtilsCallback) {

        // Unlike callGroupChatCommandDetatilsAPI, the values are concatenated without URLEncoder,
        // so callers must pass text that is already safe inside a query string.
        String strURL = "/xun/app/crypto/business/search?stream_jid=" + streamJid + "&business_name=" + businessName;

        CurlWebService.RequestMethod method = CurlWebService.RequestMethod.GET;

        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(strURL);
        curlWebService.setRequestMethod(method);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                // Success, task error and connection error all reach the same callback with the
                // raw response, and no dialog is touched here.
                walletUtilsCallback.onAPICallbackListener(result);
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {

            @Override
            public void onTaskError(CurlResponse result) {
                walletUtilsCallback.onAPICallbackListener(result);
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {

            @Override
            public void onConnectionError(CurlResponse result) {
                walletUtilsCallback.onAPICallbackListener(result);
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
