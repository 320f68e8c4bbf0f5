/*
 * A screen titled for the login callback URL setting, built on the referral settings layout.
 * onCreate sets up the toolbar with a back icon and creates a loading dialog, and
 * onSupportNavigateUp closes the screen. callWebservice posts JSON to a URL on a thread pool and
 * shows the loading dialog until success or either error. On success it rebuilds referralList as a
 * header row with the count followed by one row per downline entry, or as a single "noresult" row
 * when there are none. goToMyQRCode opens the referral share screen, and searchReferral only
 * writes a debug log.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.SettingReferralAdapter;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.Referral;
import net.meltetro.util.CurlWebService;

public class SettingLoginCallbackURLActivity extends AppCompatActivity {

    private static final String tag = "SettingLoginCallbackURLActivity";

    private Context context;
    private String from;

    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SettingReferralAdapter adapter;

    private ArrayList<Referral> referralList;

    private XunApplication application;

    private LoadingDialog loadingDialog;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_referral);

        referralList = new ArrayList<>();
        application = XunApplication.getInstance();

        toolbar = findViewById(R.id.referral_setting_toolbar);
        setSupportActionBar(toolbar);
        // This registers the toolbar so that a long press asks for a context menu.
        registerForContextMenu(toolbar);

        // 自定义的一个LoadingDialog
        loadingDialog = new LoadingDialog(this);

        // getSupportActionBar can return null, so the title and back icon are set only when a bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.setting_label_login_callback_url));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void callWebservice(String url, String params) {
        this.loadingDialog.show();

        CurlWebService service = new CurlWebService(getApplicationContext());
        service.setUrl(url);
        service.setRequestMethod(CurlWebService.RequestMethod.POST);
        service.setJSONInput(params);

        service.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The list is cleared first, so each response replaces the rows instead of adding
                // to them.
                referralList.clear();

                // Reads response data under "data" and then "downline", a list of maps; if either
                // key is absent, the null leads to a NullPointerException in this callback.
                Map<String, Object> data = (Map<String, Object>) response.getData().get("data");
                ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) data.get("downline");
                if (list.size() == 0) {
                    Referral referral = new Referral();
                    referral.setType("noresult");
                    referralList.add(referral);

                    loadingDialog.dismiss();

                    adapter.notifyDataSetChanged();
                } else {
                    Referral referral = new Referral();
                    referral.setType("header");
                    // The header text is the count plus a label, so three entries give "3 "
                    // followed by the referral label.
                    referral.setUsername(String.valueOf(list.size()) + " " + getString(R.string.setting_label_referral));
                    referralList.add(referral);

                    for (Map<String, String> map : list) {
                        // The entry's username is stored as the phone number and its nickname as
                        // the Referral's username.
                        String phonenumber = map.get("username");
                        String nickname = map.get("nickname");

                        referral = new Referral();
                        referral.setType("referral");
                        referral.setPhonenumber(phonenumber);
                        referral.setUsername(nickname);
                        referralList.add(referral);
                    }
                }

                loadingDialog.dismiss();

                adapter.notifyDataSetChanged();
            }
        });

        service.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // Connection errors only dismiss the dialog and leave referralList as it was.
                loadingDialog.dismiss();
            }
        });

        service.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // Task errors are handled the same way: the dialog closes and the list is not
                // touched.
                loadingDialog.dismiss();
            }
        });

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        service.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void goToMyQRCode() {
        // No extras are passed, so the share screen opens without context from this screen.
        Intent intent = new Intent(SettingLoginCallbackURLActivity.this, ReferralShareActivity.class);
        startActivity(intent);
    }

    private void searchReferral() {
        Log.d(tag, "search search");
    }

}
