/*
 * Shows the main settings screen: a profile row on top and rows that open the account, chat,
 * notification, usage, help, wallet, referral and invite screens. It runs in two modes chosen by
 * intent extras. When parentActivity is "liveChatListingActivity2", the screen shows a business
 * employee profile, read from the local vCard table or fetched from the server when no row exists,
 * and most rows are hidden. In every other case it shows the user's own photo, name and formatted
 * phone number. onCreate reads the extras once, and onResume rebuilds the toolbar, views and
 * profile data on each return to the screen.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vanniktech.emoji.EmojiTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.vCard;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;

import org.apache.commons.lang3.ArrayUtils;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "SettingsActivity";

    private XunApplication application;

    ActionBar actionBar;

    // User Interface Variables - EditTexts, ListViews, ImageViews, TextViews, Layouts, Others...
    LinearLayout
            profileRow,
            accountRow,
            chatsRow,
            notificationsRow,
            usageRow,
            helpRow,
            llSettingsWallet,
            helpAndInviteRow,
            inviteContactsRow,
            referralRow;

    ImageView profileRowUserProfilePhoto;

    Toolbar settingsToolbar;

    EmojiTextView profileRowUserName;

    TextView profileRowUserInitials, profileRowUserInfo;

    View
            accountRowLine,
            chatRowLine,
            usageRowLine,
            llSettingsWalletLine,
            notificationRowLine,
            referralRowLine;
    /**
     * parentActivity starts as an empty string so the equals checks in dataBinding and onClick
     * work when the extra is absent; businessID and businessName are reset to empty in onCreate
     * for the same reason.
     */
    private vCardDBHelper vCardDBHelper;
    private String parentActivity = "";
    private String businessID;
    private String businessName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        businessID = "";
        businessName = "";

        setContentView(R.layout.activity_settings);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        // The helper is created once here and is used both for the local lookup in dataBinding and
        // for saving the server result in callWebService.
        vCardDBHelper = new net.meltetro.helper.vCardDBHelper(this);

        // The extras are read before the first onResume, because initViews and dataBinding branch
        // on parentActivity.
        getDataFromIntent();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        // View lookup, listeners and profile binding all run on every resume, so a name or photo
        // changed on another screen shows up when the user comes back.
        toolbarSetup();
        initViews();
        dataBinding();
    }

    private void toolbarSetup() {
        settingsToolbar = findViewById(R.id.settingsToolbar);
        settingsToolbar.setTitle(R.string.setting_action_bar_title);

        setSupportActionBar(settingsToolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty intent, so the caller can refresh whether or
        // not anything changed.
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow goes through onBackPressed so it returns the same result as the back
            // key; super is still called afterwards with the item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        profileRow              = findViewById(R.id.settingsProfileRow);
        profileRowUserInitials  = findViewById(R.id.settingsProfileRowUserInitial);
        profileRowUserProfilePhoto = findViewById(R.id.settingsProfileRowUserPhoto);
        profileRowUserName      = findViewById(R.id.settingsProfileRowUserName);
        profileRowUserInfo      = findViewById(R.id.settingsProfileRowUserInfo);
        accountRow              = findViewById(R.id.settingsAccountRow);
        chatsRow                = findViewById(R.id.settingsChatsRow);
        notificationsRow        = findViewById(R.id.settingsNotificationRow);
        usageRow                = findViewById(R.id.settingsUsageRow);
        helpRow                 = findViewById(R.id.settingsHelpRow);
        inviteContactsRow       = findViewById(R.id.settingsInviteContactsRow);
        helpAndInviteRow        = findViewById(R.id.helpAndInviteRow);
        llSettingsWallet        = findViewById(R.id.llSettingsWallet);
        referralRow             = findViewById(R.id.settingsReferral);

        accountRowLine          = findViewById(R.id.accountRowLine);
        chatRowLine             = findViewById(R.id.chatRowLine);
        notificationRowLine     = findViewById(R.id.notificationRowLine);
        usageRowLine            = findViewById(R.id.usageRowLine);
        llSettingsWalletLine    = findViewById(R.id.vWalletRowLine);
        referralRowLine         = findViewById(R.id.referralRowLine);

        profileRow.setOnClickListener(this);
        accountRow.setOnClickListener(this);
        chatsRow.setOnClickListener(this);
        notificationsRow.setOnClickListener(this);
        usageRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);
        inviteContactsRow.setOnClickListener(this);
        llSettingsWallet.setOnClickListener(this);
        referralRow.setOnClickListener(this);

        if(parentActivity == null){
            accountRow.setVisibility(View.VISIBLE);
            chatsRow.setVisibility(View.VISIBLE);
            usageRow.setVisibility(View.VISIBLE);
            llSettingsWallet.setVisibility(View.VISIBLE);
            accountRowLine.setVisibility(View.VISIBLE);
            chatRowLine.setVisibility(View.VISIBLE);
            notificationRowLine.setVisibility(View.VISIBLE);
            referralRow.setVisibility(View.VISIBLE);
            referralRowLine.setVisibility(View.VISIBLE);
        }else if(!parentActivity.equals("")) {
            // Business-profile mode hides the personal rows and their dividers, leaving the
            // profile row and the notification row, which onClick routes to the business details
            // there.
            if (parentActivity.equals("liveChatListingActivity2")) {
                accountRow.setVisibility(View.GONE);
                chatsRow.setVisibility(View.GONE);
                usageRow.setVisibility(View.GONE);
                llSettingsWallet.setVisibility(View.GONE);
                helpAndInviteRow.setVisibility(View.GONE);
                accountRowLine.setVisibility(View.GONE);
                chatRowLine.setVisibility(View.GONE);
                notificationRowLine.setVisibility(View.GONE);
                referralRow.setVisibility(View.GONE);
                referralRowLine.setVisibility(View.GONE);
            }else{
                accountRow.setVisibility(View.VISIBLE);
                chatsRow.setVisibility(View.VISIBLE);
                usageRow.setVisibility(View.VISIBLE);
                llSettingsWallet.setVisibility(View.VISIBLE);
                helpAndInviteRow.setVisibility(View.VISIBLE);
                accountRowLine.setVisibility(View.VISIBLE);
                chatRowLine.setVisibility(View.VISIBLE);
                notificationRowLine.setVisibility(View.VISIBLE);
                referralRow.setVisibility(View.VISIBLE);
                referralRowLine.setVisibility(View.VISIBLE);
            }
        }

    }

    private void dataBinding() {
        // The business branch reads the employee vCard; any other parentActivity value, including
        // empty, shows the user's own profile.
        if(parentActivity.equals("liveChatListingActivity2")){
            //business profile
            ArrayList<vCard> vCardInfo1;

            ArrayList<String> vCardStringArrayList1;
            vCardStringArrayList1 = new ArrayList<String>()
            {{
                add("vcard_nickname");
                add("vcard_image_path");
            }};

            // The employee JID is the part of businessID before "@", "_", the username without
            // "+", then "@" and live_chat_host: businessID "1001@x" with username "+60123" gives
            // "1001_60123@" plus that host. The value is escaped with sqlEscapeString before it
            // enters the WHERE clause.
            String vCardUserIDWhere1 = "user_id ="
                    + DatabaseUtils.sqlEscapeString(businessID.split("@")[0] + "_" + application.getUsername().replace("+","") + "@" + BuildConfig.live_chat_host);

            // Only the nickname and image path columns are read, with a limit of "1", so at most
            // the first match is used.
            vCardInfo1 = vCardDBHelper
                    .selectvCardTableQuery(vCardStringArrayList1, vCardUserIDWhere1, null, null, "1");

            if (!vCardInfo1.isEmpty()) {

                if(vCardInfo1.get(0).getvCardImg() != null){
                    // Image Path
                    General.displayEmployeePicture(getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, General.readImageFile(vCardInfo1.get(0).getvCardImg()));
                } else {
                    // Empty Image
                    profileRowUserProfilePhoto.setImageResource(R.drawable.employee_large);
                }

                if(vCardInfo1.get(0).getvCardNickname() != null){
                    // User Nick Name
                    profileRowUserName.setText(vCardInfo1.get(0).getvCardNickname());
                }
            }else {
                // With no local row, the vCard is fetched from the server; its completion callback
                // stores the row and fills in the photo and name once the reply arrives.
                retrieveEmployeeDetailsFromServer();
            }
            // The subtitle is the business name in both cases, whether or not the vCard was found
            // locally.
            profileRowUserInfo.setText(businessName);

        }else{
            if (application.getDisplayPicture() != null){
                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, application.getDisplayPicture(), application.getDisplayName(), null, application.getCurrentChatroomID());
            } else {
                profileRowUserProfilePhoto.setImageResource(R.drawable.view_profile_empty_photo);
            }

            profileRowUserName.setText(application.getDisplayName());

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            try {
                // The username is parsed as an international number with a leading "+", and the
                // country code is only a fallback region; "14155550123" with country "us" is shown
                // as "+1 415-555-0123".
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
                profileRowUserInfo.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
            } catch (NumberParseException e) {
                // If the number cannot be parsed, the raw "+" plus username is shown instead, so
                // the subtitle is never left blank.
                profileRowUserInfo.setText("+" + application.getUsername());
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
        }
    }

    /**
     *  Events
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "view id = " + v.getId() + " | 2131298140");
        switch (v.getId()){
            case R.id.settingsProfileRow:
                // In business mode the profile row opens the staff view of ViewProfileActivity,
                // passing the business ID; otherwise it opens the user's own profile.
                if(parentActivity.equals("liveChatListingActivity2")){
                    toViewProfileActivity();
                }else{
                    Intent viewProfileIntent = new Intent(this, ViewProfileActivity.class);
                    viewProfileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(viewProfileIntent);
                }
                break;
            case R.id.settingsAccountRow:
                Intent accountIntent = new Intent(this, AccountActivity.class);
                accountIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(accountIntent);
                break;
            case R.id.settingsChatsRow:
                Intent chatSettingIntent = new Intent(this, ChatSettingActivity.class);
                chatSettingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(chatSettingIntent);
                break;
            case R.id.settingsNotificationRow:
                // In business mode the notification row opens the business details instead of the
                // notification settings.
                if(parentActivity != null){
                    if(parentActivity.equals("liveChatListingActivity2")){
                        toBusinessProfile();
                    } else{
                        Intent notificationIntent = new Intent(this, NotificationSettingActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(notificationIntent);
                    }
                } else {
                    Intent notificationIntent = new Intent(this, NotificationSettingActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(notificationIntent);
                }
                break;
            case R.id.settingsUsageRow:
                Intent usageIntent = new Intent(this, UsageActivity.class);
                usageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(usageIntent);
                break;
            case R.id.settingsHelpRow:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                helpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(helpIntent);
                break;
            case R.id.llSettingsWallet: //wallet
                Intent walletIntent = new Intent(this, SettingWalletActivity.class);
                walletIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(walletIntent);
                break;
            case R.id.settingsReferral: //referral
                Intent referralIntent = new Intent(this, SettingReferralActivity.class);
                referralIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(referralIntent);
                break;
            case R.id.settingsInviteContactsRow:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // One ACTION_SEND intent per app that accepts plain text, each fixed to that app's
                // activity, so the chooser lists only the apps that are not excluded.
                final ArrayList<Intent> intentList = new ArrayList<Intent>();
                PackageManager pm = getPackageManager();
                List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                // Packages in this list are dropped from the share targets below.
                final String[] exclude = new String[]{"com.xun.dev", "com.xun"};

                if (!resInfo.isEmpty()) {
                    for (ResolveInfo resolveInfo : resInfo) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        Log.i(TAG, "packagename" + packageName);
                        if (ArrayUtils.contains(exclude, packageName))
                            continue;
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Every targeted intent carries the same invitation text, built from a
                        // string resource with a download link inserted.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_label_checkout_messenger_from_smartphone, "https://download.example/dl.php"));
                        intent.setPackage(packageName);
                        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        intentList.add(intent);
                    }
                }

                if (intentList.size() > 0) {
                    // createChooser takes a single target, so the first intent is removed and
                    // passed as that target, and the rest go in as extra initial intents; each
                    // allowed app appears once.
                    Intent shareIntent = Intent.createChooser(intentList.remove(0), getString(R.string.setting_label_invite_friends_via));
                    shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
                    startActivity(shareIntent);
                } else {
                    // Shown when no app can take the text or every app found was excluded.
                    Toast.makeText(this, R.string.setting_toast_unable_find_suit_app, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void getDataFromIntent(){

        // Each extra replaces its default only when present, so a missing extra leaves the empty
        // string set earlier and never a null.
        if (getIntent().getStringExtra("parentActivity") != null){
            parentActivity = getIntent().getStringExtra("parentActivity");
        }
        if (getIntent().getStringExtra("businessID") != null){
            businessID = getIntent().getStringExtra("businessID");
        }
        if (getIntent().getStringExtra("businessName") != null){
            businessName = getIntent().getStringExtra("businessName");
        }
    }

    private void toBusinessProfile(){
        Intent intent = new Intent(this, BusinessDetailActivity.class);
        intent.putExtra("parent", "LiveChatListing");
        // The uuid passed on is the part of businessID before "@"; when there is no "@", the whole
        // ID is used.
        intent.putExtra("uuid", businessID.split("@")[0]);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void toViewProfileActivity(){
        Intent intent = new Intent(this, ViewProfileActivity.class);
        // The "activity" value "staff" together with the business ID tells ViewProfileActivity
        // which profile to show.
        intent.putExtra("activity", "staff");
        intent.putExtra("businessID",businessID);
        startActivity(intent);
    }

    private void retrieveEmployeeDetailsFromServer(){

        String streamJid="";
        String employeeJid = "";

        try {
            // Both JIDs are URL-encoded because they go into a query string; the employee JID is
            // built the same way as the local lookup key in dataBinding, so the stored row matches
            // the next lookup.
            streamJid = URLEncoder.encode(application.getUsername()+"@" + BuildConfig.host, "UTF-8");
            employeeJid = URLEncoder.encode(businessID.split("@")[0]+"_"+application.getUsername().replace("+","")+"@" + BuildConfig.live_chat_host, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A GET request to the employee vCard endpoint, with both JIDs as query parameters and no
        // request body.
        String callUrl = "/xun/app/business/employee/vcard/get?"
                + "stream_jid=" + streamJid + "&"
                + "employee_jid=" + employeeJid;
        String callSendData = "";
        CurlWebService.RequestMethod requestMethod = CurlWebService.RequestMethod.GET;
        Bundle sendData = null;

        callWebService(callUrl, requestMethod, callSendData, sendData);
    }

    private void callWebService(final String callurl, CurlWebService.RequestMethod requestMethod, String callSendData, Bundle sendData)
    {
        // Each call builds its own CurlWebService task, so calls do not share state; the listeners
        // below receive the success, server-error and connection-error outcomes.
        CurlWebService wsCall = new CurlWebService(application.getApplicationContext());
        wsCall.setUrl(callurl);
        wsCall.setRequestMethod(requestMethod);
        wsCall.setJSONInput(callSendData);
        wsCall.setTaskCompletedListener(new CurlWebService.TaskCompletedListener()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onTaskCompleted(CurlResponse results)
            {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + results.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + results.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + results.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + results.getData());

                Map<String, Object> dataObj = results.getData();

                // The URL is checked so that this callback handles only the employee vCard reply.
                if (callurl.contains("/xun/app/business/employee/vcard/get"))
                {

                    Log.i("tag", callurl + dataObj.get("vcard"));

                    vCard vCardInfoData = new vCard();

                    // The JID from the reply becomes the stored vCard's user ID and the file name
                    // key for the decoded photo.
                    String jid = (String) dataObj.get("jid");

                    vCardInfoData.setUserID(jid);
                    Map<String, Object> vCardDetail = (Map) dataObj.get("vcard");


                    try {
                        JsonParser parser = new JsonParser();
                        // The photo entry is read as JSON text; a missing vcard map, a missing
                        // photo entry or text that is not valid JSON throws here and is caught
                        // below, leaving the image path unset.
                        JsonObject vCardPhoto = (JsonObject) parser.parse(vCardDetail.get("photo").toString());

                        if(vCardPhoto.get("binval") != null){
                            // When binval is present, it is Base64-decoded and written to a file
                            // for this JID, and the file path is kept as the vCard image.
                            vCardInfoData.setvCardImg(String.valueOf(General.writeImageFile(application.getApplicationContext(), jid, Base64.decode(vCardPhoto.get("binval").toString(), Base64.DEFAULT))));

                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The nickname is null when either the vcard map or its nickname entry is
                    // missing.
                    vCardInfoData.setvCardNickname(vCardDetail != null && vCardDetail.get("nickname") != null ? vCardDetail.get("nickname").toString() : null);
                    // Saving the vCard lets the next dataBinding find it locally instead of
                    // calling the server again.
                    vCardDBHelper.insertvCard(vCardInfoData);

                    // The profile row is updated straight from the reply, so the screen shows the
                    // fetched photo and name without waiting for another resume.
                    General.displayEmployeePicture(getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, General.readImageFile(vCardInfoData.getvCardImg()));
                    profileRowUserName.setText(vCardInfoData.getvCardNickname());
                }

            }
        });
        // Server errors are only logged, so the profile row keeps whatever dataBinding showed
        // before the request.
        wsCall.setTaskErrorListener(new CurlWebService.TaskErrorListener()
        {
            @Override
            public void onTaskError(CurlResponse results)
            {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + results.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + results.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + results.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + results.getData());


            }
        });
        // A connection failure is also only logged and changes nothing on screen.
        wsCall.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener()
        {
            @Override
            public void onConnectionError(CurlResponse results)
            {
                Log.i("tag", "connection error");
            }
        });
        // The request runs on the shared thread-pool executor, so it does not wait behind other
        // AsyncTasks that use the default serial executor.
        wsCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
