package net.meltetro.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import java.util.ArrayList;
import java.util.Collections;

import net.meltetro.R;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.DataHolder;

/**
 * The pictures and videos of one gallery folder. A tap opens the photo or video editor; what the
 * editor sends back (image or video path and caption, or a list under imagePath) is returned to
 * the album screen.
 */
public class ShowAlbumImagesActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private static final int EDIT_MEDIA_REQUEST_CODE = 1;

    private int position;
    private String folderName = "";
    private String chatroomType = "";
    private String tagName = "";
    private String defaultColor = "";
    private String profilePicPath = "";

    private ArrayList<String> mediaPaths = new ArrayList<>();
    private ArrayList<Boolean> isVideo = new ArrayList<>();
    // The pictures gathered by the editor's add button, edited and sent together.
    private ArrayList<GalleryImage> morePictures = new ArrayList<>();
    private String picked = "";

    private Toolbar toolbar;
    private RecyclerView mediaGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_album_images);

        readIntent(getIntent());
        loadFolderMedia();
        initUiVariables();
        setupToolbar();
    }

    private void readIntent(Intent intent) {
        position = intent.getIntExtra("position", 0);
        folderName = nonNull(intent.getStringExtra("folderName"));
        chatroomType = nonNull(intent.getStringExtra("chatroomType"));
        tagName = nonNull(intent.getStringExtra("tagName"));
        defaultColor = nonNull(intent.getStringExtra("defaultColor"));
        profilePicPath = nonNull(intent.getStringExtra("profilePicPath"));
        // The album list is handed over through DataHolder; only the folder name is needed here.
        DataHolder.getData();
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    private void loadFolderMedia() {
        queryFolder(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        queryFolder(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
    }

    private void queryFolder(Uri uri, boolean video) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{folderName},
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            mediaPaths.add(cursor.getString(0));
            isVideo.add(video);
        }
        cursor.close();
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.showAlbumImagesToolbar);
        mediaGrid = findViewById(R.id.showAlbumImagesGrid);
        mediaGrid.setLayoutManager(new GridLayoutManager(this, 3));
        mediaGrid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.adapter_show_album_image, parent, false);
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index) {
                ImageView thumbnail = holder.itemView.findViewById(R.id.showAlbumImageThumbnail);
                Glide.with(ShowAlbumImagesActivity.this).load(new File(mediaPaths.get(index))).centerCrop().into(thumbnail);
                holder.itemView.findViewById(R.id.showAlbumImageVideoIcon).setVisibility(isVideo.get(index) ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toEditActivity(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mediaPaths.size();
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(folderName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void toEditActivity(int index) {
        Intent intent;
        if (isVideo.get(index)) {
            intent = new Intent(this, VideoEditActivity.class);
            intent.putExtra("videoPath", mediaPaths.get(index));
            // The editor plays and sends the first of its list of selected items.
            intent.putExtra("extra_selected_images", new ArrayList<>(Collections.singletonList(galleryImage(mediaPaths.get(index), "video"))));
        } else {
            intent = new Intent(this, PhotoEditActivity.class);
            picked = mediaPaths.get(index);
            if (morePictures.isEmpty()) {
                intent.putExtra("imagePath", picked);
            } else {
                ArrayList<GalleryImage> pictures = new ArrayList<>(morePictures);
                pictures.add(galleryImage(picked, "image"));
                intent.putExtra("moreImagePath", pictures);
            }
            intent.putExtra("parentActivity", getClass().getSimpleName());
            intent.putExtra("profilePicPath", profilePicPath);
        }
        intent.putExtra("chatroomType", chatroomType);
        intent.putExtra("tagName", tagName);
        intent.putExtra("defaultColor", defaultColor);
        startActivityForResult(intent, EDIT_MEDIA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor's add button: the picture stays picked and another is chosen here.
        if (requestCode == EDIT_MEDIA_REQUEST_CODE && data != null && data.getStringExtra("addImage") != null) {
            morePictures.add(galleryImage(picked, "image"));
        }
        // The editor answers RESULT_OK also when closed with back ("clear"); only a picked item
        // is passed on.
        if (requestCode == EDIT_MEDIA_REQUEST_CODE && resultCode == RESULT_OK && data != null
                && (data.getSerializableExtra("imagePath") != null || data.getStringExtra("image") != null || data.getStringExtra("video") != null)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private GalleryImage galleryImage(String path, String type) {
        GalleryImage item = new GalleryImage();
        item.setImgUrl(path);
        item.setType(type);
        return item;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
