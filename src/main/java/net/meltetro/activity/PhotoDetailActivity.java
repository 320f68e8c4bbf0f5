/*
 * Shows one photo in a zoomable PhotoView, choosing its source from the "PARENT_ACTIVITY" extra.
 * For ChatActivity it loads a file path from the first entry of "extra_selected_images". For the
 * two profile screens it decodes raw image bytes from the "image" extra. The header shows the
 * app's display name and the current date. Back closes the screen, the rate and forward buttons
 * only show toasts, and the more button opens a dropdown built from a menu resource whose item
 * clicks are routed to call.
 */
package net.meltetro.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuPopup;
import com.shehabic.droppy.animations.DroppyFadeInAnimation;
import com.squareup.picasso.Picasso;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.Utils;

public class PhotoDetailActivity extends AppCompatActivity implements View.OnClickListener, DroppyClickCallbackInterface {

    private final String TAG = "PhotoDetailActivity";

    private DroppyMenuPopup droppyMenu;
    private ImageView imgContent;

    private ImageView imgPhotoMore;
    private TextView txtName, txtPhotoDate;
    private PhotoView photoView;

    private XunApplication application;
    public ExceptionReporter reporter;
    /**
     * Only the first element is used, as a local file path in the ChatActivity case.
     */
    private ArrayList<GalleryImage> selectedImages;
    private String parentActivity;

    private LinearLayout lytTopRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photodetail);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("extra_selected_images");
        parentActivity = getIntent().getStringExtra("PARENT_ACTIVITY");

        // Crash reports are tagged with the current username, and the app's crash-report setting
        // decides whether they are sent.
        reporter = ExceptionReporter.register(PhotoDetailActivity.this, application.getUsername(), application.isSendCrashReportOnOff());

        initViews();
    }


    private void initViews() {


        txtName = findViewById(R.id.txtName);
        txtName.setText(application.getDisplayName());

        txtPhotoDate = findViewById(R.id.txtPhotoDate);
        // Shows the time the screen opened, not a date taken from the photo.
        txtPhotoDate.setText(Utils.beautifyDate(new Date()));

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.imgPhotoRate).setOnClickListener(this);
        findViewById(R.id.imgPhotoForward).setOnClickListener(this);

        imgPhotoMore = findViewById(R.id.imgPhotoMore);
        imgPhotoMore.setOnClickListener(this);

        photoView = findViewById(R.id.photoview);
        // Cancels any pending Picasso load aimed at this view before a new image is set.
        Picasso.with(this).cancelRequest(photoView);

        // The launching intent must supply PARENT_ACTIVITY. Any value other than the three handled
        // here leaves the view without an image.
        if (parentActivity.equals("ChatActivity")) {

            File imageFile = new File(selectedImages.get(0).getImgUrl());
            Picasso.with(application)
                    .load(imageFile)
                    .into(photoView);
        }else if(parentActivity.equals("ViewProfileActivity")){
            Log.i(TAG, "Call from ViewProfileActivity is successful");
            byte[] image = getIntent().getByteArrayExtra("image");
            // This branch expects the "image" extra to be present. The ContactProfileActivity
            // branch below skips decoding when the extra is missing.
            Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
            photoView.setImageBitmap(bm);

        }else if(parentActivity.equals("ContactProfileActivity")){
            byte[] image = getIntent().getByteArrayExtra("image");
            if (image != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
                photoView.setImageBitmap(bm);
            }
        }

        // DROPPY MENU

        lytTopRight = findViewById(R.id.lytTopRight);
        // The popup is anchored to the top-right layout with no offset and fades in. Item clicks
        // go to call.
        droppyMenu = new DroppyMenuPopup.Builder(this, lytTopRight)
                .fromMenu(R.menu.activity_photodetail)
                .setOnClick(this)
                .setPopupAnimation(new DroppyFadeInAnimation())
                .setXOffset(0)
                .setYOffset(0)
                .build();
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.imgPhotoMore:
                // Opens the dropdown built in initViews, so this click depends on initViews having
                // run.
                droppyMenu.show();
                break;
            case R.id.imgPhotoRate:
                Toast.makeText(this, R.string.photo_detail_toast_rate_this_image, Toast.LENGTH_SHORT).show();
                break;
            case R.id.imgPhotoForward:
                Toast.makeText(this, R.string.photo_detail_toast_forward_this_image, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    public void call(View v, int id) {
        switch (id) {

        }
    }
}
