package net.meltetro.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Subclass of SQLiteOpenHelper that declares the app's whole schema in one method. Every statement
 * uses IF NOT EXISTS, so it can run at every start or open and only fills in what is absent.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag built from the runtime class, so a subclass logs under its own name rather than
     * "DatabaseHelper".
     */
    private String tag = getClass().getSimpleName();

    // Creates all tables and indexes; when no database is given, one is opened here and closed afterwards.
    public void createTables(SQLiteDatabase database) {
        // A database passed in belongs to the caller and is never closed here. Passing null makes
        // this method open one through DatabaseManager and close that same one before returning.
        SQLiteDatabase db = database;
        if(database==null)
            db = DatabaseManager.getInstance().openDatabase();

        Log.i(tag, "Creating tables...");

        // All statements share one try block and run in order. The first one that throws skips
        // every statement after it. The exception is logged and not rethrown, so execution still
        // reaches the close at the end.
        try {
            // IF NOT EXISTS only checks the table name. Adding, renaming or retyping a column here
            // changes freshly created databases only; an existing chatroom table keeps its old
            // columns. The same holds for every table below. "id INTEGER PRIMARY KEY" aliases the
            // rowid, so inserting null there assigns the next id.
            db.execSQL("CREATE TABLE IF NOT EXISTS chatroom (id INTEGER PRIMARY KEY, " +
                    "chatroom_id TEXT, " +
                    "chatroom_name TEXT, " +
                    "chatroom_image TEXT, " +
                    "chatroom_belong_id TEXT, " +
                    "chatroom_unread INTEGER, " +
                    "chatroom_type TEXT, " +
                    "chatroom_default_color TEXT, " +
                    "chatroom_last_msg TEXT, " +
                    "chatroom_last_msg_sender_id TEXT, " +
                    "chatroom_last_msg_affected_jid TEXT, " +
                    "chatroom_last_msg_sender_name TEXT, " +
                    "chatroom_last_msg_timestamp INTEGER, " +
                    "chatroom_notification INTEGER, " +
                    "chatroom_show_notification INTEGER, " +
                    "chatroom_mute_validity INTEGER, " +
                    "chatroom_ringtone TEXT, " +
                    "chatroom_business_uuid TEXT, " +
                    "chatroom_pin INTEGER, " +
                    "chatroom_pin_timestamp INTEGER, " +
                    "chatroom_block INTEGER, " +
                    "chatroom_read_status INTEGER, " +
                    "chatroom_app_launched INTEGER, " +
                    "chatroom_department_name TEXT, " +
                    "chatroom_is_pending INTEGER," +
                    "chatroom_is_sent INTEGER," +
                    "chatroom_is_delivered INTEGER," +
                    "chatroom_image_path TEXT, " +
                    "chatroom_archive INTEGER, " +
                    "chatroom_last_msg_deleted INTEGER, " +
                    "chatroom_last_msg_content_type TEXT, " +
                    "chatroom_receive_indicator INTEGER, " +
                    "chatroom_last_msg_mention_flag INTEGER, " +
                    "chatroom_last_msg_mention_xml TEXT)");
            // An index is matched by name only. Changing the columns of an existing index name has
            // no effect where that index already exists.
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_3 ON chatroom (chatroom_belong_id, chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_5 ON chatroom (chatroom_belong_id, chatroom_type, chatroom_archive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_6 ON chatroom (chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_7 ON chatroom (chatroom_type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_8 ON chatroom (chatroom_id)");

            // This must run before the tag section, because tag_chat_index at the end of that
            // section is built on this table.
            db.execSQL("CREATE TABLE IF NOT EXISTS chat (id INTEGER PRIMARY KEY, " +
                    "msg_chatroom_id TEXT, " +
                    "msg_tag_id TEXT, " +
                    "msg_chatroom_belong_id TEXT, " +
                    "msg_chatroom_type TEXT, " +
                    "msg_content TEXT, " +
                    "msg_sender_id TEXT, " +
                    "msg_sender_name TEXT, " +
                    "msg_app_launched INTEGER, " +
                    "msg_shown INTEGER, " +
                    "msg_timestamp INTEGER, " +
                    "msg_unread INTEGER, " +
                    "msg_sent INTEGER, " +
                    "msg_storage_size INTEGER, " +
                    "msg_id TEXT, " +
                    "msg_reply_id TEXT, " +
                    "msg_reply_content TEXT, " +
                    "msg_reply_type TEXT, " +
                    "msg_reply_media TEXT, " +
                    "msg_reply_from TEXT, " +
                    "msg_deleted INTEGER, " +
                    "msg_delivered INTEGER," +
                    "msg_delivered_time TEXT," +
                    "msg_deleted_pending INTEGER, " +
                    "msg_receipient_count INTEGER, " +
                    "msg_content_type TEXT, " +
                    "msg_affected_jid TEXT, " +
                    "msg_decoded INTEGER, " +
                    "msg_url TEXT, " +
                    "media_row_id TEXT, " +
                    "msg_starred INTEGER, " +
                    "msg_account_id INTEGER, " +
                    "msg_outgoing_flag INTEGER, " +
                    "msg_mention_flag INTEGER, " +
                    "msg_mention_xml TEXT, " +
                    "msg_reply_mention_xml TEXT, " +
                    "wallet_record TEXT, " +
                    "chat_marketplace_detail TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_2 ON chat (msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_3 ON chat (msg_tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_4 ON chat (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_5 ON chat (msg_account_id,msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_6 ON chat (msg_chatroom_id,msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_7 ON chat (msg_account_id,msg_chatroom_id)");

            // user_contact_number has INTEGER affinity. Text that looks like an integer is
            // converted on insert, so "0123" is stored as 123 and the leading zero is lost.
            db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY, " +
                    "user_name TEXT, " +
                    "user_username TEXT, " +
                    "user_contact_number INTEGER, " +
                    "user_image TEXT, " +
                    "user_is_registered INTEGER)");


            // phone_number is UNIQUE. A plain insert of a second row with the same number fails
            // with a constraint error, while several rows with a NULL number are allowed, since
            // NULLs never compare equal.
            db.execSQL("CREATE TABLE IF NOT EXISTS contactlist(" +
                    "id INTEGER PRIMARY KEY," +
                    " name TEXT," +
                    " phone_number TEXT UNIQUE," +
                    " image TEXT" +
                    ", is_registered BOOLEAN)");

            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index ON contactlist (phone_number)");

            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index2 ON contactlist (is_registered)");
            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index3 ON contactlist (phone_number,is_registered)");



            db.execSQL("CREATE TABLE IF NOT EXISTS business (" +
                    "id INTEGER PRIMARY KEY," +
                    " business_user_uuid TEXT," +
                    " business_user_belong_id TEXT," +
                    " business_uuid TEXT," +
                    " business_name TEXT," +
                    " business_image TEXT," +
                    " business_email TEXT," +
                    " business_contact_us_url TEXT," +
                    " business_website TEXT," +
                    " business_phone_number TEXT," +
                    " business_address_1 TEXT," +
                    " business_address_2 TEXT," +
                    " business_city TEXT," +
                    " business_state TEXT," +
                    " business_postal TEXT," +
                    " business_country TEXT," +
                    " business_info TEXT," +
                    " business_verified INTEGER," +
                    " business_status INTEGER," +
                    " business_company_size TEXT," +
                    " business_created_date INTEGER," +
                    " business_followed INTEGER," +
                    " business_block INTEGER," +
                    " business_pin INTEGER," +
                    " business_pin_timestamp INTEGER," +
                    " business_image_path INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index2 ON business (business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index3 ON business (business_followed)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index4 ON business (business_block)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_index5 ON business (business_user_belong_id, business_uuid)");


            db.execSQL("CREATE TABLE IF NOT EXISTS chatroompreference (id INTEGER PRIMARY KEY, " +
                    "chat_room_id TEXT, " +
                    "tag TEXT, " +
                    "ringtone TEXT, " +
                    "mute_validity INTEGER, " +
                    "show_notification INTEGER, " +
                    "modified_date INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS chatroompreference_index ON chatroompreference (chat_room_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroompreference_index2 ON chatroompreference (chat_room_id, tag)");



            // Rows here are found by business_uuid, alone or paired with tag_id, tag_name or
            // tag_belong_id, matching the indexes below.
            db.execSQL("CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, " +
                    "tag_id TEXT, " +
                    "business_uuid TEXT, " +
                    "tag_name TEXT, " +
                    "tag_image TEXT, " +
                    "tag_mute_validity INTEGER, " +
                    "tag_ringtone TEXT, " +
                    "tag_default_color TEXT, " +
                    "tag_unread INTEGER, " +
                    "tag_last_msg TEXT, " +
                    "tag_last_msg_sender_id TEXT, " +
                    "tag_last_msg_sender_name TEXT, " +
                    "tag_last_msg_timestamp TEXT, " +
                    "tag_pinned INTEGER, " +
                    "tag_pinned_timestamp INTEGER, " +
                    "tag_shown INTEGER, " +
                    "tag_read_status INTEGER, " +
                    "tag_show_notification INTEGER, " +
                    "tag_receive_indicator INTEGER, " +
                    "tag_live_chatroom_jid TEXT, " +
                    "attended_staff_jid TEXT, " +
                    "attended_employee_jid TEXT, " +
                    "tag_is_sent INTEGER, " +
                    "tag_is_pending INTEGER, " +
                    "tag_is_delivered INTEGER, " +
                    "tag_is_last_msg_deleted INTEGER, " +
                    "tag_belong_id TEXT, " +
                    "tag_last_msg_content_type TEXT)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index ON tag (business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index2 ON tag (tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index3 ON tag (business_uuid, tag_name)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index4 ON tag (business_uuid, tag_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index5 ON tag (business_uuid, tag_belong_id)");
            // Column order matters for use: a query must constrain business_uuid first for this
            // index to apply. Filtering on tag_unread alone cannot use it.
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index6 ON tag (business_uuid, tag_receive_indicator, tag_unread, tag_mute_validity)");
            // Despite its name and place, this index is on the chat table, not tag. It relies on
            // chat having been created earlier in this method.
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)");

            db.execSQL("CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, " +
                    "blocked_number TEXT, " +
                    "blocked_date INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS blockeduser_index ON blockeduser (blocked_number)");

            // There is no unique constraint on jid, so one jid can hold several key rows. The
            // active and timestamp columns are what tell them apart.
            db.execSQL("CREATE TABLE IF NOT EXISTS encryptionkey (id INTEGER PRIMARY KEY, " +
                    "jid TEXT, " +
                    "jid_type TEXT, " +
                    "public_key TEXT, " +
                    "private_key TEXT, " +
                    "timestamp INTEGER, " +
                    "active INTEGER, " +
                    "is_key_pair INTEGER, " +
                    "pair_timestamp INTEGER, " +
                    "rand_key TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS encryptionkey_index ON encryptionkey (jid)");

            db.execSQL("CREATE TABLE IF NOT EXISTS vcard(" +
                    "id INTEGER PRIMARY KEY," +
                    " vcard_image_path TEXT," +
                    " vcard_nickname TEXT," +
                    " user_id TEXT" +
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS vcard_index ON vcard (user_id)");

            // id is a TEXT primary key, so it is not a rowid alias and must be supplied by the
            // caller. Without NOT NULL, SQLite still lets it hold NULL in more than one row.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, " +
                    "accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, " +
                    "confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS wallet_index ON wallet (type)");

            // Unlike wallet, id here is NOT NULL. id, accountID, cryptoPrivateAddress and
            // cryptoPrivateKey must all be present on insert, or the insert fails with a
            // constraint error.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_shared_pref(id TEXT PRIMARY KEY NOT NULL, " +
                    "accountID TEXT NOT NULL, " +
                    "privateKeyBackup INTEGER, " +
                    "username TEXT, " +
                    "authWalletOpen INTEGER, " +
                    "walletAccessGranted INTEGER, " +
                    "authWalletTransaction INTEGER, " +
                    "walletVerified INTEGER, " +
                    "creatingWalletFlag INTEGER, " +
                    "walletCanAcceptAuthenticate INTEGER, " +
                    "walletEmail TEXT, " +
                    "cryptoPrivateAddress TEXT NOT NULL, " +
                    "cryptoPrivateKey TEXT NOT NULL, " +
                    "filterFlag INTEGER, " +
                    "myqr TEXT, " +
                    "lastQRAddressListing TEXT, " +
                    "transactionCallbackURL TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS walletsharedpref_index ON wallet_shared_pref (accountID)");

            // The primary key is the pair (record_id, created_timestamp). One record_id may appear
            // once per distinct timestamp, and inserting the same pair again fails. id is an
            // ordinary nullable column, not the key.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(" +
                    "record_id TEXT NOT NULL, " +
                    "created_timestamp INTEGER NOT NULL, " +
                    "id TEXT , " +
                    "accountID TEXT, " +
                    "wallet_id TEXT, " +
                    "confirmation_number TEXT, " +
                    "ex_id TEXT, " +
                    "status TEXT, " +
                    "success_timestamp INTEGER, " +
                    "tbl TEXT, " +
                    "type TEXT, " +
                    "remark TEXT, " +
                    "from_address TEXT, " +
                    "to_address TEXT, " +
                    "amount TEXT, " +
                    "amount_currency TEXT, " +
                    "fee TEXT, " +
                    "fee_currency TEXT, " +
                    "fee_value_currency TEXT, " +
                    "fee_exchange_rate TEXT, " +
                    "token_name TEXT, " +
                    "block_number INTEGER, " +
                    "transaction_index INTEGER, " +
                    "is_external INTEGER, " +
                    "is_main_selected TINYINT(1), " +
                    "transaction_ref TEXT, " +
                    "transaction_subject TEXT, " +
                    "transaction_desc TEXT, " +
                    "nickname TEXT, " +
                    "PRIMARY KEY(record_id, created_timestamp))");

            db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index ON wallet_transaction (wallet_id)");

            db.execSQL("CREATE INDEX IF NOT EXISTS wallettransaction_index2 ON wallet_transaction (tbl, wallet_id)");

            // groupJid has no unique constraint, so one group can have several rows. groupActive,
            // indexed below on its own and with groupJid, distinguishes them.
            db.execSQL("CREATE TABLE IF NOT EXISTS groupinfo (id INTEGER PRIMARY KEY, " +
                    "groupJid TEXT, " +
                    "groupId TEXT, " +
                    "groupName TEXT, " +
                    "groupType TEXT, " +
                    "groupImage TEXT, " +
                    "groupLink TEXT, " +
                    "groupDescription TEXT, " +
                    "groupWelcomeMessage TEXT, " +
                    "groupWelcomeMessageStatus INTEGER, " +
                    "groupCallbackURL TEXT, " +
                    "groupCreatorJid TEXT, " +
                    "createdTimeStamp INTEGER, " +
                    "groupActive INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index ON groupinfo (groupJid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index2 ON groupinfo (groupActive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupinfo_index3 ON groupinfo (groupJid, groupActive)");


            // Members are not unique per group. Removal is recorded through memberActive,
            // removerJid and removedTimeStamp on the existing row.
            db.execSQL("CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY, " +
                    "groupJid TEXT, " +
                    "groupId TEXT, " +
                    "memberName TEXT, " +
                    "memberType TEXT, " +
                    "memberJid TEXT, " +
                    "memberImage TEXT, " +
                    "inviterJid TEXT, " +
                    "appointerJid TEXT, " +
                    "removerJid TEXT, " +
                    "removedTimeStamp INTEGER, " +
                    "appointedTimeStamp INTEGER, " +
                    "memberJoinTime INTEGER, " +
                    "memberActive INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index ON groupmember (groupId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index2 ON groupmember (memberJid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index3 ON groupmember (memberType)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index4 ON groupmember (groupJid, memberActive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmember_index5 ON groupmember (groupJid, memberJid)");

            // One row per member per message. The (member_jid, msg_id) index serves lookups for a
            // given member and message, and the msg_id index serves all rows for a message.
            db.execSQL("CREATE TABLE IF NOT EXISTS groupmessagestatus (id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "member_jid TEXT , " +
                    "timestamp INTEGER, " +
                    "group_jid TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index ON groupmessagestatus (group_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index2 ON groupmessagestatus (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index3 ON groupmessagestatus (member_jid, msg_id)");

            // Linked to chat only by msg_id and msg_chatroom_id text values. No foreign key is
            // declared, so deleting a chat row leaves its mediafile rows in place.
            db.execSQL("CREATE TABLE IF NOT EXISTS mediafile (id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "msg_belong_id TEXT , " +
                    "msg_chatroom_id TEXT , " +
                    "file_path TEXT , " +
                    "file_s3_get_path TEXT , " +
                    "file_s3_put_path TEXT , " +
                    "file_upload_mime_type TEXT , " +
                    "file_upload_ext TEXT , " +
                    "file_name TEXT , " +
                    "file_indicator  TEXT , " +
                    "file_video_thumbnail  TEXT , " +
                    "file_upload_size INTEGER, " +
                    "file_outgoing INTEGER, " +
                    "file_time INTEGER, " +
                    "file_size INTEGER, " +
                    "aes_key TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index ON mediafile (msg_chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index2 ON mediafile (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS mediafile_index3 ON mediafile (msg_chatroom_id, msg_id)");

            db.execSQL("CREATE TABLE IF NOT EXISTS businessaccount (id INTEGER PRIMARY KEY, " +
                    "business_jid TEXT, " +
                    "business_name TEXT, " +
                    "business_role TEXT, " +
                    "stream_bare_jid TEXT, " +
                    "active_flag INTEGER, " +
                    "created_timestamp INTEGER, " +
                    "custom_ringtone TEXT, " +
                    "filtered_count INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS business_account_index ON businessaccount (business_jid)");


            // Staff rows are looked up by business_jid, alone or with tag_name, as the two indexes
            // below allow.
            db.execSQL("CREATE TABLE IF NOT EXISTS businessstaff (id INTEGER PRIMARY KEY, " +  // row id primary key
                    "business_jid TEXT, " +
                    "staff_jid TEXT, " +
                    "staff_nick_name TEXT, " +                                                 // staff nick name
                    "stream_bare_jid TEXT, " +
                    "tag_name TEXT, " +
                    "active_flag INTEGER, " +                                                  // staff active flag
                    "join_timestamp INTEGER, " +
                    "leave_timestamp INTEGER, " +
                    "employee_id TEXT)");                                                      // employee id

            db.execSQL("CREATE INDEX IF NOT EXISTS business_staff_index_1 ON businessstaff (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS business_staff_index_2 ON businessstaff (business_jid, tag_name)");


            // The numbered notes in this and the following two tables give each column's
            // zero-based position, e.g. priority is 7. Adding a column anywhere but the end shifts
            // every number after it.
            db.execSQL( "CREATE TABLE IF NOT EXISTS livechattopic(" +
                    "id INTEGER PRIMARY KEY," +				    	//0` Row id
                    " business_jid TEXT," +
                    " topic TEXT," +							    //2` Topic name
                    " active INTEGER," +							//3` Active flag
                    " stream_bare_jid TEXT," +
                    " created_timestamp INTEGER," + 				//5` created timestamp
                    " topic_desc TEXT," + 							//6` Description
                    " priority INTEGER" +							//7` Priority
                    ")");

            // Here created_timestamp is position 11 and unread_mark is 15. outgoing_flag is
            // declared TEXT in this table but INTEGER in livechatuser, so the same value can be
            // stored with a different type in each.
            db.execSQL( "CREATE TABLE IF NOT EXISTS livechat(" +
                    "id INTEGER PRIMARY KEY," +                         //0` row id primary key
                    " name_color TEXT," +
                    " business_jid TEXT," +
                    " content_type TEXT," +                             //3` Content Type
                    " custom_tone TEXT," +                              //4` Custom tone
                    " message_body TEXT," +                             //5` body
                    " sender_jid TEXT," +                               //6`
                    " stream_bare_jid TEXT," +
                    " tag_name TEXT," +
                    " outgoing_flag TEXT," +                            //9` outgoing flag
                    " mute_validity INTEGER," +
                    " created_timestamp INTEGER," +                     //11` create timestamp
                    " filtered_count INTEGER," +                        //12` filtered count
                    " filtering_conf TEXT," +
                    "record_type TEXT," +                               //14`
                    "unread_mark INTEGER" +                             //15 `
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_index_1 ON livechat (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_index_2 ON livechat (business_jid, tag_name)");

            // Counting from id at 0 gives chatroom_jid 4, created_timestamp 13 and record_type 16.
            // unread_mark and archive follow at 17 and 18.
            db.execSQL( "CREATE TABLE IF NOT EXISTS livechatuser(" +
                    "id INTEGER PRIMARY KEY," + 						//0` Id
                    " unread_count INTEGER," + 						//1` unread count
                    " attended_staff_jid TEXT," + 					//2` attended staff jid
                    " business_jid TEXT," +
                    " chatroom_jid TEXT," + 						//4` chatroom jid
                    " chatroom_status TEXT," +
                    " content_type TEXT," +
                    " message_body TEXT," +
                    " sender_jid TEXT," +
                    " sender_name TEXT," +
                    " stream_bare_jid TEXT," +
                    " tag_name TEXT," +
                    " outgoing_flag INTEGER," +
                    " created_timestamp INTEGER," + 			    //13` Created time
                    " updated_timestamp INTEGER," + 			    //14` Updated time
                    " topic_desc TEXT," +                           //15` Topic desc
                    " record_type TEXT," +  	                    //16`
                    "unread_mark INTEGER," +
                    " archive INTEGER" +
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_1 ON livechatuser (business_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_2 ON livechatuser (chatroom_jid, chatroom_status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS live_chat_user_index_3 ON livechatuser (chatroom_jid)");

            // No index is created for this table, so every lookup on it scans all rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS dailymessagelog(" +
                    "id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "sender_jid TEXT, " +
                    "msg_timestamp INTEGER ," +
                    "receiver_jid TEXT, " +
                    "stanza_type TEXT, " +
                    "transmit_type TEXT)");

            // Several rows may share a msg_id because it is not unique. The msg_id index speeds up
            // finding them but does not merge them.
            db.execSQL("CREATE TABLE IF NOT EXISTS stanzaacknowledgement(" +
                    "id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "timestamp INTEGER, " +
                    "to_jid TEXT, " +
                    "xml_string TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS stanzaacknowledgement_index ON stanzaacknowledgement (msg_id)");


            // advertisementId is the primary key, so one row per advertisement. A second insert
            // with the same id fails unless a conflict clause replaces it.
            db.execSQL( "CREATE TABLE IF NOT EXISTS marketplace_advertisement_user_list (" +
                    "advertisementId TEXT PRIMARY KEY, " +
                    "createdAt INTEGER, " +
                    "cryptoCurrency TEXT, " +
                    "currency TEXT, " +
                    "expiresAt INTEGER, " +
                    "maxCryptocurrency TEXT, " +
                    "maxPrice TEXT, " +
                    "minCryptocurrency TEXT, " +
                    "minPrice TEXT, " +
                    "price TEXT, " +
                    "quantity TEXT, " +
                    "status TEXT, " +
                    "totalOrder TEXT, " +
                    "type TEXT, " +
                    "updatedAt INTEGER, " +
                    "username TEXT, " +
                    "usernameNick TEXT, " +
                    "unreadCount INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS marketplace_advertisement_user_list_index ON marketplace_advertisement_user_list (advertisementId)");

            // This table declares no primary key or unique constraint. Identical rows can be
            // inserted any number of times, and the (orderId, advertisementId) index does not
            // prevent it.
            db.execSQL("CREATE TABLE IF NOT EXISTS marketplace_user_order_list (" +
                    "advertisementId TEXT, " +
                    "amount TEXT, " +
                    "createdAt INTEGER, " +
                    "cryptoCurrency TEXT, " +
                    "currency TEXT, " +
                    "expiresAt INTEGER, " +
                    "hasRate BOOLEAN, " +
                    "listingType TEXT, " +
                    "orderId TEXT, " +
                    "orderNo TEXT, " +
                    "price TEXT, " +
                    "quantity TEXT, " +
                    "status TEXT, " +
                    "type TEXT, " +
                    "updatedAt INTEGER, " +
                    "username TEXT, " +
                    "usernameNick TEXT, " +
                    "unreadCount INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS marketplace_user_order_list_index ON marketplace_user_order_list (orderId, advertisementId)");
        } catch (Exception ex) {
            // Only the message reaches the debug log under a fixed tag. The full trace goes to
            // standard error.
            Log.d("DatabaseHelper", "createTables: e->" + ex.getMessage());
            ex.printStackTrace();
        }
        // Logged whether or not every statement succeeded.
        Log.i(tag, "Finish Creating tables...");

        // Tests the original parameter rather than db, so only a connection opened at the top of
        // this method is closed.
        if(database==null)
            DatabaseManager.getInstance().closeDatabase();
    }
}
