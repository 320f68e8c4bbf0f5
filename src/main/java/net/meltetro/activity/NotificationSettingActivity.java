/*
 * Settings screen for message notifications: a mute-all switch, the sound for one-to-one chats,
 * and a group on/off switch with its own sound. On each resume it first reads the mute state and
 * sound from the system message channel on API 26+, then binds the views and fills them from the
 * values XunApplication holds. Tapping a sound row opens the system ringtone picker with request
 * code 4 for chats or 5 for groups. onActivityResult stores the choice, rewrites chatroom_ringtone
 * for rooms still on the previous default, and updates the label. Changing mute or the chat sound
 * replaces the message channel with a new one, since Android does not let an app change an
 * existing channel's sound or importance.
 */
package net.meltetro.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Calendar;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.DatabaseHelper;

public class NotificationSettingActivity extends AppCompatActivity {

    /**
     * Simple class name, used as the tag for every Log call here.
     */
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    public Toolbar toolbar;

    public ExceptionReporter reporter;

    public TextView resetNotification;
    public TextView soundLabel;
    public LinearLayout soundsNotificationRow;
    private TextView soundsNotificationSelected;
    public View notificationRowDivider;
    private SwitchCompat muteAllChatsSwitch;
    public TextView muteAllChatsLabel;
    public TextView groupShowNotificationtLabel;
    public View groupNotificationRowDivider;
    public LinearLayout groupSoundsNotificationRow;
    private SwitchCompat groupNotificationSwitch;
    private TextView groupSoundsNotificationSelected;
    /**
     * Fetched in onCreate, which runs before onResume, so the channel read and write methods can
     * rely on it.
     */
    NotificationManager notificationManager;
    /**
     * Set only on API 26+, when getMesageChannelSettingsFromSystem looks up the current message
     * channel.
     */
    NotificationChannel messageNotificationChannel;

    public String parentFragment = "";

    /**
     * Chat sound value as last seen by this screen; onActivityResult matches chatrooms against it
     * to find the ones still using the old default, then moves it to the new pick.
     */
    public String defaultNotificationSound = "";
    /**
     * Group counterpart of defaultNotificationSound, compared against group chatrooms after a
     * group pick.
     */
    private String defaultGroupNotificationSound = "";
    public String ringtone = "";

    private DatabaseHelper db = DatabaseHelper.getInstance();

    public boolean isNextPageClicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Log.i(tag, "onCreated()");

        application = (XunApplication) this.getApplication();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar was just given the toolbar.
        getSupportActionBar().setTitle(R.string.noti_setting_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // 註冊錯誤回報
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // Kept for the whole activity; both channel methods use it.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this screen and returns to whatever launched it.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before initReference so the labels and switch show the channel's current state,
        // including changes the user made in the system's own notification settings.
        getMesageChannelSettingsFromSystem();
        initReference();
    }

