/*
 * Stores and queries wallet transaction records in the wallet_transaction SQLite table, converting
 * between rows and WalletTransaction objects. Each public method opens the database through the
 * shared DatabaseManager instance, runs one statement, then calls closeDatabase. Selects turn the
 * caller's column list and clause strings into SQL text, run it with rawQuery and map every row
 * back by column name, so the same list decides both what is queried and which fields get set.
 * Inserts replace conflicting rows, updates apply caller-built ContentValues, and the delete
 * clears the whole table.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.WalletTransaction;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class WalletTransactionDBHelper extends DatabaseHelper {

    private static final String TAG = "WalletTransactionHelper";
    private static final String TABLE_NAME = "wallet_transaction";

    public WalletTransactionDBHelper(Context context) {
        super(context);
    }

    /**
     * Returns an empty list when building, running or mapping the query throws, because the list
     * is reassigned only after storeResultAsWalletTransactionObject returns.
     */
    public ArrayList<WalletTransaction> selectWalletTransactionTable(ArrayList<String> columns, String whereClause, String groupBy, String orderBy, String limit) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<WalletTransaction> walletTransactionList = new ArrayList<>();
        try {

            String query = buildSelectQuery(columns, whereClause, groupBy, orderBy, limit);
            Cursor cursor = db.rawQuery(query, null);
            try {
                walletTransactionList = storeResultAsWalletTransactionObject(columns, cursor);
            } finally {
                // Released in finally so a mapping exception still closes the cursor before the
                // outer catch logs it.
                cursor.close();
            }

        } catch (Exception e) {

            Log.d(TAG, "selectWalletTransactionTable: e->" + e.getMessage());
            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

        return walletTransactionList;

    }

    /**
     * Passing null as the where clause deletes every row of the table, with no way to narrow it
     * from here.
     */
    public void deleteWalletTransactionData() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(TABLE_NAME, null, null);
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Writes one transaction row. CONFLICT_REPLACE deletes any row clashing on a unique or primary
     * key and inserts this one in its place. Exceptions are caught and printed, so callers cannot
     * tell whether the row was stored.
     */
    public void insertWalletTransaction(WalletTransaction walletTransaction) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            long result = -1;
            ContentValues contentValues = new ContentValues();

            // record_id is put only when non-empty; with an empty string the column is left out of
            // the insert and the table's own default applies. A null record id throws here, and
            // the catch below turns that into a skipped insert.
            if (!walletTransaction.getRecordId().isEmpty()) {

                contentValues.put("record_id", walletTransaction.getRecordId());

            }
            Log.i("tag", "Log insert into wallettransaction" +
                    ", successtimestamp = " + walletTransaction.getSuccessTimestamp() +
                    ", status = " + walletTransaction.getStatus() +
                    ", Exid = " + walletTransaction.getExId() +
                    ", tbl = " + walletTransaction.getTbl());

            contentValues.put("id", walletTransaction.getId());
            contentValues.put("accountID", walletTransaction.getAccountID());
            contentValues.put("wallet_id", walletTransaction.getWalletId());
            contentValues.put("confirmation_number", walletTransaction.getConfirmationNumber());
            contentValues.put("type", walletTransaction.getType());
            contentValues.put("remark", walletTransaction.getRemark());
            contentValues.put("from_address", walletTransaction.getFromAddress());
            contentValues.put("to_address", walletTransaction.getToAddress());
            contentValues.put("amount", walletTransaction.getAmount());
            contentValues.put("amount_currency", walletTransaction.getAmountCurrency());
            contentValues.put("fee", walletTransaction.getFee());
            contentValues.put("fee_currency", walletTransaction.getFeeCurrency());
            contentValues.put("fee_value_currency", walletTransaction.getFeeValueCurrency());
            contentValues.put("fee_exchange_rate", walletTransaction.getFeeExchangeRate());
            contentValues.put("token_name", walletTransaction.getTokenName());
            // block_number and transaction_index are cast to double before storing and read back
            // with getInt in the mapper, so a whole number round-trips: 12345 is stored as 12345.0
            // and read as 12345.
            contentValues.put("block_number", (double) walletTransaction.getBlockNumber());
            contentValues.put("transaction_index", (double) walletTransaction.getTransactionIndex());
            // SQLite keeps the boolean as 1 or 0, which determineTheBooleanValue turns back into
            // true or false on read.
            contentValues.put("is_external", walletTransaction.isExternal());
            contentValues.put("created_timestamp", walletTransaction.getCreatedTimestamp());
            contentValues.put("success_timestamp", walletTransaction.getSuccessTimestamp());
            contentValues.put("status", walletTransaction.getStatus());
            contentValues.put("ex_id", walletTransaction.getExId());
            contentValues.put("tbl", walletTransaction.getTbl());
            contentValues.put("is_main_selected", walletTransaction.getIsMainSelected());
            contentValues.put("transaction_ref", walletTransaction.getTransactionRef());
            contentValues.put("transaction_subject", walletTransaction.getTransactionSubject());
            contentValues.put("transaction_desc", walletTransaction.getTransactionDescription());

            result = db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

            // insertWithOnConflict returns -1 on failure; any other value is the row id of the
            // inserted or replacing row, and it is only logged.
            if (result != -1) {

                Log.i("tag", "New row added, row id: " + result);

            } else {

                Log.i("tag", "New row not entered, row id: " + result);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Same construction as the shared-preferences helper: comma-joined columns, then WHERE, GROUP
     * BY, ORDER BY and LIMIT in the order SQL requires, each only when given. An empty columns
     * list throws IndexOutOfBoundsException, which the select's catch absorbs.
     */
    private String buildSelectQuery(ArrayList<String> columns, String whereClause, String groupBy, String orderBy, String limit) {
        String selectQuery = "SELECT ";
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

        // Non-empty clauses are inserted verbatim after their keyword. E.g. columns [id, status],
        // whereClause "status = 'done'" and limit "20" give SELECT id, status FROM
        // wallet_transaction WHERE status = 'done' LIMIT 20.
        if (whereClause != null && !whereClause.isEmpty()) {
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
     * Builds one WalletTransaction per cursor row, setting only the requested columns; an empty
     * cursor gives an empty list. Column types differ. fee is read with getDouble and the
     * timestamps with getLong. block_number, transaction_index and is_main_selected use getInt,
     * amount is kept as text, and is_external goes through determineTheBooleanValue.
     */
    private ArrayList<WalletTransaction> storeResultAsWalletTransactionObject(ArrayList<String> columns, Cursor cursor) {

        ArrayList<WalletTransaction> walletTransactionList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                WalletTransaction walletTransaction = new WalletTransaction();
                for (String column : columns) {

                    switch (column) {
                        case "id":
                            walletTransaction.setId(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "accountID":
                            walletTransaction.setAccountID(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "wallet_id":
                            walletTransaction.setWalletId(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "confirmation_number":
                            walletTransaction.setConfirmationNumber(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "type":
                            walletTransaction.setType(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "remark":
                            walletTransaction.setRemark(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "from_address":
                            walletTransaction.setFromAddress(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "to_address":
                            walletTransaction.setToAddress(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "amount":
                            walletTransaction.setAmount(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "amount_currency":
                            walletTransaction.setAmountCurrency(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "fee":
                            walletTransaction.setFee(cursor.getDouble(cursor.getColumnIndex(column)));
                            break;
                        case "fee_currency":
                            walletTransaction.setFeeCurrency(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "fee_value_currency":
                            walletTransaction.setFeeValueCurrency(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "fee_exchange_rate":
                            walletTransaction.setFeeExchangeRate(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "token_name":
                            walletTransaction.setTokenName(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "block_number":
                            walletTransaction.setBlockNumber(cursor.getInt(cursor.getColumnIndex(column)));
                            break;
                        case "transaction_index":
                            walletTransaction.setTransactionIndex(cursor.getInt(cursor.getColumnIndex(column)));
                            break;
                        case "is_external":
                            walletTransaction.setExternal(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                            break;
                        case "created_timestamp":
                            walletTransaction.setCreatedTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                            break;
                        case "record_id":
                            walletTransaction.setRecordId(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "success_timestamp":
                            walletTransaction.setSuccessTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                            break;
                        case "status":
                            walletTransaction.setStatus(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "ex_id":
                            walletTransaction.setExId(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "tbl":
                            walletTransaction.setTbl(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "is_main_selected":
                            walletTransaction.setIsMainSelected(cursor.getInt(cursor.getColumnIndex(column)));
                            break;
                        case "transaction_ref":
                            walletTransaction.setTransactionRef(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "transaction_subject":
                            walletTransaction.setTransactionSubject(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        case "transaction_desc":
                            walletTransaction.setTransactionDescription(cursor.getString(cursor.getColumnIndex(column)));
                            break;
                        // insertWalletTransaction never writes this column, so the value read is
                        // whatever the stored row already holds for it.
                        case "nickname":
                            walletTransaction.setNickname(cursor.getString(cursor.getColumnIndex(column)));
                            break;

                        // Unmatched names, such as expressions or misspelled columns, are logged
                        // and skipped, leaving that field unset.
                        default:
                            Log.w(TAG, "Unidentified column " + column
                                    + " found while storeResultAsWalletTransactionObject");
                            break;
                    }

                }

                // Appended after every requested column is set, so list order follows cursor order
                // and any ORDER BY.
                walletTransactionList.add(walletTransaction);

            } while (cursor.moveToNext());
        }
        return walletTransactionList;

    }

    /**
     * Applies the caller's column values to every row matching where, binding each ? in where to
     * whereArgs in order; a null where updates every row. Keys in contentValues must be this
     * table's column names, since nothing here checks them, and a failing update is only logged.
     */
    public void updateExistingWalletTransaction(ContentValues contentValues, String where, String[] whereArgs) {

        Log.i(TAG, "Updating Data In " + TABLE_NAME + " Table In " + TAG);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            db.update(TABLE_NAME, contentValues, where, whereArgs);

        } catch (Exception e) {

            Log.d(TAG, "updateExistingWalletTransaction: e->" + e.getMessage());
            e.printStackTrace();

        }

        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Only exactly 1 returns true, so 0, 2 or -1 all give false. The Boolean local is unboxed to
     * the primitive return type.
     */
    private boolean determineTheBooleanValue(int columnValue) {
        Boolean booleanValue = false;
        if (columnValue == 1) {
            booleanValue = true;
        }
        return booleanValue;
    }
}
