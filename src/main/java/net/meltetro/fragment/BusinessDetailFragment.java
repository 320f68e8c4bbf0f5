/*
 * Shows one business's profile and lets the user follow or unfollow it, mute or unmute its
 * notifications, pick a notification sound and clear its chat. onCreate fills the public fields
 * from the local business table, then lets bundle values replace them depending on parentFragment.
 * onViewCreated binds those fields to views, wires the listeners and asks the server for a fresh
 * profile. Each request goes through MainActivity.callWebservice, and handleWebserviceCallBack
 * takes the replies: it writes SQLite rows, refreshes the views and hands a bundle to
 * MainActivity.onFragmentCallBack under the "Business Detail" key. The isProcessing flag is set
 * before a request and cleared in that callback, and the follow button and context menu ignore
 * input while it is set.
 */
package net.meltetro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Business;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

/**
 * The fields are public and are read and written both by the lifecycle methods and by
 * handleWebserviceCallBack. Whichever ran last decides what later bundles, database records and
 * views show.
 */
public class BusinessDetailFragment extends Fragment {
    /**
     * Uses the runtime class's simple name, so a subclass would log under its own name.
     */
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    /**
     * The instance is used only for addBusiness. Every other query goes through the static
     * freeStyleSelect and freeStyleQuery.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * Checked before follow, unfollow and the profile fetch. With no connection those requests are
     * not sent at all.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    /**
     * Keys only the ringtone UPDATE in onActivityResult, matched against chatroom_id. It starts as
     * "" and is not set from the bundle in onCreate.
     */
    public  String          chatroomID = "";
    /**
     * The id sent to the unfollow request. onCreate takes it from the bundle, then from
     * business_user_uuid when a table row exists, and the follow reply replaces it with the uuid
     * the server returns.
     */
    public  String          userUuid = "";
    /**
     * The business id. It keys the business, chatroom, chatroompreference and tag queries and goes
     * into every follow and profile request.
     */
    public  String          uuid = "";
    public  String          name = "";
    public  String          departmentName = "";
    /**
     * Raw picture bytes, or null when there is no picture. They come from the stored image file,
     * the bundle or a decoded base64 avatar, and are passed to General.displayBusinessPicture,
     * which also gets the name.
     */
    public  byte[]          image = null;
    public  String          chatroomType = "";
    public  String          email = "";
    public  String          website = "";
    public  String          address1 = "";
    public  String          address2 = "";
    public  String          city = "";
    public  String          state = "";
    public  String          postal = "";
    public  String          country = "";
    public  String          info = "";
    public  boolean         verified = false;
    public  int             status = 0;
    public  String          companySize = "";
    /**
     * Defaults to the moment the fragment is created. A non-"0" stored value, a non-zero bundle
     * value or a parsable server date replaces it.
     */
    public  Date            createdDate = new Date();
    public  boolean         followed = false;
    /**
     * true means not muted. onViewCreated recomputes it from muteTime, so the value read from the
     * bundle in onCreate only lasts until then.
     */
    public  boolean         notification = false;
    /**
     * Holds a ringtone URI string, "Silent", "default" (any case) or "" for "follow the app's
     * notification sound". onViewCreated and onActivityResult resolve "" and "default" to real
     * URIs in memory.
     */
    public  String          ringtone = "";
    public  boolean         pinned = false;
    public  long            pinnedTimestamp = 0;
    public  boolean         blocked = false;
    public LinearLayout     verifiedColumn;
    public  TextView        businessLocation;
    public  LinearLayout    clearBusinessChatRow, muteBusinessNotification;
    public ImageView        businessPhoto;
    public SwitchCompat     alertSwitch;
    private TextView        soundsNotificationSelected;
    public View             line1, line2, line3;

    public LinearLayout     businessCountryRow;
    public ImageView        businessCountryFlag;

    public EmojiTextView businessName, businessDepartmentName;
    public TextView         businessInitial, businessCountry,
            businessInfo, businessWebsite, businessEmail;
    public Button businessFollowBtn;

    public ImageView        blockBusinessIcon;
    public TextView         blockBusinessLabel;
    public LinearLayout     blockBusiness;

