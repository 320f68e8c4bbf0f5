/*
 * Lets a user set a display name and profile picture and saves both to the server as a vCard. When
 * the activity is created, a registered user's existing vCard is fetched through callWebservice
 * and fills in the name field and the photo. The photo context menu leads through openImageGallery
 * to the image cropper, and onActivityResult resizes, compresses and rounds the result, storing
 * its bytes in the application object. Tapping xunDoneBtn binds MyService and calls
 * updateOwnUserVCard, which posts the name and any stored picture; the success callback copies
 * those values into the application object, marks the profile set and opens Navigation2Activity. A
 * local "authenticated" broadcast also triggers the update when no nickname is stored yet. The
 * isProcessing flag is shared by the button, the menu, the callbacks and the dialogs, and it keeps
 * a second update or pick from starting while one is pending.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.service.LocalBinder;
import net.meltetro.service.MyService;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

/**
 * All fields are shared by the UI listeners, the web-service callbacks and the activity-result
 * handler. isProcessing is the one guard between them: the Done button and crop handling set it,
 * and every displayDialog OK button, both error listeners and onResume clear it.
 */
public class SetupProfileActivity extends AppCompatActivity {

    public ImageView addPhoto;
    public TextView changePhoto, userNameWordCount;
    public EditText userName;
    /**
     * Preview copy of the picked picture, assigned after a pick and cleared together with
     * imageBitmap when the photo is deleted.
     */
    private Bitmap tempImageBitmap;
    /**
     * Set to true or false by sConnection when the service connects or disconnects.
     */
    public boolean mBounded;
    /**
     * ERROR and SUCCESS are case labels in displayDialog, and their trailing space is part of the
     * key, so callers must pass these constants rather than retyped text.
     */
    public static final String ERROR = "Error ";
    public static final String SUCCESS = "Success ";
    public ImageView userPhoto;
    public Button xunDoneBtn, xunNotDoneBtn;
    /**
     * Latest picture decoded from the server vCard or from a pick. When it is non-null the context
     * menu offers Delete Photo, and updateOwnUserVCard checks it.
     */
    public Bitmap imageBitmap;
    private XunApplication app;
    private MyService mService;
    private Timer timer;
    /**
     * Read from the application object after local data is loaded, and used only to build the
     * vCard lookup jid.
     */
    private String mobile;
    private Dialog loadingDialog;
    private TextView loadingText;
    public static final String NO_CONNECTION = "No Connection";
    private String tag = this.getClass().getSimpleName();
    /**
     * Shared instance used to check connectivity before an update is sent and before a crop result
     * is used.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * isProcessing blocks xunDoneBtn and the photo menu while work is pending. isDone is set when
     * a Done tap starts an update.
     */
    public boolean isProcessing = false, isDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application object is told the current activity and reloads stored user data before
        // super.onCreate, so getMobileNumber and getIsRegistered below see that data.
        Log.i(tag, "onCreate()");
        app = (XunApplication) getApplication();
        app.setCurrentActivity(this);
        app.loadUserDataFromLocal();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_profile);

        mobile = app.getMobileNumber(); // get current user's xun number

        // Full-screen translucent dialog that the back key cannot cancel. displayLoadingDialog
        // shows it while an update runs; the error paths, dialog buttons and onDestroy dismiss it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);

        // Inflated without a parent; loadingText is kept so displayLoadingDialog can change or
        // hide the message.
        LinearLayout loadingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingText = loadingLayout.findViewById(R.id.loadingText);

        loadingDialog.setContentView(loadingLayout);

        // Only registered users fetch their existing vCard; for anyone else the form starts empty.
        if(app.getIsRegistered()){
            String encodeMobile = "";
            String filterEncode = "";
            Log.i(tag, "mobile" + mobile);
            try {
                // Example: mobile "+60 12-3456" encodes to "%2B60+12-3456". The regex strips the
                // '+' left by the space and the '-', giving "%2B60123456". "%2B" is turned back
                // into "+", and the second encode yields "%2B60123456" for the query.
                encodeMobile = URLEncoder.encode(mobile, "UTF-8");
                filterEncode = URLEncoder.encode(encodeMobile.replaceAll("[+-]", "").replace("%2B","+"), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.i(tag, "encodeMobile" + encodeMobile);
            Log.i(tag, "filterEncode" + filterEncode);

            // The jid query is the filtered number at BuildConfig.host. The response is handled by
            // the vcard/get branch of callWebservice, which never reads the null bundle.
            callWebservice("/xun/user/vcard/get?jid=" + filterEncode + "@" + BuildConfig.host, CurlWebService.RequestMethod.GET, "", null);
        }
        // initialize UI component
        userPhoto = findViewById(R.id.userPhoto);
        addPhoto = findViewById(R.id.addPhoto);
        changePhoto = findViewById(R.id.changePhoto);
        userName = findViewById(R.id.userName);
        // Plain single-line text, with the keyboard capitalising each word.
        userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        userNameWordCount = findViewById(R.id.userNameWordCount);
        xunDoneBtn = findViewById(R.id.xunDoneBtn);
        xunNotDoneBtn = findViewById(R.id.xunNotDoneBtn);

        // hide imageview
        userPhoto.setVisibility(View.GONE);
        // userPhoto and changePhoto stay hidden and only addPhoto shows until a picture is loaded
        // from the server or picked in onActivityResult.
        changePhoto.setVisibility(View.GONE);

        // Keeps the character counter drawn above the other views in its parent.
        userNameWordCount.bringToFront();

        // register 'addphoto' for long click
        registerForContextMenu(addPhoto);
        // Registering lets the openContextMenu calls in the click listeners below show the menu
        // built by onCreateContextMenu; a long press opens it too.
        registerForContextMenu(changePhoto);

        // Clear image request
        Picasso.with(getApplicationContext()).cancelRequest(userPhoto);

        // listen for authentication to update the vcard when no nickname is set yet
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs when an "authenticated" local broadcast arrives. It sends a vCard update only if
        // the application object still has an empty nickname, using whatever the name field holds
        // at that moment.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "authenticated":

                        // if user did not set profile name (ownUserVCardUpdate is skipped), perform ownUserVCardUpdate
                        if (app.getUserNickName().isEmpty()) {
                            updateOwnUserVCard();
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("authenticated");
        // Stays registered until onDestroy unregisters it.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(addPhoto);
            }
        });

        // Tapping the photo hides the keyboard and opens the menu for changePhoto, so the menu
        // items carry changePhoto's id.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                openContextMenu(changePhoto);
            }
        });

        changePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(changePhoto);
            }
        });

        // Two filters apply: the first comes from General.getInputFilter(0), and the second caps
        // the text at app.maxDisplayNameLength characters.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = General.getInputFilter(0);
        filterArray[1] = new InputFilter.LengthFilter(app.maxDisplayNameLength);
        userName.setFilters(filterArray);

        userName.setHint(R.string.setup_profile_hint_your_name);

        // Starting state: xunNotDoneBtn is visible and enabled, while xunDoneBtn is disabled
        // further down until text is typed.
        xunNotDoneBtn.setEnabled(true);
        xunNotDoneBtn.setVisibility(View.VISIBLE);



        // afterTextChanged swaps the two buttons. With text, xunDoneBtn is shown, xunNotDoneBtn is
        // hidden and the counter shows 25 minus the length ("Amy" gives 22); with empty text the
        // reverse happens.
        userName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                if (userName.getText().toString().length() > 0) {
                    int wordCount = 25 - userName.getText().toString().length();
                    userNameWordCount.setText(String.valueOf(wordCount));

                    xunDoneBtn.setEnabled(true);
                    xunDoneBtn.setVisibility(View.VISIBLE);
                    xunNotDoneBtn.setVisibility(View.GONE);
                } else {

                    xunDoneBtn.setEnabled(false);
                    xunDoneBtn.setVisibility(View.GONE);
                    xunNotDoneBtn.setEnabled(true);
                    xunNotDoneBtn.setVisibility(View.VISIBLE);
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // When the whole text is a single space it is cleared, so a name cannot start with
                // one; setText fires the watcher again with empty text.
                if (userName.getText().toString().equals(" ")) {
                    userName.setText("");
                }

                if (userName.getText().toString().length() > 0) {
                    // This counter uses app.maxDisplayNameLength; empty text shows "25" and
                    // disables xunDoneBtn.
                    int wordCount = app.maxDisplayNameLength - userName.getText().toString().length();
                    userNameWordCount.setText(String.valueOf(wordCount));
                    xunDoneBtn.setEnabled(true);
                } else {
                    xunDoneBtn.setEnabled(false);
                    userNameWordCount.setText("25");
                }

            }


        });

        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // dismiss keyboard
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        xunDoneBtn.setEnabled(false);
        xunDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are ignored while isProcessing is true.
                if (isProcessing) {
                    // if processing now, do nothing
                    return;
                }
                // dismiss keyboard
                hideSoftKeyboard();

                if (userName.getText().toString().length() > 0) {
                    // With no connection the no-connection dialog is shown instead and nothing is
                    // sent.
                    if (networkConnection.checkConnection()) {

                        displayLoadingDialog(getString(R.string.all_dialog_loading_initializing));
                        // isProcessing stays true until a displayDialog OK button, an error
                        // listener or onResume clears it.
                        isProcessing = true;
                        isDone = true;

                        Log.i(tag, "setup1");
                        // Binding is asynchronous and the update below does not wait for it;
                        // sConnection records the service once it connects.
                        doBindService();
                        updateOwnUserVCard();


                    } else {
                        dismissLoadingDialog();
                        displayDialog(NO_CONNECTION, null);
                    }
                    Log.i(tag, "setup7");
                } else {
                    Toast.makeText(SetupProfileActivity.this, R.string.setup_profile_toast_cannot_blank_username, Toast.LENGTH_LONG).show();
                }
            }
        });

        userName.requestFocus();
        Log.i(tag, "setup8");
        // The loading dialog is normally not showing here, and dismissLoadingDialog does nothing
        // in that case.
        dismissLoadingDialog();    //hide loading animation
    }

    // update user's Name & Display Picture at server side
    private void updateOwnUserVCard() {

        // Request body, for example
        // {"jid":"name@host","nickname":"Amy","photo":{"binval":"…","type":"jpeg"}}. jid uses
        // app.getUsername() rather than the mobile number, nickname is the trimmed field text, and
        // photo is added only when the application object holds picture bytes.
        JsonObject JOBinput = new JsonObject();
        String jid = app.getUsername() + "@" + BuildConfig.host;
        JOBinput.addProperty("jid", jid);
        JOBinput.addProperty("nickname", userName.getText().toString().trim());

        if (app.getDisplayPicture() != null) {
            // Base64.DEFAULT breaks the output into lines of 76 characters; Gson escapes those
            // newlines inside the JSON string.
            String imageString = Base64.encodeToString(app.getDisplayPicture(), Base64.DEFAULT);
            JsonObject photoData = new JsonObject();
            photoData.addProperty("binval", imageString);
            photoData.addProperty("type", "jpeg");
            JOBinput.add("photo", photoData);
        }

        Gson gson = new Gson();

        // The bundle records the nickname and picture bytes being sent, so the vcard/update
        // success handler stores exactly what the server accepted. The photo entry may be null.
        Bundle bundle = new Bundle();
        bundle.putString("nickname", userName.getText().toString().trim());
        bundle.putByteArray("photo", app.getDisplayPicture());

        if (app.getDisplayPicture() == null){
            Log.i(tag, "displaypicturenull");
        }else {
            Log.i(tag, "displaypicturenotnull");
        }
        // Both branches send the same JSON built above; the picture in it always comes from
        // app.getDisplayPicture(), not from imageBitmap.
        if (app.getDisplayPicture() != null && imageBitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Log.i(tag, "setup2");
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, app.imageQuality, byteArrayOutputStream);
            Log.i(tag, "setup3");
            byteArrayOutputStream.toByteArray();
            Log.i(tag, "setup4");

            callWebservice("/xun/user/vcard/update", CurlWebService.RequestMethod.POST, gson.toJson(JOBinput), bundle);
            Log.i(tag, "setup5");

        } else {
            callWebservice("/xun/user/vcard/update", CurlWebService.RequestMethod.POST, gson.toJson(JOBinput), bundle);
            Log.i(tag, "setup6");
        }
    }

    // open the image cropper, asking for storage permission first
    public void openImageGallery() {
        // The explanation dialog appears only when both storage permissions are missing. If either
        // is granted, the cropper opens straight away with guidelines, a fixed aspect ratio and no
        // rotation or flipping, and its result returns to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // no permission
            final Dialog storagePermissionDialog = new Dialog(this);
            storagePermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            storagePermissionDialog.setContentView(R.layout.dialog_storage_permission_setup_profile);
            storagePermissionDialog.show();

            TextView notNowBtn = storagePermissionDialog.findViewById(R.id.storagePermissionSetupProfileDialogNotNowBtn);
            TextView continueBtn = storagePermissionDialog.findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn);

            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storagePermissionDialog.dismiss();
                }
            });

            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storagePermissionDialog.dismiss();
                    ActivityCompat.requestPermissions(SetupProfileActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            });
        } else {
            // permission granted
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
     * Builds one CurlWebService request with a url, method and JSON body, attaches three listeners
     * and runs it. The completion listener picks its handling by substring match on callurl: the
     * vcard/get branch fills the form, and the vcard/update branch needs a bundle holding
     * "nickname" and "photo".
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestType, String jsonInput, final Bundle bundle) {
        Log.i(tag, "callWebservice() at SetuprofileActivity");
        Log.i(tag, "inside webservice");
        CurlWebService request = new CurlWebService(this.getApplicationContext());
        request.setUrl(callurl);
        request.setRequestMethod(requestType);
        request.setJSONInput(jsonInput);
        request.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, callurl + " at SetuprofileActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at SetuprofileActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at SetuprofileActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at SetuprofileActivity (Data) => " + response.getData());

                // data is the response's parsed map; the get branch expects it to hold a "vcard"
                // map with "photo" and "nickname".
                Map data = response.getData();

                if (callurl.contains("/xun/user/vcard/get")){

                    Log.i(tag, "vcardgetsuccess");
                    Log.i(tag, "webservicedata" + data);
                    Log.i(tag, "webservicejid" + data.get("jid"));
                    Log.i(tag, "webservicevcard" + data.get("vcard"));

                    Map getVcard = (Map) data.get("vcard");

                    Log.i(tag, "webservicephoto" + getVcard.get("photo"));
                    Log.i(tag, "webservicenickname" + getVcard.get("nickname"));

                    byte[] binval = null;
                    // The photo parse has its own try, so a missing or unreadable photo is only
                    // logged and the nickname below is still applied.
                    try {
                        JsonParser parser = new JsonParser();
                        // The photo value is turned back into JSON text and reparsed with Gson so
                        // binval can be read from a JsonObject and then decoded from Base64.
                        JsonObject imageMap = (JsonObject) parser.parse(getVcard.get("photo").toString());

                        Log.i(tag, "imagemap" + imageMap);
                        Log.i(tag, "imagemapbinval" + imageMap.get("binval"));

                        binval = Base64.decode(imageMap.get("binval").toString(), Base64.DEFAULT);

                        // decodeByteArray returns null for bytes that are not an image; only a
                        // decodable picture is stored in the application object and shown.
                        imageBitmap = BitmapFactory.decodeByteArray(binval, 0, binval.length);

                        if (imageBitmap != null) {
                            app.setDisplayPicture(binval);

                            addPhoto.setVisibility(View.GONE);
                            userPhoto.setVisibility(View.VISIBLE);

                            // Rounding is for display only; the bytes stored above are the
                            // unrounded binval.
                            imageBitmap = General.getRoundedCornerBitmap(imageBitmap);

                            userPhoto.setImageBitmap(imageBitmap);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i(tag, "webservicebinval" + binval);

                    // setText runs the TextWatcher, so the counter updates and xunDoneBtn becomes
                    // enabled and visible; the cursor is then placed after the last character.
                    if (getVcard.get("nickname") != null) {
                        userName.setText(getVcard.get("nickname").toString());
                        userName.setSelection(userName.getText().length());
                    }
                }

                // The application object is updated only here, after the server accepted the
                // update. It uses the values captured in the bundle when the request was built,
                // not the current form.
                if (callurl.contains("/xun/user/vcard/update")){

                    String userNickName = bundle.getString("nickname");
                    app.setUserNickName(userNickName);
                    app.setDisplayName(userNickName);

                    // A null photo in the bundle clears any picture the application object holds.
                    if (bundle.getByteArray("photo") != null) {
                        app.setDisplayPicture(bundle.getByteArray("photo"));
                    } else {
                        app.setDisplayPicture(null);
                    }
                    app.setIsProfileSet(true);
                    // A new user's sign-up ends here: the splash routes on by both flags.
                    app.setIsRegistered(true);
                    goToMainMenu();

                }
            }
        });
        // A connection failure clears isProcessing, shows the no-connection dialog and hides the
        // loading dialog.
        request.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                isProcessing = false;
                displayDialog(NO_CONNECTION, null);
                dismissLoadingDialog();
            }
        });

        // On a server-side error the keyboard is hidden, the loading dialog is dismissed and an
        // error dialog is shown.
        request.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                Log.i(tag, "taskerrorlistener");
                response.getData();
                Log.i(tag, callurl + " (Status) => " + response.getStatus());
                Log.i(tag, callurl + " (Code) => " + response.getCode());
                Log.i(tag, callurl + " (Message) => " + response.getMessage());

                isProcessing = false;
                hideSoftKeyboard();
                dismissLoadingDialog();
                // The two missing-data messages are matched exactly and replaced with one generic
                // text; any other message is shown as received.
                if (response.getMessage().equals("Missing GET data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else if (response.getMessage().equals("Missing POST data")) {
                    displayDialog(ERROR, "Some inputs are incorrect or missing.");
                } else {
                    displayDialog(ERROR, response.getMessage());
                }
            }
        });

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles two request codes: 3, whose result carries a bitmap extra or an image uri, and the
     * cropper's code. Both end with the picture in imageBitmap and userPhoto shown in place of
     * addPhoto; only the crop path also stores JPEG bytes in the application object.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) {

            // A cancelled or failed result leaves the current picture unchanged.
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                Bundle extras = data.getExtras();

                Log.i(tag, "data = " + data);
                Log.i(tag, "data.getData() = " + data.getData());
                Log.i(tag, "extras = " + extras);

                // An intent with extras takes its bitmap from the "data" extra; otherwise the full
                // image is loaded from the returned uri through MediaStore. Either way it is
                // resized to app.getMaxImageSize() on its longer side, and any exception is caught
                // at the end before the views change.
                if (extras != null) {

                    imageBitmap = (Bitmap) extras.getParcelable("data");

                    imageBitmap = getResizedBitmap(imageBitmap, app.getMaxImageSize());

                    // getAllocationByteCount exists from KitKat on; older versions log
                    // getByteCount instead. Both are only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + imageBitmap.getByteCount());
                    }


                } else {
                    imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());

                    Matrix imageMatrix = new Matrix();
                    RectF imgRectF = new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
                    RectF thumbRectF = new RectF(0, 0, 200, 200);
                    imageMatrix.setRectToRect(imgRectF, thumbRectF, Matrix.ScaleToFit.CENTER);

                    imageBitmap = getResizedBitmap(imageBitmap, app.getMaxImageSize());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + imageBitmap.getByteCount());
                    }
                }

                // The rounded copy is for display only; imageBitmap keeps the resized picture,
                // which makes Delete Photo available. updateOwnUserVCard sends the bytes held by
                // app.getDisplayPicture(), which this branch leaves as they were.
                tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);
                // set bitmap to image view
                userPhoto.setVisibility(View.VISIBLE);
                addPhoto.setVisibility(View.GONE);
                changePhoto.setVisibility(View.VISIBLE);

                userPhoto.setImageBitmap(tempImageBitmap);

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } else {
            try {
                // Only crop results are handled here. Any exception while reading, decoding or
                // compressing is caught at the end and only logged.
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if(networkConnection.checkConnection()) {
                        // Set before the crop is processed. onResume, which Android calls after
                        // delivering an activity result, clears it again.
                        isProcessing = true;
                        // Opened from the cropped file's uri, and closed in finally even if
                        // decoding throws.
                        InputStream cropStream = getInputStreamFromUri(result.getUri()); // The uri with the location of the file
                        try {
                            imageBitmap = BitmapFactory.decodeStream(cropStream);
                        } finally {
                            if (cropStream != null) {
                                cropStream.close();
                            }
                        }
                        Log.i(tag, "imageBitmap = " + result);
                        Log.i(tag, "imageBitmap = " + result.getOriginalUri());
                        Log.i(tag, "imageBitmap = " + result.getOriginalBitmap());
                        Log.i(tag, "imageBitmap = " + result.getUri());
                        Log.i(tag, "imageBitmap = " + result.getBitmap());

                        // Resized so that the longer side is app.getMaxImageSize() pixels, before
                        // the size-reduction loop below.
                        imageBitmap = getResizedBitmap(imageBitmap, app.getMaxImageSize());

                        // start at the configured quality, then lower it step by step
                        int compressQuality = app.getImageQuality() + 5;
                        int streamLength;
                        // Because of the +5 above, the do-while compresses first at exactly
                        // app.getImageQuality(). It then goes 5 lower each round while the JPEG is
                        // 5120 bytes or more and the quality just tried was at least 10. Example:
                        // quality 80 tries 80, 75, … 10 and finally 5, which is at most 16
                        // attempts, and stops early once an output is under 5120 bytes.
                        do {
                            compressQuality -= 5;// compress image quality 5 by 5%
                            ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
                            byte[] bmpPicByteArray = bmpStream.toByteArray();
                            BitmapFactory.decodeStream(new ByteArrayInputStream(bmpPicByteArray));
                            streamLength = bmpPicByteArray.length;
                        } while (streamLength >= 5120 && compressQuality >= 10);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }

                        // tempImageBitmap now refers to the same bitmap object as imageBitmap,
                        // until the posted task reassigns imageBitmap.
                        tempImageBitmap = imageBitmap;

                        // Posted to the current thread's looper, the main one here, so it runs
                        // after onActivityResult has returned. It compresses imageBitmap again at
                        // the configured quality and shows a rounded decode of the result.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, app.getImageQuality(), stream);
                                byte[] byte_arr = stream.toByteArray();
                                String imageStr = Base64.encodeToString(byte_arr, Base64.DEFAULT);

                                Log.i(tag, "Image String = " + imageStr + " /////END");
                                if(byte_arr != null) {
                                    // These bytes are what updateOwnUserVCard encodes and sends,
                                    // and what its success bundle stores back.
                                    app.setDisplayPicture(byte_arr);

                                    imageBitmap = BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.length);
                                    imageBitmap = General.getRoundedCornerBitmap(imageBitmap);
                                    userPhoto.setImageBitmap(imageBitmap);
                                }
                                userPhoto.setVisibility(View.VISIBLE);
                                addPhoto.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Without a connection the crop result is dropped and a plain message
                        // dialog is shown.
                        String message = getString(R.string.all_dialog_message_network_connection_error);
                        displayCommonDialog(message, null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // resize the bitmap so that its longer side is newSize
    public Bitmap getResizedBitmap(Bitmap bm, int newSize) {

        // decide is long side width or height
        float aspectRatio = ((float) bm.getWidth()) / ((float) bm.getHeight());
        int newWidth;
        int newHeight;
        // Example with newSize 500: a 1200×800 bitmap has ratio 1.5 and becomes 500×333, and an
        // 800×1200 one becomes 333×500. A square takes the else branch and becomes 500×500.
        // Smaller bitmaps are scaled up.
        if (aspectRatio > 1) {
            newWidth = newSize;
            newHeight = (int) (newWidth / aspectRatio);
        } else {
            newHeight = newSize;
            newWidth = (int) (newHeight * aspectRatio);
        }

        bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        return bm;
    }

    /**
     * Returns an open stream that the caller must close, or null when neither the path nor the
     * content resolver can open it.
     */
    private InputStream getInputStreamFromUri(Uri uri) {
        InputStream in;
        try {
            // open as a file first, fall back to the content resolver
            File f = new File(uri.getPath());
            in = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            Log.w("ContentValues", "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");
            Context ctx = getApplicationContext();
            try {
                in = ctx.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e1) {
                Log.e("ContentValues", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                return null;
            }
        }
        return in;
    }

    public void openSoftKeyboard() {
        // force open soft keyboard, don't need to click userName
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called from onResume. showSoftInput targets userName, then toggleSoftInput with
        // SHOW_FORCED requests the keyboard regardless of focus.
        imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // userName's window token belongs to the activity window, so this hides the keyboard
        // whichever view has focus.
        inputMethodManager.hideSoftInputFromWindow(userName.getWindowToken(), 0);
    }

    /**
     * Both menu callbacks only log and defer to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(tag, "onCreateOptionsMenu()");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilt each time the menu opens for addPhoto or changePhoto; while isProcessing is true no
     * items are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (isProcessing) {
            // if processing now, do nothing
            return;
        }
        menu.setHeaderTitle("Profile Picture");

        // Delete Photo is offered only when imageBitmap holds a picture.
        if (imageBitmap != null) {
            menu.add(0, v.getId(), 0, "Delete Photo");
        }
        // Both items carry the anchor view's id, so the ids don't tell them apart;
        // onContextItemSelected uses the titles instead.
        menu.add(0, v.getId(), 0, "Add New Photo");

    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Selection is matched by comparing getTitle() with the literal strings added in
        // onCreateContextMenu, so both places must use the same text; any other item goes to the
        // superclass.
        if (item.getTitle() == "Add New Photo") {
            // to check which item is seleted by using item.getTitle();
            Log.d(tag, "open image gallery");
            openImageGallery();
            return true;
        } else if (item.getTitle() == "Delete Photo") {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.setup_profile_dialog_title_deleting_profile_pic);
            builder.setMessage(R.string.setup_profile_dialog_msg_delete_pic_confirmation);
            builder.setNegativeButton(R.string.all_dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            // "Yes" clears the stored picture, the display name and the profile-set flag in the
            // application object, along with both bitmaps, then shows addPhoto again. "No" does
            // nothing. Nothing is sent to the server here.
            builder.setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.setDisplayPicture(null);
                    app.setDisplayName(null);
                    app.setIsProfileSet(false);
                    imageBitmap = null;
                    tempImageBitmap = null;
                    userPhoto.setVisibility(View.GONE);
                    addPhoto.setVisibility(View.VISIBLE);
                    userPhoto.setBackgroundResource(0);
                }
            });

            Log.d(tag, "check" + R.id.changePhoto);
            builder.create().show();

            return true;
        } else {

            super.onContextItemSelected(item);

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opens the keyboard on the name field each time the activity comes to the foreground.
        openSoftKeyboard();

        // Clearing the flag here re-enables xunDoneBtn and the photo menu after any pause,
        // including right after an activity result.
        isProcessing = false;
    }

    public void displayLoadingDialog(String message) {
        // Shows only if the activity is not finishing and the dialog is not already up, so
        // repeated calls have no further effect.
        if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) { // check if the activity is finishing or not first
            Log.i(tag, "Display Loading...");
            if(message != null) {
                Log.i(tag, "dialogout");
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(message);
            } else {
                // A null message hides the text line and leaves only the dialog's layout.
                loadingText.setVisibility(View.GONE);
                loadingText.setText("");
            }
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // Same guards as displayLoadingDialog, so it can be called when nothing is showing.
        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) { // check if the activity is finishing or not first
            Log.i(tag, "Dismiss Loading...");
            loadingDialog.dismiss();
        }
    }

    public void displayCommonDialog(String message, Bundle bundle){
        if(!isFinishing()) { // check if the activity is finishing or not first
            // A null or empty message shows no dialog. The dialog cannot be cancelled by the back
            // key and closes only through its buttons.
            if (message == null) return;

            if (!message.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (bundle != null) {
                    String action = bundle.getString("action", "");
                    // Only the action "Selection Settings" adds a second button, which opens this
                    // app's details page in system settings.
                    if (action.equals("Selection Settings")) {
                        builder.setNegativeButton(R.string.all_dialog_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        });
                    }
                }
                builder.create().show();
            }
        }
    }

    public void goToMainMenu(){
        // go to MainMenuActivity
        Log.i(tag, "goToMainMenu()");
        // RESULT_OK reaches any activity that started this one for a result; this activity is not
        // finished here.
        setResult(RESULT_OK, new Intent());
        Intent intent = new Intent(this, Navigation2Activity.class);
        // With CLEAR_TOP, if Navigation2Activity is already in the task, the activities above it
        // are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onPause() {
        // Hides the keyboard while the activity leaves the foreground; onResume opens it again.
        hideSoftKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity; dismissing a dialog
        // that is not showing does nothing.
        loadingDialog.dismiss();
        Log.i(tag, "onDestroy()");

        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        try{
            // The catch covers unbindService, which throws IllegalArgumentException when the
            // connection is not bound, for example when xunDoneBtn was never tapped.
            if(isBinded(true)) doUnbindService();
        }catch(Exception e){
            e.printStackTrace();
        }



        super.onDestroy();
    }


    public void displayDialog(final String type, String message) {

        Log.i(tag, "Display Dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // switch matches type with equals against the three constants. Every OK button dismisses
        // the dialog and the loading dialog and clears isProcessing; message is used only by
        // SUCCESS and ERROR.
        switch (type) {

            case SUCCESS:
                Log.i(tag, "Verify Success");
                builder.setMessage(message);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // dialog should only have 1 button
                        goToMainMenu();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;

            case ERROR:
                builder.setTitle(R.string.all_dialog_title_error);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;

            case NO_CONNECTION:
                builder.setTitle(R.string.all_dialog_title_network_problem);
                builder.setMessage(R.string.all_dialog_message_network_connection_error);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                        isProcessing = false;
                    }
                });
                break;

            // Any other type string shows the invalid-request text, and only this dialog can be
            // cancelled with the back key.
            default:
                builder.setMessage(R.string.all_dialog_invalid_request);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isProcessing = false;
                        dismissLoadingDialog();
                    }
                });
                break;

        }

        builder.create().show();
    }

    public void doBindService() {
        // BIND_AUTO_CREATE starts MyService if needed; the binding completes later in
        // sConnection.onServiceConnected, which sets mService and mBounded.
        bindService(new Intent(this, MyService.class), sConnection, Context.BIND_AUTO_CREATE);
        isBinded(true);
    }

    public void doUnbindService() {
        if (sConnection != null)
            unbindService(sConnection);
        isBinded(false);
    }

    // always reports the service as bound
    public boolean isBinded(boolean serviceStatus){
        // The argument is ignored, so onDestroy always attempts the unbind.
        return true;
    }

    private final ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder and its getService result to MyService; any other
            // binder type throws ClassCastException.
            mService = (MyService) ((LocalBinder) binder).getService();

            mBounded = true;
            Log.i(tag, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;

            mBounded = false;
            Log.i(tag, "onServiceDisconnected");
        }
    };
}
