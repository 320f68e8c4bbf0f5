/*
 * Runs the profile setup screen, where the user types a display name and can pick, crop and
 * preview a profile photo. onCreateView hides the action bar and records the current screen.
 * onViewCreated binds the widgets, wires the name watcher and the button listeners, restores any
 * stored picture, and opens the keyboard. Photo choices go through one context menu: it either
 * starts the cropper, after a storage-permission check, or clears the bitmaps, and the chosen
 * image comes back through onActivityResult to be decoded, scaled and rounded. isProcessing is
 * shared by the Done button, the context menu and the crop handler, and it blocks them until
 * onResume clears it.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LoginActivity;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import static android.app.Activity.RESULT_OK;

/**
 * Expects a LoginActivity host: onCreateView and the Done button cast getActivity() to it to reach
 * the action bar and the loading and error dialogs.
 */
public class SetupProfileFragment extends Fragment {

    public ImageView addPhoto, userPhoto;
    public TextView changePhoto, userNameWordCount;
    public EditText userName;
    public Button xunDoneBtn, xunNotDoneBtn;
    /**
     * Working copy of the chosen photo. Done compresses it only when it is non-null, and the
     * context menu offers Delete Photo only while it is non-null.
     */
    public Bitmap imageBitmap;
    /**
     * Rounded-corner copy used for the on-screen preview; the delete confirmation clears it
     * together with imageBitmap.
     */
    private Bitmap tempImageBitmap;
    private String tag = getClass().getSimpleName();

    LoginActivity context;
    private XunApplication application;
    /**
     * Set by the Done button and by a crop result. While it is true, Done returns at once and the
     * context menu adds no items. Only onResume resets it.
     */
    public boolean isProcessing = false;
    /**
     * Becomes true once Done passes the name and connection checks; nothing in this class resets
     * it.
     */
    public boolean isDone = false;

    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private BroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");

        Log.i(tag, "verified 12");
        final View setupProfileFragmentView = inflater.inflate(R.layout.fragment_setup_profile, container, false);

        // Must be assigned here, before onViewCreated, which reads maxDisplayNameLength and the
        // stored display data from it.
        application = (XunApplication) getActivity().getApplication();
        application.setCurrentViewFragment("Setup Profile");

