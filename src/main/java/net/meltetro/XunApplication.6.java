package net.meltetro;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lambdaworks.crypto.SCrypt;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.SecondCurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.SecondCurlWebService;
import net.meltetro.util.Utils;
import org.json.JSONObject;
import org.web3j.crypto.CipherException;

public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    private static Context context;
    public Activity currentActivity;
    private LocalBroadcastManager localBroadcastManager;
    private String tag = getClass().getSimpleName();
    private String businessID ="";
    private String businessRole ="";

    public void getBusinessBlockedList(){
        Log.d(tag, "callWebservice()");
        String _xunUser = "";
        try {
            _xunUser = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl =  "/xun/business/block/list/?mobile="+_xunUser;
        // Assign Task to Async CurlWebService
        CurlWebService task = new CurlWebService(getApplicationContext());
        task.setUrl(callurl);
        task.setRequestMethod(CurlWebService.RequestMethod.GET) ;
        task.setJSONInput("");
        task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                String user_uuid;
                String business_uuid;
                String business_name;
                String business_email;
                String business_website;
                String business_address_1;
                String business_address_2;
                String business_city;
                String business_state;
                String business_postal;
                String business_country;
                String business_info;
                Boolean business_verified;
                int business_status;
                String business_size;
                Date business_created_date;
                byte[] business_image;
                Boolean isFollowed;
                Boolean isPin;
                Long pinTimestamp;


                Map<String, Object> resMap = curlResponse.getData();
                ArrayList<Object> preResult;
                DatabaseHelper.getInstance();
                preResult = (ArrayList<Object>) resMap.get("result");
                Log.d(tag,"xunBusinessBlock = "+preResult);

                for (int i = 0; i < preResult.size(); i++){
                    try{
                        JSONObject jsonobj = (JSONObject) preResult.get(i);
                        Business business = new Business();
                        user_uuid = "";
                        business_uuid = "";
                        business_name = "";
                        business_image = null;
                        business_email = "";
                        business_website = "";
                        business_address_1 = "";
                        business_address_2 = "";
                        business_city = "";
                        business_state = "";
                        business_postal = "";
                        business_country = "";
                        business_info = "";
                        business_verified = false;
                        business_status = 0;
                        business_size = "";
                        business_created_date = new Date();
                        isFollowed = false;
                        isPin=false;
                        pinTimestamp=0l;


                        if (jsonobj.has("uuid")){
                            user_uuid = jsonobj.getString("uuid");
                        }
                        if(jsonobj.has("business_uuid")) {
                            business_uuid = jsonobj.getString("business_uuid");
                        }
                        ArrayList<ArrayList<Object>> checkBusiness = DatabaseHelper.freeStyleSelect("SELECT id, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = '"+String.valueOf(getUsername()).replace("'", "''")+"' AND business_uuid = '"+business_uuid.replace("'", "''")+"'");
                        if (! checkBusiness.isEmpty()){
                            business.setRowID(Long.valueOf(checkBusiness.get(0).get(0).toString()));
                            business_name = checkBusiness.get(0).get(1).toString();
                            if (checkBusiness.get(0).get(2) != null && ! checkBusiness.get(0).get(2).toString().equals(""))
                                business_image = General.readImageFile(checkBusiness.get(0).get(2).toString());
                            business_email = checkBusiness.get(0).get(3).toString();
                            business_website = checkBusiness.get(0).get(4).toString();
                            business_address_1 = checkBusiness.get(0).get(5).toString();
                            business_address_2 = checkBusiness.get(0).get(6).toString();
                            business_city = checkBusiness.get(0).get(7).toString();
                            business_state = checkBusiness.get(0).get(8).toString();
                            business_postal = checkBusiness.get(0).get(9).toString();
                            business_country = checkBusiness.get(0).get(10).toString();
                            business_info = checkBusiness.get(0).get(11).toString();
                            business_verified = checkBusiness.get(0).get(12).toString().equals("1");
                            business_status = Integer.valueOf(checkBusiness.get(0).get(13).toString());
                            business_size = checkBusiness.get(0).get(14).toString();
                            business_created_date = new Date();
                            if (! checkBusiness.get(0).get(15).toString().equals("0"))
                                business_created_date.setTime(Long.valueOf(checkBusiness.get(0).get(15).toString()));
                            isFollowed = checkBusiness.get(0).get(16).toString().equals("1");
                            isPin = checkBusiness.get(0).get(17).toString().equals("1");
                            pinTimestamp = Long.valueOf(checkBusiness.get(0).get(18).toString());
                        }
                        if (jsonobj.has("uuid"))
                            business.setUserUuid(jsonobj.getString("uuid"));
                        else
                            business.setUserUuid(user_uuid);
                        if (jsonobj.has("business_uuid"))
                            business.setUuid(jsonobj.getString("business_uuid"));
                        else
                            business.setUuid(business_uuid);
                        business.setUserBelongID(getUsername());
                        if (jsonobj.has("business_name"))
                            business.setName(jsonobj.getString("business_name"));
                        else
                            business.setName(business_name);
                        business.setImage(business_image);
                        if (jsonobj.has("business_email_address"))
                            business.setEmail(jsonobj.getString("business_email_address"));
                        else
                            business.setEmail(business_email);
                        if (jsonobj.has("business_website"))
                            business.setWebsite(jsonobj.getString("business_website"));
                        else
                            business.setWebsite(business_website);
                        if (jsonobj.has("business_address1"))
                            business.setAddress1(jsonobj.getString("business_address1"));
                        else
                            business.setAddress1(business_address_1);
                        if (jsonobj.has("business_address2"))
                            business.setAddress2(jsonobj.getString("business_address2"));
                        else
                            business.setAddress2(business_address_2);
                        if (jsonobj.has("business_city"))
                            business.setCity(jsonobj.getString("business_city"));
                        else
                            business.setCity(business_city);
                        if (jsonobj.has("business_state"))
                            business.setState(jsonobj.getString("business_state"));
                        else
                            business.setState(business_state);
                        if (jsonobj.has("business_postal"))
                            business.setPostal(jsonobj.getString("business_postal"));
                        else
                            business.setPostal(business_postal);
                        if (jsonobj.has("business_country"))
                            business.setCountry(jsonobj.getString("business_country"));
                        else
                            business.setCountry(business_country);
                        if (jsonobj.has("business_info"))
                            business.setInfo(jsonobj.getString("business_info"));
                        else
                            business.setInfo(business_info);
                        if (jsonobj.has("business_verified")){
                            if (jsonobj.getInt("business_verified") == 1)
                                business.setVerified(true);
                            else
                                business.setVerified(false);
                        }
                        else
                            business.setVerified(business_verified);
                        if (jsonobj.has("business_status"))
                            business.setStatus(jsonobj.getInt("business_status"));
                        else
                            business.setStatus(business_status);
                        if (jsonobj.has("business_company_size"))
                            business.setCompanySize(jsonobj.getString("business_company_size"));
                        else
                            business.setCompanySize(business_size);
                        if (jsonobj.has("business_created_date")){
                            String created_date = jsonobj.getString("business_created_date");
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            try {
                                business.setCreatedDate(f.parse(created_date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                            business.setCreatedDate(business_created_date);
                        business.setFollowed(isFollowed);
                        business.setBlock(true);
                        business.setPinned(isPin);
                        business.setPinnedTimestamp(pinTimestamp);
                        DatabaseHelper.addBusiness(business);

                        String db_business_uuid = business.getUuid().split("\\@")[0];
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '" + String.valueOf(General.writeImageFile(getBaseContext(), db_business_uuid, business.getImage())).replace("'", "''") + "'" + "WHERE chatroom_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND chatroom_business_uuid = '" + db_business_uuid.replace("'", "''") + "'");
                        DatabaseHelper.freeStyleQuery("UPDATE business SET business_image_path = '" + String.valueOf(General.writeImageFile(getBaseContext(), db_business_uuid, business.getImage())).replace("'", "''") + "' WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND business_uuid = '" + db_business_uuid.replace("'", "''") + "'");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (currentActivity instanceof MainActivity)
                    ((MainActivity) currentActivity).afterUpdateBusiness();
            }

        });
        task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });
        task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void registerUserCryptoWallet(){
        Log.i(tag,"call CryptoCurlWebService For registerUserCryptoWallet");

        // generate UUID for wallet password
        final String walletPassword = UUID.randomUUID().toString();

        final SecondCurlWebService task = new SecondCurlWebService(this,context);
        // generate post data
        task.setCommand("registerNewUser");
        task.setUrl("https://crypto.wallet.example/bcForwarder.php");
        Map<String,String> dataMap = new HashMap<String, String>();
        dataMap.put("walletPassword", walletPassword);
        task.setInputMap(dataMap);
        Log.i(tag,"registerNewUser input keys = "+dataMap.keySet());
        // Handle Complete Event
        task.setSecondCurlWebServiceListener(new SecondCurlWebService.SecondCurlWebServiceListener() {
            @Override
            public void onTaskCompleted(final SecondCurlResponse curlResponse) {
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Status) => " + curlResponse.getStatus());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Code) => " + curlResponse.getCode());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Message) => " + curlResponse.getMessage());
                Log.i(tag,"https://crypto.wallet.example/bcForwarder.php at registerUserCryptoWallet (Data) => " + curlResponse.getData());
                // decrypt the wallet to get private key and address, and
                // store them
                new AsyncTask<Void, Void, Boolean>(){
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        String cryptoPrivateAddress="";
                        String cryptoPrivateKey="";
                        try{
                            JSONObject curlData = new JSONObject(curlResponse.getData());
                            JSONObject keystore = new JSONObject(curlData.getString("keystore"));

                            cryptoPrivateAddress = keystore.getString("address");

                            JSONObject cryptoData = new JSONObject(keystore.getString("crypto"));
                            byte[] ciphertext = Utils.hexStringToByteArray(cryptoData.getString("ciphertext"));
                            byte[] mac = Utils.hexStringToByteArray(cryptoData.getString("mac"));
                            byte[] iv = Utils.hexStringToByteArray(new JSONObject(cryptoData.getString("cipherparams")).getString("iv"));

                            JSONObject kdfParams = new JSONObject(cryptoData.getString("kdfparams"));
                            int dklen = kdfParams.getInt("dklen");
                            int n = kdfParams.getInt("n");
                            int p = kdfParams.getInt("p");
                            int r = kdfParams.getInt("r");
                            byte[] salt = Utils.hexStringToByteArray(kdfParams.getString("salt"));

                            // derive Key
                            byte[] derivedKey =
                                    SCrypt.scryptN(walletPassword.getBytes(Charset.forName("UTF-8")), salt, n, r, p, dklen);

                            //validate Derived Key
                            byte[] derivedMac = Utils.generateMac(derivedKey, ciphertext);
                            if (!Arrays.equals(derivedMac, mac)) {
                                throw new CipherException("Invalid password provided");
                            }

                            byte[] encryptKey = Arrays.copyOfRange(derivedKey, 0, 16);
                            byte[] privateKey = Utils.performCipherOperation(Cipher.DECRYPT_MODE, iv, encryptKey, ciphertext);
                            cryptoPrivateKey = Utils.toHexString(privateKey, 0, privateKey.length, false);
                        }
                        catch (Exception exc){
                            exc.printStackTrace();
                            return false;
                        }

                        if (cryptoPrivateAddress != null && !cryptoPrivateAddress.isEmpty()){
                            setCryptoPrivateAddress(cryptoPrivateAddress);
                        }
                        else{
                            return false;
                        }

                        if (cryptoPrivateKey != null && !cryptoPrivateKey.isEmpty()){
                            setCryptoPrivateKey(cryptoPrivateKey);
                        }
                        else{
                            return false;
                        }

                        return true;
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // craft intent after the save operation is done
                        if (result) {
                            Intent intent = new Intent();
                            intent.setAction("createWalletSuccess");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            @Override
            public void onTaskError(SecondCurlResponse curlResponse){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("creatingWalletRequest");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }, 3000);
            }
            @Override
            public void onConnectionError(SecondCurlResponse curlResponse){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("creatingWalletRequest");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }, 3000);
            }
        });
        // execute task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateOwnPrivateAddressToXunBackend(){
        SharedPreferences pref;
        String cryptoPrivateAddressFromSharedPref;
        String cryptoPrivateKeyFromSharedPref;

        pref = this.getSharedPreferences("xunPreferences", 0);
        cryptoPrivateAddressFromSharedPref = pref.getString("cryptoPrivateAddress", "");
        cryptoPrivateKeyFromSharedPref = pref.getString("cryptoPrivateKey", "");

        Log.d(tag,"updateOwnPrivateAddressToXunBackend: cryptoPrivateAddressFromSharedPref->"+cryptoPrivateAddressFromSharedPref);
        Log.d(tag,"updateOwnPrivateAddressToXunBackend: cryptoPrivateKeyFromSharedPref->"+((cryptoPrivateKeyFromSharedPref == null || cryptoPrivateKeyFromSharedPref.isEmpty()) ? "empty" : "set"));
        // Only attempt to update user's private address to xun backend when we have both address and private key
        if (cryptoPrivateAddressFromSharedPref != null && !cryptoPrivateAddressFromSharedPref.isEmpty() &&
                cryptoPrivateKeyFromSharedPref != null && !cryptoPrivateKeyFromSharedPref.isEmpty()){
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("stream_jid", pref.getString("username", "")+"@prod.chat.example");
            if(!getBusinessID().isEmpty()) {
                jsonObj.addProperty("business_id", businessID.split("@")[0]);
            }
            jsonObj.addProperty("crypto_address", cryptoPrivateAddressFromSharedPref);

            Gson gson = new Gson();

            // Assign task to Async CurlWebservice
            CurlWebService task = new CurlWebService(getApplicationContext());
            task.setUrl("/xun/app/crypto/address/set");
            task.setRequestMethod(CurlWebService.RequestMethod.POST);
            task.setJSONInput(gson.toJson(jsonObj));
            task.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse curlResponse) {
                    Log.d(tag,"/xun/app/crypto/address/set (Status) => " + curlResponse.getStatus());
                    Log.d(tag,"/xun/app/crypto/address/set (Code) => " + curlResponse.getCode());
                    Log.d(tag,"/xun/app/crypto/address/set (Message) => " + curlResponse.getMessage());
                    Log.d(tag,"/xun/app/crypto/address/set (Data) => " + curlResponse.getData());
                    getWalletInfo("setaddress");
                }
            });
            task.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse curlResponse) {
                    Log.i(tag,"Connection Error");
                }
            });
            task.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse curlResponse) {
                    Log.d(tag,"/xun/app/crypto/address/set (Status) => " + curlResponse.getStatus());
                    Log.d(tag,"/xun/app/crypto/address/set (Code) => " + curlResponse.getCode());
                    Log.d(tag,"/xun/app/crypto/address/set (Message) => " + curlResponse.getMessage());
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void backupCryptoAddressAndKeyToJsonFile(){
        if (!getCryptoPrivateAddress().isEmpty() && !getCryptoPrivateKey().isEmpty()){
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("privateAddress", getCryptoPrivateAddress());

            if(!Utils.containsHexPrefix(getCryptoPrivateKey())) {

                jsonObj.addProperty("privateKey", getCryptoPrivateKey());
            }else{

                jsonObj.addProperty("privateKey", getCryptoPrivateKey());
            }

            Gson gson = new Gson();
            String finalString = gson.toJson(jsonObj);
            if (!finalString.isEmpty()){

                try {
                    ContextWrapper cw = new ContextWrapper(context);
                    File directory = cw.getDir("crypto_json", Context.MODE_PRIVATE);
                    File file = new File(directory, "wallet." + getCryptoPrivateAddress().concat(".json"));
                    FileWriter fw = new FileWriter(file);
                    fw.append(finalString);
                    fw.flush();
                    fw.close();

                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getBusinessID() {
        return businessID;
    }

    public void setBusinessID(String businessID) {
        Log.i(tag,"Application Set Business ID = "+businessID);
        this.businessID = businessID;
    }

    public String getBusinessRole() {
        return businessRole;
    }

    public void setBusinessRole(String businessRole) {
        this.businessRole = businessRole;
    }
}
