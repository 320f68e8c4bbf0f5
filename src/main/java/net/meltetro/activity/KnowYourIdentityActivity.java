/*
 * Collects a given name, surname, ID number and country for the identity check and passes them to
 * IdDeclarationActivity. onCreate binds the views, wires taps to onClick and sets up the toolbar.
 * The country row opens CountrySelectionActivity for a result, and onActivityResult hands that
 * result to updateCountryLanguage, which stores the name and shows its flag. The create button
 * runs InputValidation, which trims the fields into member strings; only if it succeeds does
 * GotoNext send those strings on as extras.
 */
package net.meltetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.CountryFlag;
import net.meltetro.util.KycSharePreferences;
import net.meltetro.util.NetworkConnection;

public class KnowYourIdentityActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "mKnowYourIdentity";
    private Toolbar toolbar;
    private EditText etPassportID;
    private EditText etGivenName;
    private EditText etSurname;

    private TextView tvSelectedCountryName;
    private ImageView ivCountryImage;
    private Button btnCreateKYC;
    private RelativeLayout rlCountry;
    private XunApplication application;

    /**
     * Matched in onActivityResult to recognise the answer from the country screen.
     */
    private static final int REQUEST_COUNTRY_CODE = 1;
    private String mGivenName;
    private String mSurname;
    /**
     * Stays null until a country is picked. InputValidation fills in the default when it is still
     * null.
     */
    private String mCountry;
    private String mPassportID;
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know_your_identity);

        // Must run first, because hideSoftKeyboard and the listener setup use the bound fields and
        // would hit null otherwise.
        initUiVariables();
        initLocalVariables();
        readIntent();
        initViewListener();
        displayUi();
        hideSoftKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlCountry:
                goToCountrySelection();
                break;

            case R.id.btnCreateKYC:
                Log.d(TAG, "onClick: btnCreateKYC");
                // Validation also stores the trimmed values in the member fields that GotoNext
                // reads, so it has to run before GotoNext.
                if(InputValidation()){
                    GotoNext();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"onActivityResult()");
        Log.i(TAG,"requestCode = "+requestCode+", resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick updates the country, and data is read only then. A cancelled pick
        // leaves the current country in place.
        if ((requestCode == REQUEST_COUNTRY_CODE) && (resultCode == Activity.RESULT_OK)) {

            updateCountryLanguage(data.getStringExtra("countryName"),data.getStringExtra("countryImage"));
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        hideSoftKeyboard();
        finish();
        return true;
    }

    /**
     * Fills the surname field from the stored KYC surname, but only if that value is non-empty. It
     * needs etSurname to be bound already.
     */
    private void readSharePreference() {
        mSurname = KycSharePreferences.getKYCSurname(KnowYourIdentityActivity.this);
        if(!mSurname.isEmpty()) {
            etSurname.setText(mSurname);
        }
    }

    private void initLocalVariables(){
    }

    private void readIntent(){
    }

    private void hideSoftKeyboard() {
        // Asks the input method to close the keyboard for the window token of each of the three
        // fields.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etGivenName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(etSurname.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(etPassportID.getWindowToken(), 0);
    }

    private void  initViewListener() {
        btnCreateKYC.setOnClickListener(this);
        rlCountry.setOnClickListener(this);
    }

    private void displayUi(){
        showtoolbar();
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        etPassportID = findViewById(R.id.etPassportID);
        etGivenName = findViewById(R.id.etGivenName);
        etSurname = findViewById(R.id.etSurname);
        btnCreateKYC = findViewById(R.id.btnCreateKYC);
        rlCountry = findViewById(R.id.rlCountry);
        ivCountryImage = findViewById(R.id.ivCountryImage);
        tvSelectedCountryName = findViewById(R.id.tvSelectedCountryName);
    }

    private void showtoolbar(){
        toolbar.setTitle(R.string.create_kyc_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Checks given name, then surname, then ID number. The first empty field gets an error and
     * validation stops, so only one error shows per press.
     */
    private Boolean InputValidation(){
        hideSoftKeyboard();

        // Malaysia unless the user picked another country
        if (mCountry == null) {
            mCountry = "Malaysia";
        }

        // Trimming makes whitespace-only input count as empty. For example, "  " becomes "" and
        // fails, and GotoNext sends the trimmed text.
        mGivenName = etGivenName.getText().toString().trim();
        mSurname = etSurname.getText().toString().trim();
        mPassportID = etPassportID.getText().toString().trim();

        if(TextUtils.isEmpty(mGivenName)){
            etGivenName.setError("Given Name cannot be empty");
            return false;
        }

        if(TextUtils.isEmpty(mSurname)){
            etSurname.setError("Surname cannot be empty");
            return false;
        }

        if(TextUtils.isEmpty(mPassportID)){
            etPassportID.setError("Passport or ID number cannot be empty");
            return false;
        }

        return true;
    }

    private void  GotoNext() {
        Intent intent = new Intent(this,IdDeclarationActivity.class);
        intent.putExtra("country",mCountry);
        intent.putExtra("given_name",mGivenName);
        intent.putExtra("surname",mSurname);
        intent.putExtra("passport_id",mPassportID);
        startActivity(intent);
    }

    public void goToCountrySelection(){
        Log.d(TAG, "goToCountrySelection: called");
        Intent i = new Intent(this,CountrySelectionActivity.class);
        // Sets the isFromKYC extra to true for the country screen to read. The result comes back
        // to onActivityResult under REQUEST_COUNTRY_CODE.
        i.putExtra("isFromKYC", true);
        startActivityForResult(i,REQUEST_COUNTRY_CODE);
    }

    /**
     * Stores the chosen name, which InputValidation then keeps instead of its default. It shows
     * the drawable that CountryFlag.getCountryFlagIcon returns for the image key.
     */
    public void updateCountryLanguage(String countryName,String countryImage) {
        mCountry = countryName;
        ivCountryImage.setImageResource(CountryFlag.getCountryFlagIcon(countryImage));
        tvSelectedCountryName.setText(countryName);
    }
}
