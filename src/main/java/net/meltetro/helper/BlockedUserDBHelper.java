/*
 * Keeps the blockeduser table. It lists blocked numbers with caller-built SELECT text, adds or
 * replaces one entry, removes entries by number and counts them. Each method opens the shared
 * database through DatabaseManager and closes it again once the work is done. Reads run
 * selectQueryBuilder, then rawQuery, then storeResultAsBlockedUserObject, which fills one
 * BlockedUser per row from the requested columns.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.BlockedUser;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class BlockedUserDBHelper extends DatabaseHelper {

    private static final String TAG = "BlockedUserDBHelper";
    private static final String TABLE_NAME = "blockeduser";

    public BlockedUserDBHelper(Context context) {
        super(context);
    }

    /**
     * No bind arguments are passed to rawQuery, so any value a filter needs must be written into
     * whereClause itself. Returns an empty list if building, querying or mapping throws.
     */
    public ArrayList<BlockedUser> selectBlockedUserTableQuery(ArrayList<String> columnNames,
                                                              String whereClause, String groupByClause, String orderByClause,
                                                              String limitString) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<BlockedUser> user = new ArrayList<>();
        try {
            String queryBuilder = this.selectQueryBuilder(columnNames, whereClause, groupByClause, orderByClause, limitString);
            Cursor mCursor = db.rawQuery(queryBuilder, null);
            // The inner finally closes the cursor even when mapping throws. The outer catch then
            // leaves user as the empty list.
            try {
                user = this.storeResultAsBlockedUserObject(columnNames, mCursor);
            } finally {
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return user;
    }

    /**
     * Builds the same clause order as the other table helpers, using string concatenation.
     * Example: columns [blocked_number] with whereClause "blocked_date > 0" gives "SELECT
     * blocked_number FROM blockeduser WHERE blocked_date > 0". An empty column list throws at
     * get(-1).
     */
    private String selectQueryBuilder(List<String> columnNames, String whereClause, String groupByClause,
                               String orderByClause, String limitString) {
        String selectQuery = "SELECT ";
        for (int i = 0; i < columnNames.size() - 1; i++) {
            selectQuery = selectQuery + columnNames.get(i) + ", ";
        }
        selectQuery = selectQuery + columnNames.get(columnNames.size() - 1);
        selectQuery = selectQuery + " FROM " + TABLE_NAME;
        if ((whereClause != null) && (!whereClause.isEmpty())) {
            selectQuery = selectQuery + " WHERE " + whereClause;
        }

        if ((groupByClause != null) && (!groupByClause.isEmpty())) {
            selectQuery = selectQuery + " GROUP BY " + groupByClause;
        }

        if ((orderByClause != null) && (!orderByClause.isEmpty())) {
            selectQuery = selectQuery + " ORDER BY " + orderByClause;
        }

        if ((limitString != null) && (!limitString.isEmpty())) {
            selectQuery = selectQuery + " LIMIT " + limitString;
        }
        return selectQuery;
    }

    public void addNewBlockedUser(BlockedUser blockedItem) {
        Log.i(TAG, "Adding Blocked User: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues values = new ContentValues();

            // Here 0, not -1, means an unset row id, so a row id of 0 can never be written
            // explicitly through this method.
            if (blockedItem.getRowID() != 0) {
                values.put("id", blockedItem.getRowID());
            }

            values.put("blocked_number", blockedItem.getBlockedContactNumber());
            values.put("blocked_date", blockedItem.getBlockedTimestamp());

            // On a key conflict the old row is replaced, so adding an already stored id overwrites
            // it rather than failing.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding Blocked User: Success!");
        } catch (Exception e) {
            Log.i(TAG, "Adding Blocked User: Failed!");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public void deleteBlockedUserQuery(String phoneNumber) {
        // The ? is bound to phoneNumber by execSQL, so the number is never spliced into the SQL
        // text. Every row with that exact blocked_number is removed.
        String deleteBlockedUserQuery = "DELETE FROM " + TABLE_NAME + " WHERE blocked_number = ?";
        Log.i(TAG,"Delete query: " + deleteBlockedUserQuery);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.execSQL(deleteBlockedUserQuery, new Object[]{phoneNumber});
            DatabaseManager.getInstance().closeDatabase();
        }catch (Exception e) {
            Log.i(TAG,"Error Query = " + deleteBlockedUserQuery);
            e.printStackTrace();
        }
    }

    /**
     * COUNT(*) returns exactly one row, so column 0 of the first row holds the total. Returns 0 if
     * the query throws.
     */
    public int countNumberOfBlockedUser() {
        int noOfBlockedUser = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String selectQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
            Cursor mCursor = db.rawQuery(selectQuery, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                noOfBlockedUser = mCursor.getInt(0);
            }
            mCursor.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return noOfBlockedUser;
    }

    /**
     * Uses moveToFirst with do/while, so an empty result gives an empty list. Unknown column names
     * are logged and skipped, and id is read with getInt.
     */
    private ArrayList<BlockedUser> storeResultAsBlockedUserObject(ArrayList<String> columnNames, Cursor mCursor) {
        ArrayList<BlockedUser> user = new ArrayList<BlockedUser>();
        if (mCursor.moveToFirst()) {
            do {
                BlockedUser blockedUser = new BlockedUser();
                for (String column : columnNames) {
                    switch (column) {
                        case "id":
                            blockedUser.setRowID(mCursor.getInt(mCursor.getColumnIndex(column)));
                            break;
                        case "blocked_number":
                            blockedUser.setBlockedContactNumber(mCursor.getString(mCursor.getColumnIndex(column)));
                            break;
                        case "blocked_date":
                            blockedUser.setBlockedTimestamp(mCursor.getLong(mCursor.getColumnIndex(column)));
                            break;
                        default:
                            Log.i(TAG, "Unidentified column: " + column);
                            break;
                    }
                }
                user.add(blockedUser);
            } while (mCursor.moveToNext());
        }
        return user;
    }

}
