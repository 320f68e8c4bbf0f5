/*
 * Lets the user name a new group chat, pick an optional cropped photo, and then create the group
 * with end-to-end encryption. The participant phone numbers arrive through the intent and are
 * shown as chips. Pressing complete fetches each participant's public key one request at a time.
 * Once every reply is in, an RSA key pair is generated, the group private key is encrypted for
 * each participant that has a key, and the group is saved locally and posted to the server. A
 * successful create fills in the server JID, rebuilds the member rows, uploads the creator's
 * encrypted copy of the private key and opens the chat. Errors delete the local group rows.
 */
package net.meltetro.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;
import net.meltetro.model.EncryptionKey;
import net.meltetro.model.Group;
import net.meltetro.model.GroupMember;
import net.meltetro.security.RSA;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;
import net.meltetro.util.NewGroupAdapter;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Most progress lives in fields shared across the web-service callbacks: groupID, groupJID, the
 * key pair, the photo bytes, the participant snapshot and the key-request cursor. The methods
 * therefore depend on being called in the chained order that the callbacks drive.
 */
public class NewGroupSetupActivity extends AppCompatActivity {

    //Activity Variable
    private String tag = this.getClass().getSimpleName();
    /**
     * Application object that supplies the current user's username, display name, picture and
     * public key, plus image size and quality settings and the notification sound.
     */
    private XunApplication application;
    /**
     * Latest picked image. It is overwritten by its resized copy before it is compressed or
     * previewed.
     */
    public Bitmap imageBitmap;
    /**
     * Rounded-corner copy that is shown in addPhoto as a preview. It is never uploaded.
     */
    private Bitmap tempImageBitmap = null;
    /**
     * Full-screen, non-cancelable overlay that stays up from the complete press until the flow
     * finishes or fails.
     */
    private Dialog loadingDialog;
    private TextView loadingText;

    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    /**
     * These strings are the keys that displayDialog switches on. They must be compile-time
     * constants to serve as case labels.
     */
    public static final String NO_CONNECTION = "No Connection";
    public static final String ERROR = "Error ";
    public static final String ERROR_CREATING = "Error Creating Group";
    public static final String E2EE_NO_PARTICIPANT = "Empty Filtered Participant";

    //New Group Setup Page Variable
    public boolean isProcessing = false;
    /**
     * Phone numbers of the chosen participants, replaced in onCreate by the "contactInfo" intent
     * extra. Both the chips and the create request are built from this list.
     */
    ArrayList<String> participantsData = new ArrayList<>();
    /**
     * Only read in onPostExecute, where every entry whose username matches a participant has its
     * selected flag cleared. Nothing in this class adds entries to it.
     */
    public ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Local group id. It is set by generateRandomID only after key generation succeeds, and the
     * error listeners use it to delete the local rows.
     */
    public String groupID = "";
    /**
     * Stays empty until the create response supplies the server JID. Rows written before that
     * response carry the empty value.
     */
    public String groupJID = "";
    /**
     * Compressed JPEG bytes of the cropped photo, or null when none was cropped. These bytes are
     * written to local files and set as the chatroom image.
     */
    public byte[] groupImage = null;
    public String groupname = "";
    /**
     * Base64 of the same bytes as groupImage. An empty string means no group_photo is added to the
     * create request.
     */
    public String imageString = "";
    /**
     * Group key pair produced by RSA.initKey in the background task. The private half is encrypted
     * per participant and also for the current user.
     */
    public String groupPublicKey = "";
    public String groupPrivateKey = "";
    /**
     * Index into tempParticipantData of the participant whose public key is being requested next.
     * It is reset to 0 on every complete press.
     */
    private int getPublicKeyCount = 0;
    /**
     * Snapshot of participantsData that the public-key chain walks, so the number of expected
     * replies is fixed for one attempt.
     */
    private ArrayList<String> tempParticipantData= new ArrayList<>();
    /**
     * Participants whose server reply carried a non-empty public key. Only these receive an
     * encrypted group private key in the create request.
     */
    private ArrayList<Contact> filteredParticipant = new ArrayList<>();

    //Group Setup Variable
    public LinearLayout participantsInfo;
    public TextView participants;
    public TextView userName;
    public ImageView userPic;
    public ImageView addPhoto;
    public ImageView userPhoto;
    public FloatingActionButton completeButton;
    public EmojiEditText groupName;
    public TextView groupNameWordCount;
    public FlexboxLayout flexboxLayout;

    //Toolbar Variable
    public Toolbar newGroupSetupToolbar;

    //Emoji Variable
    public ImageView emojiButton;
    public EmojiPopup emojiPopup;
    /**
     * Emoji button state: null, "Emoji", "Keyboard" or "EmojiKeyboard". The click handler and
     * setEmojiButtonImage move it between these values.
     */
    private String buttonStatus;

    //Database Object
    private DatabaseHelper db = DatabaseHelper.getInstance();

    //Adapter
    public NewGroupAdapter adapter;

    // ExceptionReporter
    public ExceptionReporter reporter;