        ((LoginActivity) getActivity()).getSupportActionBar().hide();
        ((LoginActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The window background becomes transparent, so the layout alone draws the screen
        // backdrop.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(networkConnection.checkConnection()) {
            if (MyXMPP.connection != null && MyXMPP.connection.isConnected()) {

            }
        }
        // The options callbacks below only log and defer to super, so this adds no menu items of
        // its own.
        setHasOptionsMenu(true);

        return setupProfileFragmentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        addPhoto = view.findViewById(R.id.addPhoto);
        userPhoto = view.findViewById(R.id.userPhoto);
        changePhoto = view.findViewById(R.id.changePhoto);
        userName = view.findViewById(R.id.userName);
        // CAP_WORDS asks the keyboard to start each word of the name with a capital letter.
        userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        userNameWordCount = view.findViewById(R.id.userNameWordCount);
        xunDoneBtn = view.findViewById(R.id.xunDoneBtn);
        xunNotDoneBtn = view.findViewById(R.id.xunNotDoneBtn);

        // Starts in the no-photo state, where only addPhoto shows until a stored or newly chosen
        // picture replaces it.
        userPhoto.setVisibility(View.GONE);
        changePhoto.setVisibility(View.GONE);
        userNameWordCount.bringToFront();

        // Both views open the same Profile Picture menu from onCreateContextMenu. The click
        // listeners below open it on a plain tap, not only on a long press.
        registerForContextMenu(addPhoto);
        registerForContextMenu(changePhoto);

        Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);

        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(getActivity() != null) {
                    getActivity().openContextMenu(addPhoto);
                }
            }
        });

        // userPhoto is not registered for a context menu, so a tap on it opens the menu through
        // changePhoto.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (getActivity() != null) {
                    getActivity().openContextMenu(changePhoto);
                }
            }
        });

        changePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (getActivity() != null) {
                    getActivity().openContextMenu(changePhoto);
                }
            }
        });

        // The General filter runs first, then the length cap. If maxDisplayNameLength were 25,
        // typing or pasting past 25 characters would be cut at the cap.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = General.getInputFilter(0);
        FilterArray[1] = new InputFilter.LengthFilter(application.maxDisplayNameLength);
        userName.setFilters(FilterArray);
        userName.setHint("Your name (for notifications)");
        xunNotDoneBtn.setEnabled(true);
        xunNotDoneBtn.setVisibility(View.VISIBLE);

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The counter shows the characters left. With a cap of 25, "Ann" gives 25 - 3 = 22.
            // Empty text resets the label to the literal "25" and disables Done.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // a lone leading space is not allowed
                if (userName.getText().toString().equals(" ")) {
                    // Clearing the text inside the watcher fires it again with empty text, which
                    // then takes the else branch below.
                    userName.setText("");
                }

                if (userName.getText().toString().length() > 0) {
                    int chars = application.maxDisplayNameLength;
                    chars -= userName.getText().length();
                    userNameWordCount.setText(String.valueOf(chars));
                    xunDoneBtn.setEnabled(true);
                } else {
                    xunDoneBtn.setEnabled(false);
                    userNameWordCount.setText("25");
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (userName.getText().toString().length() > 0) {
                    int chars = application.maxDisplayNameLength;
                    chars -= userName.getText().length();
                    userNameWordCount.setText(String.valueOf(chars));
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
        });

        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Returning false lets the editor's default handling of the action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                }

                return false;
            }
        });

        // Done starts disabled; only the text watcher enables it, once the name is non-empty.
        xunDoneBtn.setEnabled(false);
        xunDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Guards against a second tap while the first is still in progress.
                if(isProcessing == true) {
                    return;
                }

                hideSoftKeyboard();

                if (userName.getText().toString().length() > 0) {

                    if (getActivity() != null) {
                        if (networkConnection.checkConnection()) {

                            // Both flags are set before any work starts. isProcessing then stays
                            // true until onResume, which also silences the context menu.
                            isProcessing = true;
                            isDone = true;

                            ((LoginActivity) getActivity()).displayLoadingDialog("Initializing...");

                            // Only the trimmed name is stored, so "  Ann " is saved as "Ann".
                            application.setDisplayName(userName.getText().toString().trim());
                            Log.i(tag, "setup1");

                            // Compression runs only when a picture is both stored in the
                            // application and currently chosen; the quality value follows
                            // Bitmap.compress's 0–100 scale.
                            if(application.getDisplayPicture() != null && imageBitmap != null) {

                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                Log.i(tag, "setup2");
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, application.imageQuality, byteArrayOutputStream);

                                Log.i(tag, "setup3");
                                byteArrayOutputStream.toByteArray();

                                Log.i(tag, "setup4");

                                Log.i(tag, "setup5");

                            } else {
                                Log.i(tag, "setup6");
                            }

                        } else {
                            ((LoginActivity) getActivity()).connectErrorDialog();
                        }
                        // This runs after either branch of the connection check, as long as an
                        // activity is attached.
                        application.setIsProfileSet(true);
                        Log.i(tag, "setup7");
                    } else {
                        Toast.makeText(getActivity(), "Cannot enter a blank username!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        if(!application.getDisplayName().equals("")){
            userName.setText("");
        }
        Log.i(tag, "Display pic = " + application.getDisplayPicture());
        // Restores a stored picture: the bytes are decoded, rounded and shown in userPhoto.
        // Because imageBitmap is now set, the menu will offer Delete Photo.
        if(application.getDisplayPicture() != null) {
            addPhoto.setVisibility(View.GONE);
            userPhoto.setVisibility(View.VISIBLE);
            imageBitmap = BitmapFactory.decodeByteArray(application.getDisplayPicture(), 0 , application.getDisplayPicture().length);
            imageBitmap = General.getRoundedCornerBitmap(imageBitmap);
            userPhoto.setImageBitmap(imageBitmap);
        } else {
            userNameWordCount.bringToFront();
        }

        // Walks the whole inflated tree, so a touch anywhere outside the name field hides the
        // keyboard.
        setupUI(view);
        // userName takes focus first, because openSoftKeyboard targets that view.
        userName.requestFocus();
        openSoftKeyboard();

        if(getActivity() != null) {
            Log.i(tag, "setup8");
            ((LoginActivity) getActivity()).dismissLoadingDialog(); // in case still showing
        }
    }

