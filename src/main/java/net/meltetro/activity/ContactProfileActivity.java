/*
 * Shows and edits the profile of a one-to-one chat contact. onCreate reads the contact's public
 * key, chatroom settings, name and stored photo from local tables, then wires the mute switch,
 * sound row, block row, clear-chat row and the list of groups shared with the contact. Mute,
 * ringtone, block and clear-chat actions write to the chatroom tables. Mute and block changes are
 * also posted to the server through callWebservice, whose listeners settle the block state and
 * hide the loading overlay. onResume refreshes the avatar from the XMPP vCard on a worker thread,
 * and onBackPressed reports whether the chat was cleared.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Chat;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Group;
import net.meltetro.util.ContactProfleAdapter;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class ContactProfileActivity extends AppCompatActivity {

    private String tag = this.getClass().getSimpleName();

    /**
     * Request code for the system ringtone picker started by displaySoundPicker; onActivityResult
     * matches on it to store the chosen sound.
     */
    public static final int SOUND_PICKER = 4;
    /**
     * Request code for Chat2Activity opened from the shared-groups list; onActivityResult only
     * logs when that screen returns RESULT_CANCELED.
     */
    public static final int CHAT_INBOX_REQUEST_CODE = 5;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    public ExceptionReporter reporter;

    public Toolbar contactProfileToolbar;
    public TextView userInitial;
    public ImageView userPhoto;
    public EmojiTextView userName;
    public TextView phoneNumberTextView;
    public SwitchCompat alertSwitch;
    private TextView soundsNotificationSelected;
    public TextView dateDisplayer;
    public TextView blockUserLabel;
    public ImageView blockContactIcon;
    public TextView listCount;
    public LinearLayout title;

    /**
     * Full JID from the launching intent's chatroomId extra. Some queries use it whole, and others
     * remove "@" plus BuildConfig.host to get the bare number that contactlist,
     * chatroompreference, blockeduser and the server payloads use.
     */
    public String chatroomId = "";
    /**
     * Mute deadline in epoch milliseconds from chatroom_mute_validity. The chat counts as muted
     * only while the current time is below it, so 0 means not muted.
     */
    public long muteTime = 0;
    /**
     * Either a ringtone URI string or the literal Silent. Before onCreate resolves it, it may also
     * be empty or default, both of which stand for the app-wide sound.
     */
    public String ringtone = "";
    public String defaultColor = "";
    /**
     * Mirrors chatroom_block. It is flipped before the block or unblock request is sent, so that
     * broadcastBlockStatus can report the new state at once.
     */
    public boolean blocked = false;
    /**
     * 1 or 0, loaded from chatroom_show_notification and set again from the mute dialog's
     * checkbox.
     */
    public int showNotification = 1;
    public String chatroomType = "";

    public String name = "";
    public String phoneNumber = "";
    /**
     * Avatar bytes, read from the stored file in onCreate and refreshed from the vCard in
     * onResume. A null value means no photo, and tapping the photo then shows a toast instead of
     * opening the detail screen.
     */
    public byte[] image = null;
    public boolean notification = true;

    public LinearLayout muteNotification;
    public LinearLayout muteNotification2;
    public TextView alertLabel;
    private XunApplication application;

    public LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
    private BroadcastReceiver broadcastReceiver;
    private Dialog loadingDialog;
    private TextView loadingText;
    /**
     * Guards the block row against repeat taps while an unblock request is in flight; every
     * callWebservice listener clears it.
     */
    public boolean isProcessing = false;
    /**
     * Set once the chat is cleared, and returned to the caller by onBackPressed under the Delete
     * Chat extra.
     */
    public boolean deleteChat = false;
    public LinearLayout groupInCommonRow;
    /**
     * Backing list shared with the adapter. getUserGroupList copies commonGroups into it, and the
     * list's click handler indexes it by position.
     */
    public ArrayList<net.meltetro.model.Group> groupList = new ArrayList<>();
    public ArrayList<net.meltetro.model.Group> commonGroups = new ArrayList<>();
    public ListView groupInCommon;
    public ContactProfleAdapter adapter;
    /**
     * Stored public key for this JID. A non-empty value makes clearing the chat insert the
     * end-to-end encryption notice message.
     */
    private String publicKey = "";

    /**
     * Keys for displayDialog's switch; its case labels compare against these exact strings.
     */
    public static final String MUTE_NOTIFICATION = "Mute Notification";
    public static final String NO_CONNECTION = "No Connection";
    public static final String BLOCK_USER = "Block User";
    public static final String CLEAR_CHAT = "Clear Chat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The application records this as the current activity before setup, because the mute
        // dialog later inflates its layout from application.getCurrentActivity().
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);

        // Full-screen, non-cancelable overlay reused by displayLoadingDialog and
        // dismissLoadingDialog; loadingText keeps a reference to its message line.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);

        LinearLayout loadingView = (LinearLayout) LayoutInflater.from(ContactProfileActivity.this).inflate(R.layout.dialog_loading, null, false);
        loadingText = loadingView.findViewById(R.id.loadingText);
        loadingDialog.setContentView(loadingView);

        // Required extra. The split on "@" further down dereferences it, so onCreate cannot get
        // past that point without it.
        chatroomId = getIntent().getStringExtra("chatroomId");
        // freeStyleSelect returns rows as lists of column values, so the key is the first column
        // of the first row. An absent row and a null column both leave publicKey empty.
        ArrayList key = DatabaseHelper.freeStyleSelect("SELECT public_key FROM encryptionkey WHERE jid = " + sqlLiteral(chatroomId));
        if (!key.isEmpty()) {
            if (((ArrayList) key.get(0)).get(0) != null) {
                publicKey = ((ArrayList) key.get(0)).get(0).toString();
            }else{
                publicKey = "";
            }
        }else{
            publicKey = "";
        }

        Log.i(tag, "Chatroom Id in ContactProfileActivity = " + chatroomId);

        contactProfileToolbar = findViewById(R.id.contactProfileToolbar);
        setSupportActionBar(contactProfileToolbar);
        getSupportActionBar().setTitle(R.string.contact_profile_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        contactProfileToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        reporter = ExceptionReporter.register(ContactProfileActivity.this, application.getUsername(), application.isSendCrashReportOnOff());

        // Columns are read by position, 0 to 5, in the order of the SELECT list, so changing that
        // list means changing every get index below. With no matching row the field defaults stay
        // in place: not muted, empty ringtone, not blocked and notifications shown.
        ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect("SELECT chatroom_mute_validity, chatroom_ringtone, chatroom_default_color, chatroom_type, chatroom_block, chatroom_show_notification FROM chatroom WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId));
        if (!result.isEmpty()) {
            if (result.get(0).get(0) != null) {
                // A stored 0 is kept as 0 explicitly. Any other value must parse as a long, or
                // Long.valueOf throws.
                if (!result.get(0).get(0).toString().equals("0"))
                    muteTime = Long.valueOf(result.get(0).get(0).toString());
                else
                    muteTime = 0;
            }
            if (result.get(0).get(1) != null) {
                ringtone = result.get(0).get(1).toString();
            }
            if (result.get(0).get(2) != null) {
                defaultColor = result.get(0).get(2).toString();
            }
            if (result.get(0).get(3) != null) {
                chatroomType = result.get(0).get(3).toString();
            }
            if (result.get(0).get(4) != null) {
                // Only the text 1 counts as blocked.
                blocked = result.get(0).get(4).toString().equals("1");
            }
            if (result.get(0).get(5) != null) {
                showNotification = Integer.valueOf(result.get(0).get(5).toString());
            }
        }

        // phone number
        String pn = chatroomId.split("@")[0];
        // The local part of the JID is parsed with the user's country code as the default region
        // and shown in international format. If libphonenumber rejects it, the raw digits are
        // shown instead.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            PhoneNumber phNumberProto = phoneUtil.parse(pn, application.getCountryCode().toUpperCase());
            phoneNumber = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            phoneNumber = pn;
        }

        // name
        result = DatabaseHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = " + sqlLiteral(pn));
        if (!result.isEmpty()) {
            if (result.get(0).get(0) != null) {
                name = result.get(0).get(0).toString();
            }
        } else {
            name = phoneNumber;
        }

        Log.i(tag, "name = " + name);
        Log.i(tag, "phone number = " + phoneNumber);
        Log.i(tag, "mute time = " + muteTime);
        Log.i(tag, "ringtone = " + ringtone);
        Log.i(tag, "default color = " + defaultColor);
        Log.i(tag, "chatroom type = " + chatroomType);
        Log.i(tag, "block = " + blocked);
        Log.i(tag, "show notification = " + showNotification);

        userInitial = findViewById(R.id.userInitial);
        userPhoto = findViewById(R.id.userPhoto);
        userName = findViewById(R.id.userName);
        phoneNumberTextView = findViewById(R.id.phoneNumber);
        alertSwitch = findViewById(R.id.alertSwitch);
        LinearLayout soundsNotificationRow = findViewById(R.id.soundsNotificationRow);
        soundsNotificationSelected = findViewById(R.id.soundsNotificationSelected);
        LinearLayout clearChatRow = findViewById(R.id.clearContactChatRow);
        LinearLayout blockUserRow = findViewById(R.id.blockUserRow);
        blockUserLabel = findViewById(R.id.blockUserLabel);
        blockContactIcon = findViewById(R.id.blockContactIcon);
        dateDisplayer = findViewById(R.id.dateDisplayer);
        groupInCommon = findViewById(R.id.groupInCommon);
        groupInCommonRow = findViewById(R.id.groupInCommonRow);
        listCount = findViewById(R.id.listCount);
        title = findViewById(R.id.title);

        muteNotification = findViewById(R.id.muteNotification);
        alertLabel = findViewById(R.id.alertLabel);
        muteNotification2 = findViewById(R.id.muteNotification2);

        userName.setText(name);
        phoneNumberTextView.setText(phoneNumber);

        // Profile photo
        result = DatabaseHelper.freeStyleSelect("SELECT image FROM contactlist WHERE phone_number = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, "")));
        if (!result.isEmpty()) {

            if (result.get(0).get(0) != null) {

                if (!result.get(0).get(0).toString().equals("")) {
                    image = General.readImageFile(result.get(0).get(0).toString());
                }
            }
        }

        // onCreate already runs on the main thread, so this runnable runs immediately. Any Picasso
        // request still pending for userPhoto is cancelled before the picture or initial is set.
        ContactProfileActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getApplicationContext()).cancelRequest(userPhoto);

                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(),
                        userInitial, userPhoto, image, name, defaultColor, null);
            }
        });

        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The full image bytes travel to PhotoDetailActivity as an intent extra.
                if (image != null) {

                    Intent intent = new Intent(ContactProfileActivity.this, PhotoDetailActivity.class);
                    intent.putExtra("PARENT_ACTIVITY", "ContactProfileActivity");
                    intent.putExtra("image", image);
                    startActivity(intent);
                }

                else
                {
                    Toast.makeText(ContactProfileActivity.this, R.string.contact_profile_toast_no_profile_photo, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // fontScale is the user's text-size multiplier. From 1.15 to 1.29 the mute rows become
        // 60dp tall, their labels 30dp and the sound row 65dp. From 1.3 up the labels become 25dp
        // and the sound row 63dp. The padding values are raw pixels, not dp.
        float fontSize = getResources().getConfiguration().fontScale;
        if(fontSize >= 1.15f && fontSize <= 1.29f){

            muteNotification.setPadding(25,3,0,3);
            ViewGroup.LayoutParams layoutParams=muteNotification.getLayoutParams();
            // Example: at density 2.0, 60dp becomes 120px after truncation to int.
            int height=(int) convertDpToPx(this,60);
            layoutParams.height=height;
            muteNotification.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParams2=muteNotification2.getLayoutParams();
            int height2=(int) convertDpToPx(this,60);
            layoutParams2.height=height2;
            muteNotification2.setLayoutParams(layoutParams2);

            int height3=(int) convertDpToPx(this,30);
            alertLabel.setHeight(height3);

            int height4=(int) convertDpToPx(this,30);
            dateDisplayer.setHeight(height4);

            ViewGroup.LayoutParams layoutParams3=soundsNotificationRow.getLayoutParams();
            int height5=(int) convertDpToPx(this,65);
            layoutParams3.height=height5;
            soundsNotificationRow.setPadding(25,3,0,3);
            soundsNotificationRow.setLayoutParams(layoutParams3);
            Log.i(tag, "chatroomCheck=>" + 4);

        }

        if(fontSize >= 1.3f){

            muteNotification.setPadding(25,3,0,3);
            ViewGroup.LayoutParams layoutParams=muteNotification.getLayoutParams();
            int height=(int) convertDpToPx(this,60);
            layoutParams.height=height;
            muteNotification.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParams2=muteNotification2.getLayoutParams();
            int height2=(int) convertDpToPx(this,60);
            layoutParams2.height=height2;
            muteNotification2.setLayoutParams(layoutParams2);

            int height3=(int) convertDpToPx(this,25);
            alertLabel.setHeight(height3);

            int height4=(int) convertDpToPx(this,25);
            dateDisplayer.setHeight(height4);

            ViewGroup.LayoutParams layoutParams3=soundsNotificationRow.getLayoutParams();
            int height5=(int) convertDpToPx(this,63);
            layoutParams3.height=height5;
            soundsNotificationRow.setPadding(25,3,0,3);
            soundsNotificationRow.setLayoutParams(layoutParams3);
            Log.i(tag, "chatroomCheck=>" + 5);
        }

        // The switch's listener is attached further down, so this setChecked fires no callback and
        // opening the screen shows no dialog and makes no web call. Example: a muteTime of 0 is
        // always in the past, so the switch starts off.
        if (System.currentTimeMillis() >= muteTime) {
            notification = true;
            dateDisplayer.setVisibility(View.GONE);
            alertSwitch.setChecked(false);

        } else {
            alertSwitch.setChecked(true);
            // The localized until label receives the formatted deadline as its format argument.
            String date = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
            dateDisplayer.setVisibility(View.VISIBLE);
            dateDisplayer.setText(getString(R.string.contact_profile_label_date_until, date));
        }

        // set ringtone as my default ringtone first
        if(ringtone.equals("")){
            if(!application.getNotificationSound().equals(""))
                ringtone = application.getNotificationSound();
            else
                ringtone = application.getDefaultNotificationSound();
        }
        else{
            if(ringtone.toLowerCase().equals("default"))
                ringtone = application.getDefaultNotificationSound();
        }

        // Silent is shown as the word itself. Any other value is looked up by URI, and one that
        // does not resolve falls back to the default sound, which also replaces the field so the
        // picker later starts from it.
        if(ringtone.toLowerCase().equals("silent")){
            soundsNotificationSelected.setText(ringtone);
        }
        else{
            Ringtone notificationTune = RingtoneManager.getRingtone(this, Uri.parse(ringtone));

            if(notificationTune == null) {
                notificationTune = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                ringtone = application.getDefaultNotificationSound();
            }

            soundsNotificationSelected.setText(notificationTune.getTitle(this));
        }

        // Checking the switch only opens the mute-duration dialog; nothing is written until that
        // dialog's OK. Unchecking writes 0 to the chatroom row, stamps the preference row with the
        // current time and notifications on, and posts the current time as mute_validity to the
        // server.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    displayDialog(ContactProfileActivity.MUTE_NOTIFICATION);
                } else {

                    notification = true;
                    long currentMillis = System.currentTimeMillis();
                    // Server timestamp format produced through DateTimeFormatting. The local
                    // tables store raw milliseconds instead.
                    String date = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentMillis);
                    String query = "UPDATE chatroom SET chatroom_mute_validity = 0 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                    DatabaseHelper.freeStyleQuery(query);

                    // Preference rows are keyed by the bare number with an empty tag. One is
                    // inserted when none exists and updated otherwise, so this path creates at
                    // most one such row.
                    ArrayList<ArrayList> cpList = DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, "")) + " AND tag = ''");

                    if(cpList.isEmpty()){
                        /** 1. add chatroom preference **/
                        ChatroomPreference cp = new ChatroomPreference();
                        cp.setChat_room_id(chatroomId.replace("@" + BuildConfig.host, ""));
                        cp.setShow_notification(1);
                        cp.setMute_validity(currentMillis);

                        DatabaseHelper.addChatroomPreference(cp);
                    }
                    else{
                        /** 1. edit chatroom preference **/
                        query = "UPDATE chatroompreference SET mute_validity = '" + currentMillis + "', show_notification = '1' WHERE chat_room_id = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, "")) + " AND tag = ''";
                        DatabaseHelper.freeStyleQuery(query);
                    }

                    dateDisplayer.setVisibility(View.GONE);

                    JsonObject info = new JsonObject();
                    info.addProperty("mobile", application.getUsername());
                    info.addProperty("chat_room_id", chatroomId.replace("@" + BuildConfig.host, ""));
                    info.addProperty("mute_validity", date);
                    info.addProperty("show_notification", 1);

                    Gson gson = new Gson();
                    String jsonStg = gson.toJson(info);

                    // Neither block URL matches this path in callWebservice's completion listener,
                    // so that listener only logs and hides the overlay.
                    callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, jsonStg, null);
                }
            }
        });

        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoundPicker();
            }
        });

        // Blocking applies only to contacts; group chatrooms hide the row.
        if (chatroomType.equals("group")) {
            blockUserRow.setVisibility(View.GONE);
        } else {
            blockUserRow.setVisibility(View.VISIBLE);
            blockContactIcon.setVisibility(View.VISIBLE);

            // The label, its colour and the icon follow blocked. callWebservice's listeners apply
            // the same three settings after a response.
            if (blocked){
                blockUserLabel.setText(R.string.contact_profile_label_unblock);
                blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                blockContactIcon.setImageResource(R.drawable.block_grey);
            }
            else{
                blockUserLabel.setText(R.string.contact_profile_label_block);
                blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                blockContactIcon.setImageResource(R.drawable.block);
            }
        }

        // The adapter shares groupList, so getUserGroupList fills that list in place and then
        // calls notifyDataSetChanged.
        adapter = new ContactProfleAdapter(groupList, getBaseContext());
        groupInCommon.setAdapter(adapter);
        getUserGroupList();

        groupInCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped shared group's chat, naming this screen as the parent.
                toChatActivity("ContactProfileActivity",groupList.get(position).getGroupJid(),"group",null);
            }
        });

        clearChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialog(ContactProfileActivity.CLEAR_CHAT);
            }
        });

        blockUserRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps while an unblock request is pending.
                if (isProcessing)
                    return;

                if (!networkConnection.checkConnection()) {

                    displayDialog(ContactProfileActivity.NO_CONNECTION);

                } else {

                    // Blocking asks for confirmation first; unblocking proceeds at once.
                    if (!blocked) {
                        displayDialog(ContactProfileActivity.BLOCK_USER);

                    } else {

                        // Unblocking flips the flag and broadcasts it before the server answers.
                        // The label and tables change only in the response listeners, and
                        // revertUnblock restores the flag if the request fails.
                        displayLoadingDialog(null);
                        isProcessing = true;

                        blocked = false;

                        broadcastBlockStatus();

                        JsonObject info = new JsonObject();
                        info.addProperty("mobile", application.getUsername());
                        info.addProperty("block_mobile", chatroomId.replace("@" + BuildConfig.host, ""));

                        Gson gson = new Gson();
                        String jsonStg = gson.toJson(info);

                        callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, jsonStg, null);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // The caller reads the Delete Chat extra to learn whether the chat was cleared. The
        // toolbar's back arrow also ends up here, so both exits return the same result.
        Intent intent = new Intent();
        intent.putExtra("Delete Chat", deleteChat);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Opens the system notification-sound picker with default and silent entries and the current
     * choice preselected. The result returns through onActivityResult under SOUND_PICKER.
     */
    private void displaySoundPicker() {

        Log.i(tag,"displaySoundPicker()");
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

        Uri defaultNotificationURI = Settings.System.DEFAULT_NOTIFICATION_URI;

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultNotificationURI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Only the exact text Silent maps to no existing URI, which makes the picker preselect its
        // silent entry. A URI that no longer resolves preselects the system default instead.
        if (ringtone.equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

        } else {
            if (RingtoneManager.getRingtone(this, Uri.parse(ringtone)) != null) {
                Log.i(tag, ringtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));

            } else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }

        startActivityForResult(intent, SOUND_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        try {

            if (requestCode == SOUND_PICKER) {

                if (resultCode == RESULT_OK) {

                    Log.i(tag, "Picked ringtone = android.intent.extra.ringtone.PICKED_URI");
                    // A null picked URI is the picker's silent choice.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String title;

                    if (uri != null) {

                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(this));
                        title = ringtone.getTitle(this);

                        // Picking the app's default notification URI is stored as empty, meaning
                        // follow the app-wide sound. The title shown then comes from the user's
                        // app sound, or from the default when that does not resolve.
                        if (uri.toString().equals(application.getDefaultNotificationSound())) {
                            this.ringtone = "";

                            Ringtone notificationRingtone = RingtoneManager.getRingtone(this, Uri.parse(application.getNotificationSound()));
                            if (notificationRingtone == null)
                                notificationRingtone = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                            title = notificationRingtone.getTitle(this);

                        } else {
                            Log.i(tag, "ringtone : " + (uri.toString().equals("") ? "Silent" : uri.toString()));
                            // An empty URI string is also treated as silent.
                            this.ringtone = uri.toString().equals("") ? "Silent" : uri.toString();
                        }

                    }else{
                        this.ringtone = "Silent";
                        title = "Silent";
                    }

                    // The database keeps the unresolved value: empty, Silent or a URI. The
                    // resolution below only changes the in-memory field, so the next picker opens
                    // on a playable sound while the row still says follow the app setting.
                    String query = "UPDATE chatroom SET chatroom_ringtone = " + sqlLiteral(this.ringtone) + " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                    DatabaseHelper.freeStyleQuery(query);

                    soundsNotificationSelected.setText(title);
                    if(this.ringtone.equals("")){
                        if(!application.getNotificationSound().equals(""))
                            this.ringtone = application.getNotificationSound();
                        else
                            this.ringtone = application.getDefaultNotificationSound();
                    }
                    else{
                        if(this.ringtone.toLowerCase().equals("default"))
                            this.ringtone = application.getDefaultNotificationSound();
                    }
                }

            } else if (requestCode == CHAT_INBOX_REQUEST_CODE) {

                if (resultCode == RESULT_CANCELED) {
                    Log.i(tag, "Chat Inbox Activity ended with error");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared overlay only when the activity is not finishing and the overlay is not
     * already visible, so repeated calls do not stack. A null message hides the text line and
     * blanks it.
     */
    public void displayLoadingDialog(String message) {

        try {

            if (!this.isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {

                Log.i(tag, "Display Loading...");
                if (message != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(message);

                } else {
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the overlay is not showing or the activity is finishing. Every
     * callWebservice listener ends by calling it.
     */
    public void dismissLoadingDialog() {

        try {
            // Close progress dialog
            if (!this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one AlertDialog for each type key and shows it at the end. An unknown key shows an
     * invalid-request message that the user can cancel.
     */
    public void displayDialog(String type) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        switch (type) {
            case NO_CONNECTION:
                dialog.setTitle(R.string.all_dialog_title_no_internet_connection);
                dialog.setMessage(R.string.all_dialog_message_network_connection_error);
                dialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                break;

            case BLOCK_USER:
                dialog.setMessage(getString(R.string.all_dialog_msg_block_user_confirmation, name));
                dialog.setPositiveButton(R.string.all_dialog_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming a block flips the flag and broadcasts it here. The tables and
                        // label change when the server answers, either with success or with error
                        // code -100.
                        displayLoadingDialog(null);

                        blocked = true;

                        broadcastBlockStatus();

                        JsonObject info = new JsonObject();
                        info.addProperty("mobile", application.getUsername());
                        info.addProperty("block_mobile", chatroomId.replace("@" + BuildConfig.host, ""));

                        Gson gson = new Gson();
                        String jsonStg = gson.toJson(info);

                        callWebservice("/xun/user/block", CurlWebService.RequestMethod.POST, jsonStg, null);
                    }
                });
                dialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                break;

            case CLEAR_CHAT:

                // Cannot be dismissed by tapping outside; only Cancel or Clear close it.
                dialog.setMessage(R.string.all_dialog_msg_clear_chat_msg_confirmation);
                dialog.setCancelable(false);
                dialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface loadingDialog, int which) {
                        loadingDialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.all_dialog_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface loadingDialog, int which) {

                        loadingDialog.dismiss();

                        deleteChat = true;

                        // Resets every summary column of this chatroom row to empty or zero for
                        // the current user, then deletes all of its messages.
                        String query = "UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0', chatroom_read_status = 1, chatroom_last_msg_deleted = 0, chatroom_is_sent = 0, chatroom_is_delivered = 0, chatroom_is_pending = 0, chatroom_last_msg_content_type = '', chatroom_last_msg_deleted = 0 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                        DatabaseHelper.freeStyleQuery(query);

                        query = "DELETE FROM chat WHERE msg_chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND msg_chatroom_id = " + sqlLiteral(chatroomId);
                        DatabaseHelper.freeStyleQuery(query);

                        // With a stored public key, a locally created notice message is inserted
                        // right after the deletion, marked sent, delivered and read and carrying
                        // the content type shown.
                        if(publicKey!=null) {
                                if (!publicKey.equals("")) {
                                    Chat chat = new Chat();
                                    long currentDate = System.currentTimeMillis();
                                    chat.setChatroomID(chatroomId);
                                    chat.setChatroomType(chatroomType);
                                    chat.setSenderID(application.getUsername());
                                    chat.setContentType(" e2ee success");
                                    chat.setChatroomBelongID(application.getUsername());
                                    chat.setUnread(false);
                                    chat.setSent(true);
                                    chat.setDelivered(true);
                                    chat.setTimestamp(currentDate);
                                    chat.setContent("Messages to this chat are now secured with end-to-end encryption");
                                    DatabaseHelper.addChat(chat);
                                }
                            }

                        // Announced locally under the action clearChats, with the chatroom id as
                        // an extra.
                        Intent intent = new Intent();
                        intent.setAction("clearChats");
                        intent.putExtra("chatroomId", chatroomId);
                        localBroadcastManager.sendBroadcast(intent);

                    }
                });
                break;

            case MUTE_NOTIFICATION:
                dialog.setTitle(R.string.all_dialog_title_mute_notification_for);
                dialog.setCancelable(false);

                // Inflated from the application's current activity, which onCreate set to this
                // one.
                LayoutInflater inflater = LayoutInflater.from(application.getCurrentActivity());
                View muteMenu = inflater.inflate(R.layout.mute_notification_menu, null);
                dialog.setView(muteMenu);

                final RadioGroup muteMenuOption = muteMenu.findViewById(R.id.radioGroup1);
                AppCompatRadioButton my8Hours = muteMenu.findViewById(R.id.radio0);
                // Eight hours is preselected.
                my8Hours.setChecked(true);
                final AppCompatCheckBox showCheckBox = muteMenu.findViewById(R.id.checkbox);

                dialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        JsonObject info = new JsonObject();
                        info.addProperty("mobile", application.getUsername());
                        info.addProperty("chat_room_id", chatroomId.replace("@" + BuildConfig.host, ""));

                        long currentMillis = System.currentTimeMillis();
                        // Durations in milliseconds. Eight hours is 28,800,000 and seven days is
                        // 604,800,000, both within int. One year is 31,536,000,000, beyond int's
                        // 2,147,483,647, hence the 365L long literal.
                        final int HOURS8 = 8 * 60 * 60 * 1000;
                        final int DAYS7 = 7 * 24 * 60 * 60 * 1000;
                        final long YEAR1 = 365L * 24 * 60 * 60 * 1000;

                        // With no radio button checked, currentMillis becomes 0, which means not
                        // muted, and no mute_validity property is sent.
                        switch (muteMenuOption.getCheckedRadioButtonId()) {
                            case R.id.radio0:
                                currentMillis += HOURS8;
                                info.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentMillis));
                                break;
                            case R.id.radio1:
                                currentMillis += DAYS7;
                                info.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentMillis));
                                break;
                            case R.id.radio2:
                                currentMillis += YEAR1;
                                info.addProperty("mute_validity", DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentMillis));
                                break;
                            default:
                                currentMillis = 0;
                                break;
                        }

                        if (showCheckBox.isChecked()) {
                            showNotification = 1;
                            info.addProperty("show_notification", showNotification);
                        } else {
                            showNotification = 0;
                            info.addProperty("show_notification", showNotification);
                        }

                        // Example: OK pressed at 1,000,000,000,000 ms with eight hours chosen
                        // gives muteTime 1,000,028,800,000, which is then shown as an Until date.
                        muteTime = currentMillis;

                        if (muteTime == 0) {
                            dateDisplayer.setVisibility(View.GONE);
                        } else {
                            dateDisplayer.setVisibility(View.VISIBLE);
                            dateDisplayer.setText("Until " + DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime));
                        }

                        // The chatroom row and the preference row get the same deadline and flag,
                        // and the server then receives the formatted deadline.
                        String query = "UPDATE chatroom SET chatroom_mute_validity = '" + currentMillis + "', chatroom_show_notification = '" + showNotification + "' WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                        DatabaseHelper.freeStyleQuery(query);

                        ArrayList<ArrayList> cpList = DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, "")) + " AND tag = ''");

                        if(cpList.isEmpty()){
                            /** 1. add chatroom preference **/
                            ChatroomPreference cp = new ChatroomPreference();
                            cp.setChat_room_id(chatroomId.replace("@" + BuildConfig.host, ""));
                            cp.setShow_notification(showNotification);
                            cp.setMute_validity(currentMillis);

                            DatabaseHelper.addChatroomPreference(cp);
                        }
                        else{
                            /** 1. edit chatroom preference **/
                            query = "UPDATE chatroompreference SET mute_validity = '" + currentMillis + "', show_notification = '" + showNotification + "' WHERE chat_room_id = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, "")) + " AND tag = ''";
                            DatabaseHelper.freeStyleQuery(query);
                        }

                        Gson gson = new Gson();
                        String jsonStg = gson.toJson(info);

                        callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, jsonStg, null);
                    }
                });
                // Unchecking the switch here runs its listener's unchecked branch, which writes
                // the unmuted state locally and posts it to the server.
                dialog.setNegativeButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        alertSwitch.setChecked(false);
                    }
                });
                break;
            default:
                dialog.setMessage(R.string.all_dialog_invalid_request);
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        }

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * Posts jsonStg to callurl on the thread pool and reacts by URL in the listeners.
     * /xun/user/unblock does not contain the substring /xun/user/block, so each contains check
     * matches only its own endpoint. The action bundle is not read.
     */
    public void callWebservice(final String callurl, final CurlWebService.RequestMethod method, final String jsonStg, final Bundle action) {

        Log.i(tag, "callWebservice() at ContactProfileActivity");
        CurlWebService cws = new CurlWebService(getApplicationContext());
        cws.setUrl(callurl);
        cws.setRequestMethod(method);
        cws.setJSONInput(jsonStg);

        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, callurl + " at ContactProfileActivity (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " at ContactProfileActivity (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " at ContactProfileActivity (Message) => " + curlResponse.getMessage());
                Log.i(tag, callurl + " at ContactProfileActivity (Data) => " + curlResponse.getData());

                curlResponse.getData();

                // On a successful block, the number is recorded in blockeduser, chatroom_block is
                // set to 1 and the row switches to its unblock look.
                if (callurl.contains("/xun/user/block")) {

                    blocked = true;

                    BlockedUser bu = new BlockedUser();
                    bu.setBlockedContactNumber(chatroomId.replace("@" + BuildConfig.host, ""));
                    bu.setBlockedTimestamp(System.currentTimeMillis());
                    DatabaseHelper.addBlockedUser(bu);

                    String query = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                    DatabaseHelper.freeStyleQuery(query);

                    blockUserLabel.setText(R.string.contact_profile_label_unblock);
                    blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                    blockContactIcon.setImageResource(R.drawable.block_grey);
                }

                // On a successful unblock, the blockeduser row is removed, chatroom_block is set
                // to 0 and the row switches back to its block look.
                if (callurl.contains("/xun/user/unblock")) {

                    blocked = false;

                    String query = "DELETE FROM blockeduser WHERE blocked_number = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, ""));
                    DatabaseHelper.freeStyleQuery(query);

                    query = "UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                    DatabaseHelper.freeStyleQuery(query);

                    blockUserLabel.setText(R.string.contact_profile_label_block);
                    blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                    blockContactIcon.setImageResource(R.drawable.block);
                }

                // Every listener ends by hiding the overlay and clearing isProcessing.
                dismissLoadingDialog();
                isProcessing = false;
            }
        });

        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {

                // A connection error on unblock restores the flag and broadcasts it again; the
                // tables and label had not changed yet.
                if (callurl.contains("/xun/user/unblock"))
                    revertUnblock();

                isProcessing = false;
                dismissLoadingDialog();
            }
        });

        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {

                Map data = curlResponse.getData();

                // Error code -100 on either endpoint is handled exactly like success.
                if (callurl.contains("/xun/user/block")) {
                    if (curlResponse.getErrorCode() != null) {
                        if (curlResponse.getErrorCode().equals("-100")) {

                            blocked = true;

                            BlockedUser bu = new BlockedUser();
                            bu.setBlockedContactNumber(chatroomId.replace("@" + BuildConfig.host, ""));
                            bu.setBlockedTimestamp(System.currentTimeMillis());
                            DatabaseHelper.addBlockedUser(bu);

                            String query = "UPDATE chatroom SET chatroom_block = 1 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                            DatabaseHelper.freeStyleQuery(query);

                            blockUserLabel.setText(R.string.contact_profile_label_unblock);
                            blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                            blockContactIcon.setImageResource(R.drawable.block_grey);
                        }
                    }
                }

                if (callurl.contains("/xun/user/unblock")) {
                    if (curlResponse.getErrorCode() != null) {
                        if (curlResponse.getErrorCode().equals("-100")) {

                            blocked = false;

                            String query = "DELETE FROM blockeduser WHERE blocked_number = " + sqlLiteral(chatroomId.replace("@" + BuildConfig.host, ""));
                            DatabaseHelper.freeStyleQuery(query);

                            query = "UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId);
                            DatabaseHelper.freeStyleQuery(query);

                            blockUserLabel.setText(R.string.contact_profile_label_block);
                            blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                            blockContactIcon.setImageResource(R.drawable.block);
                        }
                    }
                }

                // Any other error on unblock restores blocked and broadcasts it again.
                if (callurl.contains("/xun/user/unblock") && !"-100".equals(curlResponse.getErrorCode()))
                    revertUnblock();

                isProcessing = false;
                dismissLoadingDialog();
            }
        });

        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        // The vCard fetch is network work, so it runs on the thread pool and onResume returns at
        // once. The picture update is posted back to the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                VCard vCard = null;

                try {
                    // Any exception, such as one from an unusable XMPP connection or a JID that
                    // does not parse, leaves vCard null and sends control to the stored-path
                    // branch.
                    VCardManager vcm = VCardManager.getInstanceFor(MyXMPP.connection);

                    EntityBareJid user = JidCreate.entityBareFrom(chatroomId);

                    vCard = vcm.loadVCard(user);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (vCard != null) {

                    image = vCard.getAvatar();
                    byte[] img = image;

                    Log.i(tag,"name:"+img);

                    // The avatar is written to a file named from the JID's local part, and that
                    // path is stored both for the chatroom and for every group membership of this
                    // JID. A vCard without an avatar clears both paths.
                    if(img!=null) {
                        /* set file name for image */
                        String username = chatroomId;
                        String pngName =username+".png";
                        String[] parts = username.split("\\@");
                        String name = parts[0];


                        Log.i(tag,""+name);

                        DatabaseHelper.freeStyleQuery("UPDATE groupmember SET memberImage = " + sqlLiteral(General.writeImageFile(application.getApplicationContext(), name, image)) + " WHERE  memberJid = " + sqlLiteral(chatroomId));
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = " + sqlLiteral(General.writeImageFile(application.getApplicationContext(), name,image)) + " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId));
                    }
                    else
                    {
                        DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '' WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId));
                        DatabaseHelper.freeStyleQuery("UPDATE groupmember SET memberImage = '' WHERE  memberJid = " + sqlLiteral(chatroomId));
                    }

                } else {

                    // With no vCard, the chatroom's stored image path is read instead. If that
                    // path is empty too, image keeps whatever it already held.
                    ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomId));
                    if (!result.isEmpty()) {

                        if (result.get(0).get(0) != null) {

                            if (!result.get(0).get(0).toString().equals("")) {
                                image = General.readImageFile(result.get(0).get(0).toString());
                            }
                        }
                    }
                }

                ContactProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(getApplicationContext()).cancelRequest(userPhoto);

                        General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(),
                                userInitial, userPhoto, image, name, defaultColor, null);
                    }
                });

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        super.onResume();
    }

    /**
     * This runs on the main thread and issues one query per active group, then one per member.
     * Results are appended to commonGroups and groupList without clearing them first, so it must run once
     * per activity instance.
     */
    public void getUserGroupList() {

        // Collects the JIDs of active groups, skipping null columns.
        ArrayList<String> activeGroupJids = new ArrayList<>();
        ArrayList<ArrayList> activeGroups = DatabaseHelper.freeStyleSelect("SELECT groupJid FROM groupinfo WHERE groupActive = 1");
        if(!activeGroups.isEmpty()) {
            for (int i = 0; i < activeGroups.size(); i++) {
                if(activeGroups.get(i).get(0)!=null){
                    activeGroupJids.add(activeGroups.get(i).get(0).toString());
                }
            }
        }

        ArrayList<String> commonGroupJids = new ArrayList<>();
        // Runs one query per active group. Each matching membership row adds one entry, so
        // duplicate rows for the same member and group would list that group twice.
        for(int ax=0;ax<activeGroupJids.size();ax++){
            ArrayList<ArrayList> membershipRows = DatabaseHelper.freeStyleSelect("SELECT groupJid FROM groupmember WHERE memberJid = " + sqlLiteral(chatroomId) + " AND groupJid = " + sqlLiteral(activeGroupJids.get(ax)));
            if(!membershipRows.isEmpty()) {
                Log.i(tag, "AAA");
                for (int b = 0; b < membershipRows.size(); b++) {
                    if(membershipRows.get(b).get(0)!=null){
                        commonGroupJids.add(membershipRows.get(b).get(0).toString());
                    }
                }
            }
        }

        // The count label and header appear only when at least one group is shared.
        if(!commonGroupJids.isEmpty()) {
            Log.i(tag,"size=>"+commonGroupJids.size());
            String countNum = String.valueOf(commonGroupJids.size());
            groupInCommonRow.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            listCount.setText(countNum);
        }
        else{
            groupInCommonRow.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }

        for (int ab = 0; ab < commonGroupJids.size(); ab++) {
            // If several info rows match, the last row's name and image win. With no row, the
            // Group keeps no JID.
            ArrayList<ArrayList> groupRows = DatabaseHelper.freeStyleSelect("SELECT groupName, groupImage FROM groupinfo WHERE groupJid = " + sqlLiteral(commonGroupJids.get(ab)));
            net.meltetro.model.Group g = new net.meltetro.model.Group();
            if(!groupRows.isEmpty()) {
                for(int ac=0;ac<groupRows.size();ac++) {
                    if (groupRows.get(ac).get(0) != null) {
                        g.setGroupName(groupRows.get(ac).get(0).toString());
                    }
                    if(groupRows.get(ac).get(1)!=null){
                        g.setGroupImage(General.readImageFile(groupRows.get(ac).get(1).toString()));
                    }
                    g.setGroupJid(commonGroupJids.get(ab));
                }
            }
            // Builds the member summary. Saved contacts appear by name. Members with no saved name
            // appear as the number before @, unless the member is the current user, which sets
            // isIncludeYou. Example: members with saved name X, unsaved number 555 and the user
            // give "X, 555" followed by the and-you text.
            ArrayList<ArrayList> memberRows = DatabaseHelper.freeStyleSelect("SELECT memberJid  FROM groupmember WHERE groupJid = " + sqlLiteral(commonGroupJids.get(ab)));
            String memberList = "";
            Log.i(tag,"che=>"+memberRows.size());
            if(!memberRows.isEmpty()) {
                boolean isIncludeYou = false;
                for(int ad=0;ad<memberRows.size();ad++) {

                    if (memberRows.get(ad).get(0) != null) {

                        String[] splitString = memberRows.get(ad).get(0).toString().split("@");
                        ArrayList<ArrayList> contactRows = DatabaseHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = " + sqlLiteral(splitString[0]));

                        if (!contactRows.isEmpty() && contactRows.get(0).get(0) != null) {
                            if (memberList.equals("")) {
                                memberList += contactRows.get(0).get(0).toString();
                            } else {
                                memberList += ", " + contactRows.get(0).get(0).toString();
                            }

                        }else{
                            if(!memberRows.get(ad).get(0).equals(application.getUsername() + "@" + BuildConfig.host)) {
                                if (memberList.equals("")) {
                                    memberList += memberRows.get(ad).get(0).toString().split("@")[0];
                                } else {
                                    memberList += ", " + memberRows.get(ad).get(0).toString().split("@")[0];
                                }
                            }
                            else {
                                isIncludeYou = true;
                            }
                        }

                        Log.i(tag, "che=>22" + memberRows.get(ad).get(0).toString());
                    }
                }
                if (isIncludeYou) {

                    if (memberList.equals("")) {
                        memberList += getString(R.string.contact_profile_label_only_you);

                    } else {
                        memberList += getString(R.string.contact_profile_label_and_you);
                    }
                }
                g.setMemberLsits(memberList);
            }

            // Added even when no info row exists, so the adapter holds one entry for each JID
            // counted in listCount.
            commonGroups.add(g);
        }

        groupList.addAll(commonGroups);

        // Sizes the list before notifying the adapter, because the height is measured from views
        // built through the adapter, not from rows on screen.
        setListViewHeightBasedOnChildren(groupInCommon, "contactProfileAdapter");
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the contactProfileAdapter type does anything. Each item view is built and measured
     * unconstrained, and the item heights plus one divider between each pair become the list's
     * fixed height. Example: three 120px rows with 2px dividers give 364px.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, String type) {

        if (type.equals("contactProfileAdapter")) {

            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);

        }
    }
    /**
     * Opens Chat2Activity for the given JID and type, passing the optional bundle as the bundle
     * extra. With FLAG_ACTIVITY_CLEAR_TOP, if Chat2Activity is already in the task, the activities
     * above it are closed.
     */
    public void toChatActivity(String parent, String jid, String type, Bundle bundle) {

        Intent intent = new Intent(ContactProfileActivity.this, Chat2Activity.class);
        intent.putExtra("parent", parent);
        intent.putExtra("chatroomId", jid);
        Log.i(tag,"hhj=>"+jid+type);
        intent.putExtra("chatroomType", type);
        if (bundle != null)
            intent.putExtra("bundle", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHAT_INBOX_REQUEST_CODE);
    }

    /**
     * Multiplies by the display density; for example, 25dp at density 3.0 gives 75px. Callers
     * truncate the result to int.
     */
    public float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Used when an unblock request fails. Only the flag and the broadcast are undone, since the
     * label and tables change only on success.
     */
    private void revertUnblock() {
        blocked = true;
        broadcastBlockStatus();
    }

    /** Tells the open chat whether the contact is blocked now. */
    private void broadcastBlockStatus() {
        // Sent locally under the action chatroomBlockStatus with the chatroom id and the current
        // value of blocked, so callers set blocked before calling it.
        Intent intent = new Intent();
        intent.setAction("chatroomBlockStatus");
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("blockStatus", blocked);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every query value goes through here. String.valueOf turns any object into text, null
     * included, which becomes the word null. sqlEscapeString wraps the text in single quotes and
     * doubles any inner quote, so it's becomes 'it''s'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
