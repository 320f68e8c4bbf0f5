package net.meltetro;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.GroupMember;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

public class XunApplication extends MultiDexApplication implements
        Application.ActivityLifecycleCallbacks {

    private static Context context;
    private String tag = getClass().getSimpleName();
    /**
     * Counts finished details requests, whether they succeeded or failed. It is compared with
     * groupJidList.size() to detect the end of a sync.
     */
    private int totalCalledGroupDetails;
    /**
     * While this is true, insertGroupMemberPhoto returns without loading anything. It is cleared
     * only when every details request has finished.
     */
    private boolean processingJoinedGroups;
    private ArrayList<String> groupJidList;
    /**
     * Once true, insertGroupMemberPhoto and loadPrivateChatroomImage both return without work.
     */
    private boolean isFirstTimeLoadGroupPhoto = false;
    /**
     * Holds the most recently loaded member image and is shared between methods.
     */
    private byte[] memberImage = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sends one GET per jid in groupJidList and handles each response on the thread pool. It
     * writes groupinfo, chatroom, members, admins and the group public key. With an empty list no
     * request is sent and processingJoinedGroups keeps its current value.
     */
    public void insertLatestGroupsInfoIntoDatabase() {
        String username = "";
        try {
            // If encoding fails, username stays "" and the requests are still sent with an empty
            // mobile parameter.
            username = URLEncoder.encode(getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < groupJidList.size(); i++) {
            CurlWebService postReq = new CurlWebService(getApplicationContext());
            postReq.setUrl("/xun/group_chat/details?mobile=" + username + "&group_jid=" + groupJidList.get(i));
            postReq.setRequestMethod(CurlWebService.RequestMethod.GET);
            postReq.setJSONInput("");
            postReq.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
                @Override
                public void onTaskCompleted(CurlResponse curlResponse) {
                    final Map data = curlResponse.getData();

                    // The database writes and vCard loads run on the thread pool rather than on
                    // the thread that delivers the response.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            String groupJid = "";
                            if (data.get("group_jid") != null) {
                                groupJid = data.get("group_jid").toString();
                            }

                            String groupName = "";
                            if (data.get("group_name") != null) {
                                groupName = data.get("group_name").toString();
                            }

                            String callbackUrl = "";
                            if (data.get("callback_url") != null) {
                                callbackUrl = data.get("callback_url").toString();
                            }

                            String description = "";
                            if (data.get("description") != null) {
                                description = data.get("description").toString();
                            }

                            String welcomeMessage = "";
                            if (data.get("welcome_message") != null) {
                                welcomeMessage = data.get("welcome_message").toString();
                            }

                            int welcomeMessageStatus = 0;
                            if (data.get("welcome_message_status") != null) {
                                welcomeMessageStatus = Integer.parseInt(data.get("welcome_message_status").toString());
                            }

                            // group_image is expected to be a map whose "binval" entry holds
                            // Base64 text. Any failure in the cast or the decode yields a null
                            // image instead of aborting the group.
                            byte[] groupImage;
                            if (data.get("group_image") != null) {
                                try {
                                    HashMap groupImageMap = (HashMap) data.get("group_image");
                                    String base64Image = groupImageMap.get("binval").toString();
                                    groupImage = Base64.decode(base64Image, Base64.DEFAULT);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    groupImage = null;
                                }
                            } else {
                                groupImage = null;
                            }

                            String groupCreator = "";
                            if (data.get("group_creator") != null) {
                                groupCreator = data.get("group_creator").toString();
                            }

                            ArrayList<String> arrayMember = new ArrayList<>();
                            ArrayList<String> arrayAdmin = new ArrayList<>();

                            String groupType = "";
                            if (data.get("group_type") != null) {
                                groupType = data.get("group_type").toString();
                            }

                            long groupCreatedTime;
                            if (data.get("group_created_date") != null) {
                                String dateStr = data.get("group_created_date").toString();
                                // The trailing 'Z' is matched as literal text, not as a zone
                                // offset, so the UTC time zone has to be set explicitly. A missing
                                // or unparsable date gives 0.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    groupCreatedTime = sdf.parse(dateStr).getTime();
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                    groupCreatedTime = 0;
                                }
                            } else {
                                groupCreatedTime = 0;
                            }

                            // Without a group_jid no groupinfo or chatroom row is written. The
                            // steps below still run, using "" as the jid.
                            if (!groupJid.equals("")) {
                                // group_creator arrives as a bare name, and the suffix turns it
                                // into a full jid.
                                insertGroupToDatabase(groupJid, groupName, callbackUrl, description, welcomeMessage,
                                        welcomeMessageStatus, groupCreatedTime, groupCreator + "@chat.example",
                                        groupType, groupImage);

                                // addChatroom inserts only when no chatroom row exists for this
                                // jid and user. Repeated syncs therefore add no duplicate
                                // announcements.
                                addChatroom(groupJid, groupName, groupCreator + "@chat.example",
                                        " added you", groupCreatedTime, groupImage);
                            }

                            // participants holds separate "member" and "admin" lists. Only
                            // non-empty lists are written.
                            if (data.get("participants") != null) {
                                HashMap participantsHashMap = (HashMap) data.get("participants");
                                if (participantsHashMap != null) {
                                    arrayMember = (ArrayList<String>) participantsHashMap.get("member");

                                    if (!arrayMember.isEmpty()) {
                                        insertGroupMember(arrayMember, groupJid, "Member",
                                                groupCreator + "@chat.example",
                                                groupCreatedTime);
                                    }

                                    arrayAdmin = (ArrayList<String>) participantsHashMap.get("admin");
                                    if (!arrayAdmin.isEmpty()) {
                                        insertGroupAdmin(arrayAdmin, groupJid, "Admin",
                                                groupCreator + "@chat.example",
                                                groupCreatedTime);
                                    }
                                }
                            }

                            String groupPublicKey = "";
                            if (data.get("group_public_key") != null) {
                                groupPublicKey = data.get("group_public_key").toString();
                            }

                            // This is called even when no key was sent, which stores "" as the
                            // public key. An existing row for this jid gets its key replaced.
                            addEncryptionKey(groupJid, "group", groupPublicKey);

                            // This must run after insertGroupToDatabase, because it copies
                            // groupName from the groupinfo row that call writes.
                            reUpdateEachGroupChatroom(groupJid);

                            // Notify the group chatroom page
                            Intent intent = new Intent();
                            intent.putExtra("groupJid", groupJid);
                            intent.setAction("updateGroupChatroomIntent");
                            // A local broadcast reaches only receivers inside this process. The
                            // action string must match the one the chatroom page registers.
                            localBroadcastManager.sendBroadcast(intent);


                            // Every outcome (success, HTTP error, connection error) bumps this
                            // counter, so it equals the size of groupJidList exactly once, after
                            // the last request has finished.
                            totalCalledGroupDetails++;
                            if (totalCalledGroupDetails == groupJidList.size()) {
                                // The flag is cleared before insertGroupMemberPhoto is called
                                // because that method returns without doing anything while
                                // processingJoinedGroups is true.
                                processingJoinedGroups = false;
                                try {
                                    if (MyXMPP.connection != null) {
                                        if (MyXMPP.connection.isAuthenticated()) {
                                            // Member vCards are loaded over the XMPP connection,
                                            // so the photo pass starts only when the connection
                                            // exists and is authenticated. Otherwise it waits for
                                            // a later call.
                                            insertGroupMemberPhoto();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            postReq.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
                @Override
                public void onTaskError(CurlResponse curlResponse) {
                    // A failed request still counts toward the total so the sync can finish.
                    // Nothing is written for that group, and the photo pass is not started from
                    // here.
                    totalCalledGroupDetails++;
                    if (totalCalledGroupDetails == groupJidList.size()) {
                        processingJoinedGroups = false;
                    }
                }
            });
            postReq.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
                @Override
                public void onConnectionError(CurlResponse curlResponse) {
                    totalCalledGroupDetails++;
                    if (totalCalledGroupDetails == groupJidList.size()) {
                        processingJoinedGroups = false;
                    }
                }
            });
            postReq.execute();
        }
    }

    /**
     * Copies groupName from groupinfo into chatroom_name for every group chatroom. Rows with a
     * null or empty id, or with no or empty name, are left unchanged. Any exception is logged and
     * the remaining rows are skipped.
     */
    private void reUpdateGroupChatrooms() {
        try {
            ChatroomDBHelper chatroomDB = new ChatroomDBHelper(this);
            DatabaseHelper sqlite = DatabaseHelper.getInstance();
            ArrayList<String> columnArr = new ArrayList<String>() {{
                add("chatroom_id");
            }};
            ArrayList<Chatroom> allChatroomList = new ArrayList<Chatroom>();
            allChatroomList.addAll(chatroomDB.selectChatroomTable(columnArr,
                    "chatroom_type = ?", null, null, null,
                    new String[]{"group"}));

            if (allChatroomList.isEmpty()) {
                return;
            }

            for (Chatroom chatroom : allChatroomList) {
                String chatroomID = chatroom.getID();
                if (chatroomID == null) {
                    continue;
                } else if (chatroomID.equals("")) {
                    continue;
                }

                String groupName = "";
                // Single quotes are doubled so the jid stays inside the SQL string literal.
                ArrayList<ArrayList<Object>> query = sqlite.freeStyleSelect("SELECT groupName FROM groupinfo WHERE " +
                        "groupJid = '" + chatroomID.replace("'", "''") + "'");

                if (!query.isEmpty()) {
                    if (query.get(0).get(0) == null) {
                        continue;
                    } else if (query.get(0).get(0).toString().equals("")) {
                        continue;
                    }

                    groupName = query.get(0).get(0).toString();
                } else {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("chatroom_name", groupName);
                chatroomDB.updateExistingChatroom(values, "chatroom_id = ?",
                        new String[]{chatroomID});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Does the same as reUpdateGroupChatrooms but for one jid. Every matching row gets the name
     * looked up for groupJid.
     */
    private void reUpdateEachGroupChatroom(String groupJid) {
        try {
            ChatroomDBHelper chatroomDB = new ChatroomDBHelper(this);
            DatabaseHelper sqlite = DatabaseHelper.getInstance();
            ArrayList<String> columnArr = new ArrayList<String>() {{
                add("chatroom_id");
            }};

            ArrayList<Chatroom> allChatroomList = new ArrayList<Chatroom>();
            allChatroomList.addAll(chatroomDB.selectChatroomTable(columnArr,
                    "chatroom_type = ? AND chatroom_id = ?", null,
                    null, null,
                    new String[]{"group", groupJid}));

            if (allChatroomList.isEmpty()) {
                return;
            }

            for (Chatroom chatroom : allChatroomList) {
                String chatroomID = groupJid;
                if (chatroomID == null) {
                    continue;
                } else if (chatroomID.equals("")) {
                    continue;
                }

                String groupName = "";
                ArrayList<ArrayList<Object>> query = sqlite.freeStyleSelect("SELECT groupName FROM groupinfo WHERE " +
                        "groupJid = '" + groupJid.replace("'", "''") + "'");

                if (!query.isEmpty()) {
                    if (query.get(0).get(0) == null) {
                        continue;
                    } else if (query.get(0).get(0).toString().equals("")) {
                        continue;
                    }

                    groupName = query.get(0).get(0).toString();
                } else {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("chatroom_name", groupName);
                chatroomDB.updateExistingChatroom(values, "chatroom_id = ?",
                        new String[]{groupJid});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies vCard avatars of group members into groupmember image paths. It is skipped when
     * isFirstTimeLoadGroupPhoto() reports true or a group sync is still running.
     */
    public void insertGroupMemberPhoto() {
        if (!isFirstTimeLoadGroupPhoto() && !processingJoinedGroups) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.i(tag, "insertGroupMemberPhoto");
                    DatabaseHelper sqlite = DatabaseHelper.getInstance();
                    GroupMember groupMember = new GroupMember();
                    Log.i(tag, sqlite.getGroupMember());
                    String membersRetrieved = sqlite.getGroupMember();
                    // getGroupMember returns member jids one per line, so the split uses the
                    // platform line separator.
                    String membersInGroup[] = membersRetrieved.split(System.getProperty("line.separator"));
                    Log.i(tag, "memberArraylength" + membersInGroup.length);
                    // A result with only one line loads no photos at all. That includes an empty
                    // string or a single member.
                    if (membersInGroup.length > 1) {
                        for (int i = 0; i < membersInGroup.length; i++) {
                            Log.i(tag, "memberarray" + i + " " + membersInGroup[i]);
                            // The part before '@' names the image file written for this member.
                            String phoneNumber = membersInGroup[i].split("@")[0];
                            try {
                                Log.i(tag, "loadvcardXmpp");
                                VCard vCard = VCardManager.getInstanceFor(MyXMPP.connection).loadVCard(
                                        JidCreate.entityBareFrom(membersInGroup[i]));
                                if (vCard != null) {
                                    if (vCard.getAvatar() != null) {
                                        memberImage = vCard.getAvatar();
                                        groupMember.setMemberImage(memberImage);
                                        groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(context,
                                                phoneNumber, memberImage)));
                                    } else {
                                        groupMember.setMemberImage(null);
                                        groupMember.setMemberImagePath("");
                                    }
                                } else {
                                    groupMember.setMemberImage(null);
                                    groupMember.setMemberImagePath("");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            groupMember.setMemberJid(membersInGroup[i]);
                            Log.i(tag, "groupMember" + groupMember.toString());
                            DatabaseHelper.updateGroupMember(groupMember);
                        }
                    }
                    // This is set even when no member was processed, so later calls return at
                    // once.
                    setIsFirstTimeLoadGroupPhoto(true);
                    Log.i(tag, "insertgroupmemberphotoend");
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills in missing private chatroom images from vCards. Only rooms whose stored image file
     * cannot be read are tried, and a broadcast goes out for each room updated.
     */
    public void loadPrivateChatroomImage() {
        if (!isFirstTimeLoadGroupPhoto()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ChatroomDBHelper chatroomDB = new ChatroomDBHelper(context);
                    ArrayList<Chatroom> chatroomList = new ArrayList<Chatroom>();
                    chatroomList = chatroomDB.selectChatroomTable(new ArrayList<String>() {{
                                add("chatroom_id");
                                add("chatroom_image_path");
                            }},
                            "chatroom_type = ?", null, null, null, new String[]{"private"});

                    if (!chatroomList.isEmpty()) {
                        for (Chatroom chatroom : chatroomList) {
                            byte[] chatroomImage = General.readImageFile(chatroom.getImagePath());
                            if (chatroomImage == null) {
                                VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                                VCard vCard = null;
                                try {
                                    vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(
                                            chatroom.getID()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                byte[] image = null;
                                File imageFile = null;
                                ContentValues chatroomValues = null;
                                if (vCard != null) {
                                    if (vCard.getAvatar() != null) {
                                        image = vCard.getAvatar();
                                        if (image != null) {
                                            imageFile = General.writeImageFile(context,
                                                    chatroom.getID().split("@")[0], image);
                                            if (imageFile != null) {
                                                chatroomValues = new ContentValues();
                                                chatroomValues.put("chatroom_image_path",
                                                        String.valueOf(imageFile));
                                            }
                                        }
                                    }
                                }
                                if (chatroomValues != null) {
                                    chatroomDB.updateExistingChatroom(chatroomValues,
                                            "chatroom_id = ?",
                                            new String[]{chatroom.getID()});

                                    Intent intent = new Intent();
                                    intent.setAction("updatePrivateChatroomImage");
                                    localBroadcastManager.sendBroadcast(intent);
                                }
                            }
                        }
                    }
                    setFirstTimeLoadPrivateChatroomImage(true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Works as an upsert keyed by jid. An existing row gets only its public_key replaced; jidType,
     * timestamp and active are set only when a new row is inserted.
     */
    public void addEncryptionKey(final String userID, final String jidType, final String publicKey) {
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        int recordsFound = 0;
        recordsFound = sqlite.dbCountRecords("encryptionkey", "jid = '" + userID.replace("'", "''") + "'");
        if (recordsFound > 0) {
            // then update the public key
            ContentValues value1 = new ContentValues();
            value1.put("public_key", publicKey);
            sqlite.updateExistingRowWithOneCondition("encryptionkey",
                    value1, "jid", userID);
        } else {
            long timestamp = System.currentTimeMillis();// record down current timestamp
            EncryptionKey encryptionKey = new EncryptionKey();
            encryptionKey.setJid(userID);
            encryptionKey.setJidType(jidType);
            encryptionKey.setPublicKey(publicKey);
            encryptionKey.setTimestamp(timestamp);
            encryptionKey.setActive(true);
            DatabaseHelper.addEncryptionKey(encryptionKey);
        }
    }

    /**
     * Stores an announcement as a chat message that is already shown and read. It then updates the
     * chatroom's last-message columns so the chatroom list preview shows it.
     */
    public void addAnnouncement(final long chatTimestamp, final String chatroomJid,
                                final String senderJid, final String info,
                                String affectedJid) {
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        Chat chat = new Chat();
        chat.setChatroomID(chatroomJid);
        chat.setChatroomType("group");
        chat.setContent(info);
        chat.setTimestamp(chatTimestamp);
        chat.setChatroomBelongID(getUsername());
        chat.setSenderID(senderJid);
        chat.setAffectedJid(affectedJid);
        chat.setSent(true);
        chat.setShown(true);
        chat.setAppLaunched(true);
        chat.setUnread(false);
        chat.setContentType("announcement");
        sqlite.addChat(chat);

        // Every text value is quote-escaped. The timestamp is written as a quoted literal.
        sqlite.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = '" + info.replace("'", "''")
                + "', chatroom_last_msg_sender_id = '" + senderJid.replace("'", "''")
                + "', chatroom_last_msg_affected_jid = '" + affectedJid.replace("'", "''")
                + "', chatroom_last_msg_timestamp = '" + chatTimestamp
                + "', chatroom_last_msg_deleted = 0, chatroom_last_msg_content_type = 'announcement'"
                + " WHERE chatroom_id = '" + chatroomJid.replace("'", "''") + "'");
    }

    /**
     * Creates a group chatroom only when none exists for this jid and the current user. It first
     * adds a creation announcement and, if someone else created the group, an "added"
     * announcement.
     */
    public void addChatroom(final String groupJid, final String groupName, final String creatorJid,
                            String info, long timeStamp, byte[] groupImage) {
        Log.i(tag, "addChatrrom");
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        ArrayList<ArrayList<Object>> row = sqlite.freeStyleSelect("SELECT chatroom_id FROM chatroom"
                + " WHERE chatroom_id ='" + groupJid.replace("'", "''") + "' AND chatroom_belong_id ='"
                + getUsername().replace("'", "''") + "'");
        if (row.isEmpty()) {
            addAnnouncement(timeStamp, groupJid, creatorJid, " created group \""
                    + groupName + "\"", "");
            if (!creatorJid.equals(getUsername() + "@chat.example")) {
                // The added announcement is stamped 1 ms after the creation one so that it sorts
                // after it, for example 1000 then 1001.
                addAnnouncement(timeStamp + 1, groupJid, getUsername() + "@chat.example",
                        getString(R.string.group_label_were_added), "");
            }
            Chatroom chatroom = new Chatroom();
            chatroom.setID(groupJid);
            chatroom.setName(groupName);
            try {
                // With a connection, the server vCard avatar is used and groupImage is ignored.
                // Without one, the image from the details response is used.
                if (MyXMPP.connection != null) {
                    Log.i(tag, "loadvcardFor groupcaht");
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                    VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(groupJid));
                    if (vCard != null) {
                        if (vCard.getAvatar() != null) {
                            chatroom.setImage(vCard.getAvatar());
                            chatroom.setImagePath(String.valueOf(General.writeImageFile(context,
                                    groupJid, vCard.getAvatar())));
                            Log.i(tag, "vv=>" + vCard.getAvatar());
                        } else {
                            chatroom.setImage(null);
                        }
                    } else {
                        chatroom.setImage(null);
                    }
                } else {
                    if (groupImage != null) {
                        chatroom.setImage(groupImage);
                        chatroom.setImagePath(String.valueOf(General.writeImageFile(context,
                                groupJid, groupImage)));
                    } else {
                        chatroom.setImage(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            chatroom.setBelongID(getUsername());
            chatroom.setType("group");
            if (!creatorJid.equals(getUsername() + "@chat.example")) {
                chatroom.setLastMessage("You were added");
                chatroom.setLastMessageSenderID("");
            } else {
                chatroom.setLastMessage(" created group \""
                        + groupName + "\"");
                chatroom.setLastMessageSenderID(creatorJid);
            }
            // The preview timestamp is the current time, not the timeStamp given to the
            // announcements.
            chatroom.setLastMessageTimestamp(System.currentTimeMillis());
            chatroom.setLastMessageContentType("announcement");
            chatroom.setRingtone(getDefaultNotificationSound());
            sqlite.addChatroom(chatroom);
        }
    }

    /**
     * Adds each entry of arrayMember to groupmember with the given type. The name and image come
     * from contactlist when the phone number matches; otherwise the name is the part before '@'.
     */
    public void insertGroupMember(ArrayList<String> arrayMember, String groupJid,
                                  String type, String inviter, long timeJoin) {
        Log.i(tag, "insert Member to databse");
        DatabaseHelper sqlite = DatabaseHelper.getInstance();
        GroupMember groupMember = new GroupMember();
        // memberImage is a field shared with insertGroupMemberPhoto, so it is reset here.
        memberImage = null;
        ArrayList<ArrayList<Object>> row = sqlite.freeStyleSelect("SELECT memberJid FROM groupmember"
                + " WHERE groupJid ='" + groupJid.replace("'", "''") + "' AND memberActive = 1 AND memberJid = '"
                + String.valueOf(arrayMember).replace("'", "''") + "@chat.example'");
        // Rows are inserted only when the lookup above returns nothing.
        if (row.isEmpty()) {
            for (int i = 0; i < arrayMember.size(); i++) {
                String phoneNumber = arrayMember.get(i).split("@")[0];
                ArrayList<ArrayList<Object>> contactNameImage = sqlite.freeStyleSelect("SELECT name, image FROM contactlist"
                        + " WHERE phone_number ='" + phoneNumber.replace("'", "''") + "'");
                if (!contactNameImage.isEmpty()) {
                    if (contactNameImage.get(0).get(0) != null) {
                        groupMember.setMemberName(contactNameImage.get(0).get(0).toString());
                    }
                    if (contactNameImage.get(0).get(1) != null) {
                        memberImage = General.readImageFile(contactNameImage.get(0).get(1).toString());
                        groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(context,
                                phoneNumber, memberImage)));
                    }
                    // Entries arrive as bare names, and the suffix forms the stored member jid.
                    groupMember.setMemberJid(arrayMember.get(i) + "@chat.example");
                    groupMember.setGroupJid(groupJid);
                    groupMember.setMemberType(type);
                    groupMember.setMemberJoinTime(timeJoin);
                    groupMember.setInviterJid(inviter);
                    groupMember.setAppointerJid("");
                    groupMember.setAppointedTimeStamp(0);
                    groupMember.setMemberActive(true);
                    groupMember.setRemoverJid("");
                    groupMember.setRemovedTimeStamp(0);
                    DatabaseHelper.addGroupMember(groupMember);
                } else {
                    groupMember.setMemberName(arrayMember.get(i).split("@")[0]);
                    groupMember.setMemberJid(arrayMember.get(i) + "@chat.example");
                    groupMember.setGroupJid(groupJid);
                    groupMember.setMemberType(type);
                    groupMember.setMemberJoinTime(timeJoin);
                    groupMember.setInviterJid(inviter);
                    groupMember.setAppointerJid("");
                    groupMember.setAppointedTimeStamp(0);
                    groupMember.setMemberActive(true);
                    groupMember.setRemoverJid("");
                    groupMember.setRemovedTimeStamp(0);
                    DatabaseHelper.addGroupMember(groupMember);

                }
                Log.i(tag, "check=>5" + arrayMember.get(i));
            }

        }
    }


}
