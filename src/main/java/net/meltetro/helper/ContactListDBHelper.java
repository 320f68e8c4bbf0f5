package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.Contact;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

/**
 * Contact List Database Helper taking care of all the DB related transaction about Contact List
 *
 */
public class ContactListDBHelper extends DatabaseHelper {

	private static final String TABLE_NAME	= "contactlist";
	private static final String TAG			= "ContactListDBHelper";
	
	/**
	 * Constructor
	 */
	public ContactListDBHelper(Context context) {
		super(context);
	}
	
	/**
	 * method to select contact list table
	 * 
	 * @param neededColumn
	 * @param selection
	 * @param groupBy
	 * @param orderBy
	 * @param limit
	 * @return arrayOfResult
	 */
	public ArrayList<Contact> selectContactListTableQuery(ArrayList<String> neededColumn, String selection, String groupBy, String orderBy, String limit){
		return selectContactListTableQuery(neededColumn, selection, groupBy, orderBy, limit, null);
	}
	
	/**
	 * method to select contact list table
	 * 
	 * @param neededColumn
	 * @param selection
	 * @param groupBy
	 * @param orderBy
	 * @param limit
	 * @param whereArgs
	 * @return arrayOfResult
	 */
	public ArrayList<Contact> selectContactListTableQuery(ArrayList<String> neededColumn, String selection, String groupBy, String orderBy, String limit, String[] whereArgs){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		ArrayList<Contact> arrayOfResult	= new ArrayList<Contact>();
		
		// Any failure is logged and swallowed. The caller then gets the empty list created above,
		// and the close below still runs.
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectQueryBuilder(neededColumn, selection, groupBy, orderBy, limit), whereArgs);
			
			arrayOfResult = storeResultAsContactObject(neededColumn, cursor);			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		DatabaseManager.getInstance().closeDatabase();
		
		return arrayOfResult;	
	}
	
	/**
	 * method to insert a contact in the contact list table
	 * 
	 * @param singleContact
	 */
	public void insertContactList(Contact singleContact){
		Log.i(TAG, "Adding Contact List: Start!");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try {
			ContentValues insertValues = new ContentValues();
			// An id of 0 is treated as unset, so the id column is left out and the table's default
			// applies.
			if(singleContact.getId() != 0){
				insertValues.put("id", singleContact.getId());
			}
			insertValues.put("name", singleContact.getName());
			insertValues.put("phone_number", singleContact.getContactNumber());
			insertValues.put("image", singleContact.getImage());
			insertValues.put("is_registered", singleContact.isRegistered());
			
			// CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts
			// this one in its place, so re-adding a contact overwrites it instead of failing.
			db.insertWithOnConflict(TABLE_NAME, null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
			Log.i(TAG, "Adding Contact List: Success!");
			
		} catch (Exception e) {
			Log.i(TAG, "Adding Contact List: Failed!");
			e.printStackTrace();
		}
		
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * method to delete a single row of a contact in the contact list table
	 * 
	 * @param phoneNumber
	 */
	public void deleteContactListQuery(String phoneNumber){
		String deleteQuery	= "DELETE FROM "+TABLE_NAME+" WHERE phone_number = ?";
		
		Log.i(TAG, "Delete query: "+deleteQuery);
		
		SQLiteDatabase db		= DatabaseManager.getInstance().openDatabase();
		try {
			// The number is bound as an argument, not concatenated into the SQL. Every row with
			// that number is removed.
			db.execSQL(deleteQuery, new Object[]{phoneNumber});
		} catch (Exception e) {
			Log.i(TAG, "Error Query = " + deleteQuery);
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();

	}
	
	/**
	 * method to compose the select query
	 * 
	 * @param neededColumn
	 * @param selection
	 * @param groupBy
	 * @param orderBy
	 * @param limit 
	 * @return
	 */
	private String selectQueryBuilder(List<String> neededColumn, String selection, String groupBy, String orderBy, String limit){
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("SELECT ");
		// Each name but the last is followed by ", ", so ["id", "name"] gives "SELECT id, name
		// FROM contactlist". An empty list makes get(-1) throw. That exception is caught in the
		// caller, which then returns an empty list.
		for(int counter = 0; counter < (neededColumn.size() - 1); counter++){
			stringBuilder.append(neededColumn.get(counter));
			stringBuilder.append(", ");
		}
		stringBuilder.append(neededColumn.get(neededColumn.size() - 1));
		stringBuilder.append(" FROM ");
		stringBuilder.append(TABLE_NAME);
				
		// Clauses are appended in the order SQLite requires: WHERE, GROUP BY, ORDER BY, LIMIT. A
		// null or empty argument leaves its clause out. Text is inserted as given, and any "?" in
		// selection is filled from whereArgs by rawQuery.
		if(selection != null && !selection.isEmpty()){
			stringBuilder.append(" WHERE ");
			stringBuilder.append(selection);
		}
		
		if(groupBy != null && !groupBy.isEmpty()){
			stringBuilder.append(" GROUP BY ");
			stringBuilder.append(groupBy);
		}
		
		if(orderBy != null && !orderBy.isEmpty()){
			stringBuilder.append(" ORDER BY ");
			stringBuilder.append(orderBy);
		}
		
		if(limit != null && !limit.isEmpty()){
			stringBuilder.append(" LIMIT ");
			stringBuilder.append(limit);
		}
		
		Log.i(TAG, "SELECT query: "+stringBuilder.toString());
		
		return stringBuilder.toString();
	}

	/**
	 * Store result as instance of contact
	 * 
	 * @param neededColumn
	 * @param cursor
	 * @return
	 */
	private ArrayList<Contact> storeResultAsContactObject(ArrayList<String> neededColumn, Cursor cursor) {
		ArrayList<Contact> arrayOfResult	= new ArrayList<Contact>();

		// The cursor starts before the first row, so this visits every row. An empty result gives
		// an empty list.
		while (cursor.moveToNext()) {
			Contact singleContact = new Contact();
			
			for(int counter = 0; counter < neededColumn.size(); counter++){
				// The switch matches case-sensitively. A name must appear both in the SELECT list
				// and among these labels to be copied. Unknown names are only logged, and that
				// field keeps its default.
				switch (neededColumn.get(counter)) {
					case "id":
						singleContact.setId(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter))));
						break;
					case "name":
						singleContact.setName(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
						break;
					case "phone_number":
						singleContact.setContactNumber(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
						break;
					case "image":
						// The image column is read back into the contact's path, while the insert
						// writes it from getImage.
						singleContact.setPath(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
						break;
					case "is_registered":
						singleContact.setRegistered(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter)))));
						break;
					default:
						Log.i(TAG,"Unidentified column: "+neededColumn.get(counter));
						break;
				}
			}

			arrayOfResult.add(singleContact);		
		}
		
		return arrayOfResult;
	}
	
	/**
	 * Determine the integer value. If integer = 1 means returns true. If integer = 0 or others value (-1) will return false
	 * @param passValue
	 * @return
	 */
	private Boolean determineTheBooleanValue(int passValue){
		// Only exactly 1 maps to true. A stored 0, -1 or 2 all read as false.
		return (passValue == 1)? true : false;
	}
}
