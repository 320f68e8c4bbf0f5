package net.meltetro;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChat;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.vCard;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass that fetches chatroom, business and staff data from the webservice and
 * writes it into the local database helpers. Each request runs as a CurlWebService task, and its
 * completion listener does the database writes.
 */
public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    private String tag = getClass().getSimpleName();

    private static Context context;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared, along with a refresh broadcast, by apiGetBusinessName only when both counters below
     * are non-zero.
     */
    private boolean processingUserBusinessInfos;
    private int totalBusinessTagsInfoCall;
    private int totalCalledBusinessTagsInfo;

    /**
     * Fetches every chatroom the current user serves as an employee. A LiveChatUser row is stored
     * for each chatroom not yet known locally, and public senders also get an "LC" LiveChat row.
     */
    public void getAllChatroomStatus() {
        Log.i(tag, "callWebservice for live chat status");

        String user = "";
        String stream_jid = "";
        try {
            user = URLEncoder.encode(getUsername(), "UTF-8");
            stream_jid = URLEncoder.encode(getUsername() + "@im.example", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/app/business/chatroom/employee/all?mobile="+ user +"&stream_jid="+ stream_jid +"";

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
                Log.d(tag, callurl + " (Data) => " + response.getData());

                LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);
                LiveChatUserDBHelper lCUserHelper = new LiveChatUserDBHelper(XunApplication.this);

                // Each element is one chatroom entry. The list's shape depends on how
                // CurlWebService builds the "result" value.
                ArrayList<JSONObject> jsonObjs = (ArrayList<JSONObject>) response.getData().get("result");
                // These are declared outside the loop, so a key missing from one entry keeps the
                // value read from the previous entry. Before the first entry they hold "" and 0.
                String businessID = "";
                String tagName = "";
                String chatroomJID = "";
                long timeStamp = 0;
                String streamBareJID = "";
                String attendedStaffJID = "";
                String chatroomStatus = "";

                for(int i = 0; i < jsonObjs.size(); i++) {
                    try {
                        if(jsonObjs.get(i).get("user_jid") != null) {
                            streamBareJID = jsonObjs.get(i).get("user_jid").toString();
                        }
                        if(jsonObjs.get(i).get("modified_date") != null){
                            // Keeps the first 19 characters, "yyyy-MM-ddTHH:mm:ss", dropping any
                            // fractional seconds or offset. The value must be at least that long,
                            // and only JSONException is caught around this block.
                            String strModifiedDate = jsonObjs.get(i).get("modified_date").toString().substring(0, 19);
                            String strFormatedDate = strModifiedDate + "Z";
                            Log.i("tag", "modified date > " + strFormatedDate);
                            // The 'Z' is a quoted literal, not a zone pattern. The time is
                            // therefore read in the device's default time zone.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            Date d = null;
                            try {
                                d = f.parse(strFormatedDate);
                                // On a ParseException, timeStamp keeps the previous entry's value,
                                // or 0 for the first entry.
                                timeStamp = d.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if(jsonObjs.get(i).get("chat_room_status") != null) {
                            chatroomStatus = jsonObjs.get(i).get("chat_room_status").toString();
                        }
                        if(jsonObjs.get(i).get("chat_room_jid") != null) {
                            chatroomJID = jsonObjs.get(i).get("chat_room_jid").toString();
                        }
                        if(jsonObjs.get(i).get("business_id") != null) {
                            businessID = jsonObjs.get(i).get("business_id").toString();
                        }
                        if(jsonObjs.get(i).get("tag") != null) {
                            tagName = jsonObjs.get(i).get("tag").toString();
                        }
                        if(jsonObjs.get(i).get("attending_staff_jid") != null) {
                            attendedStaffJID = jsonObjs.get(i).get("attending_staff_jid").toString();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A chatroom is identified by business JID, tag name and chatroom JID. Rows
                    // that already exist are left as they are, so a changed status or attending
                    // staff is not written here.
                    int hasCount = lCUserHelper.countExistingLiveChatUser("business_jid = ? AND tag_name = ? AND chatroom_jid = ?", new String[]{businessID + "@im.example", tagName, chatroomJID});
                    if(hasCount < 1) {
                        LiveChatUser lcUser = new LiveChatUser();
                        lcUser.setArchive(false);
                        lcUser.setUnreadCount(0);
                        lcUser.setSenderJID(streamBareJID);
                        lcUser.setChatroomStatus(chatroomStatus);
                        lcUser.setAttendedStaffJID(attendedStaffJID);
                        lcUser.setChatroomJID(chatroomJID);
                        lcUser.setCreatedTimestamp(timeStamp);
                        lcUser.setTagName(tagName);
                        lcUser.setBusinessJID(businessID + "@im.example");
                        lcUser.setStreamBareJID(getUsername() + "@im.example");
                        // Any sender containing "public" is typed "LC", and all others "BC".
                        if(streamBareJID != null) {
                            if (streamBareJID.contains("public")) {
                                lcUser.setRecordType("LC");
                            } else {
                                lcUser.setRecordType("BC");
                            }
                        }

                        lCUserHelper.insertLiveChatUser(lcUser);

                        // The match here is "public." with the dot, which is narrower than the
                        // record-type check above. The LiveChat row is added at most once per
                        // business, tag and user, because only "LC" rows are counted.
                        if (streamBareJID.contains("public.")) {
                            if (!isLiveChatExist(businessID + "@im.example", tagName, "LC")) {
                                LiveChat liveChat = new LiveChat();
                                liveChat.setFilterConf("0000");
                                liveChat.setTagName(tagName);
                                liveChat.setStreamBareJID(getUsername() + "@im.example");
                                liveChat.setBusinessJID(businessID + "@im.example");
                                liveChat.setCreatedTimestamp(timeStamp);
                                liveChat.setRecordType("LC");

                                lCdb.insertLiveChat(liveChat);
                            }
                        }
                    }
                }
            }
        });
        // A connection failure does nothing here, and no rows are written.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        // Runs on the thread pool, so it can overlap with other tasks. The other two calls use
        // execute(), which runs tasks one after another on AsyncTask's default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts rows of any record type for this business, user and tag. The overload below also
     * filters on record_type.
     */
    private boolean isLiveChatExist(String business_jid, String tagName){
        LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);

        int result = lCdb.countExistingLiveChat("business_jid = ? AND stream_bare_jid = ? AND tag_name = ?", new String[]{business_jid, getUsername() + "@im.example", tagName});
        if (result > 0){
            return true;
        }

        return false;
    }

    private boolean isLiveChatExist(String business_jid, String tagName, String recordType){
        LiveChatDBHelper lCdb = new LiveChatDBHelper(XunApplication.this);

        int result = lCdb.countExistingLiveChat("business_jid = ? AND stream_bare_jid = ? AND tag_name = ? AND record_type = ?", new String[]{business_jid, getUsername() + "@im.example", tagName, recordType});
        if (result > 0){
            return true;
        }

        return false;
    }

    public void apiGetBusinessName(String businessJID) {
        Log.i(tag, "callWebservice for get business name");

        String business_id = "";
        try {
            business_id = URLEncoder.encode(businessJID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/business/profile/get?business_id="+ business_id +"";

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
                Log.d(tag, callurl + " (Data) => " + response.getData());

                String uuid = "";
                String email = "";
                String business_name = "";
                String business_website = "";
                String business_phone_number = "";
                String business_contact_us_url = "";
                String business_address_1 = "";
                String business_address_2 = "";
                String business_city = "";
                String business_state = "";
                String business_postal = "";
                String business_country = "";
                String business_info = "";
                String business_image_path = "";
                boolean business_verified = false;
                int business_status = 0;

                // If "xun_business" is absent, every field keeps its default. A Business with an
                // empty uuid is still inserted or updated below.
                Map<String, Object> mapXunBusuness = (Map<String, Object>) response.getData().get("xun_business");
                if(mapXunBusuness != null) {
                    if (mapXunBusuness.get("uuid") != null) {
                        uuid = mapXunBusuness.get("uuid").toString();
                    }
                    if (mapXunBusuness.get("business_email") != null) {
                        email = mapXunBusuness.get("business_email").toString();
                    }
                    if (mapXunBusuness.get("business_name") != null) {
                        business_name = mapXunBusuness.get("business_name").toString();
                    }
                    if (mapXunBusuness.get("business_phone_number") != null) {
                        business_phone_number = mapXunBusuness.get("business_phone_number").toString();
                    }
                    if (mapXunBusuness.get("contactUsUrl") != null) {
                        business_contact_us_url = mapXunBusuness.get("contactUsUrl").toString();
                    }
                    if (mapXunBusuness.get("business_website") != null) {
                        business_website = mapXunBusuness.get("business_website").toString();
                    }
                    if (mapXunBusuness.get("business_address1") != null) {
                        business_address_1 = mapXunBusuness.get("business_address1").toString();
                    }
                    if (mapXunBusuness.get("business_address2") != null) {
                        business_address_2 = mapXunBusuness.get("business_address2").toString();
                    }
                    if (mapXunBusuness.get("business_city") != null) {
                        business_city = mapXunBusuness.get("business_city").toString();
                    }
                    if (mapXunBusuness.get("business_state") != null) {
                        business_state = mapXunBusuness.get("business_state").toString();
                    }
                    if (mapXunBusuness.get("business_postal") != null) {
                        business_postal = mapXunBusuness.get("business_postal").toString();
                    }
                    if (mapXunBusuness.get("business_country") != null) {
                        business_country = mapXunBusuness.get("business_country").toString();
                    }
                    if (mapXunBusuness.get("business_info") != null) {
                        business_info = mapXunBusuness.get("business_info").toString();
                    }
                    // Expects a data-URI style value such as "data:image/png;base64,<payload>",
                    // and only the part after the first comma is decoded. A value with no comma
                    // makes index 1 throw. The image is written under uuid, which is why uuid is
                    // read first.
                    if (mapXunBusuness.get("business_profile_picture") != null && !mapXunBusuness.get("business_profile_picture").equals("")) {
                        String encodedImage = mapXunBusuness.get("business_profile_picture").toString();
                        byte[] imageByteArray = Base64.decode(encodedImage.split(",")[1], 0);
                        business_image_path = String.valueOf(General.writeImageFile(XunApplication.this, uuid, imageByteArray));
                    }
                    if (mapXunBusuness.get("business_profile_picture_url") != null) {
                        String business_image_path_url = mapXunBusuness.get("business_profile_picture_url").toString();
                    }
                    if (mapXunBusuness.get("business_verified") != null) {
                        // The value must be a plain integer string. Integer.parseInt throws on
                        // anything else, for example "1.0".
                        business_verified = returnboolean((int)Integer.parseInt(mapXunBusuness.get("business_verified").toString()));
                    }
                    if (mapXunBusuness.get("business_status") != null) {
                        business_status = (int)Integer.parseInt(mapXunBusuness.get("business_status").toString());
                    }
                }

                BusinessDBHelper bdb   = new BusinessDBHelper(XunApplication.this);
                Business b         = new Business();

                b.setUuid(uuid);
                b.setEmail(email);
                b.setName(business_name);
                b.setWebsite(business_website);
                b.setPhoneNumber(business_phone_number);
                b.setContactUsUrl(business_contact_us_url);
                b.setAddress1(business_address_1);
                b.setAddress2(business_address_2);
                b.setCity(business_city);
                b.setState(business_state);
                b.setPostal(business_postal);
                b.setCountry(business_country);
                b.setInfo(business_info);
                b.setImagePath(business_image_path);
                b.setVerified(business_verified);
                b.setStatus(business_status);
                b.setFollowed(false);
                b.setUserBelongID(getUsername());

                // The update branch leaves status, followed and the owning user untouched, so a
                // business the user already follows stays followed after a refresh.
                if(bdb.countExistingBusiness("business_uuid = ?", new String[]{uuid}) < 1) {
                    bdb.insertBusiness(b);
                }else{
                    ContentValues businessCv = new ContentValues();
                    businessCv.put("business_uuid", uuid);
                    businessCv.put("business_email", email);
                    businessCv.put("business_name", business_name);
                    businessCv.put("business_website", business_website);
                    businessCv.put("business_phone_number", business_phone_number);
                    businessCv.put("business_contact_us_url", business_contact_us_url);
                    businessCv.put("business_address_1", business_address_1);
                    businessCv.put("business_address_2", business_address_2);
                    businessCv.put("business_city", business_city);
                    businessCv.put("business_state", business_state);
                    businessCv.put("business_postal", business_postal);
                    businessCv.put("business_country", business_country);
                    businessCv.put("business_info", business_info);
                    businessCv.put("business_image_path", business_image_path);
                    if(business_verified){
                        businessCv.put("business_verified", 1);
                    }else{
                        businessCv.put("business_verified", 0);
                    }
                    bdb.updateExisitingBusiness(businessCv,  "business_uuid = ?", new String[]{uuid});

                    // Values are quoted and escaped so the raw SQL stays valid
                    String escapedName = DatabaseUtils.sqlEscapeString(business_name);
                    String escapedJID = DatabaseUtils.sqlEscapeString(uuid + "im.example");
                    DatabaseHelper.freeStyleSelect("UPDATE businessaccount SET business_name =" + escapedName + " WHERE business_jid =" + escapedJID);
                    DatabaseHelper.freeStyleSelect("UPDATE chatroom SET chatroom_name =" + escapedName + " WHERE chatroom_id =" + escapedJID);
                }

                // This runs on both the insert and update paths. The JID here is the method
                // argument plus "@im.example", not the uuid from the response.
                BusinessAccountDBHelper mydb = new BusinessAccountDBHelper(XunApplication.this);
                ContentValues cv = new ContentValues();
                cv.put("business_name", business_name);
                mydb.updateExistingBusinessAccount(cv, "business_jid=" + DatabaseUtils.sqlEscapeString(businessJID + "@im.example"), null);

                // Each completed response that meets this condition sends another refresh
                // broadcast. localBroadcastManager must already be set when this listener runs.
                if (totalCalledBusinessTagsInfo != 0 && totalBusinessTagsInfoCall != 0) {
                    processingUserBusinessInfos = false;

                    Intent intent = new Intent();
                    intent.setAction("refreshBusinessInfos");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        // Queued on AsyncTask's default serial executor, behind other tasks started with
        // execute().
        curlWebService.execute();
    }

    /**
     * Looks up an employee's vCard. The staff nickname is stored, and a local vCard is created
     * when none exists for that JID.
     */
    public void apiGetStaffNickname(String streamJID, String employeeJID) {
        Log.i(tag, "callWebservice for get employee name");

        String streamID = "";
        String employeeID = "";
        try {
            streamID = URLEncoder.encode(streamJID, "UTF-8");
            employeeID = URLEncoder.encode(employeeJID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String callurl = "/xun/app/business/employee/vcard/get?stream_jid=" + streamID + "&employee_jid=" + employeeID;

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(response -> {
            Log.d(tag, callurl + " (Status) => " + response.getStatus());
            Log.d(tag, callurl + " (Code) => " + response.getCode());
            Log.d(tag, callurl + " (Message) => " + response.getMessage());
            Log.d(tag, callurl + " (Data) => " + response.getData());

            Map<String, Object> mapResponse = response.getData();

            // The JID from the response, not employeeJID, keys both updates. If it is missing,
            // String.valueOf turns it into the text "null".
            String jid = (String) mapResponse.get("jid");
            Map<String, Object> mapVCard = (Map<String, Object>) mapResponse.get("vcard");
            byte[] imageByteArray = null;
            // A missing or unparseable photo, or any other failure in this block, leaves
            // imageByteArray null, and the vCard is then stored without an image.
            try{
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = (JsonObject) parser.parse(mapVCard.get("photo").toString());
                if (jsonObj.get("binval") != null) {
                    imageByteArray = Base64.decode(jsonObj.get("binval").toString(), 0);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            String nickname = "";
            if (mapVCard.get("nickname") != null) {
                nickname = mapVCard.get("nickname").toString();
            }

            ContentValues cv = new ContentValues();
            cv.put("staff_nick_name", nickname);

            BusinessStaffDBHelper mydb = new BusinessStaffDBHelper(XunApplication.this);
            // The nickname is updated on every call, even when the vCard below already exists.
            mydb.updateExistingBusinessStaff(cv, "employee_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(jid)), null);

            GetSenderProfileTask getSenderTask = new GetSenderProfileTask(XunApplication.this);
            vCardDBHelper vdb = new vCardDBHelper(XunApplication.this);

            vCard vcard = new vCard();
            // An existing vCard for this JID is never updated here, so a changed nickname or photo
            // reaches only the staff table.
            if (vdb.selectvCardTableQuery(getSenderTask, "user_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(jid)), null, null, null).size() == 0){
                vcard.setUserID(jid);
                vcard.setvCardNickname(nickname);
                if(imageByteArray != null) {
                    vcard.setvCardImg(String.valueOf(General.writeImageFile(context, jid, imageByteArray)));
                }

                vdb.insertvCard(vcard);
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Status) => " + response.getStatus());
                Log.d(tag, callurl + " (Code) => " + response.getCode());
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        curlWebService.execute();
    }

}
