package net.meltetro;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import net.meltetro.activity.MainActivity;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application for the app, built on MultiDexApplication, and registered as its own
 * ActivityLifecycleCallbacks. It keeps per-user state (username, push token, preference-backed
 * values) and runs the device and business sync requests. currentActivity is read by the request
 * callbacks to notify MainActivity only when it is the activity in front.
 */
public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public Activity currentActivity;
    private String tag = getClass().getSimpleName();
    private String username = "";
    private String fcmAccessToken = "";
    private boolean businessProcessing = false;
    private String cryptoPrivateKey;
    private String myqr;
    private String transactionCallbackURL;

    /**
     * Keeps the key in memory and persists it under "cryptoPrivateKey" in the private
     * "xunPreferences" file, so it is available again after a restart.
     */
    public void setCryptoPrivateKey(String result) {
        Log.i(tag, "setCryptoPrivateKey()");
        cryptoPrivateKey = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cryptoPrivateKey", cryptoPrivateKey);
        editor.apply();
        editor.commit();
    }

    /**
     * Reads from preferences rather than the myqr field, so the value survives a process restart.
     * It returns "" when nothing has been stored.
     */
    public String getMyQR() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        return sharedPreferences.getString("defaultMyQRBTCExtAddr", "");
    }

    /**
     * The value is persisted under "defaultMyQRBTCExtAddr", the same key getMyQR reads.
     */
    public void setMyQR(String result) {
        myqr = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("defaultMyQRBTCExtAddr", myqr);
        editor.apply();
        editor.commit();
    }

    /**
     * The value is persisted under "transactionCallbackURL", the same key
     * getTransactionCallbackURL reads.
     */
    public void setTransactionCallbackURL(String result) {
        transactionCallbackURL = result;
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("transactionCallbackURL", result);
        editor.apply();
        editor.commit();
    }

    /**
     * It returns "" when no callback URL has been stored.
     */
    public String getTransactionCallbackURL() {
        SharedPreferences sharedPreferences = getSharedPreferences("xunPreferences", MODE_PRIVATE);
        return sharedPreferences.getString("transactionCallbackURL", "");
    }

    private boolean isUpdatingFCMAccessToken = false;
    /**
     * Registers this device and its push token with the server. isUpdatingFCMAccessToken stays
     * true until one of the three listeners below runs, and each of them clears it.
     */
    public void updateFCMAccessToken() {
        isUpdatingFCMAccessToken = true;
        Log.i(tag, "updateFCMAccessToken");
        JsonObject param = new JsonObject();
        param.addProperty("mobile", username);
        param.addProperty("device_model", Build.BRAND + " " + Build.MODEL);
        param.addProperty("device_os", "1");
        param.addProperty("device_os_version", Build.VERSION.RELEASE);
        param.addProperty("device_access_token", fcmAccessToken);
        // device_google_play is "1" only when a push token is held. An empty token reports "0".
        if (!fcmAccessToken.equals("")) {
            param.addProperty("device_google_play", "1");
        } else {
            param.addProperty("device_google_play", "0");
        }
        // If the package lookup fails, app_version is simply omitted from the request.
        try {
            param.addProperty("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        param.addProperty("additional_info", "");
        Gson gson = new Gson();
        String url = "/xun/device/update";
        CurlWebService cWs = new CurlWebService(getApplicationContext());
        cWs.setUrl(url);
        cWs.setRequestMethod(CurlWebService.RequestMethod.POST);
        cWs.setJSONInput(gson.toJson(param));
        cWs.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, url + " (Status) => " + result.getStatus());
                Log.d(tag, url + " (Code) => " + result.getCode());
                Log.d(tag, url + " (Message) => " + result.getMessage());
                Log.d(tag, url + " (Data) => " + result.getData());
                isUpdatingFCMAccessToken = false;
            }
        });
        cWs.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                isUpdatingFCMAccessToken = false;
            }
        });
        cWs.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, url + " (Status) => " + result.getStatus());
                Log.d(tag, url + " (Code) => " + result.getCode());
                Log.d(tag, url + " (Message) => " + result.getMessage());
                isUpdatingFCMAccessToken = false;
                // Only a task error, not a connection error, reports the failure to MainActivity,
                // and only when it is the current activity.
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).failedToUpdateFCM();
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        cWs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private boolean processingUserBusinessInfos = false;
    public boolean isProcessingUserBusinessInfos() {
        return processingUserBusinessInfos;
    }
    /**
     * Fetches the businesses the current user follows, plus pending ones, and stores them locally.
     * It sets processingUserBusinessInfos and businessProcessing before the request goes out.
     */
    public void getUserFollowedBusiness() {
        processingUserBusinessInfos = true;
        Log.i(tag, "getUserFollowedBusiness");
        businessProcessing = true;
        Log.d(tag + "-UserFollowedBusiness", "callWebservice()");
        String uMobile = "";
        try {
            // The username is URL-encoded for the query string, e.g. "+6012" becomes "%2B6012". If
            // encoding throws, an empty mobile parameter is sent.
            uMobile = URLEncoder.encode(getUsername(), "UTF-8");
            Log.i(tag, uMobile);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String callurl = "/xun/business/follow/list/user?mobile=" + uMobile;
        CurlWebService cWs = new CurlWebService(getApplicationContext());
        cWs.setUrl(callurl);
        cWs.setRequestMethod(CurlWebService.RequestMethod.GET);
        cWs.setJSONInput("");
        cWs.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse result) {
                Log.d(tag, callurl + " (Status) => " + result.getStatus());
                Log.d(tag, callurl + " (Code) => " + result.getCode());
                Log.d(tag, callurl + " (Message) => " + result.getMessage());
                Log.d(tag, callurl + " (Data) => " + result.getData());
                Map<String, Object> resultdata = result.getData();
                DatabaseHelper.getInstance();
                BusinessDBHelper bh = new BusinessDBHelper(getApplicationContext());
                // The response data is expected to hold both lists. A missing key gives null here,
                // and the size and isEmpty checks below would then throw.
                ArrayList<JSONObject> xunBusinessBlock = (ArrayList<JSONObject>) resultdata.get("xun_business_follow");
                ArrayList<JSONObject> pendingBusinessBlock = (ArrayList<JSONObject>) resultdata.get("pending_business");
                // The user name and uuid in the query are escaped by doubling quotes, as noted
                // above, so a name like O'Neil is matched as O''Neil in SQL.
                Log.d(tag, "xunBusinessBlock = " + xunBusinessBlock);
                if (xunBusinessBlock.size() > 0) {
                    for (int i = 0; i < xunBusinessBlock.size(); i++) {
                        try {
                            JSONObject data = (JSONObject) xunBusinessBlock.get(i);
                            Business business = new Business();
                            String suuid = "";
                            String buuid = "";
                            String name = "";
                            String email = "";
                            String website = "";
                            String address1 = "";
                            String address2 = "";
                            String city = "";
                            String state = "";
                            String postal = "";
                            String country = "";
                            String info = "";
                            boolean verified = false;
                            int status = 0;
                            String companySize = "";
                            Date date = new Date();
                            boolean block = false;
                            boolean pin = false;
                            long pinTimestamp = 0;
                            // Merge rule for a followed business: each field takes the server
                            // value when its key is present, otherwise the value already stored
                            // locally, otherwise the default set here.
                            if (data.has("uuid")) {
                                suuid = data.getString("uuid");
                            }
                            if (data.has("business_uuid")) {
                                buuid = data.getString("business_uuid");
                            }
                            // Quotes are doubled so values stay inside the SQL string literals
                            String query = "SELECT id, " +
                                    "business_name, " +
                                    "business_image_path, " +
                                    "business_email, " +
                                    "business_website, " +
                                    "business_address_1, " +
                                    "business_address_2, " +
                                    "business_city, " +
                                    "business_state, " +
                                    "business_postal, " +
                                    "business_country, " +
                                    "business_info, " +
                                    "business_verified, " +
                                    "business_status, " +
                                    "business_company_size, " +
                                    "business_created_date, " +
                                    "business_block, " +
                                    "business_pin, " +
                                    "business_pin_timestamp FROM business WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND business_uuid = '" + buuid.replace("'", "''") + "'";
                            // Each returned row is a list of column values in the exact order of
                            // the SELECT above, so get(0) is id and get(18) is
                            // business_pin_timestamp. Reordering or adding columns in the query
                            // shifts every index used below. An empty result means the business is
                            // not yet stored for this user, and the defaults above are kept.
                            ArrayList businessBlock = DatabaseHelper.freeStyleSelect(query);
                            if (!businessBlock.isEmpty()) {
                                business.setRowID(Long.valueOf(((ArrayList)businessBlock.get(0)).get(0).toString()));
                                name = ((ArrayList)businessBlock.get(0)).get(1).toString();
                                if (((ArrayList)businessBlock.get(0)).get(2) != null) {
                                    if (!((ArrayList)businessBlock.get(0)).get(2).toString().equals("")) {
                                        General.readImageFile(((ArrayList)businessBlock.get(0)).get(2).toString());
                                    }
                                }
                                email = ((ArrayList)businessBlock.get(0)).get(3).toString();
                                website = ((ArrayList)businessBlock.get(0)).get(4).toString();
                                address1 = ((ArrayList)businessBlock.get(0)).get(5).toString();
                                address2 = ((ArrayList)businessBlock.get(0)).get(6).toString();
                                city = ((ArrayList)businessBlock.get(0)).get(7).toString();
                                state = ((ArrayList)businessBlock.get(0)).get(8).toString();
                                postal = ((ArrayList)businessBlock.get(0)).get(9).toString();
                                country = ((ArrayList)businessBlock.get(0)).get(10).toString();
                                info = ((ArrayList)businessBlock.get(0)).get(11).toString();
                                verified = ((ArrayList)businessBlock.get(0)).get(12).toString().equals("1");
                                // A non-numeric stored status throws here and drops this entry
                                // through the outer catch.
                                status = Integer.valueOf(((ArrayList)businessBlock.get(0)).get(13).toString());
                                companySize = ((ArrayList)businessBlock.get(0)).get(14).toString();
                                date = new Date();
                                // business_created_date is stored in seconds, and "0" means not
                                // set, which keeps the current time. A stored 1500 becomes 1500 *
                                // 1000 = 1,500,000 ms.
                                if (!((ArrayList)businessBlock.get(0)).get(15).toString().equals("0")) {
                                    long unixTime = Long.valueOf(((ArrayList)businessBlock.get(0)).get(15).toString()) * 1000;
                                    date.setTime(unixTime);
                                }
                                block = ((ArrayList)businessBlock.get(0)).get(16).toString().equals("1");
                                pin = ((ArrayList)businessBlock.get(0)).get(17).toString().equals("1");
                                pinTimestamp = Long.valueOf(((ArrayList)businessBlock.get(0)).get(18).toString());
                            }
                            if (data.has("uuid")) {
                                business.setUserUuid(data.getString("uuid"));
                            } else {
                                business.setUserUuid(suuid);
                            }
                            if (data.has("business_uuid")) {
                                business.setUuid(data.getString("business_uuid"));
                            } else {
                                business.setUuid(buuid);
                            }
                            business.setUserBelongID(getUsername());
                            if (data.has("business_name")) {
                                business.setName(data.getString("business_name"));
                            } else {
                                business.setName(name);
                            }
                            // The image is downloaded only for a URL containing ".jpg" or ".png".
                            // The bytes are kept only if BitmapFactory can decode them, otherwise
                            // the image is set to null. When the key is absent, the image is left
                            // as the Business default.
                            if (data.has("business_profile_picture_url")) {
                                Log.i(tag, "business profile picture url = " + data.getString("business_profile_picture_url"));
                                if (!data.getString("business_profile_picture_url").equals("") && !data.getString("business_profile_picture_url").equals("undefined") && !data.getString("business_profile_picture_url").equals(" ") && data.getString("business_profile_picture_url") != null) {
                                    String url = data.getString("business_profile_picture_url");
                                    if (url.contains(".jpg") || url.contains(".png")) {
                                        byte[] imgBlob = General.fromUrlToByteArray(new URL(url));
                                        Bitmap bmp;
                                        bmp = BitmapFactory.decodeByteArray(imgBlob, 0, imgBlob.length);
                                        if (bmp != null) {
                                            business.setImage(imgBlob);
                                        } else {
                                            business.setImage(null);
                                        }
                                    } else {
                                        business.setImage(null);
                                    }
                                } else {
                                    business.setImage(null);
                                }
                            }
                            if (data.has("business_email_address")) {
                                business.setEmail(data.getString("business_email_address"));
                            } else {
                                business.setEmail(email);
                            }
                            if (data.has("business_website")) {
                                business.setWebsite(data.getString("business_website"));
                            } else {
                                business.setWebsite(website);
                            }
                            if (data.has("business_address1")) {
                                business.setAddress1(data.getString("business_address1"));
                            } else {
                                business.setAddress1(address1);
                            }
                            if (data.has("business_address2")) {
                                business.setAddress2(data.getString("business_address2"));
                            } else {
                                business.setAddress2(address2);
                            }
                            if (data.has("business_city")) {
                                business.setCity(data.getString("business_city"));
                            } else {
                                business.setCity(city);
                            }
                            if (data.has("business_state")) {
                                business.setState(data.getString("business_state"));
                            } else {
                                business.setState(state);
                            }
                            if (data.has("business_postal")) {
                                business.setPostal(data.getString("business_postal"));
                            } else {
                                business.setPostal(postal);
                            }
                            if (data.has("business_country")) {
                                business.setCountry(data.getString("business_country"));
                            } else {
                                business.setCountry(country);
                            }
                            if (data.has("business_info")) {
                                business.setInfo(data.getString("business_info"));
                            } else {
                                business.setInfo(info);
                            }
                            if (data.has("business_verified")) {
                                if (data.getInt("business_verified") == 1) {
                                    business.setVerified(true);
                                } else {
                                    business.setVerified(false);
                                }
                            } else {
                                business.setVerified(verified);
                            }
                            if (data.has("business_status")) {
                                business.setStatus(data.getInt("business_status"));
                            } else {
                                business.setStatus(status);
                            }
                            if (data.has("business_company_size")) {
                                business.setCompanySize(data.getString("business_company_size"));
                            } else {
                                business.setCompanySize(companySize);
                            }
                            if (data.has("business_created_date")) {
                                String dataIn = data.getString("business_created_date");
                                // In this pattern 'T' and 'Z' are matched as literal characters,
                                // so no zone is read from the text. The time is taken in the
                                // device's default time zone. If parsing fails, the created date
                                // is left unset rather than falling back to the stored date.
                                SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                try {
                                    Date businessCreatedDate = readFormat.parse(dataIn);
                                    business.setCreatedDate(businessCreatedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                business.setCreatedDate(date);
                            }
                            // Every entry in this list is marked followed. Block and pin flags
                            // come only from the local row, so a refresh from the server never
                            // changes them.
                            business.setFollowed(true);
                            business.setBlock(block);
                            business.setPinned(pin);
                            business.setPinnedTimestamp(pinTimestamp);
                            // The row must exist before the two UPDATE statements below can attach
                            // the image path to it.
                            DatabaseHelper.addBusiness(business);
                            // The chatroom key is the part of the business uuid before the first
                            // '@', e.g. "abc@host" gives "abc". A uuid without '@' is used whole.
                            String bchatroomuuid = business.getUuid().split("\\@")[0];
                            String filepath = General.writeImageFile(getBaseContext(), bchatroomuuid, business.getImage());
                            // Points this user's chatroom for the business at the image file just
                            // written, with values quoted the same way as in the SELECT.
                            String strSQLQuery = "UPDATE chatroom SET " + "chatroom_image_path = '" + String.valueOf(filepath).replace("'", "''") + "'" + "WHERE chatroom_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND " + "chatroom_business_uuid = '" + bchatroomuuid.replace("'", "''") + "'";
                            DatabaseHelper.freeStyleQuery(strSQLQuery);
                            filepath = General.writeImageFile(getBaseContext(), bchatroomuuid, business.getImage());
                            strSQLQuery = "UPDATE business SET " +
                                    "business_image_path = '" + String.valueOf(filepath).replace("'", "''") + "' " +
                                    "WHERE business_user_belong_id = '" + String.valueOf(getUsername()).replace("'", "''") + "' AND " +
                                    "business_uuid = '" + bchatroomuuid.replace("'", "''") + "'";
                            DatabaseHelper.freeStyleQuery(strSQLQuery);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        businessProcessing = false;
                    }
                }
                // Pending businesses are stored as not followed and not blocked, and they skip the
                // local-row merge. Fields missing from the server are left at Business defaults,
                // except verified, status, company size and created date, which get explicit
                // defaults below.
                if (!pendingBusinessBlock.isEmpty()) {
                    for (JSONObject data: pendingBusinessBlock) {
                        Business business = new Business();
                        business.setFollowed(false);
                        business.setBlock(false);
                        business.setUserBelongID(getUsername());
                        try {
                            if (data.has("uuid")) {
                                business.setUserUuid(data.getString("uuid"));
                            }
                            if (data.has("business_uuid")) {
                                business.setUuid(data.getString("business_uuid"));
                            }
                            if (data.has("business_email_address")) {
                                business.setEmail(data.getString("business_email_address"));
                            }
                            if (data.has("business_name")) {
                                business.setName(data.getString("business_name"));
                            }
                            if (data.has("business_website")) {
                                business.setWebsite(data.getString("business_website"));
                            }
                            if (data.has("business_address1")) {
                                business.setAddress1(data.getString("business_address1"));
                            }
                            if (data.has("business_address2")) {
                                business.setAddress2(data.getString("business_address2"));
                            }
                            if (data.has("business_city")) {
                                business.setCity(data.getString("business_city"));
                            }
                            if (data.has("business_state")) {
                                business.setState(data.getString("business_state"));
                            }
                            if (data.has("business_postal")) {
                                business.setPostal(data.getString("business_postal"));
                            }
                            if (data.has("business_country")) {
                                business.setCountry(data.getString("business_country"));
                            }
                            if (data.has("business_info")) {
                                business.setInfo(data.getString("business_info"));
                            }
                            if (data.has("business_profile_picture_url")) {
                                if (data.get("business_profile_picture_url") != null) {
                                    if (!data.get("business_profile_picture_url").toString().equals("undefined") || !data.get("business_profile_picture_url").toString().replace(" ", "").equals("")) {
                                        String url = data.get("business_profile_picture_url").toString();
                                        if (url.contains(".jpg") || url.contains(".png")) {
                                            try {
                                                byte[] imgBlob = General.fromUrlToByteArray(new URL(url));
                                                if (imgBlob != null) {
                                                    // Unlike followed businesses, only the written file
                                                    // path is stored here, keyed by the full business
                                                    // uuid, and no image bytes are set on the object.
                                                    String filepath = General.writeImageFile(getApplicationContext(), business.getUuid(), imgBlob);
                                                    business.setImagePath(String.valueOf(filepath));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            if (data.has("business_verified")) {
                                if (data.getInt("business_verified") == 1) {
                                    business.setVerified(true);
                                } else {
                                    business.setVerified(false);
                                }
                            } else {
                                // A business without a verified flag is stored as unverified.
                                business.setVerified(false);
                            }
                            if (data.has("business_created_date")) {
                                String dataIn = data.getString("business_created_date");
                                SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                try {
                                    Date businessCreatedDate = readFormat.parse(dataIn);
                                    business.setCreatedDate(businessCreatedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                business.setCreatedDate(new Date());
                            }
                            if (data.has("business_status")) {
                                business.setStatus(data.getInt("business_status"));
                            } else {
                                business.setStatus(0);
                            }
                            if (data.has("business_company_size")) {
                                business.setCompanySize(data.getString("business_company_size"));
                            } else {
                                business.setCompanySize("");
                            }
                            // Upsert keyed on business_uuid: insert when no row matches, otherwise
                            // update the existing one.
                            if (bh.countExistingBusiness("business_uuid = ?", new String[]{business.getUuid()}) == 0) {
                                bh.insertBusiness(business);
                            } else {
                                bh.updateBusiness(business);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(tag, "Inserted index " + pendingBusinessBlock.indexOf(data) + " pending business");
                    }
                }
                // instanceof is false when currentActivity is null or another activity, so no
                // notification is sent then.
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                // Every outcome ends by notifying MainActivity and then fetching employee business
                // accounts. This holds for success, connection error and task error alike, so that
                // step always follows this one.
                getEmployeeBusinessAccount();
            }
        });
        cWs.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse result) {
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                getEmployeeBusinessAccount();
            }
        });
        cWs.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse result) {
                Log.d(tag, callurl + " (Status) => " + result.getStatus());
                Log.d(tag, callurl + " (Code) => " + result.getCode());
                Log.d(tag, callurl + " (Message) => " + result.getMessage());
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).afterUpdateBusiness();
                }
                getEmployeeBusinessAccount();
            }
        });
        cWs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
    
}
