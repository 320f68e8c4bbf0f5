/*
 * Stores Tag objects as rows of the SQLite table "tag", reads them back, and updates, deletes and
 * counts those rows. Each public method opens the database through the DatabaseManager singleton,
 * does one operation inside a try, then calls closeDatabase. Because any Exception is caught
 * before that close, each open is matched by one close. Reads build raw SQL in queryBuilder from
 * caller-supplied columns and clauses, then storeResultAsTagObject copies only the requested
 * columns into new Tag objects. Flags are written as 1 or 0 and read back through
 * determineTheBooleanValue.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.meltetro.model.Tag;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.MyXMPP;

public class TagDBHelper extends DatabaseHelper {
    /**
     * Log tag taken from the runtime class name. In insertNewTag the parameter is also named tag
     * and hides this field, which is why that method writes this.tag.
     */
    private String tag = getClass().getSimpleName();

    public TagDBHelper(Context context) {
        super(context);
    }

    /**
     * Writes one row with CONFLICT_REPLACE: a row that collides on one of the table's unique
     * constraints is deleted and the new one inserted in its place. Any column not put here
     * therefore takes its default in the new row rather than keeping the old value. A failure is
     * printed and swallowed, so the caller gets no sign that nothing was written.
     */
    public void insertNewTag(Tag tag) {
        Log.i(this.tag, "Adding Tag In TagDBHelper");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("tag_id", tag.getTagID());
            values.put("tag_name", tag.getTagName());
            // A null image path leaves tag_image out of the values, so the column gets its default
            // rather than an explicit NULL. After a replace, the previous image value is gone as
            // well.
            if (tag.getTagImageInPath() != null) {
                values.put("tag_image", tag.getTagImageInPath());
            }
            values.put("business_uuid", tag.getTagBusinessUuid());
            values.put("tag_default_color", tag.getTagDefaultColor());
            values.put("tag_unread", tag.getTagUnread());
            values.put("tag_last_msg", tag.getTagLastMsg());
            values.put("tag_last_msg_sender_id", tag.getTagLastMsgSenderId());
            values.put("tag_last_msg_sender_name", tag.getTagLastMsgSenderName());
            values.put("tag_last_msg_timestamp", tag.getTagLastMsgTimestamp());
            values.put("tag_mute_validity", tag.getTagMuteValidity());
            values.put("tag_ringtone", tag.getTagRingtone());
            // tag_pinned is put as the text "1" or "0" while the flags below are put as integers.
            // storeResultAsTagObject reads it with getInt, which SQLite converts from text, so
            // both forms read back as 1 or 0.
            if (tag.getTagPinned()) {
                values.put("tag_pinned", "1");
            } else {
                values.put("tag_pinned", "0");
            }
            values.put("tag_pinned_timestamp", tag.getTagPinnedTimestamp());
            values.put("tag_show_notification", tag.getTagShowNotification());
            values.put("tag_receive_indicator", tag.getReceivedIndicator());
            // Read status and the four last-message flags are stored as 1 for true and 0 for
            // false, the encoding determineTheBooleanValue expects when reading them.
            if(tag.isReadStatus()) {
                values.put("tag_read_status", 1);
            } else {
                values.put("tag_read_status", 0);
            }
            values.put("attended_staff_jid", tag.getAttendedStaffJid());
            values.put("attended_employee_jid", tag.getAttendedEmployeeJid());
            values.put("tag_last_msg_content_type", tag.getTagLastMsgContentType());
            if(tag.isLastMessageDeleted()){
                values.put("tag_is_last_msg_deleted",1);
            } else {
                values.put("tag_is_last_msg_deleted",0);
            }
            if(tag.isLastMessagePending()){
                values.put("tag_is_pending",1);
            } else {
                values.put("tag_is_pending",0);
            }
            if(tag.isLastMessageSent()){
                values.put("tag_is_sent",1);
            } else {
                values.put("tag_is_sent",0);
            }
            if(tag.isLastMessageDelivered()){
                values.put("tag_is_delivered",1);
            } else {
                values.put("tag_is_delivered",0);
            }
            values.put("tag_belong_id",tag.getTagBelongId());

            db.insertWithOnConflict("tag", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on both success and failure, keeping DatabaseManager's open and close calls
        // balanced.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns one Tag per matching row, with only the fields named in columnNames set. An empty
     * list comes back both when no row matches and when the query fails. For example, columns
     * [tag_id, tag_name], whereCondition "business_uuid = ?" and orderByColumn "tag_pinned DESC"
     * give SELECT tag_id, tag_name FROM tag WHERE business_uuid = ? ORDER BY tag_pinned DESC.
     */
    public ArrayList<Tag> selectTag(ArrayList<String> columnNames, String whereCondition, String groupByColumn, String orderByColumn, String limitRow, String[] whereConditionValue) {
        Log.i(tag, "Selecting Tag Data In TagDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Tag> tagList = new ArrayList<>();

        try {
            String query = queryBuilder(columnNames, whereCondition, groupByColumn, orderByColumn, limitRow);
            // whereConditionValue binds in order to the ? placeholders in whereCondition and may
            // be null when there are none. The other clauses get no bind arguments, so any values
            // in them must be written literally.
            Cursor cursor = db.rawQuery(query, whereConditionValue);
            // The inner finally closes the cursor even when mapping throws, before the outer catch
            // handles the error.
            try {
                tagList = storeResultAsTagObject(columnNames, cursor);
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            // Besides printing the stack trace, the error text is sent through the MyXMPP
            // singleton, but only when an instance exists.
            if (MyXMPP.instance != null) {
                MyXMPP.instance.send_notification(ex.toString());
            }
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
        return tagList;
    }

    /**
     * Joins columnNames with ", " and appends each optional clause only when it is non-null and
     * non-empty, in the order SQL requires: WHERE, GROUP BY, ORDER BY, LIMIT. columnNames needs at
     * least one entry. With an empty list, get(-1) throws IndexOutOfBoundsException, which
     * selectTag catches and turns into an empty result.
     */
    private String queryBuilder(ArrayList<String> columnNames, String whereCondition, String groupByColumn, String orderByColumn, String limitRow) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");

        int i;
        // The loop stops one short of the end so the last name is appended without a trailing
        // comma.
        for(i = 0; i < columnNames.size() - 1; ++i) {
            sb.append(columnNames.get(i) + ", ");
        }

        sb.append(columnNames.get(columnNames.size() - 1) + " FROM " + "tag");
        if (whereCondition != null && !whereCondition.isEmpty()) {
            sb.append(" WHERE " + whereCondition);
        }

        if (groupByColumn != null && !groupByColumn.isEmpty()) {
            sb.append(" GROUP BY " + groupByColumn);
        }

        if (orderByColumn != null && !orderByColumn.isEmpty()) {
            sb.append(" ORDER BY " + orderByColumn);
        }

        if (limitRow != null && !limitRow.isEmpty()) {
            sb.append(" LIMIT " + limitRow);
        }

        return sb.toString();
    }

    /**
     * Walks the rows from the first, building one Tag per row and setting a field only for each
     * column name it recognises. The default branch silently skips unknown names. Columns are
     * found by name through getColumnIndex, so each entry must match a result column name exactly,
     * including any alias. An empty cursor makes moveToFirst false and yields an empty list.
     */
    private ArrayList<Tag> storeResultAsTagObject(ArrayList<String> columnName, Cursor cursor) {
        ArrayList<Tag> tagList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Tag tag = new Tag();

                for (String s : columnName) {
                    switch(s) {
                        case "id":
                            tag.setRowID(cursor.getLong(cursor.getColumnIndex(s)));
                            break;
                        case "tag_id":
                            tag.setTagID(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_name":
                            // A NULL name or image path is skipped, so the Tag keeps the value it
                            // had after construction.
                            if (cursor.getString(cursor.getColumnIndex(s)) != null) {
                                tag.setTagName(cursor.getString(cursor.getColumnIndex(s)));
                            }
                            break;
                        case "tag_image":
                            if (cursor.getString(cursor.getColumnIndex(s)) != null) {
                                tag.setTagImageInPath(cursor.getString(cursor.getColumnIndex(s)));
                            }
                            break;
                        case "business_uuid":
                            tag.setTagBusinessUuid(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_default_color":
                            tag.setTagDefaultColor(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_unread":
                            tag.setTagUnread(cursor.getInt(cursor.getColumnIndex(s)));
                            break;
                        case "tag_mute_validity":
                            tag.setTagMuteValidity(cursor.getLong(cursor.getColumnIndex(s)));
                            break;
                        case "tag_read_status":
                            tag.setReadStatus(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_last_msg":
                            tag.setTagLastMsg(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_last_msg_sender_id":
                            tag.setTagLastMsgSenderId(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_last_msg_sender_name":
                            tag.setTagLastMsgSenderName(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_last_msg_timestamp":
                            tag.setTagLastMsgTimestamp(cursor.getLong(cursor.getColumnIndex(s)));
                            break;
                        case "tag_pinned":
                            tag.setTagPinned(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_pinned_timestamp":
                            tag.setTagPinnedTimestamp(cursor.getLong(cursor.getColumnIndex(s)));
                            break;
                        case "tag_shown":
                            tag.setShown(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_show_notification":
                            tag.setTagShowNotification(cursor.getInt(cursor.getColumnIndex(s)));
                            break;
                        case "tag_receive_indicator":
                            tag.setReceivedIndicator(cursor.getInt(cursor.getColumnIndex(s)));
                            break;
                        case "tag_ringtone":
                            tag.setTagRingtone(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_last_msg_content_type":
                            tag.setTagLastMsgContentType(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "tag_is_sent":
                            tag.setLastMessageSent(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_is_pending":
                            tag.setLastMessagePending(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_is_delivered":
                            tag.setLastMessageDelivered(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_is_last_msg_deleted":
                            tag.setLastMessageDeleted(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(s))));
                            break;
                        case "tag_belong_id":
                            tag.setTagBelongId(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        case "attended_staff_jid":
                            tag.setAttendedStaffJid(cursor.getString(cursor.getColumnIndex(s)));
                            break;
                        default:
                            break;
                    }
                }

                // Every row adds a Tag, even when none of the requested names matched a case, in
                // which case that Tag holds only its constructor values.
                tagList.add(tag);
            } while(cursor.moveToNext());
        }

        return tagList;
    }

    /**
     * Applies cv to every row that whereCondition matches. A null whereCondition makes
     * SQLiteDatabase.update change every row in the table. The count of changed rows returned by
     * update is discarded, so callers cannot tell whether anything matched.
     */
    public void updateExistingTag(ContentValues cv, String whereCondition, String[] whereConditionValue) {
        Log.i(tag, "Updating Data In Tag Table In TagDBHelper");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.update("tag", cv, whereCondition, whereConditionValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A null whereCondition makes SQLiteDatabase.delete remove every row of tag. Failures are
     * printed and swallowed.
     */
    public void deleteExistingTag(String whereCondition, String[] whereConditionValue) {
        Log.i(tag, "Deleting Data In Tag Table In TagDBHelper");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.delete("tag", whereCondition, whereConditionValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * DatabaseUtils.queryNumEntries runs a COUNT over rows matching the condition and returns a
     * long, which is narrowed to int here. On failure the method returns 0, the same result as no
     * matches.
     */
    public int countExistingTag(String whereCondition, String[] whereConditionValue) {
        Log.i(tag, "Getting Row Count In Tag Table In TagDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int numberOfEntries = 0;
        try {
            numberOfEntries = (int) DatabaseUtils.queryNumEntries(db, "tag", whereCondition, whereConditionValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return numberOfEntries;
    }

    /**
     * Only exactly 1 maps to true. Every other value, such as 0, 2 or -1, maps to false.
     */
    private boolean determineTheBooleanValue(int readStatus){
        boolean status;
        if(readStatus == 1){
            status=true;
        }else{
            status=false;
        }
        return status;
    }
}
