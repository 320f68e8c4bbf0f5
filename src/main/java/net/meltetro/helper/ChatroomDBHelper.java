/*
 * Persists and queries rows of the chatroom table, which holds per-conversation state such as
 * name, image path, unread count, last-message details, pin, mute and notification settings, and
 * delivery flags. insertNewChatroom flattens a Chatroom into ContentValues, turning most booleans
 * into 1 or 0, and upserts it. selectChatroomTable builds a SELECT with queryBuilder and maps rows
 * back through storeResultAsChatroomObject, which reads only the requested columns and turns 1
 * back into true. The update, delete and count methods take raw where clauses with bound
 * arguments. Each method opens the shared database through DatabaseManager and calls closeDatabase
 * before returning, and errors are printed rather than thrown.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.MyXMPP;

public class ChatroomDBHelper extends DatabaseHelper {
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getSimpleName();

    public ChatroomDBHelper(Context context) {
        super(context);

    }

    /**
     * Writes one chatroom with CONFLICT_REPLACE, which deletes any row clashing on a unique or
     * primary key and inserts this one. Repeated calls for the same chatroom therefore replace the
     * whole row, and columns left out of the values take their table defaults. Failures are
     * printed, and the database is still closed.
     */
    public void insertNewChatroom(Chatroom chatroom) {
        Log.i(tag, "Adding Chatroom In ChatroomDBHelper");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();
            // A row ID of 0 means none is known, so id is omitted and the table assigns it.
            if (chatroom.getRowID() != 0) {
                cv.put("id", chatroom.getRowID());
            }
            cv.put("chatroom_id", chatroom.getID());
            cv.put("chatroom_name", chatroom.getName());
            if (chatroom.getImage() != null) {
                cv.put("chatroom_image_path", chatroom.getImage());
            }

            cv.put("chatroom_belong_id", chatroom.getBelongID());
            cv.put("chatroom_unread", chatroom.getUnread());
            cv.put("chatroom_type", chatroom.getType());
            cv.put("chatroom_last_msg", chatroom.getLastMessage());
            cv.put("chatroom_last_msg_sender_id", chatroom.getLastMessageSenderID());
            cv.put("chatroom_last_msg_timestamp", chatroom.getLastMessageTimestamp());

            // Boolean fields are stored as 1 or 0, and the read side treats only 1 as true.
            if (chatroom.isNotification()) {
                cv.put("chatroom_notification", 1);
            } else {
                cv.put("chatroom_notification", 0);
            }

            cv.put("chatroom_ringtone", chatroom.getRingtone());
            cv.put("chatroom_business_uuid", chatroom.getUuid());

            if (chatroom.isPinned()) {
                cv.put("chatroom_pin", 1);
            } else {
                cv.put("chatroom_pin", 0);
            }

            cv.put("chatroom_pin_timestamp", chatroom.getPinnedTimestamp());

            if (chatroom.isBlocked()) {
                cv.put("chatroom_block", 1);
            } else {
                cv.put("chatroom_block", 0);
            }


            cv.put("chatroom_mute_validity", chatroom.getMuteTime());
            // Unlike the neighbouring flags, this boolean goes through the Boolean overload of
            // ContentValues.put, and storeResultAsChatroomObject reads it back with getInt into an
            // int setter.
            cv.put("chatroom_show_notification", chatroom.isShowNotification());
            cv.put("chatroom_department_name", chatroom.getDepartmentName());

            if (chatroom.isAppLaunched()) {
                cv.put("chatroom_app_launched", 1);
            } else {
                cv.put("chatroom_app_launched", 0);
            }

            if (chatroom.isReadStatus()) {
                cv.put("chatroom_read_status", 1);
            } else {
                cv.put("chatroom_read_status", 0);
            }

            if (chatroom.isLastMessageDeleted()) {
                cv.put("chatroom_last_msg_deleted", 1);
            } else {
                cv.put("chatroom_last_msg_deleted", 0);
            }

            if (chatroom.isLastMessagePending()) {
                cv.put("chatroom_is_pending", 1);
            } else {
                cv.put("chatroom_is_pending", 0);
            }

            if (chatroom.isLastMessageSent()) {
                cv.put("chatroom_is_sent", 1);
            } else {
                cv.put("chatroom_is_sent", 0);
            }

            if (chatroom.isLastMessageDelivered()) {
                cv.put("chatroom_is_delivered", 1);
            } else {
                cv.put("chatroom_is_delivered", 0);
            }


            // ContentValues keeps one value per key, so this put replaces the one taken from
            // getImage above. The stored path is getImagePath, or an empty string when that is
            // null, which keeps the column from holding NULL.
            if (chatroom.getImagePath() != null) {
                cv.put("chatroom_image_path", chatroom.getImagePath());
            } else {
                cv.put("chatroom_image_path", "");
            }

            cv.put("chatroom_last_msg_content_type", chatroom.getLastMessageContentType());
            cv.put("chatroom_last_msg_affected_jid", chatroom.getLastMessageAffectedJid());
            cv.put("chatroom_receive_indicator", chatroom.getReceivedIndicator());

            if (chatroom.isArchive()) {
                cv.put("chatroom_archive", 1);
            } else {
                cv.put("chatroom_archive", 0);
            }

            if (chatroom.isMention()) {
                cv.put("chatroom_last_msg_mention_flag", 1);
            } else {
                cv.put("chatroom_last_msg_mention_flag", 0);
            }

            cv.put("chatroom_last_msg_mention_xml", chatroom.getMentionInXML());
            // The table name "chatroom" is written as a literal here and in the other methods.
            db.insertWithOnConflict("chatroom", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds a SELECT from the given parts, binds selectionArgs in order to the condition's ?
     * placeholders, and returns one Chatroom per row with only the requested fields set. On any
     * exception it passes the exception text to MyXMPP.instance.send_notification when that static
     * instance is non-null, prints the exception, and returns the empty list created before the
     * try.
     */
    public ArrayList<Chatroom> selectChatroomTable(ArrayList<String> returnColumnList, String condition, String groupBy,
                                                   String orderBy, String limit, String[] selectionArgs) {
        Log.i(tag, "Selecting Chatroom Data In ChatroomDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Chatroom> chatroomList = new ArrayList<>();

        try {
            //Create the query statement and then pass it to rawQuery function
            String selectQuery = queryBuilder(returnColumnList, condition, groupBy, orderBy, limit);
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            try {
                chatroomList = storeResultAsChatroomObject(returnColumnList, cursor);
            } finally {
                // The finally block releases the cursor even when mapping a row throws.
                cursor.close();
            }
        } catch (Exception e) {
            if (MyXMPP.instance != null) {
                MyXMPP.instance.send_notification(e.toString());
            }
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return chatroomList;
    }

    /**
     * Appends the columns separated by ", ", then each optional clause only when it is non-null
     * and non-empty, in the order SQL requires. For example, columns [chatroom_id, chatroom_name],
     * orderBy "chatroom_pin DESC" and limit "20" produce "SELECT chatroom_id, chatroom_name FROM
     * chatroom ORDER BY chatroom_pin DESC LIMIT 20". The list needs at least one column, because
     * the last one is read at size() - 1.
     */
    private String queryBuilder(ArrayList<String> returnColumnList, String condition, String groupBy, String orderBy, String limit) {
        StringBuilder selectQueryBuilder = new StringBuilder();
        selectQueryBuilder.append("SELECT ");
        for (int i = 0; i < (returnColumnList.size() - 1); i++) {
            selectQueryBuilder.append(returnColumnList.get(i)).append(", ");
        }
        // The last column is appended without a comma and is followed directly by the FROM clause.
        selectQueryBuilder.append(returnColumnList.get(returnColumnList.size() - 1)).append(" FROM ").append("chatroom");

        if (condition != null && !condition.isEmpty()) {
            selectQueryBuilder.append(" WHERE ").append(condition);
        }

        if (groupBy != null && !groupBy.isEmpty()) {
            selectQueryBuilder.append(" GROUP BY ").append(groupBy);
        }

        if (orderBy != null && !orderBy.isEmpty()) {
            selectQueryBuilder.append(" ORDER BY ").append(orderBy);
        }

        if (limit != null && !limit.isEmpty()) {
            selectQueryBuilder.append(" LIMIT ").append(limit);
        }
        Log.i(tag, selectQueryBuilder.toString());

        return selectQueryBuilder.toString();
    }

    /**
     * Copies each row into a new Chatroom, reading through the switch below only the columns named
     * in returnColumnList, so fields that were not requested keep the Chatroom defaults. An empty
     * result gives an empty list. The cursor is dereferenced directly, so the caller has to pass a
     * non-null one.
     */
    private ArrayList<Chatroom> storeResultAsChatroomObject(ArrayList<String> returnColumnList, Cursor cursor) {
        ArrayList<Chatroom> chatroomList = new ArrayList<>();


        while (cursor.moveToNext()) {
            Chatroom chatroom = new Chatroom();
            for (String column : returnColumnList) {
                switch (column) {
                    case "id":
                        // The row ID is read as a long, while the other integer-like columns, such
                        // as unread, are read with getInt.
                        chatroom.setRowID(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_id":
                        chatroom.setID(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_image_path":
                        chatroom.setImagePath(cursor.getString(cursor.getColumnIndex(column)));
                        break;


                    case "chatroom_type":
                        chatroom.setType(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_last_msg_timestamp":
                        chatroom.setLastMessageTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_pin":
                        // Only a stored 1 marks the room pinned, and 0 or any other value leaves
                        // it unpinned.
                        boolean isPinned = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        chatroom.setPinned(isPinned);
                        break;


                    case "chatroom_pin_timestamp":
                        chatroom.setPinnedTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_ringtone":
                        chatroom.setRingtone(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_mute_validity":
                        chatroom.setMuteTime(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_read_status":
                        chatroom.setReadStatus(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;

                    case "chatroom_last_msg_deleted":
                        chatroom.setLastMessageDeleted(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;

                    case "chatroom_last_msg_sender_id":
                        chatroom.setLastMessageSenderID(cursor.getString(cursor.getColumnIndex(column)));
                        break;


                    case "chatroom_name":
                        chatroom.setName(cursor.getString(cursor.getColumnIndex(column)));
                        break;


                    case "chatroom_last_msg_content_type":
                        chatroom.setLastMessageContentType(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_last_msg":
                        chatroom.setLastMessage(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_last_msg_affected_jid":
                        chatroom.setLastMessageAffectedJid(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_is_delivered":
                        boolean isLastMessageDelivered = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        chatroom.setLastMessageDelivered(isLastMessageDelivered);
                        break;

                    case "chatroom_is_sent":
                        boolean isLastMessageSent = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        chatroom.setLastMessageSent(isLastMessageSent);
                        break;

                    case "chatroom_is_pending":
                        boolean isLastMessagePending = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        chatroom.setLastMessagePending(isLastMessagePending);
                        break;

                    case "chatroom_unread":
                        chatroom.setUnread(cursor.getInt(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_business_uuid":
                        chatroom.setUuid((cursor.getString(cursor.getColumnIndex(column))));
                        break;

                    case "chatroom_department_name":
                        chatroom.setDepartmentName((cursor.getString(cursor.getColumnIndex(column))));
                        break;

                    case "chatroom_receive_indicator":
                        chatroom.setReceivedIndicator(cursor.getInt(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_show_notification":
                        // This value stays an int here and is passed unchanged to
                        // setShowNotification.
                        chatroom.setShowNotification(cursor.getInt(cursor.getColumnIndex(column)));
                        break;

                    case "chatroom_last_msg_mention_flag":
                        boolean hasMentioned = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        chatroom.setMention(hasMentioned);
                        break;

                    case "chatroom_last_msg_mention_xml":
                        chatroom.setMentionInXML(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    // Names without a case are logged as warnings and leave the field unset on the
                    // returned object. This includes chatroom_belong_id, chatroom_notification,
                    // chatroom_block, chatroom_app_launched and chatroom_archive, which
                    // insertNewChatroom writes.
                    default:
                        Log.w(tag, "Unidentified column name: " + column);
                }
            }

            chatroomList.add(chatroom);
        }

        return chatroomList;
    }

    /**
     * Passes the arguments straight to SQLiteDatabase.update, binding the where clause's ?
     * placeholders from whereArgs, and a null whereClause updates every row. Only the listed
     * columns change, unlike insertNewChatroom, which replaces the whole row.
     */
    public void updateExistingChatroom(ContentValues values, String whereClause, String[] whereArgs) {
        Log.i(tag, "Updating Data In Chatroom Table In ChatroomDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update("chatroom", values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the matching rows, and a null whereClause removes every chatroom. Failures are
     * printed and not returned.
     */
    public void deleteExistingChatroom(String whereClause, String[] whereArgs) {
        Log.i(tag, "Deleting Data In Chatroom Table In ChatroomDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.delete("chatroom", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Counts matching rows with DatabaseUtils.queryNumEntries, where a null whereClause means the
     * whole table. The long result is cast to int, and 0 is returned on failure.
     */
    public int countExistingChatroom(String whereClause, String[] whereArgs) {
        Log.i(tag, "Getting Row Count In Chatroom Table In ChatroomDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;

        try {
            count = (int) DatabaseUtils.queryNumEntries(db, "chatroom", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
        return count;
    }


    /**
     * Exactly 1 maps to true, while 0, 2 or any other value maps to false.
     */
    private boolean determineTheBooleanValue(int dbData) {
        return dbData == 1;
    }
}
