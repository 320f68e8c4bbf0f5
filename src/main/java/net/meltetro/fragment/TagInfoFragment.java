/*
 * Shows and edits one business tag's notification settings: whether it is muted, which
 * notification sound it uses, and clearing its chat history. onCreate reads the tag's row from the
 * local tag table, keyed by the uuid and tagID arguments. onViewCreated binds the views, renders
 * mute and sound state from those fields, wires the listeners and starts a background vCard lookup
 * for chatroomID. Each change is written to local tables, the unmute is also posted to a web
 * endpoint, and MainActivity is told through onFragmentCallBack with a Bundle of the current
 * fields. handleWebserviceCallBack applies the pending mute values once the mute endpoint answers,
 * and clearTag wipes the tag's messages and rebuilds the business chatroom's last-message summary.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class TagInfoFragment extends Fragment {

    private XunApplication application;
    /**
     * Log tag, taken from the runtime class's simple name.
     */
    private String tag = this.getClass().getSimpleName();
    private DatabaseHelper db = DatabaseHelper.getInstance();
    public NetworkConnection networkConnection = NetworkConnection.getInstance();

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
     * Business uuid from the arguments; it is matched against business_uuid in the tag table,
     * against chat_room_id in chatroompreference, and against chatroom_business_uuid, and it is
     * sent as chat_room_id to the server.
     */
    public String uuid = "";
    public String departmentName = "";
    public boolean verified = false;
    public int status = 0;
    public Date createdDate = new Date();
    public boolean followed = false;
    /**
     * Used as the JID for the vCard lookup and in the chatroom update queries; onCreate does not
     * read it from the arguments.
     */
    public String chatroomID = "";
    public String tagID = "";
    public String userUuid = "";
    public String name = "";
    public byte[] image = null;
    public String chatroomType = "";
    public String defaultColor = "";
    public boolean notification = true;
    public String ringtone = "";
    public boolean blocked = false;
    /**
     * Epoch seconds until which the tag is muted; any value at or before the current second,
     * including 0, means notifications are on.
     */
    public long muteTime = 0;
    /**
     * Pending mute time that handleWebserviceCallBack copies into muteTime when the server
     * answers; unmuting sets it to 0.
     */
    public long suggestedMuteTime = 0;
    /**
     * Pending show-notification value, copied into showNotification by handleWebserviceCallBack.
     */
    public int showNotificationStatus = 1;
    public int showNotification = 1;
    public String parentFragment = "";

    /**
     * Cleared by handleWebserviceCallBack once a web call finishes.
     */
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        application = (XunApplication) getActivity().getApplication();
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            parentFragment = bundle.getString("parentFragment", "");
            userUuid = bundle.getString("userUuid", "");
            uuid = bundle.getString("uuid", "");
            tagID = bundle.getString("tagID", "");

            // Columns are read by position below: index 1 name, 2 mute validity, 3 ringtone, 4
            // show-notification flag; the id at index 0 is not used.
            String strQuery = "SELECT id, tag_name, tag_mute_validity, tag_ringtone, tag_show_notification " +
                    "FROM tag " +
                    "WHERE  business_uuid = '" + uuid + "' AND tag_id = '" + tagID + "'";
            ArrayList<ArrayList> tagData = db.freeStyleSelect(strQuery);
            Log.i(tag, "id=>" + db.freeStyleSelect(strQuery));
            if (!tagData.isEmpty()) {
                // Each column is null-checked so a missing value keeps the field's default, e.g.
                // showNotification stays 1 and ringtone stays "".
                if (tagData.get(0).get(1) != null)
                    departmentName = tagData.get(0).get(1).toString();
                if (tagData.get(0).get(2) != null)
                    muteTime = Long.parseLong(tagData.get(0).get(2).toString());
                if (tagData.get(0).get(3) != null)
                    ringtone = tagData.get(0).get(3).toString();
                if (tagData.get(0).get(4) != null)
                    showNotification = Integer.parseInt(tagData.get(0).get(4).toString());
            }

            // The image bytes come only from the arguments here; the vCard task in onViewCreated
            // can replace them later.
            if (bundle.getByteArray("image") != null) {
                Log.i(tag, "asd Have Image");
                image = bundle.getByteArray("image");
            } else {
                Log.i(tag, "asd No Image");
                image = null;
            }
        }
        // setHasOptionsMenu(true) makes the host call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Log.i(tag, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_tag_info, container, false);
        // Registers "Tag Info" as the current screen and sets the action bar to a back arrow. The
        // drawer is locked closed so it cannot be swiped open while this screen is shown.
        application.setCurrentViewFragment("Tag Info");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Tag Info");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //remove window background
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        final LinearLayout tagInfoHeader = view.findViewById(R.id.tagInfoHeader);
        tagInitial = view.findViewById(R.id.tagInitial);
        tagPhoto = view.findViewById(R.id.tagPhoto);
        tagName = view.findViewById(R.id.tagName);

        tagAlertLabel = view.findViewById(R.id.tagAlertLabel);
        tagAlertSwicth = view.findViewById(R.id.tagAlertSwitch);
        dateDisplayer = view.findViewById(R.id.dateDisplayer);
        tagNotificationRow = view.findViewById(R.id.tagNotificationRow);
        tagMuteNotification = view.findViewById(R.id.tagMuteNotification);
        textView2 = view.findViewById(R.id.textView2);

        tagSoundNotificationRow = view.findViewById(R.id.tagSoundNotificationRow);
        tagSoundsLabel = view.findViewById(R.id.tagSoundsLabel);
        tagSoundsNotificationSelected = view.findViewById(R.id.tagSoundsNotificationSelected);

        clearTagChatRow = view.findViewById(R.id.clearTagChatRow);
        clearTagChatLabel = view.findViewById(R.id.clearTagChatLabel);

        // Cancels any pending Picasso load aimed at tagPhoto, so an older request cannot overwrite
        // the header drawn on the next line.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(tagPhoto);
        tagName.setText(departmentName);
        // The first draw passes null image bytes, so the header is built from departmentName and
        // defaultColor alone; the vCard task redraws it with the avatar.
        General.displayBusinessDepartment(getActivity().getApplicationContext(), application.getScreenDensity(), tagInitial, tagPhoto, null, departmentName, defaultColor);


        // Seconds, not milliseconds, to match the unit of tag_mute_validity.
        long currentTime = System.currentTimeMillis() / 1000L;
        Log.i(tag, "get=>" + muteTime);
        // The expiry second itself counts as unmuted: with muteTime 1000 and currentTime 1000 the
        // switch shows off and no end date is shown. A checked switch means muted.
        if (currentTime >= muteTime) {
            notification = true;
            dateDisplayer.setVisibility(View.GONE);
            tagMuteNotification.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            tagAlertSwicth.setChecked(false);

        } else {
            notification = false;
            tagMuteNotification.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.VISIBLE);
            Bundle bundleMuteTime = new Bundle();
            long muteUntil = bundleMuteTime.getLong("muteNotification", muteTime);
            dateDisplayer.setVisibility(View.VISIBLE);
            // Shows the stored end of the mute, e.g. "Until " followed by the date in dd/MM/yyyy,
            // h:mm a form.
            String muteTimestamp = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
            dateDisplayer.setText("Until " + muteTimestamp);
            tagAlertSwicth.setChecked(true);
        }

        // The listener is attached only after the initial setChecked calls above, so drawing the
        // saved state does not fire a mute or unmute.
        tagAlertSwicth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on only opens the activity's mute prompt; this listener
                // writes nothing in that case.
                if (isChecked) {
                    // The toggle is enabled
                    Log.i(tag, "Muting Tag");
                    ((MainActivity) getActivity()).displayMuteNotification(null);
                } else {
                    // The toggle is disabled
                    Log.i(tag, "Unmuting Tag");
                    // Unmuting sets suggestedMuteTime to 0, so when the server answers,
                    // handleWebserviceCallBack stores muteTime 0 and hides the date.
                    notification = true;
                    suggestedMuteTime = 0;
                    dateDisplayer.setVisibility(View.GONE);
                    long currentTime = System.currentTimeMillis() / 1000L;
                    // The server receives the current second as text with a literal Z suffix,
                    // while the local preference row below stores the same second as a plain
                    // number.
                    String strMuteTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", currentTime);
                    // The local tag row is unmuted at once, before the server answers, by setting
                    // its validity to 0.
                    String query = "UPDATE tag SET tag_mute_validity = 0 WHERE tag_id = " + DatabaseUtils.sqlEscapeString(tagID);
                    DatabaseHelper.freeStyleSelect(query);

                    // Looks up the preference row by business uuid and tag name. If none exists
                    // one is inserted, otherwise the row is updated. mute_validity is set to now,
                    // which the time check treats as already expired.
                    String strQuery = "SELECT id FROM chatroompreference WHERE chat_room_id = '" + uuid + "' AND tag = " + DatabaseUtils.sqlEscapeString(departmentName);
                    ArrayList<ArrayList> chatroomData = DatabaseHelper.freeStyleSelect(strQuery);
                    if (chatroomData.isEmpty()) {
                        ChatroomPreference cp = new ChatroomPreference();
                        cp.setChat_room_id(uuid);
                        cp.setShow_notification(1);
                        cp.setMute_validity(currentTime);
                        cp.setTag(departmentName);
                        DatabaseHelper.addChatroomPreference(cp);
                    } else {
                        query = "UPDATE chatroompreference SET mute_validity = '" + currentTime + "', show_notification = '1' WHERE chat_room_id = '" + uuid + "' AND tag = " + DatabaseUtils.sqlEscapeString(departmentName);

                        DatabaseHelper.freeStyleQuery(query);
                    }

                    // muteTime here still holds the old value; the callback from
                    // handleWebserviceCallBack later carries the value the server accepted.
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("type", "");
                    resultBundle.putString("chatroomID", chatroomID);
                    resultBundle.putString("tagID", tagID);
                    resultBundle.putByteArray("image", image);
                    resultBundle.putBoolean("notification", notification);
                    resultBundle.putString("ringtone", ringtone);
                    resultBundle.putBoolean("blocked", blocked);
                    resultBundle.putLong("muteNotification", muteTime);
                    resultBundle.putString("departmentName", departmentName);

                    // Request body for the mute endpoint; show_notification 1 and the current time
                    // together mean notifications are back on.
                    JsonObject jsonInput = new JsonObject();
                    jsonInput.addProperty("mobile", application.getUsername());
                    jsonInput.addProperty("chat_room_id", uuid);
                    jsonInput.addProperty("mute_validity", strMuteTime);
                    jsonInput.addProperty("show_notification", 1);
                    jsonInput.addProperty("tag", departmentName);
                    Gson gson = new Gson();
                    ((MainActivity) getActivity()).callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);

                    // Only reports to the activity while the fragment is still attached.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).onFragmentCallBack("Tag Info", resultBundle);
                }
            }
        });

        // Resolves the sound to a concrete value. An empty value means follow the app-wide sound,
        // and if that is also empty the app default is used. "default" in any letter case also
        // maps to the app default.
        if (ringtone.equals("")) {
            if (!application.getNotificationSound().equals(""))
                ringtone = application.getNotificationSound();
            else
                ringtone = application.getDefaultNotificationSound();
        } else if (ringtone.toLowerCase().equals("default")) {
            ringtone = application.getDefaultNotificationSound();
        }

        // "silent" in any letter case is shown as stored text, with no ringtone lookup.
        if (ringtone.toLowerCase().equals("silent")) {
            tagSoundsNotificationSelected.setText(ringtone);
        } else if (getActivity() != null) {
            // Any other value is treated as a ringtone URI. If RingtoneManager cannot resolve it,
            // the app default is used instead and also kept in the field, so the picker preselects
            // it.
            Uri defaultSoundUri = Uri.parse(ringtone);
            Ringtone rt = RingtoneManager.getRingtone(getActivity(), defaultSoundUri);
            if (rt == null) {
                defaultSoundUri = Uri.parse(application.getDefaultNotificationSound());
                rt = RingtoneManager.getRingtone(getActivity(), defaultSoundUri);
                ringtone = application.getDefaultNotificationSound();
            }

            tagSoundsNotificationSelected.setText(rt.getTitle(getActivity()));
        }

        // The sound row opens the system ringtone picker; the picker's result arrives in
        // onActivityResult.
        tagSoundNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySoundPicker();
            }
        });

        // The clear row only opens a confirmation dialog tagged "Clear"; the wipe itself happens
        // in clearTag.
        clearTagChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(tag, "chatroom125: " + chatroomID);
                if (getActivity() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Clear");
                    ((MainActivity) getActivity()).displayConfirmationDialog("Are you sure you want to clear messages in this chat?", "Cancel", "Clear", bundle);
                }
            }
        });

        // Reset each time the view is built.
        isNextPageClicked = false;
        // The vCard load is a network round trip, so it runs on an AsyncTask thread and posts view
        // changes back to the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                VCard vCard = null;
                // Any failure, such as a malformed JID or no connection, is logged and leaves
                // vCard null, so nothing below runs.
                try {
                    VCardManager vCardManager = VCardManager.getInstanceFor(application.mConnection);
                    EntityBareJid jid = JidCreate.entityBareFrom(chatroomID);
                    vCard = vCardManager.loadVCard(jid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (vCard != null) {
                    name = vCard.getNickName();
                    image = vCard.getAvatar();
                    if (image != null) {
                        // The file is named after the part of chatroomID before the '@', e.g.
                        // "abc@host" gives "abc".
                        String fileName = chatroomID.split("\\@")[0];
                        String path = String.valueOf(General.writeImageFile(getContext(), fileName, image));
                        // The path of the written avatar file is stored in the chatroom row owned
                        // by the current user.
                        String query = "UPDATE chatroom SET chatroom_image_path = '" + path + "'" + "WHERE chatroom_belong_id = '" + application.getUsername() + "'" + " AND chatroom_id = '" + chatroomID + "'";
                        db.freeStyleQuery(query);
                    }
                    if (name != null) {
                        String query = "UPDATE chatroom SET chatroom_name = " + DatabaseUtils.sqlEscapeString(name) + " WHERE chatroom_belong_id = " + DatabaseUtils.sqlEscapeString(application.getUsername()) + " AND chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomID);
                        db.freeStyleQuery(query);
                    }
                    // Views may only be touched on the UI thread, so the redraw and the activity
                    // callback are posted there, provided the fragment is still attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(getActivity().getApplicationContext()).cancelRequest(tagPhoto);
                                // Redraws the header with the vCard's avatar bytes and nickname in
                                // place of the department name.
                                General.displayBusinessDepartment(getActivity().getApplicationContext(), application.getScreenDensity(), tagInitial, tagPhoto, image, name, defaultColor);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "");
                                // This callback sends the nickname but no image bytes.
                                bundle.putByteArray("image", null);
                                bundle.putString("name", name);
                                departmentName = bundle.getString("departmentName", departmentName);
                                bundle.putBoolean("notification", notification);
                                bundle.putString("ringtone", ringtone);
                                bundle.putBoolean("blocked", blocked);
                                bundle.putLong("muteNotification", muteTime);
                                ((MainActivity) getActivity()).onFragmentCallBack("Tag Info", bundle);
                            }
                        });
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Adds no menu items; it only logs and defers to the default.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles no items itself, so every selection falls through to the default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the system notification-sound picker with both "default" and "silent" entries. The
     * entry preselected depends on the current ringtone value.
     */
    private void displaySoundPicker() {
        Log.i(tag, "displaySoundPicker()");

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        //set intent variables
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        //check if any current tone is set
        if (ringtone.equals("Silent")) {
            Log.i(tag, "Silent");
            //no ringtone has been selected, set to blank
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else if (RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone)) != null) {
            Log.i(tag, ringtone);
            //existing ringtone, convert from string to URI
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
        } else {
            Log.i(tag, "" + Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        //start the ringtone picker activity
        startActivityForResult(intent, 4);
    }

    /**
     * Applies the sound chosen in the picker: it stores the choice in the tag row, reports it to
     * the activity and updates the label.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the picker, or any other request, leaves the sound unchanged.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            try {
                Log.i(tag, "Picked ringtone = " + RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null URI means the user chose the silent entry.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String titleToShow = "";
                if (uri != null) { //set to the tone specified
                    Ringtone tone = RingtoneManager.getRingtone(getActivity(), uri);
                    Log.i(tag, "Chosen ringtone = " + uri.toString() + ", Title = " + tone.getTitle(getActivity()));
                    titleToShow = tone.getTitle(getActivity());
                    // Picking the app's default sound URI stores "" (follow the app setting). The
                    // label then shows the app-wide sound's title, falling back to the default
                    // sound's title if the app-wide sound cannot be resolved.
                    if (uri.toString().equals(application.getDefaultNotificationSound())) {
                        ringtone = "";
                        Uri defaultSoundUri = Uri.parse(application.getNotificationSound());
                        Ringtone rt = RingtoneManager.getRingtone(getActivity(), defaultSoundUri);
                        if (rt == null) {
                            defaultSoundUri = Uri.parse(application.getDefaultNotificationSound());
                            rt = RingtoneManager.getRingtone(getActivity(), defaultSoundUri);
                        }
                        titleToShow = rt.getTitle(getActivity());
                    } else {
                        Log.i(tag, "ringtone : " + (uri.toString().equals("") ? "Silent" : uri.toString()));
                        // An empty URI string is stored as "Silent"; any other URI is stored as
                        // is.
                        ringtone = uri.toString().equals("") ? "Silent" : uri.toString();
                    }
                } else {
                    //null was returned, this means that the user has selected silent
                    ringtone = "Silent";
                    titleToShow = "Silent";
                }

                // Persists the raw choice, so "" stays in the database as "follow the app
                // setting".
                String query = "UPDATE tag SET tag_ringtone = '" + ringtone + "' WHERE tag_id = '" + tagID + "'";
                db.freeStyleSelect(query);

                Bundle resultBundle = new Bundle();
                resultBundle.putString("type", "");
                resultBundle.putByteArray("image", image);
                resultBundle.putBoolean("notification", notification);
                resultBundle.putString("ringtone", ringtone);
                resultBundle.putBoolean("blocked", blocked);
                resultBundle.putLong("muteNotification", muteTime);
                // Reports the stored value, which may be "", before it is resolved below.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).onFragmentCallBack("Tag Info", resultBundle);

                //update tagSounds
                tagSoundsNotificationSelected.setText(titleToShow);
                // After saving and reporting, the field is resolved to a concrete sound using the
                // same rules as onViewCreated, so the next picker opening preselects the sound
                // that will actually play.
                if (ringtone.equals("")) {
                    if (!application.getNotificationSound().equals(""))
                        ringtone = application.getNotificationSound();
                    else
                        ringtone = application.getDefaultNotificationSound();
                } else if (ringtone.toLowerCase().equals("default")) {
                    ringtone = application.getDefaultNotificationSound();
                }
            } catch (Exception e) {
                // Any failure, e.g. a null data Intent or a tone that cannot be resolved, is only
                // logged. Fields set before that point keep their new values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the mute-update path is handled. The pending values become current, e.g.
     * suggestedMuteTime 0 gives muteTime 0 and notification true, and the end date is hidden.
     */
    public void handleWebserviceCallBack(String path, CurlResponse response, Bundle bundle) {
        Object data = response.getData();
        switch (path) {
            case "/xun/user/setting/notification/chatroom/message/mute/update":
                try {
                    muteTime = suggestedMuteTime;
                    // notification is recomputed from the new mute time, using the same seconds
                    // comparison as onViewCreated.
                    notification = System.currentTimeMillis() / 1000L >= muteTime;
                    showNotification = showNotificationStatus;
                    if (muteTime == 0)
                        dateDisplayer.setVisibility(View.GONE);
                    else {
                        dateDisplayer.setVisibility(View.VISIBLE);
                        dateDisplayer.setText("Until " + DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime));
                    }
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("type", "");
                    resultBundle.putByteArray("image", image);
                    resultBundle.putBoolean("notification", notification);
                    resultBundle.putString("ringtone", ringtone);
                    resultBundle.putBoolean("blocked", blocked);
                    resultBundle.putLong("muteNotification", muteTime);
                    resultBundle.putInt("showNotification", showNotification);
                    resultBundle.putString("departmentName", departmentName);
                    ((MainActivity) getActivity()).onFragmentCallBack("Tag Info", resultBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Runs for every path, handled or not, so the loading dialog is dismissed even when the
        // switch body threw.
        isProcessing = false;
        if (getActivity() != null)
            ((MainActivity) getActivity()).dismissLoadingDialog();
    }

    /**
     * Resets this tag's unread count and last-message summary, then deletes the tag's messages
     * owned by the current user.
     */
    public void clearTag(Bundle bundle) {
        DatabaseHelper.freeStyleQuery("UPDATE tag SET " +
                "tag_unread = '0', " +
                "tag_last_msg = '', " +
                "tag_last_msg_sender_id = '', " +
                "tag_last_msg_sender_name = '', " +
                "tag_last_msg_timestamp = '0' " +
                "WHERE tag_id = '" + tagID + "' AND tag_belong_id = '" + application.getUsername() + "'");
        DatabaseHelper.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = '" + tagID + "'");

        String tagString = tagID.split("\\#")[0];
        // Picks the business's tag with the latest last-message timestamp, now that this tag's
        // timestamp is 0, and copies its summary into the chatroom row. With tag A at timestamp
        // 500 and this tag cleared to 0, A's message becomes the chatroom's last message.
        ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect("SELECT tag_last_msg, tag_last_msg_sender_id, tag_last_msg_sender_name, tag_last_msg_timestamp, tag_name FROM tag WHERE business_uuid = '" + uuid + "' AND tag_belong_id = '" + application.getUsername() + "' ORDER BY tag_last_msg_timestamp DESC");
        if (!result.isEmpty()) {
            if (result.get(0).get(0) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg = " + DatabaseUtils.sqlEscapeString(result.get(0).get(0).toString()) + " WHERE chatroom_business_uuid = '" + uuid + "'");
            }
            if (result.get(0).get(1) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_id = " + DatabaseUtils.sqlEscapeString(result.get(0).get(1).toString()) + " WHERE chatroom_business_uuid = '" + uuid + "'");
            }
            if (result.get(0).get(2) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_sender_name = " + DatabaseUtils.sqlEscapeString(result.get(0).get(2).toString()) + " WHERE chatroom_business_uuid = '" + uuid + "'");
            }
            if (result.get(0).get(3) != null) {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_last_msg_timestamp = '" + Long.valueOf(result.get(0).get(3).toString()) + "' WHERE chatroom_business_uuid = '" + uuid + "'");
            }

            // A top timestamp of 0 means no tag of this business has messages left, so the
            // chatroom's department name is blanked; otherwise it shows the newest tag's name.
            if (Long.valueOf(result.get(0).get(3).toString()) != 0) {
                if (result.get(0).get(4) != null) {
                    DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = " + DatabaseUtils.sqlEscapeString(result.get(0).get(4).toString()) + " WHERE chatroom_business_uuid = '" + uuid + "'");
                }
            } else {
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_department_name = '' WHERE chatroom_business_uuid = '" + uuid + "'");
            }
        }

        // Reports "Clear Chat" with the current settings and dismisses the loading dialog, but
        // only while the fragment is attached.
        if (getActivity() != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("type", "Clear Chat");
            resultBundle.putByteArray("image", image);
            resultBundle.putString("departmentName", departmentName);
            resultBundle.putBoolean("notification", notification);
            resultBundle.putString("ringtone", ringtone);
            resultBundle.putBoolean("blocked", blocked);
            resultBundle.putLong("muteNotification", muteTime);
            resultBundle.putInt("showNotification", showNotification);
            ((MainActivity) getActivity()).onFragmentCallBack("Tag Info", resultBundle);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }

}
