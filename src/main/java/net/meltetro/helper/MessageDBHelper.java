/*
 * Reads and writes rows of the "chat" table, using the shared database handle from
 * DatabaseManager's singleton. Each public method opens that handle, runs one statement and calls
 * closeDatabase before it returns. queryChatTable builds a SELECT from caller-supplied column
 * names and clause text, then maps each row onto a Chat by switching on those same names.
 * insertChat does the reverse, flattening a Chat into ContentValues with booleans stored as 1 or
 * 0. Two gallery queries return non-deleted image and video rows as GalleryImage items. Exceptions
 * are printed and the method returns its starting value (an empty list or 0) instead of throwing.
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

import net.meltetro.model.Chat;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

/**
 * Extends DatabaseHelper, but every method below takes its SQLiteDatabase from
 * DatabaseManager.getInstance() and not from this instance.
 */
public class MessageDBHelper extends DatabaseHelper {

    private final static String TAG = "MessageDBHelper";

    public MessageDBHelper(Context context) {

        super(context);
    }

    /**
     * Delegates with selectionArgs set to null, so nothing is bound to placeholders; filter values
     * have to be written into the selection text itself.
     */
    public ArrayList<Chat> queryChatTable(ArrayList<String> col, String selection, String groupBy, String orderBy, String limit) {

        return queryChatTable(col, selection, groupBy, orderBy, limit, null);
    }

