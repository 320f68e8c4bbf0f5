package net.meltetro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.meltetro.XunApplication;

/**
 * This is one shared helper for the "xunmessenger" database. Call initializeInstance before any
 * getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Because of IF NOT EXISTS, a rerun leaves an existing table untouched. Columns added to any
     * of these strings never reach a table that was created earlier.
     */
    private static final String CREATE_TABLE_LIVE_CHAT = "CREATE TABLE IF NOT EXISTS livechat(id INTEGER PRIMARY KEY, name_color TEXT, business_jid TEXT, content_type TEXT, custom_tone TEXT, message_body TEXT, sender_jid TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag TEXT, mute_validity INTEGER, created_timestamp INTEGER, filtered_count INTEGER, filtering_conf TEXT,record_type TEXT,unread_mark INTEGER)";
    private static final String CREATE_TABLE_LIVE_CHAT_TOPIC = "CREATE TABLE IF NOT EXISTS livechattopic(id INTEGER PRIMARY KEY, business_jid TEXT, topic TEXT, active INTEGER, stream_bare_jid TEXT, created_timestamp INTEGER, topic_desc TEXT, priority INTEGER)";
    private static final String CREATE_TABLE_LIVE_CHAT_USER = "CREATE TABLE IF NOT EXISTS livechatuser(id INTEGER PRIMARY KEY, unread_count INTEGER, attended_staff_jid TEXT, business_jid TEXT, chatroom_jid TEXT, chatroom_status TEXT, content_type TEXT, message_body TEXT, sender_jid TEXT, sender_name TEXT, stream_bare_jid TEXT, tag_name TEXT, outgoing_flag INTEGER, created_timestamp INTEGER, updated_timestamp INTEGER, topic_desc TEXT, record_type TEXT,unread_mark INTEGER, archive INTEGER)";
    private static final String CREATE_TABLE_MARKETPLACE_ADVERTISEMENT_USER_LIST = "CREATE TABLE IF NOT EXISTS marketplace_advertisement_user_list (advertisementId TEXT PRIMARY KEY, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, maxCryptocurrency TEXT, maxPrice TEXT, minCryptocurrency TEXT, minPrice TEXT, price TEXT, quantity TEXT, status TEXT, totalOrder TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)";
    /**
     * This table has no primary key, so inserting the same order twice stores two rows.
     */
    private static final String CREATE_TABLE_MARKETPLACE_USER_ORDER_LIST = "CREATE TABLE IF NOT EXISTS marketplace_user_order_list (advertisementId TEXT, amount TEXT, createdAt INTEGER, cryptoCurrency TEXT, currency TEXT, expiresAt INTEGER, hasRate BOOLEAN, listingType TEXT, orderId TEXT, orderNo TEXT, price TEXT, quantity TEXT, status TEXT, type TEXT, updatedAt INTEGER, username TEXT, usernameNick TEXT, unreadCount INTEGER)";
    private static final String CREATE_TABLE_MEDIA_FILE = "CREATE TABLE IF NOT EXISTS mediafile (id INTEGER PRIMARY KEY, msg_id TEXT, msg_belong_id TEXT , msg_chatroom_id TEXT , file_path TEXT , file_s3_get_path TEXT , file_s3_put_path TEXT , file_upload_mime_type TEXT , file_upload_ext TEXT , file_name TEXT , file_indicator  TEXT , file_video_thumbnail  TEXT , file_upload_size INTEGER, file_outgoing INTEGER, file_time INTEGER, file_size INTEGER, aes_key TEXT)";
    private static final String CREATE_TABLE_STANZA_ACKNOWLEDGEMENT = "CREATE TABLE IF NOT EXISTS stanzaacknowledgement(id INTEGER PRIMARY KEY, msg_id TEXT, timestamp INTEGER, to_jid TEXT, xml_string TEXT)";
    private static final String CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag (id INTEGER PRIMARY KEY, tag_id TEXT, business_uuid TEXT, tag_name TEXT, tag_image TEXT, tag_mute_validity INTEGER, tag_ringtone TEXT, tag_default_color TEXT, tag_unread INTEGER, tag_last_msg TEXT, tag_last_msg_sender_id TEXT, tag_last_msg_sender_name TEXT, tag_last_msg_timestamp TEXT, tag_pinned INTEGER, tag_pinned_timestamp INTEGER, tag_shown INTEGER, tag_read_status INTEGER, tag_show_notification INTEGER, tag_receive_indicator INTEGER, tag_live_chatroom_jid TEXT, attended_staff_jid TEXT, attended_employee_jid TEXT, tag_is_sent INTEGER, tag_is_pending INTEGER, tag_is_delivered INTEGER, tag_is_last_msg_deleted INTEGER, tag_belong_id TEXT, tag_last_msg_content_type TEXT)";
    public static final String CREATE_TABLE_VCARD = "CREATE TABLE IF NOT EXISTS vcard(id INTEGER PRIMARY KEY, vcard_image_path TEXT, vcard_nickname TEXT, user_id TEXT)";
    private static final String CREATE_TABLE_WALLET = "CREATE TABLE IF NOT EXISTS wallet(id TEXT PRIMARY KEY, accountID TEXT, name TEXT, type TEXT, short_name TEXT, fee_type TEXT, balance TEXT, value_currency TEXT, confirmation_target TEXT, miner_fee TEXT, created_timestamp INTEGER, unit_conversion TEXT, updated_timestamp INTEGER, sequence INTEGER, external_address TEXT, is_show TINYINT, subject TEXT, description TEXT, created_date TEXT, amount TEXT, live_price TEXT, image_md5 TEXT)";
    /**
     * Inserts that leave id, accountID, cryptoPrivateAddress or cryptoPrivateKey null fail on the
     * NOT NULL constraint.
     */
    private static final String CREATE_TABLE_WALLET_SHARED_PREF = "CREATE TABLE IF NOT EXISTS wallet_shared_pref(id TEXT PRIMARY KEY NOT NULL, accountID TEXT NOT NULL, privateKeyBackup INTEGER, username TEXT, authWalletOpen INTEGER, walletAccessGranted INTEGER, authWalletTransaction INTEGER, walletVerified INTEGER, creatingWalletFlag INTEGER, walletCanAcceptAuthenticate INTEGER, walletEmail TEXT, cryptoPrivateAddress TEXT NOT NULL, cryptoPrivateKey TEXT NOT NULL, filterFlag INTEGER, myqr TEXT, lastQRAddressListing TEXT, transactionCallbackURL TEXT)";
    /**
     * The key spans both columns, so one record_id can appear in several rows if each has a
     * different created_timestamp. A second row with the same pair is a constraint conflict.
     */
    private static final String CREATE_TABLE_WALLET_TRANSACTION = "CREATE TABLE IF NOT EXISTS wallet_transaction(record_id TEXT NOT NULL, created_timestamp INTEGER NOT NULL, id TEXT , accountID TEXT, wallet_id TEXT, confirmation_number TEXT, ex_id TEXT, status TEXT, success_timestamp INTEGER, tbl TEXT, type TEXT, remark TEXT, from_address TEXT, to_address TEXT, amount TEXT, amount_currency TEXT, fee TEXT, fee_currency TEXT, fee_value_currency TEXT, fee_exchange_rate TEXT, token_name TEXT, block_number INTEGER, transaction_index INTEGER, is_external INTEGER, is_main_selected TINYINT(1), transaction_ref TEXT, transaction_subject TEXT, transaction_desc TEXT, nickname TEXT, PRIMARY KEY(record_id, created_timestamp))";

    public static final String DATABASE_NAME = "xunmessenger";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold an
     * older database. Lowering it calls onDowngrade, which by default throws.
     */
    public static final int DATABASE_VERSION = 115;

    private static final String TAG = "DatabaseHelper";

    private String tag = getClass().getSimpleName();
    private static DatabaseHelper instance;

    private Context context;

    XunApplication application;

    /**
     * Constructing the helper opens nothing. The file is created or upgraded on first database
     * access.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        application = XunApplication.getContext();
    }

    /**
     * Only the first call creates the helper. Later calls keep the first context and ignore the
     * one they pass.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
    }

    /**
     * Throws IllegalStateException until initializeInstance has run at least once.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i(tag, "onCreate() DB");
        createTables(database);
    }
}
