/*
 * Stores business account rows in the businessaccount table. It selects them, inserts or replaces
 * one row, deletes by business_jid, counts matching rows and updates fields in place. Every public
 * method pairs DatabaseManager's openDatabase with closeDatabase around a try/catch that prints
 * the exception and carries on, so callers get an empty list, 0 or no change on failure rather
 * than an exception. Selects flow through selectQueryBuilder, then rawQuery with optional
 * whereArgs, then storeResultAsBusinessAccountObject, which sets only the fields whose column
 * names were requested.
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

import net.meltetro.model.BusinessAccount;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class BusinessAccountDBHelper extends DatabaseHelper {
    private static final String TAG = "BusinessAccountDBHelper";
    private static final String TABLE_NAME = "businessaccount";

    public BusinessAccountDBHelper(Context context) {
        super(context);
    }

    /*
    * Select business account items
     */

    public ArrayList<BusinessAccount> selectBusinessAccountTableQuery(ArrayList<String> columnNames,
                                                                  String whereClause, String groupByClause, String orderByClause,
                                                                  String limitString) {
        // Delegates with null whereArgs, so a whereClause passed here must hold literal values and
        // no ? placeholders.
        return selectBusinessAccountTableQuery(columnNames,whereClause,groupByClause,orderByClause,limitString,null);
    }

    /**
     * Each ? in whereClause is bound in order to an element of whereArgs. Returns an empty list if
     * anything throws.
     */
    public ArrayList<BusinessAccount> selectBusinessAccountTableQuery(ArrayList<String> columnNames,
                                                                  String whereClause, String groupByClause, String orderByClause,
                                                                  String limitString, String[] whereArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<BusinessAccount> account = new ArrayList<>();
        try {
            String queryBuilder = this.selectQueryBuilder(columnNames, whereClause, groupByClause, orderByClause, limitString);
            Cursor mCursor = db.rawQuery(queryBuilder, whereArgs);
            account = this.storeResultAsBusinessAccountObject(columnNames, mCursor);
            mCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return account;
    }

    /**
     * Example: columns [business_jid, business_name], whereClause "active_flag = ?", orderBy
     * "created_timestamp DESC", limit null gives "SELECT business_jid, business_name FROM
     * businessaccount WHERE active_flag = ? ORDER BY created_timestamp DESC". Clauses are appended
     * verbatim, and an empty column list throws at get(-1).
     */
    private String selectQueryBuilder(List<String> columnNames, String whereClause, String groupByClause,
                               String orderByClause, String limitString) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        for (int i = 0; i < columnNames.size() - 1; i++) {
            queryBuilder.append(columnNames.get(i));
            queryBuilder.append(", ");
        }
        queryBuilder.append(columnNames.get(columnNames.size() - 1));
        queryBuilder.append(" FROM ");
        queryBuilder.append(TABLE_NAME);

        if ((whereClause != null) && (!whereClause.isEmpty())) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(whereClause);
        }

        if ((groupByClause != null) && (!groupByClause.isEmpty())) {
            queryBuilder.append(" GROUP BY ");
            queryBuilder.append(groupByClause);
        }

        if ((orderByClause != null) && (!orderByClause.isEmpty())) {
            queryBuilder.append(" ORDER BY ");
            queryBuilder.append(orderByClause);
        }

        if ((limitString != null) && (!limitString.isEmpty())) {
            queryBuilder.append(" LIMIT ");
            queryBuilder.append(limitString);
        }
        Log.i(TAG, "SELECT query: " + queryBuilder.toString());
        return queryBuilder.toString();
    }

    public void insertBusinessAccount (BusinessAccount account) {
        Log.i(TAG, "Adding Business Account: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues values = new ContentValues();

            // -1 marks an unset row id, so the id column is omitted from the insert.
            if (account.getRowID() != -1L) {
                values.put("id", account.getRowID());
            }
            values.put("business_jid", account.getBusinessJID());
            values.put("business_name", account.getBusinessName());
            values.put("business_role", account.getBusinessRole());
            values.put("stream_bare_jid", account.getStreamBareJID());
            values.put("active_flag", account.getActiveFlag());
            values.put("created_timestamp", account.getCreatedTimestamp());
            values.put("custom_ringtone", account.getCustomRingtone());
            values.put("filtered_count", account.getFilteredCount());

            // CONFLICT_REPLACE removes any row clashing on a unique or primary key before
            // inserting, so re-inserting a known id overwrites every column listed above.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i(TAG, "Adding Business Account: Success!");
        } catch (Exception e) {
            Log.i(TAG, "Adding Business Account: Failed!");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public void deleteBusinessAccountQuery(String business_jid) {
        // The ? is bound to business_jid, so every row with that exact jid is deleted.
        String deleteBusinessAccountQuery = "DELETE FROM " + TABLE_NAME + " WHERE business_jid = ?";
        Log.i(TAG,"Delete query: " + deleteBusinessAccountQuery);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL(deleteBusinessAccountQuery, new Object[]{business_jid});
        }catch (Exception e) {
            Log.i(TAG,"Error Query = " + deleteBusinessAccountQuery);
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A fresh cursor starts before the first row, so the first moveToNext lands on row 0 and the
     * loop visits every row once. An empty result gives an empty list.
     */
    private ArrayList<BusinessAccount> storeResultAsBusinessAccountObject(ArrayList<String> columnNames, Cursor mCursor) {
        ArrayList<BusinessAccount> businessAccounts = new ArrayList<>();
        while (mCursor.moveToNext()) {
            BusinessAccount ba = new BusinessAccount();
            for (String column : columnNames) {
                switch (column) {
                    case "id":
                        // id is read with getInt, although insertBusinessAccount compares getRowID
                        // against the long -1L.
                        ba.setRowID(mCursor.getInt(mCursor.getColumnIndex(column)));
                        break;
                    case "business_jid":
                        ba.setBusinessJID(mCursor.getString(mCursor.getColumnIndex(column)));
                        break;
                    case "business_name":
                        ba.setBusinessName(mCursor.getString(mCursor.getColumnIndex(column)));
                        break;
                    case "business_role":
                        ba.setBusinessRole(mCursor.getString(mCursor.getColumnIndex(column)));
                        break;
                    case "stream_bare_jid":
                        ba.setStreamBareJID(mCursor.getString(mCursor.getColumnIndex(column)));
                        break;
                    case "active_flag":
                        ba.setActiveFlag(mCursor.getInt(mCursor.getColumnIndex(column)));
                        break;
                    case "created_timestamp":
                        ba.setCreatedTimestamp(mCursor.getLong(mCursor.getColumnIndex(column)));
                        break;
                    case "custom_ringtone":
                        ba.setCustomRingtone(mCursor.getString(mCursor.getColumnIndex(column)));
                        break;
                    case "filtered_count":
                        ba.setFilteredCount(mCursor.getInt(mCursor.getColumnIndex(column)));
                        break;
                    default:
                        // Columns with no matching setter are logged and otherwise ignored,
                        // leaving that field at its default.
                        Log.i(TAG, "Unidentified column: " + column);
                        break;
                }
            }
            businessAccounts.add(ba);
        }
        return businessAccounts;
    }

    public int countExistingBusinessAccount(String whereClause, String[] whereArgs) {
        Log.i(TAG,"Getting Row Count In BusinessAccount Table In BusinessAccountDBHelper");
        int count = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // queryNumEntries runs a COUNT(*) with the given filter; a null whereClause counts
            // every row. The long result is cast to int, and the method returns 0 if the count
            // throws.
            count = (int) DatabaseUtils.queryNumEntries(db,TABLE_NAME,whereClause,whereArgs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * The keys in values are column names, and only those columns change. A null whereClause
     * updates every row in the table.
     */
    public void updateExistingBusinessAccount(ContentValues values, String whereClause, String[] whereArgs) {
        Log.i(TAG,"Updating Data In " + TABLE_NAME + " Table In " + TAG);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update(TABLE_NAME,values,whereClause,whereArgs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps 1 to true. Both 0 and every other value fall through to false, for example 2 gives
     * false.
     */
    private Boolean determineTheBooleanValue(int value) {
        boolean outcome = false;
        switch (value) {
            case 1:
                outcome = true;
                break;
            case 0:
                break;
        }
        return outcome;
    }
}
