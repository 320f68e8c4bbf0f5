package net.meltetro.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;

/**
 * Holds per-table passes that turn second-based timestamp columns into millisecond-sized values.
 * Each pass uses the database it is given and closes only its own cursor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Each of the following helpers reads timestamp columns of one table and rewrites values with
    // fewer than 11 digits (seconds) as value * 1000 + row id.
    private void groupMemberTimestampsSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "removedTimeStamp, appointedTimeStamp, memberJoinTime";
        // Column positions depend on this string: index 0 is id, and 1, 2 and 3 follow
        // updateFields in order. Reordering the fields means changing the get(n) indices below.
        String sql = "SELECT id, " + updateFields + " FROM " + "groupmember";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        // Every row is copied into memory and the cursor is closed before any update runs, so no
        // update is made while this cursor is still open.
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            // moveToFirst returns false on an empty result, so the do/while body never runs when
            // the table has no rows.
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Values are read as text and parsed below. Text that isn't a whole number
                        // makes Long.valueOf throw NumberFormatException, which ends the pass at
                        // that row.
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                // A null or empty id leaves id at -1, and the row is then skipped entirely.
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                // A null or empty timestamp stays 0 and fails the > 0 test, so that column is left
                // as it is.
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                long timestampC = 0;
                if((allDbRows.get(i).get(3) != null) && (!allDbRows.get(i).get(3).toString().equals(""))){
                    timestampC = Long.valueOf(allDbRows.get(i).get(3).toString());
                }
                // Id 0 is still processed; only the -1 marker is excluded.
                if (id > -1) {
                    ContentValues cv = null;
                    // Only positive values that General.determineLongLength rates below 11 are
                    // rewritten. A rewritten value such as 1600000000042 has 13 digits, so running
                    // the pass again leaves it unchanged. Zero and negative values are never
                    // touched.
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        // The largest value that gets here is about 10^10, and times 1000 that is
                        // about 10^13, well inside the range of long.
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("removedTimeStamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        // cv is created only when some column of the row needs rewriting. Later
                        // checks reuse it so that all changed columns go out in one update.
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("appointedTimeStamp", reformat);
                    }

                    if((timestampC > 0) && (General.determineLongLength(timestampC) < 11)){
                        long reformat = timestampC*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("memberJoinTime", reformat);
                    }

                    // A null cv means no column in this row qualified, so no update is issued.
                    // Columns missing from cv keep their stored value.
                    if(cv != null){
                        // The update matches on the id parsed from this row, passed as a bound
                        // argument.
                        sqLiteDatabase.update("groupmember", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Same pass as above for the single timestamp column of groupmessagestatus: index 0 is id and
     * index 1 is timestamp.
     */
    private void groupMessageStatusTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "groupmessagestatus";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("groupmessagestatus", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * For encryptionkey, index 1 is timestamp and index 2 is pair_timestamp. Each column is tested
     * on its own, so a row can have one rewritten and the other kept.
     */
    private void encryptionKeyTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "timestamp, pair_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "encryptionkey";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("timestamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("pair_timestamp", reformat);
                    }
                    // Both columns, when both qualify, are written in one update for this id.
                    if(cv != null){
                        sqLiteDatabase.update("encryptionkey", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Single-column pass over mediafile.file_time, using the same digit test and id suffix.
     */
    private void mediaFileTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "file_time";
        String sql = "SELECT id, " + updateFields + " FROM " + "mediafile";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("file_time", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("mediafile", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Single-column pass over businessaccount.created_timestamp.
     */
    private void businessAccountTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "businessaccount";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("businessaccount", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Single-column pass over businessstaff.join_timestamp.
     */
    private void businessStaffTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "join_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "businessstaff";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("join_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("businessstaff", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * mute_validity is converted exactly like created_timestamp, so a mute_validity stored in
     * seconds also gains three digits and the id suffix. Index 1 is mute_validity and index 2 is
     * created_timestamp.
     */
    private void liveChatTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "mute_validity, created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechat";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("mute_validity", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("created_timestamp", reformat);
                    }
                    if(cv != null){
                        sqLiteDatabase.update("livechat", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * For livechatuser, index 1 is created_timestamp and index 2 is updated_timestamp. A row where
     * only updated_timestamp is short gets an update holding that column alone.
     */
    private void liveChatUserTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp, updated_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechatuser";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("updated_timestamp", reformat);
                    }
                    if(cv != null){
                        sqLiteDatabase.update("livechatuser", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Single-column pass over livechattopic.created_timestamp.
     */
    private void liveChatTopicTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechattopic";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("livechattopic", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

}
