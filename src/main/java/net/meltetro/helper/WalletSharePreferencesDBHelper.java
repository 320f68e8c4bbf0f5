/*
 * Reads and writes rows of the wallet_shared_pref SQLite table, converting between them and
 * WalletSharePref objects. Every public method opens the database through the shared
 * DatabaseManager instance and runs one statement inside a try that logs and swallows exceptions.
 * It then calls closeDatabase, so callers never see a failure, and a failed select returns an
 * empty list. Selects build SQL text from the caller's column list and clause strings, run it with
 * rawQuery, and map each cursor row back by column name, so one list drives both steps. Integer
 * flag columns come back as Booleans, where only 1 reads as true.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.util.Business.WalletSharePref;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class WalletSharePreferencesDBHelper extends DatabaseHelper {

    private static final String TAG = "WalletSharePreferences";
    /**
     * This one table name is spliced into every built SELECT and passed to each insert and update,
     * so all methods here touch only this table.
     */
    private static final String TABLE_NAME = "wallet_shared_pref";

    public WalletSharePreferencesDBHelper(Context context) {
        super(context);
    }

    public  ArrayList<WalletSharePref> selectWalletSharedPrefTable(ArrayList<String> columns, String whereClause, String groupBy, String orderBy, String limit) {

        // The open comes before the try and the close after it, so closeDatabase still runs when
        // the query or the mapping throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<WalletSharePref> walletSharePrefList = new ArrayList<>();
        try {

            // An empty columns list makes buildSelectQuery throw IndexOutOfBoundsException. The
            // catch below logs it, and the initial empty list is returned.
            String query = buildSelectQuery(columns, whereClause, groupBy, orderBy, limit);
            Cursor cursor = db.rawQuery(query, null);
            try {
                // The list is reassigned only after mapping finishes, so a mid-mapping exception
                // still returns an empty list rather than a partial one.
                walletSharePrefList = storeResultAsWalletSharedPrefObject(columns, cursor);
            } finally {
                // Closed in finally so the cursor is released even when mapping throws; the outer
                // catch then handles the exception.
                cursor.close();
            }

        } catch (Exception e) {

            Log.d(TAG, "selectWalletSharedPrefTable: e->" + e.getMessage());
            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

        return walletSharePrefList;
    }

    /**
     * Writes every field of walletSharePref as one row, including id, accountID and the crypto
     * address and key. With CONFLICT_REPLACE, a row clashing on a unique or primary key is deleted
     * and this one is inserted in its place, so repeating a key overwrites rather than duplicates.
     * The returned row id is ignored, and failures are only logged.
     */
    public  void insertWalletSharedPrefTable(WalletSharePref walletSharePref) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Log.d(TAG, "insertWalletSharedPrefTable: accountID->" + walletSharePref.getAccountID());

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("id", walletSharePref.getId());
            contentValues.put("accountID", walletSharePref.getAccountID());
            contentValues.put("privateKeyBackup", walletSharePref.getPrivateKeyBackup());
            contentValues.put("username", walletSharePref.getUsername());
            contentValues.put("authWalletOpen", walletSharePref.getAuthWalletOpen());
            contentValues.put("walletAccessGranted", walletSharePref.getWalletAccessGranted());
            contentValues.put("authWalletTransaction", walletSharePref.getAuthWalletTransaction());
            contentValues.put("walletVerified", walletSharePref.getWalletVerified());
            contentValues.put("creatingWalletFlag", walletSharePref.getCreatingWalletFlag());
            contentValues.put("walletCanAcceptAuthenticate", walletSharePref.getWalletCanAcceptAuthenticate());
            contentValues.put("walletEmail", walletSharePref.getWalletEmail());
            contentValues.put("cryptoPrivateAddress", walletSharePref.getCryptoPrivateAddress());
            contentValues.put("cryptoPrivateKey", walletSharePref.getCryptoPrivateKey());
            contentValues.put("filterFlag", walletSharePref.getFilterFlag());
            contentValues.put("myqr", walletSharePref.getMyqr());
            contentValues.put("lastQRAddressListing", walletSharePref.getLastQRAddressListing());
            contentValues.put("transactionCallbackURL", walletSharePref.getTransactionCallbackURL());

            db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {

            Log.d(TAG, "insertWalletSharedPrefTable: e->" + e.getMessage());
            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Overwrites the flag, profile and QR fields of every row matching where, binding each ? in
     * where to whereArgs in order; a null where updates the whole table. It leaves id, accountID,
     * cryptoPrivateAddress and cryptoPrivateKey as stored. The address and key change only through
     * updateAddressnKeyWalletSharedPrefTable.
     */
    public  void updateWalletSharedPrefTable(WalletSharePref walletSharePref, String where, String[] whereArgs) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("privateKeyBackup", walletSharePref.getPrivateKeyBackup());
        contentValues.put("username", walletSharePref.getUsername());
        contentValues.put("authWalletOpen", walletSharePref.getAuthWalletOpen());
        contentValues.put("walletAccessGranted", walletSharePref.getWalletAccessGranted());
        contentValues.put("authWalletTransaction", walletSharePref.getAuthWalletTransaction());
        contentValues.put("walletVerified", walletSharePref.getWalletVerified());
        contentValues.put("creatingWalletFlag", walletSharePref.getCreatingWalletFlag());
        contentValues.put("walletCanAcceptAuthenticate", walletSharePref.getWalletCanAcceptAuthenticate());
        contentValues.put("walletEmail", walletSharePref.getWalletEmail());
        contentValues.put("filterFlag", walletSharePref.getFilterFlag());
        contentValues.put("myqr", walletSharePref.getMyqr());
        contentValues.put("lastQRAddressListing", walletSharePref.getLastQRAddressListing());
        contentValues.put("transactionCallbackURL", walletSharePref.getTransactionCallbackURL());
        try {

            db.update(TABLE_NAME, contentValues, where, whereArgs);

        } catch (Exception e) {

            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Writes only the crypto address and key columns for rows matching where and whereArgs, so
     * every other field of those rows keeps its stored value.
     */
    public  void updateAddressnKeyWalletSharedPrefTable(WalletSharePref walletSharePref, String where, String[] whereArgs) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("cryptoPrivateAddress", walletSharePref.getCryptoPrivateAddress());
        contentValues.put("cryptoPrivateKey", walletSharePref.getCryptoPrivateKey());
        try {

            db.update(TABLE_NAME, contentValues, where, whereArgs);

        } catch (Exception e) {

            Log.d(TAG, "updateAddressnKeyWalletSharedPrefTable: e->" + e.getMessage());
            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Builds the SELECT by concatenation: column names joined with ", ", then WHERE, GROUP BY,
     * ORDER BY and LIMIT, each added only when its argument is non-empty and in the order SQL
     * requires. E.g. columns [accountID, username], orderBy "id DESC" and limit "1" give SELECT
     * accountID, username FROM wallet_shared_pref ORDER BY id DESC LIMIT 1. Arguments go in as raw
     * SQL text.
     */
    private  String buildSelectQuery(ArrayList<String> columns, String whereClause, String groupBy, String orderBy, String limit) {
        String selectQuery = "SELECT ";
        // This is the index of the last column, which is appended without a trailing comma. For
        // three columns it is 2, so the loop writes columns 0 and 1 each followed by ", ", and
        // column 2 closes the list.
        int columnSize = columns.size() -1;

        if (columns.size() > 1) {
            // Example Query: SELECT id, username FROM user;
            for(int i = 0; i < columnSize; i++) {
                selectQuery += columns.get(i) + ", ";
            }
            selectQuery += columns.get(columnSize) + " FROM " + TABLE_NAME;
        } else {
            // Example Query: SELECT id FROM user;
            selectQuery += columns.get(0) + " FROM "+ TABLE_NAME;
        }

        // TextUtils.isEmpty treats null and "" alike, matching the explicit null-and-isEmpty
        // checks on the other clauses.
        if (!TextUtils.isEmpty(whereClause)) {
            selectQuery += " WHERE " + whereClause;
        }

        if (groupBy != null && !groupBy.isEmpty()) {
            selectQuery += " GROUP BY " + groupBy;
        }

        if (orderBy != null && !orderBy.isEmpty()) {
            selectQuery += " ORDER BY " + orderBy;
        }

        if (limit != null && !limit.isEmpty()) {
            selectQuery += " LIMIT " + limit;
        }
        Log.i(TAG, "Wallet Table SELECT query: " + selectQuery);
        return selectQuery;
    }

    /**
     * Only exactly 1 gives true; 0, 2 or -1 all give false.
     */
    private Boolean determineTheBooleanValue(int columnValue) {
        Boolean booleanValue = false;
        if (columnValue == 1) {
            booleanValue = true;
        }
        return booleanValue;
    }

    /**
     * Walks the cursor from its first row, building one WalletSharePref per row and setting only
     * the fields named in columns, so unrequested fields keep what the constructor left. An empty
     * cursor makes moveToFirst false and yields an empty list.
     */
    private ArrayList<WalletSharePref> storeResultAsWalletSharedPrefObject(ArrayList<String> columns, Cursor cursor) {

        ArrayList<WalletSharePref> walletSharePrefList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                WalletSharePref walletSharePref = new WalletSharePref();
                for (String column : columns) {

                    switch (column) {

                        case "id":
                            walletSharePref.setId(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "accountID":
                            walletSharePref.setAccountID(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "privateKeyBackup":
                            walletSharePref.setPrivateKeyBackup(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "username":
                            walletSharePref.setUsername(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "authWalletOpen":
                            walletSharePref.setAuthWalletOpen(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "walletAccessGranted":
                            walletSharePref.setWalletAccessGranted(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "authWalletTransaction":
                            walletSharePref.setAuthWalletTransaction(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "walletVerified":
                            walletSharePref.setWalletVerified(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "creatingWalletFlag":
                            walletSharePref.setCreatingWalletFlag(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "walletCanAcceptAuthenticate":
                            walletSharePref.setWalletCanAcceptAuthenticate(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "walletEmail":
                            walletSharePref.setWalletEmail(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "cryptoPrivateAddress":
                            walletSharePref.setCryptoPrivateAddress(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "cryptoPrivateKey":
                            walletSharePref.setCryptoPrivateKey(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "filterFlag":
                            walletSharePref.setFilterFlag(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "myqr":
                            walletSharePref.setMyqr(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "lastQRAddressListing":
                            walletSharePref.setLastQRAddressListing(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "transactionCallbackURL":
                            walletSharePref.setTransactionCallbackURL(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        // Names with no case, such as an expression like COUNT(*) or a misspelled
                        // column, are logged and skipped, leaving that field unset.
                        default:

                            Log.w(TAG, "Unidentified column " + column
                                    + "found while storeResultAsBusinessSharePref Object.");

                            break;
                    }

                }

                // Added after all columns are mapped, so the list follows cursor order, which
                // reflects any ORDER BY given to the select.
                walletSharePrefList.add(walletSharePref);


            } while (cursor.moveToNext());
        }
        return walletSharePrefList;

    }


}
