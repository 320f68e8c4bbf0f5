/*
 * Sets up a camera-style screen that shows a preview surface above a horizontal strip of the
 * device's gallery images, newest first. onCreate reads the already-selected images and a
 * multi-select flag from the intent, then builds the views, then fills the strip. The activity
 * registers itself as the surface callback, the click listener and the gallery selection listener,
 * so those events all come back to this one instance. The selected-image list is shared with
 * GalleryAdapter, which receives the same list instance.
 */
package net.meltetro.activity;

import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.GalleryAdapter;

/**
 * Implements the surface, camera, gallery-selection and click callbacks so that initViews can
 * register this one instance with each source.
 */
public class Testing extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.PreviewCallback, GalleryAdapter.GallerySelectListener, View.OnClickListener {
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private final String TAG = this.getClass().getSimpleName();

    private final int FLASH_OFF = 0;
    private final int FLASH_ON = 1;
    private final int FLASH_AUTO = 2;
    private static final int REQUEST_CODE_FOR_IMAGE = 112;

    private SurfaceHolder cameraHolder;
    private Camera.Parameters cameraParameters;
    private MediaRecorder mMediaRecorder;

    private ImageView cameraFlash,cameraSwitch, cameraShutter, cameraShutterOn;
    private LinearLayout lytShutterContainer;
    private SurfaceView cameraPreview;
    private RelativeLayout rytConfirm;
    private RecyclerView recyclerImages;
    private TextView txtImgSel;
    private GalleryAdapter adapterImages;

    private boolean isShutterDown = false, isRecordPrepared = false, isRecording = false;
    private boolean isCameraFront = false;
    private boolean multiSelect;

    /**
     * The flash state starts at FLASH_OFF, one of the three flash constants defined above.
     */
    private int currentFlash = FLASH_OFF;
    private Camera camera2;

    private ArrayList<GalleryImage> selectedImages;
    private Cursor imageGalleryCursor = null;
    private XunApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        // The extra is cast unchecked to a list of GalleryImage; when the extra is absent the
        // value is null, and the check below swaps in an empty list so that initViews and the
        // adapter always get a list.
        selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("extra_selected_images");
        if (selectedImages == null)
            selectedImages = new ArrayList<>();
        // Multi-select defaults to false when the caller does not pass the flag.
        multiSelect = getIntent().getBooleanExtra("extra_multi_select", false);

        // Order matters: initViews needs selectedImages already set, and loadImagesFromGallery
        // adds rows to the adapter that initViews creates.
        initViews();
        loadImagesFromGallery();

    }

    private void initViews() {
        cameraPreview = findViewById(R.id.cameraPreview);
        cameraHolder = cameraPreview.getHolder();
        cameraHolder.addCallback(this);

        cameraFlash = findViewById(R.id.cameraFlash);
        cameraFlash.setOnClickListener(this);

        cameraShutter = findViewById(R.id.cameraShutter);
        cameraSwitch = findViewById(R.id.cameraSwitch);
        cameraSwitch.setOnClickListener(this);

        txtImgSel = findViewById(R.id.txtImgSel);
        rytConfirm = findViewById(R.id.rytConfirm);
        // The count and confirm bar are shown only when something is preselected; for example,
        // three images show the text "3" and make rytConfirm visible, while an empty list leaves
        // the layout's own visibility.
        if (selectedImages.size() > 0) {
            txtImgSel.setText("" + selectedImages.size());
            rytConfirm.setVisibility(View.VISIBLE);
        }
        recyclerImages = findViewById(R.id.recycler_images);
        // The adapter is given the same list object that this activity holds, not a copy made
        // here.
        adapterImages = new GalleryAdapter(this, selectedImages);
        adapterImages.setMultiSelect(multiSelect);
        adapterImages.setGallerySelectListener(this);

        recyclerImages.setAdapter(adapterImages);
        recyclerImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        (findViewById(R.id.rytConfirm)).setOnClickListener(this);

    }

    private void loadImagesFromGallery() {

        final String orderBy = MediaStore.Images.Media.DATE_TAKEN+" DESC";
        // A null projection asks for every column, and the query result can be null, which the
        // next check handles by skipping the load.
        imageGalleryCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, orderBy);

        if(imageGalleryCursor != null) {
            // This is called from onCreate on the main thread, so runOnUiThread runs the block
            // immediately rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageGalleryCursor.moveToFirst();
                    ArrayList<GalleryImage> imgList = new ArrayList<>();
                    // Each row is visited by position; for an empty result the loop body never
                    // runs and the cursor is still closed.
                    for (int i = 0; i < imageGalleryCursor.getCount(); i++) {
                        imageGalleryCursor.moveToPosition(i);

                        GalleryImage galleryImage = new GalleryImage();
                        // Columns are read by index, so these values depend on the provider's
                        // default column order for a null projection.
                        galleryImage.setImgUrl(imageGalleryCursor.getString(1));
                        galleryImage.setImgName(imageGalleryCursor.getString(3));
                        adapterImages.addImage(galleryImage);
                    }
                    // The cursor is closed once all rows are copied into the adapter, but the
                    // field keeps its reference.
                    imageGalleryCursor.close();

                }
            });

        }


    }

    @Override
    public void onGallerySelect(ArrayList<GalleryImage> selectedImages) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }
}
