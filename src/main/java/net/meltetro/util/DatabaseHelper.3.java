package net.meltetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Contact;
import net.meltetro.model.LiveChat;
import net.meltetro.model.Tag;

/**
 * Holds the database upgrade path. onUpgrade moves stored tables and data from any older schema
 * version to the current one, one version step at a time.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    /**
     * Log tag for this class. The per-row debug logs in the migration loops use the literal "tag"
     * instead.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * Used to write and read image files, to load resources and to read the SQL scripts during the
     * upgrade.
     */
    private Context context;
    /**
     * Supplies the current username and notification sound, and holds the upgrade-in-progress
     * flag.
     */
    XunApplication application;

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(tag, "onUpgrade() Database from version " + oldVersion + " to version " + newVersion);

        // Set before any step runs and cleared only on the last line, so other code that reads the
        // flag sees true for the whole upgrade.
        application.setIsOnUpgrade(true);

        // Every step works on db. When the helper passes no database, one is opened through
        // DatabaseManager here and closed again near the end.
        SQLiteDatabase db = database;
        if (db == null) {
            db = DatabaseManager.getInstance().openDatabase();
        }
        // Steps are separate ifs, not else-if, so an install several versions behind runs every
        // later step in ascending order. Order matters: later steps read and fill columns that
        // earlier steps add. Below 20 the core tables are dropped and rebuilt with their full
        // current column lists, so every ALTER ADD COLUMN further down hits an existing column and
        // throws "duplicate column". The try/catch around each step absorbs that and lets the
        // upgrade continue.
        if (oldVersion < 20) {
            try {
                db.execSQL("DROP TABLE IF EXISTS chatroom");
                db.execSQL("DROP TABLE IF EXISTS chat");
                db.execSQL("DROP TABLE IF EXISTS contact");
                db.execSQL("DROP TABLE IF EXISTS business");
                db.execSQL("DROP TABLE IF EXISTS employee");

                db.execSQL("CREATE TABLE IF NOT EXISTS chatroom (id INTEGER PRIMARY KEY, chatroom_id TEXT, chatroom_name TEXT, chatroom_image TEXT, chatroom_belong_id TEXT, chatroom_unread INTEGER, chatroom_type TEXT, chatroom_default_color TEXT, chatroom_last_msg TEXT, chatroom_last_msg_sender_id TEXT, chatroom_last_msg_affected_jid TEXT, chatroom_last_msg_sender_name TEXT, chatroom_last_msg_timestamp INTEGER, chatroom_notification INTEGER, chatroom_show_notification INTEGER, chatroom_mute_validity INTEGER, chatroom_ringtone TEXT, chatroom_business_uuid TEXT, chatroom_pin INTEGER, chatroom_pin_timestamp INTEGER, chatroom_block INTEGER, chatroom_read_status INTEGER, chatroom_app_launched INTEGER, chatroom_department_name TEXT, chatroom_is_pending INTEGER,chatroom_is_sent INTEGER,chatroom_is_delivered INTEGER,chatroom_image_path TEXT, chatroom_archive INTEGER, chatroom_last_msg_deleted INTEGER, chatroom_last_msg_content_type TEXT, chatroom_receive_indicator INTEGER, chatroom_last_msg_mention_flag INTEGER, chatroom_last_msg_mention_xml TEXT)");

                db.execSQL("CREATE TABLE IF NOT EXISTS chat (id INTEGER PRIMARY KEY, msg_chatroom_id TEXT, msg_tag_id TEXT, msg_chatroom_belong_id TEXT, msg_chatroom_type TEXT, msg_content TEXT, msg_sender_id TEXT, msg_sender_name TEXT, msg_app_launched INTEGER, msg_shown INTEGER, msg_timestamp INTEGER, msg_unread INTEGER, msg_sent INTEGER, msg_storage_size INTEGER, msg_id TEXT, msg_reply_id TEXT, msg_reply_content TEXT, msg_reply_type TEXT, msg_reply_media TEXT, msg_reply_from TEXT, msg_deleted INTEGER, msg_delivered INTEGER,msg_delivered_time TEXT,msg_deleted_pending INTEGER, msg_receipient_count INTEGER, msg_content_type TEXT, msg_affected_jid TEXT, msg_decoded INTEGER, msg_url TEXT, media_row_id TEXT, msg_starred INTEGER, msg_account_id INTEGER, msg_outgoing_flag INTEGER, msg_mention_flag INTEGER, msg_mention_xml TEXT, msg_reply_mention_xml TEXT, wallet_record TEXT, chat_marketplace_detail TEXT)");

                db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY, user_name TEXT, user_username TEXT, user_contact_number INTEGER, user_image TEXT, user_is_registered INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 21) {
            try {
                // Create indexes
                db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)");
                // Adds the column the v22 index and later business lookups use; chatrooms created
                // in step 20 already have it, so there the ALTER throws and is absorbed.
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_business_uuid TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 22) {
            try {
                // Create indexes
                db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)");
                db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 23) {
            try {
                // Alter business table
                db.execSQL("DROP TABLE IF EXISTS business");
                db.execSQL("CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 24) {
            try {
                // Alter business table
                db.execSQL("DROP TABLE IF EXISTS business");
                // The index went with the table in the drop above, so this drop finds nothing. The
                // index is rebuilt once the table is recreated.
                db.execSQL("DROP INDEX IF EXISTS business_index");
                db.execSQL("CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 25) {
            try {
                // Add message_id in chat
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 26) {
            try {
                // Add pin & pin_timestamp
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_pin INTEGER");
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_pin_timestamp INTEGER");

                // These share one try with the chatroom columns above, and the first statement
                // that throws skips the rest. The chatroom columns come first so they are still
                // added when business already has the pin columns from its recreation in step 24.
                db.execSQL("ALTER TABLE business ADD COLUMN business_pin INTEGER");
                db.execSQL("ALTER TABLE business ADD COLUMN business_pin_timestamp INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 27) {
            try {
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_block INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 29) {
            try {
                db.execSQL("ALTER TABLE business ADD COLUMN business_block INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 30) {
            try {
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_mute_validity INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 31) {
            try {
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_show_notification INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 32) {
            try {
                db.execSQL("DROP TABLE IF EXISTS contactlist");
                // phone_number is UNIQUE. With CONFLICT_REPLACE in the v34 step, a second contact
                // with the same number replaces the first row instead of adding a duplicate.
                db.execSQL("CREATE TABLE IF NOT EXISTS contactlist(id INTEGER PRIMARY KEY, name TEXT, phone_number TEXT UNIQUE, image TEXT, is_registered BOOLEAN)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 33) {
            try {
                // TAG table creation
                db.execSQL("DROP TABLE IF EXISTS tag");
                db.execSQL("CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)");

                // Blocked user table
                db.execSQL("DROP TABLE IF EXISTS blockeduser");
                db.execSQL("CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, blocked_number TEXT, blocked_date INTEGER)");

                // Chatroom rows gain tag_id here. The CREATE TABLE in step 20 does not declare
                // this column.
                db.execSQL("ALTER TABLE chatroom ADD COLUMN tag_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 34) {
            try {
                // Process contact's image
                ArrayList<ArrayList<String>> arrContacts = new ArrayList<ArrayList<String>>();
                try {
                    // Add image path fields
                    db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_image_path TEXT");
                    db.execSQL("ALTER TABLE business ADD COLUMN business_image_path TEXT");

                    // SELECT * depends on the column order of contact as created in step 20: id,
                    // user_name, user_username, user_contact_number, user_image,
                    // user_is_registered. The indexes 1, 2, 4 and 5 below read those positions.
                    Cursor cursor = db.rawQuery("SELECT * FROM contact", null);
                    if (cursor != null)
                        cursor.moveToFirst();

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> contacts = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String value = cursor.getString(i);

                                contacts.add(value);
                                Log.i("tag", "blob=>" + cursor.getString(i));
                            }
                            arrContacts.add(contacts);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Nothing is written to contactlist when contact is empty or could not be read.
                if (!arrContacts.isEmpty()) {
                    // Loop each contact from database and get image data
                    Contact contact = new Contact();

                    for (int i = 0; i < arrContacts.size(); i++) {
                        // Columns: id, name, username, contact number, image, is_registered
                        if (arrContacts.get(i).get(1) != null)
                            contact.setName(arrContacts.get(i).get(1).toString());

                        if (arrContacts.get(i).get(2) != null)
                            contact.setUsername(arrContacts.get(i).get(2).toString());

                        if (arrContacts.get(i).get(4) != null){
                            // user_image holds base64 text. It is decoded to raw bytes and first
                            // stored as a blob in contactlist.image; the block further down writes
                            // the same bytes to a file and puts the file path in that column
                            // instead.
                            byte[] data = Base64.decode(arrContacts.get(i).get(4).toString(), Base64.DEFAULT);
                            contact.setImage(data);
                        }else
                            contact.setImage(null);

                        if (arrContacts.get(i).get(5) != null){
                            if(arrContacts.get(i).get(5).toString().equals("1"))
                                contact.setRegistered(true);
                            else if(arrContacts.get(i).get(5).toString().equals("0"))
                                contact.setRegistered(false);
                        }else
                            contact.setRegistered(false);

                        try {
                            ContentValues newValues = new ContentValues();

                            newValues.put("name", contact.getName());
                            // phone_number is filled from user_username (index 2), not from
                            // user_contact_number (index 3). The later lookups that split a
                            // chatroom JID at '@' and match it against phone_number depend on
                            // this.
                            newValues.put("phone_number", contact.getUsername());
                            newValues.put("image", contact.getImage());
                            if (contact.isRegistered())
                                newValues.put("is_registered", 1);
                            else
                                newValues.put("is_registered", 0);
                            // With phone_number UNIQUE, a later row with the same number replaces
                            // the earlier one and gets a new row id.
                            db.insertWithOnConflict("contactlist", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(arrContacts.get(i).get(4) != null){
                            byte[] data = Base64.decode(arrContacts.get(i).get(4).toString(), Base64.DEFAULT);
                            //set image file
                            File file = General.writeImageFile(context, contact.getUsername(), data);
                            if(file != null){
                                String query = "UPDATE contactlist SET image = ? WHERE phone_number = ?";
                                try{
                                    db.execSQL(query, new Object[]{String.valueOf(file), contact.getUsername()});
                                }catch (Exception e) {
                                    Log.i("DatabaseHelper", "Error Query = " + query);
                                    e.printStackTrace();
                                }

                            }
                        }

                    }
                }

                //------------------------------ CHATROOM PROCESS START --------------------

                // Process chatroom's image
                ArrayList<ArrayList<String>> arrCR = new ArrayList<ArrayList<String>>();
                try {
                    // From Chatroom database get out sqlite blob
                    Cursor cursor = db.rawQuery("SELECT chatroom_id, chatroom_image FROM chatroom", null);
                    if (cursor != null)
                        cursor.moveToFirst();

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> strCR = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String value = cursor.getString(i);

                                strCR.add(value);
                                Log.i("tag", "blob=>" + cursor.getString(i));
                            }
                            arrCR.add(strCR);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rows with a null chatroom_id or chatroom_image are skipped. chatroom_image_path
                // keeps its prior value for them.
                if (!arrCR.isEmpty()) {

                    // Loop each chatroom from database and get image data
                    for (int i = 0; i < arrCR.size(); i++) {

                        if (arrCR.get(i).get(0) != null &&
                            arrCR.get(i).get(1) != null) {
                            File file;

                            // The image may be a base64 blob instead of a file path
                            if (arrCR.get(i).get(1).toString().length() > 100) {
                                // Convert byte64 to byte
                                byte[] data = Base64.decode(arrCR.get(i).get(1).toString(), Base64.DEFAULT);

                                //set image file
                                file = General.writeImageFile(context, arrCR.get(i).get(0).toString(), data);

                                if (file != null) {
                                    try {
                                        // Save in database
                                        db.execSQL("UPDATE chatroom SET chatroom_image_path = ? WHERE chatroom_id = ?",
                                                new Object[]{String.valueOf(file), arrCR.get(i).get(0).toString()});
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    // Save in database
                                    db.execSQL("UPDATE chatroom SET chatroom_image_path = ? WHERE chatroom_id = ?",
                                            new Object[]{arrCR.get(i).get(1).toString(), arrCR.get(i).get(0).toString()});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                //------------------------------ CHATROOM PROCESS END --------------------


                //------------------------------ BUSINESS PROCESS START --------------------
                // Process business's image
                ArrayList<ArrayList<String>> arrBC = new ArrayList<ArrayList<String>>();
                try {
                    // From Business database get out sqlite blob
                    Cursor cursor = db.rawQuery("SELECT business_uuid, business_image FROM business", null);
                    if (cursor != null)
                        cursor.moveToFirst();

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> strBC = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String value = cursor.getString(i);

                                strBC.add(value);
                                Log.i("tag", "blob=>" + cursor.getString(i));
                            }
                            arrBC.add(strBC);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(!arrBC.isEmpty()){

                    // Loop each business from database and get image data
                    for (int i = 0; i < arrBC.size(); i++) {

                        if (arrBC.get(i).get(0) != null &&
                            arrBC.get(i).get(1) != null) {
                            File file;

                            // The image may be a base64 blob instead of a file path
                            if (arrBC.get(i).get(1).toString().length() > 100) {
                                // Convert byte64 to byte
                                byte[] data = Base64.decode(arrBC.get(i).get(1).toString(), Base64.DEFAULT);

                                //set image file
                                file = General.writeImageFile(context, arrBC.get(i).get(0).toString(), data);

                                if (file != null) {
                                    try {
                                        // Save in database
                                        db.execSQL("UPDATE business SET business_image_path = ? WHERE business_uuid = ?",
                                                new Object[]{String.valueOf(file), arrBC.get(i).get(0).toString()});
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    // Save in database
                                    db.execSQL("UPDATE business SET business_image_path = ? WHERE business_uuid = ?",
                                            new Object[]{arrBC.get(i).get(1).toString(), arrBC.get(i).get(0).toString()});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                //------------------------------ BUSINESS PROCESS END --------------------
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 35) {
            try {
                //------------------------------ BUSINESS TO TAG PROCESS START --------------------
                // Remove all the data from Tag Table
                db.execSQL("DROP TABLE IF EXISTS tag");
                // Recreate
                db.execSQL("CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)");

                ArrayList<ArrayList<String>> getBusinessList = new ArrayList<ArrayList<String>>();
                try {
                    // From Chatroom table get out business chatroom details
                    Cursor cursor = db.rawQuery("SELECT chatroom_unread, chatroom_default_color, chatroom_last_msg, chatroom_last_msg_sender_id, chatroom_last_msg_sender_name, chatroom_show_notification, chatroom_mute_validity, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_last_msg_timestamp, chatroom_name, chatroom_business_uuid, chatroom_id, chatroom_block FROM chatroom WHERE chatroom_type = 'business'", null);

                    if (cursor != null)
                        cursor.moveToFirst();

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> businessDetails = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String value = cursor.getString(i);

                                businessDetails.add(value);
                                Log.i("tag", "blob=>" + cursor.getString(i));
                            }
                            getBusinessList.add(businessDetails);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Nothing is converted when there are no business chatrooms. The tag table
                    // then stays empty after its recreation.
                    if (!getBusinessList.isEmpty()) {
                        // Loop each business details from database and store as tag
                        for (int i = 0; i < getBusinessList.size(); i++) {
                            Tag tag = new Tag();

                            //-----------------BUSINESS DATA START--------------------
                            if (getBusinessList.get(i).get(0) != null) {
                                // A non-numeric value throws NumberFormatException here. The catch
                                // around the whole loop ends the conversion for this row and for
                                // every row after it.
                                tag.setTagUnread(Integer.valueOf(getBusinessList.get(i).get(0).toString()));
                            }
                            if (getBusinessList.get(i).get(1) != null) {
                                tag.setTagDefaultColor(getBusinessList.get(i).get(1).toString());
                            }
                            if (getBusinessList.get(i).get(2) != null) {
                                tag.setTagLastMsg(getBusinessList.get(i).get(2).toString());
                            }

                            if (getBusinessList.get(i).get(3) != null) {
                                tag.setTagLastMsgSenderId(getBusinessList.get(i).get(3).toString());
                            }

                            if (getBusinessList.get(i).get(4) != null) {
                                tag.setTagLastMsgSenderName(getBusinessList.get(i).get(4).toString());
                            }

                            if (getBusinessList.get(i).get(5) != null) {
                                if (getBusinessList.get(i).get(5).toString().equals("1"))
                                    tag.setTagShowNotification(1);
                                else if (getBusinessList.get(i).get(5).toString().equals("0"))
                                    tag.setTagShowNotification(0);
                            }

                            if (getBusinessList.get(i).get(6) != null) {
                                tag.setTagMuteValidity(Long.valueOf(getBusinessList.get(i).get(6).toString()));
                            }

                            if (getBusinessList.get(i).get(7) != null) {
                                tag.setTagRingtone(getBusinessList.get(i).get(7).toString());
                            }

                            if (getBusinessList.get(i).get(8) != null) {
                                if (getBusinessList.get(i).get(8).toString().equals("1"))
                                    tag.setTagPinned(true);
                                else if (getBusinessList.get(i).get(8).toString().equals("0"))
                                    tag.setTagPinned(false);
                            }

                            if (getBusinessList.get(i).get(9) != null) {
                                tag.setTagPinnedTimestamp(Long.valueOf(getBusinessList.get(i).get(9).toString()));
                            }

                            if (getBusinessList.get(i).get(10) != null) {
                                tag.setTagLastMsgTimestamp(Long.valueOf(getBusinessList.get(i).get(10).toString()));
                            }

                            if (getBusinessList.get(i).get(11) != null) {
                                tag.setTagName(getBusinessList.get(i).get(11).toString());
                            }

                            if (getBusinessList.get(i).get(12) != null) {
                                tag.setTagBusinessUuid(getBusinessList.get(i).get(12).toString());
                            }

                            if (getBusinessList.get(i).get(13) != null) {
                                // The old business chatroom's chatroom_id becomes the tag id. Step
                                // 36 relies on this when it copies msg_chatroom_id into msg_tag_id
                                // for business messages.
                                tag.setTagID(getBusinessList.get(i).get(13).toString());
                            }

                            tag.setTagImageInPath(null);
                            tag.setTagImageInByte(null);
                            //-----------------BUSINESS DATA END--------------------

                            //-----------------TAG SAVE DATABASE START--------------------
                            try {

                                ContentValues newValues = new ContentValues();
                                newValues.put("tag_id", tag.getTagID());
                                newValues.put("tag_name", tag.getTagName());

                                if (tag.getTagImageInPath() != null)
                                    newValues.put("tag_image", tag.getTagImageInPath());
                                newValues.put("business_uuid", tag.getTagBusinessUuid());
                                newValues.put("tag_default_color", tag.getTagDefaultColor());
                                newValues.put("tag_unread", tag.getTagUnread());
                                newValues.put("tag_last_msg", tag.getTagLastMsg());
                                newValues.put("tag_last_msg_sender_id", tag.getTagLastMsgSenderId());
                                newValues.put("tag_last_msg_sender_name", tag.getTagLastMsgSenderName());
                                newValues.put("tag_last_msg_timestamp", tag.getTagLastMsgTimestamp());
                                newValues.put("tag_mute_validity", tag.getTagMuteValidity());
                                newValues.put("tag_ringtone", tag.getTagRingtone());
                                // Stored as the strings "1" and "0". The column is declared
                                // INTEGER, so SQLite's type affinity stores them as the integers 1
                                // and 0.
                                if (tag.getTagPinned())
                                    newValues.put("tag_pinned", "1");
                                else
                                    newValues.put("tag_pinned", "0");

                                newValues.put("tag_pinned_timestamp", tag.getTagPinnedTimestamp());
                                newValues.put("tag_show_notification", tag.getTagShowNotification());

                                db.insertWithOnConflict("tag", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //-----------------TAG SAVE DATABASE END--------------------

                            //-----------------BUSINESS TO CHATROOM START--------------------
                            Chatroom chatroom = new Chatroom();
                            if (getBusinessList.get(i).get(12) != null) {
                                // The replacement chatroom is keyed by the business uuid (index
                                // 12). The old row keyed by chatroom_id (index 13) is deleted
                                // after the insert.
                                chatroom.setID(getBusinessList.get(i).get(12).toString());
                            }
                            if (getBusinessList.get(i).get(12) != null) {
                                ArrayList<ArrayList<String>> getBizDetails = new ArrayList<ArrayList<String>>();
                                try {
                                    // From Business database get out Business details
                                    Cursor cursor = db.rawQuery("SELECT business_name, business_image_path FROM business WHERE business_uuid = ?", new String[]{getBusinessList.get(i).get(12).toString()});

                                    if (cursor != null)
                                        cursor.moveToFirst();

                                    if (cursor.moveToFirst()) {
                                        do {
                                            ArrayList<String> businessDetails = new ArrayList<String>();
                                            for (int j = 0; j < cursor.getColumnCount(); j++) {
                                                String value = cursor.getString(j);

                                                businessDetails.add(value);
                                                Log.i("tag", "blob=>" + cursor.getString(j));
                                            }
                                            getBizDetails.add(businessDetails);
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!getBizDetails.isEmpty() && getBizDetails.get(0).get(0) != null) {
                                    //Set Business Name
                                    if (!getBizDetails.get(0).get(0).toString().equals("")) {
                                        chatroom.setName(getBizDetails.get(0).get(0).toString());
                                    }
                                    //Set business Image
                                    if (getBizDetails.get(0).get(1) != null && !getBizDetails.get(0).get(1).toString().equals("") && getBizDetails.get(0).get(1).toString().length() > 0) {
                                        // Under 100 characters the value is used as a path. Over
                                        // 100 it is read as image data. A value of exactly 100
                                        // characters sets neither.
                                        if (getBizDetails.get(0).get(1).toString().length() < 100) {
                                            chatroom.setPath(getBizDetails.get(0).get(1).toString());
                                        } else if (getBizDetails.get(0).get(1).toString().length() > 100)
                                            chatroom.setImage(General.readImageFile(getBizDetails.get(0).get(1).toString()));
                                    }
                                }
                            }

                            // Belong id comes from the current username on the application object,
                            // not from the stored chatroom row.
                            chatroom.setBelongID(application.getUsername());

                            if (getBusinessList.get(i).get(0) != null)
                                chatroom.setUnread(Integer.valueOf(getBusinessList.get(i).get(0).toString()));

                            chatroom.setType("business");

                            if (getBusinessList.get(i).get(1) != null)
                                chatroom.setDefaultColor(getBusinessList.get(i).get(1).toString());

                            if (getBusinessList.get(i).get(2) != null)
                                chatroom.setLastMessage(getBusinessList.get(i).get(2).toString());

                            if (getBusinessList.get(i).get(3) != null)
                                chatroom.setLastMessageSenderID(getBusinessList.get(i).get(3).toString());

                            if (getBusinessList.get(i).get(4) != null)
                                chatroom.setLastMessageSenderName(getBusinessList.get(i).get(4).toString());

                            if (getBusinessList.get(i).get(10) != null)
                                chatroom.setLastMessageTimestamp(Long.valueOf(getBusinessList.get(i).get(10).toString()));

                            if (getBusinessList.get(i).get(5) != null) {
                                if (getBusinessList.get(i).get(5).toString().equals("1"))
                                    chatroom.setShowNotification(1);
                                else if (getBusinessList.get(i).get(5).toString().equals("0"))
                                    chatroom.setShowNotification(0);
                            }

                            if (getBusinessList.get(i).get(7) != null)
                                chatroom.setRingtone(getBusinessList.get(i).get(7).toString());

                            if (getBusinessList.get(i).get(8) != null) {
                                if (getBusinessList.get(i).get(8).toString().equals("1"))
                                    chatroom.setPinned(true);
                                else if (getBusinessList.get(i).get(8).toString().equals("0"))
                                    chatroom.setPinned(false);
                            }

                            if (getBusinessList.get(i).get(9) != null)
                                chatroom.setPinnedTimestamp(Long.valueOf(getBusinessList.get(i).get(9).toString()));

                            if (getBusinessList.get(i).get(14) != null && !getBusinessList.get(i).get(14).toString().equals("")) {
                                if (getBusinessList.get(i).get(14).toString().equals("1"))
                                    chatroom.setBlocked(true);
                                else if (getBusinessList.get(i).get(14).toString().equals("0"))
                                    chatroom.setBlocked(false);
                            }

                            if (getBusinessList.get(i).get(6) != null)
                                chatroom.setMuteTime(Long.valueOf(getBusinessList.get(i).get(6).toString()));
                            //-----------------BUSINESS TO CHATROOM END--------------------

                            // Insert chatroom
                            addChatroom(chatroom);

                            // ------------------Delete Business from Chatroom START---------------------
                            if (getBusinessList.get(i).get(13) != null) {
                                try {
                                    db.execSQL("DELETE FROM chatroom WHERE chatroom_id = ?", new Object[]{getBusinessList.get(i).get(13).toString()});
                                    DatabaseManager.getInstance().closeDatabase();
                                } catch (Exception e) {
                                    Log.i("DatabaseHelper", "Error Query = DELETE FROM chatroom WHERE chatroom_id = '" + getBusinessList.get(i).get(13).toString() + "'");
                                    e.printStackTrace();
                                }
                            }
                            // ------------------Delete Business from Chatroom END---------------------
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //------------------------------ BUSINESS TO TAG PROCESS END --------------------
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 36) {
            try {
                //------------------------------ Update Tag ID to Messages START --------------------
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_tag_id TEXT");

                ArrayList<ArrayList<String>> chatList = new ArrayList<ArrayList<String>>();
                try {
                    // From Chat table get out business messages
                    Cursor cursor = db.rawQuery("SELECT msg_chatroom_id, msg_id FROM chat WHERE msg_chatroom_type = 'business'", null);

                    if (cursor != null)
                        cursor.moveToFirst();

                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> msgDetails = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                String value = cursor.getString(i);

                                msgDetails.add(value);
                                Log.i("tag", "blob=>" + cursor.getString(i));
                            }
                            chatList.add(msgDetails);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (!chatList.isEmpty()) {
                        for (int i = 0; i < chatList.size(); i++) {
                            // The chatroom id is copied into msg_tag_id before msg_chatroom_id is
                            // cleared. Reversing these two updates would copy NULL. Rows with a
                            // null chatroom id or msg_id are left untouched.
                            if (chatList.get(i).get(0) != null &&
                                chatList.get(i).get(1) != null) {
                                // Matched on msg_id, so every row sharing a msg_id gets the same
                                // tag id.
                                String query = "UPDATE chat SET msg_tag_id = ? WHERE msg_id = ?";
                                try {
                                    db.execSQL(query, new Object[]{chatList.get(i).get(0).toString(), chatList.get(i).get(1).toString()});
                                } catch (Exception e) {
                                    Log.i("DatabaseHelper", "Error Query = " + query);
                                    e.printStackTrace();
                                }

                                String query2 = "UPDATE chat SET msg_chatroom_id = NULL" +
                                        " WHERE msg_id = ?";
                                try {
                                    db.execSQL(query2, new Object[]{chatList.get(i).get(1).toString()});
                                } catch (Exception e) {
                                    Log.i("DatabaseHelper", "Error Query = " + query2);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //------------------------------ Update Tag ID to Messages END --------------------
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 37) {
            try {
                // The column is added first so the UPDATE below has something to fill.
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_app_launched INTEGER");

                // Set all data as true
                db.execSQL("UPDATE chat SET msg_app_launched = 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 38) {
            try {
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_shown INTEGER");

                // Set all data as true
                db.execSQL("UPDATE chat SET msg_shown = 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 39) {
            try {
                String username = "";

                //------------------------------ Split Business to Business Tab START --------------------
                // Create chatroom_department_name field
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_department_name TEXT");

                // Delete non-private chatrooms
                db.execSQL("DELETE FROM chatroom WHERE chatroom_type != 'private'");

                // Get the latest user name
                // Get username from user_belong_id
                ArrayList<ArrayList<String>> arrUserName = new ArrayList<ArrayList<String>>();
                // No ORDER BY is used. The loop keeps the last non-empty msg_chatroom_belong_id in
                // scan order, and the result stays "" when no message has one.
                Cursor cursor = db.rawQuery("SELECT msg_chatroom_belong_id FROM chat", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> arr = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                arr.add(cursor.getString(i));
                            }
                            arrUserName.add(arr);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                if (!arrUserName.isEmpty()) {
                    for (int i = 0; i < arrUserName.size(); i++) {
                        if (arrUserName.get(i).get(0) != null) {
                            if (!arrUserName.get(i).get(0).toString().equals("")) {
                                username = arrUserName.get(i).get(0).toString();
                            }
                        }
                    }
                }
                Log.i(tag, "username = " + username);

                // Transfer Business to chatroom table
                // Get all business from Business table
                ArrayList<ArrayList<String>> arrBizDetails = new ArrayList<ArrayList<String>>();
                // Positions: 0 business_user_uuid, 1 business_uuid, 2 business_name, 3
                // business_image_path, 4 followed, 5 pin, 6 pin timestamp, 7 block.
                Cursor bizCursor = db.rawQuery("SELECT business_user_uuid, business_uuid, business_name, business_image_path, business_followed, business_pin, business_pin_timestamp, business_block FROM business", null);
                if (bizCursor != null) {
                    bizCursor.moveToFirst();
                    if (bizCursor.moveToFirst()) {
                        do {
                            ArrayList<String> arrBizDet = new ArrayList<String>();
                            for (int i = 0; i < bizCursor.getColumnCount(); i++) {
                                arrBizDet.add(bizCursor.getString(i));
                            }
                            arrBizDetails.add(arrBizDet);
                        } while (bizCursor.moveToNext());
                    }
                    bizCursor.close();
                }

                if (!arrBizDetails.isEmpty()) {
                    for (int i = 0; i < arrBizDetails.size(); i++) {
                        Chatroom chatroom = new Chatroom();

                        chatroom.setID(arrBizDetails.get(i).get(1).toString() + "@im.example");
                        chatroom.setUuid(arrBizDetails.get(i).get(1).toString());
                        // Indexes 0 to 2 are read without null checks. A null user uuid, uuid or
                        // name throws, and the catch at the end of this step abandons the
                        // remaining businesses.
                        chatroom.setUserUuid(arrBizDetails.get(i).get(0).toString());
                        chatroom.setName(arrBizDetails.get(i).get(2).toString());
                        if (arrBizDetails.get(i).get(3) != null) {
                            if (arrBizDetails.get(i).get(3).toString().length() > 0) {
                                chatroom.setImage(General.readImageFile(arrBizDetails.get(i).get(3).toString()));
                            } else
                                chatroom.setImage(null);
                        } else
                            chatroom.setImage(null);

                        if (arrBizDetails.get(i).get(4) != null) {
                            if (arrBizDetails.get(i).get(4).toString().equals("1"))
                                chatroom.setFollowed(true);
                            else
                                chatroom.setFollowed(false);
                        } else
                            chatroom.setFollowed(false);

                        if (arrBizDetails.get(i).get(5) != null) {
                            if (arrBizDetails.get(i).get(5).toString().equals("1"))
                                chatroom.setPinned(true);
                            else
                                chatroom.setPinned(false);
                        } else
                            chatroom.setPinned(false);

                        if (arrBizDetails.get(i).get(6) != null) {
                            if (arrBizDetails.get(i).get(6).toString().length() <= 0 && arrBizDetails.get(i).get(6).toString().equals("0")) {
                                chatroom.setPinnedTimestamp(0L);
                            } else {
                                chatroom.setPinnedTimestamp(Long.valueOf(arrBizDetails.get(i).get(6).toString()));
                            }
                        }

                        if (arrBizDetails.get(i).get(7) != null) {
                            if (arrBizDetails.get(i).get(7).toString().equals("1"))
                                chatroom.setBlocked(true);
                            else
                                chatroom.setBlocked(false);
                        }

                        /* Get all tag and get latest tag info */
                        ArrayList<ArrayList<String>> arrTagbyBizUUID = new ArrayList<ArrayList<String>>();
                        // tag_last_msg_timestamp is a TEXT column, so this ORDER BY compares text,
                        // not numbers. The loop below compares the values as Long, so it still
                        // finds the numerically latest tag.
                        Cursor tagCursor = db.rawQuery("SELECT tag_name, tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_unread FROM tag WHERE business_uuid = ? ORDER BY tag_last_msg_timestamp DESC", new String[]{arrBizDetails.get(i).get(1).toString()});
                        if (tagCursor != null) {
                            tagCursor.moveToFirst();
                            if (tagCursor.moveToFirst()) {
                                do {
                                    ArrayList<String> tgList = new ArrayList<String>();
                                    for (int j = 0; j < tagCursor.getColumnCount(); j++) {
                                        tgList.add(tagCursor.getString(j));
                                    }
                                    arrTagbyBizUUID.add(tgList);
                                } while (tagCursor.moveToNext());
                            }
                            tagCursor.close();
                        }
                        if (!arrTagbyBizUUID.isEmpty()) {
                            int unread = 0;
                            for (int j = 0; j < arrTagbyBizUUID.size(); j++) {
                                // Get those the latest Tag Time
                                if (chatroom.getLastMessageTimestamp() == 0) {
                                    // set
                                    chatroom.setDepartmentName(arrTagbyBizUUID.get(j).get(0).toString());
                                    chatroom.setLastMessage(arrTagbyBizUUID.get(j).get(1).toString());
                                    chatroom.setLastMessageSenderID(arrTagbyBizUUID.get(j).get(2).toString());
                                    if (arrTagbyBizUUID.get(j).get(3) != null)
                                        chatroom.setLastMessageSenderName(arrTagbyBizUUID.get(j).get(3).toString());
                                    chatroom.setLastMessageTimestamp(Long.valueOf(arrTagbyBizUUID.get(j).get(4).toString()));
                                } else if (Long.valueOf(arrTagbyBizUUID.get(j).get(4).toString()) > chatroom.getLastMessageTimestamp()) {
                                    // replace
                                    chatroom.setDepartmentName(arrTagbyBizUUID.get(j).get(0).toString());
                                    chatroom.setLastMessage(arrTagbyBizUUID.get(j).get(1).toString());
                                    chatroom.setLastMessageSenderID(arrTagbyBizUUID.get(j).get(2).toString());
                                    if (arrTagbyBizUUID.get(j).get(3) != null)
                                        chatroom.setLastMessageSenderName(arrTagbyBizUUID.get(j).get(3).toString());
                                    chatroom.setLastMessageTimestamp(Long.valueOf(arrTagbyBizUUID.get(j).get(4).toString()));
                                }
                                // Count the tags with unread messages
                                if (Integer.valueOf(arrTagbyBizUUID.get(j).get(5).toString()) > 0) {
                                    unread += 1;
                                }
                            }
                            chatroom.setUnread(unread);
                            chatroom.setType("business");
                            chatroom.setBelongID(username);
                            // A mute time of 0 means no business chatroom starts muted after this
                            // step.
                            chatroom.setMuteTime(Long.valueOf(0));

                            // Only businesses that have at least one tag reach this insert. A
                            // business without tags gets no chatroom row after step 39.
                            ContentValues newValues = new ContentValues();
                            if (chatroom.getRowID() != 0)
                                newValues.put("id", chatroom.getRowID());

                            newValues.put("chatroom_id", chatroom.getID());
                            newValues.put("chatroom_name", chatroom.getName());
                            if (chatroom.getImage() != null) {
                                String path = String.valueOf(General.writeImageFile(context, chatroom.getID(), chatroom.getImage()));
                                if (path != null || !path.equals("")) {
                                    newValues.put("chatroom_image_path", path);
                                }
                            }
                            newValues.put("chatroom_belong_id", username);
                            newValues.put("chatroom_unread", chatroom.getUnread());
                            newValues.put("chatroom_type", "business");
                            newValues.put("chatroom_last_msg", chatroom.getLastMessage());
                            newValues.put("chatroom_last_msg_sender_id", chatroom.getLastMessageSenderID());
                            newValues.put("chatroom_last_msg_sender_name", chatroom.getLastMessageSenderName());
                            newValues.put("chatroom_last_msg_timestamp", chatroom.getLastMessageTimestamp());
                            newValues.put("chatroom_business_uuid", chatroom.getUuid());
                            if (chatroom.isPinned())
                                newValues.put("chatroom_pin", 1);
                            else
                                newValues.put("chatroom_pin", 0);
                            newValues.put("chatroom_pin_timestamp", chatroom.getPinnedTimestamp());
                            if (chatroom.isBlocked())
                                newValues.put("chatroom_block", 1);
                            else
                                newValues.put("chatroom_block", 0);
                            newValues.put("chatroom_mute_validity", chatroom.getMuteTime());
                            newValues.put("chatroom_department_name", chatroom.getDepartmentName());

                            // chatroom has only the id primary key, so REPLACE applies only when
                            // the same id is supplied.
                            long returnValue = db.insertWithOnConflict("chatroom", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

                            Log.i(tag, "returnValue = " + returnValue);
                        }
                    }
                }
                //------------------------------ Split Business to Business Tab END --------------------
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 40) {
            try {
                db.execSQL("ALTER TABLE tag ADD COLUMN tag_shown INTEGER");

                // Set all data as true
                db.execSQL("UPDATE tag SET tag_shown = 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 41) {
            try {
                // Add app launch DB record
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_app_launched INTEGER");

                // Set all data as true
                db.execSQL("UPDATE chatroom SET chatroom_app_launched = 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 42) {
            try {
                // Get all the chatroom JID
                ArrayList<ArrayList<String>> arrChatroomJIDDetails = new ArrayList<ArrayList<String>>();
                Cursor cursor = db.rawQuery("SELECT chatroom_id FROM chatroom WHERE chatroom_type != 'business'", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> arr = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                arr.add(cursor.getString(i));
                            }
                            arrChatroomJIDDetails.add(arr);
                        } while (cursor.moveToNext());
                    }
                }

                if (!arrChatroomJIDDetails.isEmpty()) {
                    for (int i = 0; i < arrChatroomJIDDetails.size(); i++) {
                        // The local part of the JID is matched against contactlist.phone_number.
                        // An id without '@' is used whole.
                        String username = arrChatroomJIDDetails.get(i).get(0).toString().split("\\@")[0];

                        // From contact list get out those contact list
                        ArrayList<ArrayList<String>> arrContactDetails = new ArrayList<ArrayList<String>>();
                        // Depends on the contactlist rows written by step 34, whose phone_number
                        // holds the username.
                        Cursor cursor1 = db.rawQuery("SELECT name FROM contactlist WHERE phone_number = ?", new String[]{username});
                        if (cursor1 != null) {
                            cursor1.moveToFirst();
                            if (cursor1.moveToFirst()) {
                                do {
                                    ArrayList<String> nameAL = new ArrayList<String>();
                                    for (int j = 0; j < cursor1.getColumnCount(); j++) {
                                        nameAL.add(cursor1.getString(j));
                                    }
                                    arrContactDetails.add(nameAL);
                                } while (cursor1.moveToNext());
                            }
                        }

                        // Check whether got record in contact table or not
                        if (!arrContactDetails.isEmpty()) {
                            if (arrContactDetails.get(0).get(0) != null) {
                                // Uses the contact's stored name when the contact has one;
                                // otherwise the number is shown in international format.
                                db.execSQL("UPDATE chatroom SET chatroom_name = ? WHERE chatroom_id = ?",
                                        new Object[]{arrContactDetails.get(0).get(0).toString(), arrChatroomJIDDetails.get(i).get(0).toString()});
                            } else {
                                // Display Number
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                String formattedPhoneNumber = username;
                                try {
                                    // The number is parsed with the device country as the default
                                    // region, so a number without a leading '+' counts as national
                                    // to that region. If the locale has no country, only '+'
                                    // numbers parse. On failure, the raw local part is kept as the
                                    // name.
                                    formattedPhoneNumber = phoneUtil.format(phoneUtil.parse(username, Locale.getDefault().getCountry().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                } catch (NumberParseException e) {
                                    System.err.println("NumberParseException was thrown: " + e.toString());
                                }

                                db.execSQL("UPDATE chatroom SET chatroom_name = ? WHERE chatroom_id = ?",
                                        new Object[]{formattedPhoneNumber, arrChatroomJIDDetails.get(i).get(0).toString()});
                            }
                        } else {
                            // Display Number
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            String formattedPhoneNumber = username;
                            try {
                                formattedPhoneNumber = phoneUtil.format(phoneUtil.parse(username, Locale.getDefault().getCountry().toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            } catch (NumberParseException e) {
                                System.err.println("NumberParseException was thrown: " + e.toString());
                            }

                            db.execSQL("UPDATE chatroom SET chatroom_name = ? WHERE chatroom_id = ?",
                                    new Object[]{formattedPhoneNumber, arrChatroomJIDDetails.get(i).get(0).toString()});
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 43) {
            try {
                // Create msg_storage_size
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_storage_size INTEGER");

                // Get all the message from Chat Table
                // Get the size of the text
                ArrayList<ArrayList<String>> arrMsgDetails = new ArrayList<ArrayList<String>>();
                Cursor cursor = db.rawQuery("SELECT msg_id, msg_content FROM chat ", null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        do {
                            ArrayList<String> arr = new ArrayList<String>();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                arr.add(cursor.getString(i));
                            }
                            arrMsgDetails.add(arr);
                        } while (cursor.moveToNext());
                    }
                }

                if (!arrMsgDetails.isEmpty()) {
                    for (int i = 0; i < arrMsgDetails.size(); i++) {
                        // Only get size for non-empty content message
                        if (!arrMsgDetails.get(i).get(1).equals("")) {
                            // Size is the byte length in the platform default charset, which is
                            // UTF-8 on Android. For example, "héllo" is 6 bytes because é takes
                            // two. A null msg_content throws at the equals check above, and the
                            // catch ends this step for all remaining messages.
                            long size = arrMsgDetails.get(i).get(1).toString().getBytes().length;
                            db.execSQL("UPDATE chat SET msg_storage_size = ? WHERE msg_id = ?",
                                    new Object[]{String.valueOf(size), arrMsgDetails.get(i).get(0).toString()});
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 44) {
            try {
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_read_status INTEGER");
                db.execSQL("ALTER TABLE tag ADD COLUMN tag_read_status INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 45) {
            try {
                //Update Chatroom record
                ArrayList<ArrayList<String>> arrChatroomDetails = new ArrayList<ArrayList<String>>();
                // Rows with an empty unread value are skipped. A NULL unread throws at the equals
                // check, and the catch ends this step for the remaining chatrooms.
                Cursor cr = db.rawQuery("SELECT chatroom_id, chatroom_read_status, chatroom_unread FROM chatroom", null);
                if (cr != null) {
                    cr.moveToFirst();
                    if (cr.moveToFirst()) {
                        do {
                            ArrayList<String> arr = new ArrayList<String>();
                            for (int i = 0; i < cr.getColumnCount(); i++) {
                                arr.add(cr.getString(i));
                            }
                            arrChatroomDetails.add(arr);
                        } while (cr.moveToNext());
                    }
                }

                if (!arrChatroomDetails.isEmpty()) {
                    for (int i = 0; i < arrChatroomDetails.size(); i++) {
                        // Only for messages is not 0
                        if (!arrChatroomDetails.get(i).get(2).equals("")) {
                            if (Integer.valueOf(arrChatroomDetails.get(i).get(2).toString()) > 0) {
                                db.execSQL("UPDATE chatroom SET chatroom_read_status = 0 WHERE chatroom_id = ?", new Object[]{arrChatroomDetails.get(i).get(0).toString()});
                            }
                        }
                    }
                }

                //Update Tag Table record
                ArrayList<ArrayList<String>> arrTagDetails = new ArrayList<ArrayList<String>>();
                Cursor cr1 = db.rawQuery("SELECT tag_id, tag_read_status, tag_unread FROM tag", null);
                if (cr1 != null) {
                    cr1.moveToFirst();
                    if (cr1.moveToFirst()) {
                        do {
                            ArrayList<String> arr = new ArrayList<String>();
                            for (int i = 0; i < cr1.getColumnCount(); i++) {
                                arr.add(cr1.getString(i));
                            }
                            arrTagDetails.add(arr);
                        } while (cr1.moveToNext());
                    }
                }

                if (!arrTagDetails.isEmpty()) {
                    for (int i = 0; i < arrTagDetails.size(); i++) {
                        // Only for messages is not 0
                        if (!arrTagDetails.get(i).get(2).equals("")) {
                            if (Integer.valueOf(arrTagDetails.get(i).get(2).toString()) > 0) {
                                db.execSQL("UPDATE tag SET tag_read_status = 0 WHERE tag_id = ?", new Object[]{arrTagDetails.get(i).get(0).toString()});
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any existing preferences are discarded. The table is recreated empty.
        if (oldVersion < 46) {
            try {
                db.execSQL("DROP TABLE IF EXISTS chatroompreference");
                db.execSQL("CREATE TABLE IF NOT EXISTS chatroompreference (id INTEGER PRIMARY KEY, chat_room_id TEXT, tag TEXT, ringtone TEXT, mute_validity INTEGER, show_notification INTEGER, modified_date INTEGER)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 47) {
            try {
                // Create msg_reply_id
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_reply_id TEXT");
                // Create msg_reply_type
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_reply_type TEXT");
                // Create msg_reply_content
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_reply_content TEXT");
                // Create msg_reply_media
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_reply_media TEXT");
                // Create msg_reply_from
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_reply_from TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // From here on, several steps have no try/catch. Any exception in them escapes onUpgrade
        // and rolls back the whole upgrade transaction.
        if (oldVersion < 48) {
            // Create msg_deleted
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_deleted INTEGER");
            // Create msg_deleted_pending
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_deleted_pending INTEGER");
            db.execSQL("UPDATE chat SET msg_deleted = 0");
            db.execSQL("UPDATE chat SET msg_deleted_pending = 0");
        }

        if (oldVersion < 49) {
            // Create chatroom_last_msg_deleted
            db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_last_msg_deleted INTEGER");
            db.execSQL("UPDATE chatroom SET chatroom_last_msg_deleted = 0");
        }

        if (oldVersion < 50) {
            // Create msg_delivered
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_delivered INTEGER");
            // Create msg_delivered_time
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_delivered_time TEXT");
        }

        if (oldVersion < 51) {
            db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_is_pending INTEGER");
            db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_is_sent INTEGER");
            db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_is_delivered INTEGER");
        }

        if (oldVersion < 52) {
            try{
                db.execSQL("DROP TABLE IF EXISTS groupinfo");
                db.execSQL("DROP TABLE IF EXISTS groupmember");

                // Groups start with an empty table. The column list already includes the ones
                // steps 53 and 115 add, so those ALTERs throw on installs that ran this step.
                db.execSQL("CREATE TABLE IF NOT EXISTS groupinfo (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, groupName TEXT, groupType TEXT, groupImage TEXT, groupLink TEXT, groupDescription TEXT, groupWelcomeMessage TEXT, groupWelcomeMessageStatus INTEGER, groupCallbackURL TEXT, groupCreatorJid TEXT, createdTimeStamp INTEGER, groupActive INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, memberName TEXT, memberType TEXT, memberJid TEXT, memberImage TEXT, inviterJid TEXT, appointerJid TEXT, removerJid TEXT, removedTimeStamp INTEGER, appointedTimeStamp INTEGER, memberJoinTime INTEGER, memberActive INTEGER)");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 53){
            try{
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN groupCreatorJid TEXT");
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN createdTimeStamp INTEGER");
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        if (oldVersion < 54) {
            try{
                db.execSQL("DROP TABLE IF EXISTS groupmessagestatus");
                db.execSQL("CREATE TABLE IF NOT EXISTS groupmessagestatus (id INTEGER PRIMARY KEY, msg_id TEXT, member_jid TEXT , timestamp INTEGER, group_jid TEXT)");

                db.execSQL("ALTER TABLE chat ADD COLUMN msg_receipient_count INTEGER");
                // Existing messages start with a recipient count of 0.
                db.execSQL("UPDATE chat SET msg_receipient_count = 0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        if(oldVersion < 55){
            try{
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_content_type TEXT");
                // Existing rows get '' instead of NULL, so readers that compare strings don't meet
                // NULL here.
                db.execSQL("UPDATE chat SET msg_content_type = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 56){
            try{
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_last_msg_content_type TEXT");
                db.execSQL("UPDATE chatroom SET chatroom_last_msg_content_type = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 57){
            try{
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_affected_jid TEXT");
                db.execSQL("UPDATE chat SET msg_affected_jid = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        if(oldVersion < 58){
            try{
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_last_msg_affected_jid TEXT");
                db.execSQL("UPDATE chatroom SET chatroom_last_msg_affected_jid = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 59){
            // The media table is recreated empty. aes_key and file_size are already declared here,
            // so steps 63 and 82 throw "duplicate column" on installs that ran this step.
            db.execSQL("DROP TABLE IF EXISTS mediafile");
            db.execSQL("CREATE TABLE IF NOT EXISTS mediafile (id INTEGER PRIMARY KEY, msg_id TEXT, msg_belong_id TEXT , msg_chatroom_id TEXT , file_path TEXT , file_s3_get_path TEXT , file_s3_put_path TEXT , file_upload_mime_type TEXT , file_upload_ext TEXT , file_name TEXT , file_indicator  TEXT , file_video_thumbnail  TEXT , file_upload_size INTEGER, file_outgoing INTEGER, file_time INTEGER, file_size INTEGER, aes_key TEXT)");
        }

        if(oldVersion < 60){
            try {
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_url TEXT");
                // Create encryption table
                db.execSQL("DROP TABLE IF EXISTS encryptionkey");
                // Key rows are discarded and the table starts empty.
                db.execSQL("CREATE TABLE IF NOT EXISTS encryptionkey (id INTEGER PRIMARY KEY, jid TEXT, jid_type TEXT, public_key TEXT, private_key TEXT, timestamp INTEGER, active INTEGER, is_key_pair INTEGER, pair_timestamp INTEGER, rand_key TEXT)");

                db.execSQL("ALTER TABLE chat ADD COLUMN msg_decoded INTEGER");
                // Existing messages count as already decoded.
                db.execSQL("UPDATE chat SET msg_decoded = 1");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 61){
            try {
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_archive INTEGER");
                db.execSQL("UPDATE chatroom SET chatroom_archive = 0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 62){
            try {
                db.execSQL("ALTER TABLE chat ADD COLUMN media_row_id TEXT");
                // '' rather than NULL for messages that existed before media rows were linked.
                db.execSQL("UPDATE chat SET media_row_id = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 63){
            try {
                db.execSQL("ALTER TABLE mediafile ADD COLUMN aes_key TEXT");
                db.execSQL("UPDATE mediafile SET aes_key = ''");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 64){
            try {
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_starred INTEGER");
                db.execSQL("UPDATE chat SET msg_starred = 0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 65){
            try {
                // Chatroom & Tag receive indicator
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_receive_indicator INTEGER");
                // Every row starts at 3. The code below then overwrites tags and chatrooms with 1
                // or 2 wherever it finds a match.
                db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 3");

                db.execSQL("ALTER TABLE tag ADD COLUMN tag_receive_indicator INTEGER");
                db.execSQL("UPDATE tag SET tag_receive_indicator = 3");

                /*           READ FROM TAGS TABLE          */
                        ArrayList<ArrayList<String>> arrTagDetails = new ArrayList<ArrayList<String>>();
                        Cursor cr1 = db.rawQuery("SELECT tag_id FROM tag", null);
                        if (cr1 != null) {
                            cr1.moveToFirst();
                            if (cr1.moveToFirst()) {
                                do {
                                    ArrayList<String> arr = new ArrayList<String>();
                                    for (int i = 0; i < cr1.getColumnCount(); i++) {
                                        arr.add(cr1.getString(i));
                                    }
                                    arrTagDetails.add(arr);
                                } while (cr1.moveToNext());
                            }
                            cr1.close();
                        }

                        if (!arrTagDetails.isEmpty()) {
                            for (int i = 0; i < arrTagDetails.size(); i++) {
                                if (arrTagDetails.get(i).get(0) != null) {
                                    if (!arrTagDetails.get(i).get(0).toString().equals("")) {
                                        String tagID = arrTagDetails.get(i).get(0).toString();

                                        // Check specific tag's unread message
                                        int totalMessageCount = 0;
                                        // tag_unread is replaced with the count of unshown
                                        // messages only when that count is positive. A tag with
                                        // none gets indicator 2 and keeps its old tag_unread,
                                        // which the business-level count below still reads.
                                        Cursor c = db.rawQuery("SELECT COUNT(*) FROM chat WHERE msg_tag_id = ? AND msg_shown = 0", new String[]{tagID});
                                        if (c != null) {
                                            c.moveToFirst();
                                            totalMessageCount = c.getInt(0);

                                            c.close();
                                        }

                                        if (totalMessageCount > 0) {
                                            // Update receive indicator
                                            db.execSQL("UPDATE tag SET tag_receive_indicator = 1, tag_unread = " + totalMessageCount + " WHERE tag_id = ?", new Object[]{tagID});
                                        } else
                                            db.execSQL("UPDATE tag SET tag_receive_indicator = 2 WHERE tag_id = ?", new Object[]{tagID});
                                    }
                                }
                            }
                        }

                        /*           READ FROM CHATROOM TABLE          */
                        // Chatroom (business)
                        ArrayList<ArrayList<String>> arrChatBizDetails = new ArrayList<ArrayList<String>>();
                        Cursor crgb = db.rawQuery("SELECT chatroom_id FROM chatroom WHERE chatroom_type = 'business'", null);
                        if (crgb != null) {
                            crgb.moveToFirst();

                            if (crgb.moveToFirst()) {
                                do {
                                    ArrayList<String> bList = new ArrayList<String>();
                                    for (int i = 0; i < crgb.getColumnCount(); i++) {
                                        bList.add(crgb.getString(i));
                                    }
                                    arrChatBizDetails.add(bList);
                                } while (crgb.moveToNext());
                            }
                            crgb.close();
                        }

                        if (!arrChatBizDetails.isEmpty()) {
                            for (int i = 0; i < arrChatBizDetails.size(); i++) {
                                if (arrChatBizDetails.get(i).get(0) != null) {
                                    if (!arrChatBizDetails.get(i).get(0).toString().equals("")) {
                                        // In seconds. tag_mute_validity is compared against this
                                        // value, so the comparison only holds if that column is
                                        // stored in seconds too.
                                        long currentTime = System.currentTimeMillis() / 1000;
                                        String jid = arrChatBizDetails.get(i).get(0).toString();
                                        String uuid = jid.split("@")[0];
                                        int totalAndMuteTagNotice = -1;
                                        int totalAndMuteTagBest = -1;
                                        int totalNormalTag = -1;
                                        int totalMuteTag = -1;
                                        // 1. check got message tag + not mute
                                        Cursor gotMessageTagCursor = db.rawQuery("SELECT COUNT(*) FROM tag WHERE business_uuid = ? AND tag_receive_indicator = 1 AND tag_unread > 0 AND tag_mute_validity <= " + currentTime, new String[]{uuid});
                                        if (gotMessageTagCursor != null) {
                                            gotMessageTagCursor.moveToFirst();
                                            totalAndMuteTagNotice = gotMessageTagCursor.getInt(0);
                                            gotMessageTagCursor.close();
                                        }

                                        if (totalAndMuteTagNotice > 0) {
                                            // got message, not mute
                                            db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 1, chatroom_unread = " + totalAndMuteTagNotice + " WHERE chatroom_id = ?", new Object[]{jid});
                                        } else {
                                            // 2. check tags with indicator 2 that are not muted
                                            Cursor gotRecommendationSemiTagCursor = db.rawQuery("SELECT COUNT(*) FROM tag WHERE business_uuid = ? AND tag_receive_indicator = 2 AND tag_unread > 0 AND tag_mute_validity <= " + currentTime, new String[]{uuid});
                                            if (gotRecommendationSemiTagCursor != null) {
                                                gotRecommendationSemiTagCursor.moveToFirst();
                                                totalAndMuteTagBest = gotRecommendationSemiTagCursor.getInt(0);
                                                gotRecommendationSemiTagCursor.close();
                                            }

                                            if (totalAndMuteTagBest > 0) {
                                                db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 2, chatroom_unread = " + totalAndMuteTagBest + " WHERE chatroom_id = ?", new Object[]{jid});
                                            } else {
                                                // 3. count muted tags with unread messages
                                                Cursor normalTagCursor = db.rawQuery("SELECT COUNT(*) FROM tag WHERE business_uuid = ? AND tag_receive_indicator = 2 AND tag_mute_validity >= " + currentTime + " AND tag_unread > 0", new String[]{uuid});
                                                if (normalTagCursor != null) {

                                                    normalTagCursor.moveToFirst();
                                                    totalNormalTag = normalTagCursor.getInt(0);
                                                    normalTagCursor.close();
                                                }

                                                Cursor muteTagCursor = db.rawQuery("SELECT COUNT(*) FROM tag WHERE business_uuid = ? AND tag_receive_indicator = 1 AND tag_mute_validity >= " + currentTime + " AND tag_unread > 0", new String[]{uuid});
                                                if (muteTagCursor != null) {
                                                    muteTagCursor.moveToFirst();
                                                    totalMuteTag = muteTagCursor.getInt(0);
                                                    muteTagCursor.close();
                                                }

                                                int totalSet = -1;
                                                // Stays -1 only if a cursor came back null. The
                                                // chatroom then gets indicator 3 and unread 0, like
                                                // a business with nothing unread.
                                                if (totalNormalTag != -1 && totalMuteTag != -1) {
                                                    totalSet = totalNormalTag + totalMuteTag;
                                                }

                                                if (totalSet > 0) {
                                                    db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 3, chatroom_unread = " + totalSet + " WHERE chatroom_id = ?", new Object[]{jid});
                                                }else{
                                                    db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 3, chatroom_unread = 0 WHERE chatroom_id = ?", new Object[]{jid});
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Chatroom (non business)
                        ArrayList<ArrayList<String>> arrChatDetails = new ArrayList<ArrayList<String>>();
                        Cursor crgn = db.rawQuery("SELECT chatroom_id FROM chatroom WHERE chatroom_type != 'business'", null);
                        if (crgn != null) {
                            crgn.moveToFirst();

                            if (crgn.moveToFirst()) {
                                do {
                                    ArrayList<String> arr = new ArrayList<String>();
                                    for (int i = 0; i < crgn.getColumnCount(); i++) {
                                        arr.add(crgn.getString(i));
                                    }
                                    arrChatDetails.add(arr);
                                } while (crgn.moveToNext());
                            }
                            crgn.close();
                        }

                        if (!arrChatDetails.isEmpty()) {
                            for (int i = 0; i < arrChatDetails.size(); i++) {
                                if (arrChatDetails.get(i).get(0) != null) {
                                    if (!arrChatDetails.get(i).get(0).toString().equals("")) {
                                        String chatroomJID = arrChatDetails.get(i).get(0).toString();

                                        // Check chat message that had not been viewed and get the count
                                        int totalMessageCount = 0;
                                        // Non-business chatrooms count messages, not tags. Unread
                                        // becomes the number of messages with msg_shown = 0.
                                        Cursor c1 = db.rawQuery("SELECT COUNT(*) FROM chat WHERE msg_chatroom_id = ? AND msg_shown = 0", new String[]{chatroomJID});
                                        if (c1 != null) {
                                            c1.moveToFirst();
                                            totalMessageCount = c1.getInt(0);

                                            c1.close();
                                        }

                                        if (totalMessageCount > 0) {
                                            // Update Indicator for chatroom
                                            db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 1, chatroom_unread = " + totalMessageCount + " WHERE chatroom_id = ?", new Object[]{chatroomJID});
                                        } else {
                                            db.execSQL("UPDATE chatroom SET chatroom_receive_indicator = 2 WHERE chatroom_id = ?", new Object[]{chatroomJID});
                                        }
                                    }
                                }
                            }
                        }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 66){
                // Applies to every existing chatroom, including any archived since step 61, so all
                // of them come back unarchived.
                db.execSQL("UPDATE chatroom SET chatroom_archive = 0");
        }

        if(oldVersion < 68){
                db.execSQL("DROP TABLE IF EXISTS businessaccount");
                db.execSQL("DROP TABLE IF EXISTS businessstaff");
                db.execSQL("DROP TABLE IF EXISTS livechat");
                db.execSQL("DROP TABLE IF EXISTS livechatuser");
                db.execSQL("DROP TABLE IF EXISTS vcard");
                db.execSQL("CREATE TABLE IF NOT EXISTS businessaccount (id INTEGER PRIMARY KEY, business_jid TEXT, business_name TEXT, business_role TEXT, stream_bare_jid TEXT, active_flag INTEGER, created_timestamp INTEGER, custom_ringtone TEXT, filtered_count INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS businessstaff (id INTEGER PRIMARY KEY, business_jid TEXT, staff_jid TEXT, staff_nick_name TEXT, stream_bare_jid TEXT, tag_name TEXT, active_flag INTEGER, join_timestamp INTEGER, leave_timestamp INTEGER, employee_id TEXT)");

                db.execSQL("CREATE TABLE IF NOT EXISTS livechat(id INTEGER PRIMARY KEY, name_color TEXT, business_jid TEXT, content_type TEXT, custom_tone TEXT, message_body TEXT, sender_jid TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag TEXT, mute_validity INTEGER, created_timestamp INTEGER, filtered_count INTEGER, filtering_conf TEXT,record_type TEXT,unread_mark INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS livechatuser(id INTEGER PRIMARY KEY, unread_count INTEGER, attended_staff_jid TEXT, business_jid TEXT, chatroom_jid TEXT, chatroom_status TEXT, content_type TEXT, message_body TEXT, sender_jid TEXT, sender_name TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag INTEGER, created_timestamp INTEGER, updated_timestamp INTEGER, topic_desc TEXT, record_type TEXT,unread_mark INTEGER, archive INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS vcard(id INTEGER PRIMARY KEY, vcard_image_path TEXT, vcard_nickname TEXT, user_id TEXT)");
        }

        if(oldVersion < 69){
            db.execSQL("DROP TABLE IF EXISTS livechattopic");
            db.execSQL("CREATE TABLE IF NOT EXISTS livechattopic(id INTEGER PRIMARY KEY, business_jid TEXT, topic TEXT, active INTEGER, stream_bare_jid TEXT, created_timestamp INTEGER, topic_desc TEXT, priority INTEGER)");
        }

        if(oldVersion < 70){
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_account_id INTEGER");

            // All existing messages get this one fixed account id. Messages inserted later receive
            // their own value.
            db.execSQL("UPDATE chat SET msg_account_id = -10");

            // Tag table changes
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_live_chatroom_jid TEXT");

            // Existing tags get '' rather than NULL in the three new JID columns.
            db.execSQL("UPDATE tag SET tag_live_chatroom_jid = ''"); // avoid null

            // Tag table changes
            db.execSQL("ALTER TABLE tag ADD COLUMN attended_staff_jid TEXT");

            db.execSQL("UPDATE tag SET attended_staff_jid = ''"); // avoid null

            // Tag table changes
            db.execSQL("ALTER TABLE tag ADD COLUMN attended_employee_jid TEXT");

            db.execSQL("UPDATE tag SET attended_employee_jid = ''"); // avoid null
        }

        if(oldVersion < 71){
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_outgoing_flag INTEGER");

            //-------------- Set the value to chat message START --------------
            // Get username from user_belong_id
            String username = "";
            ArrayList<ArrayList<String>> arrUserName = new ArrayList<ArrayList<String>>();
            // The username is derived the same way as in step 39: the last non-empty belong id in
            // scan order, or "" when none exists.
            Cursor cursor = db.rawQuery("SELECT msg_chatroom_belong_id FROM chat", null);
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.moveToFirst()){
                    do{
                        ArrayList<String> arr = new ArrayList<String>();
                        for(int i=0; i<cursor.getColumnCount(); i++){
                            arr.add(cursor.getString(i));
                        }
                        arrUserName.add(arr);
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }

            if(!arrUserName.isEmpty()){
                for(int i=0; i<arrUserName.size(); i++){
                    if(arrUserName.get(i).get(0) != null){
                        if(!arrUserName.get(i).get(0).toString().equals("")){
                            username = arrUserName.get(i).get(0).toString();
                        }
                    }
                }
            }

            // From chat table get those contact
            ArrayList<ArrayList<String>> arrUserSender = new ArrayList<ArrayList<String>>();
            Cursor crsSender = db.rawQuery("SELECT id, msg_sender_id FROM chat", null);
            if(crsSender != null){
                crsSender.moveToFirst();
                if(crsSender.moveToFirst()){
                    do{
                        ArrayList<String> arr = new ArrayList<String>();
                        for(int i=0; i<crsSender.getColumnCount(); i++){
                            arr.add(crsSender.getString(i));
                        }
                        arrUserSender.add(arr);
                    }while(crsSender.moveToNext());
                }
                crsSender.close();
            }

            if(!arrUserSender.isEmpty()){
                for(int i=0; i<arrUserSender.size(); i++){
                    String msgID = arrUserSender.get(i).get(0).toString();
                    String contactPhoneNumber = "";
                    // Messages with a null sender keep a NULL flag. When no belong id was found,
                    // username is "" and every message with an empty sender is marked outgoing.
                    if(arrUserSender.get(i).get(1) != null){
                        if(!arrUserSender.get(i).get(1).toString().equals("")){
                            contactPhoneNumber = arrUserSender.get(i).get(1).toString();
                        }

                        if(contactPhoneNumber.equals(username)){
                            db.execSQL("UPDATE chat SET msg_outgoing_flag = 1 WHERE id = " + msgID);

                        }else{
                            db.execSQL("UPDATE chat SET msg_outgoing_flag = 0 WHERE id = " + msgID);
                        }
                    }
                }
            }
            //-------------- Set the value to chat message END --------------

        }

        if(oldVersion < 73){
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_last_msg_content_type TEXT");
            // Existing tags are all treated as having a text last message.
            db.execSQL("UPDATE tag SET tag_last_msg_content_type ='text'");
        }

        if(oldVersion < 74){
            // Add livechatuser table archive
            db.execSQL("ALTER TABLE livechatuser ADD COLUMN archive INTEGER");
            // Existing live chat users start unarchived.
            db.execSQL("UPDATE livechatuser SET archive = 0");
        }

        if(oldVersion < 75){
            // Speeds up the business_uuid lookups that the tag queries above use.
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index ON tag (business_uuid)");
        }

        if(oldVersion < 76){
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)");
        }

        if(oldVersion < 77){
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_is_sent INTEGER");
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_is_pending INTEGER");
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_is_delivered INTEGER");
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_is_last_msg_deleted INTEGER");
            db.execSQL("UPDATE tag SET tag_is_sent = 0");
            db.execSQL("UPDATE tag SET tag_is_pending = 0");
            db.execSQL("UPDATE tag SET tag_is_delivered = 0");
            db.execSQL("UPDATE tag SET tag_is_last_msg_deleted = 0");
        }

        if(oldVersion < 78){
            try {
                db.execSQL("ALTER TABLE tag ADD COLUMN tag_belong_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<ArrayList<String>> arrUserNameChat = new ArrayList<ArrayList<String>>();
            // Only the chatroom with the latest last-message timestamp is read. Its belong id is
            // then written to every tag.
            Cursor cursorChats = db.rawQuery("SELECT chatroom_belong_id FROM chatroom ORDER BY chatroom_last_msg_timestamp DESC LIMIT 1", null);
            if(cursorChats != null){
                cursorChats.moveToFirst();
                if(cursorChats.moveToFirst()){
                    do{
                        ArrayList<String> arr = new ArrayList<String>();
                        for(int i=0; i<cursorChats.getColumnCount(); i++){
                            arr.add(cursorChats.getString(i));
                        }
                        arrUserNameChat.add(arr);
                    }while(cursorChats.moveToNext());
                }
                cursorChats.close();
            }

            if(!arrUserNameChat.isEmpty()){
                db.execSQL("UPDATE tag SET tag_belong_id = ?", new Object[]{arrUserNameChat.get(0).get(0).toString()});
            }

        }

        if (oldVersion < 79) {
            // The timestamp conversions run one table after another against the same db, in this
            // fixed order.
            chatroomTimestampSubPart(db);
            chatTimestampSubPart(db);
            businessTimestampSubPart(db);
            tagTimestampsSubPart(db);
            blockedUserTimestampSubPart(db);
            chatroomPreferenceTimestampSubPart(db);
            groupInfoTimestampSubPart(db);
            groupMemberTimestampsSubPart(db);
            groupMessageStatusTimestampSubPart(db);
            encryptionKeyTimestampSubPart(db);
            mediaFileTimestampSubPart(db);

            businessAccountTimestampSubPart(db);
            businessStaffTimestampSubPart(db);
            liveChatTimestampSubPart(db);
            liveChatUserTimestampSubPart(db);
            liveChatTopicTimestampSubPart(db);
        }

        if(oldVersion < 80){
            db.execSQL("CREATE INDEX IF NOT EXISTS business_account_index ON businessaccount (business_jid)");

            db.execSQL("CREATE INDEX IF NOT EXISTS business_staff_index_1 ON businessstaff (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_staff_index_2 ON businessstaff (business_jid, tag_name)");

            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_index_1 ON livechat (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_index_2 ON livechat (business_jid, tag_name)");

            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_1 ON livechatuser (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_2 ON livechatuser (chatroom_jid, chatroom_status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_3 ON livechatuser (chatroom_jid)");
        }

        if(oldVersion < 81){
            db.execSQL("ALTER TABLE livechattopic ADD COLUMN priority INTEGER");
            // Existing topics start at priority 0.
            db.execSQL("UPDATE livechattopic SET priority = 0");
        }

        if(oldVersion < 82){
            db.execSQL("ALTER TABLE mediafile ADD COLUMN file_size INTEGER");
            // Existing media rows start with a size of 0.
            db.execSQL("UPDATE mediafile SET file_size = 0");

            readSQLScript(context, "from_81_to_82.sql", db);
        }

        if (oldVersion < 83) {
            ArrayList<BusinessStaff> bizStaffList = new ArrayList<>();

            // Read distinct staff records, then re-insert them
            ArrayList<String> columnNames = new ArrayList<String>();
            columnNames.add("business_jid");
            columnNames.add("staff_jid");
            columnNames.add("staff_nick_name");
            columnNames.add("stream_bare_jid");
            columnNames.add("tag_name");
            columnNames.add("active_flag");
            columnNames.add("join_timestamp");
            columnNames.add("leave_timestamp");
            columnNames.add("employee_id");

            // DISTINCT covers every column except id, so only rows identical in all nine fields
            // collapse into one. Rows that differ in any field stay separate.
            String strSQL = "SELECT distinct business_jid, staff_jid, staff_nick_name, stream_bare_jid, tag_name, active_flag, join_timestamp, leave_timestamp, employee_id FROM businessstaff ORDER BY business_jid, tag_name, employee_id ASC ";

            Cursor bizStaffCursor = db.rawQuery(strSQL, null);
            // The distinct rows are read fully before the table is emptied. Reinsertion assigns
            // new row ids.
            bizStaffList = storeResultAsBusinessStaffObject(columnNames, bizStaffCursor);
            db.execSQL("DELETE FROM businessstaff");

            //insert again
            for (BusinessStaff businessStaff : bizStaffList) {
                insertBusinessStaff(businessStaff, db);
            }

        }

        if (oldVersion < 84) {
            readSQLScript(context, "from_83_to_84.sql", db);
        }

        // Create the service notification live chat when its business account is active
        if(oldVersion < 85){
            int totalCount;
            // The live chat is created only when this business account row exists and is active.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM businessaccount WHERE business_jid = '1@im.example' AND active_flag = 1", null);
            if (c != null) {
                c.moveToFirst();

                totalCount = c.getInt(0);
            } else {
                totalCount = 0;
            }
            c.close();

            if (totalCount > 0) {
                LiveChat liveChatObj = new LiveChat();

                // Fallback name color, used when the color array cannot be read.
                String hexaColorNameCode = "#FA6667";
                String nameSound = application.notificationSound;
                try {
                    String[] hexColorAL = context.getResources().getStringArray(R.array.default_color); // fetch color
                    Random random = new Random();
                    hexaColorNameCode = hexColorAL[random.nextInt(hexColorAL.length - 1)]; // Random the color
                } catch (Exception e) {
                    e.printStackTrace();
                }

                liveChatObj.setNameColor(hexaColorNameCode);
                liveChatObj.setBusinessJID("1@im.example");
                liveChatObj.setCustomTone(nameSound);
                liveChatObj.setContentType("text");
                liveChatObj.setMessageBody("");
                liveChatObj.setSenderJID("");
                liveChatObj.setStreamBareJID(application.getUsername() + "@im.example");
                liveChatObj.setTagName("Service Notification");
                liveChatObj.setOutgoingFlag(false);
                // In milliseconds, unlike the seconds used in the step 65 mute comparisons.
                liveChatObj.setCreatedTimestamp(System.currentTimeMillis());
                liveChatObj.setFilteredCount(0);

                //save the data
                insertLiveChat(db, liveChatObj);
            }
        }


        if( oldVersion < 86 ){
            readSQLScript(context, "from_85_to_86.sql", db);

            // Every row gets the current user's JID. dailymessagelog is created by no statement in
            // this method, so this update relies on the script above having run first.
            db.execSQL("UPDATE dailymessagelog SET receiver_jid = ?", new Object[]{application.getUsername() + "@im.example"});
        }


        if(oldVersion < 87){
            db.execSQL("DROP TABLE IF EXISTS wallet");
            db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

            // The wallet table uses a TEXT id as its primary key. wallet_transaction is keyed on
            // (record_id, created_timestamp), so a record id can repeat with different timestamps.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
        }

        if(oldVersion < 88){
            readSQLScript(context, "from_87_to_88.sql", db);
        }

        if(oldVersion < 89){
            db.execSQL("ALTER TABLE livechatuser ADD COLUMN record_type TEXT");
            db.execSQL("ALTER TABLE livechat ADD COLUMN record_type TEXT");
        }

        if(oldVersion < 90){
            Cursor liveChatAccCursor = db.rawQuery("SELECT sender_jid FROM livechat ", null);
            if (liveChatAccCursor != null) {
                liveChatAccCursor.moveToFirst();

                if (liveChatAccCursor.moveToFirst()) {
                    do {
                        for (int i = 0; i < liveChatAccCursor.getColumnCount(); i++) {
                            // Runs once per livechat row. Rows with a NULL sender_jid match no "=
                            // ?" test and keep a NULL record_type.
                            db.execSQL("UPDATE livechat SET record_type = 'BC' WHERE sender_jid = ?", new Object[]{liveChatAccCursor.getString(i)});
                        }
                    } while (liveChatAccCursor.moveToNext());
                }
            }
            liveChatAccCursor.close();

            Cursor liveChatUserCursor = db.rawQuery("SELECT sender_jid, business_jid, tag_name FROM livechatuser ", null);
            if (liveChatUserCursor != null) {
                liveChatUserCursor.moveToFirst();
                if (liveChatUserCursor.moveToFirst()) {
                    do {
                        // A sender JID containing "public" marks a live chat user and gets 'LC';
                        // every other sender is a personal chat and gets 'BC'.
                        if (liveChatUserCursor.getString(0).contains("public")) {  // If LC
                            db.execSQL("UPDATE livechatuser SET record_type = 'LC' WHERE sender_jid = ?", new Object[]{liveChatUserCursor.getString(0)});

                            // Insert a live chat only if none exists yet
                            if(!isLiveChatExist(liveChatUserCursor.getString(2), liveChatUserCursor.getString(1), "LC", db)){
                                LiveChat liveChat = new LiveChat();
                                liveChat.setRecordType("LC");
                                liveChat.setBusinessJID(liveChatUserCursor.getString(1));
                                liveChat.setStreamBareJID(application.getUsername() + "@im.example");
                                liveChat.setTagName(liveChatUserCursor.getString(2));
                                liveChat.setCreatedTimestamp(System.currentTimeMillis());

                                //save the data
                                insertLiveChat(db, liveChat);
                            }
                        } else { // Personal Chat
                            db.execSQL("UPDATE livechatuser SET record_type = 'BC' WHERE sender_jid = ?", new Object[]{liveChatUserCursor.getString(0)});
                        }

                    } while (liveChatUserCursor.moveToNext());
                }
            }
            liveChatUserCursor.close();
        }

        if( oldVersion < 91 ){
            readSQLScript(context, "from_90_to_91.sql", db);
        }

        if(oldVersion < 92){
            try {
                // The wallet transaction tables are dropped and recreated in several later steps.
                // Any local wallet rows written before those steps are discarded each time.
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 93){
            try {
                db.execSQL("DROP TABLE IF EXISTS wallet");
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 94){
            try {
                db.execSQL("DROP TABLE IF EXISTS wallet");
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 95){
            try {
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 96){
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_2 ON chat (msg_chatroom_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_3 ON chat (msg_tag_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_4 ON chat (msg_id)");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (oldVersion < 98) {
            try {
                // Runs inside its own try, so a failure here does not stop the later steps.
                cleanLocalDatabase(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 99){
            db.execSQL("ALTER TABLE chat ADD COLUMN wallet_record TEXT");
        }

        if (oldVersion < 100)
        {
            // Both tables are emptied here. stanzaacknowledgement is created by no statement in
            // this method, and this block has no try/catch, so a missing table makes the whole
            // upgrade fail.
            db.execSQL("DELETE FROM dailymessagelog");
            db.execSQL("DELETE FROM stanzaacknowledgement");

            //------------------ CHATROOM
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_3 ON chatroom (chatroom_belong_id, chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_5 ON chatroom (chatroom_belong_id, chatroom_type, chatroom_archive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_6 ON chatroom (chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_7 ON chatroom (chatroom_type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_8 ON chatroom (chatroom_id)");

            //-------------------- CONTACT LIST
            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index ON contactlist (phone_number)");
            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index2 ON contactlist (is_registered)");
            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index3 ON contactlist (phone_number,is_registered)");

            //---------------------- BUSINESS
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index2 ON business (business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index3 ON business (business_followed)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index4 ON business (business_block)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index5 ON business (business_user_belong_id, business_uuid)");

            //---------------------- CHATROOM PREFERENCE
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroompreference_index ON chatroompreference (chat_room_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroompreference_index2 ON chatroompreference (chat_room_id, tag)");

            //------------------------ TAG
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index ON tag (business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index2 ON tag (tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index3 ON tag (business_uuid, tag_name)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index4 ON tag (business_uuid, tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index5 ON tag (business_uuid, tag_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index6 ON tag (business_uuid, tag_receive_indicator, tag_unread, tag_mute_validity)");

            //---------------------- BLOCKED USER
            db.execSQL("CREATE INDEX IF NOT EXISTS blockeduser_index ON blockeduser (blocked_number)");

            //---------------------- ENCRYPTION KEY
            db.execSQL("CREATE INDEX IF NOT EXISTS encryptionkey_index ON encryptionkey (jid)");

            //--------------------- VCARD
            db.execSQL("CREATE INDEX IF NOT EXISTS vcard_index ON vcard (user_id)");

            //-------------------- WALLET
            db.execSQL("CREATE INDEX IF NOT EXISTS wallet_index ON wallet (type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index ON wallet_transaction (wallet_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index2 ON wallet_transaction (tbl, wallet_id)");

            //--------------------- GROUPINFO
            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index ON groupinfo (groupJid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index2 ON groupinfo (groupActive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index3 ON groupinfo (groupJid, groupActive)");

            //--------------------- GROUPMEMBER
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index ON groupmember (groupId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index2 ON groupmember (memberJid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index3 ON groupmember (memberType)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index4 ON groupmember (groupJid, memberActive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index5 ON groupmember (groupJid, memberJid)");

            //-------------------- GROUP MESSAGE STATUS
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index ON groupmessagestatus (group_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index2 ON groupmessagestatus (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index3 ON groupmessagestatus (member_jid, msg_id)");

            //-------------------- MEDIA_TABLE
            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index ON mediafile (msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index2 ON mediafile (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index3 ON mediafile (msg_chatroom_id, msg_id)");

            //------------------- STANZA ACKNOWLEDGEMENT
            db.execSQL("CREATE INDEX IF NOT EXISTS stanzaacknowledgement_index ON stanzaacknowledgement (msg_id)");

            //------------------- CHAT
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_2 ON chat (msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_3 ON chat (msg_tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_4 ON chat (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_5 ON chat (msg_account_id,msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_6 ON chat (msg_chatroom_id,msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_7 ON chat (msg_account_id,msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)");
        }

        if (oldVersion < 101) {
            cleanLocalDatabase(database);
        }

        if(oldVersion < 102){
            db.execSQL("ALTER TABLE chat ADD COLUMN chat_marketplace_detail TEXT");

            // Marketplace Advertisement User List Table
            db.execSQL("CREATE TABLE IF NOT EXISTS marketplace_advertisement_user_list (advertisementId TEXT PRIMARY KEY, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, maxCryptocurrency TEXT, maxPrice TEXT, minCryptocurrency TEXT, minPrice TEXT, price TEXT, quantity TEXT, status TEXT, totalOrder TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS marketplace_advertisement_user_list_index ON marketplace_advertisement_user_list (advertisementId)");

            // Marketplace User Order List Table
            db.execSQL("CREATE TABLE IF NOT EXISTS marketplace_user_order_list (advertisementId TEXT, amount TEXT, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, hasRate BOOLEAN, listingType TEXT, orderId TEXT, orderNo TEXT, price TEXT, quantity TEXT, status TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS marketplace_user_order_list_index ON marketplace_user_order_list (orderId, advertisementId)");
        }

        if (oldVersion < 103) {
            try {
                // On installs where step 87 or a later recreation already created this column, the
                // ALTER throws "duplicate column" and the catch absorbs it.
                db.execSQL("ALTER TABLE wallet ADD COLUMN sequence INTEGER");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 104){
            try {
                db.execSQL("DROP TABLE IF EXISTS wallet");
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 105){
            try {
                db.execSQL("ALTER TABLE wallet ADD COLUMN external_address TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 106){
            try {
                // SQLite fills existing rows with the DEFAULT when a column is added, so older
                // transactions read 1.
                db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN is_main_selected TINYINT(1) DEFAULT 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 107){
            try {
                db.execSQL("ALTER TABLE wallet ADD COLUMN is_show TINYINT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 108){
            try {
                db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN transaction_desc TEXT");
                db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN transaction_ref TEXT");
                db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN transaction_subject TEXT");
                db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN nickname TEXT");

                db.execSQL("ALTER TABLE wallet ADD COLUMN subject TEXT");
                db.execSQL("ALTER TABLE wallet ADD COLUMN description TEXT");
                db.execSQL("ALTER TABLE wallet ADD COLUMN created_date TEXT");
                db.execSQL("ALTER TABLE wallet ADD COLUMN amount TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 109){
            try {
                db.execSQL("ALTER TABLE wallet ADD COLUMN live_price TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 111){
            try {
                db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

                db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
                db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index ON wallet_transaction (wallet_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index2 ON wallet_transaction (tbl, wallet_id)");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 112){
            try {
                db.execSQL("ALTER TABLE wallet ADD COLUMN image_md5 TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(oldVersion < 113){
            try {
                db.execSQL("ALTER TABLE business ADD COLUMN business_phone_number TEXT");
                db.execSQL("ALTER TABLE business ADD COLUMN business_contact_us_url TEXT");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if(oldVersion < 114){
            db.execSQL("DROP TABLE IF EXISTS wallet_shared_pref");
            // cryptoPrivateAddress, cryptoPrivateKey, id and accountID are NOT NULL, so any insert
            // without them is rejected.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_shared_pref(id TEXT PRIMARY KEY NOT NULL, accountID TEXT NOT NULL, privateKeyBackup INTEGER, username TEXT, authWalletOpen INTEGER, walletAccessGranted INTEGER, authWalletTransaction INTEGER, walletVerified INTEGER, creatingWalletFlag INTEGER, walletCanAcceptAuthenticate INTEGER, walletEmail TEXT, cryptoPrivateAddress TEXT NOT NULL, cryptoPrivateKey TEXT NOT NULL, filterFlag INTEGER, myqr TEXT, lastQRAddressListing TEXT, transactionCallbackURL TEXT)");
            String indexSharedPref = "CREATE INDEX IF NOT EXISTS walletsharedpref_index ON wallet_shared_pref (accountID)";
            db.execSQL(indexSharedPref);
            db.execSQL("ALTER TABLE wallet ADD COLUMN accountID TEXT");
            db.execSQL("ALTER TABLE wallet_transaction ADD COLUMN accountID TEXT");
        }

        if (oldVersion < 115) {
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN groupDescription TEXT");
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN groupWelcomeMessage TEXT");
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN groupCallbackURL TEXT");
                db.execSQL("ALTER TABLE groupinfo ADD COLUMN groupWelcomeMessageStatus Integer");
        }


        // Closed only when this method opened the connection itself. A database passed in by the
        // helper stays open for the helper.
        if(database == null) {
            DatabaseManager.getInstance().closeDatabase();
        }

        // Runs after every version step, so its statements run against the upgraded tables.
        onCreate(database);
        // Cleared only when every step above returns. An exception that escapes leaves the flag
        // set.
        application.setIsOnUpgrade(false);
    }

}
