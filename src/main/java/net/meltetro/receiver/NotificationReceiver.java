/*
 * Turns incoming broadcasts into posted Android notifications, each with a back stack of
 * activities that opens when the user taps it. For the "notification" action, getDataFromIntent
 * first copies the extras into fields. onReceive then skips the post if that chatroom is open, and
 * otherwise picks the normal message channel or the silent channel depending on the stored mute
 * state. It attaches a PendingIntent chosen by chatroom type and lets setNotificationContent or
 * constructNewBusinessNotification fill and post the notification. The "localNotification" and
 * "ReferralNotification" actions go to localNotification, which builds an enquiry or referral
 * notice whose stack comes from createdIntent. The fields are shared state between these steps:
 * the builders read what getDataFromIntent and setBusinessAccountDetails wrote, so those must run
 * first.
 */
package net.meltetro.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.BusinessTagListActivity;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.ReferralSummaryActivity;
import net.meltetro.activity.SettingReferralActivity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.helper.TagDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.Business;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.Chatroom;
import net.meltetro.model.LiveChatUser;
import net.meltetro.model.Tag;
import net.meltetro.model.vCard;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.LetterTileProvider;

import org.json.JSONObject;

/**
 * Receiver that keeps all per-message data in instance fields rather than passing it as
 * parameters. Because an extra that is absent does not overwrite its field, a reused instance can
 * carry values over from an earlier broadcast.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Log tag taken from the runtime class name. The referral paths log under a fixed
     * "ReferralNotification2" tag instead.
     */
    String tag = this.getClass().getSimpleName();
    DatabaseHelper db;
    /**
     * Application object cast from the receiver's context in onReceive. Every DB helper, setting
     * and channel id below is read through it, so it must be set before any other method here
     * runs.
     */
    XunApplication application;

    /**
     * Both default to "" and are only replaced by non-null extras. onReceive compares them with
     * the currently open chatroom, and queryChatroomTable and queryTagTable use them as lookup
     * keys.
     */
    private String chatroomID = "", tagID = "";
    /**
     * Used both as the notification id and as the PendingIntent request code. A second message
     * with the same id replaces the posted notification, and FLAG_UPDATE_CURRENT refreshes the
     * extras of a matching PendingIntent. Defaults to 0 when the extra is missing.
     */
    private int messageID = 0;
    /**
     * onReceive sets title to the app name before reading the extras, so the "title" extra
     * overrides it. The referral paths never assign it.
     */
    private String title, message = "";
    /**
     * Raw image bytes for the large icon. When set, they take precedence over every generated or
     * default icon in setCommonNotificationComponent.
     */
    private byte[] image = null;
    /**
     * The ringtone is parsed as a Uri and used only on API 25 and below, where sound is set on the
     * builder rather than on the channel.
     */
    private String defaultColor, ringtone;
    private String name = "";
    /**
     * Mirrors the "showNotification" extra and defaults to false, so a normal message is posted
     * only when the sender sets it to true.
     */
    private boolean notification = true;
    /**
     * Current time in milliseconds, captured once per broadcast. determineChatroomMute compares
     * the stored mute expiry against it.
     */
    private long time;
    /**
     * Assigned straight from the extra without a null check, so senders must include it;
     * setNotificationContent calls equals and isEmpty on it. An empty value selects the plain-text
     * layout.
     */
    private String contentType = "";
    /**
     * Chooses the PendingIntent, the mute lookup and the default icon. The values handled are
     * private, group, business, livechat and marketplace.
     */
    private String chatroomType = "";
    /**
     * Part of chatroomID before the first '@'. It is used as the business uuid for follow checks
     * and in the business chat intents.
     */
    private String uuid = "";
    private String businessJid = "";
    private String tagName = "";
    private String chatroomStatus = "";
    /**
     * When true for a group chat, the notification is posted even if showNotification is false,
     * all notifications are muted, or the chatroom itself is muted.
     */
    private boolean selfMentioned = false;
    private TagDBHelper tagDBHelper;
    private ChatroomDBHelper chatroomDBHelper;
    private BusinessDBHelper businessDBHelper;
    /**
     * Filled by setBusinessAccountDetails and then copied into the LiveChatListingActivity2
     * extras. businessName keeps its previous value when no account row matches.
     */
    private String businessName = "", employeeName = "", employeeJID = "", staffID = "";
    private byte[] emoloyeeImage;
    /**
     * Set to "notification" by the live chat and local intent builders, and passed as the "from"
     * extra so the opened screens know the entry point.
     */
    private String from = "";
    private String mainAccNoWallet = "";
    /**
     * The marketplace values come straight from the extras. marketplaceDetail is parsed as JSON
     * with keys id, ownerUsername and ownerNickname.
     */
    private String marketplaceSenderNickname = "";
    private String marketplaceDetail = "";

    /**
     * Public no-argument constructor, which the system needs to create a receiver declared in the
     * manifest.
     */
    public NotificationReceiver() {
    }

    /**
     * Dispatches on the action. A null or unknown action does nothing beyond creating the DB
     * helpers.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "onReceive()");
        // Taken here, not in the constructor: the host may create manifest receivers before
        // XunApplication.onCreate has initialised the DB helper.
        db = DatabaseHelper.getInstance();
        Log.d(tag, "on receive on main thread? " + (Looper.myLooper() == Looper.getMainLooper() ? "yes" : "no"));
        Log.d(tag, "action: " + intent.getAction());

        // Requires the application class to be XunApplication; the cast fails for any other
        // application type.
        application = (XunApplication) context.getApplicationContext();
        Intent intent1 = new Intent();
        intent1.setAction("refreshChats");
        tagDBHelper = new TagDBHelper(application);
        chatroomDBHelper = new ChatroomDBHelper(application);
        businessDBHelper = new BusinessDBHelper(application);

        // This branch never calls getDataFromIntent, so the data fields keep their defaults or
        // whatever an earlier broadcast on the same instance left in them.
        if (intent.getAction() != null && intent.getAction().equals("ReferralNotification")) {
            Log.i("ReferralNotification2", "NotificationReceiver received for ReferralNotification");
            localNotification(context, intent);
        } else if (intent.getAction() != null && intent.getAction().equals("notification")) {
            Log.i(tag, "notification receive");
            // These defaults are set before getDataFromIntent so that the title and defaultColor
            // extras can override them.
            title = context.getResources().getString(R.string.app_name);
            defaultColor = context.getResources().getString(R.string.chatroom_default_color);

            time = System.currentTimeMillis();

            getDataFromIntent(intent);
            // ringtone is still null only when no ringtone extra arrived and no earlier call set
            // it. getDataFromIntent already maps an empty extra to the app sound, so both cases
            // end with the user's chosen sound.
            if (ringtone == null) {
                ringtone = application.getNotificationSound();
            }

            // no notification for the chatroom that is currently open
            if (!application.getCurrentChatroomID().isEmpty()) {
                // Checking tagID as well means a business-department message is also suppressed
                // while that department's chat is open.
                if (application.getCurrentChatroomID().equals(chatroomID)
                        || application.getCurrentChatroomID().equals(tagID)) {
                    return;
                }
            }

            // This branch skips determineChatroomMute and the global mute, so a mention always
            // uses the loud channel. Its message is not added to notificationCollection.
            if (selfMentioned && chatroomType.equals("group") ) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, application.getCurrentMessageChannelId());
                // From API 26 the channel controls priority, sound, vibration and lights, so these
                // builder settings only take effect on API 25 and below. The vibrate pattern waits
                // 500 ms and then vibrates for 1000 ms; the light is green, on for 500 ms and off
                // for 2000 ms.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setSound(Uri.parse(ringtone));
                    builder.setVibrate(new long[]{500L, 1000L});
                    builder.setLights(Color.GREEN, 500, 2000);
                }
                builder.setContentIntent(setPendingIntentForPrivateAndGroupChat(context));
                setNotificationContent(context, builder);
            } else if (notification && !application.isMuteAllNotification()) {
                Log.i(tag, "notification sending" + tagName);
                // determineChatroomMute is true only while a private, group or business mute is
                // still valid. In that case the notification still goes out, but on the silent
                // channel.
                if (!determineChatroomMute()) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, application.getCurrentMessageChannelId());

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setSound(Uri.parse(ringtone));
                        builder.setVibrate(new long[]{500L, 1000L});
                        builder.setLights(Color.GREEN, 500, 2000);
                    }

                    // Only one of these type checks can match. A type with no matching check
                    // leaves the notification without a content intent, so tapping it opens
                    // nothing.
                    if (chatroomType.equals("private") || chatroomType.equals("group")) {
                        builder.setContentIntent(setPendingIntentForPrivateAndGroupChat(context));
                    }
                    if (chatroomType.equals("business")) {
                        builder.setContentIntent(setPendingIntentForBusinessChat(context));
                    }

                    if (chatroomType.equals("livechat")) {
                        builder.setContentIntent(setPendingIntentForLiveChat(context));
                    }

                    if (chatroomType.equals("marketplace")) {
                        builder.setContentIntent(setPendingIntentForMarketplace(context));
                    }

                    // The message text is recorded in the application's collection before posting,
                    // on both the loud and the silent branch.
                    application.notificationCollection.add(message);

                    // An unfollowed business gets a "please follow" notice instead of the message
                    // text; checkBusinessIsFollowed looks up uuid, the chatroom id before '@'.
                    if (chatroomType.equals("business") && !checkBusinessIsFollowed(uuid)) {
                        constructNewBusinessNotification(context, builder);
                    } else {
                        setNotificationContent(context, builder);
                    }
                } else {
                    // Muted chats post on the silent channel. Only private, group and business
                    // chats get a content intent here, and the follow prompt is not used on this
                    // branch.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, XunApplication.SILENT_CHANNEL_ID);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        builder.setPriority(Notification.PRIORITY_LOW);
                        builder.setSound(null);
                        // A pattern of zeros means no vibration, and together with the null sound
                        // this keeps muted notifications quiet on older versions.
                        builder.setVibrate(new long[]{0L, 0L});
                        builder.setLights(Color.GREEN, 500, 2000);
                    }

                    if (chatroomType.equals("private") || chatroomType.equals("group")) {
                        builder.setContentIntent(setPendingIntentForPrivateAndGroupChat(context));
                    }
                    if (chatroomType.equals("business")) {
                        builder.setContentIntent(setPendingIntentForBusinessChat(context));
                    }

                    application.notificationCollection.add(message);

                    setNotificationContent(context, builder);
                }

            }
        } else if (intent.getAction() != null && intent.getAction().equals("localNotification")) {
            // Same handler as ReferralNotification; localNotification decides from the extras
            // whether the notice is an enquiry counter or a referral.
            localNotification(context, intent);
        }
    }

    /**
     * Returns true only when the first live chat user row for this business, tag and chatroom has
     * status "open" or "standup". No row, or any other status, gives false.
     * setPendingIntentForLiveChat uses the result to decide whether the tap goes straight into the
     * chat.
     */
    public boolean isNewChat(String businessJid, String tagName, String chatroomJid) {
        ArrayList<String> selectColumns = new ArrayList<String>();
        selectColumns.add("chatroom_status");
        LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(application.getApplicationContext());

        ArrayList<LiveChatUser> result = liveChatUserDBHelper.selectLiveChatUserTableQuery(selectColumns,
                "business_jid = ? AND tag_name = ? AND chatroom_jid = ?",
                null, null, null, new String[] {businessJid, tagName, chatroomJid});

        if (result.isEmpty()) return false;
        if ((result.get(0).getChatroomStatus().equals("open")
                || result.get(0).getChatroomStatus().equals("standup"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a letter tile for a non-empty name and the small launcher drawable for an empty one.
     * Any exception, including a null name failing inside the try, also falls back to the launcher
     * drawable.
     */
    public Bitmap getDefaultBitmap(Context context, String name, String color) {
        Log.i(tag, "name = " +name);
        try {
            Bitmap bitmap;
            if (!name.equals("")) {
                float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
                LetterTileProvider tileProvider = new LetterTileProvider(context.getApplicationContext(), density);
                // The tile is 50 dp square in pixels; at density 3.0 it is (int)(50 * 3.0) = 150,
                // giving a 150 x 150 tile.
                int size = (int) (50 * density);
                bitmap = tileProvider.getLetterTile(name, color, size, size);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_xun_launcher_small);
            }
            return bitmap;
        } catch (Exception e) {
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_xun_launcher_small);
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Looks up the business by the part of the JID before '@' and returns its stored image bytes.
     * Returns null when no row matches, and constructNewBusinessNotification then uses a
     * placeholder picture.
     */
    private byte[] getBusinessImage(String businessJid) {

        BusinessDBHelper businessDBHelper = new BusinessDBHelper(application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();

        selectColumns = new ArrayList<String>() {{
            add("business_image_path");
        }};

        ArrayList<Business> result = businessDBHelper.selectBusinessTableQuery(selectColumns,
                "business_uuid = ?",
                null, null, "1", new String[] { businessJid.split("@")[0] });

        if (result.size() == 1) {
            return result.get(0).getImage();
        }

        return null;
    }

    /**
     * Fills businessName, staffID, employeeJID, employeeName and emoloyeeImage for the live chat
     * intents. It looks up the account name, then this user's employee id under the business, then
     * that employee's vCard nickname and image file.
     */
    public void setBusinessAccountDetails(String businessJid) {

        BusinessAccountDBHelper businessAccountDBHelper = new BusinessAccountDBHelper(
                application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();

        selectColumns = new ArrayList<String>() {
            {
                add("business_name");
            }
        };

        ArrayList<BusinessAccount> result = businessAccountDBHelper.selectBusinessAccountTableQuery(selectColumns,
                "business_jid = ?", null,
                null, null, new String[] { businessJid });

        if (!result.isEmpty()) {
            businessName = result.get(0).getBusinessName();
        }

        // The user's own JID, built as username + "@" + the configured host. It serves both as
        // staffID and as the staff key in the lookup below.
        String myJid = application.getUsername().concat("@").concat(BuildConfig.host);

        staffID = myJid;
        // Returns "" when the user has no staff row for this business, and the vCard lookup then
        // runs with an empty user id.
        employeeJID = getEmployeeIDFromBusinessStaff(businessJid, myJid);

        vCard v = getEmployeeDetailsFromvCardTable(employeeJID);

        employeeName = v.getvCardNickname();
        // The vCard stores an image file path, so the image bytes are read from that file here.
        emoloyeeImage = General.readImageFile(v.getvCardImg());

    }

    /**
     * Returns the employee id of the single staff row matching both JIDs, or "" when the limit-1
     * query finds nothing.
     */
    private String getEmployeeIDFromBusinessStaff(String businessJid, String staffJid) {

        BusinessStaffDBHelper businessStaffDBHelper = new BusinessStaffDBHelper(
                application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();
        selectColumns = new ArrayList<String>() {
            {
                add("employee_id");
            }
        };

        ArrayList<BusinessStaff> result = businessStaffDBHelper.selectBusinessStaffTableQuery(selectColumns,
                "business_jid = ? AND staff_jid = ?",
                null,
                null, "1", new String[] { businessJid, staffJid });

        if (result.size() == 1) {
            return result.get(0).getEmployeeID();
        } else {
            return "";
        }
    }

    /**
     * Returns a fresh vCard holding only the image path and nickname of the first matching row.
     * When no row matches, the new vCard is returned as constructed.
     */
    private vCard getEmployeeDetailsFromvCardTable(String userId) {

        vCard v = new vCard();

        ArrayList<String> selectColumns = new ArrayList<String>() {
            {
                add("vcard_image_path");
                add("vcard_nickname");
            }
        };

        vCardDBHelper vCardDBHelper = new vCardDBHelper(
                application.getApplicationContext());
        ArrayList<vCard> vCardResults = vCardDBHelper.selectvCardTableQuery(selectColumns,
                "user_id = ?",
                null,
                null, "1", new String[] { userId });

        if (!vCardResults.isEmpty()) {
            v.setvCardImg(vCardResults.get(0).getvCardImg());
            v.setvCardNickname(vCardResults.get(0).getvCardNickname());
        }

        return v;
    }

    private void loadFromBusinessStaff() {
        BusinessStaffDBHelper businessStaffDBHelper = new BusinessStaffDBHelper(application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();

        selectColumns = new ArrayList<String>() {
            {
                add("tag_name");
            }
        };

        ArrayList<BusinessStaff> businessStaffList = businessStaffDBHelper.selectBusinessStaffTableQuery(selectColumns,
                "business_jid = ? AND active_flag = '1'",
                null,
                null, null, new String[] { String.valueOf(application.getBusinessID()) });

        ArrayList<String> tagNamesInBusinessStaff = new ArrayList<String>();

        for (BusinessStaff businessStaff : businessStaffList) {
            tagNamesInBusinessStaff.add(businessStaff.getTagName());
        }

    }

    /**
     * Returns the local row id of the business account owned by this user's JID, or -1 when there
     * is none. setPendingIntentForLiveChat passes it to Chat2Activity as "accountId".
     */
    private long getBusinessAccountRowId(String businessJid) {
        long rowId = -1;

        BusinessAccountDBHelper businessAccountDBHelper = new BusinessAccountDBHelper(
                application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();
        selectColumns.add("id");

        ArrayList<BusinessAccount> result = businessAccountDBHelper.selectBusinessAccountTableQuery(selectColumns,
                "business_jid = ? AND stream_bare_jid = ?",
                null, null, "1", new String[] { businessJid, application.getUsername() + "@" + BuildConfig.host });

        if (!result.isEmpty()) {
            rowId = result.get(0).getRowID();
        }

        return rowId;
    }

    /**
     * Copies the extras into fields. Most string extras overwrite their field only when present,
     * while messageID, showNotification, selfMentioned, contentType and the marketplace values are
     * always assigned, with defaults or null.
     */
    private void getDataFromIntent(Intent intent){
        if (intent.getStringExtra("chatroomID") != null) {
            chatroomID = intent.getStringExtra("chatroomID");
        }

        Log.i(tag, "chatroomID = " + chatroomID);
        messageID = intent.getIntExtra("messageID", 0);

        if (intent.getStringExtra("title") != null) {
            title = intent.getStringExtra("title");
        }

        if (intent.getStringExtra("message") != null) {
            message = intent.getStringExtra("message");
        }

        if (intent.getByteArrayExtra("image") != null) {
            image = intent.getByteArrayExtra("image");
        }

        if (intent.getStringExtra("name") != null) {
            name = intent.getStringExtra("name");
            // Copies the name under "departmentName" on the received Intent object itself; the
            // intents this class builds are separate objects.
            intent.putExtra("departmentName", intent.getStringExtra("name"));
        }

        if (intent.getStringExtra("defaultColor") != null) {
            defaultColor = intent.getStringExtra("defaultColor");
        }

        notification = intent.getBooleanExtra("showNotification", false);

        // An empty ringtone extra means "use the app's notification sound". An absent extra leaves
        // the field for onReceive's null fallback.
        if (intent.getStringExtra("ringtone") != null) {
            if (!intent.getStringExtra("ringtone").equals("")) {
                ringtone = intent.getStringExtra("ringtone");
            } else {
                ringtone = application.getNotificationSound();
            }
        }

        contentType = intent.getStringExtra("contentType");

        if (intent.getStringExtra("chatroomType") != null) {
            chatroomType = intent.getStringExtra("chatroomType");
        }

        if (intent.getStringExtra("businessJID") != null) {
            businessJid = intent.getStringExtra("businessJID");
        }

        if (intent.getStringExtra("tagName") != null) {
            tagName = intent.getStringExtra("tagName");
        }

        if (intent.getStringExtra("chatroomStatus") != null) {
            chatroomStatus = intent.getStringExtra("chatroomStatus");
        }

        selfMentioned = intent.getBooleanExtra("selfMentioned", false);

        if (intent.getStringExtra("tagID") != null) {
            tagID = intent.getStringExtra("tagID");
        }


        Log.i(tag, "notification bundle = " + tagID);

        // uuid is the chatroom id up to the first '@'. For example, "12345@host" gives "12345",
        // and an id without '@' is used whole.
        if (chatroomID != null || !chatroomID.equals("")) {
            uuid = chatroomID.split("@")[0];
        }

        // Assigned without null checks. setPendingIntentForMarketplace handles a null or malformed
        // detail through its catch, and the nickname is only concatenated into text.
        marketplaceSenderNickname = intent.getStringExtra("marketplaceSenderNickname");
        marketplaceDetail = intent.getStringExtra("marketplaceDetail");
    }

    /**
     * Muted means the stored expiry timestamp is later than this broadcast's time. For example, an
     * expiry of time + 3600000 mutes for another hour, while an expiry at or before time does not.
     * Only private, group and business chats can be muted here. When no row matches, the defaults
     * of a new Chatroom or Tag decide.
     */
    private boolean determineChatroomMute() {
        if (chatroomType.equals("private") || chatroomType.equals("group")) {
            if (queryChatroomTable().getMuteTime() > time) {
                return true;
            }
        } else if (chatroomType.equals("business")) {
            if (queryTagTable().getTagMuteValidity() > time) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the per-chat "show notification" flag from the same tables as the mute check; only a
     * stored value of 1 counts as true.
     */
    private boolean determineMutedChatShowNotification() {
        if (chatroomType.equals("private") || chatroomType.equals("group")) {
            if (queryChatroomTable().isShowNotification()  == 1) {
                return true;
            }
        } else if (chatroomType.equals("business")) {
            if (queryTagTable().getTagShowNotification() == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks a title and text, or a custom RemoteViews layout, in a fixed order: enquiry messages,
     * then announcements, then plain text and wallet, then the image, document, video and voice
     * layouts. Every path ends in setCommonNotificationComponent, which adds the icons and posts.
     */
    private void setNotificationContent(Context context, NotificationCompat.Builder builder) {

            // Both conditions must hold. A message containing " sent in an enquiry" and a title
            // containing '@' is shown exactly as received.
            if (message.contains(" sent in an enquiry") && title.contains("@")) {
                // enquiry notifications keep the given title and message
                builder.setContentTitle(title);
                builder.setContentText(message);
            } else if (contentType.equals("announcement")) {
                //announcement format: "+xxPhonenumber (who made the action) added you to XXXX (Group name)"

                builder.setContentTitle(title);

                // This local variable shadows the name field. For announcements, tagName carries
                // the person who acted; a value with '+' is formatted as an international phone
                // number first.
                String name = tagName;
                if (name.contains("+")) {
                    name = General.formatPhoneNumberToInternationalFormat(name, application);
                }
                // For example, tagName "Ann" and title "Family" give the text "Ann added you to
                // Family".
                String newMsg = name.concat(" added you to ").concat(title);
                builder.setContentText(newMsg);
            } else {
                // Group chats show the sender and group as "tagName@title", so tagName "Ann" and
                // title "Family" give "Ann@Family". Marketplace chats use a fixed title and prefix
                // the sender's nickname to the text.
                if (contentType.isEmpty() || contentType.equals("text") || contentType.equals("wallet")) {
                    if (chatroomType.equals("group")) {
                        builder.setContentTitle(tagName.concat("@").concat(title));
                        builder.setContentText(message);
                    } else if (chatroomType.equals("marketplace")){

                        builder.setContentTitle(application.getString(R.string.thenux_xchange_notification_title));
                        builder.setContentText(marketplaceSenderNickname + ": " +  message);
                    } else {
                        builder.setContentTitle(title);
                        builder.setContentText(message);
                    }
                } else {

                    RemoteViews notificationTemplate;
                    String caption = "";
                    // Only the four media types are handled. Any other non-text type sets no title
                    // or text here and goes straight to posting.
                    switch (contentType) {
                        case ("image"):
                            notificationTemplate = new RemoteViews(context.getPackageName(), R.layout.notification_image);
                            notificationTemplate.setTextViewText(R.id.title, title);

                            if (!TextUtils.isEmpty(message)) {
                                caption = message;
                                if (chatroomType.equals("livechat")) {
                                    // With limit 2 only the first ": " splits. For example, "Ann:
                                    // pic: 1" gives ["Ann", "pic: 1"], and the sender shows as
                                    // "Ann:". msg[1] is read, so live chat captions are expected
                                    // to contain ": ". A message starting with ": " gives an empty
                                    // msg[0] and no sender label.
                                    String msg[] = message.split(": ", 2);
                                    String senderName = "";
                                    notificationTemplate.setViewVisibility(R.id.liveChatSenderName, View.VISIBLE);

                                    if (msg[0].isEmpty()) {
                                        senderName = "";
                                    } else {
                                        senderName = msg[0].concat(":");
                                    }
                                    notificationTemplate.setTextViewText(R.id.liveChatSenderName, senderName);

                                    // When the live chat sender sent no caption, the word "Image"
                                    // is shown instead of an empty line.
                                    if (msg[1].isEmpty()) {
                                        caption = "Image";
                                    } else {
                                        caption = msg[1];
                                    }
                                }
                                notificationTemplate.setTextViewText(R.id.caption, caption);
                            }

                            // Group chats replace the title set above with "tagName@title".
                            // Marketplace chats show the fixed marketplace title plus a nickname
                            // label, and every other type hides that label.
                            if (chatroomType.equals("group")) {
                                notificationTemplate.setTextViewText(R.id.title, tagName.concat("@").concat(title));
                            } else if (chatroomType.equals("marketplace")){
                                notificationTemplate.setTextViewText(R.id.title,
                                        application.getString(R.string.thenux_xchange_notification_title));

                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.VISIBLE);
                                notificationTemplate.setTextViewText(R.id.sendernametv,
                                        marketplaceSenderNickname + ": ");
                            }else {
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.GONE);
                            }

                            // The decorated style keeps the system header, with app name and time,
                            // around the custom layout.
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            builder.setCustomContentView(notificationTemplate);
                            break;
                        case ("document"):
                            notificationTemplate = new RemoteViews(context.getPackageName(), R.layout.notification_document);
                            notificationTemplate.setTextViewText(R.id.title, title);

                            if (!TextUtils.isEmpty(message)) {
                                caption = message;
                                if (chatroomType.equals("livechat")){

                                    String senderName = "";
                                    String msg[] = message.split(": ", 2);

                                    notificationTemplate.setViewVisibility(R.id.liveChatSenderName, View.VISIBLE);
                                    if (msg[0].isEmpty()) {
                                        senderName = "";
                                    } else {
                                        senderName = msg[0].concat(":");
                                    }

                                    notificationTemplate.setTextViewText(R.id.liveChatSenderName, senderName);
                                    // Unlike the image and video layouts, documents use msg[1]
                                    // directly, so an empty caption after the sender stays empty.
                                    notificationTemplate.setTextViewText(R.id.caption, msg[1]);
                                } else {
                                    notificationTemplate.setTextViewText(R.id.caption, caption);
                                }
                            }

                            if (chatroomType.equals("group")) {
                                notificationTemplate.setTextViewText(R.id.title, tagName.concat("@").concat(title));
                            } else if (chatroomType.equals("marketplace")){
                                notificationTemplate.setTextViewText(R.id.title, application.getString(R.string.thenux_xchange_notification_title));
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.VISIBLE);
                                notificationTemplate.setTextViewText(R.id.sendernametv, marketplaceSenderNickname + ": ");
                            }else {
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.GONE);
                            }
                            builder.setCustomContentView(notificationTemplate);
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            break;

                        case ("video"):
                            notificationTemplate = new RemoteViews(context.getPackageName(), R.layout.notification_video);
                            notificationTemplate.setTextViewText(R.id.title, title);

                            if (!TextUtils.isEmpty(message)) {
                                caption = message;
                                if (chatroomType.equals("livechat")) {
                                    String msg[] = message.split(": ", 2);
                                    String senderName = "";
                                    notificationTemplate.setViewVisibility(R.id.liveChatSenderName, View.VISIBLE);
                                    if (msg[0].isEmpty()) {
                                        senderName = "";
                                    } else {
                                        senderName = msg[0].concat(":");
                                    }
                                    notificationTemplate.setTextViewText(R.id.liveChatSenderName, senderName);
                                    // An empty live chat caption after the sender's name falls
                                    // back to the word "Video".
                                    if (msg[1].isEmpty()) {
                                        caption = "Video";
                                    } else {
                                        caption = msg[1];
                                    }
                                }
                                notificationTemplate.setTextViewText(R.id.caption, caption);
                            }

                            if (chatroomType.equals("group")) {
                                notificationTemplate.setTextViewText(R.id.title, tagName.concat("@").concat(title));
                            } else if (chatroomType.equals("marketplace")) {
                                notificationTemplate.setTextViewText(R.id.title,
                                        application.getString(R.string.thenux_xchange_notification_title));
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.VISIBLE);
                                notificationTemplate.setTextViewText(R.id.sendernametv,
                                        marketplaceSenderNickname + ": ");
                            }else {
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.GONE);
                            }
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            builder.setCustomContentView(notificationTemplate);
                            break;

                        case ("voice"):
                            notificationTemplate = new RemoteViews(context.getPackageName(), R.layout.notification_voice);
                            notificationTemplate.setTextViewText(R.id.title, title);

                            if (!TextUtils.isEmpty(message)) {
                                caption = message;
                                if (chatroomType.equals("livechat")) {
                                    String senderName = "";

                                    String msg[] = message.split(": ", 2);

                                    notificationTemplate.setViewVisibility(R.id.liveChatSenderName, View.VISIBLE);
                                    if (msg[0].isEmpty()){
                                        senderName = "";
                                    } else {
                                        senderName = msg[0].concat(":");
                                    }

                                    notificationTemplate.setTextViewText(R.id.liveChatSenderName, senderName);
                                    // For voice messages the live chat sender label is hidden
                                    // explicitly when the chat is not live chat, and in both cases
                                    // the caption goes through addSpacingInVoiceMessage.
                                    caption = msg[1];
                                } else {
                                    notificationTemplate.setViewVisibility(R.id.liveChatSenderName, View.GONE);
                                    caption = message;
                                }
                                // Inserts a space at a fixed offset, so the caption must be at
                                // least 14 characters long; see addSpacingInVoiceMessage.
                                caption = addSpacingInVoiceMessage(caption);
                                notificationTemplate.setTextViewText(R.id.caption, caption);
                            }

                            if (chatroomType.equals("group")) {
                                // Group voice notifications hide the sender label and show
                                // "tagName@title" as the title.
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.GONE);
                                notificationTemplate.setTextViewText(R.id.title, tagName.concat("@").concat(title));
                            } else if (chatroomType.equals("marketplace")){
                                notificationTemplate.setTextViewText(R.id.title, application.getString(R.string.thenux_xchange_notification_title));
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.VISIBLE);
                                notificationTemplate.setTextViewText(R.id.sendernametv, marketplaceSenderNickname + ": ");
                            }else {
                                notificationTemplate.setViewVisibility(R.id.sendernametv, View.GONE);
                            }
                            builder.setCustomContentView(notificationTemplate);
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            break;
                    }
                }
            }

        // Runs after every content branch and is where the notification is actually posted.
        setCommonNotificationComponent(context, builder);
    }

    /**
     * Builds and posts the "please follow this business" notice. It formats two string resources
     * with the business name and uses the business image, or a placeholder, as the large icon. It
     * sets its own small icon and flags instead of calling setCommonNotificationComponent, so the
     * message's image bytes and letter tile are not used here.
     */
    private void constructNewBusinessNotification(Context context, NotificationCompat.Builder builder) {

        // This local variable shadows the businessName field. The name is the title up to the
        // first '@', so "Shop@Sales" gives "Shop".
        String businessName = splitNotificationTitleForBusinessName(title);
        // To send pass business name as parameter

        builder.setContentTitle(application.getString(
                R.string.notification_receiver_noti_title_sent_you_msg, businessName));
        builder.setContentText(application.getString(R.string.notification_receiver_noti_msg_pls_follow,
                businessName));
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // The businessJID extra is used here, not uuid; getBusinessImage keeps only the part
        // before '@' as the lookup key.
        byte[] byteArray = getBusinessImage(businessJid);
        Bitmap image;

        if (byteArray == null) {
            image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.empty_business_account_picture);
        } else {
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            image = General.getRoundedCornerBitmap(decodeByteArray);
        }

        builder.setLargeIcon(image);

        // API 21 and above get the v201808 icon tinted with its colour resource, and older
        // versions use a different drawable. The same split appears in
        // setCommonNotificationComponent and localNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.xun_notification_icon_v201808);
            builder.setColor(context.getResources().getColor(R.color.xun_notification_icon_v201808));
        } else {
            builder.setSmallIcon(R.drawable.xun_notification_icon);
        }

        // Auto-cancel removes the notification when tapped. Public visibility shows its full
        // content on the lock screen.
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Posting under messageID replaces any earlier notification with the same id.
        notificationManagerCompat.notify(messageID, builder.build());
    }

    /**
     * Opens the main screen on the "xChange" tab with the advertisement details read from
     * marketplaceDetail. The extras are added only after all three JSON keys are read, so if
     * parsing throws, the screen opens with no advertisement extras at all.
     */
    private PendingIntent setPendingIntentForMarketplace (Context context){
        Intent main = new Intent(context, Navigation2Activity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            JSONObject marketplaceJSONObject = new JSONObject(marketplaceDetail);
            String advertisementID = "";
            String advertisementOwnerUsername = "";
            String advertisementOwnerNickname = "";
            // The order id is the chatroom id before '@'; for example "A77@host" gives "A77".
            String advertisementOrderId = chatroomID.split("@")[0];

            advertisementID = marketplaceJSONObject.getString("id");
            advertisementOwnerUsername = marketplaceJSONObject.getString("ownerUsername");
            advertisementOwnerNickname = marketplaceJSONObject.getString("ownerNickname");

            main.putExtra("tabname", "xChange");
            main.putExtra("advertisementID", advertisementID);
            main.putExtra("advertisementOwnerNickname", advertisementOwnerNickname);
            main.putExtra("advertisementOwnerUsername", advertisementOwnerUsername);
            main.putExtra("advertisementOrderId", advertisementOrderId);

        } catch (Exception e){
            e.printStackTrace();
        }


        // A one-element stack, so Back from the opened screen leaves the app.
        Intent[] intents = new Intent[] {main};
        return PendingIntent.getActivities(context, messageID, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the stack Navigation2Activity then Chat2Activity, so Back from the chat returns to
     * the main screen. CLEAR_TOP with SINGLE_TOP on the root reuses an existing main screen.
     */
    private PendingIntent setPendingIntentForPrivateAndGroupChat(Context context) {
        Intent main = new Intent(context, Navigation2Activity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, Chat2Activity.class);
        i.putExtra("chatroomId", chatroomID);
        i.putExtra("chatroomType", chatroomType);
        Intent[] intents = new Intent[] {main, i};

        return PendingIntent.getActivities(context, messageID, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Followed businesses open main, then the department list, then the chat. Unfollowed
     * businesses stop at the department list so the user can follow first.
     */
    private PendingIntent setPendingIntentForBusinessChat(Context context) {
        Intent main = new Intent(context, Navigation2Activity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent i = new Intent(context, BusinessTagListActivity.class);

        // This bundle is attached to both the department list and the chat intent, so both receive
        // uuid, chatroomID and tagId.
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("chatroomID", chatroomID);
        bundle.putString("tagId", tagID);

        i.putExtra("chatroomID", chatroomID);
        i.putExtra("tagID", tagID);
        i.putExtra("uuid", uuid);
        i.putExtra("parent", "Business Department List");
        i.putExtra("bundle", bundle);

        Intent i2 = new Intent(context, Chat2Activity.class);
        Bundle bundlei2 = new Bundle();
        bundlei2.putString("tagId", tagID);
        i2.putExtra("chatroomId", chatroomID);
        i2.putExtra("chatroomType", chatroomType);
        i2.putExtra("bundle", bundle);

        Intent[] intents = new Intent[] {main,i,i2};
        Intent[] intentsNF = new Intent[] {main,i};

        // Re-runs the follow lookup with uuid, the same key onReceive used when choosing between
        // the message and the follow prompt.
        if (checkBusinessIsFollowed(uuid)) {
            return PendingIntent.getActivities(context, messageID, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            return PendingIntent.getActivities(context, messageID, intentsNF, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Without a wallet on the main account, the tap opens only the main screen, flagged with
     * mainAccNoWallet "no". Otherwise it builds a stack through the live chat listing, the user
     * listing and possibly the chat itself.
     */
    private PendingIntent setPendingIntentForLiveChat(Context context) {
        from = "notification";
        Intent main = new Intent(context, Navigation2Activity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(!checkMainAccGotWallet()){
            mainAccNoWallet = "no";
            Intent[] intents = new Intent[]{main};
            main.putExtra("from",from);
            main.putExtra("mainAccNoWallet",mainAccNoWallet);
            return PendingIntent.getActivities(context,messageID,intents,PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            // An empty record type, which means no live chat row, is not "BC" and therefore takes
            // the shorter stack below.
            String recordType = getRecordType(chatroomID);
            long accountId = getBusinessAccountRowId(businessJid);
            // Must run before the listing2 extras are set, because it fills the businessName,
            // employee and staffID fields that they copy.
            setBusinessAccountDetails(businessJid);

            Intent listing2 = new Intent(context, LiveChatListingActivity2.class);
            listing2.putExtra("businessID", businessJid);
            listing2.putExtra("recordType", recordType);
            listing2.putExtra("businessName", businessName);
            listing2.putExtra("employeeName", employeeName);
            listing2.putExtra("employeeImage", emoloyeeImage);
            listing2.putExtra("employeeJID", employeeJID);
            listing2.putExtra("staffID", staffID);
            listing2.putExtra("from", from);

            Intent staffList = new Intent(context, LiveChatUserListingActivity.class);
            setBusinessAccountDetails(businessJid);
            staffList.putExtra("tagName", tagName);
            staffList.putExtra("businessID", businessJid);
            staffList.putExtra("recordType", recordType);

            Intent i = new Intent(context, Chat2Activity.class);
            i.putExtra("chatroomId", chatroomID);
            i.putExtra("chatroomType", chatroomType);

            Bundle bundle = new Bundle();
            bundle.putLong("accountId", accountId);
            i.putExtra("bundle", bundle);

            //chatroom record is BC, go directly to Chat2Activity after LiveChatUserListActivity
            //otherwise stop at LiveChatUserListActivity, except for wallet messages
            Intent[] intents = null;
            // Wallet messages always open the chat. Otherwise, a chat that isNewChat reports as
            // not new opens the chat only for BC records. A new chat does so only when the tag is
            // "Service Notification" and the record is BC; for example, an open chat under tag
            // "Sales" stops at the user listing.
            if (contentType.equals("wallet")) {
                intents = new Intent[]{main, listing2, staffList, i};
            } else if (isNewChat(businessJid, tagName, chatroomID) == false) {
                if (recordType.equals("BC")) {
                    intents = new Intent[]{main, listing2, staffList, i};
                } else {
                    // for SC
                    intents = new Intent[]{main, listing2, staffList};
                }
            } else {
                if (tagName.equals("Service Notification")) {
                    if (recordType.equals("BC")) {
                        intents = new Intent[]{main, listing2, staffList, i};
                    } else {
                        intents = new Intent[]{main, listing2, staffList};
                    }
                } else {
                    intents = new Intent[]{main, listing2, staffList};
                }
            }
            return PendingIntent.getActivities(context, messageID, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * An account whose ID does not contain the mobile number counts as having a wallet. An account
     * whose ID does contain it needs a non-empty crypto private address or private key.
     */
    private boolean checkMainAccGotWallet() {
        boolean hasWallet = false;
        if(application.getAccountID().contains(application.getMobileNumber())){
            if (!application.getCryptoPrivateAddress().isEmpty() ||!application.getCryptoPrivateKey().isEmpty()){
                hasWallet = true;
            }
        }else {
            hasWallet = true;
        }
        return hasWallet;
    }

    /**
     * Returns the first chatroom row owned by the current username with this chatroomID, or a new
     * Chatroom when none matches. Only the show-notification and mute-validity columns are
     * selected, so only those getters carry stored values.
     */
    private Chatroom queryChatroomTable() {
        Chatroom chatroom = new Chatroom();

        ArrayList<String> selectColumns = new ArrayList<String>() {
            {
                add("chatroom_show_notification");
                add("chatroom_mute_validity");
            }
        };

        ArrayList<Chatroom> result = chatroomDBHelper.selectChatroomTable(selectColumns,
                "chatroom_belong_id = ? AND chatroom_id = ?",
                null, null, "1", new String[] {application.getUsername(), chatroomID} );

        if (!result.isEmpty()) {
            chatroom = result.get(0);
        }

        return chatroom;
    }

    /**
     * Returns the tag row for tagID, or a new Tag when none matches. Only the show-notification
     * and mute-validity columns are loaded.
     */
    private Tag queryTagTable() {
        Tag tag = new Tag();

        ArrayList<String> selectColumns = new ArrayList<String>() {
            {
                add("tag_show_notification");
                add("tag_mute_validity");
            }
        };

        ArrayList<Tag> result = tagDBHelper.selectTag(selectColumns, "tag_id = ?",
                null, null, "1", new String[] {tagID});

        if (!result.isEmpty()) {
            tag = result.get(0);
        }

        return tag;
    }

    /**
     * Sets the large icon, small icon, category and flags, then posts. The large icon comes from
     * the first source that applies: the sent image bytes, then a letter tile for livechat or
     * business chats, then the wallet picture for the crypto wallet chatroom, then a default
     * picture by chat type.
     */
    private void setCommonNotificationComponent(Context context, NotificationCompat.Builder builder) {

        Bitmap bitmap;
        if (image != null) {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        } else if (chatroomType.equals("livechat") || chatroomType.equals("business")) {
            // Keeps only the part after the first '@' for the letter tile and writes it back to
            // the name field. For example, "Shop@Sales" becomes "Sales", while a name without '@'
            // stays as it is.
            String[] str = name.split("@");

            if (str.length > 1) {
                name = str[1];
            }

            bitmap = getDefaultBitmap(context, name, defaultColor);
        } else if (chatroomID.equals(BuildConfig.crypto_wallet_chatroom_jid)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallet_big);
        } else if (chatroomType.equals("private")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_pic_default_large);
        } else if (chatroomType.equals("group")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.group_default_pic);
        } else if (chatroomType.equals("marketplace")) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_pic_default_large);
        } else {
            bitmap = null;
        }

        // Marks the notification as a message so the system can treat it as a chat notification.
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setLargeIcon(General.getRoundedCornerBitmap(bitmap));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.xun_notification_icon_v201808);
            builder.setColor(context.getResources().getColor(R.color.xun_notification_icon_v201808));
        } else {
            builder.setSmallIcon(R.drawable.xun_notification_icon);
        }

        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Posting under messageID means a later notification for the same message id replaces this
        // one.
        notificationManagerCompat.notify(messageID, builder.build());
    }

    /**
     * Inserts one space at character offset 14. For example, "ABCDEFGHIJKLMNOP" becomes
     * "ABCDEFGHIJKLMN OP". StringBuilder.insert throws StringIndexOutOfBoundsException when the
     * caption is shorter than 14 characters.
     */
    private String addSpacingInVoiceMessage(String rawCaption) {

        StringBuilder stringBuilder = new StringBuilder(rawCaption);
        stringBuilder.insert(14, " ");

        String caption = stringBuilder.toString();

        return caption;
    }

    /**
     * A business counts as followed only when its row has the followed flag set and a non-empty
     * user uuid. No matching row gives false.
     */
    private boolean checkBusinessIsFollowed(String uuid) {

        ArrayList<String> selectColumns = new ArrayList<String>() {
            {
                add("business_user_uuid");
                add("business_followed");
            }
        };

        boolean followed = false;

        ArrayList<Business> result = businessDBHelper.selectBusinessTableQuery(selectColumns,
                "business_uuid = ?",
                null, null, "1", new String[] {uuid});

        if (!result.isEmpty()) {
            followed = (result.get(0).isFollowed() && !result.get(0).getUserUuid().isEmpty());
        }

        return followed;
    }

    /**
     * Returns the title up to the first '@', or the whole title when it has none; "Shop@Sales"
     * gives "Shop".
     */
    private String splitNotificationTitleForBusinessName(String title) {
        String[] str = title.split("@");
        return str[0];
    }

    /**
     * Builds and posts a local notice on the current message channel. Without "xun_username" it is
     * an enquiry counter; with it, a referral or downline message. The tap stack comes from
     * createdIntent.
     */
    private void localNotification(Context context, Intent intent) {
        Log.i("ReferralNotification2", "localNotification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, application.getCurrentMessageChannelId());

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setSound(Uri.parse(application.getNotificationSound()));
            builder.setVibrate(new long[]{500L, 1000L});
            builder.setLights(Color.GREEN, 500, 2000);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        // The title is "businessName@tagName" and the text carries the counter, so counter 3 gives
        // "New enquiries: # 3". A missing counter shows 0, and a missing string extra appears as
        // "null" through string concatenation.
        if (TextUtils.isEmpty(intent.getStringExtra("xun_username"))){
            builder.setContentTitle(intent.getStringExtra("businessName") + "@" + intent.getStringExtra("tagName"));
            builder.setContentText("New enquiries: # " + intent.getIntExtra("counter", 0));
        }else {

            String titleRef;
            String text;
            // Only the xun_type "referral" gives the referee wording. Any other value, or none,
            // gives the master dealer downline wording, matching the choice in createdIntent.
            if (!TextUtils.isEmpty(intent.getStringExtra("xun_type")) && intent.getStringExtra("xun_type").equals("referral")) {
                titleRef = "Congratulation";
                text = intent.getStringExtra("xun_nickname") + " has become your referee";
            }else {
                titleRef = "Master Dealer Downline Added";
                text = intent.getStringExtra("xun_nickname") + " has become your downline";
            }
            builder.setContentTitle(titleRef);
            builder.setContentText(text);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.xun_notification_icon_v201808);
            builder.setColor(context.getResources().getColor(R.color.xun_notification_icon_v201808));
        }else{
            builder.setSmallIcon(R.drawable.xun_notification_icon);
        }
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setContentIntent(createdIntent(context, intent));
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The id comes from Random rather than messageID, because these notices carry no message
        // id.
        notificationManagerCompat.notify(new Random().nextInt()*10000, builder.build());
    }

    /**
     * Builds the tap stack for local notices. Each root intent uses NEW_TASK with CLEAR_TASK, so
     * opening it replaces the app's existing task. The branches mirror localNotification: referral
     * screens when "xun_username" is present, and the live chat listings or main screen otherwise.
     */
    private PendingIntent createdIntent(Context context, Intent intent) {
        Log.i("ReferralNotification2", "createdIntent");
        Intent[] intents = null;
        from = "notification";
        if (!TextUtils.isEmpty(intent.getStringExtra("xun_username"))) {
            Log.i("ReferralNotification2", "from-->" + intent.getStringExtra("xun_username"));

            Intent nav2Activity = new Intent(context, Navigation2Activity.class);
            nav2Activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // This local variable shadows the from field, so the referral screens receive
            // "referral" or "masterdealer" rather than "notification".
            String from = "";
            if ("referral".equals(intent.getStringExtra("xun_type"))) {
                from = "referral";
            } else {
                from = "masterdealer";
            }
            Intent i = new Intent(context, ReferralSummaryActivity.class);
            i.putExtra("from", from);
            Intent i2 = new Intent(context, SettingReferralActivity.class);
            i2.putExtra("from", from);

            // Back from SettingReferralActivity returns to ReferralSummaryActivity and then to the
            // main screen.
            intents = new Intent[]{nav2Activity, i, i2};
        }
        else{
            // Same wallet rule as the live chat message path: without a wallet, only the main
            // screen opens, flagged with mainAccNoWallet "no".
            if(!checkMainAccGotWallet()){
                mainAccNoWallet = "no";
                Intent nav2Activity = new Intent(context, Navigation2Activity.class);
                nav2Activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                nav2Activity.putExtra("from",from);
                nav2Activity.putExtra("mainAccNoWallet",mainAccNoWallet);
                intents = new Intent[]{nav2Activity};
            }else {
                Log.d(tag, "createdIntent: LiveChatListingActivity2 called");
                // On this path chatroomID was not read from this intent, so the lookup uses the
                // field's current value, "" unless an earlier broadcast on the same instance set
                // it.
                String recordType = getRecordType(chatroomID);
                // Fills the business and employee fields that the listing2 extras below copy, so
                // it must run before them.
                setBusinessAccountDetails(intent.getStringExtra("businessID"));

                Intent nav2Activity = new Intent(context, Navigation2Activity.class);
                nav2Activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                Intent listing2 = new Intent(context, LiveChatListingActivity2.class);
                listing2.putExtra("businessID", intent.getStringExtra("businessID"));
                listing2.putExtra("recordType", recordType);
                listing2.putExtra("businessName", businessName);
                listing2.putExtra("employeeName", employeeName);
                listing2.putExtra("employeeImage", emoloyeeImage);
                listing2.putExtra("employeeJID", employeeJID);
                listing2.putExtra("staffID", staffID);
                listing2.putExtra("from",from);

                Intent staffList = new Intent(context, LiveChatUserListingActivity.class);
                setBusinessAccountDetails(intent.getStringExtra("businessID"));
                staffList.putExtra("tagName", intent.getStringExtra("tagName"));
                staffList.putExtra("businessID", intent.getStringExtra("businessID"));

                // Local enquiry notices stop at the live chat user listing and never open a chat
                // directly.
                intents = new Intent[]{nav2Activity, listing2, staffList};
            }
        }
        // The random request code keeps this PendingIntent from matching the ones made for chat
        // messages, which use messageID.
        return PendingIntent.getActivities(context, new Random().nextInt()*10000, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the record_type of the first live chat user row for the chatroom, or "" when there
     * is none. Callers treat only "BC" specially.
     */
    private String getRecordType(String chatroomJid) {

        LiveChatUserDBHelper liveChatUserDBHelper = new LiveChatUserDBHelper(application.getApplicationContext());
        ArrayList<String> selectColumns = new ArrayList<String>();
        selectColumns.add("record_type");

        ArrayList<LiveChatUser> result = liveChatUserDBHelper.selectLiveChatUserTableQuery(selectColumns,
                "chatroom_jid = ?",
                null,
                null, null, new String[] { chatroomJid });

        if (result.size() > 0) {
            return result.get(0).getRecordType();
        } else {
            return "";
        }
    }
}
