/*
 * Shows the privacy settings screen. It displays the blocked-user count, read from a local
 * database helper, and the profile-photo privacy label, cached on the application object. Tapping
 * the blocked row opens the blocked list. Tapping the privacy row opens a radio-button dialog, and
 * each choice POSTs an update through CurlWebService while a full-screen loading overlay covers
 * the screen. When the profile-photo update completes, the chosen label is stored on the
 * application and shown; each callback for that request dismisses the overlay. The blocked count
 * is re-read on creation and on every resume, so changes made in the blocked list appear on
 * return.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;

/**
 * Implements View.OnClickListener so that both settings rows share the single onClick(View)
 * handler, which switches on the view id.
 */
public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener{
    private XunApplication application;
    private Toolbar privacyToolbar;
    private LinearLayout privacySettingRow, blockContactRow;
    private TextView blockContactCount, accountPrivacyStatus, loadingText;
    private BlockedUserDBHelper blockedUserDBHelper;
    /**
     * Taken from the runtime class name and used as the log tag for every Log call here.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Holds the count from the last dataBinding call; a value of 0 makes the row show the "none"
     * string instead of a number.
     */
    int numberOfBlockedUser = 0;
    /**
     * Always points at the dialog most recently built by displayDialog. The radio-button listeners
     * dismiss the privacy dialog through this field, so it must still refer to that dialog when a
     * choice is tapped.
     */
    AlertDialog alertDialog;
    /**
     * Built once in setupLoadingDialog and reused for every request instead of being recreated.
     */
    private Dialog loadingDialog;

    /**
     * These titles are keys matched by the switch in displayDialog, so callers must pass these
     * exact constants to get the matching dialog.
     */
    public static final String ACCOUNT_PRIVACY_STATUS = "Account Privacy Status";
    public static final String NO_CONNECTION = "No Internet Connection";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before setupUI, which reads the cached privacy status from it.
        application = (XunApplication) getApplication();
        setContentView(R.layout.activity_privacy);

        setupToolbar();
        // setupUI must run before dataBinding, because dataBinding writes into blockContactCount,
        // which is found here.
        setupUI();
        setupLoadingDialog();

        // The helper must exist before dataBinding here and before onPostResume, which also
        // queries it.
        blockedUserDBHelper = new BlockedUserDBHelper(this);

        dataBinding();
    }

    public void setupUI(){
        privacySettingRow = findViewById(R.id.privacySettingRow);
        blockContactRow = findViewById(R.id.blockContactRow);

        blockContactCount = findViewById(R.id.blockContactCount);
        accountPrivacyStatus = findViewById(R.id.accountPrivacyStatus);

        privacySettingRow.setOnClickListener(this);
        blockContactRow.setOnClickListener(this);

        // Shows the cached status straight away; no request is made when the screen opens.
        accountPrivacyStatus.setText(application.getAccountPrivacyStatus());
    }

    private void setupToolbar() {
        privacyToolbar = findViewById(R.id.privacyToolbar);
        setSupportActionBar(privacyToolbar);
        getSupportActionBar().setTitle(R.string.privacy_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        privacyToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the toolbar back arrow and the system back key end up here and simply close the
        // screen.
        finish();
    }

    @Override
    protected void onPostResume() {
        // Runs after every resume, including the first one straight after onCreate, so the count
        // is queried twice on first launch and again after returning from BlockedListActivity.
        dataBinding();
        super.onPostResume();
    }

    /**
     * Re-queries the database on each call. For example, 3 blocked users give "3", and 0 gives the
     * "none" string resource.
     */
    private void dataBinding() {
        numberOfBlockedUser = blockedUserDBHelper.countNumberOfBlockedUser();

        String block_contacts_number;

        if (numberOfBlockedUser == 0) {
            block_contacts_number = getString(R.string.privacy_label_none);
        } else {
            block_contacts_number = String.valueOf(numberOfBlockedUser);
        }

        blockContactCount.setText(block_contacts_number);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blockContactRow:
                Intent intent = new Intent(this, BlockedListActivity.class);
                startActivity(intent);
                break;
            case R.id.privacySettingRow:
                // The order of these three labels sets each radio button's index in displayDialog,
                // and the index picks the value sent: 0 sends "contacts", 1 sends "everyone", 2
                // sends "nobody". Reordering them changes which setting each label sends.
                ArrayList<String> privacyStatus = new ArrayList<String>() {{
                    add(getString(R.string.privacy_activity_my_contacts));
                    add(getString(R.string.privacy_activity_everyone));
                    add(getString(R.string.privacy_activity_nobody));
                }};

                displayDialog(ACCOUNT_PRIVACY_STATUS, privacyStatus);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the request asynchronously and returns at once. The status label is applied only in
     * the completion callback, so the screen keeps its old value until the server replies.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String requestBody, final String status) {
        Log.i(tag, "callWebservice() at BusinessDetailActivity");
        CurlWebService curlTask = new CurlWebService(getApplicationContext());
        curlTask.setUrl(callurl);
        curlTask.setRequestMethod(requestMethod);
        curlTask.setJSONInput(requestBody);
        curlTask.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(tag, callurl + " at PrivacyActivity (Status) => " + curlResponse.getStatus());
                Log.i(tag, callurl + " at PrivacyActivity (Code) => " + curlResponse.getCode());
                Log.i(tag, callurl + " at PrivacyActivity (Message) => " + curlResponse.getMessage());
                Log.i(tag, callurl + " at PrivacyActivity (Data) => " + curlResponse.getData());
                curlResponse.getData();

                // The UI is updated and the overlay dismissed only for the profile-photo update
                // URL; a completion for any other URL leaves both unchanged.
                if (callurl.contains("/xun/user/setting/account/privacy/profile_photo/update")){
                    application.setAccountPrivacyStatus(status);
                    accountPrivacyStatus.setText(status);
                    dismissLoadingDialog();
                }
            }
        });

        curlTask.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // Passes null as the option list; the NO_CONNECTION branch of displayDialog never
                // reads it.
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });

        curlTask.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                curlResponse.getData();
                // A task error leaves the previous status in place and only removes the overlay.
                dismissLoadingDialog();
            }
        });

        // Uses the shared thread pool rather than AsyncTask's default serial executor, so this
        // request does not wait behind other queued tasks.
        curlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The option list is read only for ACCOUNT_PRIVACY_STATUS. Any title other than the two
     * constants falls to the default branch, which shows a generic invalid-request message.
     */
    public void displayDialog(String dialogTitle, final ArrayList<String> option) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyActivity.this);

        switch (dialogTitle) {
            case ACCOUNT_PRIVACY_STATUS:
                builder.setTitle(R.string.privacy_dialog_title_profile_photo);
                builder.setCancelable(false);

                // The layout is inflated with the application's current activity as context, while
                // the builder and the radio buttons use this activity.
                final View tagView = LayoutInflater.from(application.getCurrentActivity()).inflate(R.layout.display_tag_selection, null);
                builder.setView(tagView);
                RadioGroup radioGroup1 = tagView.findViewById(R.id.radioGroup1);
                tagView.findViewById(R.id.line).setVisibility(View.GONE);

                List<String> stringList = new ArrayList<>();
                for (int i = 0; i < option.size(); i++) {
                    stringList.add(option.get(i).toString());
                }

                for (int i = 0; i < stringList.size(); i++) {
                    final RadioButton radioButton = new RadioButton(this);
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    // Adds a 10dp bottom margin converted to pixels; at a density of 2.0 this
                    // gives a 20px margin.
                    params.setMargins(0, 0, 0, (int) convertDpToPx(this, 10));

                    radioButton.setLayoutParams(params);
                    radioButton.setText(stringList.get(i));
                    radioGroup1.addView(radioButton);

                    // Preselects the button whose text equals the cached status, using exact
                    // string comparison; an empty status leaves every button unchecked. For a
                    // match, the stored label and the option text must be the same text.
                    if (!application.getAccountPrivacyStatus().equals("")) {
                        if (application.getAccountPrivacyStatus().equals(stringList.get(i))) {
                            radioButton.setChecked(true);
                        }
                    }

                    // Takes a final copy of the loop index so each listener knows which option it
                    // belongs to.
                    final int optionIndex = i;
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each case sends the JSON body {"mobile": username, "allowed_users":
                            // value} and passes along the label to store on success. The request
                            // is started before the choice dialog is dismissed and the overlay is
                            // shown.
                            switch (optionIndex) {
                                case 0:
                                    JsonObject requestBody =  new JsonObject();
                                    requestBody.addProperty("mobile", application.getUsername());
                                    requestBody.addProperty("allowed_users", "contacts");
                                    Gson gson = new Gson();
                                    callWebservice("/xun/user/setting/account/privacy/profile_photo/update", CurlWebService.RequestMethod.POST, gson.toJson(requestBody), "My contacts");
                                    alertDialog.dismiss();
                                    displayLoadingDialog(getString(R.string.all_dialog_loading_loading));
                                    break;
                                case 1:
                                    JsonObject requestBody2 =  new JsonObject();
                                    requestBody2.addProperty("mobile", application.getUsername());
                                    requestBody2.addProperty("allowed_users", "everyone");
                                    Gson gson2 = new Gson();
                                    callWebservice("/xun/user/setting/account/privacy/profile_photo/update", CurlWebService.RequestMethod.POST, gson2.toJson(requestBody2), "Everyone");
                                    alertDialog.dismiss();
                                    displayLoadingDialog("Loading");
                                    break;
                                case 2:
                                    JsonObject requestBody3 =  new JsonObject();
                                    requestBody3.addProperty("mobile", application.getUsername());
                                    requestBody3.addProperty("allowed_users", "nobody");
                                    Gson gson3 = new Gson();
                                    callWebservice("/xun/user/setting/account/privacy/profile_photo/update", CurlWebService.RequestMethod.POST, gson3.toJson(requestBody3), "Nobody");
                                    alertDialog.dismiss();
                                    displayLoadingDialog(getString(R.string.all_dialog_loading_loading));
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
                // The dialog is non-cancelable, so this button, whose text is a cancel string, or
                // picking an option are the only ways to close it.
                builder.setPositiveButton(R.string.all_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            case NO_CONNECTION:
                builder.setTitle(R.string.all_dialog_title_network_problem);
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
            default:
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        // Replaces the field's previous reference, so only the newest dialog can be dismissed
        // through alertDialog.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public float convertDpToPx(Context context, float dp) {
        // Multiplies by the screen density; for example, 10dp at a density of 3.0 gives 30.0px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Cancels whichever dialog is passed in.
        dialog.cancel();
    }

    //LoadingDialog
    public void setupLoadingDialog(){
        // The translucent fullscreen theme together with the mask colour covers the whole screen.
        // Making it non-cancelable keeps the back key from removing it while a request is running.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);

        LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        // Kept as a field so each displayLoadingDialog call can change the message on the one
        // reused layout.
        loadingText = loadingLayout.findViewById(R.id.loadingText);

        loadingDialog.setContentView(loadingLayout);
    }

    /**
     * Does nothing if the activity is finishing, the dialog is null, or it is already showing, so
     * a second call made while it is shown does not change the text. A null message hides the text
     * line.
     */
    public void displayLoadingDialog(String loadingMessage){
        try {
            if (!this.isFinishing()) {
                if (loadingDialog != null) {
                    if (!loadingDialog.isShowing()) {
                        Log.i(tag, "Display Loading...");
                        if (loadingMessage != null){
                            loadingText.setVisibility(View.VISIBLE);
                            loadingText.setText(loadingMessage);
                        }else{
                            loadingText.setVisibility(View.GONE);
                            loadingText.setText("");
                        }
                        loadingDialog.show();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guards as displayLoadingDialog: when the activity is finishing, or the dialog
     * is not showing, this returns without calling dismiss.
     */
    public void dismissLoadingDialog(){
        try {
            if(!this.isFinishing()) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        Log.i(tag, "Dismiss Loading...");
                        loadingDialog.dismiss();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
