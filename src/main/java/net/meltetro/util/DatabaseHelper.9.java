package net.meltetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.util.ArrayList;
import net.meltetro.XunApplication;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.LiveChat;

/**
 * Helper for the log tables, business staff, live chat rows and local cleanup. Most methods get
 * the database from DatabaseManager and pair each openDatabase with closeDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private String tag = this.getClass().getSimpleName();
    private Context context;

    XunApplication application;

    /**
     * Create log table
     *
     * @param longFormat     - Date time in long format
     * @param logDateInLong  - Log date in long form
     */
    public void createAndDeleteLogTable(long longFormat, final long logDateInLong) {
        Log.i("DatabaseHelper", "Creating Log Table");

        final SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();

        try {
            // Drop log tables older than logDateInLong
            Cursor c= db4LogFile.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'log_%' ORDER BY name ASC", null);
            if (c.moveToFirst())
            {
                while ( !c.isAfterLast() )
                {
                    String tableName = c.getString( 0 );
                    // Log table names are "log_" followed by a long, so removing the prefix leaves
                    // that number. For example, log_500 gives "500".
                    String tableDateInLong = tableName.replace("log_", "");

                    // Only tables strictly older than logDateInLong are dropped. For example, with
                    // logDateInLong 500, log_499 is dropped and log_500 is kept. A suffix that is
                    // not a number makes Long.valueOf throw, and the outer catch then stops the
                    // scan for all later tables.
                    if(logDateInLong > Long.valueOf(tableDateInLong))
                        db4LogFile.execSQL("DROP TABLE IF EXISTS " + tableName);

                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create log table
        try {
            // The old tables are dropped before this create, so this call never drops the table it
            // creates. IF NOT EXISTS keeps the rows already in the table when the same longFormat
            // is passed again.
            String sql = "CREATE TABLE IF NOT EXISTS " + "log_" + longFormat + " (" +
                    "id" + " INTEGER PRIMARY KEY, " +
                    "log_detail" + " TEXT, " +
                    "log_timestamp" + " INTEGER" +
                    ")";
            db4LogFile.execSQL(sql);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        // This closes the single open made at the start of the method.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Add log details into the log table.
     *
     * @param longFormat - Date time in long format
     * @param log        - Log detail
     * @param timestamp  - Log's date time
     */
    public static void addLog(long longFormat, String log, long timestamp) {
        Log.i("DatabaseHelper", "Adding Log");

        // This method is static and uses no instance state. Only DatabaseManager supplies the
        // database.
        SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("log_detail", log);
            cv.put("log_timestamp", timestamp);
            // The table log_<longFormat> must already exist, created by createAndDeleteLogTable
            // with the same value. If it does not, the insert throws and the entry is lost after
            // the stack trace. No id is given, so SQLite assigns the next rowid.
            db4LogFile.insertWithOnConflict("log_"+longFormat, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e){
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Read all log tables.
     *
     * @return the log entries as text
     */
    public String getLog() {
        Log.i("DatabaseHelper", "Adding Log");
        SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();

        StringBuilder logDetail = new StringBuilder();

        try {
            // Tables are read in name order, which is string order and not numeric order. For
            // example, log_1000 is read before log_999. Within one table, rows follow
            // log_timestamp.
            Cursor c= db4LogFile.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'log_%' ORDER BY name ASC", null);
            if (c.moveToFirst()){
                while ( !c.isAfterLast() ){
                    final String tableName = c.getString( 0 );
                    // This inner try means one unreadable table loses only its own rows, and the
                    // loop moves on to the next table.
                    try {
                        Cursor c2 = db4LogFile.rawQuery("SELECT " + "log_detail" + ", " +
                                "log_timestamp" + " FROM " + tableName +
                                " ORDER BY " + "log_timestamp" + " ASC", null);
                        if(c2.moveToFirst()){
                            do{
                                // The timestamp is read as text and parsed. A NULL or non-numeric
                                // value throws, which skips the rest of that table.
                                String logDateTime = "[" + DateTimeFormatting.getDateTime("dd MMM yyyy, h:mm:ss a", Long.valueOf(c2.getString(1)).longValue()) + "] ";
                                logDetail.append(logDateTime + c2.getString(0));
                                // Two separators leave a blank line between entries.
                                logDetail.append(System.getProperty("line.separator"));
                                logDetail.append(System.getProperty("line.separator"));
                            }while (c2.moveToNext());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();

        // If the query fails, this returns whatever was collected so far. It returns an empty
        // string when there are no log tables.
        return logDetail.toString();
    }

    /**
     * Builds one BusinessStaff per row and fills only the fields named in columns. A null cursor
     * gives null, and an empty cursor gives an empty list. Names not in the switch are logged and
     * skipped. Each listed column must exist in the cursor, or getColumnIndex gives -1 and the
     * read fails.
     */
    private ArrayList<BusinessStaff> storeResultAsBusinessStaffObject(ArrayList<String> columns, Cursor cursor){
        ArrayList<BusinessStaff> staffLogsList = new ArrayList<>();
        if(cursor == null){
            Log.i("DatabaseHelper", "Cursor is null");
            return null;
        }
        if(cursor.moveToFirst()) {
            do {
                BusinessStaff businessStaff = new BusinessStaff();
                String columnName;
                for(String column : columns){
                    switch (column){
                        case "id":
                            columnName = column;
                            businessStaff.setID(cursor.getInt(cursor.getColumnIndex(columnName)));
                            break;
                        case "business_jid":
                            columnName = column;
                            businessStaff.setBusinessJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "staff_jid":
                            columnName = column;
                            businessStaff.setStaffJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "staff_nick_name":
                            columnName = column;
                            businessStaff.setStaffNickName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "stream_bare_jid":
                            columnName = column;
                            businessStaff.setStreamBareJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "tag_name":
                            columnName = column;
                            businessStaff.setTagName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "active_flag":
                            columnName = column;
                            // Only 1 becomes true. A 0, a 2 or any other value becomes false.
                            businessStaff.setActiveFlag(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(columnName))));
                            break;
                        case "join_timestamp":
                            columnName = column;
                            businessStaff.setJoinTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "leave_timestamp":
                            columnName = column;
                            businessStaff.setLeaveTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "employee_id":
                            columnName = column;
                            businessStaff.setEmployeeID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        default:
                            Log.i("DatabaseHelper", "Unidentified column: " + column);
                            break;
                    }
                }

                staffLogsList.add(businessStaff);
            } while(cursor.moveToNext());
        }

        return staffLogsList;
    }

    /**
     * The caller owns db, and it is neither opened nor closed here. A failure is logged and not
     * rethrown.
     */
    public void insertBusinessStaff(BusinessStaff businessStaff, SQLiteDatabase db){
        Log.i("DatabaseHelper", "Adding Business Staff: Start!");
        try{
            ContentValues cv = new ContentValues();
            // An id of -1 means no id, and SQLite then assigns one. With a real id,
            // CONFLICT_REPLACE deletes any row holding that id before inserting.
            if(businessStaff.getID() != -1L) //If it is a valid ID
                cv.put("id", businessStaff.getID());
            cv.put("business_jid", businessStaff.getBusinessJID());
            cv.put("staff_jid", businessStaff.getStaffJID());
            cv.put("staff_nick_name", businessStaff.getStaffNickName());
            cv.put("stream_bare_jid", businessStaff.getStreamBareJID());
            cv.put("tag_name", businessStaff.getTagName());
            if(businessStaff.isActiveFlag() == true){ cv.put("active_flag", 1); }
            else{ cv.put("active_flag", 0); }
            cv.put("join_timestamp", businessStaff.getJoinTimestamp());
            cv.put("leave_timestamp", businessStaff.getLeaveTimestamp());
            cv.put("employee_id", businessStaff.getEmployeeID());

            db.insertWithOnConflict("businessstaff", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            Log.i("DatabaseHelper", "Adding Business Staff: Success!");
        } catch(Exception ex){
            Log.i("DatabaseHelper", "Adding Business Staff: Failed!");
            ex.printStackTrace();
        }
    }

    private Boolean determineTheBooleanValue(int value){
        if(value == 1) {
            return true;
        }
        return false;
    }

    /**
     * This follows the same rules as insertBusinessStaff: the caller owns db, -1 means no id,
     * conflicts are replaced, and failures are only logged.
     */
    private void insertLiveChat(SQLiteDatabase db, LiveChat liveChatObject) {
        try {
            ContentValues cv = new ContentValues();
            if(liveChatObject.getID() != -1L) //If it is a valid ID
                cv.put("id", liveChatObject.getID());
            cv.put("name_color", liveChatObject.getNameColor());
            cv.put("business_jid", liveChatObject.getBusinessJID());
            cv.put("content_type", liveChatObject.getContentType());
            cv.put("custom_tone", liveChatObject.getCustomTone());
            cv.put("message_body", liveChatObject.getMessageBody());
            cv.put("sender_jid", liveChatObject.getSenderJID());
            cv.put("stream_bare_jid", liveChatObject.getStreamBareJID());
            cv.put("tag_name", liveChatObject.getTagName());
            if(liveChatObject.isOutgoingFlag() == true) cv.put("outgoing_flag", 1);
            else cv.put("outgoing_flag", 0);
            cv.put("created_timestamp", liveChatObject.getCreatedTimestamp());
            cv.put("filtered_count", liveChatObject.getFilteredCount());
            cv.put("filtering_conf", liveChatObject.getFilterConf());
            cv.put("record_type", liveChatObject.getRecordType());
            if(liveChatObject.isUnreadMark() == true) cv.put("unread_mark", 1);
            else cv.put("unread_mark", 0);

            db.insertWithOnConflict("livechat", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i("DatabaseHelper", "Adding Live Chat: Success!");
            return;
        } catch (Exception ex){
            Log.i("DatabaseHelper", "Adding Live Chat: Failed!");
            ex.printStackTrace();
            return;
        }
    }

    //Check whether filter entry is already exists in database
    private boolean isLiveChatExist(String tagName, String businessJID, String recordType, SQLiteDatabase db)
    {
        // Values are bound through "?" and not placed into the SQL text. Android rejects a null
        // bind argument.
        Cursor chatEntity = db.rawQuery("SELECT " + "record_type" + " FROM " + "livechat" + " WHERE "
                        + "business_jid" + " = ?" + " AND " + "tag_name" + " = ?" + " AND " + "record_type" + " = ?",
                new String[] {businessJID, tagName, recordType});
        if (chatEntity == null)
            return false;
        // True when at least one row matches all three values.
        boolean exists = chatEntity.moveToFirst();
        chatEntity.close();
        return exists;
    }

    //To insert dummy data in the database.
    public void insertDummyData(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("INSERT INTO businessaccount (`business_jid`, `business_name`, `business_role`, `stream_bare_jid`, `active_flag`, `created_timestamp`, `custom_ringtone`, `filtered_count`) VALUES ('12345@dev.messaging.example', '', '', '', '', '', '', '')");
        db.execSQL("INSERT INTO businessstaff (`business_jid`, `staff_jid`, `staff_nick_name`, `stream_bare_jid`, `tag_name`, `active_flag`, `join_timestamp`, `leave_timestamp`, `employee_id`) VALUES ('12345@dev.messaging.example', '', '', '', '', '', '', '', '')");
        db.execSQL("INSERT INTO tag (`tag_id`, `business_uuid`) VALUES ('12345', '12345')");
        db.execSQL("INSERT INTO chat (`msg_tag_id`, `msg_chatroom_id`) VALUES ('12345', '12345')");
        db.execSQL("INSERT INTO livechat (`business_jid`) VALUES ('12345@dev.messaging.example')");
        db.execSQL("INSERT INTO livechattopic (`business_jid`) VALUES ('12345@dev.messaging.example')");
        db.execSQL("INSERT INTO livechatuser (`business_jid`) VALUES ('12345@dev.messaging.example')");
    }

    /**
     * Uses the given database, or opens one when null. The first pass removes rows whose business
     * is not in the business table. The second pass removes rows that do not belong to the current
     * user. Then the unread counters are reset and "refreshChats" is broadcast.
     */
    public void cleanLocalDatabase(SQLiteDatabase database){
        Log.d(tag, "Clean Local Database");
        SQLiteDatabase db = database;

        if(db == null)
            db = DatabaseManager.getInstance().openDatabase();

        // This set of business uuids is read once, before any delete, and every check in the first
        // pass uses this snapshot.
        Cursor cursor = db.rawQuery("SELECT business_uuid FROM business", null);

        ArrayList<String> businessArray = new ArrayList<>();
        while (cursor.moveToNext()){
            String businessUuid = cursor.getString(0);
            businessArray.add(businessUuid);
        }

        cursor = db.rawQuery("SELECT id, business_jid FROM businessaccount", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            // The business uuid is the part of the JID before '@'. For example, "abc@host" gives
            // "abc". A JID without '@' is compared whole, and a NULL JID throws.
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM businessaccount WHERE id = " + id);
        }

        cursor = db.rawQuery("SELECT id, business_jid FROM businessstaff", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM businessstaff WHERE id = " + id);
        }

        // tagArray keeps only the tag_ids of tags that survive this pass, so chat rows that point
        // at a removed tag are deleted below.
        cursor = db.rawQuery("SELECT id, business_uuid, tag_id FROM tag", null);
        ArrayList<String> tagArray = new ArrayList<>();
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String businessUuid = cursor.getString(1);
            String tagId = cursor.getString(2);
            if(businessArray.contains(businessUuid)) {
                tagArray.add(tagId);
                continue;
            }

            db.execSQL("DELETE FROM tag WHERE id = " + id);
        }

        cursor = db.rawQuery("SELECT chatroom_id FROM chatroom", null);
        ArrayList<String> chatRoomArray = new ArrayList<>();
        while (cursor.moveToNext()) {
            chatRoomArray.add(cursor.getString(0));
        }

        cursor = db.rawQuery("SELECT id, msg_chatroom_id, msg_tag_id FROM chat", null);
        ArrayList<String> cleanChatArray = new ArrayList<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String msgChatRoomId = cursor.getString(1);
            String msgTagId = cursor.getString(2);
            // A non-empty chatroom id alone decides whether the row is kept, and the tag is then
            // ignored. A row with neither a chatroom id nor a tag id is always deleted. A NULL
            // chatroom id or tag id throws on length().
            if (msgChatRoomId.length() > 0) {
                if(chatRoomArray.contains(msgChatRoomId))
                    continue;

                cleanChatArray.add(id);
            } else if (msgTagId.length() > 0){
                if (tagArray.contains(msgTagId))
                    continue;

                cleanChatArray.add(id);
            }else
                cleanChatArray.add(id);
        }

        // Chat ids are gathered first and deleted only after the scan is done.
        if (cleanChatArray.size() > 0) {
            for (String id : cleanChatArray) {
                db.execSQL("DELETE FROM chat WHERE id = " + id);
            }
        }


        cursor = db.rawQuery("SELECT id, business_jid FROM livechat", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechat WHERE id = " + id);
        }

        cursor = db.rawQuery("SELECT id, business_jid FROM livechattopic", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechattopic WHERE id = " + id);
        }

        cursor = db.rawQuery("SELECT id, business_jid FROM livechatuser", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechatuser WHERE id = " + id);
        }

        //Clean local data
        String username = String.valueOf(application.getUsername());
        // A row is kept only when its stream_bare_jid equals this string exactly.
        String bareJid = application.getUsername() + "@prod.messaging.example";

        String businessAccountTable = "businessaccount";
        // In SQL, a comparison with NULL is never true, so rows whose stream_bare_jid is NULL are
        // kept by this "!=" delete.
        db.execSQL("DELETE FROM " + businessAccountTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String businessTable = "business";
        db.execSQL("DELETE FROM " + businessTable + " WHERE business_user_belong_id != ?", new Object[] {username});

        String businessStaffTable = "businessstaff";
        db.execSQL("DELETE FROM " + businessStaffTable + " WHERE 'staff_jid' != ?", new Object[] {bareJid});

        String tagTable = "tag";
        db.execSQL("DELETE FROM " + tagTable + " WHERE tag_belong_id != ?", new Object[] {username});

        String chatRoomTable = "chatroom";
        ArrayList<String> chatRoomIdArray = new ArrayList<>();

        ArrayList<String> msgIdArray = new ArrayList<>();
        // The chatroom ids are collected while their rows are deleted, so their preferences can be
        // removed later from chatroompreference.
        cursor = db.rawQuery("SELECT id, chatroom_id FROM " + chatRoomTable + " WHERE chatroom_belong_id != ?", new String[] {username});
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String chatroomId = cursor.getString(1);
            if (!chatRoomIdArray.contains(chatroomId))
                chatRoomIdArray.add(chatroomId);
            db.execSQL("DELETE FROM " + chatRoomTable + " WHERE id = ?", new Object[] {id});
        }

        String chatTable = "chat";
        // The msg_id values must be read before the bulk delete below. Once the chat rows are
        // gone, the matching groupmessagestatus rows could no longer be found.
        cursor = db.rawQuery("SELECT id, msg_id FROM " + chatTable + " WHERE msg_chatroom_belong_id != ?", new String[] {username});
        while (cursor.moveToNext()){
            String chatroomMsgId = cursor.getString(1);
            if (!msgIdArray.contains(chatroomMsgId))
                msgIdArray.add(chatroomMsgId);
        }

        db.execSQL("DELETE FROM " + chatTable + " WHERE msg_chatroom_belong_id != ?", new Object[] {username});

        String liveChatTable = "livechat";
        db.execSQL("DELETE FROM " + liveChatTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String liveChatTopicTable = "livechattopic";
        db.execSQL("DELETE FROM " + liveChatTopicTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String liveChatUserTable = "livechatuser";
        db.execSQL("DELETE FROM " + liveChatUserTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String mediafileTable = "mediafile";
        db.execSQL("DELETE FROM " + mediafileTable + " WHERE msg_belong_id != ?", new Object[] {username});

        String chatroomPreferenceTable = "chatroompreference";
        for (String id : chatRoomIdArray){
            Log.d(tag, "chatroom preference chatroom id = " + id);
            db.execSQL("DELETE FROM " + chatroomPreferenceTable + " WHERE chat_room_id = ?", new Object[] {id});
        }

        String groupmessagestatus = "groupmessagestatus";
        for (String id : msgIdArray){
            Log.d(tag, "msg id = " + id);
            db.execSQL("DELETE FROM " + groupmessagestatus + " WHERE msg_id = ?", new Object[] {id});
        }

        //Reset
        db.execSQL("UPDATE " + chatTable + " SET msg_unread = 0");
        // These resets apply to every remaining row, whoever it belongs to.
        db.execSQL("UPDATE " + businessAccountTable + " SET filtered_count = 0");
        db.execSQL("UPDATE " + liveChatTable + " SET filtered_count = 0");
        db.execSQL("UPDATE " + liveChatTable + " SET unread_mark = 0");
        db.execSQL("UPDATE " + liveChatUserTable + " SET unread_count = 0");
        db.execSQL("UPDATE " + liveChatUserTable + " SET unread_mark = 0");
        db.execSQL("UPDATE " + chatRoomTable + " SET chatroom_unread = 0");
        db.execSQL("UPDATE " + chatRoomTable + " SET chatroom_read_status = 1");
        db.execSQL("UPDATE " + tagTable + " SET tag_read_status = 1");
        db.execSQL("UPDATE " + tagTable + " SET tag_unread = 0");

        Log.d(tag, "End clean local database");
        Intent i = new Intent();
        i.setAction("refreshChats");
        // The broadcast goes out after all deletes and resets, so receivers read the cleaned
        // tables.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        cursor.close();
    }

    /**
     * Empties every table except android_metadata and contactlist. The tables themselves stay and
     * only their rows go. A null database means one is opened here.
     */
    public void clearLocalDatabase(SQLiteDatabase database){
        SQLiteDatabase db = database;
        if(db == null)
            db = DatabaseManager.getInstance().openDatabase();

        ArrayList<String> tableList=new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()){
            while ( !c.isAfterLast() ) {
                // Keep the metadata and contact list tables
                if(c.getString( 0 ).equals("android_metadata") || c.getString( 0 ).equals("contactlist")) {
                    c.moveToNext();
                    continue;
                }

                Log.d(tag, "table name = " + c.getString( 0 ));
                tableList.add( c.getString( 0 ) );
                c.moveToNext();
            }
        }
        c.close();

        // All the deletes share one transaction. If any DELETE throws, endTransaction runs without
        // setTransactionSuccessful and every table keeps its rows.
        db.beginTransaction();
        try {
            for(String table:tableList){
                db.execSQL("DELETE FROM "+table);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // VACUUM must run after endTransaction, because SQLite refuses to VACUUM inside an open
        // transaction. It rebuilds the database file so the space freed by the deletes is given
        // back.
        db.execSQL("VACUUM");
    }
}
