/*
 * Reads rows of the groupmember table and turns each one into a GroupMember object. The caller
 * passes the column names it wants plus optional WHERE, GROUP BY, ORDER BY and LIMIT text.
 * selectQueryBuilder joins these into one SELECT statement, rawQuery runs it with any bound
 * arguments, and storeResultAsGroupMemberObject copies each row onto a new GroupMember by matching
 * column names to setters. Each query opens the database through the DatabaseManager singleton and
 * closes it again before returning. Failures are printed and give back an empty list rather than
 * an exception.
 */
package net.meltetro.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.model.GroupMember;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;

/**
 * Offers selection only; no method here writes to the table.
 */
public class GroupMemberDBHelper extends DatabaseHelper {

    private static final String TABLE_NAME	= "groupmember";
    private static final String TAG			= "GroupMember";

    /**
     * Constructor
     */
    public GroupMemberDBHelper(Context context) {
        super(context);
    }

    /**
     * method to select group member table
     *
     * @param neededColumn
     * @param selection
     * @param groupBy
     * @param orderBy
     * @param limit
     * @return arrayOfResult
     */
    public ArrayList<GroupMember> selectGroupMemberTableQuery(ArrayList<String> neededColumn, String selection, String groupBy, String orderBy, String limit){
        // Passes null whereArgs, which suits a selection written with literal values and no ?
        // placeholders.
        return selectGroupMemberTableQuery(neededColumn, selection, groupBy, orderBy, limit, null);
    }

    /**
     * method to select group member table
     *
     * @param neededColumn
     * @param selection
     * @param groupBy
     * @param orderBy
     * @param limit
     * @param whereArgs
     * @return arrayOfResult
     */
    public ArrayList<GroupMember> selectGroupMemberTableQuery(ArrayList<String> neededColumn, String selection,
                                                            String groupBy, String orderBy, String limit, String[] whereArgs){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Starts out empty, so the caller gets an empty list, not null, when the query fails or
        // matches nothing.
        ArrayList<GroupMember> arrayOfResult	= new ArrayList<GroupMember>();

        Cursor cursor = null;
        try {
            // whereArgs fill the ? placeholders in selection in order, for example selection
            // "groupJid = ? AND memberActive = ?" with whereArgs {"g1", "1"}.
            cursor = db.rawQuery(selectQueryBuilder(neededColumn, selection, groupBy, orderBy, limit), whereArgs);
            // With zero rows the mapping step is skipped and the empty list from above is
            // returned.
            if(cursor.getCount() > 0)
                arrayOfResult = storeResultAsGroupMemberObject(neededColumn, cursor);
        } catch (Exception e) {
            // Any failure ends here and leaves arrayOfResult empty, for example an empty
            // neededColumn list or a column name the table lacks.
            e.printStackTrace();
        } finally {
            // cursor is still null when rawQuery itself throws, so it is checked before close.
            if(cursor != null)
                cursor.close();
        }

        // Reached after both a successful query and a caught exception, so each call pairs one
        // openDatabase with one closeDatabase.
        DatabaseManager.getInstance().closeDatabase();

        return arrayOfResult;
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
        // Every column but the last gets a trailing comma, and the last is appended alone below.
        // For ["memberName", "memberJid"], selection "groupJid = ?", orderBy "memberName" and
        // limit "10" the result is "SELECT memberName, memberJid FROM groupmember WHERE groupJid =
        // ? ORDER BY memberName LIMIT 10".
        for(int counter = 0; counter < (neededColumn.size() - 1); counter++){
            stringBuilder.append(neededColumn.get(counter));
            stringBuilder.append(", ");
        }
        // An empty neededColumn makes this get(-1) throw IndexOutOfBoundsException, and the
        // caller's catch turns that into an empty result.
        stringBuilder.append(neededColumn.get(neededColumn.size() - 1));
        stringBuilder.append(" FROM ");
        stringBuilder.append(TABLE_NAME);

        // Each optional clause is added only when its text is non-null and non-empty, and always
        // in the order SQL requires: WHERE, GROUP BY, ORDER BY, LIMIT.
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
     * Store result as List<GroupMember>
     *
     * @param neededColumn
     * @param cursor
     * @return
     */
    private ArrayList<GroupMember> storeResultAsGroupMemberObject(ArrayList<String> neededColumn, Cursor cursor) {
        ArrayList<GroupMember> arrayOfResult	= new ArrayList<GroupMember>();

        // Returns an empty list for a null cursor instead of failing in moveToNext.
        if(cursor == null){
            return arrayOfResult;
        }

        // A fresh cursor sits before the first row, so moveToNext visits every row once, starting
        // with the first.
        while (cursor.moveToNext()){
            GroupMember singleGroupMemberItem = new GroupMember();

            // Only the requested columns are read, so a field whose column was not asked for keeps
            // the value a new GroupMember starts with.
            for(int counter = 0; counter < neededColumn.size(); counter++){
                // Names must match exactly, including case. A null name makes the switch throw a
                // NullPointerException, which the caller's catch absorbs.
                switch (neededColumn.get(counter)) {
                    case "groupId":
                        singleGroupMemberItem.setGroupId(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "groupJid":
                        singleGroupMemberItem.setGroupJid(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberName":
                        singleGroupMemberItem.setMemberName(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberType":
                        singleGroupMemberItem.setMemberType(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberJid":
                        singleGroupMemberItem.setMemberJid(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberImage":
                        singleGroupMemberItem.setMemberImagePath(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "inviterJid":
                        singleGroupMemberItem.setInviterJid(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "appointerJid":
                        singleGroupMemberItem.setAppointerJid(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "removerJid":
                        singleGroupMemberItem.setRemoverJid(cursor.getString(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "removedTimeStamp":
                        // The two time stamps and memberJoinTime are read with getLong,
                        // memberActive with getInt, and every other column as a string.
                        singleGroupMemberItem.setRemovedTimeStamp(cursor.getLong(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "appointedTimeStamp":
                        singleGroupMemberItem.setAppointedTimeStamp(cursor.getLong(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberJoinTime":
                        singleGroupMemberItem.setMemberJoinTime(cursor.getLong(cursor.getColumnIndex(neededColumn.get(counter))));
                        break;
                    case "memberActive":
                        singleGroupMemberItem.setMemberActive(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(neededColumn.get(counter)))));
                        break;
                    default:
                        // A column that is selected but has no case here is still fetched by the
                        // query, then only logged and dropped.
                        Log.i(TAG, "Unidentified column: " + neededColumn.get(counter));
                        break;
                }
            }

            arrayOfResult.add(singleGroupMemberItem);
        }

        return arrayOfResult;
    }

    /**
     * Determine the integer value. If integer = 1 means returns true. If integer = 0 or others value (-1) will return false
     * @param passValue
     * @return
     */
    private Boolean determineTheBooleanValue(int passValue){
        return (passValue == 1)? true : false;
    }
}
