package net.meltetro.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Contact;
import net.meltetro.model.Tag;

/**
 * Static helpers over the database shared through DatabaseManager. Most of them catch their own
 * exceptions, so callers get a default result (0, an empty list, or nothing written) instead of an
 * error.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	public static int dbCountRecords(String table_name, String where_clause) {
		return dbCountRecords(table_name, where_clause, null);
	}
	/**
	 * table_name and where_clause are pasted into the SQL text; only where_args are bound. For
	 * example, ("chat", "msg_unread=?", {"1"}) runs "SELECT COUNT(*) FROM chat WHERE
	 * msg_unread=?". A null or empty where_clause counts every row.
	 */
	public static int dbCountRecords(String table_name, String where_clause, String[] where_args)
	{
		Cursor q = null;
		int count = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			String query = "SELECT COUNT(*) FROM "+table_name;
			if(where_clause!=null && !where_clause.equals(""))
			{
				query+=" WHERE "+where_clause;
			}
			Log.d("DatabaseHelper", "count query = "+query);
			q = db.rawQuery(query, where_args);
			// COUNT(*) yields a single row. If no row comes back, or the query throws, the result
			// stays 0.
			if (q.getCount()>0)
			{
				q.moveToNext();
				count = q.getInt(0);
				q.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyXMPP.instance.send_notification(e.toString());
		}
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	public static ArrayList<ArrayList> freeStyleSelect(String mSql){
		return freeStyleSelect(mSql, null);
	}
	/**
	 * Each inner list is one row, in column order. Every value is read with getString, so numbers
	 * come back as text and NULL as null. Returns an empty list on error.
	 */
	public static ArrayList<ArrayList> freeStyleSelect(String mSql, String[] where_args)
	{
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<String> row = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			Cursor mCur  = db.rawQuery(mSql, where_args);
			try {
				while (mCur.moveToNext()) {
					row = new ArrayList<String>();
					for(int i=0; i<mCur.getColumnCount();i++) {
						row.add(mCur.getString(i));
					}
					result.add(row);
				}
			} finally {
				mCur.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("DatabaseHelper", "error: " + e.toString());
			if(MyXMPP.instance!=null)
			{
				MyXMPP.instance.send_notification(e.toString());
			}
		}
		return result;
	}
	/**
	 * Only the last row of the result is kept, as a one-element list. An empty result gives an
	 * empty list.
	 */
	public static ArrayList<ArrayList> freeStyleSelectLast(String mSql)
	{
		ArrayList<ArrayList> result = new ArrayList<ArrayList>();
		ArrayList<String> row = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			Log.i("DatabaseHelper", "Query = "+mSql);
			Cursor mCur  = db.rawQuery(mSql, null);
			if (mCur!=null)
			{
				mCur.moveToFirst();
			}
			if(mCur.moveToLast())
			{
				row = new ArrayList<String>();
				for(int i=0; i<mCur.getColumnCount();i++) {
					row.add(mCur.getString(i));
				}
				result.add(row);
			}
			mCur.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}
	public static void freeStyleQuery(String mSql)
	{
		try
		{
			Log.d("DatabaseHelper", "freeStyleQuery: query->"+mSql);
			freeStyleQuery(mSql, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * For statements that return no rows. A null arguments array runs execSQL without bind values.
	 */
	public static void freeStyleQuery(String mSql, String[] arguments)
	{
		try
		{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (arguments == null)
			{
				db.execSQL(mSql);
			}
			else
			{
				db.execSQL(mSql, arguments);
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks for any sqlite_master entry whose tbl_name matches exactly.
	 */
	public static boolean isTableExists(String table_name)
	{
		String sql = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
		Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sql, new String[]{String.valueOf(table_name)});
		if(cursor!=null)
		{
			if(cursor.getCount()>0)
			{
				cursor.close();
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}
	/**
	 * DELETE without WHERE empties the table but keeps its schema. The existence check means a
	 * missing table only logs and never throws.
	 */
	public static void truncateTable(String table_name)
	{
		Log.i("DatabaseHelper", "Clearing "+table_name);
		if(table_name!=null && table_name.length()!=0)
		{
			if(isTableExists(table_name))
			{
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				try
	            {
	                String sql = "DELETE FROM "+table_name;
	                db.execSQL(sql);
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	            DatabaseManager.getInstance().closeDatabase();
			}
			else
			{
				Log.e("DatabaseHelper", "Truncate table "+table_name+". Table does not exists.");
			}
		}
		else
		{
			Log.e("DatabaseHelper", "Truncate table no table name specified");
		}
	}
	/**
	 * CONFLICT_REPLACE deletes a conflicting row and inserts this one whole. Columns left out of
	 * cv take their defaults rather than keeping old values.
	 */
	public static void addChatroom(Chatroom chatroom)
	{
		Log.i("DatabaseHelper", "Adding Chatroom");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
        {
			ContentValues cv = new ContentValues();
			// A row ID of 0 leaves "id" out, so SQLite chooses it. A nonzero ID is written
			// explicitly.
			if(chatroom.getRowID()!=0)
			{
				cv.put("id", chatroom.getRowID());
			}
			cv.put("chatroom_id", chatroom.getID());
			cv.put("chatroom_name", chatroom.getName());
			if(chatroom.getImage()!=null)
			{
				cv.put("chatroom_image_path", chatroom.getImage());
			}
			cv.put("chatroom_belong_id", chatroom.getBelongID());
			cv.put("chatroom_unread", chatroom.getUnread());
			cv.put("chatroom_type", chatroom.getType());
			cv.put("chatroom_last_msg", chatroom.getLastMessage());
			cv.put("chatroom_last_msg_sender_id", chatroom.getLastMessageSenderID());
			cv.put("chatroom_last_msg_timestamp", chatroom.getLastMessageTimestamp());
			// Boolean fields are stored as 1 or 0.
			if(chatroom.isNotification())
			{
				cv.put("chatroom_notification", 1);
			}
			else
			{
				cv.put("chatroom_notification", 0);
			}
			cv.put("chatroom_ringtone", chatroom.getRingtone());
			cv.put("chatroom_business_uuid", chatroom.getUuid());
			if(chatroom.isPinned())
			{
				cv.put("chatroom_pin", 1);
			}
			else
			{
				cv.put("chatroom_pin", 0);
			}
			cv.put("chatroom_pin_timestamp", chatroom.getPinnedTimestamp());
			if(chatroom.isBlocked())
			{
				cv.put("chatroom_block", 1);
			}
			else
			{
				cv.put("chatroom_block", 0);
			}
			cv.put("chatroom_mute_validity", chatroom.getMuteTime());
			// Put as a Boolean; SQLite receives it as 1 or 0.
			cv.put("chatroom_show_notification", chatroom.isShowNotification());
			// getDepartmentName() must not be null. An empty name leaves the column out, so a
			// replaced row falls back to the column default.
			if(!chatroom.getDepartmentName().equals(""))
			{
				cv.put("chatroom_department_name", chatroom.getDepartmentName());
			}

			if(chatroom.isAppLaunched())
			{
				cv.put("chatroom_app_launched", 1);
			}
			else
			{
				cv.put("chatroom_app_launched", 0);
			}

			if(chatroom.isReadStatus())	cv.put("chatroom_read_status", 1);
			else
			{
				cv.put("chatroom_read_status", 0);
			}
			if(chatroom.isLastMessageDeleted())
			{
				cv.put("chatroom_last_msg_deleted", 1);
			}
			else
			{
				cv.put("chatroom_last_msg_deleted", 0);
			}
			if(chatroom.isLastMessagePending())
			{
				cv.put("chatroom_is_pending", 1);
			}
			else
			{
				cv.put("chatroom_is_pending", 0);
			}
			if(chatroom.isLastMessageSent())
			{
				cv.put("chatroom_is_sent", 1);
			}
			else
			{
				cv.put("chatroom_is_sent", 0);
			}
			if(chatroom.isLastMessageDelivered())
			{
				cv.put("chatroom_is_delivered", 1);
			}
			else
			{
				cv.put("chatroom_is_delivered", 0);
			}
			if(chatroom.getImagePath()!=null)
			{
				cv.put("chatroom_image_path", chatroom.getImagePath());
			}
			else
			{
				cv.put("chatroom_image_path", "");
			}

			cv.put("chatroom_last_msg_content_type", chatroom.getLastMessageContentType());
			cv.put("chatroom_last_msg_affected_jid", chatroom.getLastMessageAffectedJid());

			cv.put("chatroom_receive_indicator", chatroom.getReceivedIndicator());
			
			if(chatroom.isArchive())
			{
				cv.put("chatroom_archive", 1);
			}
			else
			{
				cv.put("chatroom_archive", 0);
			}

			if(chatroom.isMention()) cv.put("chatroom_last_msg_mention_flag", 1);
			else cv.put("chatroom_last_msg_mention_flag", 0);

			cv.put("chatroom_last_msg_mention_xml", chatroom.getMentionInXML());
			
			db.insertWithOnConflict("chatroom", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            MyXMPP.instance.send_notification(e.toString());
        }
        DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * Returns the row id from executeInsert, or 0 if anything threw. bindString rejects null, so
	 * every string getter used below must return non-null, or the whole insert is skipped.
	 */
	public static long addChat(Chat chat)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long insertChatRowid = 0;
		try
		{
			// The 32 column names and 32 placeholders pair by position. Adding a column means
			// adding a "?" here and a bind with the matching index below.
			String sql = "INSERT INTO chat ("+
					"msg_chatroom_id, "+
					"msg_tag_id, "+
					"msg_chatroom_belong_id, "+
					"msg_chatroom_type, "+
					"msg_content, "+
					"msg_sender_id, "+
					"msg_timestamp, "+
					"msg_unread, "+
					"msg_sent, "+
					"msg_id, "+
					"msg_app_launched, "+
					"msg_shown, "+
					"msg_storage_size, "+
					"msg_reply_id, "+
					"msg_reply_content, "+
					"msg_reply_type, "+
					"msg_reply_media, "+
					"msg_reply_from, "+
					"msg_deleted, "+
					"msg_deleted_pending, "+
					"msg_delivered, "+
					"msg_delivered_time, "+
					"msg_receipient_count, "+
					"msg_content_type, "+
					"msg_affected_jid, "+
					"media_row_id, "+
					"msg_account_id, "+
					"msg_outgoing_flag, "+
					"msg_mention_flag, "+
					"msg_mention_xml, "+
					"msg_reply_mention_xml, "+
					"wallet_record) "+
					"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement insertSQL = db.compileStatement(sql);
			insertSQL.bindString(1, chat.getChatroomID());
			insertSQL.bindString(2, chat.getTagID());
			insertSQL.bindString(3, chat.getChatroomBelongID());
			insertSQL.bindString(4, chat.getChatroomType());
			insertSQL.bindString(5, chat.getContent());
			insertSQL.bindString(6, chat.getSenderID());
			insertSQL.bindLong(7, chat.getTimestamp());
			// Flags are bound as 1 or 0 through bindDouble.
			insertSQL.bindDouble(8, chat.isUnread() ? 1 : 0);
			insertSQL.bindDouble(9, chat.isSent() ? 1 : 0);
			insertSQL.bindString(10, chat.getID());
			insertSQL.bindDouble(11, chat.isAppLaunched() ? 1 : 0);
			insertSQL.bindDouble(12, chat.isShown() ? 1 : 0);
			insertSQL.bindLong(13, chat.getStorageSize());
			insertSQL.bindString(14, chat.getOriginalMsgID());
			insertSQL.bindString(15, chat.getOriginalMsgContent());
			insertSQL.bindString(16, chat.getMsgType());
			insertSQL.bindString(17, chat.getMedia());
			insertSQL.bindString(18, chat.getMsgFrom());
			insertSQL.bindDouble(19, chat.isDeleted() ? 1 : 0);
			insertSQL.bindDouble(20, chat.isDeletedPending() ? 1 : 0);
			insertSQL.bindDouble(21, chat.isDelivered() ? 1 : 0);
			insertSQL.bindLong(22, chat.getDeliveredTime());
			insertSQL.bindDouble(23,chat.getReceipientCount());
			insertSQL.bindString(24,chat.getContentType());
			insertSQL.bindString(25,chat.getAffectedJid());
			insertSQL.bindString(26,chat.getMediaRowId());
			insertSQL.bindLong(27,chat.getAccountId());
			insertSQL.bindDouble(28,chat.isOutGoingFlag() ? 1 : 0);
			insertSQL.bindDouble(29,chat.isMention() ? 1 : 0);
			insertSQL.bindString(30,chat.getMentionInXML());
			insertSQL.bindString(31,chat.getReplyMentionInXML());
			insertSQL.bindString(32, chat.getWalletRecord());
			insertChatRowid = insertSQL.executeInsert();
			insertSQL.clearBindings();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			MyXMPP.instance.send_notification(e.toString());
		}
		DatabaseManager.getInstance().closeDatabase();
		return insertChatRowid;
	}
	/**
	 * Same replace rules as addChatroom. A rowID of 0 lets SQLite assign the id. Errors are only
	 * printed.
	 */
	public static void addTag(Tag tag)
	{
		Log.i("DatabaseHelper", "Adding Tag");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			if(tag.getRowID()!=0)
			{
				cv.put("id", tag.getRowID());
			}
			cv.put("tag_id", tag.getTagID());
			cv.put("tag_name", tag.getTagName());
			if(tag.getTagImageInPath()!=null)
			{
				cv.put("tag_image", tag.getTagImageInPath());
			}
			cv.put("business_uuid", tag.getTagBusinessUuid());
			cv.put("tag_default_color", tag.getTagDefaultColor());
			cv.put("tag_unread", tag.getTagUnread());
			cv.put("tag_last_msg", tag.getTagLastMsg());
			cv.put("tag_last_msg_sender_id", tag.getTagLastMsgSenderId());
			cv.put("tag_last_msg_sender_name", tag.getTagLastMsgSenderName());
			cv.put("tag_last_msg_timestamp", tag.getTagLastMsgTimestamp());
			cv.put("tag_mute_validity", tag.getTagMuteValidity());
			cv.put("tag_ringtone", tag.getTagRingtone());
			if(tag.getTagPinned())
			{
				// tag_pinned is written as the text "1" or "0", unlike the integer flags around
				// it. Readers comparing it should allow for that unless the column's affinity
				// converts it.
				cv.put("tag_pinned", "1");
			}
			else
			{
				cv.put("tag_pinned", "0");
			}
			cv.put("tag_pinned_timestamp", tag.getTagPinnedTimestamp());
			cv.put("tag_show_notification", tag.getTagShowNotification());
			if(tag.isShown())
			{
				cv.put("tag_shown", 1);
			}
			else
			{
				cv.put("tag_shown", 0);
			}
			if(tag.isReadStatus())	cv.put("tag_read_status", 1);
			else
			{
				cv.put("tag_read_status", 0);
			}
			cv.put("tag_receive_indicator", tag.getReceivedIndicator());
			cv.put("tag_live_chatroom_jid", tag.getLiveChatroomJid());
			cv.put("attended_staff_jid", tag.getAttendedStaffJid());
			cv.put("attended_employee_jid", tag.getAttendedEmployeeJid());
			cv.put("tag_last_msg_content_type", tag.getTagLastMsgContentType());
			if(tag.isLastMessagePending())
			{
				cv.put("tag_is_pending", 1);
			}
			else
			{
				cv.put("tag_is_pending", 0);
			}
			if(tag.isLastMessageDelivered())
			{
				cv.put("tag_is_delivered", 1);
			}
			else
			{
				cv.put("tag_is_delivered", 0);
			}
			if(tag.isLastMessageSent())
			{
				cv.put("tag_is_sent", 1);
			}
			else
			{
				cv.put("tag_is_sent", 0);
			}
			if(tag.isLastMessageDeleted())
			{
				cv.put("tag_is_last_msg_deleted", 1);
			}
			else
			{
				cv.put("tag_is_last_msg_deleted", 0);
			}
			cv.put("tag_belong_id", tag.getTagBelongId());
			db.insertWithOnConflict("tag", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * No id is supplied, so replacing an existing contact depends on a unique constraint in
	 * contactlist. Without one, every call adds a row. phone_number holds getUsername().
	 */
	public static void addContact(Contact contact)
	{
		Log.i("DatabaseHelper", "Adding Contact");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("name", contact.getName());
			cv.put("phone_number", contact.getUsername());
			cv.put("image", contact.getImage());
			if(contact.isRegistered())
			{
				cv.put("is_registered", 1);
			}
			else
			{
				cv.put("is_registered", 0);
			}
			db.insertWithOnConflict("contactlist", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
