/*
 * Shows a picture for rotation and free-form cropping and reports the user's choice to the host
 * activity. The image path comes from the fragment arguments, and the file with the same name in
 * the app cache directory is loaded into a CropImageView. The rotate button turns the image by 90
 * degrees and keeps a running angle. The done and cancel buttons call the host's CropEditListener,
 * which onAttach takes from the host context.
 */
package net.meltetro.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;

import net.meltetro.R;
import net.meltetro.XunApplication;

public class PhotoEditCropRotateFragment extends Fragment {

    private static final String TAG = "PhotoEditCropRotate";
    private CropImageView editableImageView;

    private Button btnCancel;
    private ImageButton btnRotateClockwise;
    private Button btnDone;

    private CropEditListener fragmentCropEditListener;
    private XunApplication application;
    private String imageUrl;
    /**
     * Argument keys: the image path is required, and the starting rotation defaults to 0 when
     * absent.
     */
    private final String PHOTO_URL = "photo_uri";
    private final String ROTATION_ANGLE = "rotation";

    private int rotationAngle = 0;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CropEditListener, otherwise this cast throws
        // ClassCastException.
        fragmentCropEditListener = (CropEditListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_photo_edit_crop_rotate, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        application = (XunApplication) getActivity().getApplicationContext();

        imageUrl = getArguments().getString(PHOTO_URL);
        rotationAngle = getArguments().getInt(ROTATION_ANGLE, 0);

        // Size in whole kilobytes, rounded down and only logged: a file of 2,500,000 bytes gives
        // 2441 KB; File.length gives 0 when the file does not exist.
        int file_size = Integer.parseInt(String.valueOf(new File(imageUrl).length() / 1024));
        Log.d(TAG, "onCreate getIntent not null: " + file_size + " KB");
        Log.d(TAG, imageUrl);

        initView(view);
    }

    private void initView(View view) {
        editableImageView = view.findViewById(R.id.edit_crop_rotate_cropimageview);
        btnCancel = view.findViewById(R.id.edit_crop_rotate_btn_cancel);
        btnRotateClockwise = view.findViewById(R.id.edit_crop_rotate_btn_rotate);
        btnDone = view.findViewById(R.id.edit_crop_rotate_btn_done);

        try {
            setupCropImageView();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        defineButtonAction();
    }

    private void setupCropImageView() throws FileNotFoundException {
        // Only the last path segment of imageUrl is used, and it is looked up in the cache
        // directory: "/a/b/photo.jpg" loads "photo.jpg" from there. Both Glide caches are skipped
        // so the file is decoded fresh on every load.
        Glide.with(getActivity().getApplicationContext()).load(new File(getActivity().getCacheDir(), getFileName(imageUrl))).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(editableImageView);
        Log.d(TAG, "setupCropImageView: " + imageUrl);

        // The colours are fully transparent, so overlay, guides, frame and handles are not drawn, and
        // the handles are also sized 0.
        editableImageView.setOverlayColor(Color.TRANSPARENT);
        editableImageView.setGuideColor(Color.TRANSPARENT);
        editableImageView.setFrameColor(Color.TRANSPARENT);
        editableImageView.setHandleColor(Color.TRANSPARENT);
        editableImageView.setGuideStrokeWeightInDp(1);
        editableImageView.setFrameStrokeWeightInDp(4);
        editableImageView.setHandleSizeInDp(0);
        editableImageView.setTouchPaddingInDp(16);
        editableImageView.setAnimationEnabled(true);
        editableImageView.setCropMode(CropImageView.CropMode.FREE);
    }

    private void defineButtonAction() {
        btnCancel.setOnClickListener((view) -> {
            fragmentCropEditListener.onButtonCloseSelect();
        });

        btnRotateClockwise.setOnClickListener((view) -> {
            editableImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            // The angle steps through 0, 90, 180, 270 and wraps back to 0: 270 + 90 reaches 360,
            // which is reset to 0.
            rotationAngle += 90;

            if (rotationAngle == 360) {
                rotationAngle = 0;
            }
        });

        btnDone.setOnClickListener((view) -> {
            Log.d(TAG, "Left: " + editableImageView.getActualCropRect().left);
            Log.d(TAG, "Top: " + editableImageView.getActualCropRect().top);
            Log.d(TAG, "Right: " + editableImageView.getActualCropRect().right);
            Log.d(TAG, "Bottom: " + editableImageView.getActualCropRect().bottom);
            Log.d(TAG, "Rotation: " + rotationAngle);

            // Only the rotation angle is passed to the host; the crop rectangle is logged above
            // but not handed on.
            fragmentCropEditListener.onButtonDoneSelect(rotationAngle);
        });


    }

    private void toPhotoEditActivity(int rotationAngle) {

    }


    private String getFileName(String image_url) {
        try {
            // Splits on "/" and takes the last piece, so a path without a slash returns itself;
            // any exception is printed and an empty string is returned.
            int index_last = image_url.split("/").length;
            return image_url.split("/")[index_last - 1];
        } catch (Exception e) {
            e.printStackTrace();
            return new String();
        }
    }

    public interface CropEditListener {
        public void onButtonCloseSelect();

        public void onButtonDoneSelect(int rotationAngle);
    }
}
