package net.meltetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The shown methods are private helpers that work on a database handle passed in by the caller.
 * They neither open nor close that database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Runs the SQL statements of the asset file db/{filename}; a statement ends at a line ending with ';'.
     */
    private void readSQLScript(Context context, String filename, SQLiteDatabase writableDatabase) {
        AssetManager assets;
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        // A null or empty filename runs nothing.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        StringBuilder fullStringBuilder;
        BufferedReader bufferedReader = null;

        try {
            assets = context.getAssets();
            // A missing asset throws IOException, which is caught below, so no statement runs.
            inputStream = assets.open("db/" + filename);
            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            fullStringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Newlines are kept so that a "--" comment in the script ends at its own line.
                // Without them it would swallow the rest of the statement.
                fullStringBuilder.append(line).append("\n");
                // A statement ends only when ';' is the very last character of a line. A trailing
                // space or comment after it keeps the text buffered and joins it to the following
                // lines. Text after the final ';' in the file is never executed.
                if ((line.endsWith(";"))) {
                    String sqlText = fullStringBuilder.toString();
                    // execSQL takes a single statement, which is why the script is split here. A
                    // SQLException is unchecked and is not caught, so it propagates, and
                    // statements already run stay applied.
                    writableDatabase.execSQL(sqlText);
                    fullStringBuilder = new StringBuilder();
                }
            }
        } catch (IOException e) {
            // A read error stops the script partway through. Statements already executed stay
            // applied.
            e.printStackTrace();
        } finally {
            // Closing the outer reader also closes the InputStreamReader and the asset stream.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites the chatroom timestamp columns. Each positive value for which
     * General.determineLongLength is below 11 becomes value * 1000 + id. For example, 1500000000
     * in row 7 becomes 1500000000007. Null, empty and zero values are left untouched.
     */
    private void chatroomTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        // The column order here fixes the list indexes used below: 0 is id, 1 is last message, 2
        // is mute validity and 3 is pin timestamp.
        Cursor cursor = db.rawQuery("SELECT id, chatroom_last_msg_timestamp, chatroom_mute_validity, chatroom_pin_timestamp " +
                "FROM chatroom", null);
        if (cursor != null) {
            cursor.moveToFirst();
            // The do/while needs the cursor on a row first. An empty table makes this false and
            // leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Every column is read as text and parsed to long further down.
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            // All rows are buffered and the cursor is closed before any update runs, so no row is
            // changed while a cursor over the same table is open.
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                // -1 marks a null or empty id, and such rows are skipped by the id check below.
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    // Text that is not a plain integer throws NumberFormatException. Nothing here
                    // catches it, so the pass stops at that row and earlier rows keep their
                    // updates.
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                // 0 stands for null or empty and is never rewritten.
                long chatroomLastMsgTimestamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    chatroomLastMsgTimestamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long chatroomMuteValidity = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    chatroomMuteValidity = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                long chatroomPinnedTimestamp = 0;
                if (cursorResults.get(i).get(3) != null && !cursorResults.get(i).get(3).toString().equals("")) {
                    chatroomPinnedTimestamp = Long.valueOf(cursorResults.get(i).get(3).toString());
                }
                if (id > -1) {
                    // values stays null until a column qualifies, so a row with nothing to change
                    // issues no update. SQLiteDatabase.update rejects empty values.
                    ContentValues values = null;
                    if (chatroomLastMsgTimestamp > 0 && General.determineLongLength(chatroomLastMsgTimestamp) < 11) {
                        values = new ContentValues();
                        values.put("chatroom_last_msg_timestamp", (chatroomLastMsgTimestamp * 1000) + id);
                    }
                    if (chatroomMuteValidity > 0 && General.determineLongLength(chatroomMuteValidity) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("chatroom_mute_validity", (chatroomMuteValidity * 1000) + id);
                    }
                    if (chatroomPinnedTimestamp > 0 && General.determineLongLength(chatroomPinnedTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("chatroom_pin_timestamp", (chatroomPinnedTimestamp * 1000) + id);
                    }
                    if (values != null) {
                        // Rows are matched only by the id read above. Running the pass again
                        // rewrites any value that still passes the length check.
                        db.update("chatroom", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite as for chatroom, here for msg_timestamp and msg_delivered_time of chat. Index 1
     * is msg_timestamp and index 2 is msg_delivered_time.
     */
    private void chatTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, msg_timestamp, msg_delivered_time " +
                "FROM chat", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long msgTimestamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    msgTimestamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long deliveredTimestamp = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    deliveredTimestamp = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    // For example, a msg_timestamp of 1600000000 in row 42 becomes 1600000000042.
                    if (msgTimestamp > 0 && General.determineLongLength(msgTimestamp) < 11) {
                        values = new ContentValues();
                        values.put("msg_timestamp", (msgTimestamp * 1000) + id);
                    }
                    if (deliveredTimestamp > 0 && General.determineLongLength(deliveredTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("msg_delivered_time", (deliveredTimestamp * 1000) + id);
                    }
                    if (values != null) {
                        db.update("chat", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite for business_created_date of business, at index 1.
     */
    private void businessTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, business_created_date " +
                "FROM business", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long businessCreatedDate = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    businessCreatedDate = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (businessCreatedDate > 0 && General.determineLongLength(businessCreatedDate) < 11) {
                        values = new ContentValues();
                        values.put("business_created_date", (businessCreatedDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("business", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite for the three timestamp columns of tag.
     */
    private void tagTimestampsSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        // This order differs from the chatroom query: index 1 is tag_mute_validity, 2 is
        // tag_last_msg_timestamp and 3 is tag_pinned_timestamp.
        Cursor cursor = db.rawQuery("SELECT id, tag_mute_validity, tag_last_msg_timestamp, tag_pinned_timestamp " +
                "FROM tag", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long tagMuteValidity = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    tagMuteValidity = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long tagLastMessageTimestamp = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    tagLastMessageTimestamp = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                long tagPinnedTimestamp = 0;
                if (cursorResults.get(i).get(3) != null && !cursorResults.get(i).get(3).toString().equals("")) {
                    tagPinnedTimestamp = Long.valueOf(cursorResults.get(i).get(3).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (tagMuteValidity > 0 && General.determineLongLength(tagMuteValidity) < 11) {
                        values = new ContentValues();
                        values.put("tag_mute_validity", (tagMuteValidity * 1000) + id);
                    }
                    if (tagLastMessageTimestamp > 0 && General.determineLongLength(tagLastMessageTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("tag_last_msg_timestamp", (tagLastMessageTimestamp * 1000) + id);
                    }
                    if (tagPinnedTimestamp > 0 && General.determineLongLength(tagPinnedTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("tag_pinned_timestamp", (tagPinnedTimestamp * 1000) + id);
                    }
                    if (values != null) {
                        db.update("tag", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite for blocked_date of blockeduser, at index 1.
     */
    private void blockedUserTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, blocked_date " +
                "FROM blockeduser", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long blockedUserDate = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    blockedUserDate = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (blockedUserDate > 0 && General.determineLongLength(blockedUserDate) < 11) {
                        values = new ContentValues();
                        values.put("blocked_date", (blockedUserDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("blockeduser", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite for mute_validity and modified_date of chatroompreference, at indexes 1 and 2.
     */
    private void chatroomPreferenceTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, mute_validity, modified_date " +
                "FROM chatroompreference", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long muteValidity = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    muteValidity = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long modifiedDate = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    modifiedDate = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (muteValidity > 0 && General.determineLongLength(muteValidity) < 11) {
                        values = new ContentValues();
                        values.put("mute_validity", (muteValidity * 1000) + id);
                    }
                    if (modifiedDate > 0 && General.determineLongLength(modifiedDate) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("modified_date", (modifiedDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("chatroompreference", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same rewrite for createdTimeStamp of groupinfo, at index 1.
     */
    private void groupInfoTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, createdTimeStamp " +
                "FROM groupinfo", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long createdTimeStamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    createdTimeStamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    // Unlike the other passes, values is created up front. The size check below
                    // keeps a row with nothing to change from being updated.
                    ContentValues values = new ContentValues();
                    if (createdTimeStamp > 0 && General.determineLongLength(createdTimeStamp) < 11) {
                        values.put("createdTimeStamp", (createdTimeStamp * 1000) + id);
                    }
                    // SQLiteDatabase.update rejects empty values
                    if (values.size() > 0) {
                        db.update("groupinfo", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }
}