    /**
     * selectionArgs are bound in order to the ? placeholders of the whole built statement. Only
     * the Chat fields named in col are filled. If col is empty, queryBuilder throws while reading
     * the last element, and the catch below turns that into an empty result.
     */
    public ArrayList<Chat> queryChatTable(ArrayList<String> col, String selection, String groupBy, String orderBy, String limit, String[] selectionArgs)
    {
        String queryStatement ="";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        // Starts as an empty list, so any failure before the mapping finishes returns an empty
        // list, never null.
        ArrayList<Chat> result = new ArrayList<>();
        try {
            queryStatement = queryBuilder(col, selection, groupBy, orderBy, limit);
            cursor = db.rawQuery(queryStatement, selectionArgs);
            // The same col list that built the SELECT drives the mapping, so each requested column
            // name must match both a result column and a case in the switch.
            result = storeResultAsChatObject(col, cursor);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The cursor may still be null here if building the statement or rawQuery threw, hence
            // the null check before closing.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Runs after the try/catch, so the open at the top of the method is balanced on both the
        // success and the failure path.
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Joins the column names with ", ", then adds WHERE, GROUP BY, ORDER BY and LIMIT in that SQL
     * order. Each clause is added only when its text is non-null and non-empty, and the text is
     * concatenated verbatim. Example: col [msg_id, msg_content], selection "msg_chatroom_id = ?",
     * orderBy "msg_timestamp DESC", limit "20" gives "SELECT msg_id, msg_content FROM chat WHERE
     * msg_chatroom_id = ? ORDER BY msg_timestamp DESC LIMIT 20".
     */
    private String queryBuilder(List<String> col, String selection, String groupBy, String orderBy, String limit) {

        StringBuilder queryStatement = new StringBuilder();
        queryStatement.append("SELECT ");
        // The loop stops one short of the end so that the last name, added on the next line, gets
        // no trailing comma; with a single column the loop body never runs.
        for(int i = 0; i < col.size()-1; i++) {
            queryStatement.append(col.get(i));
            queryStatement.append(", ");
        }
        queryStatement.append(col.get(col.size() - 1));
        queryStatement.append(" FROM chat");
        if(selection != null && !selection.isEmpty()) {
            queryStatement.append(" WHERE ");
            queryStatement.append(selection);
        }
        if(groupBy != null && !groupBy.isEmpty()) {
            queryStatement.append(" GROUP BY ");
            queryStatement.append(groupBy);
        }
        if(orderBy != null && !orderBy.isEmpty()) {
            queryStatement.append(" ORDER BY ");
            queryStatement.append(orderBy);
        }
        if(limit != null && !limit.isEmpty()) {
            queryStatement.append(" LIMIT ");
            queryStatement.append(limit);
        }
        // Placeholders appear in the log as ?, because the arguments are bound later by rawQuery.
        Log.i(TAG, "SELECT query: " + queryStatement.toString());
        return queryStatement.toString();
    }

    /**
     * A fresh cursor sits before the first row, so moveToNext visits every row once and builds one
     * Chat per row. For each requested name, the switch reads that column by name and calls the
     * matching setter. A name with no case, such as an expression or alias, is skipped without
     * error. Any exception not caught inside a case escapes to queryChatTable, where the whole
     * result is discarded.
     */
    private ArrayList<Chat> storeResultAsChatObject(ArrayList<String> dbCol, Cursor cursor) {
        ArrayList<Chat> chatData = new ArrayList<>();

//        Allocate data to Chat object
        while (cursor.moveToNext())
        {
            // A new Chat per row; fields for columns not requested keep whatever the Chat
            // constructor leaves in them.
            Chat data = new Chat();
            for(String col : dbCol) {
                switch(col){
                    case "id":
                        // "id" is the table's row id and goes to setRowID, separate from msg_id,
                        // which goes to setID.
                        data.setRowID(cursor.getLong(cursor.getColumnIndex(col)));
                        break;
                    case "msg_tag_id":
                        data.settagID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_chatroom_id":
                        data.setChatroomID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_chatroom_type":
                        data.setChatroomType(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_chatroom_belong_id":
                        data.setChatroomBelongID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_id":
                        data.setID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_content":
                        data.setContent(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_sender_id":
                        data.setSenderID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_sender_name":
                        // This read is wrapped so a failure only blanks the sender name instead of
                        // escaping and emptying the entire query result; the other try-wrapped
                        // cases below follow the same rule with their own fallback.
                        try {
                            data.setSenderName(cursor.getString(cursor.getColumnIndex(col)));
                        } catch (Exception e) {
                            data.setSenderName("");
                        }
                        break;
                    case "msg_timestamp":
                        // The timestamp is read as text and parsed with Long.parseLong. A NULL or
                        // non-numeric value throws, nothing here catches it, and queryChatTable
                        // then returns an empty list.
                        data.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex(col))));
                        break;
                    case "msg_reply_id":
                        data.setOriginalMsgID(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_reply_content":
                        data.setOriginalMsgContent(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_reply_type":
                        // msg_reply_type feeds setMsgType, msg_reply_media feeds setMedia and
                        // msg_reply_from feeds setMsgFrom, mirroring which getters insertChat
                        // writes into these columns.
                        data.setMsgType(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_reply_media":
                        data.setMedia(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_reply_from":
                        data.setMsgFrom(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_starred":
                        try {
                            // Only a stored 1 counts as starred; any other value, or a failed
                            // read, gives false.
                            data.setStarred(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        } catch (Exception e) {
                            data.setStarred(false);
                        }
                        break;
                    case "msg_delivered":
                        data.setDelivered(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_delivered_time":
                        data.setDeliveredTime(cursor.getLong(cursor.getColumnIndex(col)));
                        break;
                    case "msg_storage_size":
                        data.setStorageSize(cursor.getLong(cursor.getColumnIndex(col)));
                        break;
                    case "msg_unread":
                        data.setUnread(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_sent":
                        data.setSent(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_shown":
                        data.setShown(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_app_launched":
                        data.setAppLaunched(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_deleted":
                        data.setDeleted(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_deleted_pending":
                        // Unlike the other cases this uses getColumnIndexOrThrow, so a cursor
                        // without this column throws IllegalArgumentException. That exception ends
                        // the whole query in queryChatTable's catch.
                        data.setDeletedPending(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndexOrThrow(col))));
                        break;
                    case "msg_receipient_count":
                        data.setReceipientCount(cursor.getInt(cursor.getColumnIndex(col)));
                        break;
                    case "msg_content_type":
                        data.setContentType(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_affected_jid":
                        data.setAffectedJid(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_account_id":
                        data.setAccountId(cursor.getLong(cursor.getColumnIndex(col)));
                        break;
                    case "msg_outgoing_flag":
                        // Same rule as determineTheBooleanValue, written inline: exactly 1 is
                        // true, anything else is false.
                        if(cursor.getInt(cursor.getColumnIndex(col)) == 1)
                            data.setOutGoingFlag(true);
                        else
                            data.setOutGoingFlag(false);
                        break;
                    case "msg_decoded":
                        try {
                            data.setDecoded(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        } catch (Exception e) {
                            data.setDecoded(false);
                        }
                        break;
                    case "msg_url":
                        try {
                            data.setMsgUrl(cursor.getString(cursor.getColumnIndex(col)));
                        } catch (Exception e) {
                            data.setMsgUrl("");
                        }
                        break;
                    case "media_row_id":
                        try {
                            data.setMediaRowId(cursor.getString(cursor.getColumnIndex(col)));
                        } catch (Exception e) {
                            data.setMediaRowId("");
                        }
                        break;
                    case "msg_mention_flag":
                        data.setMention(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(col))));
                        break;
                    case "msg_mention_xml":
                        data.setMentionInXML(cursor.getString(cursor.getColumnIndex(col)));
                        break;
                    case "msg_reply_mention_xml":
                        try {
                            data.setReplyMentionInXML(cursor.getString(cursor.getColumnIndex(col)));
                        } catch (Exception e) {
                            data.setReplyMentionInXML("");
                        }
                        break;
                    case "wallet_record":
                        try {
                            data.setWalletRecord(cursor.getString(cursor.getColumnIndex(col)));
                        } catch (Exception e) {
                            data.setWalletRecord("");
                        }
                        break;
                    case "chat_marketplace_detail":
                        try {
                            data.setMarketplaceDetail(cursor.getString(cursor.getColumnIndex(col)));
                        }catch (Exception e){
                            data.setMarketplaceDetail("");
                        }
                        break;
                }
            }
            chatData.add(data);
        }
        return chatData;
    }

    /**
     * Decodes the 1/0 flags that insertChat writes. Exactly 1 gives true; 0, 2 or -1 all give
     * false.
     */
    private Boolean determineTheBooleanValue(int i) {

        if(i == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * whereArgs fill the ? placeholders in whereClause. Per SQLiteDatabase.delete, a null
     * whereClause removes every row. The count of deleted rows is discarded.
     */
    public void deleteExistingChat( String whereClause, String whereArgs[]) {

        Log.i(TAG, "Deleting Data In Chatroom Table In MessageDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.delete("chat", whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Only the columns present in updateValue change on rows matching whereClause. The
     * affected-row count is discarded, and failures are only printed.
     */
    public void updateExistingChat(ContentValues updateValue, String whereClause, String whereArgs[]) {

        Log.i(TAG, "Updating Data In Chat Table In MessageDBHelper");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update("chat", updateValue, whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * DatabaseUtils.queryNumEntries returns a long, which is narrowed to int. A null selection
     * counts all rows. A failure also returns 0, which looks the same to a caller as an empty
     * table.
     */
    public int countExistingChat(String selection, String[] whereArgs) {

        Log.i(TAG, "Getting Row Count In Chat Table In MessageDBHelper");
        int numOfRow = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            numOfRow =  (int) DatabaseUtils.queryNumEntries(db, "chat", selection, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return numOfRow;
    }

    /**
     * Flattens a Chat into one row. Booleans become 1 or 0, matching determineTheBooleanValue on
     * read. Other strings and numbers are copied from the getters as they are, with a null string
     * stored as SQL NULL.
     */
    public long insertChat(Chat chat) {

        Log.i(TAG, "Adding Chat: Start!");
        // Stays 0 if an exception is thrown before insert runs; SQLiteDatabase.insert itself
        // returns -1 when SQLite rejects the row.
        long newRowId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();

            // When the chatroom id is null, the column is left out entirely rather than set to
            // NULL, so the table supplies its own value.
            if(chat.getChatroomID() != null) {
                values.put("msg_chatroom_id", chat.getChatroomID());
            }
            // Tag id, and further down media, are stored as "" rather than NULL when the Chat has
            // none.
            if(chat.getTagID() != null) {
                values.put("msg_tag_id", chat.getTagID());
            } else {
                values.put("msg_tag_id", "");
            }
            values.put("msg_chatroom_belong_id", chat.getChatroomBelongID());
            values.put("msg_chatroom_type", chat.getChatroomType());
            values.put("msg_content", chat.getContent());
            values.put("msg_sender_id", chat.getSenderID());
            // The timestamp is stored as a number here, and queryChatTable reads it back with
            // getString and Long.parseLong.
            values.put("msg_timestamp", chat.getTimestamp());
            if(chat.isUnread())
                values.put("msg_unread", 1);
            else
                values.put("msg_unread", 0);
            if(chat.isSent())
                values.put("msg_sent", 1);
            else
                values.put("msg_sent", 0);
            values.put("msg_id", chat.getID());
            if(chat.isAppLaunched())
                values.put("msg_app_launched", 1);
            else
                values.put("msg_app_launched", 0);
            if(chat.isShown())
                values.put("msg_shown", 1);
            else
                values.put("msg_shown", 0);
            values.put("msg_storage_size", chat.getStorageSize());
            values.put("msg_reply_id", chat.getOriginalMsgID());
            values.put("msg_reply_content", chat.getOriginalMsgContent());
            values.put("msg_reply_type", chat.getMsgType());
            if(chat.getMedia() != null) {
                values.put("msg_reply_media", chat.getMedia());
            } else {
                values.put("msg_reply_media", "");
            }
            values.put("msg_reply_from", chat.getMsgFrom());
            if(chat.isDeleted())
                values.put("msg_deleted", 1);
            else
                values.put("msg_deleted", 0);
            if(chat.isDeletedPending())
                values.put("msg_deleted_pending", 1);
            else
                values.put("msg_deleted_pending", 0);
            if(chat.isDelivered())
                values.put("msg_delivered", 1);
            else
                values.put("msg_delivered", 0);
            values.put("msg_delivered_time", chat.getDeliveredTime());
            values.put("msg_receipient_count", chat.getReceipientCount());
            values.put("msg_content_type", chat.getContentType());
            values.put("msg_affected_jid", chat.getAffectedJid());
            values.put("media_row_id", chat.getMediaRowId());
            // msg_starred, msg_sender_name, msg_decoded and msg_url are read by the mapper but get
            // no value from this method.
            values.put("msg_account_id", chat.getAccountId());


            if(chat.isOutGoingFlag())
                values.put("msg_outgoing_flag", 1);
            else
                values.put("msg_outgoing_flag", 0);

            if(chat.isMention())
                values.put("msg_mention_flag", 1);
            else
                values.put("msg_mention_flag", 0);

            values.put("msg_mention_xml", chat.getMentionInXML());
            values.put("msg_reply_mention_xml", chat.getReplyMentionInXML());
            values.put("wallet_record", chat.getWalletRecord());
            values.put("chat_marketplace_detail", chat.getMarketplaceDetail());

            // INSERT ROW IN CHAT TABLE

            newRowId = db.insert("chat", null, values);
            Log.i(TAG, "Adding Chat: Success!");

        } catch (Exception e) {
            // The logged failure covers exceptions thrown while building the values; a -1 from
            // insert still reaches the success log above.
            Log.i(TAG, "Adding Chat: Failed!");
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();

        return newRowId;
    }

    // All non-deleted images and videos of a chatroom, oldest first
    public ArrayList<GalleryImage> queryAllMediaInChatroom(String chatroomID) {

        // The list is created before the query, so a failure returns whatever rows were added
        // before the exception.
        ArrayList<GalleryImage> data = new ArrayList<GalleryImage>();
        String queryStatement="";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {

            // Both delete flags must be 0, matching insertChat's 1/0 encoding. Only rows whose
            // content type is image or video are returned, oldest first.
            queryStatement ="SELECT msg_id, msg_content_type, msg_content, msg_timestamp, msg_mention_xml" +
                            " FROM chat WHERE " +
                            "msg_chatroom_id = ? AND " +
                            "msg_deleted = ? AND " +
                            "msg_deleted_pending = ? AND " +
                            "msg_content_type IN ('image', 'video')" +
                            " ORDER BY msg_timestamp ASC";

            // The argument order must follow the placeholders: chatroom id, then msg_deleted, then
            // msg_deleted_pending.
            String whereArgs[] = {chatroomID, "0", "0"};
            cursor = db.rawQuery(queryStatement, whereArgs);

            // Columns are read by position 0 to 4, in the order of the SELECT list, so reordering
            // that list means changing these indices.
            while (cursor.moveToNext()) {

                GalleryImage imageItem = new GalleryImage();
                // Prevent msg_id return null value
                if (cursor.isNull(0) == false && !cursor.getString(0).equals("")) {
                    String messageID = cursor.getString(0);
                    imageItem.setMessageId(messageID);
                }
                // Prevent msg_Content_type return null value
                if(cursor.isNull(1) == false && !cursor.getString(1).equals("")) {
                    String type = cursor.getString(1);
                    imageItem.setType(type);
                }
                // Prevent msg_Content return null value
                if(cursor.isNull(2) == false && !cursor.getString(2).equals("")) {
                    String imgCaption = cursor.getString(2);
                    imageItem.setImgCaption(imgCaption);
                }
                // Prevent msg_Timestamp return null value
                if(cursor.isNull(3) == false && cursor.getLong(3) != 0) {
                    long timestamp = cursor.getLong(3);
                    imageItem.setTimestamp(timestamp);
                }
                // Prevent msg_Mention_XML return null value
                if(cursor.isNull(4) == false && !(cursor.getString(4).isEmpty())) {
                    String mentionXML = cursor.getString(4);
                    imageItem.setMentionInXML(mentionXML);
                }

                // Every matching row is added, even if all of its checks failed and the item is
                // empty.
                data.add(imageItem);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the shared handle after the try/catch, on both the success and the failure path.
        DatabaseManager.getInstance().closeDatabase();
        return data;
    }

    // The given message if it is a non-deleted image or video
    public ArrayList<GalleryImage> querySelectedMedia(String msgID) {

        // Same filters as queryAllMediaInChatroom, but keyed by msg_id and reading at most one
        // row. The list therefore holds 0 or 1 items; if several rows share the id, the oldest by
        // timestamp is taken.
        ArrayList<GalleryImage> data = new ArrayList<GalleryImage>();
        String queryStatement="";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {

            queryStatement ="SELECT msg_id, msg_content_type, msg_content, msg_timestamp, msg_mention_xml" +
                    " FROM chat WHERE " +
                    "msg_id = ? AND " +
                    "msg_deleted = ? AND " +
                    "msg_deleted_pending = ? AND " +
                    "msg_content_type IN ('image', 'video')" +
                    " ORDER BY msg_timestamp ASC";

            // Arguments follow the placeholder order: msg_id, then msg_deleted, then
            // msg_deleted_pending.
            String whereArgs[] = {msgID, "0", "0"};
            cursor = db.rawQuery(queryStatement, whereArgs);

            // A single if rather than a loop, so any further matching rows are ignored.
            if (cursor.moveToNext()) {

                GalleryImage imageItem = new GalleryImage();
                // Prevent msg_id return null value
                if (cursor.isNull(0) == false && !cursor.getString(0).equals("")) {
                    String messageID = cursor.getString(0);
                    imageItem.setMessageId(messageID);
                }
                // Prevent msg_Content_type return null value
                if(cursor.isNull(1) == false && !cursor.getString(1).equals("")) {
                    String type = cursor.getString(1);
                    imageItem.setType(type);
                }
                // Prevent msg_Content return null value
                if(cursor.isNull(2) == false && !cursor.getString(2).equals("")) {
                    String imgCaption = cursor.getString(2);
                    imageItem.setImgCaption(imgCaption);
                }
                // Prevent msg_Timestamp return null value
                if(cursor.isNull(3) == false && cursor.getLong(3) != 0) {
                    long timestamp = cursor.getLong(3);
                    imageItem.setTimestamp(timestamp);
                }
                // Prevent msg_Mention_XML return null value
                if(cursor.isNull(4) == false && !(cursor.getString(4).isEmpty())) {
                    String mentionXML = cursor.getString(4);
                    imageItem.setMentionInXML(mentionXML);
                }

                data.add(imageItem);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return data;
    }

}
