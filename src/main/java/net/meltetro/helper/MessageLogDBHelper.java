/*
 * Stores and reads rows of the dailymessagelog table through DatabaseManager's shared database,
 * opening and closing it around each call. queryMessageLogTable builds a SELECT from column names
 * and raw clause text, then fills one MessageLog per row, setting only the fields for the
 * requested columns. insertMessageLog writes only the fields that hold a non-default value and
 * replaces any existing row that collides on a unique constraint. deleteMessageLog removes the
 * rows matching a where clause. Errors are printed and leave an empty result or no change.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.MessageLog;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class MessageLogDBHelper extends DatabaseHelper {

    private final static String TAG = "MessageLogDBHelper";

    /**
     * The single table name used by every statement in this class.
     */
    private static final String TABLE_NAME = "dailymessagelog";

    public MessageLogDBHelper(Context context) {

        super(context);
    }

    /**
     * There is no selectionArgs parameter, and rawQuery gets null, so filter values must be
     * written into the selection text. An empty col makes queryBuilder throw, and the catch
     * returns an empty list.
     */
    public ArrayList<MessageLog> queryMessageLogTable(ArrayList<String> col, String selection, String groupBy, String orderBy, String limit) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        ArrayList<MessageLog> result = new ArrayList<>();

        try {

            // Example: col [msg_id, sender_jid], selection "stanza_type = 'message'" and limit
            // "50" give "SELECT msg_id, sender_jid FROM dailymessagelog WHERE stanza_type =
            // 'message' LIMIT 50".
            String queryStatement = queryBuilder(col, selection, groupBy, orderBy, limit);
            cursor = db.rawQuery(queryStatement, null);
            result = storeResultAsMessageLogObject(col, cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Same assembly as MessageDBHelper's builder, using string concatenation. Each optional clause
     * is added only when non-null and non-empty, in the order WHERE, GROUP BY, ORDER BY, LIMIT.
     */
    private String queryBuilder(List<String> col, String selection, String groupBy, String orderBy, String limit) {

        String queryStatement = "SELECT ";
        for(int i = 0; i < col.size()-1; i++) {
            queryStatement += col.get(i) + ", ";
        }
        queryStatement += col.get(col.size()-1) + " FROM " + TABLE_NAME;
        if(selection != null && !selection.isEmpty()) {
            queryStatement += " WHERE " + selection;
        }
        if(groupBy != null && !groupBy.isEmpty()) {
            queryStatement += " GROUP BY " + groupBy;
        }
        if(orderBy != null && !orderBy.isEmpty()) {
            queryStatement += " ORDER BY " + orderBy;
        }
        if(limit != null && !limit.isEmpty()) {
            queryStatement += " LIMIT " + limit;
        }
        Log.i(TAG, "MessageLogDBHelper query: " + queryStatement);
        return queryStatement;
    }

    private ArrayList<MessageLog> storeResultAsMessageLogObject(ArrayList<String> dbCol, Cursor cursor) {

        ArrayList<MessageLog> msgLogData = new ArrayList<>();

        // moveToFirst returns false on an empty cursor, so no rows give an empty list. Otherwise
        // the do/while visits every row, starting with the first.
        if(cursor.moveToFirst()) {
            do {
                MessageLog data = new MessageLog();
                for(String col : dbCol) {
                    switch(col){
                        case "id":
                            data.setId(cursor.getLong(cursor.getColumnIndex(col)));
                            break;
                        case "msg_id":
                            data.setMsgId(cursor.getString(cursor.getColumnIndex(col)));
                            break;
                        case "sender_jid":
                            data.setSenderJid(cursor.getString(cursor.getColumnIndex(col)));
                            break;
                        case "msg_timestamp":
                            data.setMsgTimestamp(cursor.getLong(cursor.getColumnIndex(col)));
                            break;
                        case "receiver_jid":
                            data.setReceiverJid(cursor.getString(cursor.getColumnIndex(col)));
                            break;
                        case "stanza_type":
                            data.setStanzaType(cursor.getString(cursor.getColumnIndex(col)));
                            break;
                        case "transmit_type":
                            data.setTransmitType(cursor.getString(cursor.getColumnIndex(col)));
                            break;
                        default:
                            // An unknown name is logged once per row and skipped, so the object
                            // keeps its default value for that field.
                            Log.i(TAG, "Unidentified column: " + col);
                            break;
                    }
                }
                msgLogData.add(data);
            } while(cursor.moveToNext());
        }
        return msgLogData;
    }

    public void insertMessageLog(MessageLog msgLogData) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();

            // An id of -1 writes no id column, leaving the key to the table. Empty strings and a 0
            // timestamp are likewise left out.
            if(msgLogData.getId() != -1) {
                values.put("id", msgLogData.getId());
            }
            if(!msgLogData.getMsgId().isEmpty()) {
                values.put("msg_id", msgLogData.getMsgId());
            }
            if(!msgLogData.getSenderJid().isEmpty()) {
                values.put("sender_jid", msgLogData.getSenderJid());
            }
            if(msgLogData.getMsgTimestamp() != 0) {
                values.put("msg_timestamp", msgLogData.getMsgTimestamp());
            }
            if(!msgLogData.getReceiverJid().isEmpty()) {
                values.put("receiver_jid", msgLogData.getReceiverJid());
            }
            if(!msgLogData.getStanzaType().isEmpty()) {
                values.put("stanza_type", msgLogData.getStanzaType());
            }
            if(!msgLogData.getTransmitType().isEmpty()) {
                values.put("transmit_type", msgLogData.getTransmitType());
            }

            //Used to prevent Constraint (unique) failure
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // A null string field throws on isEmpty inside the try. The exception lands here and
            // nothing is inserted. Because the insert uses CONFLICT_REPLACE, a row clashing on a
            // unique key is removed and this one is written in its place.
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * whereArgs fill the placeholders in whereClause. Per SQLiteDatabase.delete, a null
     * whereClause empties the table.
     */
    public void deleteMessageLog(String whereClause, String whereArgs[]) {

        Log.i(TAG, "Deleting Data In Chatroom Table In MessageLogDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.delete(TABLE_NAME, whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
