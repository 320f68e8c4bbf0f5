/*
 * Stores, reads, counts, updates and deletes rows of the livechat table, mapping them to and from
 * LiveChat objects. Reads go through selectQueryBuilder, which assembles a SELECT from column
 * names and optional clauses; rawQuery then runs it, and storeResultAsLiveChatObject fills one
 * LiveChat per row. insertLiveChat writes a whole object and replaces any row it conflicts with,
 * while the fixed update and delete statements find rows by business_jid and tag_name. Each public
 * method opens the database through the DatabaseManager singleton and closes it before returning,
 * and it prints failures instead of throwing them.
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

import net.meltetro.model.LiveChat;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

/**
 * LiveChat Database Helper taking care of all the DB related transaction about live chat
 *
 */
public class LiveChatDBHelper extends DatabaseHelper {

    /**
     * Every statement built in this class targets this table.
     */
    private static final String TABLE_NAME	= "livechat";
    private static final String TAG			= "LiveChatDBHelper";

    /**
     * Constructor
     */
    public LiveChatDBHelper(Context context) {
        super(context);
    }

    /**
     * method to select live chat table
     *
     * @param neededColumn
     * @param selection
     * @param groupBy
     * @param orderBy
     * @param limit
     * @return arrayOfResult
     */
    public ArrayList<LiveChat> selectLiveChatTableQuery(ArrayList<String> neededColumn, String selection, String groupBy, String orderBy, String limit){
        // Passes null whereArgs, which suits a selection written with literal values and no ?
        // placeholders.
        return selectLiveChatTableQuery(neededColumn, selection, groupBy, orderBy, limit, null);
    }

