/*
 * Shows the device's photo and video albums in a two-column grid so the user can pick media to
 * send to a chatroom, then relays the picked media back to the caller. getDataFromIntent reads the
 * chatroom details before the toolbar uses chatroomName. getGalleryAlbumImages builds the album
 * list synchronously while onCreate runs. Tapping an album hands the whole list through DataHolder
 * and opens ShowAlbumImagesActivity for a result, passing the album's folder name and chatroom
 * extras. That result arrives in onActivityResult, which copies either a list of paths or a single
 * image or video with its caption into this activity's own result and finishes.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.GalleryAlbumAdapter;
import net.meltetro.model.AlbumsModel;
import net.meltetro.util.DataHolder;
import net.meltetro.util.Util;

public class GalleryAlbumActivity extends AppCompatActivity {

    private XunApplication application;

	//ToolBar
    private Toolbar albumsListToolBar;

    /**
     * Tags the album-image request so onActivityResult only relays results coming back from
     * ShowAlbumImagesActivity.
     */
    private static final int GET_GALLERY_REQUEST_CODE = 1;

    /**
     * Filled by getGalleryAlbumImages and returned to the adapter as this same list object; a tap
     * also passes it to DataHolder.
     */
    private ArrayList<AlbumsModel> albumsModels=new ArrayList<>();

    private RecyclerView mRecyclerView;
    private GalleryAlbumAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    private final String tag = this.getClass().getSimpleName();
    /**
     * Chatroom details default to empty strings and are overwritten only by non-null intent
     * extras, so they are never null and equals calls on them cannot throw.
     */
    private String chatroomName="";
    private String profilePicPath="";
    private String chatroomType="";
    private String tagName="";
    private String defaultColor="";



    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((XunApplication) getApplication());
        // Registers this screen with the application as the current activity before any UI is
        // built.
        application.setCurrentActivity(this);
        setContentView(R.layout.activity_gallery_albums);
        // Must run before setupToolBar, whose title uses chatroomName.
        getDataFromIntent();
        setupToolBar();
        mRecyclerView =  findViewById(R.id.albumsList);
        mRecyclerView.setHasFixedSize(true);
        // Two albums per row.
        mLayoutManager = new GridLayoutManager(this,2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GalleryAlbumAdapter(this, getGalleryAlbumImages());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.SetOnItemClickListener(new GalleryAlbumAdapter.OnItemClickListener() {

            @Override

            public void onItemClick(View view, int position) {

                Intent galleryAlbumsIntent=new Intent(GalleryAlbumActivity.this,ShowAlbumImagesActivity.class);
                galleryAlbumsIntent.putExtra("position",position);

                // The album list goes through DataHolder instead of being put in the intent.
                DataHolder.setData(albumsModels);

                galleryAlbumsIntent.putExtra("folderName",
                        mAdapter.getGalleryImagesList().get(position).folderName);
                galleryAlbumsIntent.putExtra("chatroomType",chatroomType);
                // Business chatrooms also pass tagName and defaultColor. The null check guards
                // only the tagName extra, since the unbraced if covers just the next statement.
                if(chatroomType.equals("business")){
                        if(tagName!=null)
                        galleryAlbumsIntent.putExtra("tagName",tagName);
                        galleryAlbumsIntent.putExtra("defaultColor",defaultColor);
                    }

                galleryAlbumsIntent.putExtra("profilePicPath",profilePicPath);

                // The chosen media comes back through onActivityResult under
                // GET_GALLERY_REQUEST_CODE.
                startActivityForResult(galleryAlbumsIntent, GET_GALLERY_REQUEST_CODE);

            }

        });

}



    /**
     * Builds the album list by querying MediaStore and merging the lists from the Util helpers.
     * They are appended to albumsModels in a fixed order: camera, directories, videos from the
     * video table, then the image, video, saved-image and saved-video lists, and last the media
     * directories sorted by folder name. Each call appends to the field instead of replacing it,
     * and returns the field itself.
     */
    private ArrayList<AlbumsModel>getGalleryAlbumImages() {

        String[] videoProjection = new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
        //images
        String[] projection={MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
        ArrayList<AlbumsModel> savedVideoList=new ArrayList<>();
        ArrayList<AlbumsModel> imageList = new ArrayList<>();
        ArrayList<AlbumsModel> videoList = new ArrayList<AlbumsModel>();
        ArrayList<AlbumsModel> imgList = new ArrayList<AlbumsModel>();
        ArrayList<AlbumsModel> vidList = new ArrayList<AlbumsModel>();
        ArrayList<AlbumsModel> allImgList=new ArrayList<AlbumsModel>();
        ArrayList<AlbumsModel> savedImageList=new ArrayList<AlbumsModel>();
        ArrayList<AlbumsModel> allCamera=new ArrayList<AlbumsModel>();

        ArrayList<AlbumsModel> otherList = new ArrayList<>();

        String orderBy = MediaStore.Video.Media.DATE_MODIFIED+" DESC";
        // Videos only, newest modified first. managedQuery leaves this cursor to the activity's
        // lifecycle, so it is not closed here.
        Cursor vid_cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection,
                null, null, orderBy );


        String[] projection1 = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.TITLE };

        Uri queryUri1 = MediaStore.Files.getContentUri("external");
        // Files table limited to rows whose media type is image or video, newest modified first.
        CursorLoader cursorLoader = new CursorLoader(GalleryAlbumActivity.this, queryUri1, projection1,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        // Calling loadInBackground directly runs the query on the current thread rather than
        // through a loader.
        Cursor cursor = cursorLoader.loadInBackground();

     // Both directory helpers read the same cursor, so they must run before it is closed below.
     otherList=Util.getAllDirectories(cursor);

        videoList=Util.getVideo(vid_cursor);
        allImgList=Util.getAllDirectoriesForMedia(cursor);
        if (cursor != null) cursor.close();
        savedImageList=Util.getXunImages();
        savedVideoList=Util.getXunVideo();
        allCamera=Util.getCamera();
        imageList=Util.getImages2();
        vidList=Util.getVideo2();


        Log.i(tag ,"all size = "+otherList.size());


       albumsModels.addAll(allCamera);
        albumsModels.addAll(otherList);
        albumsModels.addAll(videoList);//video
        albumsModels.addAll(imageList);//img
        albumsModels.addAll(vidList);//video
        albumsModels.addAll(savedImageList);//img saved
       albumsModels.addAll(savedVideoList);//video saved

      imgList.addAll(allImgList);
      // Case-insensitive sort by folder name, so "alpha" comes before "Beta" and "camera" equals
      // "Camera".
      Collections.sort(imgList, new Comparator<AlbumsModel>() {
          @Override
          public int compare(AlbumsModel lhs, AlbumsModel rhs) {

              return  lhs.getFolderName().compareToIgnoreCase(rhs.getFolderName());
          }
      });

      // The sorted media directories go last, after every other list.
      albumsModels.addAll(imgList);

        Log.i(tag ,"fileSize :"+albumsModels.size());

        return albumsModels;
    }

    private void setupToolBar(){

        //Get handle of Actionbar appcompat: android.support.v7.widget.Toolbar
        albumsListToolBar = findViewById(R.id.albumsListToolBar);

        if (albumsListToolBar != null) {

            setSupportActionBar(albumsListToolBar);

            //Let Actionbar (Toolbar) handles the back button event, default results = false.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
            // Reads "Send to " followed by the chatroom name, or just "Send to " when no name was
            // passed.
            getSupportActionBar().setTitle("Send to "+chatroomName);


        }

        // The back arrow behaves like the system back button.
        albumsListToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }
    //get intent from previous activity
    private void getDataFromIntent(){
        // Each extra is copied only when present, so missing extras keep the empty defaults.
        if(getIntent()!=null){
            if(getIntent().getStringExtra("chatroomName") != null)
                chatroomName = getIntent().getStringExtra("chatroomName");

            if(getIntent().getStringExtra("profilePicPath") != null)
                profilePicPath=getIntent().getStringExtra("profilePicPath");

            if(getIntent().getStringExtra("chatroomType") != null)
                chatroomType = getIntent().getStringExtra("chatroomType");

                // tagName is read for business and livechat rooms, defaultColor only for business
                // rooms.
                if (chatroomType.equals("business")) {
                    if(getIntent().getStringExtra("tagName") != null)
                        tagName=getIntent().getStringExtra("tagName");
                    if(getIntent().getStringExtra("defaultColor") != null)
                    defaultColor=getIntent().getStringExtra("defaultColor");
                } else if (chatroomType.equals("livechat")) {
                    if(getIntent().getStringExtra("tagName") != null)
                    tagName=getIntent().getStringExtra("tagName");
                }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results with data from the album-image request are relayed; anything
        // else leaves this activity open.
        if (data != null && requestCode == GET_GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {

            ArrayList<String> arrayList = new ArrayList<String>();
            if(data.getSerializableExtra("imagePath")!=null)
                arrayList = (ArrayList<String>)data.getSerializableExtra("imagePath");

            String image="";
            if(data.getStringExtra("image") != null)
                image = data.getStringExtra("image");
            // When both "image" and "video" are present, the video path overwrites the image one.
            if(data.getStringExtra("video") != null)
                image = data.getStringExtra("video");
            String caption = data.getStringExtra("caption");


            // A non-empty "imagePath" list means several items were picked, and it is returned
            // alone without a caption; otherwise a single item is returned.
            if(!arrayList.isEmpty()){

                Intent returnIntent = new Intent();
                returnIntent.putExtra("imagePath", arrayList);
                setResult(RESULT_OK,returnIntent);
                finish();
            }else{

                Intent returnIntent = new Intent();
                // A video goes back under "video", anything else under "image". caption may be null.
                if(data.getStringExtra("video") == null)
                    returnIntent.putExtra("image", image);
                else
                    returnIntent.putExtra("video", image);
                returnIntent.putExtra("caption", caption);
                setResult(RESULT_OK,returnIntent);
                finish();
            }

        }
    }

}
