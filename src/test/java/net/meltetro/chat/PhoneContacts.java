/*
 * Answers the app's read-only contact queries from an in-memory list, in the shapes the device's
 * contacts provider uses: raw contacts, contacts and phone numbers. install registers the provider
 * under the contacts authority and empties the list. add appends a person with the next id and
 * notifies observers of the contacts URI so the app reads again. The list is static, so it is
 * shared by every provider instance and kept until install runs again.
 */
package net.meltetro.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts provider (ContactsContract): the raw contacts, contacts and
 * phone numbers of the people added with {@link #add}, one number each.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Each entry is {id, name, number}. Ids are 1-based positions in the list, kept as strings.
     */
    private static final List<String[]> people = new ArrayList<>();

    /** Installs the provider with no contacts. */
    public static void install() {
        people.clear();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Saves a contact, as the phone's contacts app would, and tells the observers. */
    public static void add(android.content.Context context, String name, String number) {
        // The id is the new size, so the first person gets "1" and the second "2".
        people.add(new String[]{String.valueOf(people.size() + 1), name, number});
        // Notifying the contacts URI is what makes an observing app query again and pick up the
        // new person.
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        // Raw contacts list every person as one undeleted entry with version 1.
        if (path.equals("/raw_contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.DELETED});
            for (String[] person : people) {
                cursor.addRow(new Object[]{person[0], "com.google", "1", "0"});
            }
            return cursor;
        }
        if (path.equals("/contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] person : people) {
                // When selection args are given, only the person whose id equals the first arg is
                // returned. The selection text itself is never read.
                if (selectionArgs == null || person[0].equals(selectionArgs[0])) {
                    cursor.addRow(new Object[]{person[0], person[1], "1"});
                }
            }
            return cursor;
        }
        if (path.equals("/data/phones")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] person : people) {
                if (selectionArgs == null || person[0].equals(selectionArgs[0])) {
                    cursor.addRow(new Object[]{person[0], person[2]});
                }
            }
            return cursor;
        }
        // Any other path gets an empty cursor with the requested columns, or just _id when none
        // are asked for.
        return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any write throws, so a test fails if the app tries to change contacts.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
