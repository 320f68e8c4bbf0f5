/*
 * Shows the settings screen in one of two hosts, a navigation activity or a business live-chat
 * listing activity, and sends each row tap to another activity. onAttach records the host, and for
 * the live-chat host it also records the business ID and name. initViews then finds the rows, sets
 * their visibility by host and by cached flags, and registers this fragment as the click listener.
 * dataBinding fills in the profile picture and name from the application, the local vCard table or
 * the server. KYC status is fetched on resume, when the page becomes visible and on tap; each
 * answer is cached through KycSharePreferences and drawn by changeKYCDisplayStatusUI. Server calls
 * run through CurlWebService on the thread pool, and a shared non-cancelable loading overlay
 * covers a check started by a tap.
 */
package net.meltetro.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.vanniktech.emoji.EmojiTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.AccountActivity;
import net.meltetro.activity.BusinessDetailActivity;
import net.meltetro.activity.ChatSettingActivity;
import net.meltetro.activity.ChooseLanguageActivity;
import net.meltetro.activity.FailKYCVerificationActivity;
import net.meltetro.activity.HelpActivity;
import net.meltetro.activity.KnowYourIdentityActivity;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.ManageBusinessProfileActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.NotificationSettingActivity;
import net.meltetro.activity.RedeemCodeActivity;
import net.meltetro.activity.ReferralShareActivity;
import net.meltetro.activity.ReferralSummaryActivity;
import net.meltetro.activity.SettingActivePaymentGatewayActivity;
import net.meltetro.activity.SettingMarketplaceActivity;
import net.meltetro.activity.SettingPaymentGatewayActivity;
import net.meltetro.activity.SettingWalletActivity;
import net.meltetro.activity.SettingWalletCallbackActivity;
import net.meltetro.activity.StarredMessagesActivity;
import net.meltetro.activity.UsageActivity;
import net.meltetro.activity.ViewProfileActivity;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.PaymentGateway;
import net.meltetro.model.vCard;
import net.meltetro.util.AlertDialogManager;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.KycSharePreferences;
import net.meltetro.util.PaymentGatewayUtil;
import net.meltetro.util.WalletUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick, switching on the view ID, handles every
 * settings row. The QR code button is the one view with its own listener.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * variable
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate and read almost everywhere, including inside network callbacks. initViews
     * reads it directly, so it must already be set when the view is built.
     */
    private XunApplication application;
    /**
     * Holds the host only when it is Navigation2Activity or LiveChatListingActivity2. Any other
     * host leaves it null, and initViews has a separate visibility branch for that case. Many
     * checks below are instanceof tests on this field.
     */
    private Context parentActivity;
    /**
     * Local vCard table. dataBinding reads the employee's nickname and image from it, and the
     * employee vCard callback in callWebService writes the server's copy into it.
     */
    private vCardDBHelper vCardDBHelper;
    /**
     * Full-screen, translucent, non-cancelable overlay, built once in initViews. Only a tap on the
     * identification row shows it, and whichever callback of the following call runs first
     * dismisses it.
     */
    private Dialog loadingDialog;
    /**
     * A false value means the next KYC answer came from a tap and should open a follow-up screen
     * or dialog. Background checks set it to true, so their answers only redraw the row. The
     * NOT_FOUND, pending and rejected branches set it back to true when they act on a tap.
     */
    private boolean isCheckKYCStatus = false;
    Gson gson = new Gson();
    /**
     * Business ID taken from the live-chat host, in a form that contains '@'. Most uses take the
     * part before the first '@', so "b1@x" becomes "b1". It stays empty in the navigation host.
     */
    private String businessID = "";
    private String businessName = "";

    /**
     * UI
     */
    LinearLayout redeemCodeRow, accountRow, chatsRow, notificationsRow, usageRow, helpRow, inviteContactsRow,
            llSettingsWallet, llMarketPlaceRow, llBusinessProfileRow, referralRow, masterDealerRow, loginCallbackRow, helpAndInviteRow, settingsLanguageRow,
            llPaymentGateway, llDisplayInBusinessBlock4;
    ConstraintLayout profileRow;
    /**
     * The text and colour of tvverifyidentification, the image on verifyicon and the visibility of
     * divider3 together show the cached KYC status.
     */
    TextView profileRowUserInitials, tvverifyidentification;
    ImageView profileRowUserProfilePhoto, verifyicon;
    EmojiTextView profileRowUserName;
    ImageButton my_qr_code;
    /**
     * Divider lines and the identification row. initViews switches each line along with its row,
     * so a hidden row leaves no stray divider behind.
     */
    View starredMsgRow, chatRowLine, divider3, accountRowLine, notificationRowLine, usageRowLine, llSettingsWalletLine,
            walletsRowLine, verifyIdentificationlayout, referralRowLine, masterDealerRowLine, marketplaceRowLine, loginCallbackRowLine,
            redeemCodeRowLine, paymentGatewayRowLine;

    public void putArguments(Bundle args) {
    }

    /**
     * Runs after onAttach, so getActivity() is available here. It stores the application and opens
     * the vCard helper before super.onCreate. With a false hint the setUserVisibleHint override
     * takes no branch, so no check starts from this call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: called");
        application = (XunApplication) getActivity().getApplication();
        vCardDBHelper = new vCardDBHelper(getActivity());
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);

    }

    /**
     * Records the host. For the live-chat host it also copies the host's businessID and
     * businessName fields. initViews, dataBinding and onClick later branch on which host type was
     * stored here.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: called");
        super.onAttach(context);
        if (context instanceof Navigation2Activity) {
            parentActivity = (Navigation2Activity) context;
        } else if (context instanceof LiveChatListingActivity2) {
            parentActivity = (LiveChatListingActivity2) context;
            businessID = ((LiveChatListingActivity2) parentActivity).businessID;
            businessName = ((LiveChatListingActivity2) parentActivity).businessName;

        }

    }

    /**
     * A view pager calls this when the page becomes current. Only the navigation host starts a
     * check here, and only when onCreate has already set application. The flag is set to true
     * first, so the answer only redraws the identification row.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if ((parentActivity instanceof Navigation2Activity)) {
                isCheckKYCStatus = true;
                if (application != null) {
                    Log.d(TAG, "setUserVisibleHint: application->not null");
                    //Check the KYC Status
                    checkkycstatus();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: called");
        // The layout is inflated without attaching it to the container; the fragment manager adds
        // it.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finding the views waits for onViewCreated, because the layout exists only once
        // onCreateView has returned.
        Log.d(TAG, "onViewCreated: called");
        // Setup all views.
        initViews(view);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs every time the screen comes back, so a profile or identification change made in an
     * activity opened from here shows up. It rebinds the profile data and starts a background KYC
     * check.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume already runs on the UI thread, so runOnUiThread runs this runnable at once
        // rather than posting it for later.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dataBinding();
            }
        });

        Log.d(TAG, "onResume called");
        // Shows the display name as it stands before dataBinding runs. dataBinding changes the
        // application's display name but not this view, so a name it sets appears on the next
        // resume.
        profileRowUserName.setText(application.getDisplayName());
        dataBinding();
        // Marks the check as a background one, so its answer redraws the row and opens nothing.
        isCheckKYCStatus = true;
        if (application != null) {
            Log.d(TAG, "onResume: application->not null");
            //Check the KYC Status
            checkkycstatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Finishes the host activity when this fragment is destroyed, so destroying the fragment also
     * closes the screen that holds it.
     */
    @Override
    public void onDestroy() {
        getActivity().finish();
        super.onDestroy();
    }

    /**
     * Finds every row, sets each row's visibility by host and by the cached master dealer flag,
     * and wires the click listeners. It also builds the loading overlay and draws the cached KYC
     * status, so the screen is complete before any server answer arrives.
     */
    private void initViews(View view) {

        redeemCodeRow = view.findViewById(R.id.redeemCodeRow);
        profileRow = view.findViewById(R.id.settingsProfileRow);
        //UserProfile initials
        profileRowUserInitials = view.findViewById(R.id.settingsProfileRowUserInitial);
        //UserProfile Photo
        profileRowUserProfilePhoto = view.findViewById(R.id.settingsProfileRowUserPhoto);
        //Display Name
        profileRowUserName = view.findViewById(R.id.settingsProfileRowUserName);
        //Qr Code
        my_qr_code = view.findViewById(R.id.qr_code_button);
        // Starred Messages
        starredMsgRow = view.findViewById(R.id.settingStarredMsgRow);
        //Account Setting
        accountRow = view.findViewById(R.id.settingsAccountRow);
        //Chat Setting
        chatsRow = view.findViewById(R.id.settingsChatsRow);
        //Notification Setting
        notificationsRow = view.findViewById(R.id.settingsNotificationRow);
        //Language
        settingsLanguageRow = view.findViewById(R.id.settingsLanguageRow);
        //Usage Setting
        usageRow = view.findViewById(R.id.settingsUsageRow);
        //Help setting
        helpRow = view.findViewById(R.id.settingsHelpRow);
        //Invite Contact Setting
        inviteContactsRow = view.findViewById(R.id.settingsInviteContactsRow);
        // Groups the help and invite rows, so the live-chat host can hide both with a single call.
        helpAndInviteRow = view.findViewById(R.id.helpAndInviteRow);

        //Wallet
        llSettingsWallet = view.findViewById(R.id.llSettingsWallet);

        // The marketplace row is visible only in the navigation host.
        llMarketPlaceRow = view.findViewById(R.id.llMarketPlaceRow);

        // The business profile row is visible in the live-chat host and in the branch with no
        // known host.
        llBusinessProfileRow = view.findViewById(R.id.llBusinessProfileRow);

        //Referral
        referralRow = view.findViewById(R.id.settingsReferral);
        // Shares ReferralSummaryActivity with the referral row; onClick tells the two apart
        // through the "from" extra.
        masterDealerRow = view.findViewById(R.id.settingsMasterDealer);

        // The login callback row is visible only in the live-chat host.
        loginCallbackRow = view.findViewById(R.id.loginCallbackRow);

        tvverifyidentification = view.findViewById(R.id.settingsIdverfication);
        verifyIdentificationlayout = view.findViewById(R.id.verifyIdentification_layout);

        verifyicon = view.findViewById(R.id.verify_icon);
        divider3 = view.findViewById(R.id.divider3);

        //Payment Gateway
        llPaymentGateway = view.findViewById(R.id.llPaymentGateway);

        // A block that only the live-chat host shows.
        llDisplayInBusinessBlock4 = view.findViewById(R.id.llDisplayInBusinessBlock4);
        redeemCodeRowLine = view.findViewById(R.id.redeemCodeRowLine);
        accountRowLine = view.findViewById(R.id.accountRowLine);
        chatRowLine = view.findViewById(R.id.chatRowLine);
        notificationRowLine = view.findViewById(R.id.notificationRowLine);
        usageRowLine = view.findViewById(R.id.usageRowLine);
        llSettingsWalletLine = view.findViewById(R.id.vWalletRowLine);
        walletsRowLine = view.findViewById(R.id.walletsRowLine);
        referralRowLine = view.findViewById(R.id.referralRowLine);
        masterDealerRowLine = view.findViewById(R.id.masterDealerRowLine);
        marketplaceRowLine = view.findViewById(R.id.marketplaceRowLine);
        loginCallbackRowLine = view.findViewById(R.id.loginCallbackRowLine);
        paymentGatewayRowLine = view.findViewById(R.id.paymentGatewayRowLine);


        // checkForMasterDealer stores the master dealer flag as the string "true" or "false". It
        // defaults to "false" before the first fetch, so the row starts out hidden.
        SharedPreferences sharedPreferences = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        String isMasterDealer = sharedPreferences.getString("isMasterDealer", "false");

        // The row shows only when the cached flag is exactly "true" and the host is not the
        // live-chat listing. The host branches further down apply the same rule again.
        if (!isMasterDealer.isEmpty() && isMasterDealer.equals("true")) {
            if (parentActivity instanceof LiveChatListingActivity2) {
                masterDealerRow.setVisibility(View.GONE);
                referralRowLine.setVisibility(View.GONE);
            } else {
                masterDealerRow.setVisibility(View.VISIBLE);
                referralRowLine.setVisibility(View.VISIBLE);
            }
        } else {
            masterDealerRow.setVisibility(View.GONE);
            referralRowLine.setVisibility(View.GONE);
        }



        // Every row is sent to onClick, which switches on the view ID. A new row needs both a
        // listener here and a case there.
        redeemCodeRow.setOnClickListener(this);
        tvverifyidentification.setOnClickListener(this);
        verifyIdentificationlayout.setOnClickListener(this);
        profileRow.setOnClickListener(this);
        starredMsgRow.setOnClickListener(this);
        accountRow.setOnClickListener(this);
        chatsRow.setOnClickListener(this);
        notificationsRow.setOnClickListener(this);
        usageRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);
        inviteContactsRow.setOnClickListener(this);
        llSettingsWallet.setOnClickListener(this);
        llMarketPlaceRow.setOnClickListener(this);
        llBusinessProfileRow.setOnClickListener(this);
        referralRow.setOnClickListener(this);
        masterDealerRow.setOnClickListener(this);
        settingsLanguageRow.setOnClickListener(this); // Language
        loginCallbackRow.setOnClickListener(this);
        llPaymentGateway.setOnClickListener(this);

        // The loading screen when download some json data from server.
        loadingDialog = new Dialog(parentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Back presses and outside touches cannot close it, so dismissLoadingDialog is the only
        // way out. Every callback path of a tapped check therefore has to call it.
        loadingDialog.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parentActivity).inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(linearLayout);

        // There are three layouts: business settings for the live-chat host, personal settings for
        // the navigation host, and a fallback set when no known host was recorded.
        if (parentActivity != null) {
            if (parentActivity instanceof LiveChatListingActivity2) {
                Log.d(TAG, "initViews: LiveChatListingActivity2 called");
                // The role is compared in upper case, so "owner" and "Owner" both count as the
                // owner. Anyone else loses the wallet and payment gateway rows.
                if (!application.getBusinessRole().toUpperCase().equals("OWNER")) {
                    llSettingsWallet.setVisibility(View.GONE);
                    walletsRowLine.setVisibility(View.GONE);
                    llPaymentGateway.setVisibility(View.GONE);
                }
                accountRow.setVisibility(View.GONE);
                chatsRow.setVisibility(View.GONE);
                usageRow.setVisibility(View.GONE);
                llMarketPlaceRow.setVisibility(View.GONE);
                llBusinessProfileRow.setVisibility(View.VISIBLE);
                referralRow.setVisibility(View.GONE);
                settingsLanguageRow.setVisibility(View.GONE);
                helpAndInviteRow.setVisibility(View.GONE);
                llDisplayInBusinessBlock4.setVisibility(View.VISIBLE);
                accountRowLine.setVisibility(View.GONE);
                chatRowLine.setVisibility(View.GONE);
                notificationRowLine.setVisibility(View.GONE);
                // The starred messages row, the QR button and the identification row are hidden
                // here. That means the identification tap handler and goToMyQRCode, which casts to
                // Navigation2Activity, can only be reached from the navigation host.
                starredMsgRow.setVisibility(View.GONE);
                referralRowLine.setVisibility(View.GONE);
                my_qr_code.setVisibility(View.GONE);
                verifyIdentificationlayout.setVisibility(View.GONE);
                masterDealerRowLine.setVisibility(View.GONE);
                masterDealerRow.setVisibility(View.GONE);
                referralRowLine.setVisibility(View.GONE);
                // The login callback row shows only for the business host, and it passes
                // businessID along when tapped.
                loginCallbackRow.setVisibility(View.VISIBLE);
                marketplaceRowLine.setVisibility(View.GONE);
                usageRowLine.setVisibility(View.VISIBLE);
                loginCallbackRowLine.setVisibility(View.GONE);
                paymentGatewayRowLine.setVisibility(View.GONE);

            } else {
                //Navigation 2 activity
                Log.d(TAG, "initViews: Navigation2 activity called");

                accountRow.setVisibility(View.VISIBLE);
                chatsRow.setVisibility(View.VISIBLE);
                usageRow.setVisibility(View.VISIBLE);
                llSettingsWallet.setVisibility(View.VISIBLE);
                llMarketPlaceRow.setVisibility(View.VISIBLE);
                llBusinessProfileRow.setVisibility(View.GONE);
                referralRow.setVisibility(View.VISIBLE);
                settingsLanguageRow.setVisibility(View.VISIBLE);
                helpAndInviteRow.setVisibility(View.VISIBLE);
                llDisplayInBusinessBlock4.setVisibility(View.GONE);
                accountRowLine.setVisibility(View.VISIBLE);
                chatRowLine.setVisibility(View.VISIBLE);
                notificationRowLine.setVisibility(View.VISIBLE);
                // The payment gateway row stays hidden in the navigation host. Its click handler
                // casts parentActivity to LiveChatListingActivity2.
                llPaymentGateway.setVisibility(View.GONE);

                if (!isMasterDealer.isEmpty() && isMasterDealer.equals("true")) {
                    masterDealerRow.setVisibility(View.VISIBLE);
                    referralRowLine.setVisibility(View.VISIBLE);
                } else {
                    masterDealerRow.setVisibility(View.GONE);
                    referralRowLine.setVisibility(View.GONE);
                }
                loginCallbackRow.setVisibility(View.GONE);
                loginCallbackRowLine.setVisibility(View.GONE);
                usageRowLine.setVisibility(View.VISIBLE);
                // Refreshes the cached master dealer flag from the server. Until the answer
                // arrives, the visibility set just above comes from the cached value.
                checkForMasterDealer(); //check for master dealer status
            }
        } else {
            // With no known host, this branch shows the personal rows but also the business
            // profile row. The login callback and payment gateway rows keep their layout
            // visibility.
            accountRow.setVisibility(View.VISIBLE);
            chatsRow.setVisibility(View.VISIBLE);
            usageRow.setVisibility(View.VISIBLE);
            llSettingsWallet.setVisibility(View.VISIBLE);
            llMarketPlaceRow.setVisibility(View.GONE);
            llBusinessProfileRow.setVisibility(View.VISIBLE);
            accountRowLine.setVisibility(View.VISIBLE);
            chatRowLine.setVisibility(View.VISIBLE);
            notificationRowLine.setVisibility(View.VISIBLE);
            referralRowLine.setVisibility(View.VISIBLE);
            settingsLanguageRow.setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "initViews: KycSharePreferences.getKYCStatus(parentActivity)-->" + KycSharePreferences.getKYCStatus(parentActivity));
        // Draws the last cached KYC status straight away, before any fresh check answers.
        changeKYCDisplayStatusUI(KycSharePreferences.getKYCStatus(parentActivity));
        // The QR button has its own listener rather than going through onClick. It is hidden in
        // the live-chat host, which matters because goToMyQRCode casts the host to
        // Navigation2Activity.
        my_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMyQRCode();
            }
        });

    }

    /**
     * Chooses the profile data by host. For the business owner it shows the business name with a
     * stock picture. Other staff use their employee vCard from the local table, or fetch it from
     * the server when no row is found. The navigation host uses the user's own picture and
     * nickname.
     */
    private void dataBinding() {
        if (parentActivity instanceof LiveChatListingActivity2) {
            Log.d(TAG, "dataBinding: getBusinessRole->" + application.getBusinessRole());
            if (application.getBusinessRole().toUpperCase().equals("OWNER")) {
                application.setDisplayName(application.getBusinessName());
                profileRowUserProfilePhoto.setImageResource(R.drawable.employee_large);
            } else {
                // The double-brace initializer builds the list of columns to read: the nickname
                // and the image path.
                ArrayList<String> fields = new ArrayList<String>() {{
                    add("vcard_nickname");
                    add("vcard_image_path");
                }};

                // The employee key is the business ID part, then "_", then the username without
                // "+", then "@" and BuildConfig.live_chat_host. For example, businessID "b1@x" and
                // username "+60123" give "b1_60123@" followed by that host. sqlEscapeString quotes
                // the key for the where clause.
                ArrayList<vCard> vCardList = vCardDBHelper.selectvCardTableQuery(fields, "user_id =" + DatabaseUtils.sqlEscapeString(businessID.split("@")[0] + "_" + application.getUsername().replace("+", "") + "@" + BuildConfig.live_chat_host), null, null, "1");
                // When no row is found, the server is asked for the vCard. Its callback inserts
                // the vCard into the table, so the next bind finds it locally.
                if (!vCardList.isEmpty()) {
                    // Without a stored image path, a stock employee picture is shown instead.
                    if (vCardList.get(0).getvCardImg() != null) {
                        General.displayEmployeePicture(parentActivity.getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, General.readImageFile(vCardList.get(0).getvCardImg()));
                    } else {
                        profileRowUserProfilePhoto.setImageResource(R.drawable.employee_large);
                    }
                    // Only a non-null nickname replaces the application's display name; otherwise
                    // the previous name stays.
                    if (vCardList.get(0).getvCardNickname() != null) {
                        Log.d(TAG, "dataBinding 4: setname->" + vCardList.get(0).getvCardNickname());
                        application.setDisplayName(vCardList.get(0).getvCardNickname());
                    }
                } else {
                    //Retrieve employee from server
                    retrieveEmployeeDetailsFromServer();
                }
            }
        } else {
            //Set the current user profile
            //UserProfile Photo
            if (application.getDisplayPicture() != null) {
                // The display name is passed in as well as the picture, for use by
                // General.displayPersonalPicture.
                General.displayPersonalPicture(parentActivity.getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, application.getDisplayPicture(), application.getDisplayName(), null, null);
            } else {
                profileRowUserProfilePhoto.setImageResource(R.drawable.view_profile_empty_photo);
            }

            // Every bind resets the display name to the user's nickname, so a name set while in
            // the business host does not carry over.
            application.setDisplayName(application.getUserNickName());
            Log.d(TAG, "dataBinding 3: setname->" + application.getDisplayName());
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The username is parsed with "+" in front and the country code, in upper case, as the
            // region. A parse failure is only printed to standard error, and the bind goes on
            // either way.
            try {
                phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
            } catch (
                    NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
        }


    }

    /**
     * Click button
     */
    @Override
    public void onClick(View view) {
        // Most cases open a single activity. The identification rows start a KYC check instead,
        // and the payment gateway row runs a wallet prompt and up to two chained API calls before
        // opening anything.
        switch (view.getId()) {
            case R.id.settingsProfileRow: //Profile
                // Staff in the business host see their employee profile through
                // toViewProfileActivity. Everyone else opens their own profile, and SINGLE_TOP
                // reuses the profile screen if it is already on top.
                if (parentActivity instanceof LiveChatListingActivity2) {
                    toViewProfileActivity();
                } else {
                    Intent viewProfileIntent = new Intent(getActivity(), ViewProfileActivity.class);
                    viewProfileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(viewProfileIntent);
                }
                break;
            case R.id.settingStarredMsgRow: //Starred Message
                Intent starredMessages = new Intent(getActivity(), StarredMessagesActivity.class);
                starredMessages.putExtra("parent", "ChatroomListing");
                starredMessages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The intent is started with request code 104 and tagged with the "parent" extra
                // "ChatroomListing".
                startActivityForResult(starredMessages, 104);
                break;
            case R.id.settingsAccountRow: //Account
                Intent accountSetting = new Intent(getActivity(), AccountActivity.class);
                accountSetting.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(accountSetting);
                break;
            case R.id.settingsChatsRow: // Chat Settings
                Intent chatSetting = new Intent(getActivity(), ChatSettingActivity.class);
                chatSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(chatSetting);
                break;
            case R.id.settingsNotificationRow: // Notifications Setting
                // In the live-chat host, the notification row opens the business detail page
                // instead. With no known host it falls back to notification settings, the same as
                // the navigation host.
                if (parentActivity != null) {
                    if (parentActivity instanceof LiveChatListingActivity2) {
                        toBusinessProfile();
                    } else {
                        Intent notificationSetting = new Intent(getActivity(), NotificationSettingActivity.class);
                        notificationSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(notificationSetting);
                    }
                } else {
                    Intent notificationSetting = new Intent(getActivity(), NotificationSettingActivity.class);
                    notificationSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(notificationSetting);
                }
                break;
            case R.id.settingsUsageRow: // Storage and Data
                Intent usageIntent = new Intent(getActivity(), UsageActivity.class);
                usageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(usageIntent);
                break;
            case R.id.settingsHelpRow: // Help
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(helpIntent);
                break;
            case R.id.settingsInviteContactsRow:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                ArrayList<Intent> targetShareIntents = new ArrayList<Intent>();

                // Lists every activity on the device that accepts a plain-text send, across all
                // installed apps.
                List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);

                // Own app packages are left out of the share targets
                String[] EXCLUDED_PACKGES = new String[]{"com.xun.dev", "com.xun"};

                if (!resInfos.isEmpty()) {
                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;
                        Log.i(TAG, "packagename" + packageName);
                        // ArrayUtils.contains compares whole strings, so only the exact listed
                        // package names are skipped.
                        if (!ArrayUtils.contains(EXCLUDED_PACKGES, packageName)) {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // Each target gets the same invite text, built from a string resource
                            // whose placeholder is filled with the download page.
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.setting_label_checkout_messenger_from_smartphone, "https://download.example/dl.php"));
                            intent.setPackage(packageName);
                            // setClassName pins each intent to one exact activity, so the chooser
                            // lists each target once.
                            intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                            targetShareIntents.add(intent);
                        }
                    }
                }

                if (targetShareIntents.size() > 0) {
                    // createChooser needs one main intent. The first target becomes that intent
                    // and the rest go in EXTRA_INITIAL_INTENTS. With three targets, for example,
                    // one becomes the main intent and two are passed as extras.
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.setting_label_invite_friends_via));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                    startActivity(chooserIntent);
                } else {
                    // Shown when no app other than the excluded packages can take the text.
                    Toast.makeText(getActivity(), R.string.setting_toast_unable_find_suit_app, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llSettingsWallet:
                Intent vWalletSettingsIntent = new Intent(getActivity(), SettingWalletActivity.class);
                vWalletSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(vWalletSettingsIntent);
                break;
            case R.id.llMarketPlaceRow:
                Intent marketPlaceSettingsIntent = new Intent(getActivity(), SettingMarketplaceActivity.class);
                marketPlaceSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(marketPlaceSettingsIntent);
                break;
            case R.id.llBusinessProfileRow:
                Intent managebusinessprofile = new Intent(getActivity(), ManageBusinessProfileActivity.class);
                managebusinessprofile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The full businessID is passed, '@' part included, unlike the payment gateway and
                // business detail screens, which get only the part before '@'.
                managebusinessprofile.putExtra("businessJid", businessID);
                startActivity(managebusinessprofile);
                break;
            case R.id.settingsReferral:
                Intent referralsummary = new Intent(getActivity(), ReferralSummaryActivity.class);
                referralsummary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // ReferralSummaryActivity serves both the referral row and the master dealer row;
                // the "from" extra, "referral" or "masterdealer", picks the mode.
                referralsummary.putExtra("from", "referral");
                startActivity(referralsummary);
                break;
            case R.id.settingsMasterDealer:
                Intent masterdealerIntent = new Intent(getActivity(), ReferralSummaryActivity.class);
                masterdealerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                masterdealerIntent.putExtra("from", "masterdealer");
                startActivity(masterdealerIntent);
                break;
            case R.id.loginCallbackRow:
                Intent loginCallbackIntent = new Intent(getActivity(), SettingWalletCallbackActivity.class);
                // SettingWalletCallbackActivity is opened in its "loginCallback" mode, and the
                // full businessID is passed with it.
                loginCallbackIntent.putExtra("type", "loginCallback");
                loginCallbackIntent.putExtra("business_id", businessID);
                startActivity(loginCallbackIntent);
                break;
            case R.id.settingsIdverfication:
            case R.id.verifyIdentification_layout:
                // Once the cached status is SUCCESS, a tap does nothing. Otherwise the false flag
                // marks the coming answer as tap-driven, and the overlay blocks input until a
                // callback dismisses it.
                if (!KycSharePreferences.getKYCStatus(parentActivity).equals("SUCCESS")) {
                    isCheckKYCStatus = false;
                    displayLoadingDialog("");
                    checkkycstatus();
                }
                break;
            case R.id.settingsLanguageRow:
                Log.d(TAG, "onClick: settingsLanguageRow->called");
                Intent languageIntent = new Intent(getActivity(), ChooseLanguageActivity.class);
                languageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(languageIntent);
                break;

            case R.id.redeemCodeRow:
                startActivity(new Intent(getActivity(), RedeemCodeActivity.class));
                break;
            case R.id.llPaymentGateway:
                // The payment gateway flow goes on only when promptWalletBlocking returns false.
                // The cast to LiveChatListingActivity2 relies on this row being hidden in the
                // navigation host.
                boolean isCheckWallet = WalletUtils.promptWalletBlocking(getActivity(), ((LiveChatListingActivity2) parentActivity).viewPager, false, false, false, false, true, false, null);
                if (!isCheckWallet) {
                    // The first call asks whether the business already has a gateway. Its answer
                    // picks between listing the active gateways and offering to set one up.
                    PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayStatus(getActivity(), General.getEncodeStreamJID(getActivity(), application.getUsername()), businessID, null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                        @Override
                        public void onAPICallbackListener(Object pgStatusResult) {
                            // Boolean.valueOf gives true only for the text "true", in any case. So
                            // "TRUE" lists the active gateways, while "1" or "false" takes the
                            // setup branch.
                            boolean businessStatus = Boolean.valueOf(pgStatusResult.toString());

                            if (businessStatus) {
                                PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayDestinationAddr(getActivity(), General.getEncodeStreamJID(getActivity(), application.getUsername()), businessID, "", null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                                    @Override
                                    public void onAPICallbackListener(Object dataMapObj) {
                                        System.out.println("alertdialog negative string = " + dataMapObj.toString());
                                        // The cast assumes a map from coin type to the JSON text
                                        // of that coin's settings.
                                        HashMap<String, Object> dataMap = (HashMap<String, Object>) dataMapObj;
                                        List<String> mapKeyList = new ArrayList(dataMap.keySet());
                                        List<PaymentGateway> mPgList = new ArrayList();

                                        // Walks the map by its key list, built in the same key
                                        // order. Only entries whose "status" is "1" are kept in
                                        // mPgList.
                                        for (int i = 0; i < dataMap.size(); i++) {
                                            String coinType = mapKeyList.get(i);
                                            if (dataMap.containsKey(coinType)) {
                                                JSONObject value = null;
                                                try {
                                                    value = new JSONObject(dataMap.get(coinType).toString());
                                                    PaymentGateway paymentG = new PaymentGateway();
                                                    // The display name is the coin type with its first
                                                    // letter in upper case, so "abc" becomes "Abc".
                                                    paymentG.setCoinName(coinType.substring(0, 1).toUpperCase() + coinType.substring(1));
                                                    paymentG.setCoinType(coinType);
                                                    paymentG.setStatus(value.getString("status"));
                                                    paymentG.setDestinationAddr(value.getString("destination_address"));
                                                    //Add to the list.
                                                    if (value.getString("status").equals("1")) {
                                                        mPgList.add(paymentG);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                        // Opens the active gateway screen with NEW_TASK and
                                        // CLEAR_TOP, passing only the business ID part before '@'.
                                        Intent activePaymentGatewayIntent = new Intent(getActivity(), SettingActivePaymentGatewayActivity.class);
                                        activePaymentGatewayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activePaymentGatewayIntent.putExtra("businessId", businessID.split("@")[0]);
                                        startActivity(activePaymentGatewayIntent);

                                    }
                                });
                            } else {
                                // The second call fetches the coin list, and its answer is then
                                // followed by the setup dialog.
                                PaymentGatewayUtil.callTheNuxAPIGetPaymentGatewayCoinList(getActivity(), General.getEncodeStreamJID(getActivity(), application.getUsername()), null, new PaymentGatewayUtil.PaymentGatewayUtilCallback() {
                                    @Override
                                    public void onAPICallbackListener(Object coinResult) {
                                        CurlResponse response = (CurlResponse) coinResult;
                                        List<PaymentGateway> mPgList = new ArrayList();
                                        // The coin list is read only when the response code is
                                        // "1". A failed cast or an empty coin type is caught and
                                        // leaves the list partly filled.
                                        if (response.getCode().equals("1")) {
                                            Map<String, Object> mainMap = response.getData();
                                            if (mainMap.containsKey("result")) {
                                                try {
                                                    ArrayList<String> list = (ArrayList<String>) mainMap.get("result");
                                                    for (String coinType : list) {
                                                        PaymentGateway paymentG = new PaymentGateway();
                                                        paymentG.setCoinName(coinType.substring(0, 1).toUpperCase() + coinType.substring(1));
                                                        paymentG.setCoinType(coinType);
                                                        //Add to the list.
                                                        mPgList.add(paymentG);
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                        //Show the dialog to ask to setup or not.
                                        AlertDialogManager.displayAlertDialog(getActivity(), getString(R.string.settings_fragment_dialog_title_setup_payment_gateway),
                                                getString(R.string.settings_fragment_dialog_msg_setup_payment_gateway, getString(R.string.app_name)), getString(R.string.all_dialog_setup_now), getString(R.string.all_dialog_not_now), new AlertDialogManager.TwoButtons() {
                                                    @Override
                                                    public void onPositiveButton(Object object) {
                                                        Intent settingPaymentGateway = new Intent(getActivity(), SettingPaymentGatewayActivity.class);
                                                        // The setup screen, like the active gateway screen,
                                                        // gets only the part of businessID before '@'.
                                                        settingPaymentGateway.putExtra("businessId", businessID.split("@")[0]);
                                                        startActivity(settingPaymentGateway);
                                                    }

                                                    @Override
                                                    public void onNegativeButton(Object object) {

                                                    }
                                                });
                                    }
                                });
                            }
                        }
                    });

                }
                break;

        }
    }


    /**
     * Asks the server for the user's document status. The stream_jid is username@host,
     * URL-encoded, so "60123@" followed by the host becomes "60123%40" followed by the host. UTF-8
     * is always supported, so the catch is not reached. The answers are handled in
     * callWebService's task error listener.
     */
    private void checkkycstatus() {
        try {
            callWebService("/xun/app/kyc/document/status/get?stream_jid=" + URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8"), CurlWebService.RequestMethod.GET, "", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies businessID and businessName from the host's launch intent when those extras are
     * present. A missing extra keeps the current value.
     */
    public void getDataFromIntent() {
        if (getActivity().getIntent().getStringExtra("businessID") != null) {
            businessID = getActivity().getIntent().getStringExtra("businessID");
        }
        if (getActivity().getIntent().getStringExtra("businessName") != null) {
            businessName = getActivity().getIntent().getStringExtra("businessName");
        }
    }

    /**
     * Opens the business detail page with the "uuid" extra set to the business ID part before '@',
     * and marks the caller as the live-chat listing.
     */
    private void toBusinessProfile() {
        Intent businessInfoDetail = new Intent(getActivity(), BusinessDetailActivity.class);
        businessInfoDetail.putExtra("parent", "LiveChatListing");
        businessInfoDetail.putExtra("uuid", businessID.split("@")[0]);
        businessInfoDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(businessInfoDetail);
    }

    /**
     * Opens the profile screen in its "staff" mode for the current business.
     */
    private void toViewProfileActivity() {
        Intent viewProfileActivity = new Intent(getActivity(), ViewProfileActivity.class);
        viewProfileActivity.putExtra("activity", "staff");
        viewProfileActivity.putExtra("businessID", businessID);
        startActivity(viewProfileActivity);
    }

    /**
     * Builds the same employee key that dataBinding uses for its table lookup, URL-encoded. The
     * vCard it returns is handled in callWebService's completed listener, which stores it and
     * draws it.
     */
    private void retrieveEmployeeDetailsFromServer() {
        String streamJid = "", employeeJid = "";
        try {
            streamJid = URLEncoder.encode(application.getUsername() + "@" + BuildConfig.host, "UTF-8");
            employeeJid = URLEncoder.encode(businessID.split("@")[0] + "_" + application.getUsername().replace("+", "") + "@" + BuildConfig.live_chat_host, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        callWebService("/xun/app/business/employee/vcard/get?stream_jid=" + streamJid + "&employee_jid=" + employeeJid, CurlWebService.RequestMethod.GET, "", null);
    }

    /**
     * Makes one CurlWebService per call, and the listeners test the URL text to tell which request
     * answered. The completed listener acts only on the employee vCard. The KYC status answers are
     * read in the task error listener. The connection error listener dismisses the overlay for
     * every call.
     */
    private void callWebService(String callurl, CurlWebService.RequestMethod requestmethod, String jsonInput, Bundle bundle) {
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestmethod);
        curlWebService.setJSONInput(jsonInput);

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + response.getData());


                // Handles the employee vCard. The response data holds the "jid" and a nested
                // "vcard" map with the "photo" and "nickname" entries.
                if (callurl.contains("/xun/app/business/employee/vcard/get")) {
                    Map<String, Object> mainMap = response.getData();
                    Log.i("tag", callurl + mainMap.get("vcard"));
                    vCard vCard = new vCard();
                    String jid = (String) mainMap.get("jid");
                    vCard.setUserID(jid);
                    Map<String, Object> vCardMap = (Map<String, Object>) mainMap.get("vcard");

                    try {
                        // "photo" holds JSON text. Its "binval" member is decoded from Base64 and
                        // written to an image file named from the jid, and the returned file path
                        // is kept. Any failure here, such as a missing photo or bad JSON, only
                        // leaves the image unset.
                        JsonObject jsonObjects = (JsonObject) new JsonParser().parse(vCardMap.get("photo").toString());
                        if (jsonObjects.get("binval") != null) {
                            vCard.setvCardImg(String.valueOf(General.writeImageFile(application.getApplicationContext(), jid, Base64.decode(jsonObjects.get("binval").toString(), Base64.DEFAULT))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The nickname is null when the vcard map or its "nickname" entry is missing.
                    vCard.setvCardNickname(vCardMap != null && vCardMap.get("nickname") != null ? vCardMap.get("nickname").toString() : null);
                    // The vCard is stored so that the next dataBinding finds it in the table and
                    // skips the server call.
                    vCardDBHelper.insertvCard(vCard);

                    // Draws the picture and writes the nickname straight into the name view,
                    // without going through the application's display name as dataBinding does.
                    General.displayEmployeePicture(getActivity().getApplicationContext(), application.getScreenDensity(), profileRowUserInitials, profileRowUserProfilePhoto, General.readImageFile(vCard.getvCardImg()));
                    Log.d(TAG, "dataBinding 2: setname->" + vCard.getvCardNickname());
                    profileRowUserName.setText(vCard.getvCardNickname());
                }
                //Disimiss Loading Dialog
                dismissLoadingDialog();
            }
        });

        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Status) => " + response.getStatus());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Code) => " + response.getCode());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Message) => " + response.getMessage());
                Log.i("tag", callurl + " at BusinessTagInfoActivity (Data) => " + response.getData().toString());
                Map<String, Object> mainMap = response.getData();

                // The branches are tested in order. A "FAILED" status comes first, whatever the
                // code. Next is code "0" with the exact message "KYC Not Found", then code "1"
                // with "pending", then code "1" with "rejected". Every other answer is treated as
                // SUCCESS, so code "1" with any other kyc_status ends up cached as SUCCESS.
                if (callurl.contains("/xun/app/kyc/document/status/get")) {
                    if (response.getStatus().toUpperCase().equals("FAILED")) {
                        dismissLoadingDialog();
                        // A failed call keeps the cached status and just draws it again.
                        changeKYCDisplayStatusUI(KycSharePreferences.getKYCStatus(parentActivity));
                    } else if (response.getCode().equals("0") && response.getMessage().equals("KYC Not Found")) {
                        // The status is cached before it is drawn, so initViews and the tap guard
                        // see the new value next time.
                        KycSharePreferences.setKYCStatus(parentActivity, "NOT_FOUND");
                        dismissLoadingDialog();
                        changeKYCDisplayStatusUI("NOT_FOUND");
                        if (!isCheckKYCStatus) {
                            // Only the first answer after a tap opens a screen, though a check
                            // made earlier may answer after the tap.
                            isCheckKYCStatus = true;
                            //To loading Know your identity activity
                            Intent KYCIdentityPageIntent = new Intent(getActivity(), KnowYourIdentityActivity.class);
                            KYCIdentityPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(KYCIdentityPageIntent);
                        }
                    } else if (response.getCode().equals("1") && mainMap.get("kyc_status").equals("pending")) {
                        // A pending status is cached and drawn. Only a tap-driven answer also
                        // shows the information dialog.
                        KycSharePreferences.setKYCStatus(parentActivity, "PENDING");
                        dismissLoadingDialog();
                        changeKYCDisplayStatusUI("PENDING");
                        if (!isCheckKYCStatus) {
                            isCheckKYCStatus = true;
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("Verifying Identification");
                            alertDialog.setMessage("Thank you for submitting your document. The verifying process will take 3 working days to proceed.");
                            alertDialog.setPositiveButton("ok", (dialog, which) -> {
                                dialog.dismiss();
                            });
                            alertDialog.create().show();
                        }
                    } else if (response.getCode().equals("1") && mainMap.get("kyc_status").equals("rejected")) {
                        dismissLoadingDialog();
                        // A rejected status is cached and drawn. Only a tap-driven answer opens
                        // the failure screen.
                        KycSharePreferences.setKYCStatus(parentActivity, "REJECTED");
                        changeKYCDisplayStatusUI("REJECTED");
                        if (!isCheckKYCStatus) {
                            isCheckKYCStatus = true;
                            //To loading FailKYCVerificaion activity
                            Intent failKYCIdentityPageIntent = new Intent(getActivity(), FailKYCVerificationActivity.class);
                            failKYCIdentityPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(failKYCIdentityPageIntent);
                        }
                    } else {
                        dismissLoadingDialog();
                        // Nothing opens for SUCCESS. The cached SUCCESS makes later taps on the
                        // identification row do nothing.
                        changeKYCDisplayStatusUI("SUCCESS");
                        KycSharePreferences.setKYCStatus(parentActivity, "SUCCESS");
                    }

                }

            }
        });

        // A connection error only removes the overlay. The row keeps whatever status was cached
        // before.
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                //Disimiss Loading Dialog
                dismissLoadingDialog();
                Log.i("tag", "connection error");
            }
        });
        // THREAD_POOL_EXECUTOR lets this call run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Four values are known: SUCCESS and REJECTED show an icon, PENDING and NOT_FOUND hide it, and
     * divider3 shows only for NOT_FOUND. Any other string leaves the row as it was.
     */
    private void changeKYCDisplayStatusUI(String status) {
        Log.d(TAG, "changeKYCDisplayStatusUI: status-->" + status);
        //SUCCESS,REJECTED,PENDING,NOT_FOUND
        switch (status) {
            case "SUCCESS":
                verifyicon.setImageDrawable(getResources().getDrawable(R.drawable.success_orange));
                verifyicon.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.INVISIBLE);
                tvverifyidentification.setText(getString(R.string.kyc_status_success));
                tvverifyidentification.setTextColor(parentActivity.getResources().getColor(R.color.kyc_verify_Success_color));
                break;
            case "REJECTED":
                verifyicon.setImageDrawable(getResources().getDrawable(R.drawable.failed_red));
                verifyicon.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.INVISIBLE);
                tvverifyidentification.setText(getString(R.string.kyc_status_failed));
                tvverifyidentification.setTextColor(parentActivity.getResources().getColor(R.color.kyc_verify_Failed_color));
                break;
            case "PENDING":
                verifyicon.setVisibility(View.GONE);
                divider3.setVisibility(View.INVISIBLE);
                tvverifyidentification.setText(getString(R.string.kyc_status_pending));
                tvverifyidentification.setTextColor(parentActivity.getResources().getColor(R.color.xun_grey_7));
                break;
            case "NOT_FOUND":
                verifyicon.setVisibility(View.GONE);
                divider3.setVisibility(View.VISIBLE);
                tvverifyidentification.setText(getString(R.string.kyc_status_not_found));
                tvverifyidentification.setTextColor(parentActivity.getResources().getColor(R.color.xun_grey_7));
                break;
        }
    }

    /**
     * Shows the overlay only when it is built and not already showing, so a second call while it
     * is shown does nothing.
     */
    public void displayLoadingDialog(String loadingMsg) {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            Log.d(TAG, "Display Loading...");
            loadingDialog.show();
        }
    }

    /**
     * Dismisses only a showing overlay, which lets every callback call this whether or not the
     * overlay was shown.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            Log.i(TAG, "Dismiss Loading...");
            loadingDialog.dismiss();
        }
    }

    /**
     * Reachable only from the navigation host, whose view pager is passed to the wallet prompt.
     * The referral share screen opens only when the prompt returns false.
     */
    private void goToMyQRCode() {
        boolean isCheckWallet = WalletUtils.promptWalletBlocking(getActivity(), ((Navigation2Activity)
                parentActivity).navigation2ViewPager, false, false, false, false);

        if (!isCheckWallet) {
            Intent intent = new Intent(getActivity(), ReferralShareActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    //Fetches the master dealer status, stores it and updates the master dealer row
    public void checkForMasterDealer() {

        Log.d(TAG, "check for master dealer");

        JsonObject masterdealerObject = new JsonObject();
        // The request body is a JSON object with one "stream_jid" member, username@host,
        // serialized by Gson.
        masterdealerObject.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);

        Gson masterdealerGson = new Gson();
        CurlWebService service = new CurlWebService(application.getApplicationContext());

        service.setUrl("/xun/app/user/referral/master_dealer");
        service.setRequestMethod(CurlWebService.RequestMethod.POST);
        service.setJSONInput(masterdealerGson.toJson(masterdealerObject));
        service.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Map<String, Object> mainMap = response.getData();
                Log.d(TAG, "curl response = " + mainMap.toString());

                // The flag sits in a nested "data" map, as a string value under
                // "is_master_dealer".
                Map<String, Object> data = (Map<String, Object>) mainMap.get("data");

                final String isMasterDealer = (String) data.get("is_master_dealer");
                Log.d(TAG, "is master dealer = " + isMasterDealer);

                //update data in shared preferences
                SharedPreferences sharedPreferences = application.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The flag is stored so that initViews can show or hide the row at once the next
                // time the view is built.
                editor.putString("isMasterDealer", isMasterDealer);
                editor.apply();
                editor.commit();

                // Visibility changes go through the UI thread and follow the same rule as
                // initViews: the row shows for "true" except in the live-chat host.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //edit ui
                        if (isMasterDealer.equals("true")) {
                            if (parentActivity instanceof LiveChatListingActivity2) {
                                masterDealerRow.setVisibility(View.GONE);
                                referralRowLine.setVisibility(View.GONE);
                            } else {
                                masterDealerRow.setVisibility(View.VISIBLE);
                                referralRowLine.setVisibility(View.VISIBLE);
                            }
                        } else {
                            masterDealerRow.setVisibility(View.GONE);
                            referralRowLine.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // A connection failure changes nothing, so the cached flag and the row stay as they were.
        service.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {

            }
        });

        // A server error is ignored in the same way and leaves the previous flag in place.
        service.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {

            }
        });
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
