/*
 * Reads and writes rows of the livechatuser SQLite table, keyed by columns such as chatroom_jid,
 * business_jid, tag_name and sender_jid, and holding status, unread and message fields. Every
 * public method takes the shared database from the DatabaseManager singleton and runs one
 * statement. It prints or logs any caught exception rather than throwing, then ends with
 * closeDatabase. Generic selects build SQL text in selectQueryBuilder and map rows in
 * storeResultAsLiveChatUserObject. The dedicated count methods run fixed COUNT(*) queries filtered
 * by business_jid and tag_name, and by record_type in all but countArchive. They differ in the
 * chatroom_status, unread_count, attended_staff_jid or archive conditions they add.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.LiveChatUser;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class LiveChatUserDBHelper extends DatabaseHelper {
    private static final String TAG = "LiveChatUserDBHelper";
    /**
     * Every statement in this class targets this one table.
     */
    private static final String TABLE_NAME = "livechatuser";

    public LiveChatUserDBHelper(Context context) {
        super(context);
    }

    /**
     * Delegates to the six-argument form with null bind arguments, so any values in
     * selectionClause must be written into the text itself.
     */
    public ArrayList<LiveChatUser> selectLiveChatUserTableQuery(
            ArrayList<String> columns, String selectionClause, String groupByClause,
            String orderByClause, String limitClause) {
        return selectLiveChatUserTableQuery(columns, selectionClause, groupByClause,
                orderByClause, limitClause, null);
    }

    /**
     * columns must hold at least one name, since it forms the SELECT list and drives the mapping.
     * selectionArgs fill the ? placeholders in selectionClause, in order. On an empty result or
     * any exception the initial empty list is returned.
     */
    public ArrayList<LiveChatUser> selectLiveChatUserTableQuery(
            ArrayList<String> columns, String selectionClause, String groupByClause,
            String orderByClause, String limitClause, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<LiveChatUser> liveChatUserObjectArray = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery(selectQueryBuilder(columns, selectionClause, groupByClause,
                    orderByClause, limitClause), selectionArgs);
            // With no rows the mapping step is skipped and the empty list created above is kept.
            if (cursor.getCount() > 0) {
                liveChatUserObjectArray = storeResultAsLiveChatUserObject(columns, cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the catch, so the database is closed whether or not the query threw.
        DatabaseManager.getInstance().closeDatabase();
        return liveChatUserObjectArray;
    }

    /**
     * Writes every field of the user as one row, replacing any existing row that clashes on a
     * unique constraint. A failure is logged and printed, not thrown.
     */
    public void insertLiveChatUser(LiveChatUser newLiveChatUserObject) {
        Log.i(TAG, "Adding Live Chat User: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            // -1 is treated as an unset id, so the id column is left out of the row; any other
            // value is written as given.
            if (newLiveChatUserObject.getID() != -1) {
                values.put("id", newLiveChatUserObject.getID());
            }
            values.put("unread_count", newLiveChatUserObject.getUnreadCount());
            values.put("attended_staff_jid", newLiveChatUserObject.getAttendedStaffJID());
            values.put("business_jid", newLiveChatUserObject.getBusinessJID());
            values.put("chatroom_jid", newLiveChatUserObject.getChatroomJID());
            values.put("chatroom_status", newLiveChatUserObject.getChatroomStatus());
            values.put("content_type", newLiveChatUserObject.getContentType());
            values.put("message_body", newLiveChatUserObject.getMessageBody());
            values.put("sender_jid", newLiveChatUserObject.getSenderJID());
            values.put("sender_name", newLiveChatUserObject.getSenderName());
            values.put("stream_bare_jid", newLiveChatUserObject.getStreamBareJID());
            values.put("tag_name", newLiveChatUserObject.getTagName());
            values.put("outgoing_flag", newLiveChatUserObject.isOutgoingFlag());
            values.put("created_timestamp", newLiveChatUserObject.getCreatedTimestamp());
            values.put("updated_timestamp", newLiveChatUserObject.getUpdatedTimestamp());
            values.put("topic_desc", newLiveChatUserObject.getTopicDesc());
            // Written explicitly as 1 or 0, the same encoding determineTheBooleanValue reads back,
            // where only 1 becomes true.
            if (newLiveChatUserObject.isUnreadMark()) {
                values.put("unread_mark", 1);
            } else {
                values.put("unread_mark", 0);
            }
            values.put("archive", newLiveChatUserObject.isArchive());
            values.put("record_type", newLiveChatUserObject.getRecordType());
            // CONFLICT_REPLACE makes a repeated insert with the same key overwrite the old row
            // instead of failing.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding Live Chat User: Success!");
        } catch (Exception e) {
            Log.i(TAG, "Adding Live Chat User: Failed!");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes every row whose business_jid and tag_name both match; execSQL binds the two values
     * to the placeholders in that order.
     */
    public void deleteLiveChatUserQuery(String businessJid, String tagName) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("DELETE FROM " +
                    TABLE_NAME + " WHERE business_jid = ? AND tag_name = ?");
            db.execSQL(queryBuilder.toString(), new String[]{businessJid, tagName});
        } catch (Exception e) {
            Log.i(TAG, "Error Query = " + "DELETE FROM " +
                    TABLE_NAME + " WHERE business_jid = ? AND tag_name = ?");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets staff and status together on every row with the given chatroom_jid. The argument array
     * lists the two SET values first, then the WHERE value, matching the placeholder order.
     */
    public void updateAttendedStaffAndStatusQuery(String chatroomJid, String newAttendedStaffJid, String newStatus) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("UPDATE " +
                    TABLE_NAME + " SET attended_staff_jid = ?," +
                    "chatroom_status = ? WHERE chatroom_jid = ?");
            db.execSQL(queryBuilder.toString(), new String[]{newAttendedStaffJid, newStatus, chatroomJid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Renames the sender on every row carrying that sender_jid, so all stored entries from one
     * sender show the same name.
     */
    public void updateSenderNameQuery(String senderJid, String newSenderName) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("UPDATE " +
                    TABLE_NAME + " SET sender_name = ? WHERE sender_jid = ?");
            db.execSQL(queryBuilder.toString(), new String[]{newSenderName, senderJid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Counts rows for the business, tag and record type whose status is 'standup' or 'open',
     * whatever their unread_count.
     */
    public int countNewChat(String businessJid, String tagName, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND record_type = ? " +
                    "AND (chatroom_status ='standup' OR chatroom_status='open')");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, recordType});
            // COUNT(*) always yields exactly one row, even when nothing matches, so this branch
            // runs and getInt(0) gives 0 in that case. moveToNext steps from before the first row
            // onto it.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND record_type = ? " +
                    "AND (chatroom_status ='standup' OR chatroom_status='open')");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Same filter as countNewChat plus unread_count > 0. Example: rows 'open' with unread 2,
     * 'standup' with unread 0 and 'accepted' with unread 5 give countNewChat 2 and this method 1.
     */
    public int unreadCountNewChat(String businessJid, String tagName, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count > 0 " +
                    " AND record_type = ? AND (chatroom_status ='standup' OR chatroom_status='open')");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, recordType});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count > 0 " +
                    " AND record_type = ? AND (chatroom_status ='standup' OR chatroom_status='open')");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts unread 'accepted' rows attended by someone other than myStaffJID. In SQL, a NULL
     * attended_staff_jid makes != yield NULL, so such rows are not counted. myStaffJID is bound
     * last because its placeholder comes last.
     */
    public int unreadCountInProgress(String businessJid, String tagName, String myStaffJID, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    "AND record_type = ? AND chatroom_status ='accepted' AND attended_staff_jid != ?");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, recordType, myStaffJID});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    "AND record_type = ? AND chatroom_status ='accepted' AND attended_staff_jid != ?");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts unread rows whose status is 'closed' for the business, tag and record type.
     */
    public int unreadCountClosed(String businessJid, String tagName, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    "AND record_type = ? AND chatroom_status = 'closed'");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, recordType});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    "AND record_type = ? AND chatroom_status = 'closed'");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * No chatroom_status condition applies, so unread rows in any status attended by myStaffJID
     * are counted.
     */
    public int unreadCountMyChat(String businessJid, String tagName, String myStaffJID, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    " AND record_type = ? AND attended_staff_jid = ?");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, recordType, myStaffJID});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND unread_count >0 " +
                    " AND record_type = ? AND attended_staff_jid = ?");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts all rows attended by myStaffJID, read or unread. Here the staff placeholder precedes
     * record_type, so the argument array lists myStaffJID before recordType, unlike
     * unreadCountMyChat.
     */
    public int countMyChat(String businessJid, String tagName, String myStaffJID, String recordType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? " +
                    "AND attended_staff_jid = ? AND record_type = ?");
            Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{businessJid, tagName, myStaffJID, recordType});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? " +
                    "AND attended_staff_jid = ? AND record_type = ?");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Example: columns [chatroom_jid, unread_count], selectionClause "tag_name = ?" and
     * limitClause "20" give "SELECT chatroom_jid, unread_count FROM livechatuser WHERE tag_name =
     * ? LIMIT 20". An empty columns list throws at get(-1), which the caller catches. Null or
     * empty clauses are left out, and the finished SQL is logged.
     */
    private String selectQueryBuilder(List<String> columns, String selectionClause,
                                      String groupByClause, String orderByClause, String limitClause) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        for (int i = 0; i < columns.size() - 1; i++) {
            queryBuilder.append(columns.get(i));
            queryBuilder.append(", ");
        }
        queryBuilder.append(columns.get(columns.size() - 1));
        queryBuilder.append(" FROM ");
        queryBuilder.append(TABLE_NAME);
        if (selectionClause != null && !selectionClause.isEmpty()) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(selectionClause);
        }
        if (groupByClause != null && !groupByClause.isEmpty()) {
            queryBuilder.append(" GROUP BY ");
            queryBuilder.append(groupByClause);
        }
        if (orderByClause != null && !orderByClause.isEmpty()) {
            queryBuilder.append(" ORDER BY ");
            queryBuilder.append(orderByClause);
        }
        if (limitClause != null && !limitClause.isEmpty()) {
            queryBuilder.append(" LIMIT ");
            queryBuilder.append(limitClause);
        }
        Log.i(TAG, " Select Query For Live Chat User" + queryBuilder.toString());
        return queryBuilder.toString();
    }

    /**
     * A fresh cursor sits before its first row, so while(moveToNext) visits each row exactly once.
     * For each row, only the requested columns are set on a new LiveChatUser; others keep the
     * model's defaults. An unknown name is logged and skipped rather than failing the row.
     */
    private ArrayList<LiveChatUser> storeResultAsLiveChatUserObject(ArrayList<String> columns, Cursor cursor) {
        Log.d(TAG, "storeResultAsLiveChatUserObject");
        ArrayList<LiveChatUser> newLiveChatUserObjectArray = new ArrayList<>();
        if (cursor == null)
            return newLiveChatUserObjectArray;
        while (cursor.moveToNext()) {
            LiveChatUser newLiveChatUserObject = new LiveChatUser();
            for (String getColumn : columns) {
                switch (getColumn) {
                    case "id":
                        newLiveChatUserObject.setID(cursor.getInt(cursor.getColumnIndex(getColumn)));
                        break;
                    case "unread_count":
                        newLiveChatUserObject.setUnreadCount(cursor.getInt(cursor.getColumnIndex(getColumn)));
                        break;
                    case "attended_staff_jid":
                        newLiveChatUserObject.setAttendedStaffJID(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "business_jid":
                        newLiveChatUserObject.setBusinessJID(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "chatroom_jid":
                        newLiveChatUserObject.setChatroomJID(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "chatroom_status":
                        newLiveChatUserObject.setChatroomStatus(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "content_type":
                        newLiveChatUserObject.setContentType(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "message_body":
                        newLiveChatUserObject.setMessageBody(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "sender_jid":
                        newLiveChatUserObject.setSenderJID(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "sender_name":
                        newLiveChatUserObject.setSenderName(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "stream_bare_jid":
                        newLiveChatUserObject.setStreamBareJID(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "tag_name":
                        newLiveChatUserObject.setTagName(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    // Stored as an integer, so only 1 maps to true; unread_mark and archive below
                    // use the same rule.
                    case "outgoing_flag":
                        newLiveChatUserObject.setOutgoingFlag(determineTheBooleanValue(cursor
                                .getInt(cursor.getColumnIndex(getColumn))));
                        break;
                    case "created_timestamp":
                        newLiveChatUserObject.setCreatedTimestamp(cursor.getLong(cursor.getColumnIndex(getColumn)));
                        break;
                    case "updated_timestamp":
                        newLiveChatUserObject.setUpdatedTimestamp(cursor.getLong(cursor.getColumnIndex(getColumn)));
                        break;
                    case "topic_desc":
                        newLiveChatUserObject.setTopicDesc(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    case "unread_mark":
                        newLiveChatUserObject.setUnreadMark(determineTheBooleanValue
                                (cursor.getInt(cursor.getColumnIndex(getColumn))));
                        break;
                    case "archive":
                        newLiveChatUserObject.setArchive(determineTheBooleanValue
                                (cursor.getInt(cursor.getColumnIndex(getColumn))));
                        break;
                    case "record_type":
                        newLiveChatUserObject.setRecordType(cursor.getString(cursor.getColumnIndex(getColumn)));
                        break;
                    default:
                        Log.i(TAG, "Unidentified column: " + getColumn);
                        break;
                }
            }
            newLiveChatUserObjectArray.add(newLiveChatUserObject);
        }
        return newLiveChatUserObjectArray;
    }

    /**
     * Exactly 1 gives true; 0, 2 or -1 all give false. The result is a boxed Boolean.
     */
    private Boolean determineTheBooleanValue(int integerValue) {
        return integerValue == 1;
    }

    /**
     * A null whereClause updates every row. The count of changed rows is discarded and failures
     * are only printed.
     */
    public void updateExistingLiveChatUser(ContentValues values, String whereClause, String[] whereArgs) {
        Log.i(TAG, "Updating Data In LiveChatUser Table In LiveChatUserDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The long from queryNumEntries is cast to int. A null whereClause counts every row, and the
     * count stays 0 on failure.
     */
    public int countExistingLiveChatUser(String whereClause, String[] whereArgs) {
        Log.i(TAG, "Getting Row Count In LiveChatUser Table In LiveChatUserDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            count = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * archive is bound through an Object array, so it goes in as an integer. countArchive counts
     * only rows with archive = 1, so any other value leaves the row uncounted.
     */
    public void updateArchive(String chatroomJid, int archive) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("UPDATE " + TABLE_NAME + " SET archive = ? WHERE chatroom_jid = ?");
            db.execSQL(queryBuilder.toString(), new Object[]{archive, chatroomJid});
        } catch (Exception e) {
            Log.i(TAG, "Update failed: " + "UPDATE " + TABLE_NAME + " SET archive = ? WHERE chatroom_jid = ?");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();

    }


    /**
     * Counts archived rows for the business and tag across all record types and statuses. As in
     * the other counts, the single COUNT(*) row gives 0 when nothing matches.
     */
    public int countArchive(String businessJid, String tagName) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            String queryBuilder = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND archive =1";
            Cursor cursor = db.rawQuery(queryBuilder, new String[]{businessJid, tagName});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Query fail: " + "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE business_jid = ? AND tag_name = ? AND archive =1");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }
}
