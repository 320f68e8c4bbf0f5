package net.meltetro;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.LiveChatDBHelper;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChat;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application object that pulls the signed-in user's block list, privacy setting and business
 * staff data from the server and mirrors them into local tables.
 */
public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Log tag. getBusinessAccountTagInfo has its own parameter and local named tag, so that method
     * reaches this field through this.tag or XunApplication.this.tag.
     */
    private String tag = this.getClass().getSimpleName();
    private ArrayList<String> userBlockList = new ArrayList<String>();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared once every tag-detail request has answered, or as soon as any business request fails
     * or there is nothing to fetch.
     */
    private boolean processingUserBusinessInfos;
    /**
     * Expected number of tag-detail responses, set from the tags array before those requests are
     * sent, and compared for equality with totalCalledBusinessTagsInfo.
     */
    private int totalBusinessTagsInfoCall;
    private int totalCalledBusinessTagsInfo;

    /**
     * Replaces the local blockeduser table with the server's block list. On a task or connection
     * error the table is left as it was.
     */
    public void getUserBlockedList() {
        Log.d(tag, "callWebservice()");
        String username= "";
        try {
            // Encoded so characters such as '+' in a phone number reach the query string intact.
            // UTF-8 is always supported in Java, so the catch should not run in practice; if it
            // did, the request would go out with an empty mobile.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/user/block/list?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                userBlockList = (ArrayList<String>) data.get("block_list");

                DatabaseHelper.getInstance();
                // Emptied before inserting, so numbers no longer on the server list also disappear
                // locally.
                DatabaseHelper.truncateTable("blockeduser");
                if(userBlockList.size() > 0) {
                    for(int i=0; i < userBlockList.size(); i++) {
                        BlockedUser blockedUser = new BlockedUser();

                        // Records when this sync stored the number, not when the user blocked it.
                        long currentTimestamp = System.currentTimeMillis();
                        String mobileNumber = userBlockList.get(i);

                        // quotes are doubled so the number stays inside the SQL literal
                        StringBuilder selectQuery = new StringBuilder("SELECT id FROM blockeduser");
                        selectQuery.append(" WHERE blocked_number = '" + String.valueOf(mobileNumber).replace("'", "''") + "'");

                        // Skips numbers already inserted in this pass, so a number listed twice by
                        // the server gives one row.
                        if(DatabaseHelper.freeStyleSelect(selectQuery.toString()).isEmpty()) {
                            blockedUser.setBlockedContactNumber(mobileNumber);
                            blockedUser.setBlockedTimestamp(currentTimestamp);
                            DatabaseHelper.addBlockedUser(blockedUser);
                        }
                    }
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the businesses where the user holds tags and sends one tag-detail request per tag. An
     * empty result clears the processing flag at once.
     */
    public void getEmployeeBusinessAccount(){
        Log.i(tag, "callWebservice for business account");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/app/business/tag/user/list?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                ArrayList<Object> datetimeObject=(ArrayList<Object>) data.get("result");
                String business_jid="";
                if(datetimeObject.size()==0){
                   processingUserBusinessInfos = false;
                }else{
                    for(int i=0;i<datetimeObject.size();i++){
                        try {
                            JSONArray tagsArray = ((JSONObject)datetimeObject.get(i)).getJSONArray("tags");
                            // String.valueOf turns a numeric business_id into text as well.
                            business_jid=String.valueOf(((JSONObject)datetimeObject.get(i)).get("business_id"));

                            if(tagsArray.length() > 0) {
                                // Assigned before any detail request is sent, so the completion
                                // count in getBusinessAccountTagInfo has its target when responses
                                // arrive.
                                totalBusinessTagsInfoCall = tagsArray.length();
                                for (int u = 0; u < tagsArray.length(); u++) {
                                    String tag = tagsArray.get(u).toString();
                                    getBusinessAccountTagInfo(business_jid,tag);
                                }
                            } else {
                                processingUserBusinessInfos = false;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                processingUserBusinessInfos = false;
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Reads the profile picture privacy setting and stores it under its display label. A value
     * other than everyone, contacts or nobody leaves the stored setting unchanged.
     */
    public void getAccountPrivacyStatusAPI(){
        Log.i(tag, "callWebservice for account privacy ");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/user/setting/account/privacy?mobile=" + username;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(tag, callurl + " (Data) => " + curlResponse.getData());

                Map<String, Object> data = curlResponse.getData();
                Map<String, Object> userPrivacyObject=(Map<String, Object>) data.get("privacy");
                Log.i(tag,"dddwww"+(userPrivacyObject!=null ? userPrivacyObject.get("profile_picture") : null));
                if(userPrivacyObject!=null){
                    // When privacy is present it must contain profile_picture, because equals is
                    // called on that value directly.
                    if(userPrivacyObject.get("profile_picture").equals("everyone")){
                        setAccountPrivacyStatus("Everyone");
                    }else if(userPrivacyObject.get("profile_picture").equals("contacts")){
                        setAccountPrivacyStatus("My contacts");
                    }else if(userPrivacyObject.get("profile_picture").equals("nobody")){
                        setAccountPrivacyStatus("Nobody");
                    }
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(tag, callurl + " (Message) => " + curlResponse.getMessage());
            }
        });
        // Plain execute() uses AsyncTask's default serial executor, so this request queues behind
        // other execute() tasks. The other requests here run on the thread pool.
        curlWebService.execute();
    }

    /**
     * For one business tag, stores a staff row for each other employee, one for the user, a BC
     * live chat row and, if missing, a business account row. It then counts the response toward
     * the completion broadcast.
     */
    public void getBusinessAccountTagInfo(String businessJID,String tag){
        Log.i(this.tag, "callWebservice for business account tag information");
        String username= "";
        try {
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String callurl = "/xun/app/business/tag/detail?mobile=" + username+"&business_id="+businessJID+"&tag="+tag;
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                // The outer class name is needed because the local tag declared below shadows the
                // log tag.
                Log.d(XunApplication.this.tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(XunApplication.this.tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(XunApplication.this.tag, callurl + " (Message) => " + curlResponse.getMessage());
                Log.d(XunApplication.this.tag, callurl + " (Data) => " + curlResponse.getData());

                // staff data
                BusinessStaffDBHelper businessStaffDBHelper = new BusinessStaffDBHelper(XunApplication.this);
                BusinessAccountDBHelper businessAccountDBHelper = new BusinessAccountDBHelper(XunApplication.this);
                LiveChatDBHelper liveChatDBHelper = new LiveChatDBHelper(XunApplication.this);
                String tag = "";
                String tag_description = "";
                String employee_mobile = "";

                String employee_id = "";
                String employee_role = "";
                String created_date = "";
                String business_id = "";
                Map<String, Object> data = curlResponse.getData();
                Map<String, Object> dataResult = (Map<String, Object>) data.get("result");
                ArrayList<Object> employeesArray = (ArrayList<Object>) dataResult.get("employees");
                if (dataResult.get("tag") != null)
                    tag = dataResult.get("tag").toString();
                if (dataResult.get("tag_description") != null)
                    tag_description = dataResult.get("tag_description").toString();
                if (dataResult.get("business_id") != null)
                    business_id = dataResult.get("business_id").toString();
                for (int i = 0; i < employeesArray.size(); i++) {

                    if(((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null){
                        // The entry matching the user's own mobile is only remembered here. Its id
                        // and role feed the user's own staff and account rows after the loop. If
                        // no entry matches, employee_id stays "" and the user's employee ID
                        // becomes "@support.im-server.example".
                        if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").equals(getUsername())) {
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_role") != null) {
                                employee_role = ((Map<String, Object>) employeesArray.get(i)).get("employee_role").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null) {
                                employee_mobile = ((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_id") != null) {
                                employee_id = ((Map<String, Object>) employeesArray.get(i)).get("employee_id").toString();
                            }

                        }else {
                            String employeeMobile = "";
                            String employeeId = "";

                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_mobile") != null) {
                                employeeMobile = ((Map<String, Object>) employeesArray.get(i)).get("employee_mobile").toString();
                            }
                            if (((Map<String, Object>) employeesArray.get(i)).get("employee_id") != null) {
                                employeeId = ((Map<String, Object>) employeesArray.get(i)).get("employee_id").toString();
                            }


                            BusinessStaff staffDetail = new BusinessStaff();
                            // JIDs are built by appending the server domain. For example,
                            // business_id "42" gives "42@im-server.example", and employee ids get
                            // the support subdomain.
                            staffDetail.setBusinessJID(business_id + "@im-server.example");
                            staffDetail.setStaffJID(employeeMobile + "@im-server.example");
                            staffDetail.setActiveFlag(true);
                            staffDetail.setEmployeeID(employeeId + "@support.im-server.example");
                            staffDetail.setStreamBareJID(getUsername() + "@im-server.example");
                            staffDetail.setTagName(tag);
                            businessStaffDBHelper.insertBusinessStaff(staffDetail);

                            // fetch the staff member's nickname
                            apiGetStaffNickname(
                                    getUsername() + "@im-server.example",
                                    employeeId + "@support.im-server.example");
                        }

                    }
                }
                // get created date
                created_date = dataResult.get("created_date").toString();
                // Stays 0 if created_date does not parse. The line above requires created_date to
                // be present, since toString is called on it.
                long createTimestamp = 0;

                // The trailing Z is matched as a literal character, so the time is read in the
                // device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                try {

                    Date completed_date = formatter.parse(created_date);
                    createTimestamp = completed_date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.i(XunApplication.this.tag,"data for tag =" + tag + "," + tag_description+","+
                        business_id + "," + employee_id+","+
                        employee_mobile+","+ employee_role+","+
                        createTimestamp);

                BusinessStaff staffDetail = new BusinessStaff();
                staffDetail.setBusinessJID(business_id + "@im-server.example");
                staffDetail.setStaffJID(getUsername() + "@im-server.example");
                staffDetail.setActiveFlag(true);
                staffDetail.setEmployeeID(employee_id + "@support.im-server.example");
                staffDetail.setStreamBareJID(getUsername() + "@im-server.example");
                staffDetail.setTagName(tag);
                businessStaffDBHelper.insertBusinessStaff(staffDetail);

                // fetch the staff member's nickname
                apiGetStaffNickname(
                        getUsername() + "@im-server.example",
                        employee_id + "@support.im-server.example");

                // for business livechat convo
                if (!isLiveChatExist(
                        business_id + "@im-server.example", tag, "BC")) {
                    LiveChat liveChat = new LiveChat();
                    liveChat.setFilterConf("0000");
                    liveChat.setTagName(tag);
                    liveChat.setStreamBareJID(getUsername() + "@im-server.example");
                    liveChat.setBusinessJID(business_id + "@im-server.example");
                    liveChat.setCreatedTimestamp(createTimestamp);
                    liveChat.setRecordType("BC");

                    liveChatDBHelper.insertLiveChat(liveChat);

                } else {
                    // update
                    ContentValues cv = new ContentValues();
                    cv.put("created_timestamp", createTimestamp);
                    cv.put("record_type", "BC");
                    liveChatDBHelper.updateExistingLiveChat(cv,
                            "business_jid = ? AND tag_name = ? AND stream_bare_jid = ?",
                            new String[]{
                                    business_id + "@im-server.example",
                                    tag,
                                    getUsername() + "@im-server.example"});
                }

                BusinessDBHelper myBusinessDB = new BusinessDBHelper(XunApplication.this);
                ArrayList<String> select = new ArrayList<String>();
                select.add("business_name");

                // get business name
                ArrayList<Business> businessArrayList = new ArrayList<Business>();
                ArrayList<String> select1 = new ArrayList<>();
                select1.add("business_jid");

                // quotes are doubled so the values stay inside the SQL literals
                businessArrayList = myBusinessDB.selectBusinessTableQuery(select, "business_uuid='" + business_id.replace("'", "''") + "'", null, null, null);

                ArrayList<BusinessAccount> busAccount = new ArrayList<>();
                BusinessAccount businessAccount = new BusinessAccount();
                // The existence check keys on the businessJID passed in, while the row inserted
                // below uses business_id from the response. Both must name the same business for
                // the check to find an earlier row.
                busAccount = businessAccountDBHelper.selectBusinessAccountTableQuery(select1, "business_jid='" + String.valueOf(businessJID).replace("'", "''") + "@im-server.example" + "'", null, null, null);
                if (busAccount.size() < 1) {
                    businessAccount.setBusinessJID(business_id + "@im-server.example");
                    businessAccount.setStreamBareJID(getUsername() + "@im-server.example");
                    businessAccount.setBusinessRole(employee_role);
                    businessAccount.setActiveFlag(1L);


                    // If the business name is not cached locally, the account is stored without a
                    // name and the name is requested from the server.
                    if (businessArrayList.size() > 0) {
                        businessAccount.setBusinessName(businessArrayList.get(0).getName());
                        businessAccountDBHelper.insertBusinessAccount(businessAccount);
                        Log.i(XunApplication.this.tag, "businessArrayList > 0"+businessArrayList.get(0).getName());
                    } else {
                        Log.i(XunApplication.this.tag, "businessArrayList < 0 call api");
                        businessAccountDBHelper.insertBusinessAccount(businessAccount);
                        apiGetBusinessName(business_id);

                    }

                }

                // Only successful responses are counted. The error paths clear the flag without
                // counting or broadcasting. localBroadcastManager must be set before the first
                // tag-detail response arrives.
                totalCalledBusinessTagsInfo++;
                if (totalCalledBusinessTagsInfo == totalBusinessTagsInfoCall) {
                    processingUserBusinessInfos = false;

                    Intent intent = new Intent();
                    intent.setAction("refreshBusinessInfos");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.d(XunApplication.this.tag, callurl + " (Status) => " + curlResponse.getStatus());
                Log.d(XunApplication.this.tag, callurl + " (Code) => " + curlResponse.getCode());
                Log.d(XunApplication.this.tag, callurl + " (Message) => " + curlResponse.getMessage());
                processingUserBusinessInfos = false;
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