    /**
     * Used by toChatActivity to broadcast "finishEditGroupActivity" before the chat opens.
     */
    public LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The current activity is registered before super.onCreate, so the application points at
        // this screen during the rest of setup.
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group_setup);

        // Builds the loading overlay once and reuses it. loadingText is kept so
        // displayLoadingDialog can change or hide the message.
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        loadingDialog.setCancelable(false);
        LinearLayout loadingContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_loading, null, false);
        loadingText = loadingContent.findViewById(R.id.loadingText);
        loadingDialog.setContentView(loadingContent);

        //Toolbar
        newGroupSetupToolbar = findViewById(R.id.newGroupSetupToolbar);
        setSupportActionBar(newGroupSetupToolbar);
        getSupportActionBar().setTitle(R.string.new_group_setup_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setSubtitle(R.string.new_group_setup_action_bar_subtitle);

        // Registers crash reporting under the current username, with sending switched on or off by
        // the app setting.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        //Action Bar Back Button
        newGroupSetupToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Intent
        participantsData = getIntent().getStringArrayListExtra("contactInfo");

        //Main Body Component
        participants = findViewById(R.id.paticipants);
        userPhoto = findViewById(R.id.userPhoto);
        addPhoto = findViewById(R.id.addPhoto);
        emojiButton = findViewById(R.id.emojiButton);
        groupName = findViewById(R.id.groupName);
        groupNameWordCount = findViewById(R.id.groupNameWordCount);
        participantsInfo = findViewById(R.id.paticipantsInfo);
        completeButton = findViewById(R.id.completeButton);
        flexboxLayout  = findViewById(R.id.flexboxLayout);

        //Emoji Picker
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(android.R.id.content)).build(groupName);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Toggles between showing the emoji keyboard or the system keyboard every time the smiley button is pressed.
                Log.i(tag, "button status = "+getButtonStatus());
                // Transitions: null goes to "Emoji" (shows the popup, arrow icon); "Emoji" goes
                // back to null (dismisses the popup and closes the keyboard); "Keyboard" and
                // "EmojiKeyboard" swap with each other, toggling the popup. "Keyboard" is only
                // reached from "EmojiKeyboard".
                if(getButtonStatus() == null){
                    setButtonStatus("Emoji");
                    //set emoji button background as arrow_down
                    emojiButton.setBackgroundResource(R.drawable.arrow_down);
                    emojiPopup.toggle();
                }
                else if(getButtonStatus() == "Emoji") {
                    setButtonStatus(null);
                    //set emoji button background as emoji_button
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.dismiss();
                    closeKeyboard();
                }
                else if(getButtonStatus() == "Keyboard") {
                    setButtonStatus("EmojiKeyboard");
                    //set emoji button background as keyboard_button
                    emojiButton.setBackgroundResource(R.drawable.keypad);
                    emojiPopup.toggle();
                }
                else if(getButtonStatus() == "EmojiKeyboard") {
                    setButtonStatus("Keyboard");
                    //set emoji button background as emoji_button
                    emojiButton.setBackgroundResource(R.drawable.emoji);
                    emojiPopup.toggle();
                }
            }
        });

        groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Check group name word length
                if(groupName.getText().toString().equals(" ")){
                    groupName.setText("");
                }
                if(groupName.getText().toString().length()>0){
                    // Shows the characters remaining. For example, with a limit of 25 the name
                    // "Team" shows 21.
                    int countWord = XunApplication.maxDisplayNameLength;
                    countWord = countWord - groupName.getText().toString().length();
                    groupNameWordCount.setText(String.valueOf(countWord));
                } else {
                    // An empty field shows the full allowance of 25.
                    groupNameWordCount.setText("25");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after onTextChanged for the same edit. For non-empty text, this count
                // against 25 is the one that stays on screen.
                if(groupName.getText().toString().length()>0){
                    int countWord = 25;
                    countWord = countWord - groupName.getText().toString().length();
                    groupNameWordCount.setText(String.valueOf(countWord));
                }
            }
        });

        //Add Photo Button
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when storage read, camera and storage write are all
                // granted. Otherwise the explanatory permission dialog is shown.
                if (ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openImageGallery();
                }
                else {
                    permissionDenied();
                }
            }
        });

        // Builds the participant chips once, from the intent list.
        loadParticipantsInfo(participantsData);

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores presses while a create request is in flight. The flag is set only when
                // the create call is sent and cleared by the error listeners.
                if (isProcessing)
                    return;
                // Checked first, so an offline press shows the network dialog without touching the
                // loading overlay.
                if (networkConnection.checkConnection() == false) {
                    displayDialog(NO_CONNECTION);
                    return;
                }
                else{
                    // The overlay appears before validation, so the empty-name path has to dismiss
                    // it again.
                    displayLoadingDialog(getString(R.string.new_group_setup_dialog_loading_creating_group));
                    if(groupName.getText().toString().isEmpty()){
                        Toast.makeText(getApplication(),  R.string.new_group_setup_toast_group_name_cannot_empty, Toast.LENGTH_SHORT).show();
                        dismissLoadingDialog();
                        return;
                    }
                    else{
                        // Clears the per-attempt state so a retry starts a fresh chain. Only the
                        // first key request is started here; each public-key reply in
                        // callWebservice starts the next one.
                        tempParticipantData.clear();
                        filteredParticipant.clear();
                        getPublicKeyCount = 0;
                        tempParticipantData.addAll(participantsData);
                        if(tempParticipantData.size() > 0){
                            requestChatroomPublicKeyFromServer(tempParticipantData.get(getPublicKeyCount));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen again when it returns to the foreground, since another activity
        // may have replaced the application's current activity.
        application.setCurrentActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 7 is the request code passed by the continue button in permissionDenied. The
        // current permission state is checked again rather than reading grantResults.
        switch (requestCode) {
            case 7: {
                if (ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                        , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                    //permission from popup was granted
                    openImageGallery();
                }
                else {
                    //permission from popup was denied
                    permissionDenied();
                }
            }
        }
    }

    /**
     * Opens the cropper with a fixed aspect ratio and no rotation or flipping. Its result comes
     * back to onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void openImageGallery(){
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setFixAspectRatio(true)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");

        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode + "data = " + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Any failure while reading or decoding is only printed, leaving the previous photo and
        // bytes unchanged.
        try {
            // Request code 3 takes a bitmap from the "data" extra when extras exist, and otherwise
            // loads the bitmap from the returned content URI.
            if (requestCode == 3) {  //"Camera" or upload image from gallery
                if (resultCode != RESULT_OK) {
                    return;
                }
                Bundle extras = data.getExtras();
                Log.i(tag, "data = " + data);
                Log.i(tag, "data.getData() = " + data.getData());
                Log.i(tag, "extras = " + extras);
                if (extras != null) { //"Camera" image
                    imageBitmap = (Bitmap) extras.getParcelable("data");
                    // Scales so the longer side equals the app's maximum image size. See
                    // getResizedBitmap.
                    imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + imageBitmap.getByteCount());
                    }
                } else {  //Upload image from gallery
                    imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    Matrix m = new Matrix();
                    m.setRectToRect(new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), new RectF(0, 0, 200, 200), Matrix.ScaleToFit.CENTER);
                    imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + imageBitmap.getByteCount());
                    }
                }

                // This branch only updates the preview. It does not set groupImage or imageString,
                // so only the crop branch changes what is uploaded.
                tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);
                addPhoto.setImageBitmap(tempImageBitmap);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {   //cropped image from gallery
                // The cropped image is read from the file or content URI that the cropper
                // returned.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                InputStream cropStream = getInputStreamFromUri(result.getUri());
                // The stream is closed in finally, even when decoding throws.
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

                // Resizing happens before compression, so the quality loop works on a bitmap whose
                // longer side is capped.
                imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize());

                // Starting from the app's quality q, the loop tries q, q-5, q-10 and so on. It
                // stops once the JPEG is under 5120 bytes, or after a pass below quality 10. For
                // example, with q = 80 and an image that never shrinks enough, it tries 80, 75,
                // down to 5, which is 16 passes.
                int imageQuality = application.getImageQuality(), k = 0;
                int imageQualityTemp;
                byte[] profilePicArray;
                Bitmap profilePic;

                // Lower the JPEG quality in steps of 5 until the image is small enough
                do {
                    imageQualityTemp = imageQuality - k;
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    if (k == 0) {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, imageQualityTemp, bOut);
                    } else {
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, imageQualityTemp, bOut);
                    }
                    profilePicArray = bOut.toByteArray();
                    // The compressed bytes are decoded back to a bitmap, so the preview shows the
                    // quality that will actually be sent.
                    profilePic = BitmapFactory.decodeStream(new ByteArrayInputStream(profilePicArray));
                    k = k + 5;
                    Log.i("ContentValues", "looping");
                } while (profilePicArray.length >= 5 * 1024 && imageQualityTemp >= 10);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.i(tag, "image size = " + profilePic.getAllocationByteCount());
                } else {
                    Log.i(tag, "image size = " + profilePic.getByteCount());
                }
                tempImageBitmap = General.getRoundedCornerBitmap(profilePic);
                addPhoto.setImageBitmap(tempImageBitmap);
                // groupImage and imageString end up holding the same final bytes. One is used for
                // local storage and the chatroom, the other for the create request.
                if (profilePicArray != null) {
                    groupImage = profilePicArray;
                }

                imageString = Base64.encodeToString(profilePicArray,Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the aspect ratio while making the longer side MAX_WIDTH, and smaller images are scaled
     * up. For example, 1200x800 with MAX_WIDTH 400 gives a ratio of 1.5 and a result of 400x266. A
     * square image takes the else branch and becomes 400x400.
     */
    public Bitmap getResizedBitmap(Bitmap originalBitmap, final int MAX_WIDTH) {
        int destWidth, destHeight;
        float whRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
        if (whRatio > 1) {
            destWidth = MAX_WIDTH;
            //Height is smaller
            destHeight = (int) (destWidth / whRatio);
        } else {
            destHeight = MAX_WIDTH;
            //Width is smaller
            destWidth = (int) (destHeight * whRatio);
        }
        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, destWidth, destHeight, true);
        return originalBitmap;
    }

    /**
     * Opens the URI's path as a plain file first, then falls back to the content resolver. It
     * returns null if both fail.
     */
    private InputStream getInputStreamFromUri(Uri myUri) {
        InputStream it;
        try {
            File f = new File(myUri.getPath());
            it = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            Log.w("ContentValues", "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");
            try {
                it = getApplicationContext().getContentResolver().openInputStream(myUri);
            } catch (FileNotFoundException e2) {
                Log.e("ContentValues", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                return null;
            }
        }

        return it;
    }

    /**
     * Back always finishes with RESULT_OK and an empty intent, whether or not a group was created.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the emoji button to its idle state: null status, smiley icon, popup dismissed.
     */
    public void setEmojiButtonImage(){
        //set BUTTON_STATUS variable as null to store button status as emoji status only
        setButtonStatus(null);
        //set emoji button background as emoji_button
        Log.i(tag, "change emoji 7");
        emojiButton.setBackgroundResource(R.drawable.emoji);
        emojiPopup.dismiss();
    }

    public String getButtonStatus(){
        return buttonStatus;
    }

    /**
     * Every state change is logged with its old and new values, to trace the emoji toggle.
     */
    public void setButtonStatus(String status){
        Log.i(tag, "old button status = " + buttonStatus);
        Log.i(tag, "new button status = " + status);
        buttonStatus = status;
    }

    public void closeKeyboard(){
        Log.i(tag,"closeKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(groupName.getWindowToken(), 0); //hide keyboard
    }

    /**
     * Forces the soft keyboard to toggle for the name field's window and moves focus to the field.
     */
    public void openKeyboard(){
        Log.i(tag,"openKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(groupName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        groupName.requestFocus();
    }

    /**
     * For each phone number, looks up the contact's name and image path in contactlist. The header
     * count uses the full list size, so a number with no contact row still counts but gets no
     * chip.
     */
    public void loadParticipantsInfo(ArrayList<String> participants){
        int paticipantsAmount = participants.size();
        this.participants.setText(this.getString(R.string.new_group_setup_label_participants, paticipantsAmount));
        LayoutInflater participantsInfoInflater = getLayoutInflater();
        for(int i = 0; i < participants.size(); i++){
            // sqlEscapeString quotes and escapes the phone number before it is concatenated into
            // the query.
            ArrayList<ArrayList<Object>> resultArray = db.freeStyleSelect("SELECT name, image FROM contactlist WHERE " +
                    "phone_number" + " =" + DatabaseUtils.sqlEscapeString(participants.get(i)));
            List<View> participantsInfoList = new ArrayList<>();
            for(int j = 0; j < resultArray.size(); j++){
                View participantsInfoView = participantsInfoInflater.inflate(R.layout.new_group_setup_user_info, flexboxLayout, false);
                participantsInfo = participantsInfoView.findViewById(R.id.paticipantsInfo);
                if(!resultArray.isEmpty()){
                    //This set the name
                    if(resultArray.get(j).get(0) != null){
                        userName = participantsInfoView.findViewById(R.id.userName);
                        // Names longer than 10 characters that contain a space are shortened to
                        // their first word. For example, "Alexander Smith" (15 characters) shows
                        // as "Alexander". Shorter names, and long names without a space, are shown
                        // whole.
                        if(resultArray.get(j).get(0).toString().length() > 10){
                            if(resultArray.get(j).get(0).toString().contains(" ")){
                                String convertToArray[] = resultArray.get(j).get(0).toString().split(" ");
                                String wordsToUse = convertToArray[0];
                                userName.setText(wordsToUse);
                            }
                            else{
                                userName.setText(resultArray.get(j).get(0).toString());
                            }
                        }
                        else{
                            userName.setText(resultArray.get(j).get(0).toString());
                        }
                    }
                    //set the photo
                    userPic = participantsInfoView.findViewById(R.id.userPic);
                    // When the contact has no image path, null bytes are passed, leaving
                    // displayPersonalPicture to choose the picture.
                    General.displayPersonalPicture(application.getApplicationContext(), application.getScreenDensity(), null,
                            userPic, resultArray.get(j).get(1) != null ? General.readImageFile(resultArray.get(j).get(1).toString()) : null, null, null, null);
                    participantsInfoList.add(participantsInfoView);
                }
                //adding participants info list to flexbox
                for(int k = 0; k < participantsInfoList.size(); k++){
                    flexboxLayout.addView(participantsInfoList.get(k));
                }
            }
        }
    }

    /**
     * Shows the overlay only if the activity is not finishing and the overlay is not already
     * visible. A second call while it is showing leaves the old text. A null msg hides the text
     * line.
     */
    public void displayLoadingDialog(String msg) {
        try {
            if (!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
                Log.i(tag, "Display Loading...");
                if (msg != null) {
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(msg);
                }
                else {
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only while the overlay is showing and the activity is not finishing. Any exception
     * is printed rather than thrown.
     */
    public void dismissLoadingDialog() {
        try {
            if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                Log.i(tag, "Dismiss Loading...");
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single entry point for this screen's three server calls. The completion listener branches on
     * a substring of callurl: a public-key reply drives the key chain, the create reply finishes
     * local setup, and the private-key update reply opens the chat.
     */
    public void callWebservice(final String callurl, CurlWebService.RequestMethod requestMethod, String param, Bundle bundle){

        Log.i(tag, "callWebservice() at New Group Setup Activity");

        CurlWebService cws = new CurlWebService(getApplicationContext());
        cws.setUrl(callurl);
        cws.setRequestMethod(requestMethod);
        cws.setJSONInput(param);

        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.i(tag, callurl + " at NewGroupSetupActivity (Status) => " + response.getStatus());
                Log.i(tag, callurl + " at NewGroupSetupActivity (Code) => " + response.getCode());
                Log.i(tag, callurl + " at NewGroupSetupActivity (Message) => " + response.getMessage());
                Log.i(tag, callurl + " at NewGroupSetupActivity (Data) => " + response.getData());

                Map<String,Object> dataTemp = response.getData();
                String publicKey = "";
                String mobile = "";

                // Local setup runs only when the message is exactly "Group created." and the
                // response carries data.
                if(callurl.contains("/xun/group_chat/create/private/v1")){
                    System.out.println("PROBLEM HERE");
                    if(response.getMessage().equals("Group created.")){
                        System.out.println("PROBLEM GROUP NOT CREATED");
                        if(dataTemp != null){
                            Log.i(tag,"group_jidgett=>" + dataTemp.get("group_jid"));
                            Log.i(tag,"affiliationgett=>" + dataTemp.get("affiliation"));
                            Log.i(tag,"participantsgett=>" + dataTemp.get("participants"));

                            // The server JID replaces the empty groupJID. Every row written from
                            // here on uses it.
                            groupJID = String.valueOf(dataTemp.get("group_jid"));
                            System.out.println("PROBLEM"+groupJID);
                            ArrayList<JSONObject> participantsPhoneNumberWithPrivateKey = (ArrayList) dataTemp.get("participants");

                            long timeNow = System.currentTimeMillis();
                            // Fills in the groupinfo row inserted before the request, giving it
                            // the server JID and the creation time. timeNow is also the timestamp
                            // of the announcement chat.
                            String updateQuery = "UPDATE groupinfo SET groupJid = " + DatabaseUtils.sqlEscapeString(groupJID) + ", createdTimeStamp ='"+timeNow+"' WHERE groupId =" + DatabaseUtils.sqlEscapeString(groupID);
                            DatabaseHelper.freeStyleSelect(updateQuery);

                            ArrayList<String> participantsPhoneNumber = new ArrayList<>();
                            // Member rows inserted before the request carry an empty groupJid, so
                            // they are deleted and rebuilt from the server's participant list.
                            DatabaseHelper.freeStyleQuery("DELETE FROM groupmember WHERE groupId = '" + groupID + "'");

                            // Only entries with a "mobile" field are kept. An entry that throws is
                            // printed and skipped without stopping the loop.
                            for(int i = 0; i < participantsPhoneNumberWithPrivateKey.size(); i++) {
                                try {
                                    JSONObject obj = participantsPhoneNumberWithPrivateKey.get(i);
                                    String tempMobile = "";

                                    if (obj.has("mobile")) {
                                        tempMobile = obj.getString("mobile");
                                        participantsPhoneNumber.add(tempMobile);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Order: member rows first, then the announcement chat, the chatroom
                            // row and the group key. The chatroom's last message repeats the
                            // announcement text.
                            insertGroupMember(participantsPhoneNumber);
                            addToChat(timeNow);
                            Chatroom groupData = new Chatroom();
                            groupData.setID(groupJID);
                            groupData.setName(groupname);
                            if(groupImage != null){
                                groupData.setImage(groupImage);
                                // The image file is keyed by the server JID here, while
                                // insertGroupToDatabase wrote one keyed by groupID.
                                groupData.setImagePath(General.writeImageFile(getApplicationContext(), groupJID, groupImage).toString());
                            }
                            else{
                                groupData.setImage(null);
                            }
                            groupData.setBelongID(application.getUsername());
                            groupData.setType("group");
                            groupData.setLastMessage(" created group " + "\"" + groupname + "\"");
                            groupData.setLastMessageSenderID(application.getUsername()+"@" + BuildConfig.host);
                            long currentSystemTime = System.currentTimeMillis();
                            groupData.setLastMessageTimestamp(currentSystemTime);
                            groupData.setRingtone(application.getDefaultNotificationSound());
                            groupData.setLastMessageContentType("announcement");
                            DatabaseHelper.addChatroom(groupData);

                            // Stores the group key pair locally under the group JID with type
                            // "group", marked active.
                            EncryptionKey encryptionKey = new EncryptionKey();
                            encryptionKey.setJid(groupJID);
                            encryptionKey.setJidType("group");
                            encryptionKey.setPublicKey(groupPublicKey);
                            encryptionKey.setPrivateKey(groupPrivateKey);
                            encryptionKey.setTimestamp(currentSystemTime);
                            encryptionKey.setActive(true);
                            db.addEncryptionKey(encryptionKey);

                            String privateKeyEnc = "";
                            try{
                                // Encrypts the group private key with the current user's own
                                // public key before upload. If encryption throws, an empty string
                                // is sent instead.
                                privateKeyEnc = RSA.encryptByPublicKey(groupPrivateKey, application.getPublicKey());
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            JsonObject parameters = new JsonObject();
                            parameters.addProperty("mobile", application.getUsername());
                            parameters.addProperty("encrypted_private_key", privateKeyEnc);
                            parameters.addProperty("chat_room_jid", groupJID);
                            Gson gson = new Gson();

                            //Encrypted Private Key/user/update
                            callWebservice("/xun/encryption/encrypted_private_key/user/update", CurlWebService.RequestMethod.POST, gson.toJson(parameters), null);
                        }
                    }
                }
                // Line breaks are removed from the key, and the host suffix is stripped from the
                // returned JID to get the phone number.
                if(callurl.contains("/xun/encryption/public_key/get")){
                    publicKey = dataTemp.get("public_key").toString().replace("\n", "").replace("\r", "");
                    mobile = dataTemp.get("jid").toString();
                    mobile = mobile.replace("@" + BuildConfig.host, "");

                    // Only replies with both a key and a number add a participant and update the
                    // local key cache. An empty reply still advances the counter, so that
                    // participant is skipped instead of stalling the chain.
                    if (!publicKey.equals("") && !mobile.equals("")) {
                        Contact contact = new Contact();
                        contact.setUsername(mobile);
                        contact.setPublicKey(publicKey);
                        filteredParticipant.add(contact);
                        // Updates the cached key when a row for this JID exists, and otherwise
                        // inserts a new active key of type "private".
                        int count = db.dbCountRecords("encryptionkey", "jid = " + DatabaseUtils.sqlEscapeString(mobile + "@" + BuildConfig.host));
                        if (count > 0) {
                            ContentValues values = new ContentValues();
                            values.put("public_key", publicKey);
                            db.updateExistingRowWithOneCondition("encryptionkey", values, "jid", mobile + "@" + BuildConfig.host);
                        }
                        else {
                            long timestamp = System.currentTimeMillis();
                            EncryptionKey encryptionKey = new EncryptionKey();
                            encryptionKey.setJid(mobile+"@" + BuildConfig.host);
                            encryptionKey.setJidType("private");
                            encryptionKey.setPublicKey(publicKey);
                            encryptionKey.setTimestamp(timestamp);
                            encryptionKey.setActive(true);
                            db.addEncryptionKey(encryptionKey);
                        }
                    }
                    // With 3 participants: replies 1 and 2 request indices 1 and 2; reply 3 brings
                    // the count to 3, which equals the size, so key generation starts.
                    getPublicKeyCount++;
                    if (getPublicKeyCount == tempParticipantData.size()) {
                        generateGroupPublicAndPrivateKey();
                    } else {
                        requestChatroomPublicKeyFromServer(tempParticipantData.get(getPublicKeyCount));
                    }
                }
                // Final step of the flow: the overlay is removed and the chat opens.
                if(callurl.contains("/xun/encryption/encrypted_private_key/user/update")){
                     dismissLoadingDialog();
                     toChatActivity();
                }
            }
        });

        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // A connection error at any step clears the in-flight flag and deletes the local
                // group and member rows keyed by groupID.
                isProcessing = false;
                displayDialog(NO_CONNECTION);
                DatabaseHelper.freeStyleQuery("DELETE FROM groupinfo WHERE groupId = '" + groupID + "'");
                DatabaseHelper.freeStyleQuery("DELETE FROM groupmember WHERE groupId = '" + groupID + "'");
                dismissLoadingDialog();
            }
        });

        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // A failed private-key update still opens the chat, since the group already exists
                // on the server. A "FAILED" status with "no_participants" shows the
                // user-does-not-exist dialog and deletes the local rows. Any other "FAILED"
                // message only dismisses the overlay. A non-"FAILED" error shows the unavailable
                // dialog and deletes the local rows.
                response.getData();
                isProcessing = false;
                if(callurl.contains("/xun/encryption/encrypted_private_key/user/update")){
                    toChatActivity();
                }
                else if(response.getStatus().equals("FAILED")){
                    if (response.getMessage().equals("no_participants")) {
                        displayDialog(ERROR);
                        DatabaseHelper.freeStyleQuery("DELETE FROM groupinfo WHERE groupId = '" + groupID + "'");
                        DatabaseHelper.freeStyleQuery("DELETE FROM groupmember WHERE groupId = '" + groupID + "'");
                    }
                }
                else {
                    displayDialog(ERROR_CREATING);
                    DatabaseHelper.freeStyleQuery("DELETE FROM groupinfo WHERE groupId = '" + groupID + "'");
                    DatabaseHelper.freeStyleQuery("DELETE FROM groupmember WHERE groupId = '" + groupID + "'");
                }
                dismissLoadingDialog();
            }
        });

        // Uses the shared thread pool, so this request does not wait behind other tasks queued
        // with plain execute.
        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds "GP", then the current time as yyyyMMddHHmmss (14 digits), then a random number from
     * 100000 to 999999 (6 digits), giving a 22-character id.
     */
    public String generateRandomID(){
        Random random = new Random();
        int n = 100000 + random.nextInt(900000);
        long timestamp = System.currentTimeMillis();
        DateTimeFormatting.getTime(timestamp);
        String randomID = "GP"+DateTimeFormatting.getDateTime("yyyyMMddHHmmss", timestamp)+n;
        return randomID;
    }

    //Insert group into database
    public void insertGroupToDatabase(){
        Group group = new Group();
        // The trimmed name is captured into groupname here. It is reused later for the chatroom
        // name, the announcement text and the vCard nickname.
        groupname = groupName.getText().toString().trim();
        group.setGroupId(groupID);
        group.setGroupActive(true);
        group.setGroupJid(groupJID);
        group.setGroupType("private");
        group.setGroupLink("");
        group.setGroupName(groupname);
        group.setGroupImagePath(String.valueOf(General.writeImageFile(getApplicationContext(), groupID, groupImage)));
        group.setGroupCreatorJid(application.getUsername());
        // The creation time is written as 0 and replaced by the create-response update. A group
        // whose creation failed is deleted by the error listeners.
        group.setCreatedTimeStamp(0);
        db.addGroup(group);
    }

    //Insert group members into database
    public void insertGroupMember(ArrayList<String> tempParticipants){
        // Only numbers found in contactlist get a member row. The name falls back to the number,
        // and the picture is copied into a file keyed by that number.
        GroupMember groupMember = new GroupMember();
        for(int i = 0; i < tempParticipants.size(); i++){
            groupMember = new GroupMember();
            ArrayList<ArrayList<Object>> resultArray = db.freeStyleSelect("SELECT name, image FROM contactlist WHERE " +
                    "phone_number" + " =" + DatabaseUtils.sqlEscapeString(tempParticipants.get(i)));
            if(!resultArray.isEmpty()){
                if(resultArray.get(0).get(0) != null){
                    groupMember.setMemberName(resultArray.get(0).get(0).toString());
                }
                else{
                    groupMember.setMemberName(tempParticipants.get(i));
                }
                if(resultArray.get(0).get(1) != null){
                    byte[] tempImageBitmap = General.readImageFile(resultArray.get(0).get(1).toString());
                    groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(getApplicationContext(), tempParticipants.get(i),
                            tempImageBitmap)));
                }
                groupMember.setMemberJid(tempParticipants.get(i)+"@" + BuildConfig.host);
                groupMember.setGroupId(groupID);
                groupMember.setGroupJid(groupJID);

                if(tempParticipants.get(i) == application.getUsername()){
                    //is admin
                }else{
                    // Rows written inside the loop get the type "Member".
                    groupMember.setMemberType("Member");
                }

                groupMember.setMemberJoinTime(0);
                groupMember.setInviterJid("");
                groupMember.setAppointerJid("");
                groupMember.setAppointedTimeStamp(0);
                groupMember.setMemberActive(true);
                groupMember.setRemoverJid("");
                groupMember.setRemovedTimeStamp(0);
                db.addGroupMember(groupMember);
            }
        }
        // After the loop, the current user's row is written as "Admin" by overwriting every field
        // of the last member object, using the app's display name and picture.
        groupMember.setMemberName(application.getDisplayName());
        groupMember.setMemberImagePath(String.valueOf(General.writeImageFile(getApplicationContext(), application.getUsername(),
                application.getDisplayPicture())));
        groupMember.setMemberJid(application.getUsername()+"@" + BuildConfig.host);
        groupMember.setGroupId(groupID);
        groupMember.setGroupJid(groupJID);
        groupMember.setMemberType("Admin");
        groupMember.setMemberJoinTime(0);
        groupMember.setInviterJid("");
        groupMember.setAppointerJid("");
        groupMember.setAppointedTimeStamp(0);
        groupMember.setMemberActive(true);
        groupMember.setRemoverJid("");
        groupMember.setRemovedTimeStamp(0);
        db.addGroupMember(groupMember);
    }

    //for vcard api
    public void saveGroupInfoToVcard(){
        // In the background, builds a vCard for the group JID with the group name as nickname and
        // the photo as avatar, then sends it with saveVCard. Exceptions are printed, and the task
        // returns true either way.
        AsyncTask<Void, Void, Boolean> createGroupTask = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean delivery = true;
                //vCard of chat room
                try {
                    VCardManager.getInstanceFor(MyXMPP.connection);
                    EntityBareJid chatRoomJid = JidCreate.entityBareFrom(groupJID);
                    VCard vCardChatRoom = new VCard();
                    vCardChatRoom.setJabberId(chatRoomJid.toString());
                    vCardChatRoom.setNickName(groupname);
                    if(groupImage != null){
                        vCardChatRoom.setAvatar(groupImage);
                    }
                    saveVCard(vCardChatRoom, chatRoomJid);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return delivery;
            }
        };
        createGroupTask.execute();
    }
    /**
     * Sends the vCard as an IQ set addressed to the group, with a fresh stanza id, and blocks
     * until the server answers. An error reply or a timeout is thrown to the caller.
     */
    public void saveVCard (VCard vCard, Jid groupJid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        vCard.setTo(groupJid);
        vCard.setType(IQ.Type.set);
        vCard.setStanzaId(StanzaIdUtil.newStanzaId());
        MyXMPP.connection.createStanzaCollectorAndSend(vCard).nextResultOrThrow();
    }

    /**
     * Broadcasts "finishEditGroupActivity" locally before opening the group chat with CLEAR_TOP,
     * then finishes this screen so back does not return to setup.
     */
    public void toChatActivity(){
        Intent intent = new Intent(NewGroupSetupActivity.this, Chat2Activity.class);
        intent.putExtra("chatroomId", groupJID);
        intent.putExtra("chatroomType", "group");
        intent.putExtra("parent","NewGroupSetup");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intent1 = new Intent();
        intent1.setAction("finishEditGroupActivity");
        localBroadcastManager.sendBroadcast(intent1);
        startActivity(intent);
        finish();
    }

    // Needs modification
    private Bitmap reduceByteCount(Bitmap source, Bitmap.Config config, int byteCount) {
        Bitmap dest = Bitmap.createBitmap(byteCount, byteCount, config);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(source, 0, 0, paint);
        return dest;
    }

    /* Display Dialog */
    public void displayDialog(String errCode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        switch (errCode) {
            case NO_CONNECTION:
                alert.setTitle(R.string.all_dialog_title_network_problem);
                alert.setMessage(R.string.all_dialog_message_network_connection_error);
                alert.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case ERROR:
                alert.setTitle(R.string.all_dialog_title_error);
                alert.setMessage(R.string.new_group_setup_dialog_msg_user_does_not_exist);
                alert.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case ERROR_CREATING:
                alert.setTitle(R.string.all_dialog_title_network_problem);
                alert.setMessage(R.string.all_dialog_msg_apps_unavailable);
                alert.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            case E2EE_NO_PARTICIPANT:
                alert.setTitle(R.string.new_group_setup_dialog_title_no_encrypt_participant);
                alert.setMessage(R.string.new_group_setup_dialog_msg_no_participant);
                alert.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
            default:
                alert.setMessage(R.string.all_dialog_invalid_request);
                alert.setCancelable(true);
                alert.setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismissLoadingDialog();
                    }
                });
                break;
        }
        alert.create().show();
    }

    /**
     * Stores the "created group" announcement as the first message, already sent and read, sent by
     * the current user and using the same timestamp as the groupinfo row.
     */
    public void addToChat(long timestamp) {
        Log.i(tag, "addJoinedAnnouncement");
        Chat chat = new Chat();
        chat.setChatroomID(groupJID);
        chat.setChatroomType("group");
        chat.setContent(" created group "+ "\"" + groupname + "\"");
        chat.setTimestamp(timestamp);
        chat.setChatroomBelongID(application.getUsername());
        chat.setSenderID(application.getUsername() + "@" + BuildConfig.host);
        chat.setSent(true);
        chat.setUnread(false);
        chat.setShown(true);
        chat.setAppLaunched(true);
        chat.setContentType("announcement");
        DatabaseHelper.addChat(chat);
    }

    /**
     * RSA key generation runs in doInBackground. The request is built in onPostExecute from the
     * fields the background step filled. If generation throws, the key fields keep their earlier
     * values.
     */
    public void generateGroupPublicAndPrivateKey(){
        AsyncTask<Void, Void, Void> getKeySetTask = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Map<String, Object> keyMap = RSA.initKey();
                    groupPublicKey = RSA.getPublicKey(keyMap);
                    groupPrivateKey = RSA.getPrivateKey(keyMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            //Called after doInBackground() finishes
            @Override
            protected void onPostExecute(Void result){

                Log.i(tag, "Group Public Key = " + groupPublicKey);
                Log.i(tag, "Group Private Key generated");
                JsonObject parameters = new JsonObject();
                JsonArray participantList = new JsonArray();
                for(int k = 0; k < participantsData.size(); k++){
                    participantList.add(participantsData.get(k));
                    // Clears the selected flag on any contact in contactList whose username
                    // matches this participant.
                    for(int m = 0; m < contactList.size();m++){
                        if(contactList.get(m).getUsername().equals(participantsData.get(k))){
                            contactList.get(m).setSelected(false);
                        }
                    }
                }
                JsonArray filteredParticipants = new JsonArray();
                // Each participant with a fetched key gets the group private key encrypted under
                // that key. A participant whose encryption throws is left out of the request.
                for(int f = 0; f < filteredParticipant.size(); f++){
                    JsonObject filteredParticipantData = new JsonObject();
                    filteredParticipantData.addProperty("mobile", filteredParticipant.get(f).getUsername());
                    try{
                        String privateKeyEnc = "";
                        privateKeyEnc = RSA.encryptByPublicKey(groupPrivateKey, filteredParticipant.get(f).getPublicKey());
                        filteredParticipantData.addProperty("encrypted_private_key", privateKeyEnc);
                        filteredParticipants.add(filteredParticipantData);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // Creation needs at least one participant with an encrypted key. Otherwise the
                // end-to-end encryption dialog is shown.
                if(filteredParticipants.size()>0){
                    parameters.add("participants",filteredParticipants);
                    parameters.addProperty("mobile",application.getUsername());
                    parameters.addProperty("group_name", String.valueOf(groupName.getText()));
                    JsonObject value = new JsonObject();
                    // The photo goes out as a JPEG binval object only when a cropped image was
                    // encoded.
                    if(!imageString.equals("")){
                        value.addProperty("binval", imageString);
                        value.addProperty("type", "jpeg");
                        parameters.add("group_photo",value);
                    }
                    parameters.addProperty("public_key",groupPublicKey);
                    Gson gson = new Gson();
                    // The group id is generated and the local rows are written before the request,
                    // so that the error listeners can delete them by groupID.
                    groupID = generateRandomID();
                    insertGroupToDatabase();
                    insertGroupMember(participantsData);
                    String callURL = "/xun/group_chat/create/private/v1";
                    // Blocks further complete presses until an error listener clears the flag.
                    isProcessing = true;
                    callWebservice(callURL, CurlWebService.RequestMethod.POST, gson.toJson(parameters), null);
                }
                else{
                    displayDialog("Empty Filtered Participant");
                }
            }
        };

        getKeySetTask.execute();
    }

    private String getPublicKeyForParticipant(String contact){
        String publickeyJid = contact + "@" + BuildConfig.host;
        String publicKey = null;
        ArrayList<ArrayList<Object>> resultArray = db.freeStyleSelect("SELECT public_key FROM encryptionkey WHERE jid = " + DatabaseUtils.sqlEscapeString(publickeyJid));
        if (!resultArray.isEmpty()) {
            if ((resultArray.get(0).get(0)) != null) {
                if (!(resultArray.get(0).get(0).toString()).equals("")) {
                    publicKey = resultArray.get(0).get(0).toString();
                }
            }
        }
        return publicKey;
    }

    /**
     * Sends a GET for the contact's public key. Both the current user's number and the part of the
     * contact before '@' are URL-encoded, and the host is appended to the contact. For example,
     * contact "12345" is requested as jid "12345@" plus the host.
     */
    private void requestChatroomPublicKeyFromServer(final String contact) {
        String mobile = "";
        try {
            mobile = URLEncoder.encode(application.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String jid = "";
        try {
            jid = URLEncoder.encode(contact.split("@")[0], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        jid = jid + "@" + BuildConfig.host;

        String callURL = "/xun/encryption/public_key/get?mobile=" + mobile + "&jid=" + jid;
        callWebservice(callURL, CurlWebService.RequestMethod.GET, "", null);
    }

    /**
     * Explains the missing permissions before asking for them. All three denied shows the
     * camera-and-media icon and message; both storage permissions denied shows the media one;
     * camera denied shows the camera one. Other combinations keep the layout's defaults.
     */
    public void permissionDenied(){
        //Allow Access to your media
        final Dialog permissionChatroomListPlusButtonDialog = new Dialog(this);
        permissionChatroomListPlusButtonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionChatroomListPlusButtonDialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
        permissionChatroomListPlusButtonDialog.show();
        ImageView dialogIcon = permissionChatroomListPlusButtonDialog.findViewById(R.id.dialogIcon);
        ImageView dialogCameraIcon = permissionChatroomListPlusButtonDialog.findViewById(R.id.dialogCameraIcon);
        ImageView dialogFolderIcon = permissionChatroomListPlusButtonDialog.findViewById(R.id.dialogFolderIcon);
        ImageView dialogFolderCameraIcon = permissionChatroomListPlusButtonDialog.findViewById(R.id.dialogFolderCameraIcon);
        TextView dialogMessage = permissionChatroomListPlusButtonDialog.findViewById(R.id.dialogMessage);
        if(ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            dialogIcon.setVisibility(View.GONE);
            dialogCameraIcon.setVisibility(View.GONE);
            dialogFolderIcon.setVisibility(View.GONE);
            dialogFolderCameraIcon.setVisibility(View.VISIBLE);
            //Allow Access to your camera and media
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_capture_photos);
        }
        else if (ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            dialogIcon.setVisibility(View.GONE);
            dialogCameraIcon.setVisibility(View.GONE);
            dialogFolderIcon.setVisibility(View.VISIBLE);
            dialogFolderCameraIcon.setVisibility(View.GONE);
            //Allow Access to your media
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_device_photo);
        }
        else if (ContextCompat.checkSelfPermission(NewGroupSetupActivity.this
                , android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            dialogIcon.setVisibility(View.GONE);
            dialogCameraIcon.setVisibility(View.VISIBLE);
            dialogFolderIcon.setVisibility(View.GONE);
            dialogFolderCameraIcon.setVisibility(View.GONE);
            //Allow Access to your camera
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_to_camera);
        }

        TextView notNowBtn = permissionChatroomListPlusButtonDialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionChatroomListPlusButtonDialog.dismiss();
            }
        });

        TextView continueBtn = permissionChatroomListPlusButtonDialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for all three permissions under request code 7, which
                // onRequestPermissionsResult handles, then closes the explanation dialog.
                ActivityCompat.requestPermissions(NewGroupSetupActivity.this
                        , new String[]{android.Manifest.permission.CAMERA
                                , android.Manifest.permission.READ_EXTERNAL_STORAGE
                                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , 7);
                permissionChatroomListPlusButtonDialog.dismiss();
            }
        });
    }
}
