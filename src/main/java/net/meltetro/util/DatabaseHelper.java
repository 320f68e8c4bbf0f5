/*
 * Keeps the app's SQLite schema and most of its row-level reads and writes in one SQLiteOpenHelper
 * subclass. A single instance is created by initializeInstance and returned by getInstance.
 * onCreate builds every table and index through createTables, and onUpgrade walks an older file
 * forward through version-gated steps before calling onCreate to fill in anything still absent.
 * Most static helpers borrow the shared connection with
 * DatabaseManager.getInstance().openDatabase() and must hand it back with closeDatabase(). Helpers
 * used during an upgrade take the upgrade's own SQLiteDatabase instead. Instance methods also
 * manage numbered log tables and prune rows that belong to other users or to businesses no longer
 * stored.
 */
package net.meltetro.util;

import android.database.sqlite.SQLiteOpenHelper;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import net.meltetro.R;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Contact;
import net.meltetro.model.LiveChat;
import net.meltetro.model.Tag;
import android.content.res.AssetManager;
import android.text.TextUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import android.database.sqlite.SQLiteStatement;
import net.meltetro.model.Chat;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Business;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.Group;
import net.meltetro.model.GroupMember;
import net.meltetro.model.GroupMessageDeliveryReceipt;
import net.meltetro.model.MediaFile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Subclassing SQLiteOpenHelper means the platform decides when onCreate and onUpgrade run. On the
 * first getWritableDatabase or getReadableDatabase call it compares DATABASE_VERSION with the
 * version stored in the file. It then runs onCreate for a new file or onUpgrade for an older one
 * inside a transaction, and records the new version only when that callback returns normally.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Text of the contact table, the older contact store that the version-34 step reads and copies
     * into contactlist. Each CREATE_ constant in this block repeats a statement that createTables
     * or onUpgrade also spells out inline. A schema change therefore has to be made in every copy
     * to keep new installs and upgraded installs the same.
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY, user_name TEXT, user_username TEXT, user_contact_number INTEGER, user_image TEXT, user_is_registered INTEGER)";

    /**
     * phone_number is UNIQUE, so an insert with CONFLICT_REPLACE for a number already present
     * deletes the old row and inserts the new one. addContact and the version-34 copy both rely on
     * this to keep one row per number.
     */
    private static final String CREATE_TABLE_CONTACT_LIST = "CREATE TABLE IF NOT EXISTS contactlist(id INTEGER PRIMARY KEY, name TEXT, phone_number TEXT UNIQUE, image TEXT, is_registered BOOLEAN)";

    /**
     * chatroom_id carries no UNIQUE constraint, so inserts with CONFLICT_REPLACE only replace an
     * existing chatroom when the caller supplies its id primary key; without one, every insert
     * adds a row. The timestamp columns hold milliseconds once the version-79 step has run.
     */
    private static final String CREATE_TABLE_CHATROOM = "CREATE TABLE IF NOT EXISTS chatroom (id INTEGER PRIMARY KEY, chatroom_id TEXT, chatroom_name TEXT, chatroom_image TEXT, chatroom_belong_id TEXT, chatroom_unread INTEGER, chatroom_type TEXT, chatroom_default_color TEXT, chatroom_last_msg TEXT, chatroom_last_msg_sender_id TEXT, chatroom_last_msg_affected_jid TEXT, chatroom_last_msg_sender_name TEXT, chatroom_last_msg_timestamp INTEGER, chatroom_notification INTEGER, chatroom_show_notification INTEGER, chatroom_mute_validity INTEGER, chatroom_ringtone TEXT, chatroom_business_uuid TEXT, chatroom_pin INTEGER, chatroom_pin_timestamp INTEGER, chatroom_block INTEGER, chatroom_read_status INTEGER, chatroom_app_launched INTEGER, chatroom_department_name TEXT, chatroom_is_pending INTEGER,chatroom_is_sent INTEGER,chatroom_is_delivered INTEGER,chatroom_image_path TEXT, chatroom_archive INTEGER, chatroom_last_msg_deleted INTEGER, chatroom_last_msg_content_type TEXT, chatroom_receive_indicator INTEGER, chatroom_last_msg_mention_flag INTEGER, chatroom_last_msg_mention_xml TEXT)";

    /**
     * msg_delivered_time is declared TEXT, yet addChat binds it with bindLong and the version-79
     * step parses it as a number. SQLite's TEXT affinity keeps such numbers as text, which
     * Long.valueOf reads back.
     */
    private static final String CREATE_TABLE_CHAT = "CREATE TABLE IF NOT EXISTS chat (id INTEGER PRIMARY KEY, msg_chatroom_id TEXT, msg_tag_id TEXT, msg_chatroom_belong_id TEXT, msg_chatroom_type TEXT, msg_content TEXT, msg_sender_id TEXT, msg_sender_name TEXT, msg_app_launched INTEGER, msg_shown INTEGER, msg_timestamp INTEGER, msg_unread INTEGER, msg_sent INTEGER, msg_storage_size INTEGER, msg_id TEXT, msg_reply_id TEXT, msg_reply_content TEXT, msg_reply_type TEXT, msg_reply_media TEXT, msg_reply_from TEXT, msg_deleted INTEGER, msg_delivered INTEGER,msg_delivered_time TEXT,msg_deleted_pending INTEGER, msg_receipient_count INTEGER, msg_content_type TEXT, msg_affected_jid TEXT, msg_decoded INTEGER, msg_url TEXT, media_row_id TEXT, msg_starred INTEGER, msg_account_id INTEGER, msg_outgoing_flag INTEGER, msg_mention_flag INTEGER, msg_mention_xml TEXT, msg_reply_mention_xml TEXT, wallet_record TEXT, chat_marketplace_detail TEXT)";

    /**
     * business_uuid is the key the cleanup code compares with the part before '@' of the business
     * jids kept in businessaccount, businessstaff and the live chat tables. business_image_path is
     * declared INTEGER but receives file paths; under SQLite's affinity rules, non-numeric text
     * stays text.
     */
    private static final String CREATE_TABLE_BUSINESS = "CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)";

    /**
     * groupJid and groupActive are indexed together as well as apart. addGroup writes an empty
     * string rather than NULL into most text columns of this table.
     */
    private static final String CREATE_TABLE_GROUP_INFO = "CREATE TABLE IF NOT EXISTS groupinfo (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, groupName TEXT, groupType TEXT, groupImage TEXT, groupLink TEXT, groupDescription TEXT, groupWelcomeMessage TEXT, groupWelcomeMessageStatus INTEGER, groupCallbackURL TEXT, groupCreatorJid TEXT, createdTimeStamp INTEGER, groupActive INTEGER)";

    /**
     * The three timestamp columns are INTEGER, but addGroupMember writes an empty string when a
     * timestamp is 0. The version-79 helper for this table reads that empty string as 0 and leaves
     * it unchanged.
     */
    private static final String CREATE_TABLE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, memberName TEXT, memberType TEXT, memberJid TEXT, memberImage TEXT, inviterJid TEXT, appointerJid TEXT, removerJid TEXT, removedTimeStamp INTEGER, appointedTimeStamp INTEGER, memberJoinTime INTEGER, memberActive INTEGER)";

    /**
     * Rows are looked up by jid through encryptionkey_index. addEncryptionKey treats a row id of
     * -1 as "no id", so SQLite assigns one.
     */
    private static final String CREATE_TABLE_ENCRYPTION_KEY = "CREATE TABLE IF NOT EXISTS encryptionkey (id INTEGER PRIMARY KEY, jid TEXT, jid_type TEXT, public_key TEXT, private_key TEXT, timestamp INTEGER, active INTEGER, is_key_pair INTEGER, pair_timestamp INTEGER, rand_key TEXT)";

    /**
     * dailymessagelog gets no index in this class. The version-86 step overwrites receiver_jid on
     * every row, and the version-100 step deletes all rows.
     */
    private static final String CREATE_TABLE_DAILY_MESSAGE_LOG = "CREATE TABLE IF NOT EXISTS dailymessagelog(id INTEGER PRIMARY KEY, msg_id TEXT, sender_jid TEXT, msg_timestamp INTEGER ,receiver_jid TEXT, stanza_type TEXT, transmit_type TEXT)";

    /**
     * addGroupMessageDeliveryReceipt never supplies an id, so each call adds a row.
     * cleanLocalDatabase deletes rows by msg_id for messages that belonged to another user.
     */
    private static final String CREATE_TABLE_GROUP_MESSAGE_STATUS = "CREATE TABLE IF NOT EXISTS groupmessagestatus (id INTEGER PRIMARY KEY, msg_id TEXT, member_jid TEXT , timestamp INTEGER, group_jid TEXT)";

    /**
     * Preferences are keyed by chat_room_id and tag together, as chatroompreference_index2 shows.
     * cleanLocalDatabase removes them by chat_room_id when their chatroom is removed.
     */
    private static final String CREATE_TABLE_CHATROOM_PREFERENCE = "CREATE TABLE IF NOT EXISTS chatroompreference (id INTEGER PRIMARY KEY, chat_room_id TEXT, tag TEXT, ringtone TEXT, mute_validity INTEGER, show_notification INTEGER, modified_date INTEGER)";

    /**
     * blocked_date holds milliseconds once the version-79 step has rescaled older second-based
     * values.
     */
    private static final String CREATE_TABLE_BLOCKED_USER = "CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, blocked_number TEXT, blocked_date INTEGER)";

    /**
     * business_jid has the form "<business uuid>@<host>" and stream_bare_jid the signed-in user's
     * "<username>@<host>". cleanLocalDatabase deletes rows whose uuid part is not in business, or
     * whose stream_bare_jid differs from the current user's.
     */
    private static final String CREATE_TABLE_BUSINESS_ACCOUNT = "CREATE TABLE IF NOT EXISTS businessaccount (id INTEGER PRIMARY KEY, business_jid TEXT, business_name TEXT, business_role TEXT, stream_bare_jid TEXT, active_flag INTEGER, created_timestamp INTEGER, custom_ringtone TEXT, filtered_count INTEGER)";

    /**
     * The version-83 step rebuilds this table from SELECT DISTINCT over every column except id, so
     * exact duplicate staff rows collapse into one.
     */
    private static final String CREATE_TABLE_BUSINESS_STAFF = "CREATE TABLE IF NOT EXISTS businessstaff (id INTEGER PRIMARY KEY, business_jid TEXT, staff_jid TEXT, staff_nick_name TEXT, stream_bare_jid TEXT, tag_name TEXT, active_flag INTEGER, join_timestamp INTEGER, leave_timestamp INTEGER, employee_id TEXT)";


    /**
     * Every index statement uses IF NOT EXISTS, so running it again from createTables, from the
     * version-100 step or from onCreate after an upgrade leaves an existing index as it is. That
     * check compares the index name inside the SQL, not the constant's name.
     */
    private static final String CREATE_INDEX_CONTACT_LIST = "CREATE INDEX IF NOT EXISTS contactlist_index ON contactlist (phone_number)";

    private static final String CREATE_INDEX_CONTACT_LIST_2 = "CREATE INDEX IF NOT EXISTS contactlist_index2 ON contactlist (is_registered)";

    private static final String CREATE_INDEX_CONTACT_LIST_3 = "CREATE INDEX IF NOT EXISTS contactlist_index3 ON contactlist (phone_number,is_registered)";

    private static final String CREATE_INDEX_CHAT = "CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)";

    /**
     * vcard_index is on a table that exists only after createTables or the version-68 step has
     * created vcard. The version-100 step creates this index and so depends on one of those having
     * run before it.
     */
    private static final String CREATE_INDEX_VCARD = "CREATE INDEX IF NOT EXISTS vcard_index ON vcard (user_id)";

    private static final String CREATE_INDEX_BUSINESS = "CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)";

    private static final String CREATE_INDEX_BUSINESS_2 = "CREATE INDEX IF NOT EXISTS business_index2 ON business (business_uuid)";

    private static final String CREATE_INDEX_BUSINESS_3 = "CREATE INDEX IF NOT EXISTS business_index3 ON business (business_followed)";

    private static final String CREATE_INDEX_BUSINESS_4 = "CREATE INDEX IF NOT EXISTS business_index4 ON business (business_block)";

    private static final String CREATE_INDEX_BUSINESS_5 = "CREATE INDEX IF NOT EXISTS business_index5 ON business (business_user_belong_id, business_uuid)";

    private static final String CREATE_INDEX_CHATROOM = "CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)";

    private static final String CREATE_INDEX_CHATROOM_3 = "CREATE INDEX IF NOT EXISTS chatroom_index_3 ON chatroom (chatroom_belong_id, chatroom_id)";

    /**
     * This constant creates the index named chatroom_index_5, and CHATROOM_5, _6 and _7 likewise
     * create chatroom_index_6, _7 and _8. Code that drops or checks an index must use the name in
     * the SQL.
     */
    private static final String CREATE_INDEX_CHATROOM_4 = "CREATE INDEX IF NOT EXISTS chatroom_index_5 ON chatroom (chatroom_belong_id, chatroom_type, chatroom_archive)";

    private static final String CREATE_INDEX_BUSINESS_STAFF_1 = "CREATE INDEX IF NOT EXISTS business_staff_index_1 ON businessstaff (business_jid)";

    private static final String CREATE_INDEX_BUSINESS_STAFF_2 = "CREATE INDEX IF NOT EXISTS business_staff_index_2 ON businessstaff (business_jid, tag_name)";

    private static final String CREATE_INDEX_LIVE_CHAT_1 = "CREATE INDEX IF NOT EXISTS live_chat_index_1 ON livechat (business_jid)";

    private static final String CREATE_INDEX_LIVE_CHAT_2 = "CREATE INDEX IF NOT EXISTS live_chat_index_2 ON livechat (business_jid, tag_name)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_1 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_1 ON livechatuser (business_jid)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_2 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_2 ON livechatuser (chatroom_jid, chatroom_status)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_3 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_3 ON livechatuser (chatroom_jid)";

    /**
     * With orderId first, this composite index serves lookups by orderId alone or by both columns,
     * but not by advertisementId alone.
     */
    private static final String CREATE_INDEX_MARKETPLACE_USER_ORDER_LIST = "CREATE INDEX IF NOT EXISTS marketplace_user_order_list_index ON marketplace_user_order_list (orderId, advertisementId)";

    private static final String CREATE_INDEX_MARKETPLACE_ADVERTISEMENT_USER_LIST = "CREATE INDEX IF NOT EXISTS marketplace_advertisement_user_list_index ON marketplace_advertisement_user_list (advertisementId)";

    private static final String CREATE_INDEX_BUSINESSACCOUNT = "CREATE INDEX IF NOT EXISTS business_account_index ON businessaccount (business_jid)";

    private static final String CREATE_INDEX_CHAT_4 = "CREATE INDEX IF NOT EXISTS chat_index_4 ON chat (msg_id)";

    private static final String CREATE_INDEX_BLOCKED_USER = "CREATE INDEX IF NOT EXISTS blockeduser_index ON blockeduser (blocked_number)";

    private static final String CREATE_INDEX_CHAT_2 = "CREATE INDEX IF NOT EXISTS chat_index_2 ON chat (msg_chatroom_id)";

    private static final String CREATE_INDEX_CHAT_3 = "CREATE INDEX IF NOT EXISTS chat_index_3 ON chat (msg_tag_id)";

    private static final String CREATE_INDEX_MEDIA_FILE = "CREATE INDEX IF NOT EXISTS mediafile_index ON mediafile (msg_chatroom_id)";

    private static final String CREATE_INDEX_MEDIA_FILE_2 = "CREATE INDEX IF NOT EXISTS mediafile_index2 ON mediafile (msg_id)";

    private static final String CREATE_INDEX_MEDIA_FILE_3 = "CREATE INDEX IF NOT EXISTS mediafile_index3 ON mediafile (msg_chatroom_id, msg_id)";

    private static final String CREATE_INDEX_TAG = "CREATE INDEX IF NOT EXISTS tag_index ON tag (business_uuid)";

    private static final String CREATE_INDEX_TAG_2 = "CREATE INDEX IF NOT EXISTS tag_index2 ON tag (tag_id)";

    private static final String CREATE_INDEX_TAG_3 = "CREATE INDEX IF NOT EXISTS tag_index3 ON tag (business_uuid, tag_name)";

    private static final String CREATE_INDEX_TAG_4 = "CREATE INDEX IF NOT EXISTS tag_index4 ON tag (business_uuid, tag_id)";

    private static final String CREATE_INDEX_TAG_5 = "CREATE INDEX IF NOT EXISTS tag_index5 ON tag (business_uuid, tag_belong_id)";

    /**
     * The four columns follow the filters of the version-65 grading queries on tag: business_uuid,
     * tag_receive_indicator, tag_unread and tag_mute_validity.
     */
    private static final String CREATE_INDEX_TAG_6 = "CREATE INDEX IF NOT EXISTS tag_index6 ON tag (business_uuid, tag_receive_indicator, tag_unread, tag_mute_validity)";

    private static final String CREATE_INDEX_ENCRYPTION_KEY = "CREATE INDEX IF NOT EXISTS encryptionkey_index ON encryptionkey (jid)";

    private static final String CREATE_INDEX_CHATROOM_2 = "CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)";

    private static final String CREATE_INDEX_CHATROOM_5 = "CREATE INDEX IF NOT EXISTS chatroom_index_6 ON chatroom (chatroom_business_uuid)";

    private static final String CREATE_INDEX_CHATROOM_6 = "CREATE INDEX IF NOT EXISTS chatroom_index_7 ON chatroom (chatroom_type)";

    private static final String CREATE_INDEX_CHAT_5 = "CREATE INDEX IF NOT EXISTS chat_index_5 ON chat (msg_account_id,msg_id)";

    private static final String CREATE_INDEX_CHAT_6 = "CREATE INDEX IF NOT EXISTS chat_index_6 ON chat (msg_chatroom_id,msg_id)";

    private static final String CREATE_INDEX_CHAT_7 = "CREATE INDEX IF NOT EXISTS chat_index_7 ON chat (msg_account_id,msg_chatroom_id)";

    /**
     * tag_chat_index is built on the chat table, not on tag. It serves chat lookups by owner and
     * tag id.
     */
    private static final String CREATE_INDEX_TAG_CHAT = "CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)";

    private static final String CREATE_INDEX_CHATROOM_7 = "CREATE INDEX IF NOT EXISTS chatroom_index_8 ON chatroom (chatroom_id)";

    private static final String CREATE_INDEX_GROUP_INFO = "CREATE INDEX IF NOT EXISTS groupinfo_index ON groupinfo (groupJid)";

    private static final String CREATE_INDEX_GROUP_INFO_2 = "CREATE INDEX IF NOT EXISTS groupinfo_index2 ON groupinfo (groupActive)";

    private static final String CREATE_INDEX_GROUP_INFO_3 = "CREATE INDEX IF NOT EXISTS groupinfo_index3 ON groupinfo (groupJid, groupActive)";

    private static final String CREATE_INDEX_GROUP_MEMBER = "CREATE INDEX IF NOT EXISTS groupmember_index ON groupmember (groupId)";

    private static final String CREATE_INDEX_GROUP_MEMBER_2 = "CREATE INDEX IF NOT EXISTS groupmember_index2 ON groupmember (memberJid)";

    private static final String CREATE_INDEX_STANZA_ACKNOWLEDGEMENT = "CREATE INDEX IF NOT EXISTS stanzaacknowledgement_index ON stanzaacknowledgement (msg_id)";

    private static final String CREATE_INDEX_GROUP_MEMBER_3 = "CREATE INDEX IF NOT EXISTS groupmember_index3 ON groupmember (memberType)";

    private static final String CREATE_INDEX_GROUP_MEMBER_4 = "CREATE INDEX IF NOT EXISTS groupmember_index4 ON groupmember (groupJid, memberActive)";

    private static final String CREATE_INDEX_GROUP_MEMBER_5 = "CREATE INDEX IF NOT EXISTS groupmember_index5 ON groupmember (groupJid, memberJid)";

    private static final String CREATE_INDEX_GROUP_MESSAGE_STATUS = "CREATE INDEX IF NOT EXISTS groupmessagestatus_index ON groupmessagestatus (group_jid)";

    private static final String CREATE_INDEX_GROUP_MESSAGE_STATUS_2 = "CREATE INDEX IF NOT EXISTS groupmessagestatus_index2 ON groupmessagestatus (msg_id)";

    private static final String CREATE_INDEX_GROUP_MESSAGE_STATUS_3 = "CREATE INDEX IF NOT EXISTS groupmessagestatus_index3 ON groupmessagestatus (member_jid, msg_id)";

    private static final String CREATE_INDEX_CHATROOM_PREFERENCE = "CREATE INDEX IF NOT EXISTS chatroompreference_index ON chatroompreference (chat_room_id)";

    private static final String CREATE_INDEX_CHATROOM_PREFERENCE_2 = "CREATE INDEX IF NOT EXISTS chatroompreference_index2 ON chatroompreference (chat_room_id, tag)";

    private static final String CREATE_INDEX_WALLET = "CREATE INDEX IF NOT EXISTS wallet_index ON wallet (type)";

    private static final String CREATE_INDEX_WALLET_TRANSACTION = "CREATE INDEX IF NOT EXISTS wallettransaction_index ON wallet_transaction (wallet_id)";

    private static final String CREATE_INDEX_WALLET_SHARED_PREF = "CREATE INDEX IF NOT EXISTS walletsharedpref_index ON wallet_shared_pref (accountID)";

    /**
     * tbl comes first, so this index serves lookups on tbl alone or on tbl with wallet_id.
     * wallettransaction_index covers wallet_id alone.
     */
    private static final String CREATE_INDEX_WALLET_TRANSACTION_2 = "CREATE INDEX IF NOT EXISTS wallettransaction_index2 ON wallet_transaction (tbl, wallet_id)";



    /**
     * outgoing_flag is declared TEXT while insertLiveChat writes the integers 1 or 0. Under TEXT
     * affinity they are stored as the text '1' or '0'.
     */
    private static final String CREATE_TABLE_LIVE_CHAT = "CREATE TABLE IF NOT EXISTS livechat(id INTEGER PRIMARY KEY, name_color TEXT, business_jid TEXT, content_type TEXT, custom_tone TEXT, message_body TEXT, sender_jid TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag TEXT, mute_validity INTEGER, created_timestamp INTEGER, filtered_count INTEGER, filtering_conf TEXT,record_type TEXT,unread_mark INTEGER)";
    private static final String CREATE_TABLE_LIVE_CHAT_TOPIC = "CREATE TABLE IF NOT EXISTS livechattopic(id INTEGER PRIMARY KEY, business_jid TEXT, topic TEXT, active INTEGER, stream_bare_jid TEXT, created_timestamp INTEGER, topic_desc TEXT, priority INTEGER)";
    /**
     * The version-90 step classifies livechatuser rows by record_type as 'LC' or 'BC'. The
     * version-74 step backfilled archive with 0 on older files.
     */
    private static final String CREATE_TABLE_LIVE_CHAT_USER = "CREATE TABLE IF NOT EXISTS livechatuser(id INTEGER PRIMARY KEY, unread_count INTEGER, attended_staff_jid TEXT, business_jid TEXT, chatroom_jid TEXT, chatroom_status TEXT, content_type TEXT, message_body TEXT, sender_jid TEXT, sender_name TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag INTEGER, created_timestamp INTEGER, updated_timestamp INTEGER, topic_desc TEXT, record_type TEXT,unread_mark INTEGER, archive INTEGER)";
    /**
     * advertisementId is the primary key, so an insert with an id already present fails unless a
     * conflict strategy replaces the row.
     */
    private static final String CREATE_TABLE_MARKETPLACE_ADVERTISEMENT_USER_LIST = "CREATE TABLE IF NOT EXISTS marketplace_advertisement_user_list (advertisementId TEXT PRIMARY KEY, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, maxCryptocurrency TEXT, maxPrice TEXT, minCryptocurrency TEXT, minPrice TEXT, price TEXT, quantity TEXT, status TEXT, totalOrder TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)";
    /**
     * This table has no declared primary key and only SQLite's implicit rowid, so two rows may
     * share an orderId.
     */
    private static final String CREATE_TABLE_MARKETPLACE_USER_ORDER_LIST = "CREATE TABLE IF NOT EXISTS marketplace_user_order_list (advertisementId TEXT, amount TEXT, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, hasRate BOOLEAN, listingType TEXT, orderId TEXT, orderNo TEXT, price TEXT, quantity TEXT, status TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)";
    private static final String CREATE_TABLE_MEDIA_FILE = "CREATE TABLE IF NOT EXISTS mediafile (id INTEGER PRIMARY KEY, msg_id TEXT, msg_belong_id TEXT , msg_chatroom_id TEXT , file_path TEXT , file_s3_get_path TEXT , file_s3_put_path TEXT , file_upload_mime_type TEXT , file_upload_ext TEXT , file_name TEXT , file_indicator  TEXT , file_video_thumbnail  TEXT , file_upload_size INTEGER, file_outgoing INTEGER, file_time INTEGER, file_size INTEGER, aes_key TEXT)";
    /**
     * Rows are located by msg_id through stanzaacknowledgement_index. The version-100 step deletes
     * all of them.
     */
    private static final String CREATE_TABLE_STANZA_ACKNOWLEDGEMENT = "CREATE TABLE IF NOT EXISTS stanzaacknowledgement(id INTEGER PRIMARY KEY, msg_id TEXT, timestamp INTEGER, to_jid TEXT, xml_string TEXT)";
    /**
     * tag_last_msg_timestamp is declared TEXT although it holds epoch numbers. ORDER BY on it
     * compares as text, which matches numeric order only while all values have the same number of
     * digits.
     */
    private static final String CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)";
    /**
     * The one public schema constant. vcard holds a nickname and an image path per user_id.
     */
    public static final String CREATE_TABLE_VCARD = "CREATE TABLE IF NOT EXISTS vcard(id INTEGER PRIMARY KEY, vcard_image_path TEXT, vcard_nickname TEXT, user_id TEXT)";
    /**
     * id is a TEXT primary key, so two wallets cannot share an id. The version-87, 93, 94 and 104
     * steps drop this table and recreate it empty.
     */
    private static final String CREATE_TABLE_WALLET = "CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)";
    /**
     * accountID, cryptoPrivateAddress and cryptoPrivateKey are NOT NULL, so any insert lacking one
     * of them fails with a constraint error.
     */
    private static final String CREATE_TABLE_WALLET_SHARED_PREF = "CREATE TABLE IF NOT EXISTS wallet_shared_pref(id TEXT PRIMARY KEY NOT NULL, accountID TEXT NOT NULL, privateKeyBackup INTEGER, username TEXT, authWalletOpen INTEGER, walletAccessGranted INTEGER, authWalletTransaction INTEGER, walletVerified INTEGER, creatingWalletFlag INTEGER, walletCanAcceptAuthenticate INTEGER, walletEmail TEXT, cryptoPrivateAddress TEXT NOT NULL, cryptoPrivateKey TEXT NOT NULL, filterFlag INTEGER, myqr TEXT, lastQRAddressListing TEXT, transactionCallbackURL TEXT)";
    /**
     * The primary key is the pair (record_id, created_timestamp), and both key columns are NOT
     * NULL. The same record_id with two different created_timestamp values gives two rows.
     */
    private static final String CREATE_TABLE_WALLET_TRANSACTION = "CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))";

    /**
     * File name of the database in the app's database directory. Changing it would open a new
     * empty file instead of upgrading the old one.
     */
    public static final String DATABASE_NAME = "xunmessenger";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion and
     * this value as newVersion. A new migration goes at the end of onUpgrade as an oldVersion < N
     * block with N equal to the new value. For example, moving to 116 needs an oldVersion < 116
     * block. The same column or table must also be added to createTables so that new installs
     * match upgraded ones.
     */
    public static final int DATABASE_VERSION = 115;

    /**
     * Static log tag. Instance methods log under the tag field, which gives the same text for this
     * class.
     */
    private static final String TAG = "DatabaseHelper";

    /**
     * getClass().getSimpleName() yields "DatabaseHelper" here, and a subclass's own name if this
     * class is ever extended.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Set once by initializeInstance and read by getInstance. Both are static synchronized, so
     * they lock on the class object and cannot interleave.
     */
    private static DatabaseHelper instance;

    /**
     * The context given at construction. It is used to open assets for SQL scripts, write image
     * files, read the default colour array and send the local "refreshChats" broadcast.
     */
    private Context context;

    /**
     * Fetched at construction. It supplies the signed-in username, the notification sound and the
     * on-upgrade flag that onUpgrade raises and lowers.
     */
    XunApplication application;

    /**
     * Passing null as the cursor factory keeps the default cursors. No file is opened here:
     * opening, and any onCreate or onUpgrade, happens on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        application = XunApplication.getContext();
    }

    /**
     * Creates the instance only when none exists. A later call with another context keeps the
     * first instance and its context.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
    }

    /**
     * Throws instead of creating the instance lazily, so initializeInstance must run before any
     * caller asks for it.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            // The message names DatabaseManager rather than this class because it takes its name
            // from DatabaseManager.class.
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Called once, for a brand-new file. It hands the platform's open database to createTables, so
     * no DatabaseManager connection is borrowed.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i(tag, "onCreate() DB");
        createTables(database);
    }

    /**
     * Steps are cumulative and run top to bottom: a file at version 40 runs every block whose
     * threshold is above 40, from the 41 step through the 115 step, and each step assumes the
     * schema the earlier ones left. Most steps catch and print their own exceptions, so an ALTER
     * adding a column that already exists does not stop later steps. In a step without a try, an
     * exception leaves onUpgrade; the platform then rolls back and keeps the old version, and the
     * next open runs the upgrade again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(tag, "onUpgrade() Database from version " + oldVersion + " to version " + newVersion);

        // Raised for the whole upgrade and lowered only at the very end, so an exception leaving
        // onUpgrade leaves it raised.
        application.setIsOnUpgrade(true);

        SQLiteDatabase db = database;
        // The platform always passes its open database. The fallback borrows one from
        // DatabaseManager and is paired with the closeDatabase call at the end.
        if (db == null) {
            db = DatabaseManager.getInstance().openDatabase();
        }
        // Files older than version 20 lose all their chatroom, chat, contact and business rows:
        // the tables are dropped and recreated with today's full column lists. The dropped
        // employee table is not recreated. Because the new tables already have every later column,
        // the later ALTER statements on them fail, and the steps that catch such failures carry
        // on.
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

        // The ALTER runs after the two CREATE INDEX statements in the same try. When the column
        // already exists, the indexes are still created and only the ALTER's failure is printed.
        if (oldVersion < 21) {
            try {
                // Create indexes
                db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)");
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

        // Drops the business table with all its rows and recreates it. The version-24 step below
        // does the same again and also drops business_index before recreating it.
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
                db.execSQL("DROP INDEX IF EXISTS business_index");
                db.execSQL("CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS business_index ON business (business_user_belong_id)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // msg_id becomes the key that most later steps use to address single messages.
        if (oldVersion < 25) {
            try {
                // Add message_id in chat
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Adds pin flag and pin time for chatrooms and businesses; existing rows start with NULL
        // in both.
        if (oldVersion < 26) {
            try {
                // Add pin & pin_timestamp
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_pin INTEGER");
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_pin_timestamp INTEGER");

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

        // There is no step for 28. A missing number only means that version changed nothing here.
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

        // contactlist starts empty here and is filled from the old contact table by the version-34
        // step, so the two steps must keep this order.
        if (oldVersion < 32) {
            try {
                db.execSQL("DROP TABLE IF EXISTS contactlist");
                db.execSQL("CREATE TABLE IF NOT EXISTS contactlist(id INTEGER PRIMARY KEY, name TEXT, phone_number TEXT UNIQUE, image TEXT, is_registered BOOLEAN)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // tag and blockeduser are recreated empty. The chatroom.tag_id column added here is not in
        // the chatroom schema that createTables declares, so only upgraded files have it.
        if (oldVersion < 33) {
            try {
                // TAG table creation
                db.execSQL("DROP TABLE IF EXISTS tag");
                db.execSQL("CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)");

                // Blocked user table
                db.execSQL("DROP TABLE IF EXISTS blockeduser");
                db.execSQL("CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, blocked_number TEXT, blocked_date INTEGER)");

                db.execSQL("ALTER TABLE chatroom ADD COLUMN tag_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Moves image data out of rows into files. Contacts are copied from contact into
        // contactlist, with the username as phone_number. Then each chatroom and business image is
        // inspected, and each base64 image is decoded, written to a file and replaced in the row
        // by that file's path.
        if (oldVersion < 34) {
            try {
                // Process contact's image
                ArrayList<ArrayList<String>> arrContacts = new ArrayList<ArrayList<String>>();
                // The two ALTERs share this try with the contact read. If either column already
                // exists, the contact rows are not read, arrContacts stays empty and the contact
                // copy is skipped.
                try {
                    // Add image path fields
                    db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_image_path TEXT");
                    db.execSQL("ALTER TABLE business ADD COLUMN business_image_path TEXT");

                    // SELECT * returns the contact columns in declared order: id, user_name,
                    // user_username, user_contact_number, user_image, user_is_registered. The
                    // index-based reads below depend on that order. getString converts each value
                    // to text, and NULL stays null.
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

                // Index 1 is the name, 2 the username (stored as phone_number), 4 the base64 image
                // and 5 the registered flag. "1" sets registered, and "0" or NULL clears it. Any
                // other text leaves setRegistered uncalled.
                if (!arrContacts.isEmpty()) {
                    // Loop each contact from database and get image data
                    for (int i = 0; i < arrContacts.size(); i++) {
                        Contact contact = new Contact();
                        // Columns: id, name, username, contact number, image, is_registered
                        if (arrContacts.get(i).get(1) != null)
                            contact.setName(arrContacts.get(i).get(1).toString());

                        if (arrContacts.get(i).get(2) != null)
                            contact.setUsername(arrContacts.get(i).get(2).toString());

                        // Base64.DEFAULT decoding accepts line breaks in the text. Malformed input
                        // throws IllegalArgumentException, which escapes to the step's outer catch
                        // and ends the rest of the step, chatroom and business passes included.
                        if (arrContacts.get(i).get(4) != null){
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

                        // CONFLICT_REPLACE against the UNIQUE phone_number means two contact rows
                        // with the same username end as one contactlist row holding the later one.
                        // The image column first receives the decoded bytes; the block below swaps
                        // them for a file path.
                        try {
                            ContentValues newValues = new ContentValues();

                            newValues.put("name", contact.getName());
                            newValues.put("phone_number", contact.getUsername());
                            newValues.put("image", contact.getImage());
                            if (contact.isRegistered())
                                newValues.put("is_registered", 1);
                            else
                                newValues.put("is_registered", 0);
                            db.insertWithOnConflict("contactlist", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The image is decoded a second time and written through
                        // General.writeImageFile under the username. Only when a file comes back
                        // is the row's image changed to that file's path string, so a failed write
                        // leaves the bytes in place.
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
                // Reads chatroom_id and chatroom_image for every chatroom into memory: index 0 is
                // the id and index 1 the image text.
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

                if (!arrCR.isEmpty()) {

                    // Loop each chatroom from database and get image data
                    for (int i = 0; i < arrCR.size(); i++) {

                        // A row is handled only when both chatroom_id and chatroom_image are
                        // non-null. An image value longer than 100 characters is taken as base64
                        // data: it is decoded, written to a file named after the chatroom id, and
                        // the file's path goes into chatroom_image_path. A value of 100 characters
                        // or fewer, such as an existing file path, is copied there unchanged.
                        if (arrCR.get(i).get(0) != null &&
                            arrCR.get(i).get(1) != null) {
                            File file;

                            // The image may be a base64 blob instead of a file path
                            if (arrCR.get(i).get(1).toString().length() > 100) {
                                // Convert byte64 to byte
                                byte[] data = Base64.decode(arrCR.get(i).get(1).toString(), Base64.DEFAULT);

                                //set image file
                                file = General.writeImageFile(context, arrCR.get(i).get(0).toString(), data);

                                // chatroom_image_path is written only when writeImageFile returned
                                // a file; otherwise it keeps its old value.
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
                // The business pass mirrors the chatroom pass. It is keyed by business_uuid,
                // writes business_image_path and uses the same 100-character test for base64 data.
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

        // Turns each business chatroom into a tag plus a new business chatroom. The tag table is
        // dropped and rebuilt empty, and each chatroom_type 'business' row is read. A tag is
        // inserted that takes over the room's id, name, colour, last message, mute, pin and
        // notification fields. A new chatroom keyed by the business uuid is written through
        // addChatroom, and the old chatroom row is deleted.
        if (oldVersion < 35) {
            try {
                //------------------------------ BUSINESS TO TAG PROCESS START --------------------
                // Remove all the data from Tag Table
                db.execSQL("DROP TABLE IF EXISTS tag");
                // Recreate
                db.execSQL("CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)");

                // Positions in each row: 0 unread, 1 default colour, 2 last message, 3 sender id,
                // 4 sender name, 5 show-notification flag, 6 mute validity, 7 ringtone, 8 pin
                // flag, 9 pin time, 10 last message time, 11 name, 12 business uuid, 13 chatroom
                // id, 14 block flag. Every get(n) below refers to this order.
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
                    if (!getBusinessList.isEmpty()) {
                        // Loop each business details from database and store as tag
                        for (int i = 0; i < getBusinessList.size(); i++) {
                            // A number that fails to parse with Integer.valueOf or Long.valueOf
                            // throws to the catch around the whole loop, so the remaining
                            // businesses are not converted.
                            Tag tag = new Tag();

                            //-----------------BUSINESS DATA START--------------------
                            if (getBusinessList.get(i).get(0) != null) {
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
                                // The old chatroom id becomes the tag id. The version-36 step then
                                // points each business message's msg_tag_id at this same value.
                                tag.setTagID(getBusinessList.get(i).get(13).toString());
                            }

                            // No image is carried over. Both image fields are cleared, so the tag
                            // insert below writes no tag_image.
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
                                // tag_pinned gets the strings "1" or "0", which INTEGER affinity
                                // stores as the integers 1 and 0.
                                if (tag.getTagPinned())
                                    newValues.put("tag_pinned", "1");
                                else
                                    newValues.put("tag_pinned", "0");

                                newValues.put("tag_pinned_timestamp", tag.getTagPinnedTimestamp());
                                newValues.put("tag_show_notification", tag.getTagShowNotification());

                                // No id is put, so this always adds a new tag row.
                                db.insertWithOnConflict("tag", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //-----------------TAG SAVE DATABASE END--------------------

                            //-----------------BUSINESS TO CHATROOM START--------------------
                            Chatroom chatroom = new Chatroom();
                            // The new chatroom's id is the bare business uuid. The version-39 step
                            // later rebuilds business chatrooms with ids of the form uuid@host.
                            if (getBusinessList.get(i).get(12) != null) {
                                chatroom.setID(getBusinessList.get(i).get(12).toString());
                            }
                            if (getBusinessList.get(i).get(12) != null) {
                                ArrayList<ArrayList<String>> getBizDetails = new ArrayList<ArrayList<String>>();
                                // Looks up the business's name and image path by uuid. Only the
                                // first matching row is used below.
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

                                // A non-empty business name is copied to the chatroom; an empty
                                // one leaves it unnamed.
                                if (!getBizDetails.isEmpty() && getBizDetails.get(0).get(0) != null) {
                                    //Set Business Name
                                    if (!getBizDetails.get(0).get(0).toString().equals("")) {
                                        chatroom.setName(getBizDetails.get(0).get(0).toString());
                                    }
                                    //Set business Image
                                    if (getBizDetails.get(0).get(1) != null && !getBizDetails.get(0).get(1).toString().equals("") && getBizDetails.get(0).get(1).toString().length() > 0) {
                                        // A stored value shorter than 100 characters is kept as a
                                        // file path, and a longer one is handed to
                                        // General.readImageFile. A value of exactly 100 characters
                                        // sets neither.
                                        if (getBizDetails.get(0).get(1).toString().length() < 100) {
                                            chatroom.setPath(getBizDetails.get(0).get(1).toString());
                                        } else if (getBizDetails.get(0).get(1).toString().length() > 100)
                                            chatroom.setImage(General.readImageFile(getBizDetails.get(0).get(1).toString()));
                                    }
                                }
                            }

                            // The chatroom is assigned to the user the application reports now,
                            // not to the belong id of the old row.
                            chatroom.setBelongID(application.getUsername());

                            if (getBusinessList.get(i).get(0) != null)
                                chatroom.setUnread(Integer.valueOf(getBusinessList.get(i).get(0).toString()));

                            // The type stays "business", so later steps that filter on
                            // chatroom_type = 'business' see the new row.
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

                            // Show-notification is copied only for "1" or "0"; other text leaves
                            // it unset. The block flag below is copied the same way, but only when
                            // it is non-empty.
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

                            // Once the mute time is set, the chatroom is written by addChatroom,
                            // which borrows its own connection from DatabaseManager instead of
                            // using db. The old row is then deleted by its chatroom id, so only
                            // the new row remains.
                            if (getBusinessList.get(i).get(6) != null)
                                chatroom.setMuteTime(Long.valueOf(getBusinessList.get(i).get(6).toString()));
                            //-----------------BUSINESS TO CHATROOM END--------------------

                            // Insert chatroom
                            addChatroom(chatroom);

                            // ------------------Delete Business from Chatroom START---------------------
                            if (getBusinessList.get(i).get(13) != null) {
                                try {
                                    // Deleting by chatroom_id removes every row carrying that id.
                                    // closeDatabase is called after each delete.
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

        // Links business messages to tags. msg_tag_id is added, and for each message of a
        // 'business' chatroom it is set to the old chatroom id, which step 35 made the tag id.
        // msg_chatroom_id is then cleared.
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
                            if (chatList.get(i).get(0) != null &&
                                chatList.get(i).get(1) != null) {
                                // Both updates address rows by msg_id, so messages that share a
                                // msg_id are updated together.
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

        // Existing messages get 1 instead of NULL in the new column. The same ALTER-then-backfill
        // pattern repeats in many later steps.
        if (oldVersion < 37) {
            try {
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

        // Rebuilds business chatrooms from the business and tag tables. Every non-private chatroom
        // is deleted and the owner's username is taken from chat. Each business then gets a
        // chatroom with id uuid@host. Its last message, department name and time come from the
        // business's newest tag, and its unread count is the number of its tags with unread
        // messages.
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
                // username ends as the last non-empty msg_chatroom_belong_id in the cursor's row
                // order: for values null, "u1", "", "u2" it is "u2". With no chat rows it stays
                // "".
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
                // Positions: 0 user uuid, 1 business uuid, 2 name, 3 image path, 4 followed, 5
                // pin, 6 pin time, 7 block.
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

                        // For example, business uuid "42" gives chatroom id "42@" followed by
                        // BuildConfig.host. The uuid, user uuid and name are read with toString(),
                        // so a NULL in any of them throws and the outer catch ends the whole step.
                        chatroom.setID(arrBizDetails.get(i).get(1).toString() + "@" + BuildConfig.host);
                        chatroom.setUuid(arrBizDetails.get(i).get(1).toString());
                        chatroom.setUserUuid(arrBizDetails.get(i).get(0).toString());
                        chatroom.setName(arrBizDetails.get(i).get(2).toString());
                        if (arrBizDetails.get(i).get(3) != null) {
                            if (arrBizDetails.get(i).get(3).toString().length() > 0) {
                                // The image file is read back into bytes here and written out
                                // again as chatroom_image_path when the row is built.
                                chatroom.setImage(General.readImageFile(arrBizDetails.get(i).get(3).toString()));
                            } else
                                chatroom.setImage(null);
                        } else
                            chatroom.setImage(null);

                        // Followed, pinned and blocked become true only for the text "1"; any
                        // other value gives false. A NULL also gives false for followed and
                        // pinned, while a NULL block flag leaves blocked unset.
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
                        // Lists this business's tags, newest first by tag_last_msg_timestamp. That
                        // column is TEXT, so the sort is by text, but the loop below compares
                        // numerically and keeps the largest time whatever order the rows arrive
                        // in.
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
                        // A business with no tags gets no chatroom at all, since the insert sits
                        // inside this branch.
                        if (!arrTagbyBizUUID.isEmpty()) {
                            int unread = 0;
                            // unread counts tags, not messages: tags with tag_unread 3, 0 and 5
                            // give 2. The first tag is taken while the chatroom's last message
                            // time reads 0. Later tags replace it only when their time is strictly
                            // greater.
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
                            chatroom.setMuteTime(Long.valueOf(0));

                            // chatroom_notification, ringtone and default colour are not put, so
                            // these rows hold NULL for them.
                            ContentValues newValues = new ContentValues();
                            if (chatroom.getRowID() != 0)
                                newValues.put("id", chatroom.getRowID());

                            newValues.put("chatroom_id", chatroom.getID());
                            newValues.put("chatroom_name", chatroom.getName());
                            if (chatroom.getImage() != null) {
                                // The image is written to a file named after the chatroom id. The
                                // path is stored only when a file came back and its path is
                                // non-empty.
                                File imageFile = General.writeImageFile(context, chatroom.getID(), chatroom.getImage());
                                String path = imageFile != null ? String.valueOf(imageFile) : null;
                                if (path != null && !path.equals("")) {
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

                            // With no id supplied this always inserts. The old business rows were
                            // deleted above, so each business that has tags ends with one
                            // chatroom.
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

        // Existing tags get tag_shown 1, so none reads NULL.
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

        // Renames every non-business chatroom after its contact. The part of the chatroom id
        // before '@' is looked up as a phone number in contactlist. The contact name is used when
        // there is one; otherwise the number is formatted for display.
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
                    cursor.close();
                }

                if (!arrChatroomJIDDetails.isEmpty()) {
                    for (int i = 0; i < arrChatroomJIDDetails.size(); i++) {
                        // For "12345@host" the lookup key is "12345"; the regex "\\@" matches a
                        // plain '@'.
                        String username = arrChatroomJIDDetails.get(i).get(0).toString().split("\\@")[0];

                        // From contact list get out those contact list
                        ArrayList<ArrayList<String>> arrContactDetails = new ArrayList<ArrayList<String>>();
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
                            cursor1.close();
                        }

                        // Check whether got record in contact table or not
                        if (!arrContactDetails.isEmpty()) {
                            // A matching contact with a NULL name falls through to the formatted
                            // number, the same as when no contact matches.
                            if (arrContactDetails.get(0).get(0) != null) {
                                db.execSQL("UPDATE chatroom SET chatroom_name = ? WHERE chatroom_id = ?",
                                        new Object[]{arrContactDetails.get(0).get(0).toString(), arrChatroomJIDDetails.get(i).get(0).toString()});
                            } else {
                                // Display Number
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                String formattedPhoneNumber = username;
                                try {
                                    // parse uses the device locale's country as the default
                                    // region, so a number written without '+' is read as a
                                    // national number of that region. INTERNATIONAL format then
                                    // adds the country code: region US and "2025550123" give "+1
                                    // 202-555-0123". On NumberParseException the raw number is
                                    // kept.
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

        // Fills msg_storage_size for existing messages with the byte length of msg_content; new
        // messages bring their own value through addChat.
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
                    cursor.close();
                }

                if (!arrMsgDetails.isEmpty()) {
                    for (int i = 0; i < arrMsgDetails.size(); i++) {
                        // Only get size for non-empty content message
                        if (!arrMsgDetails.get(i).get(1).equals("")) {
                            // getBytes() uses the platform default charset, UTF-8 on Android, so
                            // "héllo" gives 6. Empty content is skipped and keeps a NULL size.
                            // NULL content makes the equals test throw, and the catch ends the
                            // step.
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

        // Chatrooms and tags with a positive unread count get read status 0. Those with zero keep
        // the NULL left by the version-44 ALTER. Empty text is skipped, while a NULL count throws
        // on equals and ends the step.
        if (oldVersion < 45) {
            try {
                //Update Chatroom record
                ArrayList<ArrayList<String>> arrChatroomDetails = new ArrayList<ArrayList<String>>();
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
                    cr.close();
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
                    cr1.close();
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

        // Chatroom preferences are discarded: the table is dropped and recreated empty.
        if (oldVersion < 46) {
            try {
                db.execSQL("DROP TABLE IF EXISTS chatroompreference");
                db.execSQL("CREATE TABLE IF NOT EXISTS chatroompreference (id INTEGER PRIMARY KEY, chat_room_id TEXT, tag TEXT, ringtone TEXT, mute_validity INTEGER, show_notification INTEGER, modified_date INTEGER)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Adds five reply columns; existing messages keep NULL in each.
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

        // The deleted and pending-delete flags are backfilled with 0, so filters that compare them
        // to 0 match old messages.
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

        // No backfill here: the delivered flag and delivered time stay NULL on existing messages.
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

        // Group data is discarded: both group tables are dropped and recreated with today's
        // columns.
        if (oldVersion < 52) {
            try{
                db.execSQL("DROP TABLE IF EXISTS groupinfo");
                db.execSQL("DROP TABLE IF EXISTS groupmember");

                db.execSQL("CREATE TABLE IF NOT EXISTS groupinfo (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, groupName TEXT, groupType TEXT, groupImage TEXT, groupLink TEXT, groupDescription TEXT, groupWelcomeMessage TEXT, groupWelcomeMessageStatus INTEGER, groupCallbackURL TEXT, groupCreatorJid TEXT, createdTimeStamp INTEGER, groupActive INTEGER)");

                db.execSQL("CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, memberName TEXT, memberType TEXT, memberJid TEXT, memberImage TEXT, inviterJid TEXT, appointerJid TEXT, removerJid TEXT, removedTimeStamp INTEGER, appointedTimeStamp INTEGER, memberJoinTime INTEGER, memberActive INTEGER)");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // When the file came from before 52, the table just recreated already has these columns.
        // The first ALTER then fails and the catch skips the second, and either way both columns
        // end up present.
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
                db.execSQL("UPDATE chat SET msg_receipient_count = 0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        // Backfills '' rather than leaving NULL, so comparisons with an empty string match old
        // rows. The version-56 to version-58 steps do the same for their columns.
        if(oldVersion < 55){
            try{
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_content_type TEXT");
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

        // Media rows are discarded: mediafile is recreated with today's columns, aes_key and
        // file_size included. The version-63 and version-82 additions therefore find those columns
        // already present.
        if(oldVersion < 59){
            db.execSQL("DROP TABLE IF EXISTS mediafile");
            db.execSQL("CREATE TABLE IF NOT EXISTS mediafile (id INTEGER PRIMARY KEY, msg_id TEXT, msg_belong_id TEXT , msg_chatroom_id TEXT , file_path TEXT , file_s3_get_path TEXT , file_s3_put_path TEXT , file_upload_mime_type TEXT , file_upload_ext TEXT , file_name TEXT , file_indicator  TEXT , file_video_thumbnail  TEXT , file_upload_size INTEGER, file_outgoing INTEGER, file_time INTEGER, file_size INTEGER, aes_key TEXT)");
        }

        // The four statements share one try. If msg_url already exists, the encryptionkey rebuild
        // and the msg_decoded backfill are skipped. Otherwise existing messages get msg_decoded 1.
        if(oldVersion < 60){
            try {
                db.execSQL("ALTER TABLE chat ADD COLUMN msg_url TEXT");
                // Create encryption table
                db.execSQL("DROP TABLE IF EXISTS encryptionkey");
                db.execSQL("CREATE TABLE IF NOT EXISTS encryptionkey (id INTEGER PRIMARY KEY, jid TEXT, jid_type TEXT, public_key TEXT, private_key TEXT, timestamp INTEGER, active INTEGER, is_key_pair INTEGER, pair_timestamp INTEGER, rand_key TEXT)");

                db.execSQL("ALTER TABLE chat ADD COLUMN msg_decoded INTEGER");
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

        // Sets a receive indicator for every tag and chatroom. All start at 3. A tag with unshown
        // messages gets 1 and tag_unread set to that count, and otherwise 2. A business chatroom
        // is graded from its tags in three tiers. A non-business chatroom gets 1 and its unshown
        // count, and otherwise 2. If the first ALTER fails because the column exists, the whole
        // grading is skipped.
        if(oldVersion < 65){
            try {
                // Chatroom & Tag receive indicator
                db.execSQL("ALTER TABLE chatroom ADD COLUMN chatroom_receive_indicator INTEGER");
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
                                        // Counts this tag's messages whose msg_shown is 0;
                                        // messages with NULL msg_shown are not counted.
                                        Cursor c = db.rawQuery("SELECT COUNT(*) FROM chat WHERE msg_tag_id = ? AND msg_shown = 0", new String[]{tagID});
                                        if (c != null) {
                                            c.moveToFirst();
                                            totalMessageCount = c.getInt(0);

                                            c.close();
                                        }

                                        // For example, 4 unshown messages give indicator 1 and
                                        // tag_unread 4. None gives indicator 2 and leaves
                                        // tag_unread as it was.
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
                        // Business chatrooms are graded after the tags above because the grading
                        // reads the tags' new indicators.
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
                                        // Seconds since the epoch, matching mute values still
                                        // stored in seconds before the version-79 rescale. In the
                                        // first two tiers, a tag_mute_validity at or below this
                                        // counts as not muted.
                                        long currentTime = System.currentTimeMillis() / 1000;
                                        String jid = arrChatBizDetails.get(i).get(0).toString();
                                        // Step 39 gave the chatroom id the form uuid@host, so the
                                        // part before '@' matches tag.business_uuid.
                                        String uuid = jid.split("@")[0];
                                        // Each count starts at -1, so a count never read can be
                                        // told apart from a real 0.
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

                                        // Tier one applies when any unmuted indicator-1 tag has
                                        // unread messages. Otherwise tier two applies when any
                                        // unmuted indicator-2 tag has them. Otherwise tier three
                                        // counts the muted tags of both indicators.
                                        // chatroom_unread gets a number of tags, not messages:
                                        // unmuted indicator-1 tags with 5 and 2 unread give
                                        // indicator 1 and unread 2.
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

                                                // The sum is used only when both counts were read.
                                                // For example, 2 muted indicator-2 tags and 1 muted
                                                // indicator-1 tag give indicator 3 with unread 3.
                                                // With no such tags, the room gets indicator 3 with
                                                // unread 0.
                                                int totalSet = -1;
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
                                        // Non-business chatrooms are graded from their own
                                        // messages, counting those whose msg_shown is 0.
                                        Cursor c1 = db.rawQuery("SELECT COUNT(*) FROM chat WHERE msg_chatroom_id = ? AND msg_shown = 0", new String[]{chatroomJID});
                                        if (c1 != null) {
                                            c1.moveToFirst();
                                            totalMessageCount = c1.getInt(0);

                                            c1.close();
                                        }

                                        // With unshown messages the room gets indicator 1 and
                                        // chatroom_unread equal to the count. With none it gets
                                        // indicator 2, and chatroom_unread is left unchanged.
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

        // Every chatroom is unarchived again, including any archived since the version-61 step.
        if(oldVersion < 66){
                db.execSQL("UPDATE chatroom SET chatroom_archive = 0");
        }

        // The business account, staff, live chat, live chat user and vcard tables are dropped with
        // their rows and recreated with today's columns.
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

        // Each ALTER goes through addColumnIfMissing, so a column already present does not stop
        // the step. Every existing message gets msg_account_id -10, and the three new tag columns
        // get '' instead of NULL.
        if(oldVersion < 70){
            addColumnIfMissing(db, "ALTER TABLE chat ADD COLUMN msg_account_id INTEGER");

            db.execSQL("UPDATE chat SET msg_account_id = -10");

            // Tag table changes
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN tag_live_chatroom_jid TEXT");

            db.execSQL("UPDATE tag SET tag_live_chatroom_jid = ''"); // avoid null

            // Tag table changes
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN attended_staff_jid TEXT");

            db.execSQL("UPDATE tag SET attended_staff_jid = ''"); // avoid null

            // Tag table changes
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN attended_employee_jid TEXT");

            db.execSQL("UPDATE tag SET attended_employee_jid = ''"); // avoid null
        }

        // Marks each existing message as outgoing when its sender is the owner. The owner is found
        // as in step 39: the last non-empty msg_chatroom_belong_id in the cursor's row order.
        if(oldVersion < 71){
            db.execSQL("ALTER TABLE chat ADD COLUMN msg_outgoing_flag INTEGER");

            //-------------- Set the value to chat message START --------------
            // Get username from user_belong_id
            String username = "";
            ArrayList<ArrayList<String>> arrUserName = new ArrayList<ArrayList<String>>();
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
                    // A NULL sender leaves the flag NULL. An empty sender is compared as "" with
                    // the owner, so it gets 0 unless the owner is also "".
                    if(arrUserSender.get(i).get(1) != null){
                        if(!arrUserSender.get(i).get(1).toString().equals("")){
                            contactPhoneNumber = arrUserSender.get(i).get(1).toString();
                        }

                        if(contactPhoneNumber.equals(username)){
                            // Rows are addressed by the chat table's own integer id, read as text,
                            // rather than by msg_id.
                            db.execSQL("UPDATE chat SET msg_outgoing_flag = 1 WHERE id = " + msgID);

                        }else{
                            db.execSQL("UPDATE chat SET msg_outgoing_flag = 0 WHERE id = " + msgID);
                        }
                    }
                }
            }
            //-------------- Set the value to chat message END --------------

        }

        // Existing tags are marked with last-message content type 'text'.
        if(oldVersion < 73){
            db.execSQL("ALTER TABLE tag ADD COLUMN tag_last_msg_content_type TEXT");
            db.execSQL("UPDATE tag SET tag_last_msg_content_type ='text'");
        }

        // Existing live chat users are marked as not archived.
        if(oldVersion < 74){
            // Add livechatuser table archive
            addColumnIfMissing(db, "ALTER TABLE livechatuser ADD COLUMN archive INTEGER");
            db.execSQL("UPDATE livechatuser SET archive = 0");
        }

        if(oldVersion < 75){
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index ON tag (business_uuid)");
        }

        if(oldVersion < 76){
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)");
        }

        // Adds four last-message status flags for tags, all backfilled with 0.
        if(oldVersion < 77){
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN tag_is_sent INTEGER");
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN tag_is_pending INTEGER");
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN tag_is_delivered INTEGER");
            addColumnIfMissing(db, "ALTER TABLE tag ADD COLUMN tag_is_last_msg_deleted INTEGER");
            db.execSQL("UPDATE tag SET tag_is_sent = 0");
            db.execSQL("UPDATE tag SET tag_is_pending = 0");
            db.execSQL("UPDATE tag SET tag_is_delivered = 0");
            db.execSQL("UPDATE tag SET tag_is_last_msg_deleted = 0");
        }

        // Gives every tag the owner of the chatroom with the latest message. The ALTER has its own
        // try, so the rest of the step runs even when the column exists.
        if(oldVersion < 78){
            try {
                db.execSQL("ALTER TABLE tag ADD COLUMN tag_belong_id TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<ArrayList<String>> arrUserNameChat = new ArrayList<ArrayList<String>>();
            // ORDER BY ... DESC LIMIT 1 returns at most one row, the chatroom with the highest
            // chatroom_last_msg_timestamp.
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
                // All tags get that single belong id. With no chatrooms, the column stays NULL.
                db.execSQL("UPDATE tag SET tag_belong_id = ?", new Object[]{arrUserNameChat.get(0).get(0).toString()});
            }

        }

        // Rescales second-based timestamps to milliseconds in sixteen tables. Each helper reads
        // the table's id and timestamp columns. Every value above 0 with fewer than 11 digits
        // becomes value * 1000 + id. Values that already have 11 or more digits are left alone, so
        // a second run changes nothing.
        if (oldVersion < 79) {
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

        // Creates indexes for the business account, staff, live chat and live chat user tables
        // recreated in step 68.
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

        // Existing live chat topics get priority 0.
        if(oldVersion < 81){
            addColumnIfMissing(db, "ALTER TABLE livechattopic ADD COLUMN priority INTEGER");
            db.execSQL("UPDATE livechattopic SET priority = 0");
        }

        // Existing media files get file_size 0. The rest of the step comes from the asset script
        // db/from_81_to_82.sql.
        if(oldVersion < 82){
            addColumnIfMissing(db, "ALTER TABLE mediafile ADD COLUMN file_size INTEGER");
            db.execSQL("UPDATE mediafile SET file_size = 0");

            readSQLScript(context, "from_81_to_82.sql", db);
        }

        // De-duplicates businessstaff. Distinct rows are read into objects, the table is emptied,
        // and each object is written back through insertBusinessStaff with the same db.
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

            // DISTINCT covers every column except id, so rows that differ only in id collapse to
            // one. Rows that differ in any other column stay separate.
            String strSQL = "SELECT distinct business_jid, staff_jid, staff_nick_name, stream_bare_jid, tag_name, active_flag, join_timestamp, leave_timestamp, employee_id FROM businessstaff ORDER BY business_jid, tag_name, employee_id ASC ";

            Cursor bizStaffCursor = db.rawQuery(strSQL, null);
            // "id" is not in columnNames, so setID is never called on these objects.
            // insertBusinessStaff binds an id only when getID() is not -1, and otherwise SQLite
            // assigns one.
            bizStaffList = storeResultAsBusinessStaffObject(columnNames, bizStaffCursor);
            // The delete comes after every row has been read into memory, so the rewrite keeps
            // everything the SELECT returned.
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
            // Adds a live chat entry named "Service Notification" when the business account whose
            // jid is "1@" plus BuildConfig.host exists with active_flag 1.
            int totalCount;
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM businessaccount WHERE business_jid = '1@" + BuildConfig.host + "' AND active_flag = 1", null);
            if (c != null) {
                c.moveToFirst();

                totalCount = c.getInt(0);
            } else {
                totalCount = 0;
            }
            c.close();

            if (totalCount > 0) {
                LiveChat liveChatObj = new LiveChat();

                // Colour used when the default_color array cannot be read.
                String hexaColorNameCode = "#FA6667";
                String nameSound = application.notificationSound;
                try {
                    String[] hexColorAL = context.getResources().getStringArray(R.array.default_color); // fetch color
                    Random random = new Random();
                    // nextInt(length) picks an index from 0 to length - 1, so each colour in the
                    // array is equally likely. An empty array throws, and the fallback colour is
                    // kept.
                    hexaColorNameCode = hexColorAL[random.nextInt(hexColorAL.length)]; // Random the color
                } catch (Exception e) {
                    e.printStackTrace();
                }

                liveChatObj.setNameColor(hexaColorNameCode);
                liveChatObj.setBusinessJID("1@" + BuildConfig.host);
                liveChatObj.setCustomTone(nameSound);
                liveChatObj.setContentType("text");
                liveChatObj.setMessageBody("");
                liveChatObj.setSenderJID("");
                // This is the same bare-jid form that cleanLocalDatabase keeps, so the row
                // survives a later cleanup for this user.
                liveChatObj.setStreamBareJID(application.getUsername() + "@" + BuildConfig.host);
                liveChatObj.setTagName("Service Notification");
                liveChatObj.setOutgoingFlag(false);
                // Milliseconds, the unit every timestamp uses after the version-79 step.
                liveChatObj.setCreatedTimestamp(System.currentTimeMillis());
                liveChatObj.setFilteredCount(0);

                //save the data
                insertLiveChat(db, liveChatObj);
            }
        }


        // Runs db/from_85_to_86.sql, then sets receiver_jid on every dailymessagelog row to the
        // owner's bare jid.
        if( oldVersion < 86 ){
            readSQLScript(context, "from_85_to_86.sql", db);

            db.execSQL("UPDATE dailymessagelog SET receiver_jid = ?", new Object[]{application.getUsername() + "@" + BuildConfig.host});
        }


        // Wallet data is discarded, and both wallet tables are recreated with today's columns.
        if(oldVersion < 87){
            db.execSQL("DROP TABLE IF EXISTS wallet");
            db.execSQL("DROP TABLE IF EXISTS wallet_transaction");

            db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))");
        }

        if(oldVersion < 88){
            readSQLScript(context, "from_87_to_88.sql", db);
        }

        if(oldVersion < 89){
            addColumnIfMissing(db, "ALTER TABLE livechatuser ADD COLUMN record_type TEXT");
            addColumnIfMissing(db, "ALTER TABLE livechat ADD COLUMN record_type TEXT");
        }

        // Classifies live chat rows. Every livechat row with a sender becomes 'BC'. Each
        // livechatuser row becomes 'LC' when its sender_jid contains "public", and 'BC' otherwise.
        // For every 'LC' business and tag pair that has no 'LC' livechat entry, one is created.
        if(oldVersion < 90){
            Cursor liveChatAccCursor = db.rawQuery("SELECT sender_jid FROM livechat ", null);
            if (liveChatAccCursor != null) {
                liveChatAccCursor.moveToFirst();

                if (liveChatAccCursor.moveToFirst()) {
                    do {
                        for (int i = 0; i < liveChatAccCursor.getColumnCount(); i++) {
                            // Rows whose sender_jid is NULL keep a NULL record_type, since
                            // "sender_jid = ?" never matches NULL.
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
                        if (liveChatUserCursor.getString(0).contains("public")) {  // If LC
                            db.execSQL("UPDATE livechatuser SET record_type = 'LC' WHERE sender_jid = ?", new Object[]{liveChatUserCursor.getString(0)});

                            // Insert a live chat only if none exists yet
                            if(!isLiveChatExist(liveChatUserCursor.getString(2), liveChatUserCursor.getString(1), "LC", db)){
                                // Only record type, business, owner, tag and creation time are
                                // set. The other LiveChat fields are written with whatever values
                                // the new object holds.
                                LiveChat liveChat = new LiveChat();
                                liveChat.setRecordType("LC");
                                liveChat.setBusinessJID(liveChatUserCursor.getString(1));
                                liveChat.setStreamBareJID(application.getUsername() + "@" + BuildConfig.host);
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

        // Runs the asset script db/from_90_to_91.sql.
        if( oldVersion < 91 ){
            readSQLScript(context, "from_90_to_91.sql", db);
        }

        // wallet_transaction is emptied and recreated. Steps 93, 94, 95, 104 and 111 repeat the
        // same drop-and-recreate, so transaction rows from before each of them are discarded.
        if(oldVersion < 92){
            try {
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

        // Adds three single-column chat indexes; the version-100 step creates them again with IF
        // NOT EXISTS.
        if(oldVersion < 96){
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_2 ON chat (msg_chatroom_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_3 ON chat (msg_tag_id)");
                db.execSQL("CREATE INDEX IF NOT EXISTS chat_index_4 ON chat (msg_id)");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // cleanLocalDatabase receives this step's db, so it neither opens nor closes a connection
        // of its own.
        if (oldVersion < 98) {
            try {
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
            // Deletes every daily message log and stanza acknowledgement row, then creates every
            // index of the current schema that is absent.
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

        // Runs the cleanup a second time, this time with the platform's database argument instead
        // of db.
        if (oldVersion < 101) {
            cleanLocalDatabase(database);
        }

        // Adds the marketplace detail column on chat and creates both marketplace tables with
        // their indexes.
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
                // The column is already present when an earlier step recreated the wallet table,
                // and the catch absorbs that failure.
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
                // DEFAULT 1 makes existing transaction rows read is_main_selected as 1, unlike the
                // other added columns, which start NULL.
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
                // All eight ALTERs share one try, so once one column turns out to exist, the ones
                // after it are not added.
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

        // The two ALTERs share one try: if business_phone_number already exists, the
        // business_contact_us_url ALTER does not run.
        if(oldVersion < 113){
            try {
                db.execSQL("ALTER TABLE business ADD COLUMN business_phone_number TEXT");
                db.execSQL("ALTER TABLE business ADD COLUMN business_contact_us_url TEXT");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // wallet_shared_pref is dropped and recreated empty. accountID is then added to wallet and
        // wallet_transaction through addColumnIfMissing, so existing columns do not stop the step.
        if(oldVersion < 114){
            db.execSQL("DROP TABLE IF EXISTS wallet_shared_pref");
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet_shared_pref(id TEXT PRIMARY KEY NOT NULL, accountID TEXT NOT NULL, privateKeyBackup INTEGER, username TEXT, authWalletOpen INTEGER, walletAccessGranted INTEGER, authWalletTransaction INTEGER, walletVerified INTEGER, creatingWalletFlag INTEGER, walletCanAcceptAuthenticate INTEGER, walletEmail TEXT, cryptoPrivateAddress TEXT NOT NULL, cryptoPrivateKey TEXT NOT NULL, filterFlag INTEGER, myqr TEXT, lastQRAddressListing TEXT, transactionCallbackURL TEXT)");
            String indexSharedPref = "CREATE INDEX IF NOT EXISTS walletsharedpref_index ON wallet_shared_pref (accountID)";
            db.execSQL(indexSharedPref);
            addColumnIfMissing(db, "ALTER TABLE wallet ADD COLUMN accountID TEXT");
            addColumnIfMissing(db, "ALTER TABLE wallet_transaction ADD COLUMN accountID TEXT");
        }

        // Adds four group columns where absent. "Integer" is read case-insensitively by SQLite as
        // INTEGER.
        if (oldVersion < 115) {
                addColumnIfMissing(db, "ALTER TABLE groupinfo ADD COLUMN groupDescription TEXT");
                addColumnIfMissing(db, "ALTER TABLE groupinfo ADD COLUMN groupWelcomeMessage TEXT");
                addColumnIfMissing(db, "ALTER TABLE groupinfo ADD COLUMN groupCallbackURL TEXT");
                addColumnIfMissing(db, "ALTER TABLE groupinfo ADD COLUMN groupWelcomeMessageStatus Integer");
        }


        // Pairs with the fallback open at the top: the connection is handed back only when this
        // method borrowed it.
        if(database == null) {
            DatabaseManager.getInstance().closeDatabase();
        }

        // onCreate runs createTables, whose IF NOT EXISTS statements add any table or index of the
        // current schema that is still absent. Existing tables keep their columns, so a new column
        // always needs its own ALTER step.
        onCreate(database);
        // Reached only when no exception escaped any step.
        application.setIsOnUpgrade(false);
    }



    /**
     * Runs one ALTER TABLE ADD COLUMN; when the column already exists the error is logged and the
     * upgrade goes on.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String sql) {
        // Any exception is printed and ignored, not only a duplicate-column error, so a malformed
        // statement passed here is skipped with just a stack trace.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the SQL statements of the asset file db/{filename}; a statement ends at a line ending with ';'.
     */
    private void readSQLScript(Context context, String filename, SQLiteDatabase writableDatabase) {
        AssetManager assets;
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        // A null or empty name returns at once without touching the database.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        StringBuilder fullStringBuilder;
        BufferedReader bufferedReader = null;

        try {
            assets = context.getAssets();
            // Asset paths are relative to the assets root, so the file must sit under assets/db/.
            inputStream = assets.open("db/" + filename);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            fullStringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are collected until one ends with ';', so a statement may span lines:
                // "CREATE TABLE t (" followed by "a TEXT);" runs as one call. A ';' followed by
                // trailing spaces does not end a statement, and text after the last ';' is never
                // run.
                fullStringBuilder.append(line).append("\n");
                if ((line.endsWith(";"))) {
                    String sqlText = fullStringBuilder.toString();
                    writableDatabase.execSQL(sqlText);
                    fullStringBuilder = new StringBuilder();
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. An SQLException from execSQL propagates to
            // onUpgrade.
            e.printStackTrace();
        } finally {
            // The reader is closed in finally, which also closes the reader and stream it wraps.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rescales the three chatroom timestamp columns. All rows are read into memory first and then
     * updated one by one.
     */
    private void chatroomTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, chatroom_last_msg_timestamp, chatroom_mute_validity, chatroom_pin_timestamp " +
                "FROM chatroom", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                // A missing or empty id leaves id at -1, and the row is skipped. A NULL or empty
                // timestamp reads as 0 and is left alone.
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long chatroomLastMsgTimestamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    chatroomLastMsgTimestamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long chatroomMuteValidity = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    chatroomMuteValidity = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                long chatroomPinnedTimestamp = 0;
                if (cursorResults.get(i).get(3) != null && !cursorResults.get(i).get(3).toString().equals("")) {
                    chatroomPinnedTimestamp = Long.valueOf(cursorResults.get(i).get(3).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    // For example, a last message time of 1600000000 (10 digits) on row 12 becomes
                    // 1600000000012. A value already in milliseconds, such as 1600000000000 (13
                    // digits), is left unchanged.
                    if (chatroomLastMsgTimestamp > 0 && General.determineLongLength(chatroomLastMsgTimestamp) < 11) {
                        values = new ContentValues();
                        values.put("chatroom_last_msg_timestamp", (chatroomLastMsgTimestamp * 1000) + id);
                    }
                    if (chatroomMuteValidity > 0 && General.determineLongLength(chatroomMuteValidity) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("chatroom_mute_validity", (chatroomMuteValidity * 1000) + id);
                    }
                    if (chatroomPinnedTimestamp > 0 && General.determineLongLength(chatroomPinnedTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("chatroom_pin_timestamp", (chatroomPinnedTimestamp * 1000) + id);
                    }
                    // Only rows with at least one rescaled value are updated.
                    if (values != null) {
                        db.update("chatroom", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Same scheme for msg_timestamp and msg_delivered_time. msg_delivered_time is a TEXT column
     * holding digits, so Long.valueOf reads it, and a non-numeric value throws.
     */
    private void chatTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, msg_timestamp, msg_delivered_time " +
                "FROM chat", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long msgTimestamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    msgTimestamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long deliveredTimestamp = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    deliveredTimestamp = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (msgTimestamp > 0 && General.determineLongLength(msgTimestamp) < 11) {
                        values = new ContentValues();
                        values.put("msg_timestamp", (msgTimestamp * 1000) + id);
                    }
                    if (deliveredTimestamp > 0 && General.determineLongLength(deliveredTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("msg_delivered_time", (deliveredTimestamp * 1000) + id);
                    }
                    if (values != null) {
                        db.update("chat", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * business_created_date is rescaled the same way; rows with a NULL or zero date are untouched.
     */
    private void businessTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, business_created_date " +
                "FROM business", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long businessCreatedDate = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    businessCreatedDate = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (businessCreatedDate > 0 && General.determineLongLength(businessCreatedDate) < 11) {
                        values = new ContentValues();
                        values.put("business_created_date", (businessCreatedDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("business", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Rescales the tag mute, last message and pin times. tag_last_msg_timestamp is TEXT, so the
     * rescaled long is stored back as text.
     */
    private void tagTimestampsSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, tag_mute_validity, tag_last_msg_timestamp, tag_pinned_timestamp " +
                "FROM tag", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long tagMuteValidity = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    tagMuteValidity = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long tagLastMessageTimestamp = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    tagLastMessageTimestamp = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                long tagPinnedTimestamp = 0;
                if (cursorResults.get(i).get(3) != null && !cursorResults.get(i).get(3).toString().equals("")) {
                    tagPinnedTimestamp = Long.valueOf(cursorResults.get(i).get(3).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (tagMuteValidity > 0 && General.determineLongLength(tagMuteValidity) < 11) {
                        values = new ContentValues();
                        values.put("tag_mute_validity", (tagMuteValidity * 1000) + id);
                    }
                    if (tagLastMessageTimestamp > 0 && General.determineLongLength(tagLastMessageTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("tag_last_msg_timestamp", (tagLastMessageTimestamp * 1000) + id);
                    }
                    if (tagPinnedTimestamp > 0 && General.determineLongLength(tagPinnedTimestamp) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("tag_pinned_timestamp", (tagPinnedTimestamp * 1000) + id);
                    }
                    if (values != null) {
                        db.update("tag", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * For example, blocked_date 1500000000 on row 3 becomes 1500000000003.
     */
    private void blockedUserTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, blocked_date " +
                "FROM blockeduser", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long blockedUserDate = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    blockedUserDate = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (blockedUserDate > 0 && General.determineLongLength(blockedUserDate) < 11) {
                        values = new ContentValues();
                        values.put("blocked_date", (blockedUserDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("blockeduser", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Rescales mute_validity and modified_date of chatroom preferences.
     */
    private void chatroomPreferenceTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, mute_validity, modified_date " +
                "FROM chatroompreference", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long muteValidity = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    muteValidity = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                long modifiedDate = 0;
                if (cursorResults.get(i).get(2) != null && !cursorResults.get(i).get(2).toString().equals("")) {
                    modifiedDate = Long.valueOf(cursorResults.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues values = null;
                    if (muteValidity > 0 && General.determineLongLength(muteValidity) < 11) {
                        values = new ContentValues();
                        values.put("mute_validity", (muteValidity * 1000) + id);
                    }
                    if (modifiedDate > 0 && General.determineLongLength(modifiedDate) < 11) {
                        if (values == null)
                            values = new ContentValues();
                        values.put("modified_date", (modifiedDate * 1000) + id);
                    }
                    if (values != null) {
                        db.update("chatroompreference", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }

    /**
     * Here a ContentValues is created for every row, and its size, not a null check, decides
     * whether the row is updated.
     */
    private void groupInfoTimestampSubPart(SQLiteDatabase db) {
        ArrayList<ArrayList<String>> cursorResults = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id, createdTimeStamp " +
                "FROM groupinfo", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> innerList = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        innerList.add(cursor.getString(i));
                    }
                    cursorResults.add(innerList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!cursorResults.isEmpty()) {
            for (int i = 0; i < cursorResults.size(); i++) {
                long id = -1;
                if (cursorResults.get(i).get(0) != null && !cursorResults.get(i).get(0).toString().equals("")) {
                    id = Long.valueOf(cursorResults.get(i).get(0).toString());
                }
                long createdTimeStamp = 0;
                if (cursorResults.get(i).get(1) != null && !cursorResults.get(i).get(1).toString().equals("")) {
                    createdTimeStamp = Long.valueOf(cursorResults.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues values = new ContentValues();
                    if (createdTimeStamp > 0 && General.determineLongLength(createdTimeStamp) < 11) {
                        values.put("createdTimeStamp", (createdTimeStamp * 1000) + id);
                    }
                    // SQLiteDatabase.update rejects empty values
                    if (values.size() > 0) {
                        db.update("groupinfo", values, "id = ?", new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }



    // Each of the following helpers reads timestamp columns of one table and rewrites values with
    // fewer than 11 digits (seconds) as value * 1000 + row id.
    private void groupMemberTimestampsSubPart(SQLiteDatabase sqLiteDatabase){
        // Positions 1, 2 and 3 are removedTimeStamp, appointedTimeStamp and memberJoinTime, read
        // into timestampA, B and C. The empty strings addGroupMember writes for missing times
        // parse as 0 here and are left alone.
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "removedTimeStamp, appointedTimeStamp, memberJoinTime";
        String sql = "SELECT id, " + updateFields + " FROM " + "groupmember";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                long timestampC = 0;
                if((allDbRows.get(i).get(3) != null) && (!allDbRows.get(i).get(3).toString().equals(""))){
                    timestampC = Long.valueOf(allDbRows.get(i).get(3).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("removedTimeStamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("appointedTimeStamp", reformat);
                    }

                    if((timestampC > 0) && (General.determineLongLength(timestampC) < 11)){
                        long reformat = timestampC*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("memberJoinTime", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("groupmember", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * One column, timestamp: a receipt at 1700000000 on row 8 becomes 1700000000008.
     */
    private void groupMessageStatusTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "groupmessagestatus";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("groupmessagestatus", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales timestamp and pair_timestamp of encryption keys.
     */
    private void encryptionKeyTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "timestamp, pair_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "encryptionkey";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("timestamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("pair_timestamp", reformat);
                    }
                    if(cv != null){
                        sqLiteDatabase.update("encryptionkey", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales file_time of media files.
     */
    private void mediaFileTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "file_time";
        String sql = "SELECT id, " + updateFields + " FROM " + "mediafile";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("file_time", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("mediafile", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales created_timestamp of business accounts.
     */
    private void businessAccountTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "businessaccount";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("businessaccount", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Only join_timestamp is rescaled. leave_timestamp is not read, so it keeps whatever unit it
     * had.
     */
    private void businessStaffTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "join_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "businessstaff";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("join_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("businessstaff", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales mute_validity and created_timestamp of live chats.
     */
    private void liveChatTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "mute_validity, created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechat";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("mute_validity", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("created_timestamp", reformat);
                    }
                    if(cv != null){
                        sqLiteDatabase.update("livechat", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales created_timestamp and updated_timestamp of live chat users.
     */
    private void liveChatUserTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp, updated_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechatuser";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                long timestampB = 0L;
                if((allDbRows.get(i).get(2) != null) && (!allDbRows.get(i).get(2).toString().equals(""))){
                    timestampB = Long.valueOf(allDbRows.get(i).get(2).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if((timestampB > 0) && (General.determineLongLength(timestampB) < 11)){
                        long reformat = timestampB*1000 + id;
                        if(cv == null){
                            cv = new ContentValues();
                        }
                        cv.put("updated_timestamp", reformat);
                    }
                    if(cv != null){
                        sqLiteDatabase.update("livechatuser", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    /**
     * Rescales created_timestamp of live chat topics.
     */
    private void liveChatTopicTimestampSubPart(SQLiteDatabase sqLiteDatabase){
        ArrayList<ArrayList<String>> allDbRows = new ArrayList<>();
        String updateFields = "created_timestamp";
        String sql = "SELECT id, " + updateFields + " FROM " + "livechattopic";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            // move cursor to first row
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> oneRow = new ArrayList<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        oneRow.add(cursor.getString(i));
                    }
                    allDbRows.add(oneRow);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(!allDbRows.isEmpty()){
            for (int i = 0; i < allDbRows.size(); i++) {
                long id = -1L;
                if((allDbRows.get(i).get(0) != null) && (!allDbRows.get(i).get(0).toString().equals(""))){
                    id = Long.valueOf(allDbRows.get(i).get(0).toString());
                }
                long timestampA = 0L;
                if((allDbRows.get(i).get(1) != null) && (!allDbRows.get(i).get(1).toString().equals(""))){
                    timestampA = Long.valueOf(allDbRows.get(i).get(1).toString());
                }
                if (id > -1) {
                    ContentValues cv = null;
                    if((timestampA > 0) && (General.determineLongLength(timestampA) < 11)){
                        long reformat = timestampA*1000 + id;
                        cv = new ContentValues();
                        cv.put("created_timestamp", reformat);
                    }

                    if(cv != null){
                        sqLiteDatabase.update("livechattopic", cv, "id = ?", new String[] { String.valueOf(id) });
                    }

                }


            }
        }
    }

    // Creates all tables and indexes; when no database is given, one is opened here and closed afterwards.
    public void createTables(SQLiteDatabase database) {
        // The platform passes a database from onCreate; other callers may pass null.
        SQLiteDatabase db = database;
        if(database==null)
            db = DatabaseManager.getInstance().openDatabase();

        Log.i(tag, "Creating tables...");

        // All statements share one try. The first failing statement is logged, and every table and
        // index after it is skipped, so the order here matters.
        try {
            // This column list must stay equal to CREATE_TABLE_CHATROOM and to the chatroom text
            // in the version-20 step of onUpgrade.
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
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index ON chatroom (chatroom_belong_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_3 ON chatroom (chatroom_belong_id, chatroom_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_5 ON chatroom (chatroom_belong_id, chatroom_type, chatroom_archive)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_6 ON chatroom (chatroom_business_uuid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_7 ON chatroom (chatroom_type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS chatroom_index_8 ON chatroom (chatroom_id)");

            // The helpers address chat columns by name, so the order here matters only to readers
            // of SELECT * by position.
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

            db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY, " +
                    "user_name TEXT, " +
                    "user_username TEXT, " +
                    "user_contact_number INTEGER, " +
                    "user_image TEXT, " +
                    "user_is_registered INTEGER)");


            // phone_number stays UNIQUE here, which addContact's replace behaviour relies on.
            db.execSQL("CREATE TABLE IF NOT EXISTS contactlist(" +
                    "id INTEGER PRIMARY KEY," +
                    " name TEXT," +
                    " phone_number TEXT UNIQUE," +
                    " image TEXT" +
                    ", is_registered BOOLEAN)");

            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index ON contactlist (phone_number)");

            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index2 ON contactlist (is_registered)");
            db.execSQL("CREATE INDEX IF NOT EXISTS contactlist_index3 ON contactlist (phone_number,is_registered)");



            // business has no UNIQUE column, so its replace inserts depend on a supplied row id.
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



            // tag_last_msg_timestamp is TEXT here as well, matching the upgrade path.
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
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_index6 ON tag (business_uuid, tag_receive_indicator, tag_unread, tag_mute_validity)");
            // Created after tag even though it indexes chat, which already exists at this point.
            db.execSQL("CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)");

            db.execSQL("CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, " +
                    "blocked_number TEXT, " +
                    "blocked_date INTEGER)");

            db.execSQL("CREATE INDEX IF NOT EXISTS blockeduser_index ON blockeduser (blocked_number)");

            // The key material columns are plain TEXT; rows are located by jid through the index
            // below.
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

            // is_show is TINYINT, which SQLite gives INTEGER affinity.
            db.execSQL("CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, " +
                    "accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, " +
                    "confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS wallet_index ON wallet (type)");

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

            // record_id and created_timestamp form the composite key declared at the end of the
            // list.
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

            // Includes the description, welcome message and callback columns that the version-115
            // step adds to older files.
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

            db.execSQL("CREATE TABLE IF NOT EXISTS groupmessagestatus (id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "member_jid TEXT , " +
                    "timestamp INTEGER, " +
                    "group_jid TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index ON groupmessagestatus (group_jid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index2 ON groupmessagestatus (msg_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS groupmessagestatus_index3 ON groupmessagestatus (member_jid, msg_id)");

            // Includes aes_key and file_size, which older files received through the version-63
            // and version-82 steps.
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

            // The business accounts read by the version-85 check and by cleanLocalDatabase.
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


            // livechattopic gets no index here.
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

            // record_type and unread_mark are the columns the version-89 and version-90 steps fill
            // for older files.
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

            // archive is the column the version-74 step backfills with 0.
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

            // Of the two log-style tables that follow, only stanzaacknowledgement is indexed.
            db.execSQL("CREATE TABLE IF NOT EXISTS dailymessagelog(" +
                    "id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "sender_jid TEXT, " +
                    "msg_timestamp INTEGER ," +
                    "receiver_jid TEXT, " +
                    "stanza_type TEXT, " +
                    "transmit_type TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS stanzaacknowledgement(" +
                    "id INTEGER PRIMARY KEY, " +
                    "msg_id TEXT, " +
                    "timestamp INTEGER, " +
                    "to_jid TEXT, " +
                    "xml_string TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS stanzaacknowledgement_index ON stanzaacknowledgement (msg_id)");


            // advertisementId is the primary key, and the index below repeats it under the name
            // the upgrade path also uses.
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
            Log.d("DatabaseHelper", "createTables: e->" + ex.getMessage());
            ex.printStackTrace();
        }
        Log.i(tag, "Finish Creating tables...");

        // Closed only when it was opened above.
        if(database==null)
            DatabaseManager.getInstance().closeDatabase();
    }


	/**
	 * Same as the three-argument form with no bound arguments, so where_clause must not contain
	 * '?' placeholders.
	 */
	public static int dbCountRecords(String table_name, String where_clause) {
		return dbCountRecords(table_name, where_clause, null);
	}
	/**
	 * For example, ("chat", "msg_unread = ?", {"1"}) runs SELECT COUNT(*) FROM chat WHERE
	 * msg_unread = ? with 1 bound, while a null or empty where_clause counts every row. table_name
	 * and where_clause are pasted into the SQL; only where_args are bound.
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
			// COUNT(*) always returns one row, so 0 comes back only on an error or on a real count
			// of 0.
			if (q.getCount()>0)
			{
				q.moveToNext();
				count = q.getInt(0);
				q.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any error the count stays 0, and the error text goes to
			// MyXMPP.instance.send_notification.
			MyXMPP.instance.send_notification(e.toString());
		}
		// Runs on both the success and error paths, pairing with the open above.
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * Shorthand for the two-argument form with no bound arguments.
	 */
	public static <T extends ArrayList> ArrayList<T> freeStyleSelect(String mSql){
		return freeStyleSelect(mSql, null);
	}
	/**
	 * Each row becomes an ArrayList<String> of every column read with getString, with NULL staying
	 * null, and is cast to T unchecked, so callers should use a plain ArrayList type for T. An
	 * error returns the rows gathered so far.
	 */
	public static <T extends ArrayList> ArrayList<T> freeStyleSelect(String mSql, String[] where_args)
	{
		ArrayList<T> result = new ArrayList<T>();
		ArrayList<String> row = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
		{
			Cursor mCur  = db.rawQuery(mSql, where_args);
			try {
				// The cursor starts before the first row, so moveToNext alone visits every row.
				while (mCur.moveToNext()) {
					row = new ArrayList<String>();
					for(int i=0; i<mCur.getColumnCount();i++) {
						row.add(mCur.getString(i));
					}
					result.add((T) row);
				}
			} finally {
				mCur.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("DatabaseHelper", "error: " + e.toString());
			// MyXMPP.instance is checked for null here before use.
			if(MyXMPP.instance!=null)
			{
				MyXMPP.instance.send_notification(e.toString());
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}
	/**
	 * Returns at most one row, the last in the result order: with ORDER BY time ASC, that is the
	 * row with the highest time. The whole result is still computed by the query.
	 */
	public static <T extends ArrayList> ArrayList<T> freeStyleSelectLast(String mSql)
	{
		ArrayList<T> result = new ArrayList<T>();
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
			// moveToLast is false for an empty result, which leaves the list empty.
			if(mCur.moveToLast())
			{
				row = new ArrayList<String>();
				for(int i=0; i<mCur.getColumnCount();i++) {
					row.add(mCur.getString(i));
				}
				result.add((T) row);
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
	/**
	 * Logs the statement and runs it through the two-argument form with no arguments.
	 */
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
	 * With arguments, each '?' is bound in order. execSQL is meant for statements that return no
	 * rows.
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
	 * Runs a statement that frees rows, then VACUUM so the file gives the freed space back.
	 */
	public static void vacuumQuery(String mSql)
	{
		try
		{
			Log.d("DatabaseHelper", "vacuumQuery: query->"+mSql);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			try
			{
				db.execSQL(mSql);
				db.execSQL("VACUUM");
			}
			finally
			{
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * sqlite_master has one row for the table and one for each of its indexes, all with the same
	 * tbl_name, so DISTINCT collapses them. Any row at all means the table exists.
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
	 * Deletes every row but keeps the table. A null or empty name, or a table that is not there,
	 * only logs an error. isTableExists borrows and returns its own connection before this one is
	 * opened.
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
	 * Writes a chatroom with CONFLICT_REPLACE. chatroom_id is not unique, so an existing row is
	 * replaced only when the object carries a non-zero row id. A replace deletes the old row
	 * first, so any column not put here becomes NULL.
	 */
	public static void addChatroom(Chatroom chatroom)
	{
		Log.i("DatabaseHelper", "Adding Chatroom");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try
        {
			ContentValues cv = new ContentValues();
			if(chatroom.getRowID()!=0)
			{
				cv.put("id", chatroom.getRowID());
			}
			cv.put("chatroom_id", chatroom.getID());
			cv.put("chatroom_name", chatroom.getName());
			if(chatroom.getImage()!=null)
			{
				// Overwritten further down: the later put of chatroom_image_path replaces this
				// value with getImagePath() or "".
				cv.put("chatroom_image_path", chatroom.getImage());
			}
			cv.put("chatroom_belong_id", chatroom.getBelongID());
			cv.put("chatroom_unread", chatroom.getUnread());
			cv.put("chatroom_type", chatroom.getType());
			cv.put("chatroom_last_msg", chatroom.getLastMessage());
			cv.put("chatroom_last_msg_sender_id", chatroom.getLastMessageSenderID());
			cv.put("chatroom_last_msg_timestamp", chatroom.getLastMessageTimestamp());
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
			cv.put("chatroom_show_notification", chatroom.isShowNotification());
			// A null department name throws here. The catch prints the error and sends it through
			// MyXMPP.instance.send_notification, and the row is not written.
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
			// The image path column ends as getImagePath() or "", so it is never NULL.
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
			
			// The row id that insertWithOnConflict returns is discarded.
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
	 * Inserts one message with a compiled statement and returns its new row id, or 0 when an
	 * exception occurred. bindString throws IllegalArgumentException for a null value, so every
	 * string field of the Chat must be non-null for the message to be stored.
	 */
	public static long addChat(Chat chat)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long insertChatRowid = 0;
		try
		{
			// The 33 column names and 33 placeholders pair by position. Adding a column means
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
					"wallet_record, "+
					"msg_sender_name) "+
					"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement insertSQL = db.compileStatement(sql);
			insertSQL.bindString(1, chat.getChatroomID());
			insertSQL.bindString(2, chat.getTagID());
			insertSQL.bindString(3, chat.getChatroomBelongID());
			insertSQL.bindString(4, chat.getChatroomType());
			insertSQL.bindString(5, chat.getContent());
			insertSQL.bindString(6, chat.getSenderID());
			insertSQL.bindLong(7, chat.getTimestamp());
			// Booleans are bound as 1.0 or 0.0, and the column's INTEGER affinity stores them as
			// the integers 1 and 0.
			insertSQL.bindDouble(8, chat.isUnread() ? 1 : 0);
			insertSQL.bindDouble(9, chat.isSent() ? 1 : 0);
			insertSQL.bindString(10, chat.getID());
			insertSQL.bindDouble(11, chat.isAppLaunched() ? 1 : 0);
			insertSQL.bindDouble(12, chat.isShown() ? 1 : 0);
			// msg_storage_size comes from the object; this method does not compute it.
			insertSQL.bindLong(13, chat.getStorageSize());
			insertSQL.bindString(14, chat.getOriginalMsgID());
			insertSQL.bindString(15, chat.getOriginalMsgContent());
			insertSQL.bindString(16, chat.getMsgType());
			insertSQL.bindString(17, chat.getMedia());
			insertSQL.bindString(18, chat.getMsgFrom());
			insertSQL.bindDouble(19, chat.isDeleted() ? 1 : 0);
			insertSQL.bindDouble(20, chat.isDeletedPending() ? 1 : 0);
			insertSQL.bindDouble(21, chat.isDelivered() ? 1 : 0);
			// msg_delivered_time is bound as a long even though the column is TEXT.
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
			insertSQL.bindString(33, chat.getSenderName());
			// executeInsert returns the new row id, or -1 when SQLite reports a failure without
			// throwing.
			insertChatRowid = insertSQL.executeInsert();
			// Clearing the bindings drops the statement's references to the bound values.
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
	 * Writes a tag with CONFLICT_REPLACE. tag_id is not unique, so a non-zero row id is needed to
	 * replace an existing tag, and columns not put become NULL on replace.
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
			// tag_image is put only when a path exists, so a replace without one leaves the column
			// NULL.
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
			// Errors here are only printed, while addChatroom and addChat also send them through
			// MyXMPP.instance.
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
	 * Inserts or replaces by phone number through the UNIQUE constraint on phone_number. A replace
	 * deletes the old row and the new one gets a fresh id.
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

	/**
	 * Writes a business with CONFLICT_REPLACE. business_uuid is not unique, so replacing an
	 * existing business needs a non-zero row id.
	 */
	public static void addBusiness(Business business) {
		Log.i("DatabaseHelper" , "Adding Business");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (business.getRowID() != 0){
				cv.put("id", business.getRowID()); //rowid
			}

			cv.put("business_user_uuid", business.getUserUuid());						//1
			cv.put("business_user_belong_id", business.getUserBelongID());				//2
			cv.put("business_uuid", business.getUuid());								//3
			cv.put("business_name", business.getName());								//4
			if (business.getImage() != null){
				// business_image_path is put twice, and the later getImagePath() value replaces
				// this one in the ContentValues.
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
			if (business.isVerified()){
				cv.put("business_verified", 1);											//17
			} else {
				cv.put("business_verified", 0);											//17
			}
			cv.put("business_status", business.getStatus());					//18
			cv.put("business_company_size", business.getCompanySize());		//19
			// getCreatedDate().getTime() stores milliseconds. A null date throws, and the row is
			// not written.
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

			db.insertWithOnConflict("business", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * blocked_number is indexed but not UNIQUE, so the same number can be stored twice unless a
	 * row id is given.
	 */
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

	/**
	 * Returns the row id from insertWithOnConflict: -1 when SQLite rejects the insert, or 0 when
	 * an exception was thrown. Null text fields are stored as "", so lookups by jid or link
	 * compare against text rather than NULL.
	 */
	public static long addGroup(Group group)
	{
		Log.i("DatabaseHelper" , "Adding Group");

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
		DatabaseManager.getInstance().closeDatabase();
		return rowid;
	}

	/**
	 * Writes a member with CONFLICT_REPLACE. memberJid is not unique, so each call adds a row
	 * unless a row id is given.
	 */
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
			// A Boolean put into ContentValues reaches SQLite as 1 or 0.
			cv.put("memberActive", groupMember.isMemberActive());
			cv.put("memberName", groupMember.getMemberName());
			cv.put("memberJoinTime", groupMember.getMemberJoinTime());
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
			// Zero times are stored as "" rather than 0; the version-79 helper for this table
			// reads "" as 0.
			if (groupMember.getAppointedTimeStamp() != 0){
				cv.put("appointedTimeStamp", groupMember.getAppointedTimeStamp());
			} else {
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
				cv.put("removedTimeStamp", "");
			}
			db.insertWithOnConflict("groupmember", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Sets memberImage on every groupmember row with this memberJid, across all groups. With a
	 * null image path the values are empty, update throws, and the catch prints the error.
	 */
	public static void updateGroupMember (GroupMember groupMember){
		Log.i("DatabaseHelper", "Updating Group Member");

		Log.i("DatabaseHelper", groupMember.getMemberJid());

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

			if (groupMember.getMemberImagePath() != null){
				cv.put("memberImage", groupMember.getMemberImagePath());
			}

            db.update("groupmember", cv, "memberJid=?", new String[]{groupMember.getMemberJid()});
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Returns the distinct jids of members whose memberImage is '', each followed by the line
	 * separator, e.g. "a@h\nb@h\n" on a device that uses "\n". Rows with a NULL image are not
	 * matched. username is only logged.
	 */
	public String getGroupMember() {
		Log.i("DatabaseHelper", "Get Group Member");

		String username = application.getUsername() + "@" + BuildConfig.host;
		Log.i("DatabaseHelper", "username"+ username);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		StringBuilder sb = new StringBuilder();

		try {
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

	/**
	 * Same as getGroupMember, limited to one group by groupJid.
	 */
	public String getGroupMemberWithinChatroom(String chatroomJid) {
		Log.i("DatabaseHelper", "Get Group Member Within Chatroom");

		String username = application.getUsername() + "@" + BuildConfig.host;
		Log.i("DatabaseHelper", "username" + username);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		StringBuilder sb = new StringBuilder();

		try {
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
	
	/**
	 * No id is put, so each receipt adds a row, even for a msg_id and member already recorded.
	 */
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

			db.insertWithOnConflict("groupmessagestatus", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e){
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Returns the new row id, or -1 both when SQLite rejects the insert and when an exception
	 * occurs. An object id of -1 means SQLite assigns a new id.
	 */
	public static long addMediaFile(MediaFile mediaFile){
		Log.i("DatabaseHelper" , "Adding Media File");

		long rowid = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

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
			// file_outgoing gets the text "1" or "0", which the column's INTEGER affinity stores
			// as integers.
			if(mediaFile.isFileOutgoing()){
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
		DatabaseManager.getInstance().closeDatabase();
		return rowid;
	}

	/**
	 * An empty ringtone and a zero mute time are left out, so a new row gets NULL for them, and a
	 * replace by row id resets them to NULL too.
	 */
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

	/**
	 * A row id of -1 lets SQLite assign one; any other value replaces the row with that id.
	 */
	public static void addEncryptionKey(EncryptionKey key) {
		Log.i("DatabaseHelper" , "Adding Encryption Key");

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();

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
	 * Writes a business with CONFLICT_REPLACE like addBusiness, but without phone number, contact
	 * URL and block flag. When a row id replaces an existing row, those columns become NULL.
	 * Without a row id, a second business row is added.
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
	 * Builds "<key> = ?" and binds the single argument. For example, ("chat", cv, "msg_id", "x1")
	 * updates every chat row whose msg_id is 'x1'. Exceptions from update reach the caller.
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
	 * conditionArguments is a full WHERE clause whose '?' marks are filled from passedArgument in
	 * order. A null clause updates every row.
	 */
	public static void updateExistingRowWithMultipleCondition(String tablename,
			ContentValues contentValues, String conditionArguments,
			String[] passedArgument) {
		
		Log.i("DatabaseHelper" , "Updating Data In " + tablename);
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		
		database.update(tablename, contentValues, conditionArguments, passedArgument);
		DatabaseManager.getInstance().closeDatabase();
	}

    /**
     * Create log table
     *
     * @param longFormat     - Date time in long format
     * @param logDateInLong  - Log date in long form
     */
    public void createAndDeleteLogTable(long longFormat, final long logDateInLong) {
        Log.i("DatabaseHelper", "Creating Log Table");

        final SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();

        // Lists the log_ tables in name order and parses each suffix as a long, dropping the table
        // when the suffix is below logDateInLong. With logDateInLong 150, log_100 is dropped and
        // log_200 is kept. A suffix that is not a number throws and stops the scan of the
        // remaining tables.
        try {
            // Drop log tables older than logDateInLong
            Cursor c= db4LogFile.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'log_%' ORDER BY name ASC", null);
            if (c.moveToFirst())
            {
                while ( !c.isAfterLast() )
                {
                    String tableName = c.getString( 0 );
                    String tableDateInLong = tableName.replace("log_", "");

                    if(logDateInLong > Long.valueOf(tableDateInLong))
                        db4LogFile.execSQL("DROP TABLE IF EXISTS " + tableName);

                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create log table
        try {
            // Creates log_<longFormat> if absent; longFormat 200 gives log_200. addLog writes to
            // the same name, so both must be given the same value.
            String sql = "CREATE TABLE IF NOT EXISTS " + "log_" + longFormat + " (" +
                    "id" + " INTEGER PRIMARY KEY, " +
                    "log_detail" + " TEXT, " +
                    "log_timestamp" + " INTEGER" +
                    ")";
            db4LogFile.execSQL(sql);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Add log details into the log table.
     *
     * @param longFormat - Date time in long format
     * @param log        - Log detail
     * @param timestamp  - Log's date time
     */
    public static void addLog(long longFormat, String log, long timestamp) {
        Log.i("DatabaseHelper", "Adding Log");

        SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("log_detail", log);
            cv.put("log_timestamp", timestamp);
            // The table must already exist: insertWithOnConflict reports a missing table by
            // returning -1 rather than throwing. No id is put, so every call adds a row.
            db4LogFile.insertWithOnConflict("log_"+longFormat, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e){
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Read all log tables.
     *
     * @return the log entries as text
     */
    public String getLog() {
        Log.i("DatabaseHelper", "Adding Log");
        SQLiteDatabase db4LogFile = DatabaseManager.getInstance().openDatabase();

        StringBuilder logDetail = new StringBuilder();

        try {
            // Reads every log table in name order, which is text order (log_10 before log_9), and
            // within each table by log_timestamp.
            Cursor c= db4LogFile.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'log_%' ORDER BY name ASC", null);
            if (c.moveToFirst()){
                while ( !c.isAfterLast() ){
                    final String tableName = c.getString( 0 );
                    try {
                        Cursor c2 = db4LogFile.rawQuery("SELECT " + "log_detail" + ", " +
                                "log_timestamp" + " FROM " + tableName +
                                " ORDER BY " + "log_timestamp" + " ASC", null);
                        if(c2.moveToFirst()){
                            do{
                                // Each entry is "[dd MMM yyyy, h:mm:ss a] " plus the detail,
                                // followed by two line separators. A table that fails to read is
                                // skipped, and the scan moves on to the next.
                                String logDateTime = "[" + DateTimeFormatting.getDateTime("dd MMM yyyy, h:mm:ss a", Long.valueOf(c2.getString(1)).longValue()) + "] ";
                                logDetail.append(logDateTime + c2.getString(0));
                                logDetail.append(System.getProperty("line.separator"));
                                logDetail.append(System.getProperty("line.separator"));
                            }while (c2.moveToNext());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();

        return logDetail.toString();
    }

    /**
     * Builds one BusinessStaff per cursor row, setting only the fields named in columns; an
     * unknown name is logged and ignored. A null cursor returns null rather than an empty list.
     */
    private ArrayList<BusinessStaff> storeResultAsBusinessStaffObject(ArrayList<String> columns, Cursor cursor){
        ArrayList<BusinessStaff> staffLogsList = new ArrayList<>();
        if(cursor == null){
            Log.i("DatabaseHelper", "Cursor is null");
            return null;
        }
        if(cursor.moveToFirst()) {
            do {
                BusinessStaff businessStaff = new BusinessStaff();
                String columnName;
                for(String column : columns){
                    switch (column){
                        case "id":
                            columnName = column;
                            // getColumnIndex returns -1 for a column the query did not select, and
                            // the getter then fails, so every name in columns must appear in the
                            // SELECT.
                            businessStaff.setID(cursor.getInt(cursor.getColumnIndex(columnName)));
                            break;
                        case "business_jid":
                            columnName = column;
                            businessStaff.setBusinessJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "staff_jid":
                            columnName = column;
                            businessStaff.setStaffJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "staff_nick_name":
                            columnName = column;
                            businessStaff.setStaffNickName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "stream_bare_jid":
                            columnName = column;
                            businessStaff.setStreamBareJID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "tag_name":
                            columnName = column;
                            businessStaff.setTagName(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        case "active_flag":
                            columnName = column;
                            // active_flag becomes true only for the value 1.
                            businessStaff.setActiveFlag(determineTheBooleanValue(cursor.getInt(cursor.getColumnIndex(columnName))));
                            break;
                        case "join_timestamp":
                            columnName = column;
                            businessStaff.setJoinTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "leave_timestamp":
                            columnName = column;
                            businessStaff.setLeaveTimestamp(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        case "employee_id":
                            columnName = column;
                            businessStaff.setEmployeeID(cursor.getString(cursor.getColumnIndex(columnName)));
                            break;
                        default:
                            Log.i("DatabaseHelper", "Unidentified column: " + column);
                            break;
                    }
                }

                staffLogsList.add(businessStaff);
            } while(cursor.moveToNext());
        }

        return staffLogsList;
    }

    /**
     * Uses the connection passed in and neither opens nor closes one, so it can run inside
     * onUpgrade. An id of -1 leaves the id to SQLite; any other id replaces the row with that id.
     */
    public void insertBusinessStaff(BusinessStaff businessStaff, SQLiteDatabase db){
        Log.i("DatabaseHelper", "Adding Business Staff: Start!");
        try{
            ContentValues cv = new ContentValues();
            if(businessStaff.getID() != -1L) //If it is a valid ID
                cv.put("id", businessStaff.getID());
            cv.put("business_jid", businessStaff.getBusinessJID());
            cv.put("staff_jid", businessStaff.getStaffJID());
            cv.put("staff_nick_name", businessStaff.getStaffNickName());
            cv.put("stream_bare_jid", businessStaff.getStreamBareJID());
            cv.put("tag_name", businessStaff.getTagName());
            if(businessStaff.isActiveFlag() == true){ cv.put("active_flag", 1); }
            else{ cv.put("active_flag", 0); }
            cv.put("join_timestamp", businessStaff.getJoinTimestamp());
            cv.put("leave_timestamp", businessStaff.getLeaveTimestamp());
            cv.put("employee_id", businessStaff.getEmployeeID());

            db.insertWithOnConflict("businessstaff", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            Log.i("DatabaseHelper", "Adding Business Staff: Success!");
        } catch(Exception ex){
            Log.i("DatabaseHelper", "Adding Business Staff: Failed!");
            ex.printStackTrace();
        }
    }

    /**
     * Only 1 maps to true; 0, 2 and every other value map to false.
     */
    private Boolean determineTheBooleanValue(int value){
        if(value == 1) {
            return true;
        }
        return false;
    }

    /**
     * Takes the caller's connection, like insertBusinessStaff, for use during onUpgrade.
     * outgoing_flag and unread_mark are written as 1 or 0.
     */
    private void insertLiveChat(SQLiteDatabase db, LiveChat liveChatObject) {
        try {
            ContentValues cv = new ContentValues();
            if(liveChatObject.getID() != -1L) //If it is a valid ID
                cv.put("id", liveChatObject.getID());
            cv.put("name_color", liveChatObject.getNameColor());
            cv.put("business_jid", liveChatObject.getBusinessJID());
            cv.put("content_type", liveChatObject.getContentType());
            cv.put("custom_tone", liveChatObject.getCustomTone());
            cv.put("message_body", liveChatObject.getMessageBody());
            cv.put("sender_jid", liveChatObject.getSenderJID());
            cv.put("stream_bare_jid", liveChatObject.getStreamBareJID());
            cv.put("tag_name", liveChatObject.getTagName());
            if(liveChatObject.isOutgoingFlag() == true) cv.put("outgoing_flag", 1);
            else cv.put("outgoing_flag", 0);
            cv.put("created_timestamp", liveChatObject.getCreatedTimestamp());
            cv.put("filtered_count", liveChatObject.getFilteredCount());
            cv.put("filtering_conf", liveChatObject.getFilterConf());
            cv.put("record_type", liveChatObject.getRecordType());
            if(liveChatObject.isUnreadMark() == true) cv.put("unread_mark", 1);
            else cv.put("unread_mark", 0);

            db.insertWithOnConflict("livechat", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            Log.i("DatabaseHelper", "Adding Live Chat: Success!");
            return;
        } catch (Exception ex){
            Log.i("DatabaseHelper", "Adding Live Chat: Failed!");
            ex.printStackTrace();
            return;
        }
    }

    //Check whether filter entry is already exists in database
    private boolean isLiveChatExist(String tagName, String businessJID, String recordType, SQLiteDatabase db)
    {
        // The parameters arrive as tag name, business jid, record type, but are bound in
        // placeholder order: business_jid, tag_name, record_type. The result is true when at least
        // one row matches.
        Cursor chatEntity = db.rawQuery("SELECT " + "record_type" + " FROM " + "livechat" + " WHERE "
                        + "business_jid" + " = ?" + " AND " + "tag_name" + " = ?" + " AND " + "record_type" + " = ?",
                new String[] {businessJID, tagName, recordType});
        if (chatEntity == null)
            return false;
        boolean exists = chatEntity.moveToFirst();
        chatEntity.close();
        return exists;
    }

    //To insert dummy data in the database.
    public void insertDummyData(){
        // Writes one fixed row into each of seven tables through the shared connection. Every row
        // uses 12345 as its business uuid, tag id, chatroom id or the part of its business jid
        // before '@', so the rows refer to one another.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("INSERT INTO businessaccount (`business_jid`, `business_name`, `business_role`, `stream_bare_jid`, `active_flag`, `created_timestamp`, `custom_ringtone`, `filtered_count`) VALUES ('12345@dev.messaging.example', '', '', '', '', '', '', '')");
        db.execSQL("INSERT INTO businessstaff (`business_jid`, `staff_jid`, `staff_nick_name`, `stream_bare_jid`, `tag_name`, `active_flag`, `join_timestamp`, `leave_timestamp`, `employee_id`) VALUES ('12345@dev.messaging.example', '', '', '', '', '', '', '', '')");
        db.execSQL("INSERT INTO tag (`tag_id`, `business_uuid`) VALUES ('12345', '12345')");
        db.execSQL("INSERT INTO chat (`msg_tag_id`, `msg_chatroom_id`) VALUES ('12345', '12345')");
        db.execSQL("INSERT INTO livechat (`business_jid`) VALUES ('12345@dev.messaging.example')");
        db.execSQL("INSERT INTO livechattopic (`business_jid`) VALUES ('12345@dev.messaging.example')");
        db.execSQL("INSERT INTO livechatuser (`business_jid`) VALUES ('12345@dev.messaging.example')");
    }

    /**
     * Prunes rows in three passes. First it removes rows whose business is no longer in business,
     * and chat rows whose chatroom or tag is gone. Second it removes rows not owned by the
     * signed-in user, together with the chatroom preferences and group receipts tied to them.
     * Third it zeroes unread counters, marks everything read and sends a "refreshChats" local
     * broadcast.
     */
    public void cleanLocalDatabase(SQLiteDatabase database){
        Log.d(tag, "Clean Local Database");
        SQLiteDatabase db = database;

        if(db == null)
            db = DatabaseManager.getInstance().openDatabase();

        // The business uuids still stored; every later business check compares against this list.
        Cursor cursor = db.rawQuery("SELECT business_uuid FROM business", null);

        ArrayList<String> businessArray = new ArrayList<>();
        while (cursor.moveToNext()){
            String businessUuid = cursor.getString(0);
            businessArray.add(businessUuid);
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, business_jid FROM businessaccount", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            // The part of the business jid before '@' is the business uuid: "42@host" gives "42".
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM businessaccount WHERE id = " + id);
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, business_jid FROM businessstaff", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM businessstaff WHERE id = " + id);
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, business_uuid, tag_id FROM tag", null);
        ArrayList<String> tagArray = new ArrayList<>();
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String businessUuid = cursor.getString(1);
            String tagId = cursor.getString(2);
            // Kept tags record their tag id for the chat check below; tags of unknown businesses
            // are deleted.
            if(businessArray.contains(businessUuid)) {
                tagArray.add(tagId);
                continue;
            }

            db.execSQL("DELETE FROM tag WHERE id = " + id);
        }

        cursor.close();
        // The chatroom ids still present, against which chat rows are checked.
        cursor = db.rawQuery("SELECT chatroom_id FROM chatroom", null);
        ArrayList<String> chatRoomArray = new ArrayList<>();
        while (cursor.moveToNext()) {
            chatRoomArray.add(cursor.getString(0));
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, msg_chatroom_id, msg_tag_id FROM chat", null);
        ArrayList<String> cleanChatArray = new ArrayList<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String msgChatRoomId = cursor.getString(1);
            String msgTagId = cursor.getString(2);
            // A non-empty chatroom id alone decides whether the row is kept, and the tag is then
            // ignored. A row with neither a chatroom id nor a tag id is always deleted. A NULL
            // chatroom id or tag id counts as empty.
            if (msgChatRoomId != null && msgChatRoomId.length() > 0) {
                if(chatRoomArray.contains(msgChatRoomId))
                    continue;

                cleanChatArray.add(id);
            } else if (msgTagId != null && msgTagId.length() > 0){
                if (tagArray.contains(msgTagId))
                    continue;

                cleanChatArray.add(id);
            }else
                cleanChatArray.add(id);
        }

        // Deletes run after the scan, one statement per row id.
        if (cleanChatArray.size() > 0) {
            for (String id : cleanChatArray) {
                db.execSQL("DELETE FROM chat WHERE id = " + id);
            }
        }


        cursor.close();
        cursor = db.rawQuery("SELECT id, business_jid FROM livechat", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechat WHERE id = " + id);
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, business_jid FROM livechattopic", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechattopic WHERE id = " + id);
        }

        cursor.close();
        cursor = db.rawQuery("SELECT id, business_jid FROM livechatuser", null);
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String stringJid = cursor.getString(1);
            String businessUuid = stringJid.split("@")[0];
            if(businessArray.contains(businessUuid))
                continue;

            db.execSQL("DELETE FROM livechatuser WHERE id = " + id);
        }

        //Clean local data
        String username = String.valueOf(application.getUsername());
        // Owner identities: business, tag, chatroom, chat and mediafile rows are compared with the
        // plain username. businessaccount, businessstaff and the three live chat tables are
        // compared with "<username>@<host>".
        String bareJid = application.getUsername() + "@" + BuildConfig.host;

        String businessAccountTable = "businessaccount";
        // "!= ?" keeps rows with NULL in the compared column, because a comparison with NULL is
        // never true.
        db.execSQL("DELETE FROM " + businessAccountTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String businessTable = "business";
        db.execSQL("DELETE FROM " + businessTable + " WHERE business_user_belong_id != ?", new Object[] {username});

        String businessStaffTable = "businessstaff";
        db.execSQL("DELETE FROM " + businessStaffTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String tagTable = "tag";
        db.execSQL("DELETE FROM " + tagTable + " WHERE tag_belong_id != ?", new Object[] {username});

        String chatRoomTable = "chatroom";
        ArrayList<String> chatRoomIdArray = new ArrayList<>();

        ArrayList<String> msgIdArray = new ArrayList<>();
        cursor.close();
        // Each removed chatroom's id is remembered once, so its preferences can be deleted further
        // down.
        cursor = db.rawQuery("SELECT id, chatroom_id FROM " + chatRoomTable + " WHERE chatroom_belong_id != ?", new String[] {username});
        while (cursor.moveToNext()){
            String id = cursor.getString(0);
            String chatroomId = cursor.getString(1);
            if (!chatRoomIdArray.contains(chatroomId))
                chatRoomIdArray.add(chatroomId);
            db.execSQL("DELETE FROM " + chatRoomTable + " WHERE id = ?", new Object[] {id});
        }

        String chatTable = "chat";
        cursor.close();
        // The msg_ids of other users' messages are gathered before the delete, so their group
        // receipts can be removed afterwards.
        cursor = db.rawQuery("SELECT id, msg_id FROM " + chatTable + " WHERE msg_chatroom_belong_id != ?", new String[] {username});
        while (cursor.moveToNext()){
            String chatroomMsgId = cursor.getString(1);
            if (!msgIdArray.contains(chatroomMsgId))
                msgIdArray.add(chatroomMsgId);
        }

        // One statement removes all of those messages at once.
        db.execSQL("DELETE FROM " + chatTable + " WHERE msg_chatroom_belong_id != ?", new Object[] {username});

        String liveChatTable = "livechat";
        db.execSQL("DELETE FROM " + liveChatTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String liveChatTopicTable = "livechattopic";
        db.execSQL("DELETE FROM " + liveChatTopicTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String liveChatUserTable = "livechatuser";
        db.execSQL("DELETE FROM " + liveChatUserTable + " WHERE stream_bare_jid != ?", new Object[] {bareJid});

        String mediafileTable = "mediafile";
        db.execSQL("DELETE FROM " + mediafileTable + " WHERE msg_belong_id != ?", new Object[] {username});

        String chatroomPreferenceTable = "chatroompreference";
        for (String id : chatRoomIdArray){
            Log.d(tag, "chatroom preference chatroom id = " + id);
            // One delete per remembered chatroom id.
            db.execSQL("DELETE FROM " + chatroomPreferenceTable + " WHERE chat_room_id = ?", new Object[] {id});
        }

        String groupmessagestatus = "groupmessagestatus";
        for (String id : msgIdArray){
            Log.d(tag, "msg id = " + id);
            db.execSQL("DELETE FROM " + groupmessagestatus + " WHERE msg_id = ?", new Object[] {id});
        }

        //Reset
        db.execSQL("UPDATE " + chatTable + " SET msg_unread = 0");
        // After pruning, every remaining unread count and mark is zeroed, and every chatroom and
        // tag is marked read.
        db.execSQL("UPDATE " + businessAccountTable + " SET filtered_count = 0");
        db.execSQL("UPDATE " + liveChatTable + " SET filtered_count = 0");
        db.execSQL("UPDATE " + liveChatTable + " SET unread_mark = 0");
        db.execSQL("UPDATE " + liveChatUserTable + " SET unread_count = 0");
        db.execSQL("UPDATE " + liveChatUserTable + " SET unread_mark = 0");
        db.execSQL("UPDATE " + chatRoomTable + " SET chatroom_unread = 0");
        db.execSQL("UPDATE " + chatRoomTable + " SET chatroom_read_status = 1");
        db.execSQL("UPDATE " + tagTable + " SET tag_read_status = 1");
        db.execSQL("UPDATE " + tagTable + " SET tag_unread = 0");

        Log.d(tag, "End clean local database");
        Intent i = new Intent();
        i.setAction("refreshChats");
        // Sent through LocalBroadcastManager with the stored context, so only receivers registered
        // in this process for "refreshChats" get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        cursor.close();
        // The connection is handed back only when this method borrowed it.
        if(database == null)
            DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Empties every table except android_metadata and contactlist, then runs VACUUM. Table names
     * come from sqlite_master, so log tables and tables created by asset scripts are emptied too.
     * Only row data is removed; tables and indexes stay.
     */
    public void clearLocalDatabase(SQLiteDatabase database){
        SQLiteDatabase db = database;
        if(db == null)
            db = DatabaseManager.getInstance().openDatabase();

        ArrayList<String> tableList=new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()){
            // android_metadata, the platform's table for the database locale, and contactlist are
            // skipped, so their rows survive.
            while ( !c.isAfterLast() ) {
                // Keep the metadata and contact list tables
                if(c.getString( 0 ).equals("android_metadata") || c.getString( 0 ).equals("contactlist")) {
                    c.moveToNext();
                    continue;
                }

                Log.d(tag, "table name = " + c.getString( 0 ));
                tableList.add( c.getString( 0 ) );
                c.moveToNext();
            }
        }
        c.close();

        // All deletes run in one transaction: either every table is emptied or, on an exception,
        // none is.
        db.beginTransaction();
        try {
            for(String table:tableList){
                db.execSQL("DELETE FROM "+table);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // VACUUM runs after endTransaction because SQLite refuses VACUUM inside a transaction. It
        // rebuilds the file so the freed pages are given back.
        db.execSQL("VACUUM");
    }
}
