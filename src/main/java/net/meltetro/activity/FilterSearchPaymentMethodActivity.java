/*
 * Lets the user pick a payment-method filter value by typing into a search bar over a list of
 * payment methods taken from the launching intent, and returns the choice as the activity result.
 * onCreate runs its steps in a fixed order: look up views, set defaults, read the intent into the
 * lists, bind the adapter to filteredPMList, attach listeners, then fill the toolbar and labels.
 * filteredPMList is shared with the adapter, and the search watcher refills it from
 * originalFilteredPMList on each keystroke and then notifies the adapter. A choice comes back from
 * a tapped row through the adapter callback or from the typed text through the "use instead" row,
 * and both paths end in returnSelectedFilter.
 */
package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.FilterSearchAdapter;
import net.meltetro.model.PaymentMethod;

import org.apache.commons.lang3.StringUtils;

public class FilterSearchPaymentMethodActivity extends AppCompatActivity implements FilterSearchAdapter.FilterSearchClick {

    //Debug
    private String tag = getClass().getSimpleName();

    //Object
    private XunApplication application;
    private Context context;

    //UI
    private Toolbar tbFilterSearch;
    private TextView tvLabelToSearch;
    private EditText etSearchBar;
    private ConstraintLayout clUseInsteadRow;
    private TextView tvLabelUseInstead;
    private RecyclerView rvSearchResultList;

    //Intent
    private List<String> originalFilterList, filteredList;
    /**
     * selectedFilteredString is the value sent back under the "selectedFilteredString" extra;
     * objectNameToSearch labels the toolbar, the search label and the hint.
     */
    private String toolbarTitle, objectNameToSearch, selectedFilteredString;
    /**
     * originalFilteredPMList is the fixed base for searching and is filled once in readIntent.
     * filteredPMList is the subset currently shown and is the very list handed to the adapter, so
     * it is changed in place and never reassigned after setupAdapter.
     */
    private List<PaymentMethod> paymentMethodList, originalFilteredPMList, filteredPMList;
    /**
     * Chooses the mode: true shows a prepared list from the intent and searches by method name,
     * false derives one entry per country and searches by country.
     */
    private boolean isShowIcon;

