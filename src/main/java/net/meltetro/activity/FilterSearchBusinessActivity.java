/*
 * Offers a search-as-you-type list of businesses and returns the one the user taps to the calling
 * activity. Each text change clears the result list and records the text, and a lookup request is
 * sent only when none is in flight. When a response arrives, the text sent with the request is
 * compared with the current text. If they differ, the response is dropped and a new request is
 * sent for the latest text. Otherwise the response is parsed into filteredBusinessList, which the
 * adapter shows. The adapter calls toReturnSelectedFilter, which finishes with the chosen business
 * as the result.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.FilterSearchBusinessAdapter;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.General;
import net.meltetro.util.WalletUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSearchBusinessActivity extends AppCompatActivity implements FilterSearchBusinessAdapter.FilterSearchBusinessClick {
    private String tag = getClass().getSimpleName();

    //String
    private String enteredSearchText;

    //boolean
    private boolean isCallingAPI;

    //Object
    private XunApplication application;
    private Context context;
    /**
     * Shared with the adapter; cleared on each keystroke, refilled from API results, and the
     * adapter is told to redraw after each change.
     */
    private List<Business> filteredBusinessList;
    private FilterSearchBusinessAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    //UI
    private Toolbar tbFilterSearch;
    private TextView tvLabelToSearch;
    private EditText etSearchBar;
    private RecyclerView rvSearchResultList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_search_payment_method);
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupToolbar();
        setupAdapter();
        initViewListener();
        displayUi();
    }

    private void initUiVariables() {
        tbFilterSearch = findViewById(R.id.tbFilterSearch);
        tvLabelToSearch = findViewById(R.id.tvLabelToSearch);
        etSearchBar = findViewById(R.id.etSearchBar);
        rvSearchResultList = findViewById(R.id.rvSearchResultList);
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        context = application.getApplicationContext();
        // The layout manager is built with the application context rather than the activity.
        layoutManager = new LinearLayoutManager(context);
        filteredBusinessList = new ArrayList<>();
        enteredSearchText = "";
        isCallingAPI = false;
    }

    private void readIntent(){

    }

    private void setupToolbar(){
        tbFilterSearch.setTitle(R.string.filter_search_business_action_bar_title);
        setSupportActionBar(tbFilterSearch);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupAdapter() {
        adapter = new FilterSearchBusinessAdapter(filteredBusinessList, this, FilterSearchBusinessActivity.this);
        rvSearchResultList.setLayoutManager(layoutManager);
        rvSearchResultList.setAdapter(adapter);
    }

    private void initViewListener(){
        etSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears right away so stale results vanish while the new request runs.
                filteredBusinessList.clear();

                enteredSearchText = etSearchBar.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Prevents overlapping requests; text typed while one is in flight is picked up
                // when its response returns.
                if (!isCallingAPI) {
                    goToCallAPIGetBusinessList(enteredSearchText);
                }

                // Redraws even when no request starts, so the cleared list is shown at once.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * previousEnteredText records the text this request was made for; the query itself is built
     * from enteredSearchText, which holds the same value at call time.
     */
    private void goToCallAPIGetBusinessList(String previousEnteredText){
        isCallingAPI = true;

        WalletUtils.callTheNuxAPIGetBusinessList(this, General.getEncodeStreamJID(this,
                application.getUsername()), General.getEncodedString(enteredSearchText),
                null,
                new WalletUtils.WalletUtilsCallback() {
            @Override
            public void onAPICallbackListener(Object result) {
                // Cleared before the comparison so the follow-up request below, or the next
                // keystroke, can start one.
                isCallingAPI = false;

                // The text changed since the request, so this result is discarded and the latest
                // text is queried instead, without redrawing the list in this branch.
                if (!etSearchBar.getText().toString().equals(previousEnteredText)) {
                    enteredSearchText = etSearchBar.getText().toString();

                    goToCallAPIGetBusinessList(enteredSearchText);
                } else {
                    CurlResponse response = (CurlResponse) result;
                    // Results are read only when the response code is "1"; otherwise the list
                    // stays empty and is just redrawn.
                    if (response.getCode().equals("1")) {
                        Map dataMap = response.getData();

                        if (dataMap.containsKey("result")) {
                            try {
                                JSONArray resultArray = new JSONArray(dataMap.get("result").toString());
                                for (int i = 0; i < resultArray.length(); i++) {
                                    // A missing key throws and ends the loop, but businesses
                                    // already added stay in the list.
                                    JSONObject resultObject = new JSONObject(resultArray.get(i).toString());

                                    Business business = new Business();
                                    business.setUuid(resultObject.getString("business_id"));
                                    business.setName(resultObject.getString("business_name"));
                                    business.setImageUrl(resultObject.getString("business_profile_picture_url"));

                                    filteredBusinessList.add(business);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void displayUi() {
        tvLabelToSearch.setText(getString(R.string.filter_search_business_label_title_business));
        etSearchBar.setHint(getString(R.string.filter_search_business_hint_search_business));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void toReturnSelectedFilter(Business business) {
        Intent intent = new Intent();
        intent.putExtra("selectedFilteredBusiness", business);

        setResult(RESULT_OK, intent);
        finish();
    }
}
