/*
 * Plays a video in a VideoView with a MediaController, taking the first entry of the
 * selected-media list passed in the intent. getDataFromIntent decides whether the screen shows a
 * caption layout or a toolbar with a back button, so it must run before that visibility check.
 * Back, from either the toolbar button or the key, finishes the activity.
 */
package net.meltetro.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.GalleryImage;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.NetworkConnection;

public class VideoPreviewActivity extends AppCompatActivity {

    private XunApplication application;

    public LinearLayout toolbar;

    private VideoView videoPreview;
    private RelativeLayout videoViewCaptionLayout;
    private EmojiTextView videoViewCaption;

    private String tag = this.getClass().getSimpleName();
    /**
     * Both helpers are taken as shared singletons when the activity object is constructed.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private NetworkConnection networkConnection = NetworkConnection.getInstance();

    private ArrayList<GalleryImage> selectedImages;

    private ImageView back;

    /**
     * An empty value selects the toolbar-with-back-button layout; getDataFromIntent may replace
     * it.
     */
    private String fromActivity = "";


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        setContentView(R.layout.adapter_chatroom_media_video);

        // The list must hold at least one item, because playback later reads element 0 without a
        // check.
        selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("extra_selected_images");

        getDataFromIntent();

        toolbar = findViewById(R.id.toolbar);
        back = findViewById(R.id.back);
        videoPreview = findViewById(R.id.videoPreview);
        videoViewCaptionLayout = findViewById(R.id.videoViewCaptionLayout);
        videoViewCaption = findViewById(R.id.videoViewCaption);

        //crash report
        ExceptionReporter.register(this, "",application.isSendCrashReportOnOff());
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // caption layout when opened from another screen, toolbar with back button otherwise
        if (!fromActivity.equals("")){
            videoViewCaptionLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        } else {

            videoViewCaptionLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Anchoring to the VideoView positions the playback controls over the video.
        MediaController mediaController = new MediaController(VideoPreviewActivity.this);
        mediaController.setAnchorView(videoPreview);
        Uri uri = Uri.parse(selectedImages.get(0).getImgUrl());
        Log.i("ContentValues","qqqq=>"+uri);
        // The source is set twice; the setVideoURI call below, using the same string parsed as a
        // Uri, is the one that takes effect last.
        videoPreview.setVideoPath(selectedImages.get(0).getImgUrl());
        videoPreview.setMediaController(mediaController);
        videoPreview.setVideoURI(uri);
        videoPreview.requestFocus();
        // Duration is logged here because it is only known once the player has prepared the media.
        videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            Log.i("ContentValues", "Duration = " + videoPreview.getDuration());
            }
        });

        // VideoView records this start request and begins playback once preparation finishes.
        videoPreview.start();

    }

    @Override
    public void onBackPressed() {
        finish();

    }
    public void getDataFromIntent() {
        // The fromActivity extra must be present, because equals is called on its value. Only ""
        // and "PhotoEditAdapter" are copied, and "" equals the default, so for example
        // "PhotoEditAdapter" turns on the caption layout while any other value leaves the toolbar
        // mode.
        if (getIntent().getStringExtra("fromActivity").equals("")||getIntent().getStringExtra("fromActivity").equals("PhotoEditAdapter")) {
            fromActivity = getIntent().getStringExtra("fromActivity");
        }
    }

}