// ***************************************************** IMAGE ******************************************************

    public void openImageGallery () {
        // The explanatory dialog appears only when both read and write storage permissions are
        // denied; if either one is granted, the cropper opens directly.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // A custom title-less dialog offers Not now, which only dismisses it, or Continue,
            // which asks the system for permission.
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_storage_permission_setup_profile);
            dialog.show();

            TextView storagePermissionSetupProfileDialogNotNowBtn = dialog.findViewById(R.id.storagePermissionSetupProfileDialogNotNowBtn);
            storagePermissionSetupProfileDialogNotNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView storagePermissionSetupProfileDialogContinueBtn = dialog.findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn);
            storagePermissionSetupProfileDialogContinueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The permissions are requested through the activity with code 3, so the grant
                    // result is delivered to the activity's callback, not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            });

        } else {
            // The cropper uses a fixed aspect ratio and allows no rotation or flipping. Passing
            // this fragment routes the result to its onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.RECTANGLE).setFixAspectRatio(true).setAllowRotation(false).setAllowFlipping(false).start(SetupProfileFragment.this.getContext(), SetupProfileFragment.this);
        }
    }

    // 'userPhoto' onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Any exception in either branch is only printed, leaving the earlier photo state in
        // place.
        try {
            // Code 3 with RESULT_OK takes the image either as a bitmap in the "data" extra or,
            // when there are no extras, from the Uri in the intent.
            if (requestCode == 3 && resultCode == RESULT_OK) {

                try {
                    Bundle extras = data.getExtras();

                    Log.i(tag, "data = " + data);
                    Log.i(tag, "data.getData() = " + data.getData());
                    Log.i(tag, "extras = " + extras);
                    if (extras != null) {
                        imageBitmap = (Bitmap) extras.getParcelable("data");
                        // getResizedBitmap forces the bitmap into a maxImageSize square.
                        imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize()); // resize bitmap

                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                            Log.i(tag, "image size 2 = " + imageBitmap.getByteCount());
                        } else {
                            Log.i(tag, "image size 2 = " + imageBitmap.getByteCount());
                        }
                    }
                    else {
                        // Loads the full image that the intent's Uri points to, through the
                        // content resolver.
                        imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData()); // get the image from gallery

                        Matrix m = new Matrix();
                        RectF drawableRect = new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
                        RectF viewRect = new RectF(0, 0, 200, 200);
                        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

                        imageBitmap = getResizedBitmap(imageBitmap, application.getMaxImageSize()); // resize bitmap

                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }
                    }
                    // Switches to the photo state: userPhoto and changePhoto show the rounded
                    // preview, and addPhoto hides.
                    tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);

                    userPhoto.setVisibility(View.VISIBLE);
                    addPhoto.setVisibility(View.GONE);
                    changePhoto.setVisibility(View.VISIBLE);
                    userPhoto.setImageBitmap(tempImageBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                // Runs only with a connection; otherwise the connection dialog is shown.
                if (networkConnection.checkConnection()) {
                    // Android delivers activity results before onResume, so the onResume reset
                    // comes soon after this.
                    isProcessing = true;
                    // The cropper writes its output to a file Uri, which getInputStreamFromUri
                    // opens.
                    InputStream inputStream = getInputStreamFromUri(result.getUri());
                    imageBitmap = BitmapFactory.decodeStream(inputStream);

                    Log.i(tag, "imageBitmap = " + result);
                    Log.i(tag, "imageBitmap = " + result.getOriginalUri());
                    Log.i(tag, "imageBitmap = " + result.getOriginalBitmap());
                    Log.i(tag, "imageBitmap = " + result.getUri());
                    Log.i(tag, "imageBitmap = " + result.getBitmap());

                    // Fits the bitmap inside maxImageSize on its longer side while keeping its
                    // shape.
                    imageBitmap = scaleDown(imageBitmap, application.getMaxImageSize(), true);

                    // From KitKat on, the log uses the allocated size, which can be larger than
                    // the bytes the pixels need.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                        Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                    } else {
                        Log.i(tag, "image size = " + imageBitmap.getByteCount());
                    }

                    tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);

                    // Posting defers the JPEG and Base64 encoding to a later pass of the main
                    // thread. The activity check covers a fragment that has detached in the
                    // meantime.
                    new Handler().post(new Runnable(){
                        @Override
                        public void run(){
                            if (getActivity() != null) {

                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, application.getImageQuality(), byteArrayOutputStream);
                                String encodedImage = android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                Log.i(tag, "Image String = " + encodedImage + " /////END");
                            }
                        }
                    });
                }
                else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).displayCommonDialog("Unable to connect with the server. Please check your internet connection and try again.", null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to maxSize by maxSize whatever the source shape, so a 400x300 image with maxSize 200
     * becomes 200x200.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        float bitmapRatio = (float) image.getWidth() / (float) image.getHeight();
        return Bitmap.createScaledBitmap(image, maxSize, maxSize, true);
    }

    /**
     * The ratio is the smaller of the two axis ratios. With 200 and an 800x400 image, min(0.25,
     * 0.5) = 0.25 gives 200x100. A 100x50 image gives min(2, 4) = 2, which is above 1, so the
     * image is returned unchanged.
     */
    public Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        // never upscale an image that is already smaller than maxImageSize
        if(ratio > 1) {
            return realImage;
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }

    /**
     * Tries the Uri's path as a plain file first, then falls back to the content resolver. Returns
     * null if both fail.
     */
    private InputStream getInputStreamFromUri(Uri uri) {
        try {
            File imagePath =  new File(uri.getPath());
            return new FileInputStream(imagePath);
        } catch (FileNotFoundException e) {
            Log.w("ContentValues", "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");
            try {
                return getActivity().getApplicationContext().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e1) {
                Log.e("ContentValues", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                return null;
            }
        }
    }

    /**
     * Recurses through every descendant. Each view that is not an EditText gets a listener that
     * hides the keyboard; the listener returns false, so the touch still reaches normal handling.
     * It replaces any touch listener the view already had.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if(view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void openSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // showSoftInput asks for an implicit show on userName. toggleSoftInput then flips the
        // keyboard's current state, forcing it to show if it is hidden.
        imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The token of userName's window works whichever view is focused, because every view here
        // shares that window.
        imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
    }

    public void handleWebserviceCallBack(final String action, final CurlResponse res, final Bundle args) {
        res.getData();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        Log.i(tag, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View fragmentView, final ContextMenu.ContextMenuInfo menuInfo) {
        // Every item uses the anchor view's id, so onContextItemSelected tells them apart only by
        // title.
        super.onCreateContextMenu(menu, fragmentView, menuInfo);

        // While processing, the menu gets no title and no items.
        if(isProcessing == true) {
            return;
        }

        menu.setHeaderTitle("Profile Picture");

        if(imageBitmap != null) {
            menu.add(0, fragmentView.getId(), 0, "Delete Photo");
        }

        menu.add(0, fragmentView.getId(), 0, "Add New Photo");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if(getActivity() != null) {

            // These titles must stay identical to the strings added in onCreateContextMenu.
            if (item.getTitle() == "Add New Photo") {
                Log.d(tag, "open image gallery");
                openImageGallery();
                return true;
            }

            else if(item.getTitle() == "Delete Photo") {

                // A confirmation dialog guards the delete. No only closes the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                adb.setTitle("Deleting Profile Picture");
                adb.setMessage("Are you sure you want to delete this picture?");

                adb.setNegativeButton("No", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) { // arg0 -> dialog interface, arg1 -> click
                    }

                });

                adb.setPositiveButton("Yes", new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // With imageBitmap cleared, the next menu drops Delete Photo and Done
                        // skips compression.
                        imageBitmap = null;
                        tempImageBitmap = null;
                        userPhoto.setVisibility(View.GONE);
                        addPhoto.setVisibility(View.VISIBLE);
                        // Passing 0 removes any background resource from userPhoto.
                        userPhoto.setBackgroundResource(0);
                    }

                });
                Log.d(tag, "check" + R.id.deleteCheckbox);
                adb.create().show();
                return true;
            }
            else {
                super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the Done button and the context menu whenever the fragment comes back to the
        // foreground, including after the cropper returns.
        isProcessing = false;
    }
}
