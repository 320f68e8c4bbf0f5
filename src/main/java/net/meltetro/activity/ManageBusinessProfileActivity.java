package net.meltetro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessProfileFragment;
import net.meltetro.model.Business;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.BusinessUtil;
import net.meltetro.util.General;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a business's profile for BusinessProfileFragment, which shows and edits it: loaded from
 * /xun/business/profile/get, saved through /xun/app/business/profile_picture/update (when a
 * picture is set) and /xun/app/business/edit.
 */
public class ManageBusinessProfileActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    public XunApplication application;
    public Context context;
    public InputMethodManager inputMethodManager;

    private String businessJid = "";
    public String businessName = "";
    public String website = "";
    public String phoneNumber = "";
    public String emailAddr = "";
    public String contactUsUrl = "";
    public String businessInfo = "";
    public String companySize = "";
    public byte[] businessImage;
    public Bitmap businessImageBitmap;
    /** Base64 JPEG of the picture; empty when there is none. */
    public String binval = "";
    /** MIME type sent with binval; empty when there is no picture. */
    public String type = "image/jpeg";

    private Toolbar toolbar;
    private BusinessProfileFragment businessProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_business_profile);

        initLocalVariables();
        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        loadBusinessProfile();
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        context = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void readIntent(Intent intent) {
        if (intent.getStringExtra("businessJid") != null) {
            businessJid = intent.getStringExtra("businessJid").split("@")[0];
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.manageBusinessProfileToolbar);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.manage_business_profile_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The profile picture is downloaded while the response is analysed, so that runs off the main
     * thread; the fragment is shown once the values are in.
     */
    private void loadBusinessProfile() {
        final android.app.Dialog loadingDialog = BusinessUtil.setupLoadingDialogBS(this);
        BusinessUtil.displayLoadingDialogBS(this, loadingDialog);
        BusinessUtil.callTheNuxAPIGetBusinessDetail(this, businessJid, new BusinessUtil.BusinessUtilCallback() {
            @Override
            public void onAPICallbackListener(final Object data) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Business business = BusinessUtil.analyseBusinessDetailCurlResponse((CurlResponse) data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BusinessUtil.dismissLoadingDialogBS(ManageBusinessProfileActivity.this, loadingDialog);
                                if (business != null) {
                                    setBusinessDetail(business);
                                }
                                showProfileFragment();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void setBusinessDetail(Business business) {
        businessName = nonNull(business.getName());
        website = nonNull(business.getWebsite());
        phoneNumber = nonNull(business.getPhoneNumber());
        emailAddr = nonNull(business.getEmail());
        contactUsUrl = nonNull(business.getContactUsUrl());
        businessInfo = nonNull(business.getInfo());
        companySize = nonNull(business.getCompanySize());
        businessImage = business.getImage();
        if (businessImage != null && businessImage.length != 0) {
            binval = Base64.encodeToString(businessImage, Base64.DEFAULT);
            businessImageBitmap = General.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(businessImage, 0, businessImage.length));
        }
        toolbar.setTitle(businessName);
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    private void showProfileFragment() {
        if (isFinishing()) {
            return;
        }
        businessProfileFragment = new BusinessProfileFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.manageBusinessProfileFrame, businessProfileFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Takes the edited values from the fragment, then sends the picture (if any) followed by the
     * profile, or the profile alone.
     */
    public void saveDataToServer() {
        businessProfileFragment.updateEditedInfo();

        String streamJid = application.getUsername() + "@" + BuildConfig.host;
        JSONObject profile = new JSONObject();
        try {
            profile.put("stream_jid", streamJid);
            profile.put("business_id", businessJid);
            profile.put("business_website", website);
            profile.put("business_phone_number", phoneNumber);
            profile.put("business_email_address", emailAddr);
            profile.put("contactUsUrl", contactUsUrl);
            profile.put("business_info", businessInfo);
            profile.put("business_company_size", companySize);
        } catch (JSONException e) {
            Log.d(tag, "saveDataToServer: " + e.getMessage());
            return;
        }

        if (binval.equals("")) {
            BusinessUtil.callTheNuxAPIUpdateBusinessInfo(this, profile, BusinessUtil.setupLoadingDialogBS(this));
        } else {
            JSONObject picture = new JSONObject();
            try {
                JSONObject profilePicture = new JSONObject();
                profilePicture.put("binval", binval);
                profilePicture.put("type", type);
                picture.put("stream_jid", streamJid);
                picture.put("business_id", businessJid);
                picture.put("business_profile_picture", profilePicture);
            } catch (JSONException e) {
                Log.d(tag, "saveDataToServer: " + e.getMessage());
                return;
            }
            BusinessUtil.callTheNuxAPIUpdateBusinessImage(this, picture.toString(), profile);
        }
    }

    /**
     * The cropper is started with this activity, so its result is passed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (businessProfileFragment != null) {
            businessProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
