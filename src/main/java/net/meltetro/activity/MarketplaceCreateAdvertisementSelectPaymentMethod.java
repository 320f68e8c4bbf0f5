package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import net.meltetro.R;

/**
 * Multi-choice list of the payment methods the advertisement API offers (apiPaymentMethod, a JSON
 * array of {id, payment_method_name}). Opens with the current choice ticked and returns the
 * chosen names, upper case, as an ArrayList under "selectedPaymentMethod".
 */
public class MarketplaceCreateAdvertisementSelectPaymentMethod extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private ArrayList<String> paymentMethodNames = new ArrayList<>();
    private ArrayList<String> selectedPaymentMethod = new ArrayList<>();

    private Toolbar toolbar;
    private ListView paymentMethodList;
    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace_select_payment_method);

        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    private void readIntent(Intent intent) {
        String[] selected = (String[]) intent.getSerializableExtra("selectedPaymentMethod");
        if (selected != null) {
            selectedPaymentMethod.addAll(Arrays.asList(selected));
        }
        String apiPaymentMethod = intent.getStringExtra("apiPaymentMethod");
        if (apiPaymentMethod == null || apiPaymentMethod.isEmpty()) {
            return;
        }
        try {
            JSONArray methods = new JSONArray(apiPaymentMethod);
            for (int i = 0; i < methods.length(); i++) {
                paymentMethodNames.add(methods.getJSONObject(i).getString("payment_method_name").toUpperCase());
            }
        } catch (JSONException e) {
            Log.d(tag, "readIntent: " + e.getMessage());
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.selectPaymentMethodToolbar);
        paymentMethodList = findViewById(R.id.selectPaymentMethodList);
        btnDone = findViewById(R.id.selectPaymentMethodDone);

        paymentMethodList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        paymentMethodList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paymentMethodNames));
        for (int i = 0; i < paymentMethodNames.size(); i++) {
            paymentMethodList.setItemChecked(i, selectedPaymentMethod.contains(paymentMethodNames.get(i)));
        }
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.select_payment_method_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViewListener() {
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> chosen = new ArrayList<>();
                SparseBooleanArray checked = paymentMethodList.getCheckedItemPositions();
                for (int i = 0; i < paymentMethodNames.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(paymentMethodNames.get(i));
                    }
                }
                Intent data = new Intent();
                data.putExtra("selectedPaymentMethod", chosen);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
