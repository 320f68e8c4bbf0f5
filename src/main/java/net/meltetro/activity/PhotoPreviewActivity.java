/*
 * Previews the first image in "extra_selected_images" by loading its local file path with Picasso,
 * and falls back to the attachment drawable if loading fails. The toolbar's up arrow calls
 * onBackPressed, which only finishes the activity.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.NetworkConnection;

public class PhotoPreviewActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private ImageView photoPreview;
    private ArrayList<GalleryImage> selectedImages;

    public Toolbar toolbar;

    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();
    private XunApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        setContentView(R.layout.adapter_chatroom_media_image);

        selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("extra_selected_images");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The empty title leaves only the custom back icon visible in the toolbar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        photoPreview = findViewById(R.id.photoPreview);
        Picasso.with(this).cancelRequest(photoPreview);
        // Only the first selected image is shown, so the list must be non-empty.
        File imageFile = new File(selectedImages.get(0).getImgUrl());

        Picasso.with(application)
                .load(imageFile)
                .error(R.drawable.attachment)
                .into(photoPreview);
    }


    @Override
    public void onBackPressed() {
        // Finishes directly, so the toolbar arrow and the system back key both close the preview
        // the same way.
        finish();
    }
}
