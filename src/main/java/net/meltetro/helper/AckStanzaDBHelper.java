/*
 * Reads, inserts and deletes rows of the stanzaacknowledgement table through the database handle
 * that DatabaseManager shares. Each public method opens the database, does its work inside a
 * try/catch that only prints the exception, and then closes it, so every open is paired with a
 * close. A read goes through three steps: queryBuilder assembles SELECT text from the caller's
 * columns and clauses, rawQuery binds whereArgs to the ? placeholders, and
 * storeResultAsAckStanzaObject turns each row into an AckStanza.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.AckStanza;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class AckStanzaDBHelper extends DatabaseHelper {

    private static final String TAG = "AckStanzaDBHelper";
    private static final String TABLE_NAME = "stanzaacknowledgement";

    public AckStanzaDBHelper(Context context) {
        super(context);
    }

    /**
     * Returns an empty list if anything throws. columnNames decides both the SELECT list and which
     * AckStanza fields get filled, so it must be non-empty.
     */
    public ArrayList<AckStanza> queryStanzaAcknowledgementTable(ArrayList<String> columnNames,
                                                            String whereClause, String groupBy, String orderBy, String limit, String[] whereArgs) {

        Log.i(TAG,"Selecting AckStanza Data In AckStanzaDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<AckStanza> acknowledgement = new ArrayList<>();
        try {
            String queryBuilder = queryBuilder(columnNames, whereClause, groupBy, orderBy, limit);
            Cursor myCursor = db.rawQuery(queryBuilder, whereArgs);
            acknowledgement = storeResultAsAckStanzaObject(myCursor, columnNames);
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch as well, so the database is closed even when the query fails.
        DatabaseManager.getInstance().closeDatabase();
        return acknowledgement;
    }

    /**
     * Example: columns [id, msg_id], orderBy "timestamp DESC", limit "10" gives "SELECT id, msg_id
     * FROM stanzaacknowledgement ORDER BY timestamp DESC LIMIT 10". Clause strings are appended as
     * given; only whereArgs are bound later.
     */
    private String queryBuilder(ArrayList<String> columnNames, String whereClause, String groupBy, String orderBy, String limit) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // Stops one short of the last column so that the last name is appended without a trailing
        // comma. An empty list reaches get(-1) below and throws.
        for (int i = 0; i < columnNames.size() -1; i++)
        {
            query.append(columnNames.get(i));
            query.append(", ");
        }
        query.append(columnNames.get(columnNames.size()-1));
        query.append(" FROM ");
        query.append(TABLE_NAME);

        // A null or empty clause is left out. The append order WHERE, GROUP BY, ORDER BY, LIMIT
        // follows SQL grammar.
        if (whereClause != null && !whereClause.isEmpty()) {
            query.append(" WHERE ");
            query.append(whereClause);
        }

        if (groupBy != null && !groupBy.isEmpty()) {
            query.append(" GROUP BY ");
            query.append(groupBy);
        }

        if (orderBy != null && !orderBy.isEmpty()) {
            query.append(" ORDER BY ");
            query.append(orderBy);
        }

        if (limit != null && !limit.isEmpty()) {
            query.append(" LIMIT ");
            query.append(limit);
        }
        Log.i(TAG,"Query in " + TABLE_NAME + " = " + query.toString());
        return query.toString();
    }

    /**
     * moveToFirst returns false on an empty result, which yields an empty list. Column names with
     * no case here are skipped silently and leave that AckStanza field at its default.
     */
    private ArrayList<AckStanza> storeResultAsAckStanzaObject(Cursor myCursor, ArrayList<String> columnNames) {
        ArrayList<AckStanza> stanzaAcknowledgements = new ArrayList<AckStanza>();
        if (myCursor.moveToFirst()) {
            do {
                AckStanza ack = new AckStanza();
                for (String column : columnNames) {
                    switch (column) {
                        case "id":
                            ack.setRowId(myCursor.getLong(myCursor.getColumnIndex(column)));
                            break;
                        case "msg_id":
                            ack.setStanzaId(myCursor.getString(myCursor.getColumnIndex(column)));
                            break;
                        case "timestamp":
                            ack.setTimestamp(myCursor.getLong(myCursor.getColumnIndex(column)));
                            break;
                        case "to_jid":
                            ack.setToJid(myCursor.getString(myCursor.getColumnIndex(column)));
                            break;
                        case "xml_string":
                            ack.setXmlString(myCursor.getString(myCursor.getColumnIndex(column)));
                            break;
                    }
                }
                stanzaAcknowledgements.add(ack);
            } while (myCursor.moveToNext());
        }
        return stanzaAcknowledgements;
    }

    public void insertNewAckStanza(AckStanza ackStanza)
    {
        Log.i(TAG,"Adding AckStanza In " + TABLE_NAME);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues values = new ContentValues();
            // -1 marks a row id that was never set, so the id column is left out of the insert.
            if (ackStanza.getRowId() != -1L) {
                values.put("id", ackStanza.getRowId());
            }

            values.put("msg_id", ackStanza.getStanzaId());
            values.put("timestamp", ackStanza.getTimestamp());
            values.put("to_jid", ackStanza.getToJid());
            values.put("xml_string", ackStanza.getXmlString());

            // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary key
            // and inserts this one in its place.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Passing a null whereClause makes SQLiteDatabase.delete remove every row in the table.
     */
    public void deleteAckStanza(String whereClause, String[] whereArgs) {
        Log.i(TAG,"Deleting AckStanza In " + TABLE_NAME);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.delete(TABLE_NAME, whereClause, whereArgs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

}
