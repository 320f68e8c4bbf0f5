/*
 * Reads and writes rows of the mediafile SQLite table through the shared DatabaseManager, calling
 * openDatabase at the start of each public method and closeDatabase before it returns. General
 * reads go through queryMediaFileTable, which builds SELECT text with queryBuilder and maps each
 * cursor row into a MediaFile by requested column name. Narrower lookups by msg_id return a single
 * field, sum file sizes or fill GalleryImage entries. All public methods except
 * calculateTotalFileSize catch exceptions, print the stack trace and return their default value,
 * such as an empty list, -1 or an empty string.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.meltetro.model.GalleryImage;
import net.meltetro.model.MediaFile;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

public class MediaDBHelper extends DatabaseHelper {
	
	private static final String TAG = "MediaDBHelper";
	
	public MediaDBHelper(Context context) {
		super(context);
	}
	
	/**
	 * Passes null selection arguments, so the where text must carry literal values and no ?
	 * placeholders.
	 */
	public ArrayList<MediaFile> queryMediaFileTable(ArrayList<String> columns, String where, String group, String order, String limit) {
		return queryMediaFileTable(columns, where, group, order, limit, null);
	}
	
	/**
	 * If rawQuery or the mapping throws, result keeps the empty list made above, and closeDatabase
	 * still runs because the exception is caught.
	 */
	public ArrayList<MediaFile> queryMediaFileTable(ArrayList<String> columns, String where, String group, String order, String limit, String[] wargs) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<MediaFile> result = new ArrayList<>();
		
		try {

			// For example, columns [id, file_path], where "msg_id = ?", order "file_time DESC" and
			// limit "10" give "SELECT id, file_path FROM mediafile WHERE msg_id = ? ORDER BY
			// file_time DESC LIMIT 10", with wargs bound to the placeholder.
			String query = queryBuilder(columns, where, group, order, limit);
			Cursor cursor = db.rawQuery(query, wargs);

			result = storeResultAsMediaFileObject(columns, cursor);

			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}
	
	/**
	 * The columns list must not be empty, because the get(size - 1) call then throws
	 * IndexOutOfBoundsException, which the caller catches before returning an empty list. Each
	 * clause is appended verbatim, so it must be valid SQL, and a null or empty value leaves that
	 * clause out.
	 */
	private String queryBuilder(List<String> columns, String where, String group, String order, String limit) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");

		// The loop stops one short so that the last column is appended after it without a trailing
		// comma.
		for (int i = 0; i < columns.size() - 1; i++) {
			query.append(columns.get(i));
			query.append(", ");
		}
		query.append(columns.get(columns.size() - 1));

		query.append(" FROM mediafile");

		if (where != null && !where.isEmpty()) {
			query.append(" WHERE ");
			query.append(where);
		}

		if (group != null && !group.isEmpty()) {
			query.append(" GROUP BY ");
			query.append(group);
		}

		if (order != null && !order.isEmpty()) {
			query.append(" ORDER BY ");
			query.append(order);
		}

		if (limit != null && !limit.isEmpty()) {
			query.append(" LIMIT ");
			query.append(limit);
		}

		Log.i(TAG, "SELECT query: " + query.toString());
		
		return query.toString();
	}
	
	/**
	 * Fields are read only for the names in columns. A MediaFile keeps its defaults for columns
	 * that were not requested, and names the switch does not know are ignored. Columns are looked
	 * up by name, so their order in the list does not affect the mapping.
	 */
	private ArrayList<MediaFile> storeResultAsMediaFileObject(ArrayList<String> columns, Cursor cur) {
		ArrayList<MediaFile> mediaFiles = new ArrayList<>();
		
		while (cur.moveToNext()) {
			MediaFile mediaFile = new MediaFile();
			
			for (String column : columns) {
                switch (column) {
                    case "id":
                        mediaFile.setId(cur.getLong(cur.getColumnIndex(column)));    
                        break;
                    case "msg_id":
                        mediaFile.setMsgID(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "msg_belong_id":
                        mediaFile.setMsgBelongID(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "msg_chatroom_id":
                        mediaFile.setMsgChatroomID(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_path":
                        mediaFile.setFilePath(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_s3_get_path":
                        mediaFile.setFileS3GetPath(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_s3_put_path":
                        mediaFile.setFileS3PutPath(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_upload_mime_type":
                        mediaFile.setFileUploadMimeType(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_upload_ext":
                        mediaFile.setFileExt(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_name":
                        mediaFile.setFileName(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_indicator":
                        mediaFile.setFileIndicator(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_video_thumbnail":
                        mediaFile.setFileVideoThumbnail(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_upload_size":
                        mediaFile.setUploadFileSize(cur.getLong(cur.getColumnIndex(column)));
                        break;
                    case "file_outgoing":
                        // The integer flag becomes a Boolean through determineTheBooleanValue, so
                        // only a stored 1 reads back as outgoing.
                        mediaFile.setFileOutgoing(determineTheBooleanValue(cur.getInt(cur.getColumnIndex(column))));
                        break;
                    case "file_time":
                        mediaFile.setFileTime(cur.getLong(cur.getColumnIndex(column)));
                        break;
                    case "aes_key":
                        mediaFile.setAesKey(cur.getString(cur.getColumnIndex(column)));
                        break;
                    case "file_size":
                        mediaFile.setFileSize(cur.getLong(cur.getColumnIndex(column)));
                        break;
                }
			}
			
			mediaFiles.add(mediaFile);
		}
		
		return mediaFiles;
	}
	
	/**
	 * Only exactly 1 gives true, so 0, 2 or -1 all give false.
	 */
	private Boolean determineTheBooleanValue(int value) {
		if (value == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the row id from insertWithOnConflict, or -1 if an exception was thrown before the
	 * insert finished.
	 */
	public long insertMediaFile(MediaFile mfile) {
		Log.i(TAG, "Adding Media File");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long insertStatus = -1;

		try {
			ContentValues mediaFileData = new ContentValues();
			
			// An id of -1 means no id has been set, so the column is left out and the table
			// supplies the value.
			if (mfile.getId() != -1) {
				mediaFileData.put("id", mfile.getId());
			}
			
			mediaFileData.put("msg_id", mfile.getMsgID());
			mediaFileData.put("msg_belong_id", mfile.getMsgBelongID());
			mediaFileData.put("msg_chatroom_id", mfile.getMsgChatroomID());
			mediaFileData.put("file_path", mfile.getFilePath());
			mediaFileData.put("file_upload_size", mfile.getUploadFileSize());
			mediaFileData.put("file_s3_get_path", mfile.getFileS3GetPath());
			mediaFileData.put("file_s3_put_path", mfile.getFileS3PutPath());
			mediaFileData.put("file_upload_mime_type", mfile.getFileUploadMimeType());
			mediaFileData.put("file_upload_ext", mfile.getFileExt());

			// The flag is stored as the text "1" or "0", which reads back as the integer 1 or 0 in
			// storeResultAsMediaFileObject.
			if (mfile.isFileOutgoing()) {
				mediaFileData.put("file_outgoing", "1");

			} else if (!mfile.isFileOutgoing()) {
				mediaFileData.put("file_outgoing", "0");
			}


			mediaFileData.put("file_time", mfile.getFileTime());
			mediaFileData.put("file_name", mfile.getFileName());
			mediaFileData.put("file_indicator", mfile.getFileIndicator());
			mediaFileData.put("file_video_thumbnail", mfile.getFileVideoThumbnail());
			mediaFileData.put("aes_key", mfile.getAesKey());
			mediaFileData.put("file_size", mfile.getFileSize());
			
			// CONFLICT_REPLACE makes SQLite delete any existing row that clashes on a unique or
			// primary key, for example the same id, before it inserts, so calling this again with
			// a known id overwrites that row.
			insertStatus = db.insertWithOnConflict("mediafile", null, mediaFileData, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseManager.getInstance().closeDatabase();
		return insertStatus;
	}
	
	/**
	 * The where clause and its arguments go straight to SQLiteDatabase.delete, where a null clause
	 * deletes every row in mediafile.
	 */
	public void deleteExistingMediaFile(String whereClause, String[] args) {
		Log.i(TAG, "Deleting Data In MediaFile Table In MediaDBHelper");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {
			db.delete("mediafile", whereClause, args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Runs one query for each message id. An id with no matching row adds nothing, and an id
	 * listed twice is counted twice, so ids [a, b, a] with sizes 100 and 50 give 250. Because
	 * there is no try block here, an exception reaches the caller.
	 */
	public long calculateTotalFileSize(ArrayList<String> msgIds) {
		long totalSizeCount = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		ListIterator<String> iter = msgIds.listIterator();
		while (iter.hasNext()) {
			String msgId = iter.next();

			// LIMIT 1 takes file_size from the first matching row only, even if several rows share
			// the msg_id.
			Cursor cursor = db.rawQuery("SELECT file_size FROM mediafile WHERE msg_id = ? LIMIT 1", new String[]{msgId});
			
			if (cursor.moveToFirst()) {
				totalSizeCount += cursor.getLong(cursor.getColumnIndex("file_size")); 
			}
			
			cursor.close();
		}
		
		DatabaseManager.getInstance().closeDatabase();
		return totalSizeCount;
	}
	
	/**
	 * Returns an empty string when no row has this msg_id or when the query throws.
	 */
	public String getFilePath(String msgId) {
		String filePath = "";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try {
			Cursor cur = db.rawQuery("SELECT file_path FROM mediafile WHERE msg_id = ? LIMIT 1", new String[]{msgId});
			
			if (cur.moveToFirst()) {
				filePath = cur.getString(cur.getColumnIndex("file_path"));
			}
			
			if (null != cur && !cur.isClosed()) {
				cur.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		DatabaseManager.getInstance().closeDatabase();
		return filePath;
	}
	
	/**
	 * The row must match both the message id and the chatroom id, so the same msg_id under another
	 * chatroom gives an empty string.
	 */
	public String getMediaAESKey(String msgId, String chatroomId) {
		String aesKey = "";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try {
			String query = "SELECT " + "aes_key" + " FROM mediafile WHERE msg_id = ? AND msg_chatroom_id = ? LIMIT 1";

			Cursor cur = db.rawQuery(query, new String[]{ msgId, chatroomId });
			
			if (cur.moveToFirst()) {
				aesKey = cur.getString(cur.getColumnIndex("aes_key"));
			}

			if (null != cur && !cur.isClosed()) {
				cur.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseManager.getInstance().closeDatabase();
		return aesKey;
	}
	
	/**
	 * Updates the GalleryImage objects in place and returns the same list. An image with no
	 * matching row, or only empty values, keeps its current URL and thumbnail.
	 */
	public ArrayList<GalleryImage> getMediaDetail(ArrayList<GalleryImage> imgArr) {
		
		ListIterator<GalleryImage> listIterator = imgArr.listIterator();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		
		try {
			while (listIterator.hasNext()) {
				
				GalleryImage galImg = listIterator.next();
				// The file_path != '' condition skips rows with an empty path, and rows with a
				// NULL path also fail it. String.valueOf binds the message id as text whatever its
				// type.
				cursor = db.rawQuery("SELECT file_path, file_video_thumbnail FROM mediafile WHERE msg_id = ? AND file_path != ''", new String[]{ String.valueOf(galImg.getMessageId()) });
				
				if (cursor.moveToFirst()) {
					// Index 0 is file_path and index 1 is file_video_thumbnail, following the
					// order of the SELECT list.
					if (!cursor.isNull(0) && !"".equals(cursor.getString(0))) {
						galImg.setImgUrl(cursor.getString(0));
					}

					if (!cursor.isNull(1) && !"".equals(cursor.getString(1))) {
						galImg.setVideoThumbnail(cursor.getString(1));
					}

					// set puts back the same object that next returned, so the list itself is
					// unchanged and the setters above have already updated the entry.
					listIterator.set(galImg);
				}
				
				cursor.close();
			}
			
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DatabaseManager.getInstance().closeDatabase();
		return imgArr;
	}
}
