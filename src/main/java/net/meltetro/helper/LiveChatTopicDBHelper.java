/*
 * Stores and reads rows of the livechattopic SQLite table, with callers passing raw SQL fragments
 * and bind arguments. Each public method takes the shared database from the DatabaseManager
 * singleton and runs one insert, select, update, delete or count. It prints any caught exception
 * instead of throwing, then calls closeDatabase. Reads go through queryBuilder to form the SELECT
 * text and storeResultAsLiveChatTopicObject to turn each cursor row into a LiveChatTopic, filling
 * only the columns the caller asked for.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.LiveChatTopic;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class LiveChatTopicDBHelper extends DatabaseHelper {
    private static final String tag = "LiveChatTopicDBHelper";
    /**
     * Every statement in this class targets this one table.
     */
    private static final String TABLE_NAME = "livechattopic";

    public LiveChatTopicDBHelper(Context context) {
        super(context);
    }

    /**
     * Copies seven fields of the topic into ContentValues; no id is written. With
     * CONFLICT_REPLACE, a new row that clashes with an existing one on a unique constraint
     * replaces it instead of failing. Any exception is printed and the method returns normally.
     */
    public void insertNewTopic(LiveChatTopic newLiveChatTopicObject) {
        Log.i(tag, "Adding LiveChatTopic In LiveChatTopicDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("business_jid", newLiveChatTopicObject.getBusinessJid());
            values.put("topic", newLiveChatTopicObject.getTopic());
            values.put("active", newLiveChatTopicObject.getActive());
            values.put("stream_bare_jid", newLiveChatTopicObject.getStreamBareJid());
            values.put("created_timestamp", newLiveChatTopicObject.getTimeStamp());
            values.put("topic_desc", newLiveChatTopicObject.getTopicDesc());
            values.put("priority", newLiveChatTopicObject.getPriority());
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the catch so it is reached whether the insert succeeded or threw, matching
        // the openDatabase call above.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * columns decides both the SELECT list and which fields are copied back into each object.
     * whereArgs binds the ? placeholders in selection, in order. The result is only assigned after
     * mapping finishes, so an empty list comes back when nothing matches or when any step throws.
     */
    public ArrayList<LiveChatTopic> selectLiveChatTopic(ArrayList<String> columns, String selection, String groupBy, String orderBy, String limit, String[] whereArgs) {
        Log.i(tag, "Selecting LiveChatTopic Data In LiveChatTopicDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<LiveChatTopic> liveChatTopics = new ArrayList<LiveChatTopic>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryBuilder(columns, selection, groupBy, orderBy, limit), whereArgs);
            liveChatTopics = storeResultAsLiveChatTopicObject(columns, cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return liveChatTopics;
    }

    /**
     * Example: columns [id, topic], selection "active = ?", orderBy "priority DESC" and limit "10"
     * give "SELECT id, topic FROM livechattopic WHERE active = ? ORDER BY priority DESC LIMIT 10".
     */
    private String queryBuilder(ArrayList<String> columns, String selection, String groupBy, String orderBy, String limit) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        // Stops one short so the last column is appended without a trailing comma; a single column
        // skips the loop. An empty list makes get(-1) throw, which the caller catches and answers
        // with an empty list.
        for (int i = 0; i < columns.size() - 1; i++) {
            queryBuilder.append(columns.get(i) + ", ");
        }
        queryBuilder.append(columns.get(columns.size() - 1) + " FROM " + TABLE_NAME);
        // A null or empty clause leaves its keyword out entirely, as do the checks below.
        if (selection != null && !selection.isEmpty()) {
            queryBuilder.append(" WHERE " + selection);
        }
        if (groupBy != null && !groupBy.isEmpty()) {
            queryBuilder.append(" GROUP BY " + groupBy);
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            queryBuilder.append(" ORDER BY " + orderBy);
        }
        if (limit != null && !limit.isEmpty()) {
            queryBuilder.append(" LIMIT " + limit);
        }
        return queryBuilder.toString();
    }

    /**
     * For each row, creates a new LiveChatTopic and sets only the fields named in columns, so
     * fields that were not asked for keep the model's defaults. Names outside the eight handled
     * cases are skipped.
     */
    private ArrayList<LiveChatTopic> storeResultAsLiveChatTopicObject(ArrayList<String> columns, Cursor cursor) {
        ArrayList<LiveChatTopic> arrayList = new ArrayList<>();
        // moveToFirst returns false on an empty cursor, so no object is built and the list stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                LiveChatTopic newLiveChatTopic = new LiveChatTopic();
                for (String getColumn : columns) {
                    switch (getColumn) {
                        case "id":
                            newLiveChatTopic.setId(cursor.getLong(cursor.getColumnIndex(getColumn)));
                            break;
                        case "business_jid":
                            newLiveChatTopic.setBusinessJid(cursor.getString(cursor.getColumnIndex(getColumn)));
                            break;
                        case "topic":
                            // A NULL topic leaves the setter uncalled, keeping the object's
                            // default value; topic_desc below is handled the same way.
                            if (cursor.getString(cursor.getColumnIndex(getColumn)) != null) {
                                newLiveChatTopic.setTopic(cursor.getString(cursor.getColumnIndex(getColumn)));
                            }
                            break;
                        case "topic_desc":
                            if (cursor.getString(cursor.getColumnIndex(getColumn)) != null) {
                                newLiveChatTopic.setTopicDesc(cursor.getString(cursor.getColumnIndex(getColumn)));
                            }
                            break;
                        case "stream_bare_jid":
                            newLiveChatTopic.setStreamBareJid(cursor.getString(cursor.getColumnIndex(getColumn)));
                            break;
                        case "created_timestamp":
                            newLiveChatTopic.setTimeStamp(cursor.getLong(cursor.getColumnIndex(getColumn)));
                            break;
                        case "active":
                            newLiveChatTopic.setActive(cursor.getInt(cursor.getColumnIndex(getColumn)));
                            break;
                        case "priority":
                            newLiveChatTopic.setPriority(cursor.getInt(cursor.getColumnIndex(getColumn)));
                            break;
                        default:
                            break;
                    }
                }
                arrayList.add(newLiveChatTopic);
            } while (cursor.moveToNext());
        }
        return arrayList;
    }

    /**
     * A null whereClause updates every row. The count of changed rows is discarded, and failures
     * are only printed.
     */
    public void updateExistingLiveChatTopic(ContentValues values, String whereClause, String[] whereArgs) {
        Log.i(tag, "Updating Data In LiveChatTopic Table In LiveChatTopicDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A null whereClause deletes every row; failures are only printed.
     */
    public void deleteExistingLiveChatTopic(String whereClause, String[] whereArgs) {
        Log.i(tag, "Deleting Data In LiveChatTopic Table In LiveChatTopicDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * DatabaseUtils.queryNumEntries returns a long, which is cast to int. A null whereClause
     * counts every row, and the count stays 0 if the query throws.
     */
    public int countExistingLiveChatTopic(String whereClause, String[] whereArgs) {
        Log.i(tag, "Getting Row Count In LiveChatTopic Table In LiveChatTopicDBHelper");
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

    private boolean determineTheBooleanValue(int b) {
        return b == 1;
    }
}
