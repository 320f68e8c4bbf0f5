/*
 * Routes a scanned code's text to the matching wallet action, then hands off to another screen or
 * a dialog. onCreate passes the code to handleResulr. When a wallet exists for the code's type, it
 * treats the code as a payment code. Otherwise it treats the code as a link: links on the app's
 * domain with a ref or qr parameter are handled in the app, other links that can be opened are
 * opened externally, and anything else gets a dialog. verifyInternalAddress asks a remote service
 * whether the receiver is internal or external, and internal receivers and referral refs go
 * through addUpline, which registers the referrer and returns the receiver's internal address and
 * username. The wallet, receiver and amount fields are shared state: handleResulr sets them and
 * the asynchronous callbacks read them.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.fragment.ScanCodeScannerFragment;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.WalletUtils;

import org.json.JSONObject;

public class QRRedirectActivity extends AppCompatActivity {
    private String tag = getClass().getSimpleName();
    private Navigation2Activity parentActivity;
    private XunApplication application;
    /**
     * These are set from the scanned code in handleResulr, and the callbacks may overwrite them.
     * addUpline replaces receiver_address with the server's internal address, while
     * receiver_external_address keeps the scanned one. receiver_number is assigned only in
     * addUpline, so it is still null when the external transfer starts from verifyInternalAddress.
     */
    private String wallet_id, address_type, wallet_type, receiver_address, receiver_external_address, amount, description, subject, receiver_number;
    private WalletUtils walletUtils = new WalletUtils();
    /**
     * Only addUpline passes this dialog to verifyTranferProcess; the external path in
     * verifyInternalAddress passes null instead.
     */
    private LoadingDialog loadingDialog;

    /**
     * The activity sets no layout of its own and shows only toasts and dialogs. A toast appears on
     * every start, and then the code is routed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (XunApplication) getApplication();
        application.getWalletInfo();
        loadingDialog = new LoadingDialog(QRRedirectActivity.this);

        Toast.makeText(QRRedirectActivity.this,"QRRedirectActivity IN",Toast.LENGTH_LONG).show();

        // The scanned code comes as the "QrCode" extra, the name the app's scanner returns it by.
        handleResulr(getIntent().getStringExtra("QrCode"));
    }

    /**
     * An empty code does nothing and leaves the activity open. Every network step started from
     * here runs asynchronously, so this method returns before any redirect happens.
     */
    private void handleResulr(String QRCode) {
        Log.i("tag", "QRCode send1 = " + QRCode + " find here");
        Boolean isScanAnotherUserWalletCreated = false;

        if(!QRCode.isEmpty()) {

            // Index 0 is the wallet type and index 1 the address, used as both the internal and
            // the external receiver. Index 2 is the amount. Index 3 is read with Boolean.valueOf,
            // so only "true" in any letter case counts as true, and null or any other text counts
            // as false.
            String[] analyticCustQRcode = WalletUtils.analyseScannedQRCode(QRCode);
            wallet_type = analyticCustQRcode[0];
            receiver_address = analyticCustQRcode[1];
            receiver_external_address = analyticCustQRcode[1];
            amount = analyticCustQRcode[2];
            isScanAnotherUserWalletCreated = Boolean.valueOf(analyticCustQRcode[3]);

            SharedPreferences sp = getSharedPreferences("xunPreferences", MODE_PRIVATE);
            // A wallet id of length zero means the user holds no wallet of the scanned type, so
            // the code goes down the link path below.
            wallet_id = WalletUtils.getWalletId(getApplicationContext(), wallet_type);

            if (wallet_id.length() > 0) {
                String privateKey = sp.getString("cryptoPrivateKey", "");
                String address = application.getCryptoPrivateAddress();
                // Sending needs both the stored private key and the application's address. If
                // either one is empty, the user is asked to register or restore, and nothing else
                // runs.
                if (privateKey.equals("") || address.equals("")) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(QRRedirectActivity.this);
                    builder1.setMessage("Please register or restore your wallet in order to send coins");

                    builder1.setPositiveButton(R.string.all_dialog_OK,
                            (dialog, id) -> {
                                //set alert listners to OK
                                dialog.dismiss();
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                    return;
                } else {
                    if (!isScanAnotherUserWalletCreated) {
                        verifyInternalAddress();
                    }
                }

            } else {
                //else , bring user to external browser
                Uri uri = Uri.parse(QRCode);
                // resolveActivity returns null when no installed app can view the URI; that case
                // leads to the invalid-code or create-wallet dialogs.
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // A link on the app's domain without a ref or qr parameter is opened like
                    // any other link.
                    if (QRCode.contains("wallet-app.example") && (QRCode.contains("ref=") || QRCode.contains("qr="))) {
                        if (QRCode.contains("ref=")) {
                            // The ref is the text after the first "ref=" and before any later
                            // "ref="; for "?ref=ab12" it is "ab12". The empty internal address
                            // passed with it makes addUpline take its referral branch.
                            String ref = QRCode.split("ref=")[1];
                            address_type = "internal";
                            addUpline("", ref);
                        } else {
                            String base64 = QRCode.split("qr=")[1];
                            // The qr value is Base64 text holding a query string. For example, a
                            // decoded "wallettype=x&address=y&amount=2" gives wallet_type x,
                            // address y and amount "2", and leaves subject and description null.
                            byte[] decoded = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                            String decodeString = new String(decoded, StandardCharsets.UTF_8);
                            String[] decodeStringArr = decodeString.split("&");
                            Map<String, String> keyValuePair = new HashMap<>();
                            for (String s : decodeStringArr) {
                                // Only the part before a second "=" is kept as the value, a
                                // pair with no value maps to "", a repeated key keeps its last
                                // value, and a key that is absent reads back as null below.
                                String[] keyValue = s.split("=");
                                keyValuePair.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                            }
                            wallet_type = keyValuePair.get("wallettype");
                            receiver_address = keyValuePair.get("address");
                            receiver_external_address = keyValuePair.get("address");
                            amount = keyValuePair.get("amount");
                            subject = keyValuePair.get("subject");
                            description = keyValuePair.get("description");

                            Log.d(tag, wallet_type + " | " + receiver_address + " | " + amount + " | " + subject + " | " + description);

                            // The wallet id is looked up again because the wallet type now comes
                            // from the decoded pairs rather than from the first parse.
                            wallet_id = WalletUtils.getWalletId(QRRedirectActivity.this, wallet_type);
                            verifyInternalAddress();
                        }
                    } else {
                        // Any other link leaves the app, and this activity closes.
                        startActivity(intent);
                        finish();
                    }
                }else {
                    // No app can view the text. If the user has a "theNuxCoin" wallet, the raw
                    // text is shown as invalid; otherwise the user is offered wallet creation.
                    String theNuxCoinWalletId = WalletUtils.getWalletId(getApplicationContext() , "theNuxCoin");

                    if(!theNuxCoinWalletId.equals("")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(QRRedirectActivity.this);
                        builder1.setTitle("Invalid QR");
                        builder1.setMessage(QRCode);

                        builder1.setPositiveButton(R.string.all_dialog_OK,
                                (dialog, id) -> {
                                    //set alert listners to OK
                                    dialog.dismiss();
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }else {
                        // ask the user whether to create a wallet
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(QRRedirectActivity.this);
                        builder1.setTitle("Create Wallet");
                        builder1.setMessage("Do you want to create a wallet now?");

                        builder1.setPositiveButton("CREATE NOW",
                                (dialog, id) -> {
                                    // This sends only a local broadcast; any screen change depends
                                    // on whichever receiver handles that action. This activity is
                                    // not finished here.
                                    Intent intent2ViewPage = new Intent().setAction("setViewPagerToWallet");
                                    LocalBroadcastManager.getInstance(QRRedirectActivity.this).sendBroadcast(intent2ViewPage);
                                    dialog.dismiss();
                                });

                        builder1.setNegativeButton("NOT NOW",
                                (dialog, id) -> {
                                    dialog.dismiss();
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                }
            }
        }
    }

    /**
     * Asks a remote service to classify receiver_address for wallet_type, always sending
     * transactionType "external". The request runs on the AsyncTask thread pool. Its error and
     * connection callbacks are empty, so a failed request leaves the activity open with nothing
     * shown.
     */
    private void verifyInternalAddress() {
        SecondCurlWebService curlWebService = new SecondCurlWebService(application, application.getApplicationContext());
        curlWebService.setCommand("validateAddress");
        curlWebService.setUrl("https://crypto.wallet-app.example/xunbcForwarder.php");

        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("address", receiver_address);
        inputMap.put("walletType", wallet_type);
        inputMap.put("transactionType", "external");

        curlWebService.setInputMap(inputMap);
        curlWebService.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse response) {
                try {
                    // The response data is parsed as JSON. JSONObject.get throws when address,
                    // addressType or status is missing, and the catch below prints that exception.
                    JSONObject jsonObject = new JSONObject(response.getData());
                    String address = jsonObject.get("address").toString();
                    address_type = jsonObject.get("addressType").toString();
                    String status = jsonObject.get("status").toString();


                    Log.i(tag, "dev callCryptoAPIValidateAddress get address = " + address + ", addressType = " + address_type + ", status = " + status);

                    if (address_type.equalsIgnoreCase("internal")) {
                        // The address returned by the service, not the scanned one, is sent as the
                        // internal address. When it is non-empty, addUpline takes its payment
                        // branch.
                        addUpline(address, "");
                    } else if(address_type.equalsIgnoreCase("external")) {
                        // Double.parseDouble throws on text that is not a number, such as "abc".
                        // The catch absorbs the exception, so no screen opens. An empty amount or
                        // "0" opens the input screen instead.
                        if (!TextUtils.isEmpty(amount) && Double.parseDouble(amount) > 0) {
                            walletUtils.verifyTranferProcess(address_type, amount, wallet_type, receiver_address, receiver_number, subject, description, receiver_external_address, getApplicationContext(), null);
                        } else {
                            // Passes every receiver, wallet and note field to
                            // ScanCodeInputActivity with qr_type "mycoinqr", then closes this
                            // screen.
                            Intent intent = new Intent(QRRedirectActivity.this, ScanCodeInputActivity.class);
                            intent.putExtra("receiver_address", receiver_address);
                            intent.putExtra("receiver_external_address", receiver_external_address);
                            intent.putExtra("wallet_type", wallet_type);
                            intent.putExtra("wallet_id", wallet_id);
                            intent.putExtra("address_type", address_type);
                            intent.putExtra("receiver_number", receiver_number);
                            intent.putExtra("qr_type", "mycoinqr");
                            intent.putExtra("amount", amount);
                            intent.putExtra("subject", subject);
                            intent.putExtra("description", description);

                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Any addressType other than internal or external leaves the activity
                        // open.
                        Log.i(tag, "dev callCryptoAPIValidateAddress invalid address");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse response) {
            }

            @Override
            public void onConnectionError(SecondCurlResponse response) {
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Registers the scanning user under a referrer and resolves the receiver. Callers pass either
     * an address with an empty ref or an empty address with a ref. The stream id sent is the
     * username joined with "@" to BuildConfig.host.
     */
    private void addUpline(String internalAddress, String ref) {
        JsonObject uplineRequest = new JsonObject();
        uplineRequest.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        uplineRequest.addProperty("internal_address", internalAddress);
        uplineRequest.addProperty("ref", ref);

        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl("/xun/app/user/referral/referrer/add");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(uplineRequest));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The reply's "data" map supplies internal_address and username. These replace the
                // scanned receiver and fill receiver_number before the branch below picks the next
                // screen.
                Map<String, Object> data = (Map<String, Object>) response.getData().get("data");
                receiver_address = data.get("internal_address").toString();
                receiver_number = data.get("username").toString();

                Log.d(tag,"receiver address = "+receiver_address);
                Log.d(tag,"receiver number = "+receiver_number);

                // A non-empty internal address means a payment: a positive amount starts the
                // transfer, and otherwise (also for text that is not a number) the input screen
                // opens as "mycoinqr". An empty one means a referral, which opens the "myqr"
                // screen with only the receiver details.
                if (internalAddress.length() > 0) {
                    Log.d(tag,"internal address > 0 = "+internalAddress);
                    Log.d(tag,"amount = "+amount);
                    if (!TextUtils.isEmpty(amount) && ScanCodeScannerFragment.isPositiveAmount(amount)) {
                        // Unlike the external path, this call passes the activity's loading
                        // dialog.
                        walletUtils.verifyTranferProcess(address_type, amount, wallet_type, receiver_address, receiver_number, subject, description, receiver_external_address, getApplicationContext(), loadingDialog);
                    } else {
                        Intent intent = new Intent(QRRedirectActivity.this, ScanCodeInputActivity.class);
                        intent.putExtra("receiver_address", receiver_address);
                        intent.putExtra("receiver_external_address", receiver_external_address);
                        intent.putExtra("wallet_type", wallet_type);
                        intent.putExtra("wallet_id", wallet_id);
                        intent.putExtra("address_type", address_type);
                        intent.putExtra("receiver_number", receiver_number);
                        intent.putExtra("qr_type", "mycoinqr");
                        intent.putExtra("amount", amount);
                        intent.putExtra("subject", subject);
                        intent.putExtra("description", description);

                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The referral screen gets only the receiver details and address_type, which
                    // the ref path sets to "internal".
                    Intent intent = new Intent(QRRedirectActivity.this, ScanCodeInputActivity.class);
                    intent.putExtra("receiver_address", receiver_address);
                    intent.putExtra("receiver_external_address", receiver_external_address);
                    intent.putExtra("receiver_number", receiver_number);
                    intent.putExtra("address_type", address_type);
                    intent.putExtra("qr_type", "myqr");

                    startActivity(intent);
                    finish();
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // Both failure listeners only show the response message, and the activity stays
                // open.
                Toast.makeText(getApplicationContext(), "onConnectionError   :- " + response.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Toast.makeText(getApplicationContext(), "onTaskError   :- " + response.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
