/*
 * Lets the user switch a group chat's welcome message on or off, edit its text and save it to the
 * server. onCreate takes the group id, current text and status from the launching intent, binds
 * the views and seeds the switch and editor from those values. Save runs submit, which checks
 * connectivity, shows a blocking loading dialog and posts a JSON body through callWebservice. On
 * success the local groupinfo row is updated and a result dialog whose OK returns RESULT_OK closes
 * the screen. Failures show error dialogs. Every dialog path also dismisses the shared loading
 * dialog.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vanniktech.emoji.EmojiEditText;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.NetworkConnection;

import org.apache.http.util.TextUtils;

public class WelcomeMessageActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "WelcomeMessageActivity";

    private Toolbar toolbar;
    /**
     * Shared instance; submit asks it for connectivity before any request is built.
     */
    private NetworkConnection networkConnection=NetworkConnection.getInstance();
    private XunApplication application;
    /**
     * Filled in by submit from the logged-in username and BuildConfig.host, so username user1 with
     * host h gives user1@h.
     */
    private String Stream_JID="";
    private String groupchat_jid="";
    private Button savebtn;

    /**
     * 1 means enabled and 0 disabled; it starts from the intent, the switch listener then keeps it
     * in step, and the value is both posted and written to the local database.
     */
    private int welcome_message_status=0;
    private String welcome_message="";

    private EmojiEditText  tvmessage;
    private Switch status_switch;
    /**
     * The following string constants are the type keys matched by the switch in displayDialog, so
     * each value must stay distinct; the trailing spaces in ERROR and SUCCESS are part of the key.
     */
    final private String NO_CONNECTION = "No Connection";
    final private String ERROR = "Error ";
    final private String SUCCESS = "Success ";


    final private String SUCCESS_CREATE = "SUCCESS_CREATE";

    private Dialog loadingDialog;
    /**
     * Lets displayDialog ignore network callbacks that arrive after the activity has been torn
     * down.
     */
    private boolean destroyed = false;
    Gson gson = new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_message);

        // Order matters: readIntent must run before initLocalVariables, which reads the status and
        // text it sets, and initUiVariables must run before every step that touches the views.
        initToolbar();
        readIntent();
        initUiVariables();
        initLocalVariables();
        initViewListener();
        UIconfiguration();
        switchchangelistener();

    }

    @Override
    public boolean onSupportNavigateUp(){

        // No result is set here, so the caller receives the default RESULT_CANCELED.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set first so that callbacks still pending skip displayDialog from now on.
        destroyed = true;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        // status_switch is also registered with this listener, but its clicks match no case and
        // are ignored; the switch's effect comes from its change listener.
        switch (v.getId()) {

            case R.id.welcomeMessage_save_btn:
                Log.d(TAG, "onClick: called");
                submit();
                break;
        }
    }

    private void switchchangelistener() {

        status_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "onCheckedChanged: value->"+b);
                // Checked maps to 1 and unchecked to 0. The editor is enabled only while the
                // message is on.
                welcome_message_status = b?1:0;

                if(b)
                {
                    tvmessage.setEnabled(true);

                }
                else
                {
                    tvmessage.setEnabled(false);

                }
            }
        });
    }

    /**
     * Needs readIntent and initUiVariables to have run. The switch is set before its change
     * listener is attached, so seeding does not fire it.
     */
    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        if(welcome_message_status == 0)
        {
            status_switch.setChecked(false);
            tvmessage.setEnabled(false);
        }
        else
        {
            status_switch.setChecked(true);
            tvmessage.setEnabled(true);
        }


        tvmessage.setText(welcome_message);


    }

    private void readIntent(){

        Intent intent = getIntent();

        // A missing or empty extra becomes "", so later string handling never sees null.
        groupchat_jid = !TextUtils.isEmpty(intent.getStringExtra("group_jid"))?intent.getStringExtra("group_jid"):"";
        welcome_message = !TextUtils.isEmpty(intent.getStringExtra("groupWelcomeMessage"))?intent.getStringExtra("groupWelcomeMessage"):"";
        // An absent status extra defaults to 0, which starts the screen disabled.
        welcome_message_status = intent.getIntExtra("groupWelcomeMessageStatus",0);
    }

    private void initViewListener() {
        savebtn.setOnClickListener(this);
        status_switch.setOnClickListener(this);

    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        status_switch = findViewById(R.id.status_switch);
        tvmessage = findViewById(R.id.tvmessage);
        savebtn = findViewById(R.id.welcomeMessage_save_btn);


        // A fullscreen translucent dialog with a masking background and the dialog_loading layout
        // serves as the blocking progress overlay.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        // Not cancelable, so Back cannot remove it while the request is running. It stays up until
        // a result dialog's OK button, an error listener or onDestroy dismisses it.
        loadingDialog.setCancelable(false);
        LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(loadingLayout);


    }


    private void initToolbar() {
        // This local variable is not the toolbar field, which initUiVariables binds to a different
        // view id.
        Toolbar toolbar = findViewById(R.id.welcomeMessageToolbar);

        toolbar.setTitle(getResources().getString(R.string.welcome_message_title));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void submit(){
        // Without a connection no request is made; dismissing first is harmless when nothing is
        // showing.
        if(networkConnection.checkConnection()) {
            displayLoadingDialog(null);

            Stream_JID = application.getUsername() + "@" + BuildConfig.host;



        Log.d(TAG, "submit: Stream_JID->" + Stream_JID);
        Log.d(TAG, "submit: groupchat_jid->" + groupchat_jid);
        Log.d(TAG, "submit: tvmessage.getText().toString()->" + tvmessage.getText().toString());
        Log.d(TAG, "submit: welcome_message_status->" + welcome_message_status );

            // Example body:
            // {"stream_jid":"user1@h","group_jid":"g","welcome_message":"Hi","welcome_message_status":1},
            // with the status as a JSON number.
            JsonObject gsonobj = new JsonObject();
            gsonobj.addProperty("stream_jid", Stream_JID);
            gsonobj.addProperty("group_jid", groupchat_jid);
            gsonobj.addProperty("welcome_message", tvmessage.getText().toString());
            gsonobj.addProperty("welcome_message_status", welcome_message_status);


        // The text is read from the editor even when it is disabled, so switching off still sends
        // the last typed text.
        callWebservice("/xun/group_chat/welcome_message/set", CurlWebService.RequestMethod.POST, gson.toJson(gsonobj), null);

        }else{
            dismissLoadingDialog();
            displayDialog(NO_CONNECTION, null);
        }
    }

    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, final String input, Bundle bundle) {
        Log.i("WelcomeMessageActivity", "callWebservice()");


        // Each call builds its own CurlWebService with three listeners; the executor call runs it
        // on the shared thread pool, and results return through the listeners.
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(requestMethod);
        curlWebService.setJSONInput(input);
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // On success the local groupinfo row is brought in line with the server. The
                // editor text is read again at callback time, and any exception from the update is
                // caught so the success dialog still appears.
                try {
                    // single quotes are doubled so they stay inside the SQL string literals
                    String query = "UPDATE groupinfo SET " +
                            "groupWelcomeMessage = '" + tvmessage.getText().toString().replace("'", "''") + "' , " +
                            "groupWelcomeMessageStatus = " + welcome_message_status + " " +
                            "WHERE groupJid = '" + groupchat_jid.replace("'", "''") + "'";

                    DatabaseHelper.freeStyleSelect(query);
                } catch (Exception e) {

                }


                // The loading dialog stays up behind this dialog until its OK is pressed.
                displayDialog(SUCCESS_CREATE, response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(TAG, "onConnectionError: curlResponse-->"+response.getMessage());
                // The result dialog is shown before the loading dialog is dismissed; its OK button
                // calls dismissLoadingDialog again, which does nothing once the overlay is gone.
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i("WelcomeMessageActivity", "taskerrorlistener");
                Log.d(TAG, "onTaskError: data"+response.getData().toString());
                Log.i("WelcomeMessageActivity", callurl + " (Status) => " + response.getStatus());
                Log.i("WelcomeMessageActivity", callurl + " (Code) => " + response.getCode());
                Log.i("WelcomeMessageActivity", callurl + " (Message) => " + response.getMessage());
                dismissLoadingDialog();
                // Both missing-input server messages become one generic text; any other server
                // message is shown as it stands.
                if (response.getMessage().equals("Missing GET data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else if (response.getMessage().equals("Missing POST data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else {
                    displayDialog(ERROR, response.getMessage());
                }


            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void displayDialog(String type, String message) {
        Log.i("WelcomeMessageActivity", "Display Dialog");
        // A late callback on a gone or closing activity returns here without building a dialog.
        if (destroyed || isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The type must not be null, since a string switch on null throws NullPointerException;
        // the calls in this class always pass a constant.
        switch (type) {
            case NO_CONNECTION:

                alertDialog.setTitle(R.string.all_dialog_title_network_problem);
                alertDialog.setMessage(R.string.all_dialog_message_network_connection_error);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }

                });
                break;

            case SUCCESS_CREATE:

                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        Intent returnIntent = new Intent();

                        // The caller learns only that the save succeeded; the new text and status
                        // are not put into the returned intent.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                break;

            case SUCCESS:

                Log.i("WelcomeMessageActivity", "Verify Success");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case ERROR:

                alertDialog.setTitle(R.string.all_dialog_title_error);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });

                break;
            // Any unmatched type shows the invalid-request message, and this is the only
            // cancelable result dialog.
            default:
                alertDialog.setMessage(R.string.all_dialog_invalid_request);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }

                });
                break;
        }
        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    public void displayLoadingDialog(String message)

    {
        if (isFinishing() == false)
        {

            // The isShowing check keeps repeated saves from stacking overlays.
            if(loadingDialog !=null && !loadingDialog.isShowing())
            {
                Log.d(TAG, "Display Loading...");
                loadingDialog.show();
            }
        }

    }

    public void dismissLoadingDialog() {

        // When the activity is already finishing, dismissal is skipped and the dialog is left for
        // onDestroy.
        if (isFinishing() == false) {
            // The null and isShowing checks make repeated calls harmless, such as the error
            // listener and then the OK button each dismissing.
            if(loadingDialog != null && loadingDialog.isShowing()) {
                Log.i("WelcomeMessageActivity", "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        }
    }



    private void UIconfiguration(){
    }

}
