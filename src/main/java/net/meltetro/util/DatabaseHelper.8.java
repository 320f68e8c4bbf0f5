package net.meltetro.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.meltetro.XunApplication;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Business;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.Group;
import net.meltetro.model.GroupMember;
import net.meltetro.model.GroupMessageDeliveryReceipt;
import net.meltetro.model.MediaFile;

public class DatabaseHelper extends SQLiteOpenHelper {

	XunApplication application;

	/**
	 * Errors are printed and swallowed, so a failed insert gives the caller no signal.
	 */
	public static void addBusiness(Business business) {
		Log.i("DatabaseHelper" , "Adding Business");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			// A row id of 0 means a new business, so id is left out and SQLite assigns one. A
			// non-zero id makes the replace overwrite that row.
			if (business.getRowID() != 0){
				cv.put("id", business.getRowID()); //rowid
			}

			cv.put("business_user_uuid", business.getUserUuid());						//1
			cv.put("business_user_belong_id", business.getUserBelongID());				//2
			cv.put("business_uuid", business.getUuid());								//3
			cv.put("business_name", business.getName());								//4
			if (business.getImage() != null){
				cv.put("business_image_path", business.getImage());						//5
			}
			cv.put("business_email", business.getEmail());								//6
			cv.put("business_website", business.getWebsite());							//7
			cv.put("business_phone_number", business.getPhoneNumber());				//8
			cv.put("business_contact_us_url", business.getContactUsUrl());				//9
			cv.put("business_address_1", business.getAddress1());						//10
			cv.put("business_address_2", business.getAddress2());						//11
			cv.put("business_city", business.getCity());								//12
			cv.put("business_state", business.getState());								//13
			cv.put("business_postal", business.getPostal());							//14
			cv.put("business_country", business.getCountry());							//15
			cv.put("business_info", business.getInfo());								//16
			// Booleans are stored as integer 1/0.
			if (business.isVerified()){
				cv.put("business_verified", 1);											//17
			} else {
				cv.put("business_verified", 0);											//17
			}
			cv.put("business_status", business.getStatus());					//18
			cv.put("business_company_size", business.getCompanySize());		//19
			// getCreatedDate() must not be null. If it is, the exception is caught, nothing is
			// inserted, and closeDatabase still runs.
			cv.put("business_created_date", business.getCreatedDate().getTime());	//20
			if (business.isFollowed()){
				cv.put("business_followed", 1);											//21
			} else {
				cv.put("business_followed", 0);											//21
			}
			if (business.isBlocked()){
				cv.put("business_block", 1);											//22
			} else {
				cv.put("business_block", 0);											//22
			}
			if (business.isPinned()){
				cv.put("business_pin", 1);											//23
			} else {
				cv.put("business_pin", 0);											//23
			}
			cv.put("business_pin_timestamp", business.getPinnedTimestamp());									//24
			cv.put("business_image_path", business.getImagePath());									//25

			// CONFLICT_REPLACE deletes a conflicting row and inserts a new one, so any column left
			// out of cv gets the column default, not the previous value.
			db.insertWithOnConflict("business", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	public static void addBlockedUser(BlockedUser blockedUser) {
		Log.i("DatabaseHelper" , "Adding Blocked User");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (blockedUser.getRowID() != 0){
				cv.put("id", blockedUser.getRowID()); //rowid
			}

			cv.put("blocked_number", blockedUser.getBlockedContactNumber());
			cv.put("blocked_date", blockedUser.getBlockedTimestamp());

			db.insertWithOnConflict("blockeduser", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	public static long addGroup(Group group)
	{
		Log.i("DatabaseHelper" , "Adding Group");

		// Stays 0 if an exception is thrown. insertWithOnConflict itself returns -1 on failure, so
		// callers can see either value.
		long rowid = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();
			if (group.getGroupRowId() != 0){
				cv.put("id", group.getGroupRowId());
			}
			cv.put("groupName", group.getGroupName());
			if (group.getGroupDescription() != null){
				cv.put("groupDescription", group.getGroupDescription());
			} else {
				cv.put("groupDescription", "");
			}
			if (group.getGroupCallbackURL() != null){
				cv.put("groupCallbackURL", group.getGroupCallbackURL());
			} else {
				cv.put("groupCallbackURL", "");
			}
			if (group.getGroupWelcomeMessage() != null){
				cv.put("groupWelcomeMessage", group.getGroupWelcomeMessage());
			} else {
				cv.put("groupWelcomeMessage", "");
			}
			cv.put("groupWelcomeMessageStatus", group.getGroupWelcomeMessageStatus());
			if (group.getGroupJid() != null){
				cv.put("groupJid", group.getGroupJid());
			} else {
				cv.put("groupJid", "");
			}
			cv.put("groupType", group.getGroupType());
			if (group.isGroupActive()){
				cv.put("groupActive", 1);
			} else {
				cv.put("groupActive", 0);
			}
			// The image is left out when null, so a replace resets groupImage to its default,
			// while the other text columns get "" instead of NULL.
			if (group.getGroupImagePath() != null){
				cv.put("groupImage", group.getGroupImagePath());
			}
			if (group.getGroupLink() != null){
				cv.put("groupLink", group.getGroupLink());
			} else {
				cv.put("groupLink", "");
			}
			if (group.getGroupCreatorJid() != null){
				cv.put("groupCreatorJid", group.getGroupCreatorJid());
			} else {
				cv.put("groupCreatorJid", "");
			}

			if (group.getCreatedTimeStamp() != 0){
				cv.put("createdTimeStamp", group.getCreatedTimeStamp());
			} else {
				cv.put("createdTimeStamp", 0);
			}

			cv.put("groupId", group.getGroupId());

			rowid = db.insertWithOnConflict("groupinfo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		} catch (Exception e){
			e.printStackTrace();
		}
		return rowid;
	}

	public static void addGroupMember(GroupMember groupMember)
	{
		Log.i("DatabaseHelper" , "Adding Group Member");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();
			if (groupMember.getGroupMemberRowId() != 0){
				cv.put("id", groupMember.getGroupMemberRowId());
			}
			if (groupMember.getGroupId() != null){
				cv.put("groupId", groupMember.getGroupId());
			} else {
				cv.put("groupId", "");
			}

			cv.put("memberType", groupMember.getMemberType());
			cv.put("memberJid", groupMember.getMemberJid());
			cv.put("memberActive", groupMember.isMemberActive());
			cv.put("memberName", groupMember.getMemberName());
			cv.put("memberJoinTime", groupMember.getMemberJoinTime());
			// With a null path, memberImage is not written and takes the column default after the
			// replace.
			if (groupMember.getMemberImagePath() != null){
				cv.put("memberImage", groupMember.getMemberImagePath());
			}
            if (groupMember.getGroupJid() != null){
				cv.put("groupJid", groupMember.getGroupJid());
			} else {
				cv.put("groupJid", "");
			}
			if (groupMember.getInviterJid() != null){
				cv.put("inviterJid", groupMember.getInviterJid());
			} else {
				cv.put("inviterJid", "");
			}
			if (groupMember.getAppointerJid() != null){
				cv.put("appointerJid", groupMember.getAppointerJid());
			} else {
				cv.put("appointerJid", "");
			}
			if (groupMember.getAppointedTimeStamp() != 0){
				cv.put("appointedTimeStamp", groupMember.getAppointedTimeStamp());
			} else {
				// A zero timestamp is stored as an empty string, not 0, so readers must handle
				// both forms in this column.
				cv.put("appointedTimeStamp", "");
			}
			if (groupMember.getRemoverJid() != null){
				cv.put("removerJid", groupMember.getRemoverJid());
			} else {
				cv.put("removerJid", "");
			}
			if (groupMember.getRemovedTimeStamp() != 0){
				cv.put("removedTimeStamp", groupMember.getRemovedTimeStamp());
			} else {
				// As with appointedTimeStamp, zero is stored as an empty string.
				cv.put("removedTimeStamp", "");
			}
			db.insertWithOnConflict("groupmember", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void updateGroupMember (GroupMember groupMember){
		Log.i("DatabaseHelper", "Updating Group Member");

		Log.i("DatabaseHelper", groupMember.getMemberJid());

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (groupMember.getMemberImagePath() != null){
				cv.put("memberImage", groupMember.getMemberImagePath());
			}

            // Matches every row with this memberJid, across all groups. If the image path is null,
            // cv is empty; Android's update rejects empty values with an exception, which the
            // catch swallows, so nothing changes.
            db.update("groupmember", cv, "memberJid=?", new String[]{groupMember.getMemberJid()});
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public String getGroupMember() {
		Log.i("DatabaseHelper", "Get Group Member");

		String username = application.getUsername() + "@prod.server.example";
		Log.i("DatabaseHelper", "username"+ username);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		StringBuilder sb = new StringBuilder();

		try {
			// Returns each distinct memberJid with an empty memberImage, one per line with the
			// platform line separator. It returns an empty string when none match or the query
			// fails.
			Cursor cursor = db.rawQuery("SELECT DISTINCT memberJid FROM groupmember WHERE " +
					" memberImage = '' ", null);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					sb.append(cursor.getString(0)).append(System.getProperty("line.separator"));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseManager.getInstance().closeDatabase();

		return sb.toString();
	}

	public String getGroupMemberWithinChatroom(String chatroomJid) {
		Log.i("DatabaseHelper", "Get Group Member Within Chatroom");

		String username = application.getUsername() + "@prod.server.example";
		Log.i("DatabaseHelper", "username" + username);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		StringBuilder sb = new StringBuilder();

		try {
			// Rows whose memberImage is NULL do not match = ''. A null chatroomJid becomes the
			// text "null" through String.valueOf, not SQL NULL.
			Cursor cursor = db.rawQuery("SELECT DISTINCT memberJid FROM groupmember WHERE " +
					" memberImage = '' AND groupJid = ?", new String[]{String.valueOf(chatroomJid)});

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					sb.append(cursor.getString(0)).append(System.getProperty("line.separator"));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseManager.getInstance().closeDatabase();

		return sb.toString();
	}
	
	public static void addGroupMessageDeliveryReceipt(GroupMessageDeliveryReceipt msgDeliveryReceipt)
	{
		Log.i("DatabaseHelper" , "Adding Group Message Delivery Receipt");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			cv.put("msg_id", msgDeliveryReceipt.getMsgId());
			cv.put("member_jid", msgDeliveryReceipt.getMemberJid());
			cv.put("timestamp", msgDeliveryReceipt.getTimestamp());
			cv.put("group_jid", msgDeliveryReceipt.getGroupJid());

			// No id is given, so an existing row is replaced only when a uniqueness constraint on
			// this table matches. Otherwise a new row is added.
			db.insertWithOnConflict("groupmessagestatus", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	public static long addMediaFile(MediaFile mediaFile){
		Log.i("DatabaseHelper" , "Adding Media File");

		// Stays -1 when an exception is thrown, the same value insertWithOnConflict returns on
		// failure.
		long rowid = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			// For media files, -1 means "no row yet", unlike the 0 used for businesses and groups,
			// so an id of 0 is written as an explicit key.
			if (mediaFile.getId() != -1){
				cv.put("id", mediaFile.getId());
			}
			cv.put("msg_id", mediaFile.getMsgID());
			cv.put("msg_belong_id", mediaFile.getMsgBelongID());
			cv.put("msg_chatroom_id", mediaFile.getMsgChatroomID());
			cv.put("file_path", mediaFile.getFilePath());
			cv.put("file_upload_size", mediaFile.getUploadFileSize());
			cv.put("file_s3_get_path", mediaFile.getFileS3GetPath());
			cv.put("file_s3_put_path", mediaFile.getFileS3PutPath());
			cv.put("file_upload_mime_type",mediaFile.getFileUploadMimeType());
			cv.put("file_upload_ext",mediaFile.getFileExt());
			if(mediaFile.isFileOutgoing()){
				// Stored as the text "1" or "0", unlike the integer 1/0 flags used in the other
				// tables.
				cv.put("file_outgoing","1");
			}else if(mediaFile.isFileOutgoing() == false){
				cv.put("file_outgoing","0");
			}
			cv.put("file_time", mediaFile.getFileTime());
			cv.put("file_name", mediaFile.getFileName());
			cv.put("file_indicator", mediaFile.getFileIndicator());
			cv.put("file_video_thumbnail",mediaFile.getFileVideoThumbnail());
			cv.put("aes_key",mediaFile.getAesKey());
			cv.put("file_size",mediaFile.getFileSize());

			rowid = db.insertWithOnConflict("mediafile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		return rowid;
	}

	public static void addChatroomPreference(ChatroomPreference preference) {
		Log.i("DatabaseHelper" , "Adding Chatroom Preference");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (preference.getRowId() != 0){
				cv.put("id", preference.getRowId()); //rowid
			}

			cv.put("chat_room_id", preference.getChat_room_id());
			cv.put("tag", preference.getTag());
			// getRingtone() must not be null, or the NullPointerException is caught and no row is
			// written. An empty ringtone and a zero mute_validity are left out, so after a replace
			// those columns fall back to their defaults.
			if(!preference.getRingtone().equals("")) {
				cv.put("ringtone", preference.getRingtone());
			}
			if(preference.getMute_validity() != 0) {
				cv.put("mute_validity",  preference.getMute_validity());
			}
			cv.put("show_notification", preference.getShow_notification());
			cv.put("modified_date",preference.getModified_date());

			db.insertWithOnConflict("chatroompreference", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	public static void addEncryptionKey(EncryptionKey key) {
		Log.i("DatabaseHelper" , "Adding Encryption Key");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			// As with media files, -1 marks a new key here, so a row id of 0 is stored explicitly.
			if (key.getRowId() != -1){
				cv.put("id", key.getRowId()); //rowid
			}

			cv.put("jid", key.getJid());
			cv.put("jid_type", key.getJidType());
			cv.put("public_key", key.getPublicKey());
			cv.put("private_key", key.getPrivateKey());
			cv.put("timestamp", key.getTimestamp());
			if(key.getActive()){
				cv.put("active", 1);
			}else{
				cv.put("active", 0);
			}
			if(key.getKeyPaired()){
				cv.put("is_key_pair", 1);
			}else{
				cv.put("is_key_pair", 0);
			}
			cv.put("pair_timestamp", key.getPairTimestamp());
			cv.put("rand_key", key.getRandKey());

			db.insertWithOnConflict("encryptionkey", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Despite the name, this does an insert with CONFLICT_REPLACE, so a matching row is deleted
	 * and rewritten whole. Columns not put here, such as business_phone_number,
	 * business_contact_us_url and business_block, are not carried over from the old row.
	 */
	public void updateBusiness(Business business){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (business.getRowID() != 0){
				cv.put("id", business.getRowID()); //rowid
			}

			cv.put("business_user_uuid", business.getUserUuid());
			cv.put("business_user_belong_id", business.getUserBelongID());
			cv.put("business_uuid", business.getUuid());
			cv.put("business_name", business.getName());
			if (business.getImage() != null){
				cv.put("business_image_path", business.getImage());
			}
			cv.put("business_email", business.getEmail());
			cv.put("business_website", business.getWebsite());
			cv.put("business_address_1", business.getAddress1());
			cv.put("business_address_2", business.getAddress2());
			cv.put("business_city", business.getCity());
			cv.put("business_state", business.getState());
			cv.put("business_postal", business.getPostal());
			cv.put("business_country", business.getCountry());
			cv.put("business_info", business.getInfo());
			if (business.isVerified()){
				cv.put("business_verified", 1);
			} else {
				cv.put("business_verified", 0);
			}
			cv.put("business_status", business.getStatus());
			cv.put("business_company_size", business.getCompanySize());
			cv.put("business_created_date", business.getCreatedDate().getTime());
			if (business.isFollowed()){
				cv.put("business_followed", 1);
			} else {
				cv.put("business_followed", 0);
			}
			if (business.isPinned()){
				cv.put("business_pin", 1);
			} else {
				cv.put("business_pin", 0);
			}
			cv.put("business_pin_timestamp", business.getPinnedTimestamp());

			db.insertWithOnConflict("business", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * The column name is joined into the where clause as text, and only the value is bound. There
	 * is no catch here, so database errors reach the caller.
	 */
	public static void updateExistingRowWithOneCondition(String tablename,
			ContentValues contentValues, String passedArgumentKey, String passedArgument) {
		
		Log.i("DatabaseHelper" , "Updating Data In " + tablename);
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		
		database.update(tablename, contentValues, passedArgumentKey + " = ?",
				new String[] { passedArgument });
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * The number of ? placeholders in conditionArguments must equal passedArgument.length.
	 */
	public static void updateExistingRowWithMultipleCondition(String tablename,
			ContentValues contentValues, String conditionArguments,
			String[] passedArgument) {
		
		Log.i("DatabaseHelper" , "Updating Data In " + tablename);
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		
		database.update(tablename, contentValues, conditionArguments, passedArgument);
		DatabaseManager.getInstance().closeDatabase();
	}

}