    /**
     * Mute expiry in epoch seconds, since it is compared with System.currentTimeMillis() / 1000. 0
     * or any past value means not muted.
     */
    public  long            muteTime = 0;
    /**
     * Copied into muteTime when the mute-update reply arrives, as is showNotificationStatus into
     * showNotification. Nothing in this class writes either of them, so whoever starts a mute
     * update has to set them first.
     */
    public  long            suggestedMuteTime = 0;
    public int showNotificationStatus = 1;
    public int showNotification = 1;
    /**
     * The name of the screen that opened this one. It decides which bundle keys onCreate reads,
     * which rows onViewCreated hides and which bundle the follow and unfollow replies send back.
     */
    public String parentFragment = "";
    /**
     * The "more" menu item sets this before it opens the context menu. onCreateContextMenu builds
     * items only while it is set and then clears it, so a long press on its own gets an empty
     * menu.
     */
    public boolean isNotOnLongClick = false;
    /**
     * Set when a follow, unfollow or profile request starts and cleared at the end of
     * handleWebserviceCallBack. If a reply never arrives, it stays set and the follow button and
     * context menu stay inert.
     */
    public boolean isProcessing = false;
    /**
     * Reset to false in onViewCreated. Each context-menu action returns at once while it is true.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // Must be assigned before the query below, which needs getUsername for the owner filter.
        application = (XunApplication) getActivity().getApplication();

        // Get data from previous fragment
        if(getArguments() != null) {
            Bundle bundle = getArguments();
            Log.i(tag, "get=>" + bundle);

            parentFragment = bundle.getString("parentFragment", "");
            userUuid = bundle.getString("userUuid", "");
            uuid = bundle.getString("uuid", "");

            // The column order fixes the indexes read below, 0 to 17, so adding or moving a column
            // means shifting every get(n). Only the first row is used. Both values are
            // quote-doubled by escapeSql.
            ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect("" +
                    "SELECT id, " +
                            "business_name, " +
                            "business_image_path, " +
                            "business_email, " +
                            "business_website, " +
                            "business_address_1, " +
                            "business_address_2, " +
                            "business_city, " +
                            "business_state, " +
                            "business_postal, " +
                            "business_country, " +
                            "business_info, " +
                            "business_verified, " +
                            "business_status, " +
                            "business_company_size, " +
                            "business_followed, " +
                            "business_created_date, " +
                            "business_user_uuid " +
                    "FROM business " +
                    "WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' " +
                    "AND business_uuid = '" + escapeSql(uuid) + "'");

            // With no matching row, every field keeps its declared default ("" / false / 0 / now)
            // unless the bundle fills it below.
            if (!results.isEmpty()) {
                Log.i(tag, "business=>" + results);
                if (results.get(0).get(1) != null) {
                    name = results.get(0).get(1).toString();
                }

                // A null path or a failed read both leave image null, and the display code then
                // falls back to its no-picture rendering.
                if (results.get(0).get(2) != null) {
                    try {
                        image = General.readImageFile(results.get(0).get(2).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        image = null;
                    }
                } else {
                    image = null;
                }

                if (results.get(0).get(3) != null) {
                    email = results.get(0).get(3).toString();
                }
                if (results.get(0).get(4) != null) {
                    website = results.get(0).get(4).toString();
                }
                if (results.get(0).get(5) != null) {
                    address1 = results.get(0).get(5).toString();
                }
                if (results.get(0).get(6) != null) {
                    address2 = results.get(0).get(6).toString();
                }
                if (results.get(0).get(7) != null) {
                    city = results.get(0).get(7).toString();
                }
                if (results.get(0).get(8) != null) {
                    state = results.get(0).get(8).toString();
                }
                if (results.get(0).get(9) != null) {
                    postal = results.get(0).get(9).toString();
                }
                if (results.get(0).get(10) != null) {
                    country = results.get(0).get(10).toString();
                }
                if (results.get(0).get(11) != null) {
                    info = results.get(0).get(11).toString();
                }
                // Only the exact string "1" counts as verified. "0", "true" or any other value
                // gives false. The followed column at index 15 follows the same rule.
                if (results.get(0).get(12).toString().equals("1")) {
                    verified = true;
                } else {
                    verified = false;
                }
                if (results.get(0).get(13) != null) {
                    // The column has to hold a decimal integer string. "2" gives 2, while text
                    // such as "active" would make Integer.valueOf throw.
                    status = Integer.valueOf(results.get(0).get(13).toString());
                }
                if (results.get(0).get(14) != null) {
                    companySize = results.get(0).get(14).toString();
                }
                if (results.get(0).get(15).toString().equals("1")) {
                    followed = true;
                } else {
                    followed = false;
                }
                Date tempDate = new Date();
                // The stored created date is in epoch milliseconds (addBusiness stores getTime())
                // and "0" means unset.
                if (!results.get(0).get(16).toString().equals("0")) {
                    tempDate.setTime(Long.valueOf(results.get(0).get(16).toString()));
                    createdDate = tempDate;
                }
                // business_user_uuid
                if (results.get(0).get(17) != null) {
                    userUuid = results.get(0).get(17).toString();
                }
            }

            // For a search result, each bundle key replaces the table value with a default of "",
            // false or 0. A key missing from the bundle therefore blanks a field that was loaded
            // from the table. image and createdDate are the exceptions, replaced only when the
            // bundle has a non-null array or a non-zero time.
            if(parentFragment.equals("Search Business")) {
                name = bundle.getString("name", "");
                email = bundle.getString("email", "");
                website = bundle.getString("website", "");
                address1 = bundle.getString("address1", "");
                address2 = bundle.getString("address2", "");
                city = bundle.getString("city", "");
                state = bundle.getString("state", "");
                postal = bundle.getString("postal", "");
                country = bundle.getString("country", "");
                info = bundle.getString("info", "");
                verified = bundle.getBoolean("verified", false);
                status = bundle.getInt("status", 0);
                companySize = bundle.getString("companySize", "");

                if(bundle.getByteArray("image") != null) {
                    image = bundle.getByteArray("image");
                }

                if(bundle.getLong("createdDate", 0) != 0) {
                    createdDate = new Date(bundle.getLong("createdDate", 0));
                }
                followed = bundle.getBoolean("followed", false);
            }
            // A Chat Inbox opener supplies the chat settings. A missing notification key means not
            // muted, and a missing ringtone key means the app's default sound.
            if(parentFragment.equals("Chat Inbox")) {
                uuid = bundle.getString("uuid", "");
                departmentName = bundle.getString("departmentName", "");
                notification = bundle.getBoolean("notification", true);
                ringtone = bundle.getString("ringtone", application.getDefaultNotificationSound());
                pinned = bundle.getBoolean("pinned", false);
                pinnedTimestamp = bundle.getLong("pinnedTimestamp", 0);
                blocked = bundle.getBoolean("blocked", false);
            }

            // Read for every parent, but onViewCreated overwrites muteTime from the chatroom table
            // when a row exists, or resets it to 0 when there is none.
            muteTime = bundle.getLong("muteNotification", 0);
            showNotification = bundle.getInt("showNotification", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_business_detail, container, false);
        // MainActivity code can check this value to know which screen is on top.
        application.setCurrentViewFragment("Business Detail");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(name);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).invalidateOptionsMenu();
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Allow the toolbar drop shadow to display
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        LinearLayout infoHeader = view.findViewById(R.id.businessInfoHeader);
        businessInitial         = view.findViewById(R.id.businessInitial);
        businessPhoto           = view.findViewById(R.id.businessPhoto);

        // View.setElevation exists only from API 21. Below that, the header has no shadow matched
        // to the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            infoHeader.setElevation(((MainActivity) getActivity()).toolbar.getElevation());
        }

        // Cancelling any pending Picasso load into businessPhoto keeps an older request from
        // overwriting the picture that displayBusinessPicture is about to set.
        Picasso.with(getActivity().getApplicationContext())
                .cancelRequest(businessPhoto);
        General.displayBusinessPicture(
                getActivity().getApplicationContext(),
                application.getScreenDensity(),
                businessInitial,
                businessPhoto,
                image,
                name);

        businessName = view.findViewById(R.id.businessName);
        businessName.setText(name);

        verifiedColumn = view.findViewById(R.id.verifiedColumn);
        if (verified) {
            verifiedColumn.setVisibility(View.VISIBLE);
        } else {
            verifiedColumn.setVisibility(View.GONE);
        }

        LinearLayout businessDepartmentNameRow = view.findViewById(R.id.businessDepartmentNameRow);
        businessDepartmentName = view.findViewById(R.id.businessDepartmentName);
        // The department row is always hidden. departmentName is read from the bundle but never
        // shown.
        businessDepartmentNameRow.setVisibility(View.GONE);

        businessCountryRow = view.findViewById(R.id.businessCountryRow);
        businessCountry = view.findViewById(R.id.businessCountry);
        // Both branches make the row visible and differ only in the text, so an empty or null
        // country shows an empty row instead of hiding it.
        if(country != null && !country.equals("")) {
            businessCountryRow.setVisibility(View.VISIBLE);
            businessCountry.setText(country);
        } else {
            businessCountryRow.setVisibility(View.VISIBLE);
            businessCountry.setText("");
        }

        businessInfo = view.findViewById(R.id.businessInfo);
        businessWebsite = view.findViewById(R.id.businessWebsite);
        businessEmail = view.findViewById(R.id.businessEmail);
        businessInfo.setText(info);
        businessWebsite.setText(website);
        businessEmail.setText(email);

        LinearLayout muteBusinessNotificationRow = view.findViewById(R.id.businessNotificationsRow);
        TextView alertLabel = view.findViewById(R.id.alertLabel);
        alertSwitch = view.findViewById(R.id.alertSwitch);
        LinearLayout soundsNotificationRow = view.findViewById(R.id.soundsNotificationRow);
        TextView soundsLabel = view.findViewById(R.id.soundsLabel);
        soundsNotificationSelected = view.findViewById(R.id.soundsNotificationSelected);
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        line3 = view.findViewById(R.id.line3);
        clearBusinessChatRow = view.findViewById(R.id.clearBusinessChatRow);
        businessFollowBtn   = view.findViewById(R.id.businessFollowBtn);

        // Screens opened from the following list or the blocked list hide the notification, sound
        // and clear-chat rows together with their divider lines. The views are still bound, so the
        // code below runs as usual.
        if(parentFragment.equals("Following") || parentFragment.equals("Blocked Business")) {
            muteBusinessNotificationRow.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            clearBusinessChatRow.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            soundsNotificationRow.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
        }

        // The lookup matches only on the business uuid, not on the owner. If the row's column is
        // null, muteTime keeps the bundle value, and with no row at all it becomes 0.
        ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect("SELECT chatroom_mute_validity FROM chatroom WHERE chatroom_business_uuid = '" + escapeSql(uuid) + "'");
        if (!results.isEmpty()) {
            if (results.get(0).get(0) != null) {
                muteTime = Long.valueOf(results.get(0).get(0).toString());
            }
        } else {
            muteTime = 0;
        }

        // Example: at now = 1000 s and muteTime = 1500, 1000 < 1500, so the chat counts as muted,
        // notification is false and the switch is checked. With muteTime = 0, any current time is
        // >= 0, so the switch starts off.
        if (System.currentTimeMillis() / 1000 >= muteTime) {
            notification = true;
            alertSwitch.setChecked(false);
        } else {
            notification = false;
            alertSwitch.setChecked(true);
        }
        // The listener is attached only after the setChecked call above, so restoring the initial
        // state does not fire an unmute or open the mute dialog.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on only calls MainActivity.displayMuteNotification with null.
                // The switch on its own writes nothing to the database and sends no request.
                if (isChecked) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", uuid);
                    bundle.putString("type", "");
                    bundle.putByteArray("image", image);
                    bundle.putString("email", email);
                    bundle.putString("name", name);
                    bundle.putString("website", website);
                    bundle.putByteArray("image", image);
                    bundle.putString("address1", address1);
                    bundle.putString("address2", address2);
                    bundle.putString("city", city);
                    bundle.putString("state", state);
                    bundle.putString("postal", postal);
                    bundle.putString("country", country);
                    bundle.putString("info", info);
                    bundle.putBoolean("verified", verified);
                    bundle.putInt("status", status);
                    bundle.putString("companySize", companySize);
                    bundle.putBoolean("followed", followed);
                    bundle.putBoolean("notification", notification);
                    bundle.putString("ringtone", ringtone);
                    bundle.putBoolean("blocked", blocked);
                    bundle.putLong("muteNotification", muteTime);
                    bundle.putInt("showNotification", showNotification);

                    ((MainActivity) getActivity()).displayMuteNotification(null);
                } else {
                    // Turning the switch off unmutes at once, in this order: the chatroom row's
                    // validity goes to 0, the business-level preference row is upserted, the
                    // server is told, and the parent gets a callback without waiting for the
                    // reply.
                    notification = true;
                    String updateChatroomSqlQuery = "";

                    // One timestamp is used three ways. It is stored as epoch seconds in
                    // chatroompreference, formatted as an ISO UTC string for the server, and it is
                    // also the expiry itself. Because now >= now, a validity equal to the current
                    // second already reads as not muted.
                    long timeStamp = System.currentTimeMillis() / 1000;    // Current time in seconds
                    String muteValidity = DateTimeFormatting.getDateTime("yyyy-MM-dd'T'HH:mm:ss'Z'", timeStamp);
                    String chatroomPreferenceSqlQuery = "";

                    updateChatroomSqlQuery = "UPDATE chatroom SET chatroom_mute_validity = 0 "
                            + "WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' "
                            + "AND chatroom_business_uuid = '" + escapeSql(uuid) + "'";

                    DatabaseHelper.freeStyleQuery(updateChatroomSqlQuery);

                    // The row with tag '' is the preference for the business as a whole, keyed by
                    // the business uuid. Inserting only when the row is missing and updating
                    // otherwise keeps a single such row.
                    ArrayList<ArrayList> chatroomPreferenceResult = DatabaseHelper.freeStyleSelect("SELECT id FROM chatroompreference WHERE chat_room_id = '" + escapeSql(uuid) + "' AND tag = ''");
                    if (chatroomPreferenceResult.isEmpty()) {
                        final ChatroomPreference chatroomPreference = new ChatroomPreference();
                        chatroomPreference.setChat_room_id(uuid);
                        chatroomPreference.setShow_notification(1);
                        chatroomPreference.setMute_validity(timeStamp);

                        DatabaseHelper.addChatroomPreference(chatroomPreference);
                    } else {
                        chatroomPreferenceSqlQuery = "UPDATE chatroompreference SET mute_validity = '" + timeStamp + "', show_notification = '1" + "' " +
                                "WHERE chat_room_id = '" + escapeSql(uuid) + "' AND tag = ''";

                        DatabaseHelper.freeStyleQuery(chatroomPreferenceSqlQuery);
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("type", "");
                    bundle.putByteArray("image", image);
                    bundle.putBoolean("notification", notification);
                    bundle.putString("ringtone", ringtone);
                    bundle.putBoolean("blocked", blocked);
                    bundle.putLong("muteNotification", muteTime);
                    bundle.putInt("showNotification", showNotification);

                    // The request body carries the username as mobile, the business uuid as
                    // chat_room_id, the formatted validity and show_notification 1. The reply is
                    // handled in the mute-update branch at the end of handleWebserviceCallBack.
                    final JsonObject jsonInput = new JsonObject();
                    jsonInput.addProperty("mobile", application.getUsername());
                    jsonInput.addProperty("chat_room_id", uuid);
                    jsonInput.addProperty("mute_validity", muteValidity);
                    jsonInput.addProperty("show_notification", 1);
                    Gson gson = new Gson();

                    ((MainActivity) getActivity()).callWebservice("/xun/user/setting/notification/chatroom/message/mute/update",
                                            CurlWebService.RequestMethod.POST,
                                            gson.toJson(jsonInput),
                                            null);

                    // The activity can be gone by the time the user toggles the switch, and
                    // casting a null activity would throw, so the callback is sent only while it
                    // is attached.
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle);
                    }
                }
            }
        });

        // The row clears nothing on its own. It opens a confirmation whose bundle has type
        // "Clear", and the clearing itself is done by clearBusinessChatroom.
        clearBusinessChatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("type", "Clear");

                    ((MainActivity) getActivity()).displayConfirmationDialog(
                            "Are you sure you want to clear messages in this business?",
                            "Cancel",
                            "Clear",
                            bundle
                            );
                }
            }
        });

        // Resolution order: an empty ringtone takes the app's chosen sound, or the default sound
        // if that is also empty, and "default" in any case becomes the default sound. Example:
        // ringtone "" with an app sound "x" gives "x"; ringtone "DEFAULT" gives the default sound.
        if (ringtone.equals("")) {
            if (!application.getNotificationSound().equals("")) {
                ringtone = application.getNotificationSound();
            } else {
                ringtone = application.getDefaultNotificationSound();
            }
        } else if (ringtone.toLowerCase().equals("default")){
            ringtone = application.getDefaultNotificationSound();
        }
        // Silent has no URI, so the stored text itself is shown. The comparison ignores case,
        // while displaySoundPicker checks for the exact "Silent".
        if(ringtone.toLowerCase().equals("silent")) {
            soundsNotificationSelected.setText(ringtone);
        } else {
            Uri ringtoneUri;
            Ringtone localRingtone;

            // RingtoneManager.getRingtone returns null for a URI it cannot resolve, such as a
            // sound missing on this device. The code then swaps in the default sound and stores it
            // in ringtone, so the label and the picker's preselection agree.
            if(getActivity() != null) {
                ringtoneUri     = Uri.parse(ringtone);
                localRingtone  = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                if (localRingtone == null) {
                    ringtoneUri     = Uri.parse(application.getDefaultNotificationSound());
                    localRingtone  = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                    ringtone        = application.getDefaultNotificationSound();
                }
                soundsNotificationSelected.setText(localRingtone.getTitle(getActivity()));
            }
        }

        soundsNotificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoundPicker();
            }
        });

        // Taps are ignored while a request is in flight. Otherwise a connected device shows the
        // loading dialog, marks isProcessing and sends either a follow POST with uuid and
        // username, or an unfollow GET keyed by the URL-encoded userUuid. followed decides which
        // one.
        businessFollowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isProcessing) {
                    return;
                }
                // Follow / Unfollow
                if(getActivity() != null) {

                    if(!networkConnection.checkConnection()) {
                        ((MainActivity) getActivity()).connectErrorDialog();
                    } else {

                        ((MainActivity) getActivity()).displayLoadingDialog(null);
                        isProcessing = true;

                        if(!followed) {

                            JsonObject jsonInput = new JsonObject();
                            jsonInput.addProperty("business_id", uuid);
                            jsonInput.addProperty("mobile", application.getUsername());
                            Gson gson = new Gson();
                            ((MainActivity) getActivity()).callWebservice(
                                    "/xun/business/follow",
                                    CurlWebService.RequestMethod.POST,
                                    gson.toJson(jsonInput),
                                    null);

                        } else {
                            String encodedUserUuid = "";
                            try {
                                // URLEncoder throws this only for an unsupported charset name. If
                                // that happened, encodedUserUuid would stay "" and the request
                                // would go out with an empty id.
                                encodedUserUuid = URLEncoder.encode(userUuid, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            ((MainActivity) getActivity()).callWebservice(
                                    "/xun/business/unfollow" + "?id=" + encodedUserUuid,
                                    CurlWebService.RequestMethod.GET,
                                    "",
                                    null);

                        }
                    }
                }
            }
        });

        // Setup follow button status
        setFollowingStatus();

        // Returning to this screen resets the flag, so the context-menu actions work again.
        isNextPageClicked = false;
        // Checking and update business status
        if(networkConnection.checkConnection() && getActivity() != null) {
            // The flag also covers the profile fetch, so follow taps and the context menu are
            // ignored until its reply clears it. When offline, no fetch is sent and the flag is
            // left as it was.
            isProcessing = true;

            String encodedUuid = "";
            try {
                encodedUuid = URLEncoder.encode(uuid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ((MainActivity) getActivity()).callWebservice(
                    "/xun/business/profile/get" + "?business_id=" + encodedUuid,
                    CurlWebService.RequestMethod.GET,
                    "",
                    null);
        }
    }

    /**
     * Reads business_followed for this uuid, filtered only by business_uuid, and styles the button
     * to match. An empty result keeps the current followed value. Only "1" counts as followed.
     */
    public void setFollowingStatus() {
        Log.i(tag, "business_user_belong_id = '" + userUuid + "' AND business_uuid = '" + uuid + "'");
        ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect("SELECT business_followed FROM business" +
                " WHERE business_uuid = '" + escapeSql(uuid) + "'");
        if (!result.isEmpty()) {
            if (result.get(0).get(0).toString().equals("1")) {
                Log.i(tag, "Followed = true");
                followed = true;
            } else {
                Log.i(tag, "Followed = false");
                followed = false;
            }
        } else {
            Log.i(tag, "Followed = empty");
        }

        // Padding is set after the background because setting a background resource can replace
        // the view's padding with the drawable's own. Example: density 1.5 gives (int) 15.0 = 15
        // px per side, and density 2.75 gives (int) 27.5 = 27, since the cast truncates.
        if (followed) {
            businessFollowBtn.setBackgroundResource(R.drawable.selector_grey_rounded_corner_btn);
            businessFollowBtn.setPadding(
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()));
            businessFollowBtn.setText(R.string.business_detail_btn_unfollow);
        } else {
            businessFollowBtn.setBackgroundResource(R.drawable.selector_green_rounded_corner_btn_2);
            businessFollowBtn.setPadding(
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()),
                    (int) (10 * application.getScreenDensity()));
            businessFollowBtn.setText(R.string.business_detail_btn_follow);
        }
    }

    /**
     * Same pattern as setFollowingStatus, applied to business_block: only "1" means blocked, an
     * empty result keeps the current value, and the icon and label are restyled. Nothing in this
     * class calls it.
     */
    public void setBlockedStatus() {
        Log.i(tag, "business_user_belong_id = '" + userUuid + "' AND business_uuid = '" + uuid + "'");
        ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect("SELECT business_block FROM business" +
                " WHERE business_uuid = '" + escapeSql(uuid) + "'");
        if (!result.isEmpty()) {
            if (result.get(0).get(0).toString().equals("1")) {
                Log.i(tag, "Blocked = true");
                blocked = true;
            } else {
                Log.i(tag, "Blocked = false");
                blocked = false;
            }
        } else {
            Log.i(tag, "Blocked = empty");
        }

        if (blocked) {
            blockBusinessIcon.setImageResource(R.drawable.block_grey);
            blockBusinessLabel.setTextColor(Color.parseColor("#8C8C8C"));
            blockBusinessLabel.setText(R.string.main_label_unblock);
        } else {
            blockBusinessIcon.setImageResource(R.drawable.block);
            blockBusinessLabel.setText(R.string.main_label_block);
            blockBusinessLabel.setTextColor(Color.parseColor("#FF3B30"));
        }
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing, so a null uuid matches
     * the literal 'null'. Example: O'Brien becomes O''Brien, which SQLite reads back as O'Brien
     * inside a single-quoted literal.
     */
    private static String escapeSql(Object value) {
        // Quotes doubled for the SQL string literal
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Opens the system picker for notification sounds with both the default and silent entries
     * shown. Exactly "Silent" preselects nothing (a null existing URI), a resolvable URI
     * preselects itself, and anything else preselects the system default. Request code 4 is the
     * value onActivityResult checks.
     */
    private void displaySoundPicker() {
        Log.i(tag, "displaySoundPicker()");
        Intent localIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        if (ringtone.equals("Silent")) {
            Log.i(tag, "Silent");
            localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            Ringtone temp = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));
            if (temp != null) {
                Log.i(tag, ringtone);
                localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
            } else {
                Log.i(tag, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                localIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }

        startActivityForResult(localIntent, 4);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_business_details, menu);
        MenuItem more = menu.findItem(R.id.more);
        more.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        int id = item.getItemId();
        switch (id) {
            case R.id.more:
                if(getActivity() != null) {
                    isNotOnLongClick = true;
                    getActivity().openContextMenu(((MainActivity) getActivity()).toolbar);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Inflate context menu
    @Override
    public void onCreateContextMenu(ContextMenu  menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When it is not opened through the more item, or while a request is in flight, the menu
        // is left empty. Otherwise it lists Report, then Follow or Unfollow depending on followed,
        // then Cancel, all with the toolbar's view id.
        super.onCreateContextMenu(menu, v, menuInfo);
        if(!isNotOnLongClick) {
            return;
        }
        if(isProcessing) {
            return;
        }
        isNotOnLongClick = false;
        menu.add(0, v.getId(), 0, "Report");
        if(followed) {
            menu.add(0, v.getId(), 0, "Unfollow");
        } else {
            menu.add(0, v.getId(), 0, "Follow");
        }
        menu.add(0, v.getId(), 0, "Cancel");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getTitle() == "Share Contact") {
            if(isNextPageClicked) {
                return true;
            }
            return true;
        } else if(item.getTitle() == "Report"){
            if(isNextPageClicked) {
                return true;
            }
            return true;
        } else if(item.getTitle() == "Unfollow"){
            if(isNextPageClicked) {
                return true;
            }

            // Unfollow
            if(!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
            } else {
                ((MainActivity) getActivity()).displayLoadingDialog(null);
                isProcessing = true;

                String encodedUserUuid = "";
                try {
                    encodedUserUuid = URLEncoder.encode(userUuid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                ((MainActivity) getActivity()).callWebservice(
                        "/xun/business/unfollow" + "?id=" + encodedUserUuid,
                        CurlWebService.RequestMethod.GET,
                        "",
                        null);

            }
            return true;
        } else if(item.getTitle() == "Follow"){
            if(isNextPageClicked) {
                return true;
            }

            // Follow
            if(!networkConnection.checkConnection()) {
                ((MainActivity) getActivity()).displayNetworkErrorMessage(true);
            } else {
                ((MainActivity) getActivity()).displayLoadingDialog(null);
                isProcessing = true;

                JsonObject jsonInput = new JsonObject();
                jsonInput.addProperty("business_id", uuid);
                jsonInput.addProperty("mobile", application.getUsername());
                Gson gson = new Gson();
                ((MainActivity) getActivity()).callWebservice(
                        "/xun/business/follow",
                        CurlWebService.RequestMethod.POST,
                        gson.toJson(jsonInput),
                        null);
            }
            return true;
        } else if(item.getTitle() == "Cancel"){
            // Cancel
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 4) && (resultCode == Activity.RESULT_OK)) {
            try {
                String ringtoneTitle;
                Uri localUri;

                Log.i(tag, "Picked ringtone = " + RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null picked URI means the user chose the silent entry. It falls to the else
                // below, which stores and shows "Silent".
                localUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (localUri != null) {
                    Ringtone localRingtone = RingtoneManager.getRingtone(getActivity(), localUri);
                    Log.i(tag, "Chosen ringtone = " + localUri.toString() + ", Title = " + localRingtone.getTitle(getActivity()));
                    ringtoneTitle = localRingtone.getTitle(getActivity());

                    // Default sound picked: fall back to the app's notification sound
                    if (localUri.toString().equals(application.getDefaultNotificationSound())) {
                        ringtone = "";

                        localUri        = Uri.parse(application.getNotificationSound());
                        localRingtone   = RingtoneManager.getRingtone(getActivity(), localUri);

                        // Notification sound is not found in this mobile
                        if (localRingtone == null) {
                            localUri        = Uri.parse(application.getDefaultNotificationSound());
                            localRingtone   = RingtoneManager.getRingtone(getActivity(), localUri);
                        }

                        ringtoneTitle = localRingtone.getTitle(getActivity());
                    } else {
                        Log.i(tag, "ringtone : " + (localUri.toString().equals("") ? "Silent" : localUri.toString()));
                        // A URI with an empty string form is treated like silent. Any other URI is
                        // stored as its string form.
                        ringtone = localUri.toString().equals("") ? "Silent" : localUri.toString();
                    }
                } else {
                    ringtoneTitle = "Silent";
                    ringtone = "Silent";
                }

                // Save data to database
                DatabaseHelper.freeStyleQuery("UPDATE chatroom SET chatroom_ringtone = '" + escapeSql(ringtone) + "'" + " WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_id = '" + escapeSql(chatroomID) + "'");

                // The parent gets the stored value ("", "Silent" or a URI), not the resolved one,
                // because the resolution further down runs after this callback.
                final Bundle bundle = new Bundle();
                bundle.putString("parentFragment", parentFragment);
                bundle.putBoolean("notification", notification);
                bundle.putString("ringtone", ringtone);

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle);
                }

                // The label shows the title found above, which for a default pick is the app
                // sound's title, not the system default's.
                soundsNotificationSelected.setText(ringtoneTitle);

                // The database keeps "" or "default", but the field is resolved to a real URI so
                // that a second picker opening preselects an actual sound. Example: "" with an
                // empty app sound becomes the default sound URI.
                if (ringtone.equals("")) {
                    if (!application.getNotificationSound().equals("")) {
                        ringtone = application.getNotificationSound();
                    } else {
                        ringtone = application.getDefaultNotificationSound();
                    }
                } else if (ringtone.toLowerCase().equals("default")){
                    ringtone = application.getDefaultNotificationSound();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies are routed by their path. The profile and unfollow paths are matched with contains
     * because their URLs carry a query string, while the follow, block, unblock and mute-update
     * paths must match exactly. Every reply, matched or not, ends with isProcessing cleared and
     * the loading dialog dismissed.
     */
    public void handleWebserviceCallBack(String serviceURL,
                                         final CurlResponse webserviceResponse,
                                         Bundle extras) {

        Map<String, Object> responseObject;
        responseObject = webserviceResponse.getData();

        if(serviceURL.contains("/xun/business/profile/get")) {

            // In each field below, a present key updates both the fragment field and the record,
            // while a null key fills the record from the current field. The written row therefore
            // keeps earlier values for whatever the reply leaves out.
            Map<String, Object> xunBusiness = (Map<String, Object>) responseObject.get("xun_business");

            // Update user business database
            Business business = new Business();

            // Setup row id
            ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect("SELECT id FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(uuid) + "'");
            // When a row for this owner and uuid exists, its id goes onto the record passed to
            // addBusiness. With no match the record has no row id set.
            if(!results.isEmpty()) {
                business.setRowID(Long.valueOf(results.get(0).get(0).toString()));
            }

            // setup business uuid
            business.setUserUuid(userUuid);
            business.setUserBelongID(application.getUsername());

            // The reply's uuid goes on the record, but the fragment's uuid field is not changed,
            // so later queries still use the uuid the screen was opened with.
            if (xunBusiness.get("uuid") != null) {
                business.setUuid(xunBusiness.get("uuid").toString());
            } else {
                business.setUuid(uuid);
            }
            business.setUserBelongID(application.getUsername());

            if(xunBusiness.get("business_email_address") != null) {
                email = xunBusiness.get("business_email_address").toString();
                business.setEmail(xunBusiness.get("business_email_address").toString());
            } else {
                business.setEmail(email);
            }

            if(xunBusiness.get("business_name") != null) {
                name = xunBusiness.get("business_name").toString();
                business.setName(xunBusiness.get("business_name").toString());
            } else {
                business.setName(name);
            }

            if(xunBusiness.get("business_website") != null) {
                website = xunBusiness.get("business_website").toString();
                business.setWebsite(xunBusiness.get("business_website").toString());
            } else {
                business.setWebsite(website);
            }

            // Example: "prefix,payload" becomes ",payload" from the comma on, then "payload" once
            // commas are removed, and that is base64-decoded. A value with no comma makes
            // substring(-1) throw, so the catch keeps the previous image. The text "undefined"
            // also keeps it.
            if(xunBusiness.get("business_profile_picture") != null) {
                try {
                    String avatar = xunBusiness.get("business_profile_picture").toString();
                    avatar = avatar.substring(avatar.indexOf(","));
                    avatar = avatar.replace(",", "");
                    if (!avatar.equals("undefined")) {
                        // Example: "shop42@host" gives "shop42". A uuid with no "@" is used whole.
                        String fileName = uuid.split("\\@")[0];
                        Log.i(tag, fileName);
                        image = Base64.decode(avatar, Base64.DEFAULT);
                        // The decoded bytes are written to a file named after fileName, and the
                        // string form of writeImageFile's result is passed to readImageFile. image
                        // therefore ends up holding what that read returns.
                        image = General.readImageFile(String.valueOf(General.writeImageFile(getContext(), fileName, image)));
                    }
                    business.setImage(image);
                } catch (Exception e) {
                    business.setImage(image);
                }
            } else {
                business.setImage(image);
            }

            if (xunBusiness.get("business_address1") != null) {
                address1 = xunBusiness.get("business_address1").toString();
                business.setAddress1(xunBusiness.get("business_address1").toString());
            } else {
                business.setAddress1(address1);
            }

            if (xunBusiness.get("business_address2") != null) {
                address2 = xunBusiness.get("business_address2").toString();
                business.setAddress2(xunBusiness.get("business_address2").toString());
            } else {
                business.setAddress2(address2);
            }

            if (xunBusiness.get("business_city") != null) {
                city = xunBusiness.get("business_city").toString();
                business.setCity(xunBusiness.get("business_city").toString());
            } else {
                business.setCity(city);
            }

            if (xunBusiness.get("business_state") != null) {
                state = xunBusiness.get("business_state").toString();
                business.setState(xunBusiness.get("business_state").toString());
            } else {
                business.setState(state);
            }

            if (xunBusiness.get("business_postal") != null) {
                postal = xunBusiness.get("business_postal").toString();
                business.setPostal(xunBusiness.get("business_postal").toString());
            } else {
                business.setPostal(postal);
            }

            if (xunBusiness.get("business_country") != null) {
                country = xunBusiness.get("business_country").toString();
                business.setCountry(xunBusiness.get("business_country").toString());
            } else {
                business.setCountry(country);
            }

            if (xunBusiness.get("business_info") != null) {
                info = xunBusiness.get("business_info").toString();
                business.setInfo(xunBusiness.get("business_info").toString());
            } else {
                business.setInfo(info);
            }

            if (xunBusiness.get("business_verified") != null) {
                if (xunBusiness.get("business_verified").toString().equals("1")) {
                    verified = true;
                    business.setVerified(true);
                } else {
                    verified = false;
                    business.setVerified(false);
                }
            } else {
                business.setVerified(verified);
            }

            if (xunBusiness.get("business_status") != null) {
                status = Integer.valueOf(xunBusiness.get("business_status").toString());
                business.setStatus(Integer.valueOf(xunBusiness.get("business_status").toString()));
            } else {
                business.setStatus(status);
            }

            if (xunBusiness.get("business_company_size") != null) {
                companySize = xunBusiness.get("business_company_size").toString();
                business.setCompanySize(xunBusiness.get("business_company_size").toString());
            } else {
                business.setCompanySize(companySize);
            }

            if (xunBusiness.get("business_created_date") != null) {

                // The 'Z' is a quoted literal, so the formatter's zone is set to UTC. If parsing
                // fails, createdDate keeps its value and the record's created date is left unset.
                SimpleDateFormat frm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                frm.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    createdDate = frm.parse(xunBusiness.get("business_created_date").toString());
                    business.setCreatedDate(createdDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                business.setCreatedDate(createdDate);
            }

            // The profile reply does not change followed or the pin state, so the record keeps the
            // fragment's current values for them.
            business.setFollowed(followed);
            business.setPinned(pinned);
            business.setPinnedTimestamp(pinnedTimestamp);

            db.addBusiness(business);

            String businessUuid = business.getUuid();
            // The updates below match chatroom_business_uuid and business_uuid against fileName,
            // the uuid cut at its first "@", while addBusiness above used the full uuid.
            String fileName = businessUuid.split("\\@")[0];
            // Quotes doubled for the SQL string literal
            String escapedName = String.valueOf(name).replace("'", "''");

            // writeImageFile is called once for each UPDATE, with the same file name and bytes,
            // and its result is quote-doubled before being placed in the SQL.
            String updateChatroomSql = "UPDATE chatroom SET chatroom_image_path = '" + escapeSql(General.writeImageFile(getContext(), fileName, business.getImage())) +
                    "', chatroom_name = '" + escapedName + "'" +
                    " WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND " +
                    "chatroom_business_uuid = '" + escapeSql(fileName) + "'";

            DatabaseHelper.freeStyleQuery(updateChatroomSql);

            String updateBusinessSql = "UPDATE business SET business_image_path = '" + escapeSql(General.writeImageFile(getContext(), fileName, business.getImage())) +
                    "', business_name = '" + escapedName + "'" +
                    " WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND " +
                    "business_uuid = '" + escapeSql(fileName) + "'";

            DatabaseHelper.freeStyleQuery(updateBusinessSql);

            // Update business account
            String updateBusinessAccountSql = "UPDATE businessaccount SET business_name ='" + escapedName + "' WHERE business_jid ='" + escapeSql(businessUuid + BuildConfig.host) + "'";
            // businessaccount rows are matched by a jid built from the business uuid followed by
            // BuildConfig.host, and only their name is refreshed.
            DatabaseHelper.freeStyleSelect(updateBusinessAccountSql);

            // Display user
            Picasso.with(getActivity().getApplicationContext())
                    .cancelRequest(businessPhoto);
            General.displayBusinessPicture(
                    getActivity().getApplicationContext(),
                    application.getScreenDensity(),
                    businessInitial,
                    businessPhoto,
                    image,
                    name);

            // Display name
            businessName.setText(name);

            // Display verify sign
            if (verified) {
                verifiedColumn.setVisibility(View.VISIBLE);
            } else {
                verifiedColumn.setVisibility(View.GONE);
            }

            // Display country
            if(country != null && !country.equals("")) {
                businessCountryRow.setVisibility(View.VISIBLE);
                businessCountry.setText(country);
            } else {
                businessCountryRow.setVisibility(View.VISIBLE);
                businessCountry.setText("");
            }

            // Display business info
            businessInfo.setText(info);

            // Display business website
            businessWebsite.setText(website);

            // Display business email
            businessEmail.setText(email);

            // After the views are refreshed, the parent gets the whole profile with type "". The
            // chat settings (notification, ringtone, blocked) are not in this bundle.
            if(getActivity() != null) {
                Bundle bundle1 = new Bundle();
                bundle1.putString("uuid", uuid);
                bundle1.putString("email", email);
                bundle1.putString("name", name);
                bundle1.putString("website", website);
                bundle1.putByteArray("image", image);
                bundle1.putString("address1", address1);
                bundle1.putString("address2", address2);
                bundle1.putString("city", city);
                bundle1.putString("state", state);
                bundle1.putString("postal", postal);
                bundle1.putString("country", country);
                bundle1.putString("info", info);
                bundle1.putBoolean("verified", verified);
                bundle1.putInt("status", status);
                bundle1.putString("companySize", companySize);
                bundle1.putBoolean("followed", followed);
                bundle1.putString("type", "");

                ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
            }

        } else if(serviceURL.equals("/xun/business/follow")) {
            // A follow reply has two maps. The follow map's uuid becomes userUuid, which the next
            // unfollow request sends as its id. If the business map is missing, the first get on
            // it throws.
            Map<String, Object> follow = (Map<String, Object>) responseObject.get("xun_business_follow");
            Map<String, Object> business = (Map<String, Object>) responseObject.get("xun_business");

            if (follow.get("uuid") != null) {
                userUuid = follow.get("uuid").toString();
            }

            // Set before the record is built, so the parent bundles below report the business as
            // followed.
            this.followed = true;

            // Update user business database
            Business tempFollow = new Business();

            // Setup row id
            ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect("SELECT id FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(uuid) + "'");
            if(!results.isEmpty()) {
                tempFollow.setRowID(Long.valueOf(results.get(0).get(0).toString()));
            }

            if (follow.get("uuid") != null) {
                tempFollow.setUserUuid(follow.get("uuid").toString());
            } else {
                tempFollow.setUserUuid(userUuid);
            }
            tempFollow.setUserBelongID(application.getUsername());

            if (follow.get("business_uuid") != null) {
                tempFollow.setUuid(follow.get("business_uuid").toString());
            } else {
                tempFollow.setUuid(uuid);
            }
            tempFollow.setUserBelongID(application.getUsername());

            // This reply names the email key business_email, not the business_email_address read
            // from the profile reply. It has no picture key, so image is not updated in this
            // branch.
            if(business.get("business_email") != null) {
                email = business.get("business_email").toString();
                tempFollow.setEmail(business.get("business_email").toString());
            } else {
                tempFollow.setEmail(email);
            }

            if(business.get("business_name") != null) {
                name = business.get("business_name").toString();
                tempFollow.setName(business.get("business_name").toString());
            } else {
                tempFollow.setName(name);
            }

            if(business.get("business_website") != null) {
                website = business.get("business_website").toString();
                tempFollow.setWebsite(business.get("business_website").toString());
            } else {
                tempFollow.setWebsite(website);
            }

            if (business.get("business_address1") != null) {
                address1 = business.get("business_address1").toString();
                tempFollow.setAddress1(business.get("business_address1").toString());
            } else {
                tempFollow.setAddress1(address1);
            }

            if (business.get("business_address2") != null) {
                address2 = business.get("business_address2").toString();
                tempFollow.setAddress2(business.get("business_address2").toString());
            } else {
                tempFollow.setAddress2(address2);
            }

            if (business.get("business_city") != null) {
                city = business.get("business_city").toString();
                tempFollow.setCity(business.get("business_city").toString());
            } else {
                tempFollow.setCity(city);
            }

            if (business.get("business_state") != null) {
                state = business.get("business_state").toString();
                tempFollow.setState(business.get("business_state").toString());
            } else {
                tempFollow.setState(state);
            }

            if (business.get("business_postal") != null) {
                postal = business.get("business_postal").toString();
                tempFollow.setPostal(business.get("business_postal").toString());
            } else {
                tempFollow.setPostal(postal);
            }

            if (business.get("business_country") != null) {
                country = business.get("business_country").toString();
                tempFollow.setCountry(business.get("business_country").toString());
            } else {
                tempFollow.setCountry(country);
            }

            if (business.get("business_info") != null) {
                info = business.get("business_info").toString();
                tempFollow.setInfo(business.get("business_info").toString());
            } else {
                tempFollow.setInfo(info);
            }

            if (business.get("business_verified") != null) {
                if (business.get("business_verified").toString().equals("1")) {
                    verified = true;
                    tempFollow.setVerified(true);
                } else {
                    verified = false;
                    tempFollow.setVerified(false);
                }
            } else {
                tempFollow.setVerified(verified);
            }

            if (business.get("business_status") != null) {
                status = Integer.valueOf(business.get("business_status").toString());
                tempFollow.setStatus(Integer.valueOf(business.get("business_status").toString()));
            } else {
                tempFollow.setStatus(status);
            }

            if (business.get("business_company_size") != null) {
                companySize = business.get("business_company_size").toString();
                tempFollow.setCompanySize(business.get("business_company_size").toString());
            } else {
                tempFollow.setCompanySize(companySize);
            }

            if (business.get("business_created_date") != null) {

                SimpleDateFormat frm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                frm.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    createdDate = frm.parse(business.get("business_created_date").toString());
                    tempFollow.setCreatedDate(createdDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                tempFollow.setCreatedDate(createdDate);
            }

            // Always true here, whatever the business map says, because the server has confirmed
            // the follow.
            tempFollow.setFollowed(true);
            tempFollow.setPinned(pinned);
            tempFollow.setPinnedTimestamp(pinnedTimestamp);

            db.addBusiness(tempFollow);

            // Unlike the profile branch, these two updates match on the full uuid from the reply,
            // while the file name is still cut at "@".
            String businessUuid = tempFollow.getUuid();
            String fileName = businessUuid.split("\\@")[0];
            Log.i(tag, fileName);

            String sql = "UPDATE chatroom SET chatroom_image_path = '" + escapeSql(General.writeImageFile(getContext(), fileName, tempFollow.getImage())) +
                         "' WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND chatroom_business_uuid = '" + escapeSql(tempFollow.getUuid()) + "'";

            DatabaseHelper.freeStyleQuery(sql);

            sql = "UPDATE business SET business_image_path = '" + escapeSql(General.writeImageFile(getContext(), fileName, tempFollow.getImage())) +
                    "' WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(tempFollow.getUuid()) + "'";

            DatabaseHelper.freeStyleQuery(sql);

            // Display user
            Picasso.with(getActivity().getApplicationContext())
                    .cancelRequest(businessPhoto);
            General.displayBusinessPicture(
                    getActivity().getApplicationContext(),
                    application.getScreenDensity(),
                    businessInitial,
                    businessPhoto,
                    image,
                    name);

            // Display name
            businessName.setText(name);

            // Display verify sign
            if(verified) {
                verifiedColumn.setVisibility(View.VISIBLE);
            } else {
                verifiedColumn.setVisibility(View.GONE);
            }

            // Display country
            if(country != null && !country.equals("")) {
                businessCountryRow.setVisibility(View.VISIBLE);
                businessCountry.setText(country);
            } else {
                businessCountryRow.setVisibility(View.VISIBLE);
                businessCountry.setText("");
            }

            // Display business info
            businessInfo.setText(info);

            // Display business website
            businessWebsite.setText(website);

            // For these five parents the button switches to its Unfollow style right away, and of
            // them only Following also gets a callback bundle. Parents outside the list fall to
            // the chain below, where only "Business Detail" matches and gets a callback.
            if(parentFragment.equals("Search Business") ||
                parentFragment.equals("Chat Inbox") ||
                parentFragment.equals("Following") ||
                parentFragment.equals("Business Department Chatroom List") ||
                parentFragment.equals("Chatroom List")) {
                businessFollowBtn.setBackgroundResource(R.drawable.selector_grey_rounded_corner_btn);
                businessFollowBtn.setPadding(
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()));
                businessFollowBtn.setText(R.string.business_detail_btn_unfollow);

                if(parentFragment.equals("Following") && getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    bundle1.putString("type", "");

                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if(parentFragment.equals("Chat Inbox")) {
                if(getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("type", "");
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if (parentFragment.equals("Chatroom List")) {
                if (getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("type", "");
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if (parentFragment.equals("Business Department Chatroom List")) {
                if (getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("type", "");
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if(parentFragment.equals("Business Detail")) {
                // When this screen was opened from another detail screen, the bundle also carries
                // the picture and the chat settings (notification, ringtone, blocked).
                if(getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putByteArray("image", image);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    bundle1.putString("type", "");
                    bundle1.putBoolean("notification", notification);
                    bundle1.putString("ringtone", ringtone);
                    bundle1.putBoolean("blocked", blocked);

                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if(parentFragment.equals("Search Business")) {
                if(getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("type", "");
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            }

        } else if(serviceURL.contains("/xun/business/unfollow")) {
            // An unfollow rewrites the whole record from the current fields with followed false
            // and setBlock(true), then clears the unread counts of the business's tags and of the
            // messages under those tags.
            this.followed = false;
            // Update user business database
            Business tempFollow = new Business();

            // Setup row id
            ArrayList<ArrayList> results = DatabaseHelper.freeStyleSelect("SELECT id FROM business WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND business_uuid = '" + escapeSql(uuid) + "'");
            if(!results.isEmpty()) {
                tempFollow.setRowID(Long.valueOf(results.get(0).get(0).toString()));
            }

            tempFollow.setUserUuid(userUuid);
            tempFollow.setUserBelongID(application.getUsername());
            tempFollow.setUuid(uuid);
            tempFollow.setEmail(email);
            tempFollow.setName(name);
            tempFollow.setWebsite(website);
            tempFollow.setAddress1(address1);
            tempFollow.setAddress2(address2);
            tempFollow.setCity(city);
            tempFollow.setState(state);
            tempFollow.setPostal(postal);
            tempFollow.setCountry(country);
            tempFollow.setInfo(info);
            tempFollow.setVerified(verified);
            tempFollow.setStatus(status);
            tempFollow.setCompanySize(companySize);
            tempFollow.setCreatedDate(createdDate);
            tempFollow.setFollowed(false);
            tempFollow.setPinned(pinned);
            tempFollow.setPinnedTimestamp(pinnedTimestamp);
            tempFollow.setBlock(true);

            db.addBusiness(tempFollow);

            // Mark the business's tags and messages as read
            String sqlQuery = "SELECT tag_id FROM tag WHERE business_uuid = '" + escapeSql(uuid) + "' ORDER BY tag_last_msg_timestamp DESC";
            Log.i(tag, sqlQuery);
            // Tags are listed newest message first, but each one gets the same two updates, so the
            // order does not change the result.
            ArrayList<ArrayList> tagResults = DatabaseHelper.freeStyleSelect(sqlQuery);

            Log.i(tag, "results.size() = " + tagResults.size());
            for (int i = 0; i < tagResults.size(); i++) {
                // Each tag has its own try, so a failed update is logged and the loop goes on to
                // the next tag.
                try {

                    Log.i(tag, i + ") " + tagResults.get(i));
                    DatabaseHelper.freeStyleQuery("UPDATE tag SET tag_unread = 0 WHERE tag_id = '" + escapeSql(tagResults.get(i).get(0).toString()) + "'");
                    DatabaseHelper.freeStyleQuery("UPDATE chat SET msg_unread = 0 WHERE msg_chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND msg_tag_id = '" + escapeSql(tagResults.get(i).get(0).toString()) + "'");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These six parents get the Follow style on the button, and within the list only
            // Following also gets a callback. Parents outside the list reach the final else and
            // send the same full bundle with the chat settings.
            if(parentFragment.equals("Search Business") ||
                    parentFragment.equals("Chat Inbox") ||
                    parentFragment.equals("Following") ||
                    parentFragment.equals("Business Department Chatroom List") ||
                    parentFragment.equals("Chatroom List") ||
                    parentFragment.equals("Blocked Business")) {
                businessFollowBtn.setBackgroundResource(R.drawable.selector_green_rounded_corner_btn_2);
                businessFollowBtn.setPadding(
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()),
                        (int) (10 * application.getScreenDensity()));
                businessFollowBtn.setText(R.string.business_detail_btn_follow);

                if(parentFragment.equals("Following") && getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putByteArray("image", image);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("companySize", companySize);
                    bundle1.putString("type", "");
                    bundle1.putBoolean("followed", followed);
                    bundle1.putBoolean("notification", notification);
                    bundle1.putString("ringtone", ringtone);
                    bundle1.putBoolean("blocked", blocked);

                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else if(parentFragment.equals("Chatroom List")) {
                if(getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putByteArray("image", image);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("companySize", companySize);
                    bundle1.putString("type", "");
                    bundle1.putBoolean("followed", followed);
                    bundle1.putBoolean("notification", notification);
                    bundle1.putString("ringtone", ringtone);
                    bundle1.putBoolean("blocked", blocked);

                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } else {
                if(getActivity() != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("uuid", uuid);
                    bundle1.putByteArray("image", image);
                    bundle1.putString("email", email);
                    bundle1.putString("name", name);
                    bundle1.putString("website", website);
                    bundle1.putString("address1", address1);
                    bundle1.putString("address2", address2);
                    bundle1.putString("city", city);
                    bundle1.putString("state", state);
                    bundle1.putString("postal", postal);
                    bundle1.putString("country", country);
                    bundle1.putString("info", info);
                    bundle1.putBoolean("verified", verified);
                    bundle1.putInt("status", status);
                    bundle1.putString("type", "");
                    bundle1.putString("companySize", companySize);
                    bundle1.putBoolean("followed", followed);
                    bundle1.putBoolean("notification", notification);
                    bundle1.putString("ringtone", ringtone);
                    bundle1.putBoolean("blocked", blocked);

                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            }

        } else if(serviceURL.equals("/xun/business/block")) {

            // A block reply adds uuid to the application's block list only when it is absent,
            // which keeps the list free of duplicates. It then sets business_block to 1 for this
            // owner's row, restyles the block label and reports the full state to the parent.
            blocked = true;
            // response
            Map<String, Object> xunBusinessBlocked = (Map<String, Object>) responseObject.get("xun_business_blocked");
            Map<String, Object> xunBusiness = (Map<String, Object>) responseObject.get("xun_business");

            // The list is read, changed and set back through setBusinessBlockList, so the
            // application sees the change.
            ArrayList<String> blocklist = application.getBusinessBlockList();

            if(!blocklist.contains(uuid)) {
                blocklist.add(uuid);
                application.setBusinessBlockList(blocklist);
            }

            String updateBusinessSql = "UPDATE business SET business_block = 1" +
                    " WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND " +
                    "business_uuid = '" + escapeSql(uuid) + "'";

            DatabaseHelper.freeStyleQuery(updateBusinessSql);

            blockBusinessIcon.setImageResource(R.drawable.block_grey);
            blockBusinessLabel.setTextColor(Color.parseColor("#8C8C8C"));
            blockBusinessLabel.setText(R.string.main_label_unblock);

            Bundle bundle1 = new Bundle();
            bundle1.putString("uuid", uuid);
            bundle1.putByteArray("image", image);
            bundle1.putString("email", email);
            bundle1.putString("name", name);
            bundle1.putString("website", website);
            bundle1.putString("address1", address1);
            bundle1.putString("address2", address2);
            bundle1.putString("city", city);
            bundle1.putString("state", state);
            bundle1.putString("postal", postal);
            bundle1.putString("country", country);
            bundle1.putString("info", info);
            bundle1.putBoolean("verified", verified);
            bundle1.putInt("status", status);
            bundle1.putString("companySize", companySize);
            bundle1.putBoolean("followed", followed);
            bundle1.putString("type", "");
            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);

            ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);

        } else if(serviceURL.equals("/xun/business/unblock")) {

            // An unblock reply rebuilds the list without any entry equal to uuid, so every
            // duplicate goes too. It then resets business_block to 0 and restyles the label.
            blocked = false;

            ArrayList<String> blocklist = application.getBusinessBlockList();

            ArrayList<String> temp = new ArrayList<String>();

            for(int i = 0; i < blocklist.size(); i++) {
                if(!blocklist.get(i).equals(uuid)) {
                    temp.add(blocklist.get(i));
                }
            }
            application.setBusinessBlockList(temp);

            String updateBusinessSql = "UPDATE business SET business_block = 0" +
                    " WHERE business_user_belong_id = '" + escapeSql(application.getUsername()) + "' AND " +
                    "business_uuid = '" + escapeSql(uuid) + "'";

            DatabaseHelper.freeStyleQuery(updateBusinessSql);

            blockBusinessIcon.setImageResource(R.drawable.block);
            blockBusinessLabel.setTextColor(Color.parseColor("#FF3B30"));
            blockBusinessLabel.setText(R.string.main_label_block);

            Bundle bundle1 = new Bundle();
            bundle1.putString("uuid", uuid);
            bundle1.putByteArray("image", image);
            bundle1.putString("email", email);
            bundle1.putString("name", name);
            bundle1.putString("website", website);
            bundle1.putString("address1", address1);
            bundle1.putString("address2", address2);
            bundle1.putString("city", city);
            bundle1.putString("state", state);
            bundle1.putString("postal", postal);
            bundle1.putString("country", country);
            bundle1.putString("info", info);
            bundle1.putBoolean("verified", verified);
            bundle1.putInt("status", status);
            bundle1.putString("companySize", companySize);
            bundle1.putBoolean("followed", followed);
            bundle1.putString("type", "");
            bundle1.putBoolean("notification", notification);
            bundle1.putString("ringtone", ringtone);
            bundle1.putBoolean("blocked", blocked);

            ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
        }

        // Dismiss dialog
        isProcessing = false;
        // The dialog is dismissed only while the activity is attached, and whatever path the reply
        // came from.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
        // The mute-update reply applies the pending values. Example: at now = 1000 s with
        // suggestedMuteTime = 1500, notification becomes false. With 0 it becomes true. The bundle
        // sets some keys twice with the same values, so the later put just overwrites them.
        if (serviceURL.equals("/xun/user/setting/notification/chatroom/message/mute/update")) {
            try {
                muteTime = suggestedMuteTime;
                notification = System.currentTimeMillis() / 1000L >= muteTime;
                showNotification = showNotificationStatus;

                Bundle bundle1;
                bundle1 = new Bundle();
                bundle1.putString("uuid", uuid);
                bundle1.putByteArray("image", image);
                bundle1.putString("email", email);
                bundle1.putString("name", name);
                bundle1.putString("website", website);
                bundle1.putString("address1", address1);
                bundle1.putString("address2", address2);
                bundle1.putString("city", city);
                bundle1.putString("state", state);
                bundle1.putString("postal", postal);
                bundle1.putString("country", country);
                bundle1.putString("info", info);
                bundle1.putBoolean("verified", verified);
                bundle1.putInt("status", status);
                bundle1.putString("companySize", companySize);
                bundle1.putBoolean("followed", followed);
                bundle1.putBoolean("notification", notification);
                bundle1.putString("ringtone", ringtone);
                bundle1.putBoolean("blocked", blocked);
                bundle1.putString("type", "");
                bundle1.putByteArray("image", image);
                bundle1.putBoolean("notification", notification);
                bundle1.putString("ringtone", ringtone);
                bundle1.putBoolean("blocked", blocked);
                bundle1.putLong("muteNotification", muteTime);
                bundle1.putInt("showNotification", showNotification);

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs for every reply, after the mute branch, so the flag and dialog end up reset even
        // when that branch threw and was caught.
        isProcessing = false;
        if(getActivity() != null) {
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }


    /**
     * The bundle's chatroomType defaults to " ", so a bundle without that key is treated as not
     * private and the clear goes ahead. For "private" nothing is deleted, but the "Clear Chat"
     * callback is still sent.
     */
    public void clearBusinessChatroom(Bundle bundle) {
        String updateChatroomSql = "";

        if(!bundle.getString("chatroomType", " ").equals("private")) {
            // Resets the chatroom's preview fields and unread count for this owner and business.
            // The timestamp goes to '0', the same value used for "no last message".
            updateChatroomSql = "UPDATE chatroom SET chatroom_unread = '0', chatroom_last_msg = '', chatroom_last_msg_sender_id = '', chatroom_last_msg_sender_name = '', chatroom_last_msg_timestamp = '0' WHERE chatroom_belong_id = '" + escapeSql(application.getUsername()) + "'" +
                    " AND chatroom_business_uuid = '" + escapeSql(uuid) + "'";
            DatabaseHelper.freeStyleQuery(updateChatroomSql);

            // Clear messages
            String sql = "DELETE FROM chat WHERE msg_chatroom_belong_id = '" + escapeSql(application.getUsername()) + "' AND  msg_sender_id = '" + escapeSql(uuid) + "'";
            // Only messages whose sender id is the business uuid are deleted, for this owner.
            // Messages with any other sender id stay.
            DatabaseHelper.freeStyleQuery(sql);
            String sql1 = "UPDATE tag SET tag_unread = '0', tag_last_msg = '', tag_last_msg_sender_id = '', tag_last_msg_sender_name = '',tag_last_msg_timestamp = '0' WHERE business_uuid = '" + escapeSql(uuid) + "'";
            // Tag previews are reset for every tag of this business. This statement does not
            // filter by owner.
            DatabaseHelper.freeStyleQuery(sql1);
        }


        // Go back chatroom fragment
        if (getActivity() != null) {
            // The parent gets type "Clear Chat" and the loading dialog is dismissed, but only
            // while the activity is attached.
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", "Clear Chat");
            ((MainActivity) getActivity()).onFragmentCallBack("Business Detail", bundle1);
            ((MainActivity) getActivity()).dismissLoadingDialog();
        }
    }
}
