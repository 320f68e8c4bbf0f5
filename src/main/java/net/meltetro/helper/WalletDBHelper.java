/*
 * Stores Wallet objects in the SQLite table "wallet", reads them back for the current account, and
 * changes chosen groups of columns on existing rows. The constructor keeps the XunApplication
 * object, whose account ID selectWalletTable adds to every read filter. The inserts, by contrast,
 * write whatever accountID each Wallet carries. Each method opens the database through the
 * DatabaseManager singleton and closes it once at the end. Reads pass through buildSelectQuery and
 * then storeResultAsWalletObject. Most failures are printed and swallowed, but deleteWalletTable
 * lets its exception reach the caller after closing.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import net.meltetro.XunApplication;
import net.meltetro.model.Wallet;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class WalletDBHelper extends DatabaseHelper {

    private XunApplication application;
    private final static String TAG = "WalletDBHelper";
    private static final String TABLE_NAME = "wallet";

    public WalletDBHelper(Context context) {
        super(context);
        // The cast requires the context's application object to be an XunApplication; any other
        // application class makes the constructor throw ClassCastException.
        application = (XunApplication) context.getApplicationContext();
        Log.d(TAG, "WalletDBHelper: accountID->"+application.getAccountID());
    }

    /**
     * Takes no bind arguments: rawQuery receives null, so every value must already be written into
     * whereCondition, and the account ID is spliced in as a quoted literal. Example: "type =
     * 'coin'" for account A1 becomes "type = 'coin' AND accountID = 'A1'". The caller's condition
     * is not put in parentheses, so SQL precedence applies and AND binds tighter than any OR it
     * contains.
     */
    public ArrayList<Wallet> selectWalletTable(ArrayList<String> columnNames, String whereCondition, String groupByColumn, String orderByColumn, String limitRow) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Results are always restricted to the current account
        if(whereCondition==null){
            whereCondition="accountID = '"+application.getAccountID()+"'";
        } else if(whereCondition.isEmpty()){
            whereCondition="accountID = '"+application.getAccountID()+"'";
        } else {
            whereCondition=whereCondition+" AND accountID = '"+application.getAccountID()+"'";
            Log.d(TAG, "selectWalletTable: whereCondition->"+whereCondition);
        }
        ArrayList<Wallet> walletList = new ArrayList<>();
        try {
            String query = buildSelectQuery(columnNames, whereCondition, groupByColumn, orderByColumn, limitRow);
            // With null bind arguments, whereCondition must contain no ? placeholders.
            Cursor cursor = db.rawQuery(query, null);
            walletList = storeResultAsWalletObject(columnNames, cursor);
            cursor.close();
        } catch (Exception e) {
            Log.d(TAG, "selectWalletTable: e getMessage->"+e.getMessage());
            Log.d(TAG, "selectWalletTable: e getstacktrace->"+e.getStackTrace());
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();

        return walletList;
    }

    /**
     * Writes one row with CONFLICT_REPLACE: a row that collides on one of the table's unique
     * constraints is deleted and replaced, so columns not set here come back as defaults.
     * external_address is one of these; it is written only by updateWalletTable and
     * updateWalletQrRelatedColumns.
     */
    public void insertWalletTable(Wallet wallet) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put("id", wallet.getId());
            cv.put("accountID", wallet.getAccountID());
            cv.put("name", wallet.getName());
            cv.put("type", wallet.getType());
            cv.put("short_name", wallet.getShortName());
            cv.put("fee_type", wallet.getFeeType());
            cv.put("value_currency", wallet.getPhysicalValueCurrency());
            cv.put("balance", wallet.getCryptoBalance());
            cv.put("unit_conversion", wallet.getUnitChange());
            cv.put("updated_timestamp", wallet.getUpdatedTimestamp());
            cv.put("created_timestamp", wallet.getCreatedTimestamp());
            cv.put("confirmation_target", wallet.getConfirmationTarget());
            cv.put("miner_fee", wallet.getMinerFee());
            cv.put("sequence", wallet.getSequence());
            cv.put("image_md5", wallet.getImageMd5());

            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Batch variant that writes the same columns as the single insert, including accountID and
     * image_md5. selectWalletTable returns these rows only if their accountID equals the current
     * account. Each wallet has its own try block, so one failing insert does not stop the rest.
     * With no enclosing transaction, each insert commits on its own.
     */
    public void insertWalletTable(ArrayList<Wallet> wallets) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (Wallet wallet : wallets) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("id", wallet.getId());
                cv.put("name", wallet.getName());
                cv.put("type", wallet.getType());
                cv.put("short_name", wallet.getShortName());
                cv.put("fee_type", wallet.getFeeType());
                cv.put("value_currency", wallet.getPhysicalValueCurrency());
                cv.put("balance", wallet.getCryptoBalance());
                cv.put("unit_conversion", wallet.getUnitChange());
                cv.put("updated_timestamp", wallet.getUpdatedTimestamp());
                cv.put("created_timestamp", wallet.getCreatedTimestamp());
                cv.put("accountID", wallet.getAccountID());
                cv.put("confirmation_target", wallet.getConfirmationTarget());
                cv.put("miner_fee", wallet.getMinerFee());
                cv.put("sequence", wallet.getSequence());
                cv.put("image_md5", wallet.getImageMd5());

                db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * Overwrites ten columns on every row whereCondition matches, including external_address. id,
     * accountID, type, short_name, created_timestamp and image_md5 are left untouched. A null
     * getter result is stored as NULL rather than skipped. A null whereCondition updates every row
     * in the table, across all accounts.
     */
    public void updateWalletTable(Wallet wallet, String whereCondition, String[] whereConditionValue) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", wallet.getName());
        cv.put("fee_type", wallet.getFeeType());
        cv.put("value_currency", wallet.getPhysicalValueCurrency());
        cv.put("balance", wallet.getCryptoBalance());
        cv.put("updated_timestamp", wallet.getUpdatedTimestamp());
        cv.put("unit_conversion", wallet.getUnitChange());
        cv.put("confirmation_target", wallet.getConfirmationTarget());
        cv.put("miner_fee", wallet.getMinerFee());
        cv.put("sequence", wallet.getSequence());
        cv.put("external_address", wallet.getExternalAddress());

        try {
            db.update(TABLE_NAME, cv, whereCondition, whereConditionValue);
        } catch (Exception ex) {
            Log.d(TAG, "updateWalletTable: e->"+ex.getMessage());
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes only the price and balance fields for each wallet, on the row with that wallet's id
     * among those whereCondition matches. A failure on one wallet is printed, and the loop
     * carries on.
     */
    public void updateWalletTable(ArrayList<Wallet> wallets, String whereCondition, String[] whereConditionValue) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (Wallet wallet : wallets) {
            // A fresh ContentValues for each wallet holds only four price and balance columns, so
            // name, fee, address and image fields keep their stored values.
            ContentValues cv = new ContentValues();
            cv.put("value_currency", wallet.getPhysicalValueCurrency());
            cv.put("balance", wallet.getCryptoBalance());
            cv.put("updated_timestamp", wallet.getUpdatedTimestamp());
            cv.put("unit_conversion", wallet.getUnitChange());

            // The caller's condition is put in parentheses before the id test is added, so an OR
            // inside it cannot widen the match beyond this wallet's id. Example: "accountID = ?"
            // becomes "(accountID = ?) AND id = ?".
            String walletCondition = TextUtils.isEmpty(whereCondition) ? "id = ?" : "(" + whereCondition + ") AND id = ?";
            String[] walletConditionValue;
            if (whereConditionValue == null) {
                walletConditionValue = new String[]{wallet.getId()};
            } else {
                // Copies the caller's arguments into a new array one slot longer and puts this
                // wallet's id in the last slot, matching the trailing ? added above. The caller's
                // array is not changed. Example: ["A1"] with wallet id "7" gives ["A1", "7"].
                // whereConditionValue must therefore hold exactly one entry for each ? in
                // whereCondition.
                walletConditionValue = Arrays.copyOf(whereConditionValue, whereConditionValue.length + 1);
                walletConditionValue[whereConditionValue.length] = wallet.getId();
            }

            try {
                db.update(TABLE_NAME, cv, walletCondition, walletConditionValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes the five QR request columns on every matching row; a null whereCondition affects
     * every row. It shares external_address with the single-wallet updateWalletTable, so whichever
     * of the two runs later decides that value.
     */
    public void updateWalletQrRelatedColumns(Wallet wallet, String whereCondition, String[] whereConditionValue) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();

        cv.put("subject", wallet.getSubject());
        cv.put("description", wallet.getDescription());
        cv.put("external_address", wallet.getExternalAddress());
        cv.put("amount", wallet.getAmount());
        cv.put("created_date", wallet.getCreatedDate());

        try {
            db.update(TABLE_NAME, cv, whereCondition, whereConditionValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Changes only image_md5 and leaves every other column as it is, unlike insertWalletTable,
     * whose replace resets the columns it does not set.
     */
    public void updateWalletImageMd5(Wallet wallet, String whereCondition, String[] whereConditionValue) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Log.d(TAG, "updateWalletImageMd5: whereclause->"+whereCondition);
        ContentValues cv = new ContentValues();
        cv.put("image_md5", wallet.getImageMd5());

        try {
            db.update(TABLE_NAME, cv, whereCondition, whereConditionValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the query the same way as the tag helper: names joined with ", ", then WHERE, GROUP
     * BY, ORDER BY and LIMIT, each only when non-empty and in that order. When called from
     * selectWalletTable, WHERE is always present because the account filter has already been
     * added. An empty columnNames throws IndexOutOfBoundsException at get(-1), which
     * selectWalletTable catches and answers with an empty list.
     */
    private String buildSelectQuery(ArrayList<String> columnNames, String whereCondition, String groupByColumn, String orderByColumn, String limitRow) {
        String query = "SELECT ";
        for (int i = 0; i < columnNames.size() - 1; i++) {
            query += columnNames.get(i) + ", ";
        }
        query += columnNames.get(columnNames.size() - 1) + " FROM " + TABLE_NAME;

        if (!TextUtils.isEmpty(whereCondition)) {
            query += " WHERE " + whereCondition;
        }

        if (groupByColumn != null && !groupByColumn.isEmpty()) {
            query += " GROUP BY " + groupByColumn;
        }

        if (orderByColumn != null && !orderByColumn.isEmpty()) {
            query += " ORDER BY " + orderByColumn;
        }

        if (limitRow != null && !limitRow.isEmpty()) {
            query += " LIMIT " + limitRow;
        }

        Log.i(TAG, "Wallet Table SELECT query: " + query);
        return query;
    }

    /**
     * Builds one Wallet per row, setting fields only for the requested names it recognises. Unlike
     * the tag mapper, it logs a warning for each unknown name. subject, description, amount and
     * created_date are written by updateWalletQrRelatedColumns but have no case here, so selecting
     * them produces only warnings. An empty cursor yields an empty list.
     */
    private ArrayList<Wallet> storeResultAsWalletObject(ArrayList<String> columnNames, Cursor cursor) {
        ArrayList<Wallet> walletList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Wallet wallet = new Wallet();
                for (String columnName : columnNames) {
                    switch (columnName) {
                        case "id":
                            wallet.setId(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "accountID":
                            wallet.setAccountID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "name":
                            wallet.setName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "type":
                            wallet.setType(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "short_name":
                            wallet.setShortName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "fee_type":
                            wallet.setFeeType(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "value_currency":
                            wallet.setPhysicalValueCurrency(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "balance":
                            wallet.setCryptoBalance(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "unit_conversion":
                            wallet.setUnitChange(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "created_timestamp":
                            wallet.setCreatedTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "updated_timestamp":
                            wallet.setUpdatedTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "confirmation_target":
                            wallet.setConfirmationTarget(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "sequence":
                            wallet.setSequence(cursor.getInt(cursor.getColumnIndex(columnName)));
                            break;
                        case "external_address":
                            wallet.setExternalAddress(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "is_show":
                            wallet.setIntIsShow(cursor.getInt(cursor.getColumnIndex(columnName)));
                            break;
                        case "miner_fee":
                            wallet.setMinerFee(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "live_price":
                            wallet.setLivePriceValueAndUnit(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "image_md5":
                            wallet.setImageMd5(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        default:
                            Log.w(TAG, "Unidentified column " + columnName + "found while storeResultAsWalletObject.");
                            break;

                    }
                }
                walletList.add(wallet);
            } while (cursor.moveToNext());
        }
        return walletList;
    }

    /**
     * Runs DELETE with whereCondition spliced in as literal SQL, with no bind arguments and no
     * account filter, so the condition alone decides which accounts' rows are removed. Unlike the
     * other methods, this one does not catch exceptions from execSQL: the finally closes the
     * database first, then the exception reaches the caller.
     */
    public void deleteWalletTable(String whereCondition) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + whereCondition;
        try {
            db.execSQL(deleteQuery);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


}