    /**
     * Runs on every resume, so it looks up views again, refreshes them from XunApplication and
     * attaches fresh listeners each time.
     */
    public void initReference() {
        soundLabel = findViewById(R.id.soundsLabel);
        muteAllChatsLabel = findViewById(R.id.muteAllChatsLabel);
        muteAllChatsSwitch = findViewById(R.id.muteAllChatsSwitch);
        notificationRowDivider = findViewById(R.id.notificationRowDivider);
        soundsNotificationRow = findViewById(R.id.soundsNotificationRow);
        soundsNotificationSelected = findViewById(R.id.soundsNotificationSelected);
        groupShowNotificationtLabel = findViewById(R.id.groupShowNotificationtLabel);
        groupNotificationRowDivider = findViewById(R.id.groupNotificationRowDivider);
        groupSoundsNotificationSelected = findViewById(R.id.groupSoundsNotificationSelected);

        // Captured before the empty or "default" value is replaced below, so later comparisons use
        // the value as it was stored.
        defaultNotificationSound = application.getNotificationSound();
        // Replaces an empty value or "default" (any case) with the app default sound, so below the
        // value is either "silent" or a URI string.
        if(application.getNotificationSound().equals("") || application.getNotificationSound().toLowerCase().equals("default")) {
            application.setNotificationSound(application.getDefaultNotificationSound());
        }
        // Case-insensitive check; a silent setting shows the stored text itself rather than a
        // ringtone title.
        if(application.getNotificationSound().toLowerCase().equals("silent"))
        {
            soundsNotificationSelected.setText(application.getNotificationSound());
        }
        else
        {
            if(getApplicationContext() != null) {
                // Resolves the stored URI to a Ringtone only to get its display title.
                Uri ringtoneUri = Uri.parse(application.getNotificationSound());
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                // If RingtoneManager cannot resolve the stored URI, the app default sound is used
                // for the title and also saved as the new chat sound.
                if (ringtone == null) {
                    ringtoneUri = Uri.parse(application.getDefaultNotificationSound());
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    application.setNotificationSound(application.getDefaultNotificationSound());
                }
                soundsNotificationSelected.setText(ringtone.getTitle(getApplicationContext()));
            }
        }

        // Removes the old listener first, so the setChecked calls below do not count as a user
        // toggle and recreate the channel.
        muteAllChatsSwitch.setOnCheckedChangeListener(null);
        if(application.isMuteAllNotification()) {
            muteAllChatsSwitch.setChecked(true);
        }
        else {
            muteAllChatsSwitch.setChecked(false);
        }

        // A user toggle saves the flag and rebuilds the channel, which gets IMPORTANCE_MIN when
        // muted and IMPORTANCE_HIGH otherwise.
        muteAllChatsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    application.setMuteAllNotification(true);
                }
                else {
                    application.setMuteAllNotification(false);
                }
                modifyMessageChannelSettingsInSystem();
            }
        });

        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoundPicker();
            }
        });

        // Same normalisation as for the chat sound; an empty or "default" group sound also falls
        // back to the app default notification sound.
        defaultGroupNotificationSound = application.getGroupNotificationSound();
        if(application.getGroupNotificationSound().equals("") || application.getGroupNotificationSound().toLowerCase().equals("default")) {
            application.setGroupNotificationSound(application.getDefaultNotificationSound());
        }

        if(application.getGroupNotificationSound().toLowerCase().equals("silent"))
        {
            groupSoundsNotificationSelected.setText(application.getGroupNotificationSound());
        }
        else
        {
            // Same lookup as for the chat sound: a group URI that does not resolve shows the
            // default's title and is replaced by the default.
            if(getApplicationContext() != null) {
                Uri ringtoneUri = Uri.parse(application.getGroupNotificationSound());
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                if (ringtone == null) {
                    ringtoneUri = Uri.parse(application.getDefaultNotificationSound());
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    application.setGroupNotificationSound(application.getDefaultNotificationSound());
                }
                groupSoundsNotificationSelected.setText(ringtone.getTitle(getApplicationContext()));
            }
        }

        // Looked up here rather than with the other views; both are used just below.
        groupNotificationSwitch = findViewById(R.id.groupNotificationSwitch);
        groupSoundsNotificationRow = findViewById(R.id.groupSoundsNotificationRow);

        // The group divider and group sound row are shown only while group notifications are on.
        if(application.isGroupNotificationOnOff()) {
            groupNotificationSwitch.setChecked(true);
            groupNotificationRowDivider.setVisibility(View.VISIBLE);
            groupSoundsNotificationRow.setVisibility(View.VISIBLE);
        }
        else {
            groupNotificationSwitch.setChecked(false);
            groupNotificationRowDivider.setVisibility(View.GONE);
            groupSoundsNotificationRow.setVisibility(View.GONE);
        }

        // Toggling group notifications saves the flag and shows or hides the group sound row; it
        // does not touch the notification channel.
        groupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    application.setGroupNotificationOnOff(true);
                    groupNotificationRowDivider.setVisibility(View.VISIBLE);
                    groupSoundsNotificationRow.setVisibility(View.VISIBLE);
                } else {
                    application.setGroupNotificationOnOff(false);
                    groupNotificationRowDivider.setVisibility(View.GONE);
                    groupSoundsNotificationRow.setVisibility(View.GONE);
                }
            }
        });

        groupSoundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayGroupSoundPicker();
            }
        });
    }

    /**
     * Opens the system picker for notification sounds, with Default and Silent choices, and
     * preselects the current chat sound.
     */
    private void displaySoundPicker() {

        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Exact match on "Silent"; passing a null existing URI makes the picker highlight its
        // Silent entry.
        if (application.getNotificationSound().equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
        }
        else
        {
            // Preselects the stored URI only if it still resolves to a ringtone; otherwise the
            // system default notification URI is highlighted.
            if(RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(application.getNotificationSound())) != null)
            {
                Log.i(tag, application.getNotificationSound());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(application.getNotificationSound()));
            }
            else
            {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }


        // Request code 4 marks this as a chat sound pick in onActivityResult.
        startActivityForResult(intent, 4);
    }

    /**
     * Same picker as displaySoundPicker, preselecting the group sound and using request code 5.
     */
    private void displayGroupSoundPicker() {

        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        if (application.getGroupNotificationSound().equals("Silent")) {
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
        }
        else
        {
            if(RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(application.getGroupNotificationSound())) != null)
            {
                Log.i(tag, application.getNotificationSound());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(application.getGroupNotificationSound()));
            }
            else
            {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }

        startActivityForResult(intent, 5);
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.i(tag, "onActivityResult()" );
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, intent);
        // Two separate switches, one per request code; for any other code neither does anything.
        switch (requestCode) {
            case 4:
                try {
                    // A cancelled picker leaves all settings unchanged; break leaves the switch.
                    if (resultCode != RESULT_OK) break;
                    Log.i(tag, "Picked ringtone = " + RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    // The picker returns null when Silent is chosen, and
                    // Settings.System.DEFAULT_NOTIFICATION_URI when Default is chosen.
                    Uri uri = intent.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String ringtoneTitle = "";
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(this));
                        ringtoneTitle = ringtone.getTitle(this);

                        Log.i(tag, "ringtone : " +
                                (uri.toString().equals("") ? "Silent" : uri.toString()));

                        // An empty URI string is stored as "Silent", as is a null URI in the else
                        // branch.
                        application.setNotificationSound((uri != null) ? (uri.toString().equals("")? "Silent": uri.toString()) : "Silent");
                    }
                    else
                    {
                        ringtoneTitle = "Silent";
                        application.setNotificationSound("Silent");
                    }

                    // Loads every non-group chatroom; in each row, index 1 is chatroom_id and
                    // index 2 is chatroom_ringtone.
                    String query = "SELECT id, chatroom_id, chatroom_ringtone FROM chatroom WHERE chatroom_type != 'group'";
                    Log.i(tag, query);
                    ArrayList results = DatabaseHelper.freeStyleSelect(query);
                    Log.i(tag, "results.size() = " + results.size());

                    if(!results.isEmpty())
                    {
                        for(int i=0; i<results.size(); i++)
                        {
                            if(((ArrayList)results.get(i)).get(2).toString().equals(defaultNotificationSound) ||
                                    ((ArrayList)results.get(i)).get(2).toString().equals(""))
                            {
                                // The update is also limited to rows whose chatroom_belong_id is
                                // the current username; every value passes through escapeSql
                                // before it goes into the statement.
                                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_ringtone = '" +
                                        escapeSql((uri != null) ? (uri.toString().equals("")? "Silent": uri.toString()): "Silent") +
                                        "' WHERE chatroom_belong_id = '" +
                                        escapeSql(application.getUsername()) + "' AND chatroom_id = '" +
                                        escapeSql(((ArrayList)results.get(i)).get(1).toString()) + "'");
                            }
                        }
                    }

                    // Moves the baseline to this pick, so a second pick in the same visit matches
                    // rooms against it.
                    if(uri != null)
                        defaultNotificationSound = (uri.toString().equals("") ? "Silent" : uri.toString());
                    else
                        defaultNotificationSound = "Silent";

                    soundsNotificationSelected.setText(ringtoneTitle);
                    // Rebuilds the message channel so the new sound is used for notifications.
                    modifyMessageChannelSettingsInSystem();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        switch (requestCode) {
            case 5:
                try {
                    if (resultCode != RESULT_OK) break;
                    Log.i(tag, "Picked ringtone = " + RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    Uri uri = intent.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String ringtoneTitle = "";
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri);
                        Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + ringtone.getTitle(this.getApplicationContext()));
                        ringtoneTitle = ringtone.getTitle(this.getApplicationContext());

                        Log.i(tag, "ringtone : " +
                                (uri.toString().equals("") ? "Silent" : uri.toString()));

                        application.setGroupNotificationSound((uri != null) ? (uri.toString().equals("")? "Silent": uri.toString()) : "Silent");
                    }
                    else
                    {
                        ringtoneTitle = "Silent";
                        application.setGroupNotificationSound("Silent");
                    }

                    // Same flow as case 4, but limited to group chatrooms and compared against
                    // defaultGroupNotificationSound.
                    String query = "SELECT id, chatroom_id, chatroom_ringtone FROM chatroom WHERE chatroom_type = 'group'";
                    Log.i(tag, query);
                    ArrayList results = DatabaseHelper.freeStyleSelect(query);
                    Log.i(tag, "results.size() = " + results.size());

                    if(!results.isEmpty())
                    {
                        for(int i=0; i<results.size(); i++)
                        {
                            if(((ArrayList)results.get(i)).get(2).toString().equals(defaultGroupNotificationSound) ||
                                    ((ArrayList)results.get(i)).get(2).toString().equals(""))
                            {
                                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_ringtone = '" +
                                        escapeSql((uri != null) ? (uri.toString().equals("")? "Silent": uri.toString()): "Silent") +
                                        "' WHERE chatroom_belong_id = '" +
                                        escapeSql(application.getUsername()) + "' AND chatroom_id = '" +
                                        escapeSql(((ArrayList)results.get(i)).get(1).toString()) + "'");
                            }
                        }
                    }

                    if(uri != null)
                        defaultGroupNotificationSound = (uri.toString().equals("") ? "Silent" : uri.toString());
                    else
                        defaultGroupNotificationSound = "Silent";

                    // Unlike the chat case, a group pick ends here and does not rebuild the
                    // notification channel.
                    groupSoundsNotificationSelected.setText(ringtoneTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Copies the system message channel's mute state and sound into XunApplication, so settings
     * the user changed in the system screen take priority.
     */
    private void getMesageChannelSettingsFromSystem() {

        // Notification channels exist only from Android 8.0 (API 26); older versions keep the
        // stored values.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Looks up the channel under the ID saved by the last
        // modifyMessageChannelSettingsInSystem.
        messageNotificationChannel = notificationManager.getNotificationChannel(application.getCurrentMessageChannelId());
        // NONE and MIN count as muted, and LOW, DEFAULT and HIGH as unmuted; any other importance
        // leaves the flag as it was.
        switch (messageNotificationChannel.getImportance()) {
            case NotificationManager.IMPORTANCE_NONE:
            case NotificationManager.IMPORTANCE_MIN:
                application.setMuteAllNotification(true);
                break;
            case NotificationManager.IMPORTANCE_LOW:
            case NotificationManager.IMPORTANCE_DEFAULT:
            case NotificationManager.IMPORTANCE_HIGH:
                application.setMuteAllNotification(false);
                break;
        }
        // A channel with no sound is recorded as "Silent", the same text the picker results and
        // the UI use.
        application.setNotificationSound((messageNotificationChannel.getSound() != null) ? messageNotificationChannel.getSound().toString() : "Silent");
    }

    /**
     * Replaces the message channel, since an app cannot change the sound or importance of a
     * channel that already exists.
     */
    private void modifyMessageChannelSettingsInSystem() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // A fresh ID for each rebuild, for example "message_channel_123456", so the new channel
        // does not take over the deleted channel's settings.
        String channelID = ("message_channel_" + Calendar.getInstance().getTimeInMillis());

        // The old channel is deleted first, so only one message channel stays visible.
        notificationManager.deleteNotificationChannel(application.getCurrentMessageChannelId());

        // Importance follows the mute flag: MIN when muted and HIGH otherwise, both of which
        // getMesageChannelSettingsFromSystem maps back to the same flag.
        NotificationChannel channel = new NotificationChannel(channelID, "Message Notifications",
                application.isMuteAllNotification() ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_HIGH);
        // The sound is parsed from the stored string, with sonification and notification-usage
        // audio attributes.
        channel.setSound(Uri.parse(application.getNotificationSound()), new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        );
        channel.setVibrationPattern(new long[] {500, 1000});
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);

        // Puts the channel in the first group of XUN_CHANNEL_GROUPS.
        channel.setGroup(XunApplication.XUN_CHANNEL_GROUPS.get(0).getId());

        notificationManager.createNotificationChannel(channel);

        // Saving the new ID lets the next read and the next delete find this channel.
        application.setCurrentMessageChannelId(channelID);
    }
}
