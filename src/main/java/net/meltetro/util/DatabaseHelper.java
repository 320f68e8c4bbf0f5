package net.meltetro.util;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the DDL for the local store. Every statement uses IF NOT EXISTS, so running it again on an
 * existing database changes nothing. An edited column list here never reaches a table that already
 * exists; that needs its own ALTER TABLE.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * id INTEGER PRIMARY KEY makes id an alias of the rowid, as in every table here. An insert
     * without an id gets one more than the current largest id. So if the highest-numbered row is
     * deleted, its id can be handed out again.
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY, user_name TEXT, user_username TEXT, user_contact_number INTEGER, user_image TEXT, user_is_registered INTEGER)";

    /**
     * phone_number is UNIQUE, so inserting a number already present fails with a constraint error
     * unless the insert names a conflict strategy. BOOLEAN is not a separate type in SQLite; the
     * column gets NUMERIC affinity, so true and false come back as the integers 1 and 0.
     */
    private static final String CREATE_TABLE_CONTACT_LIST = "CREATE TABLE IF NOT EXISTS contactlist(id INTEGER PRIMARY KEY, name TEXT, phone_number TEXT UNIQUE, image TEXT, is_registered BOOLEAN)";

    /**
     * Each room row carries its own copy of the last message's text, sender, time, type and send
     * state, separate from the rows in chat. No foreign key or trigger links the two, so they only
     * agree when both are written.
     */
    private static final String CREATE_TABLE_CHATROOM = "CREATE TABLE IF NOT EXISTS chatroom (id INTEGER PRIMARY KEY, chatroom_id TEXT, chatroom_name TEXT, chatroom_image TEXT, chatroom_belong_id TEXT, chatroom_unread INTEGER, chatroom_type TEXT, chatroom_default_color TEXT, chatroom_last_msg TEXT, chatroom_last_msg_sender_id TEXT, chatroom_last_msg_affected_jid TEXT, chatroom_last_msg_sender_name TEXT, chatroom_last_msg_timestamp INTEGER, chatroom_notification INTEGER, chatroom_show_notification INTEGER, chatroom_mute_validity INTEGER, chatroom_ringtone TEXT, chatroom_business_uuid TEXT, chatroom_pin INTEGER, chatroom_pin_timestamp INTEGER, chatroom_block INTEGER, chatroom_read_status INTEGER, chatroom_app_launched INTEGER, chatroom_department_name TEXT, chatroom_is_pending INTEGER,chatroom_is_sent INTEGER,chatroom_is_delivered INTEGER,chatroom_image_path TEXT, chatroom_archive INTEGER, chatroom_last_msg_deleted INTEGER, chatroom_last_msg_content_type TEXT, chatroom_receive_indicator INTEGER, chatroom_last_msg_mention_flag INTEGER, chatroom_last_msg_mention_xml TEXT)";

    /**
     * Besides msg_reply_id, this row stores the replied-to message's content, type, media and
     * sender. Later changes to that message do not reach these copies.
     */
    private static final String CREATE_TABLE_CHAT = "CREATE TABLE IF NOT EXISTS chat (id INTEGER PRIMARY KEY, msg_chatroom_id TEXT, msg_tag_id TEXT, msg_chatroom_belong_id TEXT, msg_chatroom_type TEXT, msg_content TEXT, msg_sender_id TEXT, msg_sender_name TEXT, msg_app_launched INTEGER, msg_shown INTEGER, msg_timestamp INTEGER, msg_unread INTEGER, msg_sent INTEGER, msg_storage_size INTEGER, msg_id TEXT, msg_reply_id TEXT, msg_reply_content TEXT, msg_reply_type TEXT, msg_reply_media TEXT, msg_reply_from TEXT, msg_deleted INTEGER, msg_delivered INTEGER,msg_delivered_time TEXT,msg_deleted_pending INTEGER, msg_receipient_count INTEGER, msg_content_type TEXT, msg_affected_jid TEXT, msg_decoded INTEGER, msg_url TEXT, media_row_id TEXT, msg_starred INTEGER, msg_account_id INTEGER, msg_outgoing_flag INTEGER, msg_mention_flag INTEGER, msg_mention_xml TEXT, msg_reply_mention_xml TEXT, wallet_record TEXT, chat_marketplace_detail TEXT)";

    private static final String CREATE_TABLE_BUSINESS = "CREATE TABLE IF NOT EXISTS business (id INTEGER PRIMARY KEY, business_user_uuid TEXT, business_user_belong_id TEXT, business_uuid TEXT, business_name TEXT, business_image TEXT, business_email TEXT, business_contact_us_url TEXT, business_website TEXT, business_phone_number TEXT, business_address_1 TEXT, business_address_2 TEXT, business_city TEXT, business_state TEXT, business_postal TEXT, business_country TEXT, business_info TEXT, business_verified INTEGER, business_status INTEGER, business_company_size TEXT, business_created_date INTEGER, business_followed INTEGER, business_block INTEGER, business_pin INTEGER, business_pin_timestamp INTEGER, business_image_path INTEGER)";

    private static final String CREATE_TABLE_GROUP_INFO = "CREATE TABLE IF NOT EXISTS groupinfo (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, groupName TEXT, groupType TEXT, groupImage TEXT, groupLink TEXT, groupDescription TEXT, groupWelcomeMessage TEXT, groupWelcomeMessageStatus INTEGER, groupCallbackURL TEXT, groupCreatorJid TEXT, createdTimeStamp INTEGER, groupActive INTEGER)";

    private static final String CREATE_TABLE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY, groupJid TEXT, groupId TEXT, memberName TEXT, memberType TEXT, memberJid TEXT, memberImage TEXT, inviterJid TEXT, appointerJid TEXT, removerJid TEXT, removedTimeStamp INTEGER, appointedTimeStamp INTEGER, memberJoinTime INTEGER, memberActive INTEGER)";

    private static final String CREATE_TABLE_ENCRYPTION_KEY = "CREATE TABLE IF NOT EXISTS encryptionkey (id INTEGER PRIMARY KEY, jid TEXT, jid_type TEXT, public_key TEXT, private_key TEXT, timestamp INTEGER, active INTEGER, is_key_pair INTEGER, pair_timestamp INTEGER, rand_key TEXT)";

    private static final String CREATE_TABLE_DAILY_MESSAGE_LOG = "CREATE TABLE IF NOT EXISTS dailymessagelog(id INTEGER PRIMARY KEY, msg_id TEXT, sender_jid TEXT, msg_timestamp INTEGER ,receiver_jid TEXT, stanza_type TEXT, transmit_type TEXT)";

    private static final String CREATE_TABLE_GROUP_MESSAGE_STATUS = "CREATE TABLE IF NOT EXISTS groupmessagestatus (id INTEGER PRIMARY KEY, msg_id TEXT, member_jid TEXT , timestamp INTEGER, group_jid TEXT)";

    private static final String CREATE_TABLE_CHATROOM_PREFERENCE = "CREATE TABLE IF NOT EXISTS chatroompreference (id INTEGER PRIMARY KEY, chat_room_id TEXT, tag TEXT, ringtone TEXT, mute_validity INTEGER, show_notification INTEGER, modified_date INTEGER)";

    private static final String CREATE_TABLE_BLOCKED_USER = "CREATE TABLE IF NOT EXISTS blockeduser (id INTEGER PRIMARY KEY, blocked_number TEXT, blocked_date INTEGER)";

    private static final String CREATE_TABLE_BUSINESS_ACCOUNT = "CREATE TABLE IF NOT EXISTS businessaccount (id INTEGER PRIMARY KEY, business_jid TEXT, business_name TEXT, business_role TEXT, stream_bare_jid TEXT, active_flag INTEGER, created_timestamp INTEGER, custom_ringtone TEXT, filtered_count INTEGER)";

    private static final String CREATE_TABLE_BUSINESS_STAFF = "CREATE TABLE IF NOT EXISTS businessstaff (id INTEGER PRIMARY KEY, business_jid TEXT, staff_jid TEXT, staff_nick_name TEXT, stream_bare_jid TEXT, tag_name TEXT, active_flag INTEGER, join_timestamp INTEGER, leave_timestamp INTEGER, employee_id TEXT)";


    private static final String CREATE_INDEX_CONTACT_LIST = "CREATE INDEX IF NOT EXISTS contactlist_index ON contactlist (phone_number)";

    private static final String CREATE_INDEX_CONTACT_LIST_2 = "CREATE INDEX IF NOT EXISTS contactlist_index2 ON contactlist (is_registered)";

    private static final String CREATE_INDEX_CONTACT_LIST_3 = "CREATE INDEX IF NOT EXISTS contactlist_index3 ON contactlist (phone_number,is_registered)";

    /**
     * A composite index only serves lookups on its leading columns. This one covers
     * msg_chatroom_belong_id alone, or that column together with msg_chatroom_id. A lookup by
     * msg_chatroom_id alone relies on chat_index_2.
     */
    private static final String CREATE_INDEX_CHAT = "CREATE INDEX IF NOT EXISTS chat_index ON chat (msg_chatroom_belong_id, msg_chatroom_id)";

    /**
     * The vcard table must exist before this runs, because SQLite rejects an index on a missing
     * table and IF NOT EXISTS only checks the index name. The same holds for the livechat,
     * livechatuser, marketplace, mediafile, tag, stanzaacknowledgement and wallet indexes below.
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
     * This statement creates chatroom_index_5, a different number from the constant's name. IF NOT
     * EXISTS matches on the index name in the SQL. Renaming it here would add a second index to
     * databases that already hold the old one.
     */
    private static final String CREATE_INDEX_CHATROOM_4 = "CREATE INDEX IF NOT EXISTS chatroom_index_5 ON chatroom (chatroom_belong_id, chatroom_type, chatroom_archive)";

    private static final String CREATE_INDEX_BUSINESS_STAFF_1 = "CREATE INDEX IF NOT EXISTS business_staff_index_1 ON businessstaff (business_jid)";

    private static final String CREATE_INDEX_BUSINESS_STAFF_2 = "CREATE INDEX IF NOT EXISTS business_staff_index_2 ON businessstaff (business_jid, tag_name)";

    private static final String CREATE_INDEX_LIVE_CHAT_1 = "CREATE INDEX IF NOT EXISTS live_chat_index_1 ON livechat (business_jid)";

    private static final String CREATE_INDEX_LIVE_CHAT_2 = "CREATE INDEX IF NOT EXISTS live_chat_index_2 ON livechat (business_jid, tag_name)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_1 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_1 ON livechatuser (business_jid)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_2 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_2 ON livechatuser (chatroom_jid, chatroom_status)";

    private static final String CREATE_INDEX_LIVE_CHAT_USER_3 = "CREATE INDEX IF NOT EXISTS live_chat_user_index_3 ON livechatuser (chatroom_jid)";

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
     * A query gets full use of this four-column index only with equality on business_uuid and then
     * on the following columns, in this order.
     */
    private static final String CREATE_INDEX_TAG_6 = "CREATE INDEX IF NOT EXISTS tag_index6 ON tag (business_uuid, tag_receive_indicator, tag_unread, tag_mute_validity)";

    private static final String CREATE_INDEX_ENCRYPTION_KEY = "CREATE INDEX IF NOT EXISTS encryptionkey_index ON encryptionkey (jid)";

    private static final String CREATE_INDEX_CHATROOM_2 = "CREATE INDEX IF NOT EXISTS chatroom_index_2 ON chatroom (chatroom_belong_id, chatroom_business_uuid)";

    /**
     * This creates chatroom_index_6. Any later CREATE or DROP INDEX has to use that on-disk name,
     * not the constant's name.
     */
    private static final String CREATE_INDEX_CHATROOM_5 = "CREATE INDEX IF NOT EXISTS chatroom_index_6 ON chatroom (chatroom_business_uuid)";

    /**
     * This creates chatroom_index_7.
     */
    private static final String CREATE_INDEX_CHATROOM_6 = "CREATE INDEX IF NOT EXISTS chatroom_index_7 ON chatroom (chatroom_type)";

    private static final String CREATE_INDEX_CHAT_5 = "CREATE INDEX IF NOT EXISTS chat_index_5 ON chat (msg_account_id,msg_id)";

    private static final String CREATE_INDEX_CHAT_6 = "CREATE INDEX IF NOT EXISTS chat_index_6 ON chat (msg_chatroom_id,msg_id)";

    private static final String CREATE_INDEX_CHAT_7 = "CREATE INDEX IF NOT EXISTS chat_index_7 ON chat (msg_account_id,msg_chatroom_id)";

    private static final String CREATE_INDEX_TAG_CHAT = "CREATE INDEX IF NOT EXISTS tag_chat_index ON chat (msg_chatroom_belong_id, msg_tag_id)";

    /**
     * This creates chatroom_index_8. It is needed alongside chatroom_index_3, whose leading column
     * is chatroom_belong_id, so that index cannot serve a lookup by chatroom_id alone.
     */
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

    /**
     * This index leads with member_jid, so lookups by msg_id alone go through
     * groupmessagestatus_index2 instead.
     */
    private static final String CREATE_INDEX_GROUP_MESSAGE_STATUS_3 = "CREATE INDEX IF NOT EXISTS groupmessagestatus_index3 ON groupmessagestatus (member_jid, msg_id)";

    private static final String CREATE_INDEX_CHATROOM_PREFERENCE = "CREATE INDEX IF NOT EXISTS chatroompreference_index ON chatroompreference (chat_room_id)";

    private static final String CREATE_INDEX_CHATROOM_PREFERENCE_2 = "CREATE INDEX IF NOT EXISTS chatroompreference_index2 ON chatroompreference (chat_room_id, tag)";

    private static final String CREATE_INDEX_WALLET = "CREATE INDEX IF NOT EXISTS wallet_index ON wallet (type)";

    private static final String CREATE_INDEX_WALLET_TRANSACTION = "CREATE INDEX IF NOT EXISTS wallettransaction_index ON wallet_transaction (wallet_id)";

    private static final String CREATE_INDEX_WALLET_SHARED_PREF = "CREATE INDEX IF NOT EXISTS walletsharedpref_index ON wallet_shared_pref (accountID)";

    /**
     * This index leads with tbl, so lookups by wallet_id alone go through wallettransaction_index
     * instead.
     */
    private static final String CREATE_INDEX_WALLET_TRANSACTION_2 = "CREATE INDEX IF NOT EXISTS wallettransaction_index2 ON wallet_transaction (tbl, wallet_id)";

}
