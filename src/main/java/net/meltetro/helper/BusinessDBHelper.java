/*
 * Reads and writes rows of the SQLite "business" table and maps them to and from Business objects.
 * Every public method gets the shared database from DatabaseManager.getInstance().openDatabase()
 * and calls closeDatabase() after its try/catch, so the pair stays balanced even when the SQL
 * throws an Exception. Reads build a SELECT string with selectQueryBuilder, then
 * storeResultAsBusinessObject turns the cursor into Business objects, filling only the columns the
 * caller asked for. Writes either fill ContentValues from a Business for insertWithOnConflict or
 * update, or run caller-supplied SQL fragments and ContentValues as given. Exceptions are printed
 * or logged and never rethrown, so callers get an empty list, a zero count or an unchanged table
 * instead.
 */
package net.meltetro.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.meltetro.model.Business;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.General;

public class BusinessDBHelper extends DatabaseHelper {

    private static final String TAG = "BusinessDBHelper";
    /**
     * Every query in this helper targets this one table name.
     */
    private static final String TABLE_NAME = "business";

    public BusinessDBHelper(Context context) {
        super(context);
    }

    /**
     * Builds the SELECT from the given pieces and binds selectionArgs to any "?" in them. Columns
     * listed here are the only fields set on the returned objects; the others keep Business
     * defaults. On any Exception, including an empty columns list that makes selectQueryBuilder
     * throw, the list stays empty.
     */
    public ArrayList<Business> selectBusinessTableQuery(
            ArrayList<String> columns, String selection, String groupBy, String orderBy, String limit, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor res = null;
        ArrayList<Business>  businessData = new ArrayList<Business>();
        try {
            // The query builder runs inside the try, so a failure while building the string is
            // caught here as well.
            res =  db.rawQuery(selectQueryBuilder(columns, selection, groupBy, orderBy, limit), selectionArgs);
            if (res != null){
                // The assignment only happens once mapping finishes, so an Exception part way
                // through the rows still returns the empty list created above.
                businessData = storeResultAsBusinessObject(columns, res);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Closing the cursor in finally releases it on both the normal and the failing path,
            // before the database itself is released.
            if (res != null) {
                res.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return businessData;
    }

    /**
     * Convenience form for selections with no "?" placeholders, passing null arguments.
     */
    public ArrayList<Business> selectBusinessTableQuery(ArrayList<String> columns, String selection, String groupBy, String orderBy, String limit){
        return selectBusinessTableQuery(columns, selection, groupBy, orderBy, limit, null);
    }

    /**
     * Both parts are pasted into the SQL text unchanged, so setWhat must be a full assignment list
     * such as "business_followed = 1" and where a full condition. Nothing is bound; quotes inside
     * values must already be escaped by the caller.
     */
    public void updateBusinessTableQuery(String setWhat, String where){
        String query = "UPDATE " + TABLE_NAME + " SET "+ setWhat +" WHERE " + where;
        Log.i(TAG, "UPDATE query: " + query);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL(query);
        }
        catch (Exception e) {
            Log.i(TAG, "Error Query = " + query);
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes only the thirteen descriptive columns, from name through company size; ids, uuids,
     * flags, status, dates and image path keep their stored values. Rows matching whereClause with
     * whereArgs are changed, and with a null whereClause every row is.
     */
    public void updateBusinessTable(Business business, String whereClause, String[] whereArgs){

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();

        cv.put("business_name", business.getName());
        cv.put("business_email", business.getEmail());
        cv.put("business_website", business.getWebsite());
        cv.put("business_phone_number",business.getPhoneNumber());
        cv.put("business_contact_us_url", business.getContactUsUrl());
        cv.put("business_address_1", business.getAddress1());
        cv.put("business_address_2", business.getAddress2());
        cv.put("business_city", business.getCity());
        cv.put("business_state", business.getState());
        cv.put("business_postal", business.getPostal());
        cv.put("business_country", business.getCountry());
        cv.put("business_info", business.getInfo());
        cv.put("business_company_size", business.getCompanySize());

        try {
            db.update(TABLE_NAME, cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Adds one row, or replaces a row that clashes on a unique or primary key, because of
     * CONFLICT_REPLACE. If getCreatedDate() returns null, the getTime() call throws, the catch
     * logs it and nothing is written.
     */
    public void insertBusinessTableQuery(Business business){

        Log.i(TAG, "Add a row to Business table");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues cv = new ContentValues();

            // Put the ID into the ContentValues only if the ID is not 0, so a new object
            // gets its ID assigned by the database.
            if (business.getRowID() != 0){
                cv.put("id", business.getRowID());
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
            cv.put("business_phone_number", business.getPhoneNumber());
            cv.put("business_contact_us_url", business.getContactUsUrl());
            cv.put("business_address_1", business.getAddress1());
            cv.put("business_address_2", business.getAddress2());
            cv.put("business_city", business.getCity());
            cv.put("business_state", business.getState());
            cv.put("business_postal", business.getPostal());
            cv.put("business_country", business.getCountry());
            cv.put("business_info", business.getInfo());
            // Booleans are stored as 1 or 0, which determineTheBooleanValue reads back as true
            // only for 1.
            if(business.isVerified()){
                cv.put("business_verified", 1);
            }else{
                cv.put("business_verified", 0);
            }
            cv.put("business_status", business.getStatus());
            cv.put("business_company_size", business.getCompanySize());
            // The date is stored as epoch milliseconds and restored with new Date(long) when read.
            cv.put("business_created_date", business.getCreatedDate().getTime());

            if(business.isFollowed()){
                cv.put("business_followed", 1);
            }else{
                cv.put("business_followed", 0);
            }

            if (business.isBlocked()){
                cv.put("business_block", 1);
            }else {
                cv.put("business_block", 0);
            }

            if (business.isPinned()){
                cv.put("business_pin", 1);
            }else {
                cv.put("business_pin", 0);
            }
            cv.put("business_pin_timestamp", business.getPinnedTimestamp());
            // Image File path
            cv.put("business_image_path", business.getImagePath());

            // A failed insert is reported only by the catch below; the returned row id is not
            // checked, so the success log can follow an insert that returned -1.
            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            Log.i(TAG, "Insert to db successful");
        }catch (Exception e){
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Joins the columns with ", " and adds each optional clause only when its string is non-null
     * and non-empty. For columns [id, business_name], selection "business_pin = ?" and limit "10",
     * the result is "SELECT id, business_name FROM business WHERE business_pin = ? LIMIT 10". An
     * empty columns list makes columns.get(-1) throw.
     */
    private String selectQueryBuilder(List<String> columns, String selection, String groupBy, String orderBy, String limit) {
        StringBuilder st = new StringBuilder();
        st.append("SELECT ");
        // The loop stops one short of the end so the last column is appended without a trailing
        // comma.
        for (int i = 0; i < columns.size() -1; i++) {
            st.append(columns.get(i));
            st.append(", ");
        }
        st.append(columns.get(columns.size() -1));
        st.append(" FROM ");
        st.append(TABLE_NAME);
        if (null != selection && !selection.isEmpty()) {
            st.append(" WHERE ");
            st.append(selection);
        }
        if (null != groupBy && !groupBy.isEmpty()) {
            st.append(" GROUP BY ");
            st.append(groupBy);
        }
        if (null != orderBy && !orderBy.isEmpty()) {
            st.append(" ORDER BY ");
            st.append(orderBy);
        }
        if (null != limit && !limit.isEmpty()) {
            st.append(" LIMIT ");
            st.append(limit);
        }
        Log.i(TAG, "SELECT query: " + st.toString());
        return st.toString();
    }

    /**
     * Moves through every row and, for each requested column name, looks up its index in the
     * cursor and calls the matching setter. Names the switch does not know are logged and skipped.
     * The cursor is left for the caller to close.
     */
    private ArrayList<Business> storeResultAsBusinessObject(ArrayList<String> columns, Cursor cursor){
        ArrayList<Business> businessList = new ArrayList<Business>();
        Business business;

        while(cursor.moveToNext()) {

            business = new Business();

            // Mapping is driven by the requested names, not by the cursor's own columns, so each
            // name must match a result column exactly.
            for (String column : columns) {
                switch (column) {
                    case "id":
                        business.setRowID(cursor.getInt(cursor.getColumnIndex(column)));
                        break;
                    case "business_user_uuid":
                        business.setUserUuid(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_user_belong_id":
                        business.setUserBelongID(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_uuid":
                        business.setUuid(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_name":
                        business.setName(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    // This column is only logged; the image is loaded from the file path instead.
                    case "business_image":
                        Log.e(TAG, "Column business_image is no longer in use. Please retrieve business image from business_image_path");
                        break;
                        case "business_image_path":
                            // A file is read only when the stored path is non-null, not blank and
                            // not the literal text "null". Otherwise the image stays unset, so an
                            // empty path or "null" causes no file access.
                            if (cursor.getString(cursor.getColumnIndex(column)) != null &&
                                    cursor.getString(cursor.getColumnIndex(column)).trim().length() > 0 &&
                                    !cursor.getString(cursor.getColumnIndex(column)).trim().equals("null")) {
                                // The path string is passed to General.readImageFile, and its
                                // result becomes the object's image.
                                business.setImage(General.readImageFile(cursor.getString(cursor.getColumnIndex(column))));
                            }
                            break;
                    case "business_email":
                        business.setEmail(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_website":
                        business.setWebsite(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_phone_number":
                        business.setPhoneNumber(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_contact_us_url":
                        business.setContactUsUrl(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_address_1":
                        business.setAddress1(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_address_2":
                        business.setAddress2(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_city":
                        business.setCity(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_state":
                        business.setState(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_postal":
                        business.setPostal(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_country":
                        business.setCountry(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_info":
                        business.setInfo(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_verified":
                        business.setVerified(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    // Status is accepted as a column name but read into nothing, so it never
                    // reaches the Business object from here.
                    case "business_status":
                        break;
                    case "business_company_size":
                        business.setCompanySize(cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    case "business_created_date":
                        // Converts the stored millisecond count back into a Date. A NULL column
                        // reads as 0 through getLong, giving the epoch start.
                        business.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex(column))));
                        break;
                    case "business_followed":
                        business.setFollowed(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    case "business_block":
                        business.setBlock(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    case "business_pin":
                        business.setPinned(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    case "business_pin_timestamp":
                        business.setPinnedTimestamp(cursor.getLong(cursor.getColumnIndex(column)));
                        break;
                    default:
                        Log.i(TAG, "Unidentified column: " + column);
                }
            }
            businessList.add(business);
        }
        return businessList;
    }

    /**
     * Counts the rows matching selection with selectionArgs bound; a null selection counts the
     * whole table. The long from queryNumEntries is cast to int, and a failure leaves the count at
     * 0.
     */
    public int countExistingBusiness(String selection, String[] selectionArgs) {
        Log.i(TAG, "Getting Row Count In Business Table In " + TAG);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long count = 0;
        try {
            count = DatabaseUtils.queryNumEntries(db, TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return (int) count;
    }

    /**
     * Fills the same columns as insertBusinessTableQuery except that business_image_path always
     * comes from getImagePath(). A row clashing on a unique key is replaced. A null created date
     * throws inside the try and skips the insert.
     */
    public void insertBusiness(Business business) {
        Log.i(TAG, "Adding Business: Start!");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            // Put the ID into the ContentValues only if the ID is not 0, so a new object
            // gets its ID assigned by the database.
            if (business.getRowID() != 0){
                // Without an id, SQLite assigns the next rowid; with one, CONFLICT_REPLACE
                // overwrites any row holding that id.
                values.put("id", business.getRowID());
            }
            values.put("business_user_uuid", business.getUserUuid());
            values.put("business_user_belong_id", business.getUserBelongID());
            values.put("business_uuid", business.getUuid());
            values.put("business_name", business.getName());
            values.put("business_email", business.getEmail());
            values.put("business_website", business.getWebsite());
            values.put("business_phone_number", business.getPhoneNumber());
            values.put("business_contact_us_url", business.getContactUsUrl());
            values.put("business_address_1", business.getAddress1());
            values.put("business_address_2", business.getAddress2());
            values.put("business_city", business.getCity());
            values.put("business_state", business.getState());
            values.put("business_postal", business.getPostal());
            values.put("business_country", business.getCountry());
            values.put("business_info", business.getInfo());
            if(business.isVerified()){
                values.put("business_verified", 1);
            }else{
                values.put("business_verified", 0);
            }
            values.put("business_status", business.getStatus());
            values.put("business_company_size", business.getCompanySize());
            values.put("business_created_date", business.getCreatedDate().getTime());
            if(business.isFollowed()){
                values.put("business_followed", 1);
            }else{
                values.put("business_followed", 0);
            }
            if (business.isBlocked()){
                values.put("business_block", 1);
            }else {
                values.put("business_block", 0);
            }
            if (business.isPinned()){
                values.put("business_pin", 1);
            }else {
                values.put("business_pin", 0);
            }
            values.put("business_pin_timestamp", business.getPinnedTimestamp());
            // Image File path
            values.put("business_image_path", business.getImagePath());
            // An existing row with the same key is replaced by the new row
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
    @Override
    public void updateBusiness(Business business) {
        Log.i(TAG, "Updating Business");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            // Put the ID into the ContentValues only if the ID is not 0.
            if (business.getRowID() != 0){
                values.put("id", business.getRowID());
            }
            Log.i("businessDBHelper", "updateBusiness name = " + business.getName());
            values.put("business_name", business.getName());
            values.put("business_email", business.getEmail());
            values.put("business_website", business.getWebsite());
            values.put("business_phone_number", business.getPhoneNumber());
            values.put("business_contact_us_url", business.getContactUsUrl());
            values.put("business_address_1", business.getAddress1());
            values.put("business_address_2", business.getAddress2());
            values.put("business_city", business.getCity());

            values.put("business_state", business.getState());
            values.put("business_postal", business.getPostal());
            values.put("business_country", business.getCountry());
            values.put("business_info", business.getInfo());
            if(business.isVerified()){
                values.put("business_verified", 1);
            }else{
                values.put("business_verified", 0);
            }
            values.put("business_status", business.getStatus());
            values.put("business_company_size", business.getCompanySize());
            values.put("business_created_date", business.getCreatedDate().getTime());
            if(business.isFollowed()){
                values.put("business_followed", 1);
            }else{
                values.put("business_followed", 0);
            }
            if (business.isBlocked()){
                values.put("business_block", 1);
            }else {
                values.put("business_block", 0);
            }
            if (business.isPinned()){
                values.put("business_pin", 1);
            }else {
                values.put("business_pin", 0);
            }
            // Image file path
            values.put("business_image_path", business.getImagePath());
            values.put("business_pin_timestamp", business.getPinnedTimestamp());
            // Binding the uuid as an argument keeps quotes in it from changing the SQL. A null
            // uuid makes the whole update throw, and the catch only logs it.
            db.update(TABLE_NAME, values, "business_uuid = ?", new String[]{business.getUuid()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps only 1 to true; 0, negative and other values such as 2 give false, and a NULL column
     * read through getInt gives 0 and so false.
     */
    private Boolean determineTheBooleanValue(int value) {
        Boolean ret = false;
        if (value == 1)
            ret = true;
        return ret;
    }

    /**
     * Applies caller-built ContentValues as they are, so only the keys the caller put are changed.
     * The where clause and arguments work as in updateBusinessTable, and a null clause updates
     * every row.
     */
    public void updateExisitingBusiness(ContentValues contentValue, String whereClause, String[] whereArgs) {
        Log.i(TAG, "Updating Data In Business Table In " + TAG + ", contentValues = " + contentValue);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.update(TABLE_NAME, contentValue, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
