package net.meltetro.util;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Shares one SQLiteDatabase of the DatabaseHelper between all its users. Every openDatabase is
 * paired with a closeDatabase; the database is closed only when the last user closes it.
 */
public class DatabaseManager {

    private String tag = getClass().getSimpleName();

    private static DatabaseManager instance;
    private static DatabaseHelper mDatabaseHelper;

    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(DatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mDatabase == null || !mDatabase.isOpen()) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter > 0) {
            mOpenCounter--;
        }
        if (mOpenCounter == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Closes the database whatever the number of users (used when the account's data is wiped).
     */
    public synchronized void forceCloseDatabase() {
        Log.i(tag, "forceCloseDatabase()");
        mOpenCounter = 0;
        if (mDatabase != null) {
            mDatabase.close();
        }
    }
}
