/*
 * Lets the user view and change a callback URL for the target chosen by the "type" extra:
 * "loginCallback", "groupChatCallback", or any other value including none, which means the user's
 * own callback. onCreate reads the extras, then sets the title, builds the loading dialog and
 * button handler, and loads the current URL. These steps run in that order because each one reads
 * fields set by the step before. Loading and saving post JSON through CurlWebService to an
 * endpoint chosen from type. Group chat mode instead reads the current URL from an extra and,
 * after a save, copies the URL into the local groupinfo table.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;

import org.apache.http.util.TextUtils;

public class SettingWalletCallbackActivity extends AppCompatActivity {
    private static final String TAG = "SettingWalletCallbackActivity";

    private XunApplication application;
    
    private EditText callback_url;

    private LoadingDialog loadingDialog;

    private String type;

    private String business_id;

    private String groupchat_jid;

    private String groupchatCallbackURL = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_wallet_callback);

        application = XunApplication.getInstance();

        Intent intent = getIntent();
        // Missing or empty extras become "", so the later equals checks on type never meet null.
        type = !TextUtils.isEmpty(intent.getStringExtra("type")) ? intent.getStringExtra("type"):"";
        business_id = !TextUtils.isEmpty(intent.getStringExtra("business_id")) ? intent.getStringExtra("business_id"):"";
        groupchat_jid = !TextUtils.isEmpty(intent.getStringExtra("group_jid")) ? intent.getStringExtra("group_jid"):"";

        // Keeps only the part before the first "@", so "shop@host" becomes "shop". A value with no
        // "@", including "", splits into one element and is left as it was.
        String[] business = business_id.split("@");

        if (business.length > 1) {
            business_id = business[0];
        }

        toolbarSetup();
        initViews();
        // This must follow initViews, which creates loadingDialog and finds callback_url;
        // getCallbackUrl uses both straight away.
        getCallbackUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void toolbarSetup() {
        Toolbar toolbar = findViewById(R.id.settingWalletCallbackToolbar);
        if(type.equals("loginCallback"))
        {
            toolbar.setTitle(this.getString(R.string.setting_label_login_callback_url));
        }
        else if(type.equals("groupChatCallback"))
        {
            toolbar.setTitle(this.getResources().getString(R.string.group_chat_callback_activity_title));
        }
        else
        {
            toolbar.setTitle(this.getResources().getString(R.string.setting_wallet_callback_activity_title));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    private void initViews() {
        loadingDialog = new LoadingDialog(SettingWalletCallbackActivity.this);

        callback_url = findViewById(R.id.callback_url);
        Button set_callback_button = findViewById(R.id.set_callback_button);
        
        View.OnClickListener onClickSetCallbackUrlButton = (v) -> {
            setCallbackUrl();
        };
        // Only group chat mode relabels the button; the other modes keep the label from the
        // layout. In every mode the click goes to setCallbackUrl.
        if(!type.isEmpty() && type.equals("groupChatCallback"))
        {
            set_callback_button.setText("Generate");
        }
        set_callback_button.setOnClickListener(onClickSetCallbackUrlButton);
    }
    
    /**
     * Posts the URL typed in the field. The endpoint is the user update path by default, the
     * business update path for a login callback, and the group chat set path for a group chat
     * callback, which also adds group_jid.
     */
    private void setCallbackUrl() {
        loadingDialog.show();
        String callurl = "/xun/app/user/callback_url/update";
        JsonObject param = new JsonObject();
        param.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        param.addProperty("callback_url", callback_url.getText().toString());
        if(type.equals("loginCallback"))
        {
            callurl = "/xun/app/business/callback_url/update";
        }
        else if(type.equals("groupChatCallback"))
        {
            callurl = "/xun/group_chat/callback_url/set";
            param.addProperty("group_jid", groupchat_jid);
        }
        // business_id goes only to the user and login endpoints, and only when the application
        // holds a non-empty business ID. The ID is trimmed to the part before "@".
        if(!application.getBusinessID().isEmpty() && !type.equals("groupChatCallback"))
        {
            String[] business = application.getBusinessID().split("@");;
            param.addProperty("business_id", business[0]);
        }
        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        // This copy is never reassigned, so the anonymous listener below can read the chosen
        // endpoint. callurl itself cannot be captured because it is assigned more than once.
        String finalCallurl = callurl;
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(param));
        
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                loadingDialog.dismiss();
                displaySuccessDialog();
                // Only a group chat save writes the new URL into the local groupinfo row for this
                // group. Any exception from that write is caught and dropped, so the success
                // dialog, already shown, stays either way.
                if(finalCallurl.contains("/xun/group_chat/callback_url/set")){
                    try {
                        // single quotes are doubled so the values stay inside the SQL string literals
                        DatabaseHelper.freeStyleSelect("UPDATE groupinfo SET groupCallbackURL = '"+callback_url.getText().toString().replace("'", "''")+"' WHERE groupJid = '"+groupchat_jid.replace("'", "''")+"'");
                    } catch (Exception e) {
                    }
                }
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                loadingDialog.dismiss();
                // On either kind of failure the server message is shown and the screen stays open,
                // so the user can try again.
                displayCustomMessageDialog(response.getMessage());
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(response.getMessage());
            }
        });

        // Runs the request on the shared AsyncTask thread pool instead of the default serial
        // executor, so it does not queue behind other AsyncTasks.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK closes this screen.
     */
    private void displaySuccessDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Nimbus");
        dialog.setCancelable(false);
        dialog.setMessage(this.getString(R.string.callback_url_success));
        dialog.setPositiveButton(R.string.all_dialog_OK, (dialogInterface, i) -> {
            finish();
        });
        ;

        dialog.create().show();
    }

    /**
     * Shows the message as the dialog title with no body; OK only dismisses the dialog.
     */
    public void displayCustomMessageDialog (String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_dialog_OK, (dialog, id) -> {
                    dialog.dismiss();
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fills the field with the current URL. Group chat mode makes no request and uses the
     * "callbackURL" extra from the caller. The other modes post stream_jid, plus business_id when
     * it is set, to the user or login get endpoint.
     */
    private void getCallbackUrl() {
        loadingDialog.show();
        if(type.equals("groupChatCallback"))
        {
            loadingDialog.dismiss();
            groupchatCallbackURL = getIntent().getStringExtra("callbackURL");
            callback_url.setText(groupchatCallbackURL);
            return ;
        }
        String callurl = "/xun/app/user/callback_url/get";
        JsonObject param = new JsonObject();
        param.addProperty("stream_jid", application.getUsername() + "@" + BuildConfig.host);
        if(type.equals("loginCallback"))
        {
            callurl = "/xun/app/business/callback_url/get";
        }
        // Unlike the save path there is no group chat check here, because that mode has already
        // returned above.
        if(!application.getBusinessID().isEmpty())
        {
            param.addProperty("business_id", application.getBusinessID().split("@")[0]);
        }
        Gson gson = new Gson();
        CurlWebService curlWebService = new CurlWebService(application.getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(gson.toJson(param));

        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                loadingDialog.dismiss();
                // Expects the response data to hold a "data" map with a "callback_url" string,
                // shaped like {"data": {"callback_url": "..."}}.
                final String callback_url_string = (String) ((Map)response.getData().get("data")).get("callback_url");
                // The field is updated through runOnUiThread, so the change happens on the main
                // thread whichever thread delivers this callback.
                SettingWalletCallbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback_url.setText(callback_url_string);
                    }
                });
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(response.getMessage());
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                loadingDialog.dismiss();
                displayCustomMessageDialog(response.getMessage());
            }
        });

        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
