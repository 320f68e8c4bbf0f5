package net.meltetro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;

/**
 * Details of one department (tag) of the current business: name, description and how many
 * employees attend it, from /xun/app/business/tag/detail.
 */
public class BusinessTagInfoActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private XunApplication application;
    private String tagName = "";

    private Toolbar toolbar;
    private TextView tvTagName, tvTagDescription, tvTagEmployees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_tag_info);

        application = (XunApplication) getApplication();
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        getTagDetail();
    }

    private void readIntent(Intent intent) {
        if (intent.getStringExtra("tag_name") != null) {
            tagName = intent.getStringExtra("tag_name");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.businessTagInfoToolbar);
        tvTagName = findViewById(R.id.businessTagInfoName);
        tvTagDescription = findViewById(R.id.businessTagInfoDescription);
        tvTagEmployees = findViewById(R.id.businessTagInfoEmployees);
        tvTagName.setText(tagName);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.business_tag_info_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void getTagDetail() {
        String callurl;
        try {
            callurl = "/xun/app/business/tag/detail?mobile=" + URLEncoder.encode(application.getUsername(), "UTF-8")
                    + "&business_id=" + URLEncoder.encode(application.getBusinessID(), "UTF-8")
                    + "&tag=" + URLEncoder.encode(tagName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl(callurl);
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
        curlWebService.setJSONInput("");
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, callurl + " (Data) => " + response.getData());
                Map<String, Object> result = (Map<String, Object>) response.getData().get("result");
                if (result == null) {
                    return;
                }
                if (result.get("tag_description") != null) {
                    tvTagDescription.setText(result.get("tag_description").toString());
                }
                ArrayList<Object> employees = (ArrayList<Object>) result.get("employees");
                int count = employees == null ? 0 : employees.size();
                tvTagEmployees.setText(getString(R.string.business_tag_info_employees, count));
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.d(tag, callurl + " (Message) => " + response.getMessage());
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Log.d(tag, callurl + " connection error");
            }
        });
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
