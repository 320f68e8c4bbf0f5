/*
 * Shows and edits the current user's settings for one chatroom: who the contact is, whether alerts
 * are muted, the alert sound and the block status. onCreate reads the stored chatroom row into
 * fields, onViewCreated binds views from those fields and the contact list, and it starts a
 * background vCard fetch that refreshes the photo. onResume rebuilds the name, number and photo
 * after onViewCreated has bound the views. Writes go straight to the local tables, and block,
 * unblock and mute changes also go through MainActivity web service calls. MainActivity routes the
 * replies back into handleWebserviceCallBack, and each change is reported to it through
 * onFragmentCallBack with a Bundle of the current state.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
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
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.ContactProfile;
import net.meltetro.model.CurlResponse;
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

public class ContactProfileFragment extends Fragment {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getSimpleName();
    /**
     * Both helpers are process-wide singletons fetched once per fragment instance; every query
     * below goes through freeStyleSelect or freeStyleQuery on db.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private XunApplication application;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    //views
    public static ContactProfile contactprofile;
    public TextView userInitial, blockUserLabel, dateDisplayer;
    public SwitchCompat alertSwitch;
    public ImageView userPhoto, blockContactIcon;
    public EmojiTextView userName;
    public TextView alertLabel1;
    TextView phoneNumber;
    private TextView soundsNotificationSelected;

    //fragment state
    public String chatroomID = "";
    /**
     * Starts as the raw stored or JID number and is replaced by its international format when
     * libphonenumber can parse it.
     */
    public String phoneNo = "";
    public String name = "";
    /**
     * Photo bytes used to draw the avatar; filled from a local image file and later overwritten by
     * the vCard avatar from the background task.
     */
    public byte[] image = null;
    public String chatroomType = "";
    public String defaultColor = "";
    public boolean notification = true;
    /**
     * Holds a ringtone URI string, "Silent", or, in the database, an empty value meaning "use the
     * app's notification sound"; in memory the empty and "default" forms are resolved to concrete
     * URIs before use.
     */
    public String ringtone = "";
    public boolean pinned = false;
    public long pinnedTimestamp = 0;
    public boolean blocked = false;
    /**
     * Mute end time in epoch seconds, compared against System.currentTimeMillis()/1000; 0 or any
     * past value means alerts are active.
     */
    public long muteTime = 0;
    /**
     * Mute end time to adopt when the mute-update reply arrives; in this file it is only reset to
     * 0, by the switch-off path.
     */
    public long suggestedMuteTime = 0;
    /**
     * Copied into showNotification when a mute-update reply arrives; nothing in this file assigns
     * it, so it stays at 1 here.
     */
    public int showNotificationStatus = 1;
    public int showNotification = 1;
    public String parentFragment = "";
    /**
     * Set when a block or unblock request starts, so further taps on the block row do nothing;
     * handleWebserviceCallBack clears it for any reply.
     */
    public boolean isProcessing = false;
    public boolean isNextPageClicked = false;

    /**
     * Loads the chatroom's stored settings for the logged-in user before any view exists, so
     * onViewCreated can render them straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(tag, "onCreate()");
        // Registers the fragment for options menu callbacks; the overrides below only log and
        // defer to the superclass.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The application object supplies the username, country code, screen density and
        // notification sounds used throughout the fragment.
        application = (XunApplication)getActivity().getApplication();

        // Without arguments chatroomID stays empty and every field keeps its default, so the
        // screen shows an unmuted, unblocked, non-group chat.
        if(getArguments() != null){

            Bundle bundle = getArguments();
            parentFragment = bundle.getString("parentFragment", "");
            // chatroomID is a full JID such as "number@host"; later code splits at "@" or strips
            // "@" plus BuildConfig.host to get the bare number.
            chatroomID = bundle.getString("chatroomID", "");

            //query the data
            ArrayList<ArrayList> chatroomResults = db.freeStyleSelect("SELECT chatroom_mute_validity, chatroom_ringtone, chatroom_default_color, chatroom_pin, chatroom_type, " +
                    "chatroom_block, chatroom_show_notification FROM chatroom WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID));

            // Only the first row is used, and its columns are read by position in the SELECT
            // order: 0 mute validity, 1 ringtone, 2 color, 3 pin, 4 type, 5 block, 6 show
            // notification.
            if(!chatroomResults.isEmpty()){

                Log.i(tag, "business=>" + chatroomResults);

                // Each column is null-checked before use, so a null keeps the field's default; the
                // pin and block flags are true only for the exact text "1".
                if(chatroomResults.get(0).get(0) != null){
                    if(!chatroomResults.get(0).get(0).toString().equals("0"))
                        muteTime = Long.valueOf(chatroomResults.get(0).get(0).toString());
                    else
                        muteTime = 0;
                }
                if(chatroomResults.get(0).get(1) != null)
                    ringtone = chatroomResults.get(0).get(1).toString();
                if(chatroomResults.get(0).get(2) != null)
                    defaultColor = chatroomResults.get(0).get(2).toString();
                if(chatroomResults.get(0).get(3) != null){
                    if(chatroomResults.get(0).get(3).toString().equals("1"))
                        pinned = true;
                    else
                        pinned = false;
                }
                if(chatroomResults.get(0).get(4) != null)
                    chatroomType = chatroomResults.get(0).get(4).toString();
                if(chatroomResults.get(0).get(5) != null){
                    if(chatroomResults.get(0).get(5).toString().equals("1"))
                        blocked = true;
                    else
                        blocked = false;
                }
                // parseInt throws on a non-numeric value, which would fail onCreate.
                if(chatroomResults.get(0).get(6) != null)
                    showNotification = Integer.parseInt(chatroomResults.get(0).get(6).toString());
            }

        }


    }

    /**
     * Inflates the layout and reconfigures the host MainActivity for this screen: title, back
     * arrow, hidden receiver info and a drawer locked shut while the profile is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(tag, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_contact_profile, container, false);
        // Records this screen as the current view fragment in the application.
        application.setCurrentViewFragment("Contact Profile");

        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Contact Info");
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity)getActivity()).hideReceiverInfo();
        ((MainActivity)getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ((MainActivity)getActivity()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;

    }

    /**
     * Binds every view, fills them from the fields loaded in onCreate and from the contact list,
     * wires the switch and row listeners, then starts the vCard refresh.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i(tag, "onViewCreated()");

        //show and init the view
        LinearLayout userProfileHeader = view.findViewById(R.id.userProfileHeader);
        userInitial = view.findViewById(R.id.userInitial);
        userPhoto = view.findViewById(R.id.userPhoto);
        userName = view.findViewById(R.id.userName);
        phoneNumber = view.findViewById(R.id.phoneNumber);
        TextView alertLabel = view.findViewById(R.id.alertLabel);
        alertSwitch = view.findViewById(R.id.alertSwitch);
        LinearLayout soundsNotificationRow = view.findViewById(R.id.soundsNotificationRow);
        TextView soundsLabel = view.findViewById(R.id.soundsLabel);
        soundsNotificationSelected = view.findViewById(R.id.soundsNotificationSelected);
        LinearLayout clearContactChatRow = view.findViewById(R.id.clearContactChatRow);
        LinearLayout blockUserRow = view.findViewById(R.id.blockUserRow);
        LinearLayout muteNotificationRow = view.findViewById(R.id.muteNotification2);
        TextView textView2 = view.findViewById(R.id.textView2);
        blockUserLabel = view.findViewById(R.id.blockUserLabel);
        blockContactIcon = view.findViewById(R.id.blockContactIcon);
        dateDisplayer = view.findViewById(R.id.dateDisplayer);

        // Takes the part before the first "@", so "123@host" becomes "123"; an ID without "@" is
        // used whole.
        String contactNumber = chatroomID.split("\\@")[0];

        ArrayList<ArrayList> data = db.freeStyleSelect("SELECT name, phone_number FROM contactlist WHERE phone_number = " + sqlLiteral(contactNumber));
        //query the data to get the image, name and phone no
        Log.i(tag, "check=>" + contactNumber);

        // A contact-list match supplies both the display name and the stored number; otherwise the
        // formatted number itself becomes the name.
        if(!data.isEmpty()){
            name = data.get(0).get(0).toString();
            phoneNo = data.get(0).get(1).toString();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            //get the format telephone no according to country
            try {
                PhoneNumber phoneNumber = null;
                // Uppercased because libphonenumber takes a two-letter region code in upper case
                // when parsing a number written without a leading plus.
                String countryCode = application.getCountryCode().toUpperCase();
                phoneNumber = phoneUtil.parse(phoneNo, countryCode);
                String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                phoneNo = formattedNumber;
            } catch (NumberParseException e) {
                // On a parse failure phoneNo keeps the number as stored in the contact list,
                // unformatted.
                System.err.println("NumberParseException was thrown: " + e.toString());
            }

            //retrieve personal image
            ArrayList<ArrayList> imageList = db.freeStyleSelect("SELECT image FROM contactlist WHERE  phone_number = " + sqlLiteral(contactNumber));

            if(!imageList.isEmpty()){

                if(imageList.get(0).get(0) != null)
                    image = General.readImageFile(imageList.get(0).get(0).toString());
            }

        }
        else{
            // Not in the contact list: the number comes from the JID and the photo path from the
            // chatroom row instead of the contact row.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            //get the format telephone no according to country
            try {
                PhoneNumber phoneNumber = null;
                String countryCode = application.getCountryCode().toUpperCase();
                phoneNumber = phoneUtil.parse(contactNumber, countryCode);
                String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                phoneNo = formattedNumber;
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                // Falls back to the unformatted JID number so the name and number fields are never
                // left empty.
                phoneNo = contactNumber;
            }

            //retrieve personal image
            ArrayList<ArrayList> imageList = db.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE  chatroom_id = " + sqlLiteral(chatroomID));

            if(!imageList.isEmpty()){

                if(imageList.get(0).get(0) != null)
                    image = General.readImageFile(imageList.get(0).get(0).toString());
            }

            //assign name
            name = phoneNo;

        }

        //set text
        userName.setText(name);
        phoneNumber.setText(phoneNo);

        // Cancelling any pending Picasso load aimed at userPhoto keeps an older request from
        // replacing the picture set by the next call.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);
        //set the image
        General.displayPersonalPicture(getActivity().getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, image, name, defaultColor, chatroomID);

        //set the notification
        if(System.currentTimeMillis()/1000 >= muteTime){
            // Reached when the mute end time has passed or is 0, for example muteTime 0 against
            // any current clock; the switch is shown off and the until-date hidden. Otherwise the
            // switch shows on with an "Until" label.
            notification = true;
            dateDisplayer.setVisibility(View.GONE);
            muteNotificationRow.setVisibility(View.VISIBLE);
            alertSwitch.setChecked(false);
        }
        else{
            alertSwitch.setChecked(true);
            muteNotificationRow.setVisibility(View.VISIBLE);
            String dateTime = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
            dateDisplayer.setVisibility(View.VISIBLE);
            dateDisplayer.setText("Until " + dateTime);

        }

        // Attached after the initial setChecked calls above, so restoring the stored state does
        // not fire it.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Switching on only opens MainActivity's mute chooser; the chosen duration and the
                // reply handling are outside this listener.
                if(b){
                    //show the mute notification chooser
                    ((MainActivity)getActivity()).displayMuteNotification(null);
                }
                else{
                    //shift the back to active mode
                    notification = true;
                    // Clearing suggestedMuteTime makes the later mute-update reply store muteTime
                    // 0 and hide the until-date.
                    suggestedMuteTime = 0;
                    // The current time in epoch seconds is both written to the preference row and
                    // sent, formatted as an ISO 8601 UTC string, as the new mute validity.
                    long timestamp = System.currentTimeMillis() / 1000;
                    //get the date and time in format string
                    String dateTime = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timestamp);

                    //update the chatroom mute validity timestamp
                    String updateSQL = "UPDATE chatroom SET chatroom_mute_validity = 0 WHERE chatroom_belong_id = " +
                            sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID);

                    // The local chatroom row is unmuted at once, before the server replies.
                    db.freeStyleQuery(updateSQL);

                    //insert or update chatroom preference table
                    ArrayList<ArrayList> settingExist = db.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = " + sqlLiteral(chatroomID.replace("@" + BuildConfig.host, "")) + " AND tag = ''");

                    //check the setting exist or not
                    if(settingExist.isEmpty()){
                        //insert the chatroom preference
                        ChatroomPreference chatroomPreference = new ChatroomPreference();
                        chatroomPreference.setChat_room_id(chatroomID.replace("@" + BuildConfig.host, ""));
                        chatroomPreference.setShow_notification(1);
                        // The preference row keyed by the bare number with an empty tag receives
                        // the current timestamp, while the chatroom row above gets 0.
                        chatroomPreference.setMute_validity(timestamp);

                        //call add chatroom preference
                        db.addChatroomPreference(chatroomPreference);
                    }
                    else{
                        // The existing preference row is updated with the same timestamp and a
                        // show_notification of 1 that a new row would get.
                        db.freeStyleQuery("UPDATE chatroompreference SET mute_validity = '" + timestamp + "', show_notification = '" + 1 + "' " +
                                "WHERE chat_room_id = " + sqlLiteral(chatroomID.replace("@" + BuildConfig.host, "")) + " AND tag = ''");
                    }

                    dateDisplayer.setVisibility(View.GONE);

                    //remote update the setting
                    JsonObject jsonInput = new JsonObject();
                    //add property
                    jsonInput.addProperty("mobile", application.getUsername());
                    jsonInput.addProperty("chat_room_id", chatroomID.replace("@" + BuildConfig.host, ""));
                    // The server receives the formatted time string rather than the raw seconds.
                    jsonInput.addProperty("mute_validity", dateTime);
                    jsonInput.addProperty("show_notification", 1);

                    //assign the object to curl
                    Gson obj = new Gson();

                    ((MainActivity)getActivity()).callWebservice("/xun/user/setting/notification/chatroom/message/mute/update", CurlWebService.RequestMethod.POST, obj.toJson(jsonInput), null);
                }
            }
        });

        //init the store default ringtone else set the ringtone
        if(ringtone.equals("")){
            // An empty stored ringtone follows the app's chosen notification sound, or the app
            // default when none is chosen; a stored "default" in any letter case also becomes the
            // app default.
            if(!application.getNotificationSound().equals(""))
                ringtone = application.getNotificationSound();
            else
                ringtone = application.getDefaultNotificationSound();
        }
        else{
            //a stored "default" ringtone maps to the app's default sound
            if(ringtone.toLowerCase().equals("default")){
                ringtone = application.getDefaultNotificationSound();
            }
        }

        // "silent" in any letter case is shown as its own text, since it has no URI to look up.
        if(ringtone.toLowerCase().equals("silent")) {
            soundsNotificationSelected.setText(ringtone);
        }
        else{
            //retrieve the ringtone name
            if(getActivity() != null){
                // RingtoneManager resolves the URI so the row can show the sound's title rather
                // than the raw URI.
                Uri uri = Uri.parse(ringtone);
                Ringtone newRingTone = RingtoneManager.getRingtone(getActivity(), uri);

                // An unresolvable stored URI falls back to the app default sound, and ringtone is
                // changed in memory too so the picker opens on that sound.
                if(newRingTone == null){
                    uri = Uri.parse(application.getDefaultNotificationSound());
                    newRingTone = RingtoneManager.getRingtone(getActivity(), uri);
                    ringtone = application.getDefaultNotificationSound();
                }

                // Assumes the default sound resolves; a null here would throw.
                soundsNotificationSelected.setText(newRingTone.getTitle(getActivity()));

            }

        }

        //get the ringtone from picker dialog
        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySoundPicker();
            }
        });

        // Group chats hide the block row entirely; any other type shows it with a label and icon
        // that reflect the current block state.
        if(chatroomType.equals("group")){
            blockUserRow.setVisibility(View.GONE);
        }
        else{
            blockUserRow.setVisibility(View.VISIBLE);
            blockContactIcon.setVisibility(View.VISIBLE);
            // Blocked shows a grey "Unblock"; unblocked shows a red "Block".
            if(blocked){
                blockUserLabel.setText("Unblock");
                blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
                blockContactIcon.setImageResource(R.drawable.block_grey);
            }
            else{
                blockUserLabel.setText("Block ");
                blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
                blockContactIcon.setImageResource(R.drawable.block);
            }
        }

        //set the action
        clearContactChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(tag, "chatroom125: " + chatroomID);
                    //show the dialog
                if(getActivity() != null){
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Clear");
                    ((MainActivity)getActivity()).displayConfirmationDialog("Are you sure you want to clear messages in this chat?", "Cancel", "Clear", bundle);
                }
            }
        });

        //set the block action
        blockUserRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignores taps while a block request is in flight, and with no connection shows
                // the connection error instead of changing anything.
                if(!isProcessing){
                    if(getActivity() != null){

                        //check for connection
                        if(!networkConnection.checkConnection()){
                            //connection is not available
                            ((MainActivity)getActivity()).connectErrorDialog();
                        }
                        else{
                            // The flag is raised before either path runs; handleWebserviceCallBack
                            // lowers it.
                            isProcessing = true;
                            //connection success
                            JsonObject jsonInput = new JsonObject();
                            jsonInput.addProperty("mobile", application.getUsername());
                            jsonInput.addProperty("block_mobile", chatroomID.replace("@" + BuildConfig.host, ""));
                            Gson obj = new Gson();

                            // Blocking needs a confirmation dialog tagged "Block"; unblocking
                            // proceeds immediately, so jsonInput is sent here only on the unblock
                            // path.
                            if(!blocked){
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "Block");
                                ((MainActivity)getActivity()).displayConfirmationDialog("Block " + name + "? Blocked contacts will no longer be able to send you messages.", "Cancel", "Block", bundle);
                            }
                            else{
                                //delete the local blocked user and update the chatroom block status
                                db.freeStyleQuery("DELETE FROM blockeduser WHERE blocked_number = " + sqlLiteral(chatroomID.replace("@" + BuildConfig.host, "")));
                                // The local blocked-user row and the chatroom flag are cleared
                                // before the server call; the label and icon change only when the
                                // "/xun/user/unblock" reply arrives.
                                String updateSQL = "UPDATE chatroom SET chatroom_block = 0 WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID);
                                db.freeStyleQuery(updateSQL);

                                //show the loading dialog
                                ((MainActivity)getActivity()).displayLoadingDialog(null);
                                ((MainActivity)getActivity()).callWebservice("/xun/user/unblock", CurlWebService.RequestMethod.POST, obj.toJson(jsonInput), null);
                            }
                        }
                    }
                }
            }
        });

        // Reset each time the view is created.
        isNextPageClicked = false;

        //retrieve from the xmpp server
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                VCard vCard = null;
                try {

                    // Fetches the contact's vCard over the shared XMPP connection; any failure,
                    // including a malformed JID, is printed and leaves vCard null, so nothing
                    // below runs.
                    VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);

                    /** convert string to entitybarejid **/
                    EntityBareJid entityBareJid = null;
                    // entityBareFrom needs a local part and a domain, which the full chatroomID
                    // carries.
                    entityBareJid = JidCreate.entityBareFrom(chatroomID);

                    vCard = vCardManager.loadVCard(entityBareJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(vCard != null){

                    // image takes the vCard avatar even when it is null, so the redisplay below
                    // then draws without a photo.
                    image = vCard.getAvatar();
                    Log.i(tag, "name:" + image);

                    if(image != null){
                        String fileName = chatroomID + ".png";
                        // The avatar file is named after the bare number, and the written file's
                        // path is stored on the chatroom row so later reads of chatroom_image_path
                        // find it.
                        final String removeDomain = chatroomID.split("\\@")[0];
                        Log.i(tag, removeDomain);
                        //write the image file and update the chatroom
                        db.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = " + sqlLiteral(General.writeImageFile(getContext(), removeDomain, image)) + " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID));

                    }

                    //run on the ui thread
                    if(getActivity() != null){
                        // Views may only be touched on the UI thread; the activity check guards
                        // against the fragment having detached while the fetch ran.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);
                                //set the image
                                General.displayPersonalPicture(getActivity().getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, image, name, defaultColor, chatroomID);
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "");
                                ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", bundle);
                            }
                        });
                    }

                }

                return null;
            }
        };
        // Runs with no parameters; the work is done entirely from fields of this fragment.
        task.execute(new Void[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Opens the system notification-sound picker with default and silent choices, preselecting the
     * current sound when it resolves and the system default otherwise.
     */
    private void displaySoundPicker() {
        Log.i(tag, "displaySoundPicker()");
        // Launch the ringtone picker
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // Set ringtone type
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        // Show system default
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

        // Get default ringtone
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

        // Show silent
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

        // Title
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

        // Check if previous ringtone was "Silent" then don't set it
        if (ringtone.equals("Silent")) { // Do not set ringtone
            // Only the exact text "Silent" skips preselection, so nothing is highlighted in the
            // picker.
            Log.i(tag, "Silent");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {

            // If previous ringtone is not "SILENT", try get the ringtone
            // for Uri
            Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));

            // A URI that RingtoneManager cannot resolve is replaced by the system default
            // notification URI for preselection only; ringtone itself is unchanged.
            if(r != null) {
                // Set default ringtone
                Log.i(tag, ringtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
            }
            // If uri cannot be found, select system default
            else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

        }

        // Request code 4 identifies this picker's result in onActivityResult.
        startActivityForResult(intent, 4);

    }

    /**
     * Handles the picker's result: maps the choice to a stored value, saves it on the chatroom
     * row, updates the label and then resolves ringtone in memory for later use.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = "
                + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 must match the one used in displaySoundPicker.
        if(requestCode == 4 && resultCode == Activity.RESULT_OK) {
            try {

                Log.i(tag, "Picked ringtone = "
                        + android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null picked URI is how the picker reports that Silent was chosen.
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String returnText;

                // Get the selected ringtone
                if (uri != null) {
	                // A URI that fails to resolve makes the getTitle call throw; the catch below
	                // prints it and nothing is saved.
	                Ringtone localRingtone = RingtoneManager.getRingtone(
                            getActivity(), uri);
	                Log.i(tag, "Chosen ringtone = " + uri.toString()
                            + ", Title = " + localRingtone.getTitle(getActivity()));
                    returnText = localRingtone.getTitle(getActivity());

                    // Choosing the app default stores an empty value, so the chat follows the
                    // app-wide sound; the label shows the app's notification sound, or the default
                    // when that does not resolve.
                    if(uri.toString().equals(application.getDefaultNotificationSound())){
                        //set to notification default
                        ringtone = "";
                        uri = Uri.parse(application.getNotificationSound());
                        localRingtone = RingtoneManager.getRingtone(
                                getActivity(), uri);

                        if(localRingtone == null){
                            uri = Uri.parse(application.getDefaultNotificationSound());
                            localRingtone = RingtoneManager.getRingtone(
                                    getActivity(), uri);
                        }

                        returnText = localRingtone.getTitle(getActivity());
                    }
                    else {
                        // Set the new ringtone
                        Log.i(tag, "ringtone : " + (uri.toString().equals("") ? "Silent" : uri.toString()));
                        // An empty URI string is stored as "Silent"; any other URI is stored as
                        // is.
                        ringtone = (uri.toString().equals("") ? "Silent" : uri.toString());
                    }
                } else {
                    // "Silent" was selected
                    returnText = "Silent";
                    // The label and stored value are both the literal "Silent", which
                    // displaySoundPicker checks for.
                    ringtone = "Silent";
                }

                //update the ringtone on database
                db.freeStyleQuery("UPDATE chatroom SET chatroom_ringtone = " + sqlLiteral(ringtone) + " WHERE chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID));
                // The activity is told of the change after the row is updated, using the same
                // empty "type" as the vCard refresh.
                Bundle bundle = new Bundle();
                bundle.putString("type", "");
                if(getActivity() != null)
                    ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", bundle);
                soundsNotificationSelected.setText(returnText);

                //init the store default ringtone else set the ringtone
                if(ringtone.equals("")){
                    // Runs after the save, so the database keeps the empty "follow app sound"
                    // value while ringtone in memory becomes a concrete URI for the next picker
                    // launch.
                    if(!application.getNotificationSound().equals(""))
                        ringtone = application.getNotificationSound();
                    else
                        ringtone = application.getDefaultNotificationSound();
                }
                else{
                    //a stored "default" ringtone maps to the app's default sound
                    if(ringtone.toLowerCase().equals("default")){
                        ringtone = application.getDefaultNotificationSound();
                    }
                }

            } catch (Exception ex) {
                // Any failure in this block, such as a null Ringtone, is printed and the remaining
                // steps are skipped.
                ex.printStackTrace();
            }

        }


    }

    /**
     * Receives web service replies from MainActivity by request path; only the block, unblock and
     * mute-update paths change state. Every reply, matched or not, clears isProcessing and
     * dismisses the loading dialog.
     */
    public void handleWebserviceCallBack(String requestName, CurlResponse response, Bundle bundle){

        response.getData();

        // The block reply flips the UI to the grey "Unblock" state and reports image,
        // notification, ringtone and blocked in the bundle.
        if(requestName.equals("/xun/user/block")){
            blocked = true;
            blockUserLabel.setText("Unblock");
            blockUserLabel.setTextColor(Color.parseColor("#8C8C8C"));
            blockContactIcon.setImageResource(R.drawable.block_grey);
            //return the block status

            Bundle newbundle = new Bundle();
            newbundle.putString("type", "");
            newbundle.putByteArray("image", image);
            newbundle.putBoolean("notification", notification);
            newbundle.putString("ringtone", ringtone);
            newbundle.putBoolean("blocked", blocked);

            if(getActivity() != null)
                ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", newbundle);
        }
        else if(requestName.equals("/xun/user/unblock")){
            // The unblock reply restores the red "Block" state; the local rows were already
            // cleared when the request was sent.
            blocked = false;
            blockUserLabel.setText("Block");
            blockUserLabel.setTextColor(Color.parseColor("#FF3B30"));
            blockContactIcon.setImageResource(R.drawable.block);
            //return the block status

            Bundle newbundle = new Bundle();
            newbundle.putString("type", "");
            newbundle.putByteArray("image", image);
            newbundle.putBoolean("notification", notification);
            newbundle.putString("ringtone", ringtone);
            newbundle.putBoolean("blocked", blocked);

            if(getActivity() != null)
                ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", newbundle);

        }
        else if(requestName.equals("/xun/user/setting/notification/chatroom/message/mute/update")){
            //show the mute time
            try{
                // A mute-update reply marks notification false unless the new mute time is 0. A
                // muteTime of 0 hides the until-date instead of showing the start of the epoch.
                notification = suggestedMuteTime == 0;
                //update the new mute time
                muteTime = suggestedMuteTime;
                // The muted state, muteTime and showNotification all come from values set before
                // the request, not from the response. For example, suggestedMuteTime 0 makes
                // notification true and muteTime 0.
                showNotification = showNotificationStatus;

                // The bundle built below also carries muteNotification and showNotification, which
                // the block and unblock bundles lack.
                if(muteTime == 0){
                    dateDisplayer.setVisibility(View.GONE);
                }
                else{
                    dateDisplayer.setVisibility(View.VISIBLE);
                    String dateTime = DateTimeFormatting.getDateTime("dd/MM/yyyy, h:mm a", muteTime);
                    dateDisplayer.setText("Until " + dateTime);
                }

                Bundle newbundle = new Bundle();
                newbundle.putString("type", "");
                newbundle.putByteArray("image", image);
                newbundle.putBoolean("notification", notification);
                newbundle.putString("ringtone", ringtone);
                newbundle.putBoolean("blocked", blocked);
                newbundle.putLong("muteNotification", muteTime);
                newbundle.putInt("showNotification", showNotification);

                if(getActivity() != null)
                    ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", newbundle);

            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // Reset after every reply so the block row accepts taps again.
        isProcessing = false;
        if(getActivity() != null)
            ((MainActivity)getActivity()).dismissLoadingDialog();

    }

    /**
     * Clears the chat history after the user confirms; business chatrooms keep their messages, but
     * the activity is still told the clear finished.
     */
    public void clearChatroom(Bundle bundle){

        //update and remove the chat from database
        if(!chatroomType.equals("business")){
            // The chatroom summary is blanked (unread count, last message, sender and timestamp)
            // and then every message row of this chatroom for the current user is deleted.
            String sql = "UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0' WHERE chatroom_belong_id = " +
                    sqlLiteral(application.getUsername()) + " AND chatroom_id = " + sqlLiteral(chatroomID);
            db.freeStyleQuery(sql);
            //remove from chat
            db.freeStyleQuery("DELETE FROM chat WHERE msg_chatroom_belong_id = " + sqlLiteral(application.getUsername()) + " AND msg_chatroom_id = " + sqlLiteral(chatroomID));
        }

        // "Clear Chat" in the bundle tells the activity to refresh its chat view; the loading
        // dialog is dismissed here rather than in a web service callback.
        if(getActivity() != null){
            Bundle newbundle = new Bundle();
            newbundle.putString("type", "Clear Chat");
            newbundle.putByteArray("image", image);
            newbundle.putBoolean("notification", notification);
            newbundle.putString("ringtone", ringtone);
            newbundle.putBoolean("blocked", blocked);

            if(getActivity() != null)
                ((MainActivity)getActivity()).onFragmentCallBack("Contact Profile", newbundle);

            ((MainActivity)getActivity()).dismissLoadingDialog();
        }

    }

    /**
     * Repeats onViewCreated's name, number and photo lookup so edits to the contact list show when
     * the screen resumes; it needs the views bound in onViewCreated and an attached activity.
     */
    public void loadContactProfile(){
        String contactNumber = chatroomID.split("\\@")[0];

        ArrayList<ArrayList> data = db.freeStyleSelect("SELECT name, phone_number FROM contactlist WHERE phone_number = " + sqlLiteral(contactNumber));
        //query the data to get the image, name and phone no
        Log.i(tag, "check=>" + contactNumber);

        // A contact-list match gives the contact name and its formatted number; otherwise the
        // formatted JID number is used as the name and the photo comes from the chatroom row.
        if(!data.isEmpty()){
            name = data.get(0).get(0).toString();
            phoneNo = data.get(0).get(1).toString();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            //get the format telephone no according to country
            try {
                PhoneNumber phoneNumber = null;
                String countryCode = application.getCountryCode().toUpperCase();
                phoneNumber = phoneUtil.parse(phoneNo, countryCode);
                String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                phoneNo = formattedNumber;
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }

            //retrieve personal image
            ArrayList<ArrayList> imageList = db.freeStyleSelect("SELECT image FROM contactlist WHERE  phone_number = " + sqlLiteral(contactNumber));

            if(!imageList.isEmpty()){

                if(imageList.get(0).get(0) != null)
                    image = General.readImageFile(imageList.get(0).get(0).toString());
            }

        }
        else{
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            //get the format telephone no according to country
            try {
                PhoneNumber phoneNumber = null;
                String countryCode = application.getCountryCode().toUpperCase();
                phoneNumber = phoneUtil.parse(contactNumber, countryCode);
                String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                phoneNo = formattedNumber;
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                phoneNo = contactNumber;
            }

            //retrieve personal image
            ArrayList<ArrayList> imageList = db.freeStyleSelect("SELECT chatroom_image_path FROM chatroom WHERE  chatroom_id = " + sqlLiteral(chatroomID));

            if(!imageList.isEmpty()){

                if(imageList.get(0).get(0) != null)
                    image = General.readImageFile(imageList.get(0).get(0).toString());
            }

            //assign name
            name = phoneNo;

        }

        //set text
        userName.setText(name);
        phoneNumber.setText(phoneNo);

        Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);
        //set the image
        General.displayPersonalPicture(getActivity().getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, image, name, defaultColor, chatroomID);
    }

    /**
     * Runs after onViewCreated on each resume, so the profile is read from the database again even
     * on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadContactProfile();
    }

    /**
     * String.valueOf turns a null into the text "null", and sqlEscapeString wraps the result in
     * single quotes with any embedded single quote doubled, giving a quoted literal for the
     * concatenated SQL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Fills and returns a MemoryInfo snapshot from the system ActivityManager; it needs an
     * attached activity.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
