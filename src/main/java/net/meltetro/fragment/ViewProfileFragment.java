/*
 * Shows the signed-in user's profile (photo or initial, display name, formatted phone number) and
 * lets the user open a name editor or replace the photo. Tapping the photo or initial checks
 * storage permissions, then starts a square crop screen or shows a dialog that requests both
 * permissions. Picked or cropped images come back through onActivityResult, are scaled and redrawn
 * into a square RGB_565 bitmap held in imageBitmap, and a posted Runnable PNG-compresses that
 * bitmap and hands the bytes, with the current display name, to the host activity's loadVCard. The
 * host activity must be MainActivity, since almost every callback casts to it.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import net.meltetro.activity.MainActivity;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.General;
import net.meltetro.util.NetworkConnection;

public class ViewProfileFragment extends Fragment {

    /**
     * Log tag for every message this fragment writes, taken from the runtime class name.
     */
    private String tag = this.getClass().getSimpleName();

    /**
     * Shared connection checker, queried before any image is processed so offline picks stop with
     * a dialog instead.
     */
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    public TextView userInitial;
    public ImageView userPhoto;
    public TextView userName;
    public TextView userInfo;
    public TextView changePhoto;

    public MenuItem editBtn;
    public MenuItem doneBtn;

    /**
     * Latest processed photo; the posted Runnables read this field, so it must be assigned before
     * the post.
     */
    public Bitmap imageBitmap;
    /**
     * Rounded-corner copy of imageBitmap, rebuilt after every successful pick.
     */
    public Bitmap tempImageBitmap;

    private XunApplication application;

    /**
     * Name of the screen that opened this one, taken from the arguments; stays empty when none is
     * given.
     */
    public String parentFragment = "";

    /**
     * Set to true once an accepted image starts processing; nothing here sets it back.
     */
    public boolean isProcessing = false;
    /**
     * Guards the Edit Name tap against double taps; cleared each time the view is recreated.
     */
    public boolean isNextPageClicked = false;
    public boolean isNotOnLongClick = false;
    public boolean isEditing = false;
    public boolean isDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // Arguments without a "parentFragment" string leave the field empty rather than null, so
        // later string comparisons don't need a null check.
        if(getArguments()!= null){
            Bundle args = getArguments();
            if(args.getString("parentFragment") != null) {
                parentFragment = getArguments().getString("parentFragment");
            }else{
                parentFragment = "";
            }
        }

        // Opts this fragment into the activity's options menu callbacks.
        this.setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and sets up the host for this screen: registers "View Profile" as the
     * current screen, shows a back arrow titled "My Profile", hides receiver info and locks the
     * drawer closed so only the back arrow leaves.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_view_profile, container, false);

        application = (XunApplication) getActivity().getApplication();
        application.setCurrentViewFragment("View Profile");

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("My Profile");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        ((MainActivity) getActivity()).hideReceiverInfo();
        ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // A transparent window background lets the fragment layout alone decide what shows behind
        // the content.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public void onViewCreated(View view,  Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        LinearLayout profileHeader = view.findViewById(R.id.userProfileHeader);
        LinearLayout editNameLayout = view.findViewById(R.id.editName);
        this.userInitial = view.findViewById(R.id.userInitial);
        this.userPhoto = view.findViewById(R.id.userPhoto);
        this.userName = view.findViewById(R.id.userName);
        this.userInfo = view.findViewById(R.id.userInfo);
        this.changePhoto = view.findViewById(R.id.changeUserPhoto);


        // getElevation and setElevation exist only from API 21, so older devices keep the header
        // flat instead of matching the toolbar's shadow.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            float toolbarElevation = ((MainActivity) getActivity()).toolbar.getElevation();
            profileHeader.setElevation(toolbarElevation);
        }

        // Drops any pending Picasso load into userPhoto so an older request cannot overwrite the
        // picture set on the next line.
        Picasso.with(getActivity().getApplicationContext()).cancelRequest(userPhoto);

        General.displayEditingPersonalPicture(this.userInitial, this.userPhoto,
                                            application.getDisplayPicture(),
                                            application.getDisplayName(),
                                            this.changePhoto);

        this.userName.setText(application.getDisplayName());

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The stored username is the number without "+", so one is prepended; the country code
            // then only serves as the default region. For example "6591234567" with "sg" prints as
            // "+65 9123 4567".
            Phonenumber.PhoneNumber number = phoneUtil.parse("+" + application.getUsername(), application.getCountryCode().toUpperCase());
            this.userInfo.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } catch (NumberParseException e) {
            // Numbers libphonenumber cannot parse still show, as "+" followed by the raw username.
            this.userInfo.setText("+" + application.getUsername());
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // Opens the Edit Name screen, passing the displayed name and this screen's name as the
        // parent.
        editNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag stays true after navigation, so further taps do nothing until
                // onViewCreated clears it.
                if(isNextPageClicked) return;

                if(getActivity() != null) {
                    isNextPageClicked = true;
                    String displayName = ViewProfileFragment.this.userName.getText().toString();

                    Bundle dataToSend = new Bundle();
                    dataToSend.putString("parentFragment", "View Profile");
                    dataToSend.putString("username", displayName);
                    ((MainActivity)getActivity()).callFragment("Edit Name", dataToSend);
                }
            }
        });

        this.userPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                // The gallery only opens when a ViewProfileFragment is registered under the "View
                // Profile" tag in this fragment manager.
                ViewProfileFragment fragment = (ViewProfileFragment) fm.findFragmentByTag("View Profile");
                if(fragment != null) openImageGallery();
            }
        });

        this.userInitial.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                ViewProfileFragment fragment = (ViewProfileFragment) fm.findFragmentByTag("View Profile");
                if(fragment != null) openImageGallery();
            }
        });

        // Reset on each view creation so returning from Edit Name re-enables the name row.
        isNextPageClicked = false;
        isEditing = false;
        isDone = false;

        if(getActivity() != null) {
            ((MainActivity) getActivity()).setupLeftDrawer();
            this.registerForContextMenu(((MainActivity) getActivity()).toolbar);
        }
    }

    /**
     * Starts the crop screen only if both read and write storage permissions are granted; if
     * either is missing, it shows the explanation dialog instead.
     */
    public void openImageGallery(){
        if(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

            // Fixed aspect ratio with rotation and flipping disabled; starting with this fragment
            // routes the result to this fragment's onActivityResult under CropImage's request
            // code.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(true)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .start(getContext(), this);

            } else {

                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_storage_camera_permission);
                dialog.show();

            /* ------------------------------------------------------------------------------------
            *  Storage permission dialog - Not Now Button
            --------------------------------------------------------------------------------------*/
                TextView notNowBtn = dialog.findViewById(R.id.storagePermissionViewProfileDialogNotNowBtn);
                notNowBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            /* ------------------------------------------------------------------------------------
            *  Storage permission dialog -  Continue Button
            --------------------------------------------------------------------------------------*/
                TextView continueBtn = dialog.findViewById(R.id.storagePermissionViewProfileDialogContinueBtn);
                continueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Requests both storage permissions through the activity with request code
                        // 3, so the permission answer goes to the activity, not to this fragment.
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                3);
                    }
                });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.i(tag, "onActivityResult()");
        Log.i(tag, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A. Get image from gallery
        if (requestCode == 3) {
            // A cancelled or failed pick leaves imageBitmap and the profile unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            try {
                // The connection is checked before decoding, so nothing is processed or uploaded
                // while offline.
                if (networkConnection.checkConnection()) {

                    isProcessing = true;

                    Bundle extras = data.getExtras();

                    Log.i(tag, "data = " + data);
                    Log.i(tag, "data.getData() = " + data.getData());
                    Log.i(tag, "extras = " + extras);

                    // A bitmap in the "data" extra is used directly; without extras the full image
                    // is loaded from the returned URI.
                    if(extras != null){
                        Log.i(tag, "image A");
                        Bitmap bm = (Bitmap) extras.getParcelable("data");

                        imageBitmap = bm;

                        // Scales so the longer side equals maxImageSize, then draws the result
                        // into a maxImageSize square in RGB_565.
                        imageBitmap = getResizedBitmap(imageBitmap, application.maxImageSize);
                        imageBitmap = reduceByteCount(imageBitmap, Bitmap.Config.RGB_565, application.maxImageSize);

                        // getAllocationByteCount needs API 19; older devices log getByteCount
                        // instead.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }

                    }else{
                        Log.i(tag, "image B");
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                        int bmWidth = bm.getWidth();
                        int bmHeight = bm.getHeight();

                        Matrix matrix = new Matrix();
                        RectF drawableRect = new RectF(0, 0, bmWidth, bmHeight);
                        RectF viewRect = new RectF(0, 0, 200, 200);
                        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

                        imageBitmap = bm;

                        imageBitmap = getResizedBitmap(imageBitmap, application.maxImageSize);
                        imageBitmap = reduceByteCount(imageBitmap, Bitmap.Config.RGB_565, application.maxImageSize);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                        } else {
                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                        }
                    }

                    tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);

                    // Posting to a Handler on the current thread defers the loading dialog,
                    // compression and upload until this callback has returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).displayLoadingDialog(null);

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so Android ignores the quality argument for
                                // this format.
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, application.getImageQuality(), stream);
                                byte[] byteArray = stream.toByteArray();
                                ((MainActivity) getActivity()).loadVCard(application.getDisplayName(), byteArray);
                            }
                        }
                    });

                } else {
                    if(getActivity() != null) ((MainActivity)getActivity()).displayCommonDialog("Unable to connect with the server. Please check your internet connection and try again.", null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        // B. Get cropped image
        } else {

            try {

                // This is the code under which the crop activity started in openImageGallery
                // reports back. Any other request code is ignored.
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                    // Parses the crop screen's result, which carries the output URI or the error.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);

                    if (resultCode == Activity.RESULT_OK) {
                        if (networkConnection.checkConnection()) {
                            isProcessing = true;

                            // The stream is closed in finally even if decoding throws; a null
                            // stream makes decodeStream return null, which the check below
                            // reports.
                            InputStream imageStream = getInputStreamFromUri(result.getUri());
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(imageStream);
                            } finally {
                                if (imageStream != null) imageStream.close();
                            }

                            // A missing or undecodable crop output shows a dialog and stops before
                            // imageBitmap is touched.
                            if (bitmap == null) {
                                if(getActivity() != null) ((MainActivity)getActivity()).displayCommonDialog("Unable to load the selected image. Please try again.", null);
                                return;
                            }

                            imageBitmap = bitmap;

                            Log.i(tag, "imageBitmap = " + result);
                            Log.i(tag, "imageBitmap = " + result.getOriginalUri());
                            Log.i(tag, "imageBitmap = " + result.getOriginalBitmap());
                            Log.i(tag, "imageBitmap = " + result.getUri());
                            Log.i(tag, "imageBitmap = " + result.getBitmap());

                            imageBitmap = getResizedBitmap(imageBitmap, application.maxImageSize);
                            imageBitmap = reduceByteCount(imageBitmap, Bitmap.Config.RGB_565, application.maxImageSize);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                            } else {
                                Log.i(tag, "image size = " + imageBitmap.getByteCount());
                            }

                            tempImageBitmap = General.getRoundedCornerBitmap(imageBitmap);

                            Handler handler = new Handler();
                            handler.post(new Runnable() {

                                public void run() {

                                    if (getActivity() != null) {

                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        imageBitmap.compress(Bitmap.CompressFormat.PNG, application.getImageQuality(), stream);

                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            Log.i(tag, "image size = " + imageBitmap.getAllocationByteCount());
                                        } else {
                                            Log.i(tag, "image size = " + imageBitmap.getByteCount());
                                        }

                                        byte[] byteArray = stream.toByteArray();

                                        // The Base64 form is only written to the log; loadVCard
                                        // receives the raw PNG bytes.
                                        String imageStr = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                        Log.i(tag, "Image String = " + imageStr + " /////END");

                                        ((MainActivity)getActivity()).loadVCard(application.getDisplayName(), byteArray);
                                    }
                                }
                            });

                        } else {
                            if(getActivity() != null) ((MainActivity)getActivity()).displayCommonDialog("Unable to connect with the server. Please check your internet connection and try again.", null);
                        }

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Exception error = result.getError();
                        if(getActivity() != null) ((MainActivity)getActivity()).displayCommonDialog(error.getMessage(), null);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the aspect ratio and makes the longer side exactly maxSize, so small images are
     * enlarged too. For example 4000x3000 with 500 gives ratio 1.33 and 500x375, while 3000x4000
     * gives ratio 0.75 and 375x500.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        // A square image has ratio 1 and goes to the else branch, giving maxSize by maxSize.
        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        // The last argument asks for filtering, which smooths the scaled pixels.
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Opens the URI's path as a plain file first and falls back to the content resolver. Returns
     * null if both fail, and the caller must close a returned stream.
     */
    private InputStream getInputStreamFromUri(Uri contentUri) {
        try {
            File f = new File(contentUri.getPath());
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            Log.w("ContentValues", "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");
        }
        try {
            InputStream inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(contentUri);
            return inputStream;
        } catch (FileNotFoundException e) {
            Log.e("ContentValues", "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
            return null;
        }
    }

    public void handleWebserviceCallBack(String methodName, CurlResponse response, Bundle requestInfo){
        response.getData();
    }

    /**
     * Asks the input method to show the keyboard for userName, then forces it visible in case the
     * first request was not honoured.
     */
    public void openSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(userName, InputMethodManager.SHOW_IMPLICIT);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Uses userName's window token, so this only works while the view exists.
     */
    public void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
    }

    // Draws the bitmap at the top left of a square bitmap; a non-square source doesn't fill it.
    private Bitmap reduceByteCount(Bitmap bitmap, Bitmap.Config newBitmapConfig, int dimen){
        // RGB_565 stores 2 bytes per pixel with no alpha, so a dimen of 500 gives 500 × 500 × 2 =
        // 500,000 bytes however large the source was.
        Bitmap newBitmap = Bitmap.createBitmap(dimen, dimen, newBitmapConfig);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Drawn at the origin with no scaling: a 375x500 source from getResizedBitmap leaves the
        // right 125 columns of a 500 square uncovered. The paint only adds its opaque alpha, not
        // its color.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return newBitmap;
    }
}
