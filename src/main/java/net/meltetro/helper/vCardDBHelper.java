/*
 * Reads and writes rows of the vcard table through the shared DatabaseManager. Each public method
 * opens the database before its statement and calls closeDatabase after it. Selects are built as
 * text by selectQueryBuilder from a caller-chosen column list and raw clause fragments, then run
 * with optional bind arguments. storeResultAsvCardObject turns each row into a vCard, filling only
 * the fields whose column was requested. Insert replaces a row on conflict, while update and
 * delete match rows by user_id. Errors thrown by the statements are caught and logged or printed,
 * so callers see no exception from them.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.vCard;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class vCardDBHelper extends DatabaseHelper {

    private static final String TAG = "vCardDBHelper";

    //table
    private static final String TABLE_NAME = "vcard";

    //vcard table column
    private static final String COL_ID = "id";
    /**
     * These names are also the cases storeResultAsvCardObject switches on, so a requested column
     * fills a field only if it matches one of these strings exactly.
     */
    private static final String COL_vCARD_IMAGE_PATH = "vcard_image_path";
    private static final String COL_vCARD_NICKNAME = "vcard_nickname";

    private static final String COL_USER_ID = "user_id";

    public vCardDBHelper(Context context) {
        super(context);
    }

    //select
    public ArrayList<vCard> selectvCardTableQuery(ArrayList<String> columns, String whereClause, String groupByArgs, String orderByArgs, String limitArgs) {
        // Passes null selectionArgs, so whereClause must hold no ? placeholders and any values
        // have to be written into its text.
        return selectvCardTableQuery(columns,whereClause,groupByArgs, orderByArgs, limitArgs,null);
    }

    /**
     * Builds the SELECT with selectQueryBuilder and runs it with rawQuery, binding selectionArgs
     * to the ? marks in whereClause in order. It returns an empty list when no row matches or
     * anything throws. Example: columns [id, vcard_nickname], whereClause "user_id = ?",
     * selectionArgs ["42"] runs SELECT id, vcard_nickname FROM vcard WHERE user_id = ? and yields
     * vCards with only ID and nickname set.
     */
    public ArrayList<vCard> selectvCardTableQuery(ArrayList<String> columns, String whereClause, String groupByArgs, String orderByArgs, String limitArgs, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String query = "";
        ArrayList<vCard> results = new ArrayList<>();

        try {
            query = selectQueryBuilder(columns,whereClause,groupByArgs,orderByArgs,limitArgs);

            cursor = db.rawQuery(query, selectionArgs);
            // Skipping the conversion for an empty result leaves results as the empty list created
            // above.
            if (cursor.getCount() > 0) {
                results = storeResultAsvCardObject(columns, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // cursor is still null when building the query or rawQuery threw, hence the check before
        // closing.
        if (cursor != null) {
            cursor.close();
        }
        // The cursor is closed first, then the shared database is released.
        DatabaseManager.getInstance().closeDatabase();
        return results;
    }

    //insert
    public void insertvCard(vCard vcard) {
        // Writes one vcard row from the given object.
        Log.i(TAG, "Adding vCard: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();

            // -1 marks a vCard without a stored ID, so no id value is put and the column is left
            // to the table; any other ID is written as given.
            if (vcard.getID() != -1L) {
                values.put(COL_ID, Long.valueOf(vcard.getID()));
            }
            values.put(COL_vCARD_IMAGE_PATH, vcard.getvCardImg());
            values.put(COL_vCARD_NICKNAME, vcard.getvCardNickname());
            values.put(COL_USER_ID, vcard.getUserID());

            // With CONFLICT_REPLACE, SQLite deletes a row that clashes on a unique or primary key
            // and inserts this one, so a repeat insert overwrites instead of failing.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding vCard: Success!");
        } catch (Exception e) {
            Log.i(TAG, "Adding vCard: Failed!");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    //delete
    public void deletevCardQuery(String userID) {
        // Removes every vcard row whose user_id equals userID, bound as a ? argument rather than
        // spliced into the SQL. A null userID becomes the text "null" through String.valueOf and
        // matches only rows holding that text.
        String query = "";
        try {
            query = "DELETE FROM " + TABLE_NAME + " WHERE " + COL_USER_ID + " = ?";
            Log.i(TAG, "Delete query: " + query);
            DatabaseManager.getInstance().openDatabase().execSQL(query, new Object[]{String.valueOf(userID)});
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Log.i(TAG, "Error Query = " + query);
            e.printStackTrace();
        }
    }

    //update
    public void updatevCardQuery(String name, String filePath, String userID) {
        // Overwrites nickname and image path on every row with this userID; the array binds to the
        // three ? marks in order: name, filePath, userID. If no row matches, nothing changes and
        // no error is raised.
        String query = "";
        try {
            query = "UPDATE " + TABLE_NAME + " SET " + COL_vCARD_NICKNAME + " = ?, " + COL_vCARD_IMAGE_PATH + " = ? WHERE " + COL_USER_ID + " = ?";
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.execSQL(query,new String[]{name,filePath,userID});
        DatabaseManager.getInstance().closeDatabase();
    } catch (Exception e){
        Log.i(TAG, "Update failed: " + query);
        e.printStackTrace();
    }
}

    //selectQueryBuilder
    private String selectQueryBuilder(List<String> columns, String whereClause,String groupByArgs,String orderByArgs,String limitArgs){
        // Joins the column names with ", " and appends each clause only when its argument is
        // non-null and non-empty, inserting each fragment as raw SQL. Example: columns [id,
        // user_id], where null, orderBy "id DESC", limit "1" gives SELECT id, user_id FROM vcard
        // ORDER BY id DESC LIMIT 1. columns needs at least one name: an empty list makes
        // columns.get(-1) throw, which the select method catches, returning an empty list.
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");

        // Stops one short of the end so the last name is appended without a trailing comma.
        for(int i = 0; i < columns.size()-1; i++){
            query.append(columns.get(i)).append(", ");
        }
        query.append(columns.get(columns.size()-1));

        query.append(" FROM ").append(TABLE_NAME);

        if(whereClause!=null&&!whereClause.isEmpty())
            query.append(" WHERE ").append(whereClause);
        if(groupByArgs!=null&&!groupByArgs.isEmpty())
            query.append(" GROUP BY ").append(groupByArgs);
        if(orderByArgs!=null&&!orderByArgs.isEmpty())
            query.append(" ORDER BY ").append(orderByArgs);
        if(limitArgs!=null&&!limitArgs.isEmpty())
            query.append(" LIMIT ").append(limitArgs);

        Log.i(TAG, "SELECT query: " + query.toString());
        return query.toString();
    }

    //storeResultAsvCardObject
    private ArrayList<vCard> storeResultAsvCardObject(ArrayList<String> columns,Cursor cursor){
        // A new cursor sits before its first row, so moveToNext visits each row once. For each row
        // it sets only the fields of requested columns, and fields of other columns keep vCard's
        // defaults. Names outside the four known columns are logged and skipped.
        ArrayList<vCard> resultSet = new ArrayList<>();

        while(cursor.moveToNext()){
            vCard vcard = new vCard();
            for(String column:columns){
                switch (column) {
                    case COL_ID:
                        // id is read with getInt, so an int is passed to setID.
                        vcard.setID(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case COL_vCARD_IMAGE_PATH:
                        vcard.setvCardImg(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case COL_vCARD_NICKNAME:
                        vcard.setvCardNickname(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case COL_USER_ID:
                        vcard.setUserID(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    default:
                        Log.i(TAG, "Unidentified column: " + column);
                }
            }
            resultSet.add(vcard);
        }
        return resultSet;
}

}
