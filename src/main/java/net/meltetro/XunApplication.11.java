package net.meltetro;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.SecondCurlWebService;
import org.json.JSONException;
import org.json.JSONObject;

public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static Context context;
    private String tag = getClass().getSimpleName();
    private LocalBroadcastManager localBroadcastManager;
    private boolean livechatTimerStarted;
    private String businessID = "";

    public String getWalletEmail() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String walletEmail = prefs.getString("walletEmail","");
        return walletEmail;
    }

    public void setWalletEmail(String walletEmail) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("walletEmail", walletEmail);
        editor.apply();
        editor.commit();
    }

    public Boolean getAuthWalletTransaction() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean authWalletTransaction = sharedPreferences.getBoolean("authWalletTransaction", true);
        return authWalletTransaction;
    }

    public void setAuthWalletTransaction(Boolean authWalletTransaction) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("authWalletTransaction", authWalletTransaction);
        editor.apply();
        editor.commit();
    }

    public Boolean getWalletHadSavedIsShow() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        Boolean hasSavedIsShow = sharedPreferences.getBoolean("hasSavedIsShow", false);
        return sharedPreferences.getBoolean("hasSavedIsShow", false);
    }

    public void setWalletHadSavedIsShow(Boolean hasSavedIsShow) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasSavedIsShow", hasSavedIsShow);
        editor.apply();
        editor.commit();
    }

    public String getDefaultLanguageCode() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String languageCode=prefs.getString("defaultLanguageCode","en");
        return languageCode;
    }

    public void setDefaultLanguageCode(String languageCode) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("defaultLanguageCode", languageCode);
        editor.apply();
        editor.commit();
    }

    public String getDefaultLanguageCountryCode() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String languageCountryCode=prefs.getString("defaultLanguageCountryCode","");
        return languageCountryCode;
    }

    public void setDefaultLanguageCountryCode(String languageCountryCode) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("defaultLanguageCountryCode", languageCountryCode);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultAcceptCurrency() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultAcceptCurrency=prefs.getString("marketplaceDefaultCurrency","USD2");
        return marketplaceDefaultAcceptCurrency;
    }

    public void setMarketplaceDefaultAcceptCurrency(String marketplaceDefaultCurrency) {
        Log.d("removefiat","setMarketplaceDefaultAcceptCurrency-->" + marketplaceDefaultCurrency);
        String marketplaceDefaultCurrencyType = "";
        String cryptocurrencyName = getMarketplaceCurrencyName("cryptocurrencyName",marketplaceDefaultCurrency);
        if (cryptocurrencyName.equals("")) {
            marketplaceDefaultCurrencyType = "currency";
        } else {
            marketplaceDefaultCurrencyType = "cryptocurrency";
        }

        setMarketplaceDefaultAcceptCurrencyType(marketplaceDefaultCurrencyType);

        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCurrency", marketplaceDefaultCurrency);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultAcceptCurrencyType() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultCurrencyType=prefs.getString("marketplaceDefaultCurrencyType","currency");
        return marketplaceDefaultCurrencyType;
    }

    public void setMarketplaceDefaultAcceptCurrencyType(String marketplaceDefaultCurrencyType) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCurrencyType", marketplaceDefaultCurrencyType);
        editor.apply();
        editor.commit();
    }

    public String getMarketplaceDefaultCryptoCurrency() {
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String marketplaceDefaultCryptoCurrency=prefs.getString("marketplaceDefaultCryptoCurrency","BTC");
        return marketplaceDefaultCryptoCurrency;
    }

    public void setMarketplaceDefaultCryptoCurrency(String marketplaceDefaultCryptoCurrency) {
        SharedPreferences.Editor editor = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("marketplaceDefaultCryptoCurrency", marketplaceDefaultCryptoCurrency);
        editor.apply();
        editor.commit();
    }

    public void callAddNewWalletTypeAPI(String walletType) {
        SecondCurlWebService task = new SecondCurlWebService(this,context);
        task.setCommand("createWallet");
        task.setUrl("https://wallet.example/bcForwarder.php");
        Map<String, Object> payloadData = new HashMap<String, Object>();
        payloadData.put("address",getCryptoPrivateAddress());
        payloadData.put("walletType",walletType);
        task.setInputMap(payloadData);

        Log.i(tag, "walletdev callAddNewWalletTypeAPI (request) => " + getCryptoPrivateAddress() + "," + walletType);
        task.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(SecondCurlResponse result) {
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Status) => " + result.getStatus());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Code) => " + result.getCode());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Message) => " + result.getMessage());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI (Data) => " + result.getData());
                if (result.getStatus().equalsIgnoreCase("ok") && result.getMessage().equalsIgnoreCase("Create wallet successfully.")) {
                    //set done
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 1");
                } else if (result.getStatus().equalsIgnoreCase("error") && result.getMessage().equalsIgnoreCase("Wallet already exists.")) {
                    //already have, set done too
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 2");
                }
            }

            @Override
            public void onTaskError(SecondCurlResponse result) {
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Status) => " + result.getStatus());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Code) => " + result.getCode());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Message) => " + result.getMessage());
                Log.i(tag, "walletdev callAddNewWalletTypeAPI taskerror (Data) => " + result.getData());
                if (result.getStatus().equalsIgnoreCase("ok") && result.getMessage().equalsIgnoreCase("Create wallet successfully.")) {
                    //set done
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 3");
                } else if (result.getStatus().equalsIgnoreCase("error") && result.getMessage().equalsIgnoreCase("Wallet already exists.")) {
                    //already have, set done too
                    getWalletInfo();
                    setEtherUpgradeDone(true);

                    Log.i(tag, "walletdev setEtherUpgradeDone 4");
                }
            }

            @Override
            public void onConnectionError(SecondCurlResponse result) {
                Log.i(tag, "callAddNewWalletTypeAPI connectionerror");

            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void writelog(String msg) {
        //WRITE LOG DEVLOG
        File logFile = new File("sdcard/xundevlog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Date current = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateToStr = sdf.format(current);
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(dateToStr + " - " + msg);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getEncryptedWalletPrivateKey() {
        String walletPrivateAddress = getCryptoPrivateAddress();
        String walletPrivateKey = getCryptoPrivateKey();
        DateFormat iso8601UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        iso8601UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();
        String backupTime = iso8601UTC.format(calendar.getTime());
        String deviceModel = Build.MODEL; // Model
        String deviceName = android.os.Build.MANUFACTURER;

        String jsonString = "{\"privateAddress\" : \"" + walletPrivateAddress + "\" , \"privateKey\" : \"" + walletPrivateKey + "\" , \"deviceModel\" : \"" + deviceModel + "\" , \"deviceName\" : \"" + deviceName + "\" , \"backupTime\" : \"" + backupTime + "\" }";
        String encryptedPrivateKey = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);

        return encryptedPrivateKey;
    }

    public ArrayList getWalletPrivateKeyDetailFromEncryptedString(String encryptedKey) {
        byte[] decoded;
        try {
            decoded = Base64.decode(encryptedKey, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // not valid Base64: treated like an empty key
            decoded = new byte[0];
        }
        String status = "error";
        String decodedPrivateAddress = "";
        String decodePrivateKey = "";
        String decodeDeviceName = "";
        String decodeDeviceModel = "";
        String decodeBackupTime = "";

        if (decoded.length > 0) {
            try {
                String jsonStringBack = new String(decoded, "UTF-8");
                JSONObject obj = new JSONObject(jsonStringBack);

                decodedPrivateAddress = obj.getString("privateAddress");
                decodePrivateKey = obj.getString("privateKey");
                decodeDeviceName = obj.getString("deviceModel");
                decodeDeviceModel = obj.getString("deviceName");
                decodeBackupTime = obj.getString("backupTime");

                if (!decodedPrivateAddress.isEmpty() && !decodePrivateKey.isEmpty()) {
                    status = "ok";
                }
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
            }
        }


        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(status);
        arrayList.add(decodedPrivateAddress);
        arrayList.add(decodePrivateKey);
        arrayList.add(decodeDeviceName);
        arrayList.add(decodeDeviceModel);
        arrayList.add(decodeBackupTime);

        return arrayList;
    }

    public void sendEncryptedPrivateKeyEmail() {
        String encryptedPrivateKey = getEncryptedWalletPrivateKey();
        String appName = getApplicationContext().getString(R.string.app_name);
        String mobilenumber = getMobileNumber();
        String name = getDisplayName();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy h:mma");
        String dateTimeCreated = formater.format(calendar.getTime());

        String mailto =
                "mailto:"
                        + "?subject="
                        + Uri.encode(appName + " Wallets")
                        + "&body="
                        + Uri.encode("Hi " + name + ","

                        + "\n\n" + "Please keep your Wallet Key in a safe place and do not share your Wallet Key to anyone, our employee will not request the Wallet Key from you."

                        + "\n\n" + "Your " + appName + " registered phone number:" + "\n" + mobilenumber

                        + "\n" + "Your " + appName + " Wallet Key:" + "\n" + encryptedPrivateKey

                        + "\n\n" + "Date: " + dateTimeCreated

                        + "\n\n\n" + "How to restore:"
                        + "\n" + "1. Download and install " + appName + " from App Store or Play Store"
                        + "\n" + "2. Login " + appName + " with your registered phone number."
                        + "\n" + "(" + "**Your Wallet Key must match with your registered phone number when restoring wallet." + ")"
                        + "\n" + "3. You can skip or restore chat from iCloud or Google Drive, it will not affect your wallet."
                        + "\n" + "4. After you successful login to " + appName + ", tab on \"Wallets\"."
                        + "\n" + "5. Choose \"Restore Wallet\", then choose \"Restore from Wallet Key\""
                        + "\n" + "6. Copy the Wallet Key above and paste in the text box and \"Restore\"."
                        + "\n" + "7. Wait for several minute for the system to restore your wallet."

                        + "\n\n" + "Take Note"
                        + "\n" + "Please backup your wallet every time when you change your " + appName + " phone number, our system WILL NOT store your Wallet Key. Your Wallet Key will bind with your current " + appName + " registered phone number, you need to have BOTH in order to successfully restore your wallet."

                        + "\n\n" + "You will not success restore your wallet when:"
                        + "\n" + "1. Your Wallet Key / " + appName + " registered phone number is not correct"
                        + "\n" + "2. Your Wallet Key do not match with your " + appName + " registered phone number"
                        + "\n" + "3. You only have Wallet Key"
                        + "\n" + "4. You only have " + appName + " registered phone number"
                        );
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        try {
            // needed to start an activity from the application context
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,getResources().getString(R.string.email_client_not_found),Toast.LENGTH_LONG).show();
        }
    }

    public void importEncryptedPrivateKey (String walletInfoEncrypted) {
        ArrayList arrayList = getWalletPrivateKeyDetailFromEncryptedString(walletInfoEncrypted);
        //{status, decodedPrivateAddress, decodePrivateKey, decodeDeviceModel, decodeDeviceName, decodeBackupTime}

        if (arrayList.size() == 6) {
            if (arrayList.get(0).toString().equalsIgnoreCase("ok")) {
                String privateAddress = arrayList.get(1).toString();
                String privateKey = arrayList.get(2).toString();
                String decodeDeviceName = arrayList.get(3).toString();
                String decodeDeviceModel = arrayList.get(4).toString();
                String decodeBackupTime = arrayList.get(5).toString();

                verifyWalletAddress(privateAddress,privateKey,"importEncryptedPrivateKey");
            } else {
                Intent intent = new Intent();
                intent.setAction("importEncryptedPrivateKeyResponse");
                intent.putExtra("status","failed");
                intent.putExtra("message",getResources().getString(R.string.invalid_wallet_private_key));
                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("importEncryptedPrivateKeyResponse");
            intent.putExtra("status","failed");
            intent.putExtra("message",getResources().getString(R.string.invalid_wallet_private_key));
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public void verifyWalletAddress(final String privateAddress, final String privateKey, final String source) {
        Log.d(tag, "verifyWalletAddress");
        SharedPreferences prefs = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);

        JsonObject gsonObject = new JsonObject();
        gsonObject.addProperty("stream_jid", prefs.getString("username", "") + "@chat.example");
        gsonObject.addProperty("crypto_address", privateAddress);

        if (!getBusinessID().isEmpty()) {
            gsonObject.addProperty("business_id", businessID.split("@")[0]);
        }

        final Gson finalGson = new Gson();

        CurlWebService task = new CurlWebService(getApplicationContext());
        task.setUrl("/xun/app/crypto/address/verify");
        task.setRequestMethod(CurlWebService.RequestMethod.POST);
        task.setJSONInput(finalGson.toJson(gsonObject));
        task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify (Status) => " + result.getStatus());
                Log.d(tag, "/xun/app/crypto/address/verify (Code) => " + result.getCode());
                Log.d(tag, "/xun/app/crypto/address/verify (Message) => " + result.getMessage());
                Log.d(tag, "/xun/app/crypto/address/verify (Data) => " + result.getData());

                if (result.getCode().equalsIgnoreCase("1")) {
                    if (result.getData().get("is_address").toString().equalsIgnoreCase("true")) {
                        Log.d(tag, "/xun/app/crypto/address/verify Result => Success");

                        DatabaseHelper.truncateTable("wallet");
                        DatabaseHelper.truncateTable("wallet_transaction");
                        setCryptoPrivateAddress(privateAddress);
                        setCryptoPrivateKey(privateKey);
                        updateOwnPrivateAddressToXunBackend();

                        getWalletInfo();

                        if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                            Intent intent = new Intent();
                            intent.setAction("importEncryptedPrivateKeyResponse");
                            intent.putExtra("status","success");
                            intent.putExtra("message",getResources().getString(R.string.restore_wallet_success));
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Log.d(tag, "/xun/app/crypto/address/verify Result => Failed");

                        if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                            Intent intent = new Intent();
                            intent.setAction("importEncryptedPrivateKeyResponse");
                            intent.putExtra("status","failed");
                            intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } else {
                    Log.d(tag, "/xun/app/crypto/address/verify Result => Failed");

                    if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                        Intent intent = new Intent();
                        intent.setAction("importEncryptedPrivateKeyResponse");
                        intent.putExtra("status","failed");
                        intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        });
        task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify Connection Error Result => Failed");

                if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                    Intent intent = new Intent();
                    intent.setAction("importEncryptedPrivateKeyResponse");
                    intent.putExtra("status","failed");
                    intent.putExtra("message",getResources().getString(R.string.restore_wallet_connection));
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Status) => " + result.getStatus());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Code) => " + result.getCode());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Message) => " + result.getMessage());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError (Data) => " + result.getData());
                Log.d(tag, "/xun/app/crypto/address/verify onTaskError Result => Failed");

                if (source.equalsIgnoreCase("importEncryptedPrivateKey")) {
                    Intent intent = new Intent();
                    intent.setAction("importEncryptedPrivateKeyResponse");
                    intent.putExtra("status","failed");
                    intent.putExtra("message",getResources().getString(R.string.restore_wallet_invalid));
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getNicknameFromJid(String jid) {
        String nickname = "";
        DatabaseHelper.getInstance();
        // single quotes are doubled so the value stays inside the SQL literal
        String safeJid = jid.replace("'", "''");
        StringBuilder st = new StringBuilder();
        st.append("SELECT name FROM contactlist").append(" WHERE phone_number= '").append(safeJid.split("@")[0]).append("'");
        ArrayList flist = DatabaseHelper.freeStyleSelect(st.toString());
        if (!flist.isEmpty()) {
            nickname = ((ArrayList) flist.get(0)).get(0).toString();
        } else {
            StringBuilder st2 = new StringBuilder();
            st2.append("SELECT vcard_nickname FROM vcard").append(" WHERE user_id= '").append(safeJid).append("'");
            ArrayList vlist = DatabaseHelper.freeStyleSelect(st2.toString());
            if (!vlist.isEmpty()) {
                nickname = ((ArrayList) vlist.get(0)).get(0).toString();
            } else {
                StringBuilder st3 = new StringBuilder();
                st3.append("SELECT memberName FROM groupmember").append(" WHERE memberJid = '").append(safeJid).append("'");
                ArrayList glist = DatabaseHelper.freeStyleSelect(st3.toString());
                if (!glist.isEmpty()) {
                    nickname = ((ArrayList) glist.get(0)).get(0).toString();
                } else {
                    nickname = jid.split("@")[0];
                }
            }
        }

        return nickname;
    }

    public void livechatDetailIQ() {
        try {
            if (!MyXMPP.connection.isConnected()) {
                livechatTimerStarted = false;
                MyXMPP.connection.connect();
            } else {
                callLivechatDetailIQ();
                livechatTimerStarted = false;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        livechatTimerStarted = false;
    }

}
