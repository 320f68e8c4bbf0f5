/*
 * Shows and edits the settings of one tag (a department thread) inside a business chatroom: its
 * name and colour header, an optional topic description, mute state, notification sound and a
 * clear-chat action. onCreate reads the tag row from the local tag table by business uuid and tag
 * id; when no row exists, the department name is taken from the tag id itself and the sound and
 * clear rows are hidden. Mute, unmute-on-cancel and clear are driven by local broadcasts, handled
 * by the receiver registered in onResume. Unmuting writes the tag and chatroompreference tables
 * and posts to the notification endpoint, whose callback copies the pending mute time into
 * muteTime. A background vCard lookup refreshes the chatroom table and header, and any change sets
 * the update flag that back navigation returns to the caller.
 */
package net.meltetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.LiveChatTopicDBHelper;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.LiveChatTopic;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.IHandleAPICallBack;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.WebService;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Implements IHandleAPICallBack so callWebserviceRetrofit can report the mute-update result,
 * failures and connection errors back to this screen.
 */
public class TagInfoActivity extends BaseActivity implements IHandleAPICallBack {

    private LinearLayout receiverChatroomInfo;
    private ImageButton back;
    public TextView tagInitial;
    public ImageView tagPhoto;
    public EmojiTextView tagName;
    public TextView tagAlertLabel;
    public SwitchCompat tagAlertSwicth;
    public TextView dateDisplayer;
    public LinearLayout tagNotificationRow;
    public LinearLayout tagMuteNotification;
    public TextView textView2;
    public LinearLayout tagSoundNotificationRow;
    public TextView tagSoundsLabel;
    private TextView tagSoundsNotificationSelected;
    public LinearLayout clearTagChatRow;
    public TextView clearTagChatLabel;
    /**
     * Log tag, taken from the runtime class name so subclasses would log under their own name.
     */
    private String tag = getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    public NetworkConnection networkConnection = NetworkConnection.getInstance();
    private LinearLayout descriptionRow;
    private TextView desc;
    private LinearLayout soundSettingRow;
    private LinearLayout clearChatRow;
    private LiveChatTopicDBHelper liveChatTopicDBHelper;

    /**
     * Avatar bytes, first taken from the launching bundle and later replaced by the vCard avatar
     * from the background lookup.
     */
    public byte [] image;

    /**
     * Kept as the string "true" or "false" and compared ignoring case; any broadcast, ringtone
     * pick, clear or unmute sets it to "true", so back navigation returns RESULT_OK.
     */
    String update = "false";

    public String uuid = "";
    public String departmentName = "";
    public boolean verified = false;
    public int status = 0;
    public Date createdDate = new Date();
    public boolean followed = false;
    public String chatroomID = "";
    public String tagID = "";
    public String userUuid = "";
    public String name = "";
    public String chatroomType = "";
    public String defaultColor ="";
    public boolean notification = true;
    public String ringtone = "";
    public boolean blocked = false;
    /**
     * Epoch milliseconds until which the tag is muted; any value at or before the current time,
     * including the default 0, counts as not muted.
     */
    public long muteTime = 0;
    /**
     * Mute end time received from the "update" broadcast (or 0 after an unmute); it only becomes
     * muteTime once the mute-update web call succeeds.
     */
    public long suggestedMuteTime = 0;
    /**
     * Copied into showNotification when the mute-update call succeeds.
     */
    public int showNotificationStatus = 1;
    public int showNotification = 1;
    public String description ="";
    /**
     * False when the tag has no row in the local tag table, in which case the sound and clear-chat
     * rows are hidden.
     */
    public boolean inTagTable = true;
    public String parentFragment = "";

    /**
     * Reset to false when a web call ends, whether through the callback or a connection error.
     */
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;

    private LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;

    /**
     * Registers one receiver for three actions: "update" sets a pending mute time, "update_cancel"
     * flips the switch back off, and "clear" runs clearTag. Registration happens only while
     * resumed, so broadcasts sent while paused are not seen here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("update");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        IntentFilter intentFilterCancel = new IntentFilter("update_cancel");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilterCancel);
        IntentFilter intentFilterClear = new IntentFilter("clear");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilterClear);
    }

    /**
     * A single unregister call drops the receiver for all three filters registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate()");

        /** Store current activity to application object */
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        liveChatTopicDBHelper = new LiveChatTopicDBHelper(this);