    //Recycler View Adapter
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FilterSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_search_payment_method);

        // The order matters: readIntent replaces the defaults set by initLocalVariables,
        // setupAdapter needs the lists readIntent builds, and displayUi needs objectNameToSearch
        // and toolbarTitle.
        initUiVariables();
        initLocalVariables();
        readIntent();
        setupAdapter();
        initViewListener();
        displayUi();
    }

    private void initUiVariables() {
        tbFilterSearch = findViewById(R.id.tbFilterSearch);
        tvLabelToSearch = findViewById(R.id.tvLabelToSearch);
        etSearchBar = findViewById(R.id.etSearchBar);
        clUseInsteadRow = findViewById(R.id.clUseInsteadRow);
        tvLabelUseInstead = findViewById(R.id.tvLabelUseInstead);;
        rvSearchResultList = findViewById(R.id.rvSearchResultList);
    }

    private void initLocalVariables() {
        application = ((XunApplication) getApplication());
        context = application.getApplicationContext();

        toolbarTitle = "";
        originalFilterList = new ArrayList<>();
        filteredList = new ArrayList<>();
        isShowIcon = false;
        selectedFilteredString = "";
        objectNameToSearch = "";
    }

    private void readIntent() {
        Intent intent = getIntent();

        isShowIcon = intent.getBooleanExtra("isShowIcon", false);
        // Requires the "originalFilterList" extra, because copying a null list into a new
        // ArrayList throws NullPointerException.
        originalFilterList = (List<String>) intent.getSerializableExtra("originalFilterList");
        filteredList = new ArrayList<>(originalFilterList);
        paymentMethodList = (List<PaymentMethod>) intent.getSerializableExtra("paymentMethodList");
        originalFilteredPMList = new ArrayList<>();
        filteredPMList = new ArrayList<>();

        if (isShowIcon) {
            // In icon mode the list is taken whole from the "filteredCountryPM" extra, so
            // paymentMethodList is not walked.
            filteredPMList.addAll((List<PaymentMethod>) intent.getSerializableExtra("filteredCountryPM"));
        } else {
            // Otherwise keep the first method seen for each non-blank country, in input order.
            // Example: countries A, blank, A, B give two entries, the first A and B, while the
            // blank one and the second A are dropped.
            for (PaymentMethod paymentMethod : paymentMethodList) {
                boolean isSameCountry = false;
                if (filteredPMList.size() != 0) {
                    for (PaymentMethod filteredPaymentMethod : filteredPMList) {

                        // if same country
                        if (filteredPaymentMethod.getCountry().equals(paymentMethod.getCountry())) {
                            isSameCountry = true;
                            break;
                        }
                    }

                    if (!isSameCountry && StringUtils.isNotBlank(paymentMethod.getCountry())) {
                        filteredPMList.add(paymentMethod);
                    }
                } else {
                    // Methods with a blank country are skipped here as well.
                    if (StringUtils.isNotBlank(paymentMethod.getCountry())) {
                        filteredPMList.add(paymentMethod);
                    }
                }
            }
        }

        // Snapshot of the starting list so each search can rebuild filteredPMList from it.
        originalFilteredPMList.addAll(filteredPMList);
        objectNameToSearch = intent.getStringExtra("objectNameToSearch");
        // The string resource takes objectNameToSearch as its format argument.
        toolbarTitle = getString(R.string.filter_search_pm_action_bar_title, objectNameToSearch);
    }

    private void setupAdapter() {
        adapter = new FilterSearchAdapter(filteredPMList, this, this, isShowIcon);
        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.rvSearchResultList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initViewListener() {
        etSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The shown list is emptied first and refilled below. The adapter is only told in
                // afterTextChanged, which runs after this method.
                filteredPMList.clear();

                // Whitespace-only text counts as empty: the full starting list comes back and the
                // "use instead" row is hidden.
                if (etSearchBar.getText().toString().equals("") || StringUtils.isBlank(etSearchBar.getText().toString())) {
                    clUseInsteadRow.setVisibility(View.GONE);
                    filteredPMList.addAll(originalFilteredPMList);
                } else {
                    String searchedString = etSearchBar.getText().toString();
                    clUseInsteadRow.setVisibility(View.VISIBLE);
                    // Any non-blank text can also be returned verbatim, untrimmed, through the
                    // "use instead" row.
                    tvLabelUseInstead.setText("Use \"" + searchedString + "\" instead");

                    if (isShowIcon) {
                        for (PaymentMethod paymentMethod : originalFilteredPMList) {

                            // Case-insensitive prefix match on the name, so typing "ba" keeps
                            // "Bank transfer" but drops "Cash".
                            if (paymentMethod.getName().toLowerCase().startsWith(searchedString.toLowerCase())) {
                                filteredPMList.add(paymentMethod);
                            }
                        }
                    } else {
                        for (PaymentMethod paymentMethod : originalFilteredPMList) {

                            // Country mode matches the prefix on the country the same way, so "ma"
                            // keeps "Malaysia" and drops "Japan".
                            if (paymentMethod.getCountry().toLowerCase().startsWith(searchedString.toLowerCase())) {
                                filteredPMList.add(paymentMethod);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.notifyDataSetChanged();
            }
        });

        clUseInsteadRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the raw search text, not a list entry.
                selectedFilteredString = etSearchBar.getText().toString();
                returnSelectedFilter();
            }
        });
    }

    private void displayUi() {
        tbFilterSearch.setTitle(toolbarTitle);
        setSupportActionBar(tbFilterSearch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needs a non-null "objectNameToSearch" extra, or concat throws.
        tvLabelToSearch.setText(objectNameToSearch.concat(":"));
        etSearchBar.setHint("Search " + objectNameToSearch);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void toReturnSelectedFilter(String selectedFilterString) {
        selectedFilteredString = selectedFilterString;
        returnSelectedFilter();
    }

    /**
     * Common exit: returns RESULT_OK with the chosen string and closes, so the caller reads it in
     * its own onActivityResult.
     */
    private void returnSelectedFilter() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selectedFilteredString", selectedFilteredString);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
