/*
 * Stores and reads staff membership rows of the businessstaff SQLite table. Each row links a
 * business JID to a staff JID and carries a nickname, a tag, an active flag, join and leave
 * timestamps and an employee ID. Reads run from selectBusinessStaffTableQuery to
 * selectQueryBuilder, which joins the caller's column names and clauses into one SELECT, and then
 * to storeResultAsBusinessStaffObject, which copies only the requested columns into BusinessStaff
 * objects. Writes use ContentValues or bound SQL parameters. Each public method gets the shared
 * database from DatabaseManager and calls closeDatabase before returning, and most catch and print
 * exceptions, so callers receive a default result rather than an error.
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

import net.meltetro.model.BusinessStaff;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class BusinessStaffDBHelper extends DatabaseHelper {
    private static final String TAG = "BusinessStaffDBHelper";

    /**
     * Every query in this class uses this table name, and the SQL strings concatenate it directly.
     */
    private static final String TABLE_NAME = "businessstaff";

    public BusinessStaffDBHelper(Context context) {
        super(context);
    }

    /**
     * Overload with no bound arguments, so the condition must carry literal values and hold no ?
     * placeholders.
     */
    public ArrayList<BusinessStaff> selectBusinessStaffTableQuery(ArrayList<String> returnColumnList, String condition, String groupBy, String orderBy, String limit) {
        return selectBusinessStaffTableQuery(returnColumnList, condition, groupBy, orderBy, limit, null);
    }


    /**
     * Builds the SELECT from the given parts, binds selectionArgs in order to any ? placeholders
     * in the condition, and maps each row into a BusinessStaff that holds only the requested
     * columns. When the query fails it returns an empty list, because the list is created before
     * the try and the exception is only printed.
     */
    public ArrayList<BusinessStaff> selectBusinessStaffTableQuery(ArrayList<String> returnColumnList, String condition, String groupBy, String orderBy, String limit, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<BusinessStaff> businessStaffList = new ArrayList<>();

        try {
            //Create the query statement and then pass it to rawQuery function
            String selectQuery = selectQueryBuilder(returnColumnList, condition, groupBy, orderBy, limit);
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

            // The inner finally closes the cursor even when mapping throws, before the outer catch
            // prints the error.
            try {
                businessStaffList = storeResultAsBusinessStaffObject(returnColumnList, cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on both success and failure, because the catch does not return.
        DatabaseManager.getInstance().closeDatabase();

        return businessStaffList;
    }


    /**
     * Writes one staff row. With CONFLICT_REPLACE, a row that clashes on a unique or primary key
     * is deleted and this one is inserted in its place, so the call works as an upsert.
     */
    public void insertBusinessStaff(BusinessStaff bs) {
        Log.i(TAG, "Adding Business Staff: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();
            // An ID of -1 means no row ID is known, so the id column is left out and the table
            // supplies it.
            if (bs.getID() != -1) {
                cv.put("id", bs.getID());
            }
            cv.put("business_jid", bs.getBusinessJID());
            cv.put("staff_jid", bs.getStaffJID());
            cv.put("staff_nick_name", bs.getStaffNickName());
            cv.put("stream_bare_jid", bs.getStreamBareJID());
            cv.put("tag_name", bs.getTagName());
            // The flag is stored as 1 or 0, which matches determineTheBooleanValue, where only 1
            // reads as true.
            if (bs.isActiveFlag()) {
                cv.put("active_flag", 1);
            } else {
                cv.put("active_flag", 0);
            }
            cv.put("join_timestamp", bs.getJoinTimestamp());
            cv.put("leave_timestamp", bs.getLeaveTimestamp());
            cv.put("employee_id", bs.getEmployeeID());


            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding Business Staff: Success!");
        } catch (Exception e) {
            Log.i(TAG, "Adding Business Staff: Failed!");
            e.printStackTrace();
        }


        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete business staff Query
     *
     * @param businessJID businessJID
     */
    public void deleteBusinessStaffQuery(String businessJID) {
        // Removes every row for the business, active or not, and binds the JID to the placeholder
        // rather than concatenating it.
        String removeTag = "DELETE FROM " + TABLE_NAME + " WHERE business_jid =?";
        Log.i(TAG, "Delete query: " + removeTag);

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            try {
                db.execSQL(removeTag, new Object[]{businessJID});
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error Query = " + removeTag);
            e.printStackTrace();
        }
    }


    /**
     * Counts active staff (active_flag = 1) that carry the given tag in one business.
     * COUNT(staff_jid) skips rows whose staff_jid is NULL, and the method returns 0 when the query
     * fails.
     */
    public int countStaffInTagQuery(String businessJID, String tagName) {
        String countQuery = "SELECT COUNT(staff_jid) FROM " + TABLE_NAME + " WHERE business_jid =? AND" +
                " tag_name =? AND active_flag =1";
        int count = 0;
        Log.i(TAG, "COUNT query: " + countQuery);
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            try {
                Cursor cursor = database.rawQuery(countQuery, new String[]{businessJID, tagName});
                if (cursor != null) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
                cursor.close();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Renames the staff member in every row with that staff JID, across all businesses. Parameters
     * are bound in placeholder order, so the nickname comes first and the JID second.
     */
    public void updateStaffNickname(String staffJID, String nickName) {
        String editName = "UPDATE " + TABLE_NAME + " SET staff_nick_name =? " + "WHERE staff_jid =?";
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            try {
                db.execSQL(editName, new Object[]{nickName, staffJID});
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.i(TAG, "Update failed: " + editName);
            e.printStackTrace();
        }
    }

    /**
     * Joins the column list with ", " and appends each optional clause only when it is non-null
     * and non-empty, in SQL order: WHERE, GROUP BY, ORDER BY, LIMIT. For example, columns [id,
     * staff_jid], condition "business_jid =?" and limit "1" give "SELECT id, staff_jid FROM
     * businessstaff WHERE business_jid =? LIMIT 1". The list must hold at least one column, since
     * the last element is read at size() - 1.
     */
    private String selectQueryBuilder(List<String> returnColumnList, String condition, String groupBy, String orderBy, String limit) {
        StringBuilder selectQueryBuilder = new StringBuilder();
        selectQueryBuilder.append("SELECT ");
        // The loop stops one element short, so the final column is appended without a trailing
        // comma.
        for (int i = 0; i < (returnColumnList.size() - 1); i++) {
            selectQueryBuilder.append(returnColumnList.get(i)).append(", ");
        }
        selectQueryBuilder.append(returnColumnList.get(returnColumnList.size() - 1));

        selectQueryBuilder.append(" FROM ").append(TABLE_NAME);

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

        Log.i(TAG, "SELECT query: " + selectQueryBuilder.toString());

        return selectQueryBuilder.toString();
    }

    /**
     * Walks the cursor from before the first row, and moveToNext returns false once rows run out,
     * so an empty result gives an empty list. For each row only the columns named in
     * returnColumnList are read, so fields that were not requested keep the BusinessStaff
     * defaults. A null cursor yields null rather than an empty list.
     */
    private ArrayList<BusinessStaff> storeResultAsBusinessStaffObject(ArrayList<String> returnColumnList, Cursor cursor) {
        ArrayList<BusinessStaff> businessStaffList = new ArrayList<>();

        if (cursor == null) {
            Log.i(TAG, "Cursor is null");
            return null;
        }

        while (cursor.moveToNext()) {
            BusinessStaff businessStaff = new BusinessStaff();
            for (String column : returnColumnList) {
                switch (column) {
                    case "id":
                        businessStaff.setID(cursor.getInt(cursor.getColumnIndex(column)));
                        break;

                    case "business_jid":
                        businessStaff.setBusinessJID(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "staff_jid":
                        businessStaff.setStaffJID(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "staff_nick_name":
                        businessStaff.setStaffNickName(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "stream_bare_jid":
                        businessStaff.setStreamBareJID(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "tag_name":
                        businessStaff.setTagName(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    case "active_flag":
                        // Any stored value other than 1, such as 0 or 2, becomes false.
                        boolean activeFlag = determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column)));
                        businessStaff.setActiveFlag(activeFlag);
                        break;

                    case "join_timestamp":
                        businessStaff.setJoinTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "leave_timestamp":
                        businessStaff.setLeaveTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                        break;

                    case "employee_id":
                        businessStaff.setEmployeeID(cursor.getString(cursor.getColumnIndex(column)));
                        break;

                    // An unknown column name is logged and skipped, and the row is still added.
                    default:
                        Log.i(TAG, "Unidentified column: " + column);


                }
            }

            businessStaffList.add(businessStaff);
        }

        return businessStaffList;
    }

    /**
     * Maps exactly 1 to true and every other integer to false.
     */
    private Boolean determineTheBooleanValue(int dbData) {
        return dbData == 1;
    }

    /**
     * Passes the values and the where clause straight to SQLiteDatabase.update, and a null
     * whereClause updates every row. Failures are printed and not reported to the caller.
     */
    public void updateExistingBusinessStaff(ContentValues values, String whereClause, String[] whereArgs) {
        Log.i(TAG, "Updating Data In " + TABLE_NAME + " Table In " + TAG);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Counts the rows that match the clause with DatabaseUtils.queryNumEntries, and a null
     * whereClause counts the whole table. The long result is cast to int, and 0 is returned on
     * failure.
     */
    public int countExistingBusinessStaff(String whereClause, String[] whereArgs) {
        Log.i(TAG, "Getting Row Count In BusinessStaff Table In " + TAG);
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
     * Returns the employee ID from the first row that matches the staff JID, or an empty string
     * when none matches. This method has no catch, so exceptions from the query or the cursor
     * reach the caller.
     */
    public String getEmployeeId(String staffJid) {
        Log.i(TAG, "getEmployeeId with " + staffJid + " as search parameter.");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT employee_id FROM " + TABLE_NAME + " WHERE staff_jid = ? LIMIT 1", new String[]{staffJid});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("employee_id"));
            } else {
                return "";
            }
        } finally {
            // The finally block runs after the return value is computed, so both return paths
            // release the cursor and the database.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }


}