        // Every action sets update to "true" first, so even a cancelled dialog makes back
        // navigation report a change.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update = "true";
                if(intent.getAction().equalsIgnoreCase("update")) {
                    //set once selected mute, immediate display the toggle and end date time for mute
                    showNotification = intent.getExtras().getInt("shownotification");
                    suggestedMuteTime = intent.getExtras().getLong("mute");

                    //set the value display at date displayer
                    dateDisplayer.setVisibility(View.VISIBLE);
                    dateDisplayer.setText("Until " + DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", suggestedMuteTime));
                }else if(intent.getAction().equalsIgnoreCase("update_cancel")){
                    //cancel dialog and immediately switch button to false
                    tagAlertSwicth.setChecked(false);
                }else if(intent.getAction().equalsIgnoreCase("clear")){
                    //clear confirmed, clear the tag chat
                    clearTag(intent.getExtras().getBundle("bundle"));
                }
            }
        };

        // Crash reporting and the default uncaught-exception handler are set before any extras are
        // parsed, so failures in the parsing below are reported too.
        ExceptionReporter.register(this, "", application.isSendCrashReportOnOff());
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(TagInfoActivity.this));

        // Without extras, every field keeps its default, e.g. departmentName "" and muteTime 0, so
        // the screen shows an unnamed, unmuted tag.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras().getBundle("bundle");

            // The launching intent must carry a "bundle" extra whenever it has extras at all;
            // missing keys inside it fall back to "".
            this.parentFragment = bundle.getString("parentFragment", "");
            this.userUuid = bundle.getString("userUuid", "");
            this.uuid = bundle.getString("uuid", "");
            this.tagID = bundle.getString("tagID", "");
            this.chatroomID = tagID.split("\\#")[0];// the business's chatroom, the part of the tag id before the first #

            // sqlLiteral quotes both values, so a uuid or tag id containing a single quote still
            // forms a valid literal.
            String sql = "SELECT id, tag_name, tag_mute_validity, tag_ringtone, tag_show_notification, tag_default_color FROM tag WHERE " +
                    " business_uuid = " + sqlLiteral(uuid) + " AND tag_id = " + sqlLiteral(tagID);
            ArrayList data = DatabaseHelper.freeStyleSelect(sql);
            Log.i(tag, "id=>" + DatabaseHelper.freeStyleSelect(sql));

            if(!data.isEmpty()) {//available in DB by tag
                inTagTable = true;
                // Each rows entry is a list of column values in SELECT order: index 1 is tag_name,
                // 2 is the mute end time, 3 the ringtone, 4 the show-notification flag and 5 the
                // colour. Null columns keep the field defaults.
                if (((ArrayList) data.get(0)).get(1) != null) departmentName = ((ArrayList) data.get(0)).get(1).toString();
                if (((ArrayList) data.get(0)).get(2) != null) muteTime = Long.parseLong(((ArrayList) data.get(0)).get(2).toString());
                if (((ArrayList) data.get(0)).get(3) != null) ringtone = ((ArrayList) data.get(0)).get(3).toString();
                if (((ArrayList) data.get(0)).get(4) != null) showNotification = Integer.parseInt(((ArrayList) data.get(0)).get(4).toString());
                if (((ArrayList) data.get(0)).get(5) != null) defaultColor = ((ArrayList) data.get(0)).get(5).toString();
                // The description must be loaded here, before the layout code below reads it to
                // decide whether the description row is shown.
                liveChatTopicFromDB(uuid, departmentName);
            }else{//tag not available in DB
                inTagTable = false;
                // This branch requires the tag id to contain a "$". For example,
                // "biz@host#7$Sales" yields "Sales", and a second "$" would cut the name at that
                // point.
                departmentName = tagID.split("\\$")[1];//get department name after $ symbol
                defaultColor = bundle.getString("defaultColor");//bring color from list of dept
                liveChatTopicFromDB(uuid, departmentName);
            }

            // Extras can carry the avatar bytes so the header can be drawn before the vCard lookup
            // finishes; otherwise image stays null until then.
            if(bundle.getByteArray("image") != null) {
                Log.i(tag, "asd Have Image");
                this.image = bundle.getByteArray("image");
            }else{
                Log.i(tag, "asd No Image");
                this.image = null;
            }
        }

        // The layout is inflated only after the extras and database values are read, because the
        // view setup below depends on them.
        setContentView(R.layout.activity_tag_info);
        /** Display toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.tag_info_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the tag id with RESULT_OK only when something changed, so the caller can
                // tell which tag to reload; otherwise it finishes with no result set.
                if(update.equalsIgnoreCase("true")) {
                    Intent intent = new Intent();
                    intent.putExtra("update", "true");
                    intent.putExtra("tagID", tagID);
                    setResult(RESULT_OK, intent);
                    finish();//finishing activity
                }else
                    finish();
            }
        });

        receiverChatroomInfo = findViewById(R.id.receiverChatroomInfo);
        back = findViewById(R.id.back);

        // Reuses MainActivity's hideReceiverInfo on this screen's receiver-info header and back
        // button, which this screen does not use because it has its own toolbar.
        MainActivity mainActivity = new MainActivity();
        mainActivity.hideReceiverInfo(receiverChatroomInfo, back);

        // transparent window background
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LinearLayout tagInfoHeader = findViewById(R.id.tagInfoHeader);
        tagInitial = findViewById(R.id.tagInitial);
        tagPhoto = findViewById(R.id.tagPhoto);
        tagName = findViewById(R.id.tagName);

        tagAlertLabel = findViewById(R.id.tagAlertLabel);
        tagAlertSwicth = findViewById(R.id.tagAlertSwitch);
        dateDisplayer = findViewById(R.id.dateDisplayer);

        tagNotificationRow = findViewById(R.id.tagNotificationRow);
        tagMuteNotification = findViewById(R.id.tagMuteNotification);
        textView2 = findViewById(R.id.textView2);
        tagSoundNotificationRow = findViewById(R.id.tagSoundNotificationRow);
        tagSoundsLabel = findViewById(R.id.tagSoundsLabel);
        tagSoundsNotificationSelected = findViewById(R.id.tagSoundsNotificationSelected);
        clearTagChatRow = findViewById(R.id.clearTagChatRow);
        clearTagChatLabel = findViewById(R.id.clearTagChatLabel);
        descriptionRow = findViewById(R.id.descriptionRow);
        desc = findViewById(R.id.desc);

        soundSettingRow = findViewById(R.id.soundSettingRow);
        clearChatRow = findViewById(R.id.clearChatRow);

        // Cancels any pending Picasso load into tagPhoto, so a slow earlier request cannot
        // overwrite the header drawn next.
        Picasso.with(TagInfoActivity.this).cancelRequest(tagPhoto);

        tagName.setText(departmentName);

        // The first draw of the header uses only the department name and colour, with null image
        // bytes. The vCard task redraws it later with the avatar.
        General.displayBusinessDepartment(TagInfoActivity.this, application.getScreenDensity(), tagInitial, tagPhoto, null,
                departmentName,defaultColor);



        // The description comes from liveChatTopicFromDB, which sets "" when no active topic
        // matches, so the row shows only for a non-empty topic description.
        if (description!= null && !description.equals("")) {
            descriptionRow.setVisibility(View.VISIBLE);
            desc.setText(description);
        } else {
            descriptionRow.setVisibility(View.GONE);
        }

        if(inTagTable){
            soundSettingRow.setVisibility(View.VISIBLE);
            clearChatRow.setVisibility(View.VISIBLE);
        }else {
            soundSettingRow.setVisibility(View.GONE);
            clearChatRow.setVisibility(View.GONE);
        }

        long currentDatetime = System.currentTimeMillis();
        Log.i(tag,"get=>" + muteTime);
        // Worked case: muteTime 0 or any past time gives notification true and an unchecked
        // switch; a future muteTime shows "until" that date and a checked switch.
        if (currentDatetime >= muteTime) {
            notification = true;
            dateDisplayer.setVisibility(View.GONE);
            tagMuteNotification.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            // The switch state is set before its listener is attached below, so this initial
            // setChecked neither opens the mute dialog nor sends an unmute request.
            tagAlertSwicth.setChecked(false);//false is not mute, not checked
        } else {
            notification = false;
            tagMuteNotification.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            long date = bundle.getLong("muteNotification", muteTime);
            dateDisplayer.setVisibility(View.VISIBLE);
            // Formats the stored mute end time with the same day/month/year pattern used by the
            // broadcast handler and the web callback.
            final String currentDate = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
            dateDisplayer.setText(getString(R.string.tag_info_label_until, currentDate));
            tagAlertSwicth.setChecked(true);//true is mute, checked

        }

        /*****
         * adjust row heights and padding for larger phone font scales
         *
         */

        float changedFontSize =  getResources().getConfiguration().fontScale;
        // Font scales from 1.15 to 1.29 get taller rows and 30dp label heights; scales of 1.3 and
        // up get the same rows with 25dp labels. Smaller scales keep the layout's own sizes.
        if(changedFontSize >= 1.15f && changedFontSize <= 1.29f) {
            tagNotificationRow.setPadding(25, 3, 0, 3);
            ViewGroup.LayoutParams params = tagNotificationRow.getLayoutParams();
            // Heights are given in dp and converted with convertDpToPx, so 60dp at density 2.0
            // becomes 120 pixels. Padding values are passed as raw pixels.
            params.height = (int) convertDpToPx(this, 60);
            tagNotificationRow.setLayoutParams(params);
            ViewGroup.LayoutParams params1 = tagMuteNotification.getLayoutParams();
            params1.height = (int) convertDpToPx(this, 60);
            tagMuteNotification.setLayoutParams(params1);
            tagAlertLabel.setHeight((int) convertDpToPx(this, 30));
            dateDisplayer.setHeight((int) convertDpToPx(this, 30));
            ViewGroup.LayoutParams params2 = tagSoundNotificationRow.getLayoutParams();
            params2.height = (int) convertDpToPx(this, 65);
            tagSoundNotificationRow.setPadding(25, 3, 0, 3);
            tagSoundNotificationRow.setLayoutParams(params2);
            Log.i(tag,"chatroomCheck=>4");
        }
        if(changedFontSize >= 1.3f){
            tagNotificationRow.setPadding(25,3,0,3);
            ViewGroup.LayoutParams params = tagNotificationRow.getLayoutParams();
            params.height = (int) convertDpToPx(this, 60);
            tagNotificationRow.setLayoutParams(params);

            ViewGroup.LayoutParams params1 = tagMuteNotification.getLayoutParams();
            params1.height = (int) convertDpToPx(this, 60);
            tagMuteNotification.setLayoutParams(params1);
            tagAlertLabel.setHeight((int) convertDpToPx(this, 25));
            dateDisplayer.setHeight((int) convertDpToPx(this, 25));
            ViewGroup.LayoutParams params2 = tagSoundNotificationRow.getLayoutParams();
            params2.height = (int) convertDpToPx(this, 65);
            tagSoundNotificationRow.setPadding(25,3,0,3);
            tagSoundNotificationRow.setLayoutParams(params2);
            Log.i(tag,"chatroomCheck=>5");
        }


        // Listens for switch changes made by the user and by the "update_cancel" broadcast:
        // checked opens the mute-duration dialog, unchecked unmutes at once.
        tagAlertSwicth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // mute: let the user pick the mute duration
                    Log.i(tag,"Muting Tag");

                    // The dialog receives the tag id under "id" and the department name under
                    // "dname".
                    Bundle bundle = new Bundle();
                    bundle.putString("id", tagID);
                    bundle.putString("dname", departmentName);
                    displayMuteNotification(TagInfoActivity.this, bundle, TagInfoActivity.this);
                }else {
                    // un mute

                    Log.i(tag,"Unmuting Tag");

                    notification = true;
                    // Clearing the pending time means the web callback below sets muteTime to 0
                    // and hides the date line.
                    suggestedMuteTime = 0;
                    dateDisplayer.setVisibility(View.GONE);

                    long nowDate = System.currentTimeMillis();
                    final String currentDate = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", nowDate);


                    // Unmuting sets tag_mute_validity to 0, which the check in onCreate reads as
                    // not muted, for this tag and the signed-in user only.
                    String updateSql = "UPDATE tag SET tag_mute_validity = 0 WHERE tag_id = " + sqlLiteral(tagID) + " " +
                            "AND tag_belong_id = " + sqlLiteral(application.getUsername());
                    DatabaseHelper.freeStyleSelect(updateSql);

                    //if uuid not found in db, then insert into it
                    String sql = "SELECT id FROM chatroompreference WHERE " +
                            " chat_room_id = " + sqlLiteral(uuid) + " AND tag = " + sqlLiteral(departmentName);
                    // The preference row is keyed by business uuid plus department name. It is
                    // inserted when absent and updated otherwise, so a second unmute does not
                    // create a duplicate row.
                    ArrayList data = DatabaseHelper.freeStyleSelect(sql);

                    if(data.isEmpty()) {//if id is not found, then insert
                        ChatroomPreference chatroomPreference = new ChatroomPreference();
                        chatroomPreference.setChat_room_id(uuid);
                        chatroomPreference.setShow_notification(1);
                        // The preference's mute validity is set to the current time, not 0; "now"
                        // is already past on any later check.
                        chatroomPreference.setMute_validity(nowDate);
                        chatroomPreference.setTag(departmentName);
                        DatabaseHelper.addChatroomPreference(chatroomPreference);
                    }else{
                        String preferenceUpdateSql = "UPDATE chatroompreference SET mute_validity = '" + nowDate + "', show_notification = '1' WHERE chat_room_id = " + sqlLiteral(uuid) + " AND tag = " + sqlLiteral(departmentName);
                        DatabaseHelper.freeStyleQuery(preferenceUpdateSql);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("type", "");
                    bundle.putString("chatroomID", chatroomID);
                    bundle.putString("tagID", tagID);
                    bundle.putByteArray("image", image);
                    bundle.putBoolean("notification", notification);
                    bundle.putString("ringtone", ringtone);
                    bundle.putBoolean("blocked", blocked);
                    bundle.putLong("muteNotification", muteTime);
                    bundle.putString("departmentName", departmentName);

                    // The request carries the user's mobile, the business uuid, the department as
                    // "tag", show_notification 1 and the current time in the
                    // yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
                    JsonObject jsonInput = new JsonObject();
                    jsonInput.addProperty("mobile", application.getUsername());
                    jsonInput.addProperty("chat_room_id", uuid);
                    jsonInput.addProperty("mute_validity", currentDate);
                    jsonInput.addProperty("show_notification", 1);
                    jsonInput.addProperty("tag", departmentName);

                    update="true";
                    // The result comes back through handleWebserviceCallBackSuccess or one of the
                    // failure callbacks implemented at the end of this class.
                    callWebserviceRetrofit("/xun/user/setting/notification/chatroom/message/mute/update", WebService.RequestMethod.POST, jsonInput, null,TagInfoActivity.this);
                }
            }
        });

        /** Check the default sound ringtone */
        if (ringtone.equals("")) {
            // An empty stored ringtone means "follow the app setting": the app's chosen
            // notification sound if set, else its default sound. A stored "default" in any letter
            // case maps to the default sound.
            if (!application.getNotificationSound().equals("")) {
                ringtone = application.getNotificationSound();
            } else {
                ringtone = application.getDefaultNotificationSound();
            }
        } else {
            if (ringtone.toLowerCase().equals("default")) {
                ringtone = application.getDefaultNotificationSound();
            }
        }

        // "silent" in any case is shown as the stored text itself; anything else is treated as a
        // URI and shown by its ringtone title.
        if (ringtone.toLowerCase().equals("silent")) {
            tagSoundsNotificationSelected.setText(ringtone);
        } else {
            Ringtone ringtone1 = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            // A URI that RingtoneManager cannot resolve, such as a removed sound file, falls back
            // to the app default. The field is updated as well, so the picker opens on the
            // default.
            if (ringtone1 == null) {
                ringtone1 = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                ringtone = application.getDefaultNotificationSound();
            }
            tagSoundsNotificationSelected.setText(ringtone1.getTitle(TagInfoActivity.this));
        }

        /** Add click function to the linear layout */
        tagSoundNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker result arrives in onActivityResult under request code 4.
                displaySoundPicker();
            }
        });

        clearTagChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(tag, "chatroom125: " + chatroomID);
                // The confirmation dialog is given the type "Clear"; on confirm, a "clear"
                // broadcast reaches the receiver above, which calls clearTag.
                if (TagInfoActivity.this != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Clear");
                    displayConfirmationDialog(
                            getString(R.string.tag_info_dialog_msg_clear_msg_confirmation),
                            getString(R.string.all_dialog_cancel),
                            getString(R.string.all_dialog_clear),
                            bundle,
                            TagInfoActivity.this);
                }
            }
        });


        isNextPageClicked = false;
        // The vCard is fetched off the main thread because loadVCard is a blocking XMPP request on
        // the application's connection.
        new AsyncTask<Void, Void, Void>() {
            VCard vCard = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    VCardManager vm = VCardManager.getInstanceFor(application.mConnection);
                    // chatroomID is the part of the tag id before the first "#" and must parse as
                    // a bare JID, e.g. "biz@host". Any exception here leaves vCard null and skips
                    // every update below.
                    EntityBareJid entity = JidCreate.entityBareFrom(chatroomID);
                    vCard = vm.loadVCard(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (vCard != null) {
                    // These assignments overwrite the shared name and image fields from the worker
                    // thread before the UI runnable reads them.
                    name = vCard.getNickName();
                    image = vCard.getAvatar();

                    // update image in database
                    if (image != null) {
                        // The avatar file is named after the local part of the JID, e.g. "biz" for
                        // "biz@host". The stored path is whatever writeImageFile returns,
                        // converted with String.valueOf.
                        String imageName = chatroomID.split("\\@")[0];
                        String sql = "UPDATE chatroom SET chatroom_image_path = " + sqlLiteral(String.valueOf(General.writeImageFile(TagInfoActivity.this, imageName, image))) +
                                " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID);
                        DatabaseHelper.freeStyleQuery(sql);
                    }

                    // update name in database
                    if (name != null) {
                        // A null nickname leaves the stored chatroom name unchanged; a non-null
                        // one replaces it for the signed-in user's row of this chatroom.
                        String sql = "UPDATE chatroom SET chatroom_name = " + sqlLiteral(name) + " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID);
                        DatabaseHelper.freeStyleQuery(sql);
                    }

                    if (TagInfoActivity.this != null) {
                        // View updates must run on the UI thread, so the header is redrawn from a
                        // runnable posted back from doInBackground.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Picasso.with(getApplicationContext()).cancelRequest(tagPhoto);

                                // The redraw passes the vCard nickname and avatar instead of the
                                // department name, so the header shows the business identity once
                                // the lookup succeeds.
                                General.displayBusinessDepartment(getApplicationContext(), application.getScreenDensity(),
                                        tagInitial,
                                        tagPhoto,
                                        image,
                                        name,
                                        defaultColor);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "");
                                bundle.putByteArray("image", null);
                                bundle.putString("name", name);
                                departmentName = bundle.getString("departmentName",departmentName);

                                bundle.putBoolean("notification", notification);
                                bundle.putString("ringtone", ringtone);
                                bundle.putBoolean("blocked", blocked);
                                bundle.putLong("muteNotification", muteTime);
                            }
                        });
                    }
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system ringtone picker for notification sounds, with both the "Default" and
     * "Silent" entries enabled.
     */
    private void displaySoundPicker() {

        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        // Only the exact stored value "Silent" preselects the silent entry, by passing a null
        // existing URI.
        if (ringtone.equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            // An unresolvable stored URI preselects the system default notification URI, so the
            // picker never opens on a missing sound.
            if (RingtoneManager.getRingtone(this, Uri.parse(ringtone)) != null) {
                Log.i(tag, ringtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
            } else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 matches startActivityForResult in displaySoundPicker; cancelled picks and
        // other requests are ignored.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            try {
                Log.i(tag, "Picked ringtone = android.intent.extra.ringtone.PICKED_URI");
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String title = "";
                // A null picked URI is the picker's Silent choice and is stored as "Silent", the
                // value displaySoundPicker checks for.
                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(this));
                    title = ringtone.getTitle(this);

                    // Picking the app's default sound stores "" so the tag follows the app-wide
                    // setting. The title shown is that of the app's chosen sound, or of the
                    // default if the chosen sound cannot be resolved.
                    if (uri.toString().equals(application.getDefaultNotificationSound())) {
                        this.ringtone = "";
                        Ringtone ringtone1 = RingtoneManager.getRingtone(this, Uri.parse(application.getNotificationSound()));
                        if (ringtone1 == null) {
                            ringtone1 = RingtoneManager.getRingtone(this, Uri.parse(application.getDefaultNotificationSound()));
                        }
                        title = ringtone1.getTitle(this);
                    } else {
                        Log.i(tag, "ringtone : " + (uri.toString().equals("") ? "Silent" : uri.toString()));
                        this.ringtone = (uri.toString().equals("") ? "Silent" : uri.toString());
                    }
                } else {
                    this.ringtone = "Silent";
                    title = this.ringtone;
                }

                // The stored token ("" , "Silent" or a URI) is written before the in-memory value
                // is resolved below, so the database keeps the "follow app setting" marker.
                DatabaseHelper.freeStyleSelect("UPDATE tag SET tag_ringtone = " + sqlLiteral(this.ringtone) + " WHERE tag_id = " + sqlLiteral(this.tagID) + " AND tag_belong_id = " + sqlLiteral(application.getUsername()));

                Bundle bundle = new Bundle();
                bundle.putString("type", "");
                bundle.putByteArray("image", image);
                bundle.putBoolean("notification", notification);

                bundle.putString("ringtone", this.ringtone);
                bundle.putBoolean("blocked", blocked);
                bundle.putLong("muteNotification", muteTime);

                update="true";
                tagSoundsNotificationSelected.setText(title);

                // Resolves "" and "default" to a concrete URI in memory, as onCreate does, so a
                // later picker launch can preselect it.
                if (this.ringtone.equals("")) {
                    if (!application.getNotificationSound().equals("")) {
                        this.ringtone = application.getNotificationSound();
                    } else {
                        this.ringtone = application.getDefaultNotificationSound();
                    }
                } else {
                    if (this.ringtone.toLowerCase().equals("default")) {
                        this.ringtone = application.getDefaultNotificationSound();
                    }
                }

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Applies a successful mute-update response. Only the mute endpoint is handled, and
     * isProcessing is cleared for every endpoint.
     */
    public void handleWebserviceCallBack(String apiFunction, CurlResponse response, Bundle bundle) {
        response.getData();
        Bundle bundle2;
        if (apiFunction.equals("/xun/user/setting/notification/chatroom/message/mute/update")) {
            try {
                notification = false;
                // suggestedMuteTime is either the end time from the "update" broadcast or 0 after
                // an unmute. So muteTime becomes that end time, or 0 with the date line hidden.
                muteTime = suggestedMuteTime;
                showNotification =showNotificationStatus;
                if (muteTime == 0) {
                    dateDisplayer.setVisibility(View.GONE);
                }else{
                    dateDisplayer.setVisibility(View.VISIBLE);
                    dateDisplayer.setText("Until " + DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime));
                }

                // This bundle mirrors the tag's current state, including the confirmed mute time
                // and the showNotification value just copied from showNotificationStatus.
                bundle2 = new Bundle();
                bundle2.putString("type", "");
                bundle2.putByteArray("image", image);
                bundle2.putBoolean("notification", notification);
                bundle2.putString("ringtone", ringtone);
                bundle2.putBoolean("blocked", blocked);
                bundle2.putLong("muteNotification", muteTime);
                bundle2.putInt("showNotification",showNotification);
                bundle2.putString("departmentName",departmentName);
                update="true";

            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }


        // Reached even when the endpoint does not match, so a screen waiting on isProcessing is
        // released after any success callback.
        isProcessing = false;
    }

    /**
     * Call clear function after user click on the yes button
     * clear tag table field
     * clear chat where tag id
     * get latest tag record of the business
     * if found, copy its data into the chatroom table fields
     */
    public void clearTag(Bundle bundle) {

        //clear tag table unread and msg and date time
        String query = "UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '', tag_last_msg_timestamp = '0' WHERE tag_id = " + sqlLiteral(tagID) + " AND tag_belong_id = " + sqlLiteral(application.getUsername());
        // Scoped by tag id and the signed-in user, so other users' copies of the same tag keep
        // their counts and last-message fields.
        DatabaseHelper.freeStyleQuery(query);

        //clear chat table data for this message
        query = "DELETE FROM chat WHERE msg_chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND msg_tag_id = " + sqlLiteral(tagID);
        // Deletes only messages tagged with this tag id, which is why the chatroom summary below
        // is rebuilt from the remaining tags.
        DatabaseHelper.freeStyleQuery(query);

        update = "true";

        //part of the tag id before the first #
        String tagIDSplitArray[] = tagID.split("\\#");
        // Same split as in onCreate: the chatroom part of the tag id, before the first "#".
        String liveChatTag = tagIDSplitArray[0];

        // Sorting by tag_last_msg_timestamp descending makes the first row the tag with the newest
        // message for this business. The tag just cleared has timestamp 0, so it comes first only
        // when no tag has a later message.
        query = "SELECT tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name," +
                " tag_last_msg_timestamp, tag_name" +
                " FROM tag WHERE business_uuid = " + sqlLiteral(uuid) +
                " ORDER BY tag_last_msg_timestamp DESC";


        ArrayList data = DatabaseHelper.freeStyleSelect(query);
        if(!data.isEmpty()){

            if (((ArrayList) data.get(0)).get(0) != null) {
                // Each value is quoted by hand, doubling embedded single quotes, the same escaping
                // sqlLiteral applies. A null column leaves that chatroom field unchanged.
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = '" + ((ArrayList) data.get(0)).get(0).toString().replace("'", "''") +
                        "' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
            }
            if (((ArrayList) data.get(0)).get(1) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_id = '" + ((ArrayList) data.get(0)).get(1).toString().replace("'", "''") +
                        "' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
            }
            if (((ArrayList) data.get(0)).get(2) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_name = '" + ((ArrayList) data.get(0)).get(2).toString().replace("'", "''") +
                        "' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
            }
            if (((ArrayList) data.get(0)).get(3) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_timestamp = '" + Long.valueOf(((ArrayList) data.get(0)).get(3).toString()) +
                        "' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
            }
            // A zero timestamp on the newest row means no tag has messages, so the chatroom's
            // department name is emptied; otherwise it takes that row's tag name.
            if (Long.valueOf(((ArrayList) data.get(0)).get(3).toString()) != 0) {
                if (((ArrayList) data.get(0)).get(4) != null) {
                    DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = '" + ((ArrayList) data.get(0)).get(4).toString().replace("'", "''") +
                            "' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
                }
            } else {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = '' WHERE chatroom_business_uuid = " + sqlLiteral(uuid));
            }
        }


        // Describes the cleared state: type "Clear Chat" with the current image, department,
        // notification, ringtone, block and mute values.
        bundle = new Bundle();
        bundle.putString("type", "Clear Chat");
        bundle.putByteArray("image", image);
        bundle.putString("departmentName", departmentName);
        bundle.putBoolean("notification", notification);
        bundle.putString("ringtone", ringtone);
        bundle.putBoolean("blocked", blocked);
        bundle.putLong("muteNotification", muteTime);
        bundle.putInt("showNotification",showNotification);

    }


    //implement interface
    @Override
    public void handleWebserviceCallBackSuccess(String apiFunction, CurlResponse curlResponse) {
        // Successful calls go through handleWebserviceCallBack with a null bundle, which that
        // method does not read.
        this.handleWebserviceCallBack(apiFunction, curlResponse, null);
    }

    @Override
    public void handleWebserviceCallBackFailure(String apiFunction, CurlResponse curlResponse) {
        // Failures show the server message in a common dialog. The switch and the local tables
        // keep what the unmute branch already wrote.
        this.displayCommonDialog(curlResponse.getMessage(), null);
    }

    @Override
    public void handleWebserviceCallBackFailure(String apiFunction, String result) {
        this.displayCommonDialog(result, null);
    }

    @Override
    public void onConnectionError() {
        // isProcessing is cleared before the dialog so the screen can start another request after
        // a connection error.
        isProcessing = false;
        this.connectErrorDialog();
    }

    /**
     * Multiplies dp by the display density, e.g. 65dp at density 3.0 gives 195px. Callers truncate
     * the result with an int cast.
     */
    public float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles inner quotes, e.g. O'Neil
     * becomes 'O''Neil'. String.valueOf turns a null argument into the text null.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Sets description from the first active live-chat topic whose business and topic match; with
     * no match, description becomes "".
     */
    public void liveChatTopicFromDB(String business_jid, String topic)
    {

        ArrayList data = new ArrayList<LiveChatTopic>();
        // The column names are passed to selectLiveChatTopic in this order; the rows come back as
        // LiveChatTopic objects.
        ArrayList args = new ArrayList<String>(){
            {
                add("id");
                add("business_jid");
                add("topic");
                add("active");
                add("stream_bare_jid");
                add("topic_desc");
                add("created_timestamp");
            }
        };


        new LiveChatTopic();

        // Only active topics (active = '1') are considered; both other values go through
        // sqlLiteral.
        String whereClause = "business_jid =" + sqlLiteral(business_jid)
                +" AND topic =" + sqlLiteral(topic)
                + " AND active ='1'";

        data = liveChatTopicDBHelper.selectLiveChatTopic(args, whereClause,null,null,null,null);

        if(!data.isEmpty()){
            Log.i(tag,"checkingData=>" + ((LiveChatTopic) data.get(0)).getTopicDesc());

                // A matching topic with a null description leaves description at its previous
                // value instead of clearing it.
                if (((LiveChatTopic) data.get(0)).getTopicDesc() != null) {
                    description = ((LiveChatTopic) data.get(0)).getTopicDesc();
                }

        }else{
            description ="";
        }
    }

}
