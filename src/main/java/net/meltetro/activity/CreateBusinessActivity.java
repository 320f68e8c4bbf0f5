/*
 * Runs a screen that registers a business account from a name, an email, a password typed twice
 * and an optional cropped picture. A click on the create button runs InputValidation, which copies
 * the trimmed field values into the businessname, businessemail, businesspassword and
 * confirmPassword fields; submit then reads those fields, so validation must run first. Picking a
 * picture goes through a permission check, the cropper, and onActivityResult, which leaves the
 * Base64 JPEG in binval. submit posts everything as JSON through CurlWebService, and the three
 * listeners report the outcome through displayDialog. Every path back from the request clears the
 * loading dialog and isProcessing, either directly or when the dialog's OK button is pressed.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.File.FileHelper;
import net.meltetro.util.General;
import net.meltetro.util.Image.BitmapHelper;
import net.meltetro.util.NetworkConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles its own clicks as the listener for both the picture area and the create button, and
 * keeps all form and picture state in fields shared between the UI callbacks.
 */
public class CreateBusinessActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag used for every Log call in this activity.
     */
    private static final String TAG = "mCreateBusinessActivity";
    /**
     * Assigned in initLocalVariables during onCreate, and read later for the image quality, the
     * username and the followed-business refresh.
     */
    private XunApplication application;
    //Webservices
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    /**
     * Serializes the JsonObject request body built in submit into the string sent to the web
     * service.
     */
    Gson gson = new Gson();
    //UI Variables
    private Toolbar toolbar;
    private ImageView ivBusinessPhoto;
    private ImageView ivAddIcon;
    private EditText eetBusinessName;
    private EditText etBusinessEmailAddr;
    private EditText etPassword;
    private EditText etRetypePassword;
    private TextView tvUrlLink;
    private Button btnCreateBusiness;
    private RelativeLayout rlBusinessImage;
    //Local Variables
    private Bitmap tempImageBitmap;
    /**
     * Holds the rounded preview after a crop. While it is non-null, the picker menu also offers
     * the delete option.
     */
    public Bitmap imageBitmap;
    /**
     * Built in submit as the application username, an @ sign and BuildConfig.host.
     */
    private String Stream_JID;
    /**
     * These four values are filled only by InputValidation, already trimmed, and are read by
     * submit for the request body.
     */
    private String businessname;
    private String businessemail;
    private String businesspassword;
    private String confirmPassword;
    /**
     * Base64 text of the compressed JPEG, or null when no picture is chosen; submit turns null
     * into an empty string before sending.
     */
    private String binval;
    /**
     * Sent as the picture type. submit blanks it together with binval when no picture is chosen.
     */
    private String ImageType = "image/jpeg";
    /**
     * Full-screen, non-cancelable overlay built in initUiVariables; only dismissLoadingDialog
     * closes it.
     */
    private Dialog loadingDialog;
    /**
     * Set true when a crop or a submit starts, and set back to false by the error paths and by
     * every dialog OK button.
     */
    public boolean isProcessing = false;

    /**
     * These four strings are the type keys that displayDialog switches on. Because they are
     * compile-time constants they can be case labels, and the match uses String equality, so the
     * trailing spaces in ERROR and SUCCESS are part of each key.
     */
    private final String NO_CONNECTION = "No Connection";
    private final String ERROR = "Error ";
    private final String SUCCESS = "Success ";
    private final String SUCCESS_CREATE = "SUCCESS_CREATE";

    /**
     * initUiVariables must run before the listener, toolbar, filter and keyboard steps, because
     * each of them dereferences the views it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_business);
        initUiVariables();
        initLocalVariables();
        readIntent();
        initViewListener();
        displayUi();
        UIconfiguration();
        hideSoftKeyboard();
    }

    /**
     * Closes the screen when the toolbar's up arrow is pressed; returning true marks the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id: the picture area opens the picker menu, and the
        // button validates and then submits.
        switch (v.getId()) {
            case R.id.rlBusinessImage:
                Log.d(TAG, "onClick: rlBusinessImage");
                showImagePickerOptions(this);
                break;
            case R.id.btnCreateBusiness:
                Log.d(TAG, "onClick: btnCreateBusiness");
                // A request is sent only when every field passes; otherwise the error is already
                // shown on a field.
                if (InputValidation()) {
                    submit();
                } else {
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in a fixed order (name, then email, then password match, then password
     * rules) and stops at the first failure. Every failure empties both password fields, so the
     * user must retype them. Returns true only when all checks pass, leaving the captured values
     * ready for submit.
     */
    private Boolean InputValidation() {
        hideSoftKeyboard();

        businessname = eetBusinessName.getText().toString().trim();
        businessemail = etBusinessEmailAddr.getText().toString().trim();
        businesspassword = etPassword.getText().toString().trim();
        confirmPassword = etRetypePassword.getText().toString().trim();

        // isNotBlank also rejects whitespace-only input, although trim has already removed the
        // outer spaces.
        if (StringUtils.isNotBlank(businessname)) {
            //Do Nothing
        } else {
            eetBusinessName.setError(getString(R.string.create_business_validation_empty_business_name));
            etPassword.setText("");
            etRetypePassword.setText("");
            return false;
        }

        // The password checks are reached only when the email is non-empty and matches the
        // platform's EMAIL_ADDRESS pattern.
        if (!TextUtils.isEmpty(businessemail) && Patterns.EMAIL_ADDRESS.matcher(businessemail).matches()) {
            // Compares the trimmed values, so passwords that differ only by leading or trailing
            // spaces count as equal.
            if (!businesspassword.equals(confirmPassword)) {
                etPassword.setText("");
                etRetypePassword.setText("");
                etPassword.setError(getString(R.string.create_business_validation_passwords_not_match));
                return false;
            } else {
                // isValidPassword sets its own error text on etPassword, so this branch only
                // clears the fields.
                if (isValidPassword(businesspassword)) {

                } else {
                    etPassword.setText("");
                    etRetypePassword.setText("");
                    return false;
                }
            }
        } else {
            etBusinessEmailAddr.setError(getString(R.string.create_business_validation_invalid_email));
            etPassword.setText("");
            etRetypePassword.setText("");
            return false;
        }
        return true;
    }

    /**
     * Reacts only to the cropper's request code. It decodes the cropped image from its Uri and
     * scales it, then defers the JPEG compression, Base64 encoding and preview update to a posted
     * Runnable. Without a connection the crop is dropped and a network dialog is shown instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.i(TAG, "onActivityResult()");
        Log.i(TAG, "requestCode = "+requestCode+", resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            try {
                Log.i(TAG, "onActivityResult: CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE");
                CropImage.ActivityResult result = CropImage.getActivityResult(resultData);

                // The picture is encoded only while online; offline, binval keeps whatever it held
                // before.
                if (networkConnection.checkConnection()) {
                    isProcessing = true;
                    Log.i(TAG, "imageBitmap = "+result);
                    Log.i(TAG, "imageBitmap = "+result.getOriginalUri());
                    Log.i(TAG, "imageBitmap = "+result.getOriginalBitmap());
                    Log.i(TAG, "imageBitmap = "+result.getUri());
                    Log.i(TAG, "imageBitmap = "+result.getBitmap());
                    InputStream imageStream = FileHelper.getInputStreamFromUri(this, result.getUri());
                    imageBitmap = BitmapFactory.decodeStream(imageStream);
                    // Closes the stream only after the decode has consumed it, and skips the close
                    // when the helper returned no stream.
                    if (imageStream != null) {
                        imageStream.close();
                    }
                    // 75 is passed to BitmapHelper.getResizedBitmap as the target size, which
                    // keeps the encoded picture small.
                    int new_size = 75;
                    imageBitmap = BitmapHelper.getResizedBitmap(imageBitmap, new_size);

                    // getAllocationByteCount exists only from API level 19, so older devices log
                    // getByteCount instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(TAG, "image size = "+imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(TAG, "image size = "+imageBitmap.getByteCount());
                    }

                    tempImageBitmap = imageBitmap;

                    // onActivityResult runs on the main thread, so this Handler binds to the main
                    // looper: the work is deferred to a later message rather than moved off the
                    // thread, and the view updates inside it are allowed.
                    new Handler().post(new Runnable() {
                        public void run() {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The JPEG quality comes from the application object; the resulting
                            // bytes are what gets Base64-encoded and sent.
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG,
                                    application.getImageQuality(), stream);

                            byte[] byteArray = stream.toByteArray();
                            // Base64.DEFAULT inserts line breaks into long output, so the sent
                            // text contains newlines.
                            binval = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            ImageType = "image/jpeg";
                            Log.i(TAG, "Image String size " + binval.length());
                            Log.i(TAG, "Image String = " + binval + " /////END");

                            if (null != byteArray) {
                                // Decodes the compressed bytes back into a bitmap, so the preview
                                // shows the JPEG as it will be sent, then rounds its corners for
                                // display.
                                imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                imageBitmap = General.getRoundedCornerBitmap(imageBitmap);
                                ivBusinessPhoto.setImageBitmap(imageBitmap);
                            }

                            ivBusinessPhoto.setVisibility(View.VISIBLE);
                            ivAddIcon.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    displayCommonDialog(getString(R.string.all_dialog_message_network_connection_error), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isProcessing = false;
            }
        }
    }

    /**
     * No intent extras are read by this screen.
     */
    private void readIntent() {

    }

    /**
     * Binds every view, builds the loading overlay and fills the login-info label.
     */
    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        ivBusinessPhoto = findViewById(R.id.ivBusinessPhoto);
        ivAddIcon = findViewById(R.id.ivAddIcon);
        eetBusinessName = findViewById(R.id.eetBusinessName);
        etBusinessEmailAddr = findViewById(R.id.etBusinessEmailAddr);
        etPassword = findViewById(R.id.etPassword);
        etRetypePassword = findViewById(R.id.etRetypePassword);
        tvUrlLink = findViewById(R.id.tvUrlLink);
        btnCreateBusiness = findViewById(R.id.btnCreateBusiness);
        rlBusinessImage = findViewById(R.id.rlBusinessImage);

        // Translucent full-screen theme plus the mask colour makes the overlay dim the whole
        // screen; setCancelable(false) stops Back from dismissing it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = loadingDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout loadingView = (LinearLayout) inflater.inflate(R.layout.dialog_loading, null, false);
        loadingDialog.setContentView(loadingView);

        tvUrlLink = findViewById(R.id.tvUrlLink);
        // Fills the placeholder of the login-info string resource with the portal host name before
        // showing it.
        String label_info_register = getString(R.string.create_business_label_info_login, "www.business-portal.example");
        tvUrlLink.setText(label_info_register);
    }

    private void initLocalVariables() {
        // Registers this activity as the current one on the application object.
        application = (XunApplication)getApplication();
        application.setCurrentActivity(this);
    }

    private void initViewListener() {
        rlBusinessImage.setOnClickListener(this);
        btnCreateBusiness.setOnClickListener(this);
    }

    private void displayUi() {
        showtoolbar();
    }

    private void UIconfiguration() {
        // Limits the name to 25 characters and the password to 255. The email and retype fields
        // get no length filter here.
        eetBusinessName.setFilters(setFilterLength(25));
        etPassword.setFilters(setFilterLength(255));
    }

    /**
     * Must run after a successful InputValidation, since it sends the captured fields. The body
     * always carries a business_profile_picture object; with no picture it is
     * {"binval":"","type":""}. The retyped password is sent alongside the password.
     */
    private void submit() {
        if (networkConnection.checkConnection()) {
            // Shows the overlay before the request starts; it stays up until a listener or a
            // dialog button dismisses it.
            displayLoadingDialog(null);
            isProcessing = true;
            final String urlenviroment = "/xun/app/business/register";
            CurlWebService.RequestMethod method = CurlWebService.RequestMethod.POST;
            Stream_JID = application.getUsername() + "@" + BuildConfig.host;

            // Null means no picture was chosen or it was deleted; empty strings are sent in that
            // case.
            if (binval == null) {
                binval = "";
                ImageType = "";
            }

            Log.d(TAG, "submit: businessemail->" + businessemail);
            Log.d(TAG, "submit: Stream_JID->" + Stream_JID);
            Log.d(TAG, "submit: binval.size->" + binval.length());

            JsonObject jsonObj = new JsonObject();
            JsonObject jsonObj1 = new JsonObject();
            jsonObj1.addProperty("binval", binval);
            jsonObj1.addProperty("type", ImageType);
            jsonObj.addProperty("stream_jid", Stream_JID);
            jsonObj.addProperty("business_email", businessemail);
            jsonObj.addProperty("business_password", businesspassword);
            jsonObj.addProperty("business_password_retype", confirmPassword);
            jsonObj.addProperty("business_name", businessname);
            jsonObj.add("business_profile_picture", jsonObj1);

            String jsonstr = gson.toJson(jsonObj);
            callWebservice(urlenviroment, method, jsonstr, null);
        } else {
            dismissLoadingDialog();
            displayDialog(NO_CONNECTION, null);
        }
    }

    /**
     * Configures a CurlWebService with the path, method and JSON body, attaches the completed,
     * connection-error and task-error listeners, then starts it. The args parameter is not read.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod method
            , String jsonInput, final Bundle args){
        Log.i(TAG, "callWebservice()");
        CurlWebService curlws = new CurlWebService(getApplicationContext());
        curlws.setUrl(callurl);
        curlws.setRequestMethod(method);
        curlws.setJSONInput(jsonInput);
        curlws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {
                Log.i(TAG, callurl + " at SetuprofileActivity (Status) => " + curlResponse.getStatus());
                Log.i(TAG, callurl +" at SetuprofileActivity (Code) => " + curlResponse.getCode());
                Log.i(TAG, callurl + " at SetuprofileActivity (Message) => " + curlResponse.getMessage());
                Log.i(TAG, callurl + " at SetuprofileActivity (Data) => " + curlResponse.getData());
                curlResponse.getData();
                // Counts as success only when the code string is exactly "1" and the status is
                // exactly "SUCCESS".
                if (curlResponse.getCode().equals("1") && curlResponse.getStatus().equals("SUCCESS")) {
                    // The sync sign-in runs stores the new business, so the account switcher lists it.
                    application.getUserFollowedBusiness();
                    // The loading overlay stays up behind this dialog; its OK button dismisses it
                    // and leaves the screen.
                    displayDialog(SUCCESS_CREATE, curlResponse.getMessage());
                }
            }
        });

        curlws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                Log.d(TAG, "onConnectionError: curlResponse-->"+curlResponse.getMessage());
                // Clears the flag and the overlay right away, then shows the fixed network-problem
                // dialog; the response message is only logged.
                isProcessing = false;
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });

        curlws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                Log.i(TAG, "taskerrorlistener");
                Map<String, Object> data = curlResponse.getData();
                Log.d(TAG, "onTaskError: data" + data.toString());
                Log.i(TAG, callurl + " (Status) => " +curlResponse.getStatus());
                Log.i(TAG, callurl + " (Code) => " +curlResponse.getCode());
                Log.i(TAG, callurl + " (Message) => " +curlResponse.getMessage());
                isProcessing = false;
                hideSoftKeyboard();
                dismissLoadingDialog();

                // Both "missing data" messages from the server are replaced with one generic
                // sentence; any other server message is shown as it is.
                if (curlResponse.getMessage().equals("Missing GET data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                }else if (curlResponse.getMessage().equals("Missing POST data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else {
                    displayDialog(ERROR, curlResponse.getMessage());
                }
            }
        });
        // Runs on AsyncTask's parallel thread pool rather than the default serial executor.
        curlws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void gotoMainMenu(){
        // Opens the personal/business switcher; it is called only from the SUCCESS_CREATE dialog's
        // OK button, right before finish.
        Intent newActivity = new Intent(this, SwitchPersonalBusinessActivity.class);
        startActivity(newActivity);
    }

    private void disableCreateBtn() {
        btnCreateBusiness.setEnabled(false);
    }

    private void enableCreateBtn() {
        btnCreateBusiness.setEnabled(true);
    }

    private InputFilter[] setFilterLength(int lengthLimit) {
        // setFilters replaces all of a field's filters, so the single LengthFilter in this array
        // becomes the only one.
        return new InputFilter[]{ new InputFilter.LengthFilter(lengthLimit) };
    }

    private void showtoolbar(){
        // The title must be set before the toolbar becomes the support action bar. Enabling
        // home-as-up shows the back arrow that onSupportNavigateUp handles.
        toolbar.setTitle(R.string.create_business_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void hideSoftKeyboard() {
        // Requests a hide through each field's window token, with flag 0 adding no extra
        // conditions, so the keyboard closes whichever field had focus.
        InputMethodManager softInputMngr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        softInputMngr.hideSoftInputFromWindow(eetBusinessName.getWindowToken(), 0);
        softInputMngr.hideSoftInputFromWindow(etBusinessEmailAddr.getWindowToken(), 0);
        softInputMngr.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
        softInputMngr.hideSoftInputFromWindow(etRetypePassword.getWindowToken(), 0);
    }

    /**
     * Builds the menu from a list whose index matches the switch below: 0 is always "add new
     * photo", and 1 exists only while imageBitmap is non-null, so delete can be chosen only when a
     * picture is showing.
     */
    private void showImagePickerOptions(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.setup_profile_menu_title_Business_profile_pic));

        ArrayList<String> menulist = new ArrayList<>();
        menulist.add(getString(R.string.group_info_menu_add_new_photo));
        if (imageBitmap != null) {
            menulist.add(getString(R.string.group_info_menu_delete_photo));
        }

        CharSequence[] menuitems = menulist.toArray(new CharSequence[menulist.size()]);
        alertDialog.setItems(menuitems, (dialog, which) -> {

            switch (which) {
                case 0:	// add new photo

                    Log.d(TAG, "open image gallery");
                    CreateBusinessActivity.this.openImageGallery();

                    break;

                case 1:	// delete photo
                    CreateBusinessActivity.this.displayDeletePicDialog();
                    break;
            }
        });
        alertDialog.create().show();
    }

    /**
     * Asks for confirmation; only the Yes button acts.
     */
    private void displayDeletePicDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateBusinessActivity.this);
        alertDialog.setTitle(R.string.setup_profile_dialog_title_deleting_business_profile_pic);
        alertDialog.setMessage(R.string.setup_profile_dialog_msg_delete_pic_confirmation);

        alertDialog.setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears every piece of picture state and shows the camera placeholder, so the
                // next submit sends an empty picture.
                imageBitmap = null;
                tempImageBitmap = null;
                // the encoded picture must not be submitted once the photo is deleted
                binval = null;
                ivBusinessPhoto.setImageBitmap(null);
                ivBusinessPhoto.setBackgroundResource(R.drawable.camera_white);
                ivAddIcon.setVisibility(View.GONE);

            }

        });
        alertDialog.create().show();
    }

    /**
     * Shows a non-cancelable message with an OK button. It does nothing if the activity is
     * finishing or the message is null or empty. When args carries the action "Selection
     * Settings", a second button opens this app's details page in system settings.
     */
    private void displayCommonDialog(String message, final Bundle args){
        if (this.isFinishing()) {
            return;
        }

        if (message == null) return;
        if (message.equals("")) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateBusinessActivity.this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (args != null){
            String action = args.getString("action", "");
            if (action.equals("Selection Settings")){
                alertDialog.setNegativeButton(R.string.all_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(settingsIntent);
                    }
                });
            }
        }
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * type must be non-null, because a switch on a null String throws NullPointerException. An
     * unknown type falls to the default "invalid request" dialog, which is the only cancelable
     * one. NO_CONNECTION ignores message and uses a fixed resource text.
     */
    public void displayDialog(String type, String message){
        Log.i(TAG, "Display Dialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateBusinessActivity.this);



        switch (type){
            // The error, network and plain success buttons all dismiss the dialog and the overlay
            // and clear isProcessing, leaving the form in place for another try.
            case ERROR:

                alertDialog.setTitle(R.string.all_dialog_title_error);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;

            case NO_CONNECTION:

                alertDialog.setTitle(R.string.all_dialog_title_network_problem);
                alertDialog.setMessage(R.string.all_dialog_message_network_connection_error);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;

            case SUCCESS:
                Log.i(TAG, "Verify Success");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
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
                        // Starts the switcher before finishing, so this screen is removed and Back
                        // does not return to the filled form.
                        gotoMainMenu();
                        finish();
                        isProcessing = false;
                    }
                });
                break;

            default:
                alertDialog.setMessage(R.string.all_dialog_invalid_request);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isProcessing = false;
                        dismissLoadingDialog();
                    }
                });
                break;
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }


    /**
     * The explanation dialog appears only when both storage permissions are missing; if either one
     * is granted, the cropper starts. Continue requests both with request code 3. The cropper is
     * limited to a fixed-ratio rectangle with no rotation or flipping, and its result comes back
     * through onActivityResult.
     */
    private void openImageGallery() {

        // show crop window
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_storage_permission_setup_profile);
            dialog.show();

            TextView notNowBtn = dialog.findViewById(R.id.storagePermissionSetupProfileDialogNotNowBtn);
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView continueBtn = dialog.findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(CreateBusinessActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE },3);
                }
            });

        } else {

            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(true)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .start(this);
        }
    }

    /**
     * A password needs at least 4 characters and no inner space. Outer spaces are already trimmed,
     * so "abc" fails the length check, "ab cd" fails the space check and "abcd" passes. Each
     * failure sets its own error on etPassword.
     */
    private boolean isValidPassword(String password) {

        if (password.length() > 3) {

            // must not have spaces
            if (password.contains(" ")) {
                etPassword.setError(getString(R.string.create_business_validation_password_has_space));
                return false;
            }

        } else {
            etPassword.setError(getString(R.string.create_business_validation_password_min_char));
            return false;
        }

        return true;
    }

    /**
     * The arg parameter is not read. The isShowing check keeps repeated calls from showing the
     * overlay twice, and nothing is shown once the activity is finishing.
     */
    public void displayLoadingDialog(String arg) {
        if (this.isFinishing()) {
            return;
        }

        if (loadingDialog != null){
            if (!loadingDialog.isShowing()) {
                Log.d(TAG, "Display Loading...");
                loadingDialog.show();
            }
        }

    }

    /**
     * Counterpart of displayLoadingDialog. It dismisses only a showing overlay and does nothing
     * once the activity is finishing.
     */
    public void dismissLoadingDialog(){
        if (this.isFinishing()) {
            return;
        }

        if (loadingDialog != null){
            if (loadingDialog.isShowing()) {
                Log.i(TAG, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        }

    }

}