    /**
     * method to select live chat table
     *
     * @param neededColumn
     * @param selection
     * @param groupBy
     * @param orderBy
     * @param limit
     * @param whereArgs
     * @return arrayOfResult
     */
    public ArrayList<LiveChat> selectLiveChatTableQuery(ArrayList<String> neededColumn, String selection,
                                                        String groupBy, String orderBy, String limit, String[] whereArgs){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<LiveChat> arrayOfResult	= new ArrayList<LiveChat>();

        // The nested try lets the inner finally close the cursor once it exists. The outer catch
        // also covers a rawQuery that throws before any cursor is made.
        try {
            Cursor cursor = db.rawQuery(selectQueryBuilder(neededColumn, selection, groupBy, orderBy, limit), whereArgs);
            try {
                // Zero rows skips the mapping, so the empty list created above is returned.
                if(cursor.getCount() > 0)
                    arrayOfResult = storeResultAsLiveChatObject(neededColumn, cursor);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after success or after a caught exception, balancing the openDatabase above.
        DatabaseManager.getInstance().closeDatabase();

        return arrayOfResult;
    }

    /**
     * method to insert a live chat in the live chat table
     *
     * @param liveChat
     */
    public void insertLiveChat(LiveChat liveChat){
        Log.i(TAG, "Adding Live Chat: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues insertValues = new ContentValues();
            // -1 marks a LiveChat without an id. The id column is then left out, so its stored
            // value comes from the table definition rather than the object.
            if(liveChat.getID() != -1){
                insertValues.put("id", liveChat.getID());
            }
            // Each key written here has a matching case in storeResultAsLiveChatObject, so a
            // stored row can be read back with every field.
            insertValues.put("name_color", liveChat.getNameColor());
            insertValues.put("business_jid", liveChat.getBusinessJID());
            insertValues.put("content_type", liveChat.getContentType());
            insertValues.put("custom_tone", liveChat.getCustomTone());
            insertValues.put("message_body", liveChat.getMessageBody());
            insertValues.put("sender_jid", liveChat.getSenderJID());
            insertValues.put("stream_bare_jid", liveChat.getStreamBareJID());
            insertValues.put("tag_name", liveChat.getTagName());

            // Booleans are stored as 1 or 0, and reading maps 1 back to true and 0 to false, so
            // outgoing_flag and unread_mark keep their values through a save and a load.
            if(liveChat.isOutgoingFlag()){
                insertValues.put("outgoing_flag", 1);
            }else{
                insertValues.put("outgoing_flag", 0);
            }

            insertValues.put("created_timestamp", liveChat.getCreatedTimestamp());
            insertValues.put("filtered_count", liveChat.getFilteredCount());
            insertValues.put("filtering_conf", liveChat.getFilterConf());

            if(liveChat.isUnreadMark()){
                insertValues.put("unread_mark", 1);
            }else{
                insertValues.put("unread_mark", 0);
            }

            insertValues.put("record_type", liveChat.getRecordType());

            // With CONFLICT_REPLACE, SQLite deletes any existing row that would break a unique or
            // primary key constraint and then inserts this one, so an insert that collides on such
            // a key overwrites the old row instead of failing.
            db.insertWithOnConflict(TABLE_NAME, null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding Live Chat: Success!");

        } catch (Exception e) {
            Log.i(TAG, "Adding Live Chat: Failed!");
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * method to delete the rows of a live chat in the live chat table
     *
     * @param businessJid
     * @param tagName
     */
    public void deleteLiveChatQuery(String businessJid,String tagName){
        // Removes every row that has both the given business_jid and the given tag_name. The
        // values are bound as arguments, not joined into the SQL text.
        String deleteQuery	= "DELETE FROM "+TABLE_NAME+" WHERE business_jid = ? AND tag_name = ?";

        Log.i(TAG, "Delete query: "+deleteQuery);

        SQLiteDatabase db		= DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL(deleteQuery, new Object[]{businessJid, tagName});
        } catch (Exception e) {
            Log.i(TAG, "Error Query = " + deleteQuery);
            e.printStackTrace();
        } finally {
            // closeDatabase is in finally, so it runs after the catch as well as after any throw
            // the catch does not take.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * method to update alert tone
     *
     * @param businessJid
     * */
    public void updateCustomToneQuery(String businessJid,String tagName,String newAlertTone){


        // Changes custom_tone on every row matching the business_jid and tag_name pair.
        String updateQuery	= "UPDATE "+TABLE_NAME+" SET custom_tone = ? WHERE business_jid" +
                " = ? AND tag_name = ?";

        Log.i(TAG, "Update Custom Tone: " + updateQuery);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {


            // Array order must follow the placeholders: newAlertTone for SET, then businessJid,
            // then tagName.
            db.execSQL(updateQuery, new Object[]{newAlertTone, businessJid, tagName});

        } catch (Exception e) {
            Log.i(TAG, "Update failed: " + updateQuery);
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Sets filtering_conf on rows matching business_jid, tag_name and record_type.
     */
    public void updateFilterConfQuery(String businessJid,String tagName,String jid,String filterConf){
        String updateQuery	= "UPDATE "+TABLE_NAME+" SET filtering_conf = ? WHERE business_jid " +
                "= ? AND tag_name = ? AND record_type = ?";

        Log.i(TAG, "Update filter: "+ updateQuery);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // Values are bound in placeholder order: filterConf, businessJid, tagName, and last
            // jid, which is compared with record_type.
            db.execSQL(updateQuery, new Object[]{filterConf, businessJid, tagName, jid});
        } catch (Exception e) {
            Log.i(TAG, "Update failed: " + updateQuery);
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * method to compose the select query
     *
     * @param neededColumn
     * @param selection
     * @param groupBy
     * @param orderBy
     * @param limit
     * @return
     */
    private String selectQueryBuilder(List<String> neededColumn, String selection, String groupBy, String orderBy, String limit){

        StringBuilder stringBuilder = new StringBuilder();

        // Assembled the same way as in the other helpers. For ["id", "message_body"] with
        // selection "business_jid = ?" and orderBy "created_timestamp DESC" the text is " SELECT
        // id, message_body FROM livechat WHERE business_jid = ? ORDER BY created_timestamp DESC";
        // SQLite ignores the leading space.
        stringBuilder.append(" SELECT ");
        for(int counter = 0; counter < (neededColumn.size() - 1); counter++){
            stringBuilder.append(neededColumn.get(counter));
            stringBuilder.append(", ");
        }
        // An empty neededColumn throws here, and the caller turns that into an empty result.
        stringBuilder.append(neededColumn.get(neededColumn.size() - 1));
        stringBuilder.append(" FROM ");
        stringBuilder.append(TABLE_NAME);

        if(selection != null && !selection.isEmpty()){
            stringBuilder.append(" WHERE ");
            stringBuilder.append(selection);
        }

        if(groupBy != null && !groupBy.isEmpty()){
            stringBuilder.append(" GROUP BY ");
            stringBuilder.append(groupBy);
        }

        if(orderBy != null && !orderBy.isEmpty()){
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append(orderBy);
        }

        if(limit != null && !limit.isEmpty()){
            stringBuilder.append(" LIMIT ");
            stringBuilder.append(limit);
        }

        Log.i(TAG, "Select Query = "+ stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Store result as instance of LiveChat
     *
     * @param neededColumn
     * @param cursor
     * @return
     */
    private ArrayList<LiveChat> storeResultAsLiveChatObject(ArrayList<String> neededColumn, Cursor cursor) {
        ArrayList<LiveChat> arrayOfResult	= new ArrayList<LiveChat>();

        // moveToFirst guards the do-while, so the body runs only when there is a first row.
        // moveToNext then advances until it returns false after the last row.
        if(cursor.moveToFirst()){
            do{
                LiveChat liveChat = new LiveChat();
                for(int counter = 0; counter < neededColumn.size(); counter++){
                    // Only the requested columns are set, and the rest keep the values a new
                    // LiveChat starts with. Names must match exactly.
                    switch (neededColumn.get(counter)) {
                        case "id":
                            liveChat.setID(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "name_color":
                            liveChat.setNameColor(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "business_jid":
                            liveChat.setBusinessJID(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "content_type":
                            liveChat.setContentType(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "custom_tone":
                            liveChat.setCustomTone(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "message_body":
                            liveChat.setMessageBody(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "sender_jid":
                            liveChat.setSenderJID(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "stream_bare_jid":
                            liveChat.setStreamBareJID(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "tag_name":
                            liveChat.setTagName(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "outgoing_flag":
                            liveChat.setOutgoingFlag(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter)))));
                            break;
                        case "created_timestamp":
                            // created_timestamp is read with getLong, so values beyond the int
                            // range are kept, while id and filtered_count are read as int.
                            liveChat.setCreatedTimestamp(cursor.getLong(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "filtering_conf":
                            liveChat.setFilterConf(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "filtered_count":
                            liveChat.setFilteredCount(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        case "unread_mark":
                            liveChat.setUnreadMark(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter)))));
                            break;
                        case "record_type":
                            liveChat.setRecordType(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                            break;
                        default:
                            // Selected columns without a case here are fetched but only logged.
                            Log.i(TAG, "Unidentified column: " + neededColumn.get(counter));
                            break;
                    }
                }
                arrayOfResult.add(liveChat);
            }while(cursor.moveToNext());
        }

        return arrayOfResult;
    }

    /**
     * Determine the integer value. If integer = 1 means returns true. If integer = 0 or others value (-1) will return false
     * @param passValue
     * @return
     */
    private Boolean determineTheBooleanValue(int passValue){
        return (passValue == 1)? true : false;
    }

    /**
     * Function to count the existing LiveChat rows matching the where clause
     * @param whereClase
     * @param whereArgs
     */
    public int countExistingLiveChat(String whereClase,String[] whereArgs){
        Log.i(TAG,"Getting Row Count In LiveChat Table In LiveChatDBHelper");
        int count = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try{
            // queryNumEntries runs a COUNT(*) with the given clause, written without the WHERE
            // keyword, and its arguments. A null clause counts every row, and the long result is
            // narrowed to int.
            count = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME,whereClase,whereArgs);
        }catch (Exception e){
            // On failure count stays 0, so the caller gets the same value as for a clause that
            // matches nothing.
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();

        return count;
    }

    /**
     * Function to update the existing livechat rows in LiveChatDBHelper
     * @param updateValues
     * @param whereClause
     * @param whereArgs
     */
    public void updateExistingLiveChat(ContentValues updateValues,String whereClause, String[] whereArgs){
        Log.i(TAG,"Updating Data In LiveChat Table In LiveChatDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try{
            // whereClause is written without the WHERE keyword, and its ? placeholders are filled
            // from whereArgs. A null whereClause updates every row.
            db.update(TABLE_NAME, updateValues, whereClause, whereArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
