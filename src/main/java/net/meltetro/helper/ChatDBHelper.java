/*
 * Holds the chat table helper. deleteChatQuery removes every message of one chatroom using a bound
 * parameter, and it closes the database in a finally block so the shared connection is released
 * even when execSQL throws. The class also keeps private copies of the SELECT builder and the
 * integer-to-boolean conversion found in the other table helpers.
 */
package net.meltetro.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class ChatDBHelper extends DatabaseHelper {
    private static final String TAG = "ChatDBHelper";

    private static final String TABLE_NAME = "chat";

    public ChatDBHelper(Context context) {
        super(context);
    }

    public void deleteChatQuery(String chatroomID) {
        String removeMessage = "DELETE FROM " + TABLE_NAME + " WHERE msg_chatroom_id =?";
        Log.i(TAG, "Delete query: " + removeMessage);

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            try {
                db.execSQL(removeMessage, new Object[]{chatroomID});
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error Query =  " + removeMessage);
            e.printStackTrace();
        }

    }


    /**
     * Builds the string by concatenation, using the same clause order as the other builders
     * (WHERE, GROUP BY, ORDER BY, LIMIT), and adds each clause only when it is non-null and
     * non-empty. The column list needs at least one entry.
     */
    private String selectQueryBuilder(List<String> returnColumnList, String condition, String groupBy, String orderBy, String limit) {
        String selectQueryBuilder = "SELECT ";
        for (int i = 0; i < (returnColumnList.size() - 1); i++) {
            selectQueryBuilder += returnColumnList.get(i) + ", ";
        }
        selectQueryBuilder += returnColumnList.get(returnColumnList.size() - 1);
        selectQueryBuilder += " FROM " + TABLE_NAME;

        if (condition != null && !condition.isEmpty()) {
            selectQueryBuilder += " WHERE " + condition;
        }

        if (groupBy != null && !groupBy.isEmpty()) {
            selectQueryBuilder += " GROUP BY " + groupBy;
        }

        if (orderBy != null && !orderBy.isEmpty()) {
            selectQueryBuilder += " ORDER BY " + orderBy;
        }
        if (limit != null && !limit.isEmpty()) {
            selectQueryBuilder += " LIMIT " + limit;
        }


        return selectQueryBuilder;
    }


    /**
     * Only 1 gives true, while 0 and any other value give false.
     */
    private Boolean determineTheBooleanValue(int dbData) {
        if (dbData == 1) {
            return true;
        }
        return false;
    }
}
