package net.meltetro;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.meltetro.helper.MessageLogDBHelper;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Group;
import net.meltetro.model.GroupMember;
import net.meltetro.model.Wallet;
import net.meltetro.security.RSA;
import net.meltetro.util.CSVUtils;
import net.meltetro.util.CryptoCurlWebService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.WalletUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application-wide state. Activity lifecycle callbacks track the current activity and
 * foreground/background transitions, and the class also holds the group, RSA key, wallet and
 * message-log sync helpers.
 */
public class XunApplication extends MultiDexApplication implements
        Application.ActivityLifecycleCallbacks {

    private static Context context;
    private String tag = getClass().getSimpleName();
    private LocalBroadcastManager localBroadcastManager;
    private WeakReference<Activity> activityWeakReference = null;

    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations =  false;
    private byte[] memberImage = null;

    private String lastLogSentDate;
    private ThreadPoolExecutor sendMessageLogExecutor;

    private boolean isUpdatingFCMAccessToken;
    private boolean processingUserBusinessInfos;
    private boolean processingJoinedGroups;
    private boolean uploadingRSAKey;
    /**
     * Members are passed without the chat domain, which is appended for every lookup and insert.
     * Only an entry that neither has the Admin role nor is an active member of the group leads to
     * an insert.
     */
    public void insertGroupAdmin(ArrayList<String> adminMember, String groupID, String memberType, String inviterJid, long joinTime){
        Log.i(tag, "insert admin to databse");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        GroupMember groupMember = new GroupMember();
        // Cleared on each call so an image from an earlier call is not reused.
        memberImage = null;
        for (int i = 0; i < adminMember.size(); i++) {
            // Single quotes are doubled in every interpolated value so the SQL string literals
            // stay well formed.
            String sql = "SELECT memberJid FROM groupmember WHERE groupJid ='"+ String.valueOf(groupID).replace("'", "''") + "' AND memberActive = 1 AND memberJid ='" + String.valueOf(adminMember.get(i)).replace("'", "''") + "@prod.chat.example'";
            ArrayList<ArrayList> getadmin = databaseHelper.freeStyleSelect(sql);
            sql = "SELECT memberJid FROM groupmember WHERE groupJid ='"+ String.valueOf(groupID).replace("'", "''") + "' AND memberActive = 1 AND memberJid ='" + String.valueOf(adminMember.get(i)).replace("'", "''") + "@prod.chat.example' AND memberType = 'Admin'";
            ArrayList<ArrayList> getadminrole = databaseHelper.freeStyleSelect(sql);
            if(getadminrole.isEmpty()) {
                if (!getadmin.isEmpty()) {
                    Log.i(tag, "add not empty");
                } else {
                    for (int j = 0; j < adminMember.size(); j++) {
                        String getMemberPhoneNumber = adminMember.get(j).split("@")[0];

                        List params = new ArrayList<String>();
                        params.add("phone_number");
                        // The contact lookup uses the part before "@". For an entry without "@",
                        // that is the whole entry.
                        sql = "SELECT name, image FROM " + "contactlist" + " WHERE " + params.get(0) + " ='" + adminMember.get(j).split("@")[0].replace("'", "''") + "'";
                        ArrayList<ArrayList> getResult = databaseHelper.freeStyleSelect(sql);
                        if (!getResult.isEmpty()) {
                            if(getResult.get(0).get(0) != null) {
                                groupMember.setMemberName(getResult.get(0).get(0).toString());
                            }
                            if(getResult.get(0).get(1) != null) {
                                // The contact image is read from its stored path and written again
                                // under a file keyed by the member entry. The returned path is
                                // stored as a string.
                                memberImage = General.readImageFile((String)getResult.get(0).get(1).toString());
                                String imgPath = String.valueOf(General.writeImageFile(context, adminMember.get(j),memberImage));
                                groupMember.setMemberImagePath(imgPath);
                            }


                            groupMember.setMemberJid(adminMember.get(j) + "@prod.chat.example");
                            groupMember.setGroupJid(groupID);
                            groupMember.setMemberType(memberType);
                            groupMember.setMemberJoinTime(joinTime);
                            groupMember.setInviterJid(inviterJid);
                            groupMember.setAppointerJid("");
                            groupMember.setAppointedTimeStamp(0);
                            groupMember.setMemberActive(true);
                            groupMember.setRemoverJid("");
                            groupMember.setRemovedTimeStamp(0);
                            databaseHelper.addGroupMember(groupMember);
                        } else {
                            // With no contact match, the raw member entry serves as the display
                            // name.
                            groupMember.setMemberName(adminMember.get(j));
                            groupMember.setMemberJid(adminMember.get(j) + "@prod.chat.example");
                            groupMember.setGroupJid(groupID);
                            groupMember.setMemberType(memberType);
                            groupMember.setMemberJoinTime(joinTime);
                            groupMember.setInviterJid(inviterJid);
                            groupMember.setAppointerJid("");
                            groupMember.setAppointedTimeStamp(0);
                            groupMember.setMemberActive(true);
                            groupMember.setRemoverJid("");
                            groupMember.setRemovedTimeStamp(0);
                            databaseHelper.addGroupMember(groupMember);
                        }
                    }
                }
                Log.i(tag, "check=>5" + adminMember.toString());
            }
        }
    }
    /**
     * Creates a group row only if no active row with this JID exists.
     */
    public void insertGroupToDatabase(String remoteJid, String full_name, String invitationCallbackUrl, String welcomeMessage1, String description, int status, long createdTimeStamp, String remoteUsername, String roomJid, byte[] groupImage){
        Log.i(tag, "insertGroupToDatabase");
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        Group group = new Group();
        // Only active rows count as existing.
        String sql = "SELECT groupJid FROM groupinfo WHERE groupJid ='"+ String.valueOf(remoteJid).replace("'", "''") + "' AND groupActive = 1";
        ArrayList<ArrayList> getResult = databaseHelper.freeStyleSelect(sql);
        if (!getResult.isEmpty()) {
            sql = "UPDATE groupinfo SET groupActive = 1 WHERE groupJid ='"+ String.valueOf(remoteJid).replace("'", "''") + "' AND groupActive = 0";
            databaseHelper.freeStyleSelect(sql);
        } else {
            if (groupImage != null) {
                String imgPath = String.valueOf(General.writeImageFile(context, remoteJid, groupImage));
                group.setGroupImagePath(imgPath);
            }

            group.setGroupActive(true);
            group.setGroupJid(remoteJid);
            group.setGroupType(roomJid);
            group.setGroupLink("");
            group.setGroupName(full_name);
            group.setGroupDescription(description);
            group.setGroupCallbackURL(invitationCallbackUrl);
            group.setGroupWelcomeMessage(welcomeMessage1);
            group.setGroupWelcomeMessageStatus(status);


            String imgPath = String.valueOf(General.writeImageFile(context, remoteJid, groupImage));
            group.setGroupImagePath(imgPath);

            group.setGroupCreatorJid(remoteUsername);
            group.setCreatedTimeStamp(createdTimeStamp);
            databaseHelper.addGroup(group);
        }
    }
    public boolean isUploadingRSAKey(){
        return uploadingRSAKey;
    }
    public void uploadRSAPublicKeyToServer(){

        // Set before any check. The only places that clear it are the request listeners below.
        uploadingRSAKey = true;

        Log.i(tag, "upload RSA public key to server");

        SharedPreferences prefs = getSharedPreferences("xunPreferences",
                Context.MODE_PRIVATE);

        // A new pair is generated if either key is missing. The keys are then read back from the
        // preferences rather than from keyMap.
        if(prefs.getString("publicKey", "").equals("") || prefs.getString("privateKey", "").equals("")){
            try {
                Map<String, Object> keyMap = RSA.initKey();
                setPublicKey(RSA.getPublicKey(keyMap));
                setPrivateKey(RSA.getPrivateKey(keyMap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(tag, "RSA public key = " + prefs.getString("publicKey", ""));
        Log.i(tag, "RSA private key set = " + !prefs.getString("privateKey", "").equals(""));

        // Make sure that RSA key is not empty
        if (! prefs.getString("publicKey", "").equals("") || ! prefs.getString("privateKey", "").equals("")) {

            JsonObject rsaKeyObject = new JsonObject();
            // The request body is {"mobile": <stored username>, "public_key": <stored public
            // key>}.
            rsaKeyObject.addProperty("mobile", prefs.getString("username", ""));
            rsaKeyObject.addProperty("public_key", prefs.getString("publicKey", ""));

            Gson gson = new Gson();
            CurlWebService curlWebServiceForRSA = new CurlWebService(getApplicationContext());
            curlWebServiceForRSA.setUrl("/xun/encryption/public_key/user/update");
            curlWebServiceForRSA.setRequestMethod(CurlWebService.RequestMethod.POST);
            curlWebServiceForRSA.setJSONInput(gson.toJson(rsaKeyObject));

            curlWebServiceForRSA.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse response) {
                    Log.d(tag, "/xun/encryption/public_key/user/update (Status) => " + response.getStatus());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Code) => " + response.getCode());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Message) => " + response.getMessage());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Data) => " + response.getData());
                    uploadingRSAKey = false;
                }
            });

            curlWebServiceForRSA.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse response) {
                    uploadingRSAKey = false;
                }
            });

            curlWebServiceForRSA.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse response) {
                    Log.d(tag, "/xun/encryption/public_key/user/update (Status) => " + response.getStatus());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Code) => " + response.getCode());
                    Log.d(tag, "/xun/encryption/public_key/user/update (Message) => " + response.getMessage());
                    uploadingRSAKey = false;
                }
            });

            // Runs on the shared parallel AsyncTask pool rather than the default serial executor.
            curlWebServiceForRSA.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
    public void getWalletInfo(){
        getWalletInfo("");
    }
    public void getWalletInfo(String from){
        JsonObject jsonObject = new JsonObject();

        JsonObject jsonObject1 = new JsonObject();
        jsonObject1.addProperty("address", getCryptoPrivateAddress());
        jsonObject1.addProperty("languageType", "en");
        jsonObject1.addProperty("creditSort", "asc");

        jsonObject.addProperty("command", "getWalletInfo");
        jsonObject.addProperty("partnerSite", "xun");
        jsonObject.add("params", jsonObject1);

        Gson gson = new Gson();
        CryptoCurlWebService curlWebService = new CryptoCurlWebService();
        curlWebService.setUrl("https://crypto.wallet.example/bcForwarder.php");
        curlWebService.setRequestMethod(CryptoCurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(jsonObject));
        curlWebService.setTaskCompletedListener(new CryptoCurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {

                // The "data" entry is a list of JSONObjects, one per wallet.
                ArrayList getDataCurlArr = (ArrayList) response.getData().get("data");

                ArrayList<String> walletTypeArr = new ArrayList<>();
                // A JSONException skips only the current entry. The remaining wallets are still
                // stored.
                for (int i = 0; i < getDataCurlArr.size(); i++) {
                    try {
                        JSONObject dataObj = (JSONObject) getDataCurlArr.get(i);
                        String walletName = "";
                        String walletType = "";
                        String unit = "";
                        String feeType = "";
                        // Both update times are the parse time, not values from the response.
                        long lastUpdateBalance = System.currentTimeMillis();
                        long lastUpdateAddress = System.currentTimeMillis();
                        // Absent fields fall back to "0" for unitConversion and balance and to ""
                        // for the rest.
                        String unitConversion = "0";
                        String exchangeRate = "";
                        String confTarget = "";
                        String minerFee = "";
                        String balance = "";



                        if(dataObj.has("walletName")){
                            walletName = dataObj.getString("walletName");
                        }
                        if(dataObj.has("walletType")){
                            walletType = dataObj.getString("walletType");
                            // Only entries that carry walletType are collected here. Pruning below
                            // uses this list.
                            walletTypeArr.add(walletType);
                        }
                        if(dataObj.has("feeType")){
                            feeType = dataObj.getString("feeType");
                        }
                        if(dataObj.has("unit")){
                            unit = dataObj.getString("unit");
                        }
                        if(dataObj.has("balance")){
                            balance = dataObj.getString("balance");
                        }else{
                            balance = "0";
                        }
                        if(dataObj.has("unitConversion")){
                            unitConversion = dataObj.getString("unitConversion");
                        }
                        if(dataObj.has("exchangeRate")){
                            exchangeRate = dataObj.getString("exchangeRate");
                        }
                        if(dataObj.has("confTarget")){
                            confTarget = dataObj.getString("confTarget");
                        }
                        if(dataObj.has("minerFee")){
                            minerFee = dataObj.getString("minerFee");
                        }
                        Log.i(tag, "testing full data = " + walletName + "," + walletType + "," + unit + "," + feeType + "," + lastUpdateBalance + "," + lastUpdateAddress+ "," + exchangeRate+ ",," + balance + "," + unitConversion + "," + confTarget + "," + minerFee + "," + (i + 1));
                        // The last argument is the 1-based position in the response, for example 3
                        // for the third entry.
                        queryWalletTable(walletName, walletType, unit, feeType, lastUpdateBalance, lastUpdateAddress, exchangeRate, balance, unitConversion, confTarget, minerFee, i + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Pruning runs only if the response named at least one type, so an empty or
                // typeless response never empties the wallet table. Otherwise every local wallet
                // whose type is absent from the response is deleted.
                if(walletTypeArr.size() > 0){
                    WalletDBHelper walletDBHelper = new WalletDBHelper(getApplicationContext());
                    ArrayList<String> walletParamsArr = new ArrayList<String>(){{
                        add("type");
                    }};
                    ArrayList<Wallet> walletArr = walletDBHelper.selectWalletTable(walletParamsArr, "", null, null, null);
                    if(walletArr.size() != 0){
                        for (Wallet wallet:walletArr) {
                            if(!walletTypeArr.contains(wallet.getType())){
                                // Membership is tested case-sensitively, but the delete matches
                                // lower(type). Single quotes are doubled to keep the SQL literal
                                // intact.
                                walletDBHelper.deleteWalletTable("lower(type) = '" + wallet.getType().toLowerCase().replace("'", "''") + "'");
                            }
                        }
                    }
                }

                // Only the "setaddress" caller triggers a live-price refresh, using the
                // lower-cased types of all stored wallets.
                if(from.equals("setaddress")){
                    WalletDBHelper walletDBHelper = new WalletDBHelper(getApplicationContext());
                    ArrayList<String> walletParamsArr = new ArrayList<String>(){{
                        add("type");
                    }};
                    ArrayList<Wallet> walletArr = walletDBHelper.selectWalletTable(walletParamsArr, "", null, null, null);
                    List<String> walletTypeArr1 = new ArrayList<>();
                    if(walletArr.size() != 0){
                        for(Wallet wallet: walletArr){
                            walletTypeArr1.add(wallet.getType().toLowerCase());
                        }
                        WalletUtils.callXunAPIGetCryptoLivePrice(new ArrayList<>(walletTypeArr1), getApplicationContext());
                    }
                }

                Intent intent = new Intent();
                intent.setAction("updateWalletInfo");
                intent.setAction("callAPIUpdateLivePrice");
                localBroadcastManager.sendBroadcast(intent);
            }
        });
        curlWebService.setTaskErrorListener(new CryptoCurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Status) => " + response.getStatus());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Code) => " + response.getCode());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Message) => " + response.getMessage());
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo (Data) => " + response.getData());
            }
        });

        curlWebService.setConnectionErrorListener(new CryptoCurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, "https://crypto.wallet.example/bcForwarder.php" + " getWalletInfo => onConnectionError");
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private boolean isSpamming = false;
    public boolean isSpamming() {return isSpamming;}
    public void setSpamming(boolean yes) {isSpamming = yes;}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        System.out.println("getCurrentActivityWeakReference onCreate and initialise activityWeakReference = " + activity);
        // A weak reference keeps the application from holding a destroyed activity. Both onCreate
        // and onResume overwrite it, so it points at the most recently created or resumed one.
        activityWeakReference = new WeakReference<>(activity);

    }

    @Override
    public void onActivityStarted(Activity activity) {

        // The started-activity count goes 0 to 1 only when the app comes to the foreground. During
        // a configuration change the old activity stops and the new one starts. The flag recorded
        // in onActivityStopped stays true across that gap, so no online status is sent.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            // App enters foreground
            sendOnlineStatus();
        }

        Log.i(tag, "onlineStatus");
    }

    @Override
    public void onActivityResumed(Activity activity) {

        System.out.println("getCurrentActivityWeakReference onResume and initialise activityWeakReference = " + activity);
        activityWeakReference = new WeakReference<>(activity);

        // Attempt to reconnect to XMPP when onActivityResumed
        Log.i(tag,"onresume hahaha");
        // Reconnect only when an XMPP instance already exists and reports it is disconnected.
        if (MyXMPP.instance != null && !MyXMPP.connected) {
            MyXMPP.instance.reconnect();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {

        Log.i(tag, "offlineStatus 1");
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // This must be read before the decrement. Otherwise a rotation would drop the count to 0
        // and send offline, and the recreated activity's start would then send online.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            // App enters background
            sendOfflineStatus();
        }

        Log.i(tag, "offlineStatus 2");
    }

    /**
     * Multiplies by the display density. For example, 16dp at density 2.0 gives 32px.
     */
    public float convertDpToPx(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * True only when none of the four startup calls is still running. uploadingRSAKey is cleared
     * by each of the three upload listeners: completed, connection error and task error.
     */
    public boolean isAllEssentialAPIsDone() {

        Log.i(tag, "isUpdatingFCMAccessToken = " + isUpdatingFCMAccessToken);
        Log.i(tag, "processingUserBusinessInfos = " + processingUserBusinessInfos);
        Log.i(tag, "processingJoinedGroups = " + processingJoinedGroups);
        Log.i(tag, "uploadingRSAKey = " + uploadingRSAKey);

        return !isUpdatingFCMAccessToken &&
                !processingUserBusinessInfos &&
                !processingJoinedGroups &&
                !uploadingRSAKey;
    }

    public String getLastLogSentDate() {
        return lastLogSentDate;
    }
    /**
     * Kept both in the field and in the "xunPreferences" preferences under "lastLogSentDate".
     */
    public void setLastLogSentDate(String date) {
        lastLogSentDate = date;

        SharedPreferences sharedPref = getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastLogSentDate", date);
        editor.apply();
        editor.commit();
    }


    /**
     * Each run handles one calendar day of message logs and then calls this method again for the
     * next day. The chain stops once the last sent date equals two days ago.
     */
    public void uploadMessageLogToBackend() {

        // No new work is queued while the executor is terminating.
        if (sendMessageLogExecutor == null || !sendMessageLogExecutor.isTerminating()) {

            // Caught up, so the executor is shut down. The next call after shutdown finishes
            // builds a new one.
            if (lastLogSentDate.equals(DateTimeFormatting.getTwoDaysAgoDate())) {
                if (sendMessageLogExecutor != null) sendMessageLogExecutor.shutdown();
                return;
            }

            if (sendMessageLogExecutor == null || sendMessageLogExecutor.isShutdown()) {
                // Pool size is twice the core count, so 4 cores give 8 threads. The queue is
                // unbounded, so execute never rejects while the pool is running.
                int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
                int core_pool_size = NUMBER_OF_CORES * 2;
                sendMessageLogExecutor = new ThreadPoolExecutor(core_pool_size, core_pool_size, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Select all message logs in db for the next log date
                    String getLogDate;
                    // With no stored date, processing starts at two days ago. Otherwise it resumes
                    // at the day after the last one sent.
                    if (lastLogSentDate.isEmpty())
                        getLogDate = DateTimeFormatting.getTwoDaysAgoDate();
                    else getLogDate = DateTimeFormatting.getNextDayDate(lastLogSentDate);

                    long getLogDateBeginTimestamp = DateTimeFormatting.getTimestampForLogDate(getLogDate);
                    // 86399999 is 24*60*60*1000 - 1, so the inclusive range covers exactly one day
                    // in milliseconds. A begin of 0 gives an end of 86,399,999.
                    long getLogDateEndTimestamp = getLogDateBeginTimestamp + 86399999;

                    Log.i(tag, "getLogDate = " + getLogDate);
                    Log.i(tag, "getLogDateBeginTimestamp = " + getLogDateBeginTimestamp);
                    Log.i(tag, "getLogDateEndTimestamp = " + getLogDateEndTimestamp);

                    MessageLogDBHelper mldbh = new MessageLogDBHelper(context);
                    ArrayList<String> queryParams = new ArrayList<String>() {{
                        add("msg_id");
                        add("sender_jid");
                        add("msg_timestamp");
                        add("receiver_jid");
                        add("stanza_type");
                        add("transmit_type");
                    }};

                    String queryWhere = "msg_timestamp >= " + getLogDateBeginTimestamp + " AND msg_timestamp <= " + getLogDateEndTimestamp;
                    ArrayList messageLogArr = new ArrayList<>();
                    messageLogArr.addAll(mldbh.queryMessageLogTable(queryParams, queryWhere, null, null, null));

                    if (! messageLogArr.isEmpty()) {

                        // The file name is transactionRecordv2__<log date>_<generated string>.
                        File file = General.createCSVFile(context, "transactionRecordv2__" + getLogDate + "_" + General.generateCustomisedString());
                        FileWriter fileWriter;

                        try {
                            fileWriter = new FileWriter(file);

                            ArrayList list = new ArrayList<>();
                            list.addAll(CSVUtils.messageLogObjectToList(messageLogArr));

                            for (int i = 0; i < list.size(); i++) {
                                final int finalI = i;
                                Log.i(tag, "list = " + ((List) list.get(finalI)).toString());
                                CSVUtils.writeLine(fileWriter, (List) list.get(finalI));
                            }

                            fileWriter.flush();
                            fileWriter.close();

                            // In debug mode the file goes to requestLinkFromBackendForLog as
                            // "auto_upload". Otherwise the day is marked sent at once, its logs
                            // are removed and the next day is queued.
                            if(isDeBugMode()){
                                requestLinkFromBackendForLog(file, getLogDate, getLogDateEndTimestamp, "auto_upload", false);
                            }else{
                                setLastLogSentDate(getLogDate);
                                // The condition is "<= end of day", so any older rows left behind
                                // are removed as well.
                                mldbh.deleteMessageLog("msg_timestamp <= ?",new String[]{String.valueOf(getLogDateEndTimestamp)});
                                uploadMessageLogToBackend();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // A day with no logs still advances the date, so gaps do not stall the
                        // chain.
                        setLastLogSentDate(getLogDate);
                        mldbh.deleteMessageLog("msg_timestamp <= ?",new String[]{String.valueOf(getLogDateEndTimestamp)});
                        uploadMessageLogToBackend();
                    }
                }
            };

            sendMessageLogExecutor.execute(runnable);
        }
    }
}
