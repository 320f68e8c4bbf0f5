/*
 * Plays a single video chosen by the caller and collects a caption for it before handing both back
 * as the activity result. The video comes either from the first entry of a serialized gallery list
 * or from a plain "videoPath" extra, with the list taking precedence. In group chats, typing '@'
 * in the caption opens a filtered member list, and choosing a member splices the name into the
 * text. MentionUtils keeps the shared tag-position and phone arrays up to date as the text
 * changes. On send, those arrays are parked in SingleMediaMentionDataHolder, and the result intent
 * carries the video path and caption. The toggle buttons, crop views and sticker grid drive an
 * ImageEditorView through EditorTool changes.
 */
package net.meltetro.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.MentionRecyclerAdapter;
import net.meltetro.core.imageedit.ImageEditorView;
import net.meltetro.core.imageedit.enums.EditorTool;
import net.meltetro.interfaces.ChatActivityInterface;
import net.meltetro.model.Chat;
import net.meltetro.model.GalleryImage;
import net.meltetro.model.GroupMember;
import net.meltetro.util.EmojiAdapter;
import net.meltetro.util.GroupMemberMentionDataHolder;
import net.meltetro.util.ImageAdapter;
import net.meltetro.util.MentionUtils;
import net.meltetro.util.SingleMediaMentionDataHolder;

public class VideoEditActivity extends AppCompatActivity implements EmojiAdapter.EmojiSelectListener, View.OnClickListener, ImageAdapter.ImageSelectListener, CompoundButton.OnCheckedChangeListener, ImageEditorView.HistoryListener , ChatActivityInterface{
    /**
     * Used as the log tag and also passed to MentionRecyclerAdapter as its last constructor
     * argument.
     */
    private final String TAG = getClass().getSimpleName();
    private RecyclerView recyclerImages, recyclerEmoji;
    /**
     * Filled from the "extra_selected_images" extra; when non-null, its first entry is the video
     * that is played and sent, and it wins over path.
     */
    private ArrayList<GalleryImage> selectedImages;
    private ImageEditorView imgWorkPanel;
    private ImageAdapter adapterImages;
    private EmojiAdapter adapterEmoji;
    private VideoView videoWorkPanel;
    private ToggleButton tglDelete, tglCrop, tglEmoj, tglText, tglDraw;
    private CropImageView cropImageView;
    private RelativeLayout rytEmoji , lytCaption;
    private LinearLayout lytCropTool, lytText;
    private ImageView imgSend, imgUndo;
    private byte[] image;
    private EmojiEditText editCaption;
    private TextView txtCropDone, txtCropCancel;
    private EditText editText;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Fallback source read from the "videoPath" extra; the empty string is treated as no path in
     * initViews and in the send handler.
     */
    private String path = "";
    /**
     * Left as the empty string unless the intent supplies a non-empty value; only the value
     * "group" turns on mention handling in the caption watcher.
     */
    private String chatroomType = "";
    private ArrayList<GroupMember> groupMemberArrayList = new ArrayList<>();
    private MentionRecyclerAdapter mentionRecyclerAdapter;
    private LinearLayoutManager mentionLayoutManager;
    private RecyclerView mentionRecycler;
    /**
     * The length and cursor are captured in beforeTextChanged and afterTextChanged of the caption
     * watcher, and all four are handed to MentionUtils.afterTextChangedProcessingV2 so it can tell
     * how the edit moved existing tags.
     */
    int beforeTextChangeLength = 0, afterTextChangeLength = 0,beforeTextChangeCursor = 0,afterTextChangeCursor = 0;
    private String selectedText = "";
    /**
     * Holds the cursor index just after the most recently typed '@'; it is the start of the query
     * substring and the splice point used by selectedMemberToMention.
     */
    private int aliasPosition = -1; //capture the position of alias

    /**
     * The name of the last member inserted, stripped out of the query text so an already completed
     * mention does not keep filtering the list.
     */
    private String tagPplName = "";
    /**
     * These two 300-slot arrays are passed together to every MentionUtils call and finally to
     * SingleMediaMentionDataHolder on send, so they carry the mention data out of this screen.
     */
    int tagPosition[][] = new int[300][2];
    String [] memberPhoneNo = new String[300];
    int tagNumber = 0;
    /**
     * Each MentionUtils call returns the new value of this index, and the result is always stored
     * back here before the next call uses it.
     */
    int iPosition = 0; //tagposition index
    // initiate emoji popup
    public EmojiPopup emojiPopup;
    /**
     * Tracks the caption button state as null, "Emoji", "Keyboard" or "EmojiKeyboard"; the
     * imgCaption click handler picks its branch and the next state from this value.
     */
    private String buttonStatus;
    private XunApplication application;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getDataFromIntent must run before initViews, because initViews reads selectedImages,
        // path and groupMemberArrayList to set up the player and the mention adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        ButterKnife.bind(this);
        application = (XunApplication)getApplication();
        getDataFromIntent();
        // crash report
        ExceptionReporter.register(VideoEditActivity.this, "", application.isSendCrashReportOnOff());
        // Installs MyExceptionHandler as the default handler for uncaught exceptions on every
        // thread, replacing whatever default was set before this line.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(VideoEditActivity.this));
        initViews();
    }

    /**
     * Group members are copied from GroupMemberMentionDataHolder only when the chat type is
     * "group" and the holder reports data; otherwise the mention list stays empty.
     */
    private void getDataFromIntent() {
        if (getIntent() != null) {
            selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("extra_selected_images");
            path = getIntent().getStringExtra("videoPath");
            if(getIntent().getStringExtra("chatroomType") != null && !getIntent().getStringExtra("chatroomType").isEmpty()){
                chatroomType = getIntent().getStringExtra("chatroomType");
            }
            if (chatroomType.equals("group") && GroupMemberMentionDataHolder.hasData()){
                groupMemberArrayList.addAll(GroupMemberMentionDataHolder.getData());
            }
        }
    }

    private void initViews() {
        recyclerImages = findViewById(R.id.recycler_images);
        adapterImages = new ImageAdapter(this, selectedImages);
        adapterImages.setImageSelectListener(this);
        recyclerImages.setAdapter(adapterImages);
        recyclerImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        videoWorkPanel = findViewById(R.id.videoWorkPanel);
        videoWorkPanel.setVisibility(View.VISIBLE);
        MediaController mc = new MediaController(VideoEditActivity.this);
        mc.setAnchorView(videoWorkPanel);
        Uri videoUri = null;
        // A non-null gallery list takes priority over path; with one or zero entries the thumbnail
        // strip is hidden, since there is nothing to switch between.
        if (selectedImages != null) {
            if (selectedImages.size() <= 1) {
                recyclerImages.setVisibility(View.GONE);
            }
            File file = new File(selectedImages.get(0).getImgUrl());
            videoUri = Uri.fromFile(file);
            videoWorkPanel.setVideoPath(selectedImages.get(0).getImgUrl());
        } else if (!path.equals("")) {
            File file = new File(path);
            videoUri = Uri.fromFile(file);
        }
        videoWorkPanel.setMediaController(mc);
        videoWorkPanel.setVideoURI(videoUri);
        videoWorkPanel.requestFocus();
        // The prepared callback only logs the duration; start() below is called right away, and
        // VideoView holds playback until the player is prepared.
        videoWorkPanel.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "Duration = " + videoWorkPanel.getDuration());
            }
        });
        videoWorkPanel.start();

        rytEmoji = findViewById(R.id.rytEmoji);
        recyclerEmoji = findViewById(R.id.recycler_emoji);
        adapterEmoji = new EmojiAdapter();
        adapterEmoji.setEmojiSelectListener(this);
        recyclerEmoji.setAdapter(adapterEmoji);
        // Stickers are laid out in a four-column grid.
        recyclerEmoji.setLayoutManager(new GridLayoutManager(this, 4));
        mentionRecycler = findViewById(R.id.mentionRecyclerView);
        mentionLayoutManager = new LinearLayoutManager(this);

        mentionLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mentionRecycler.setLayoutManager(mentionLayoutManager);
        // The adapter gets the same member list twice, and the activity as both context and
        // callback, so picking a row comes back through selectedMemberToMention.
        mentionRecyclerAdapter = new MentionRecyclerAdapter(groupMemberArrayList,this,this,groupMemberArrayList,TAG);
        mentionRecycler.setAdapter(mentionRecyclerAdapter);
        mentionRecyclerAdapter.notifyDataSetChanged();

        imgSend = findViewById(R.id.imgSend);
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a gallery list is present, an empty list makes the tap do nothing;
                // otherwise the first item is returned through toCameraActivity and the list is
                // cleared afterwards.
                if (selectedImages != null) {
                    if (selectedImages.isEmpty()) return;
                    System.out.println("called selected Image-"+selectedImages.get(0).getImgUrl());
                    // The mention arrays travel through a static holder rather than the result
                    // intent; the group member holder is cleared so stale members are not reused
                    // next time.
                    SingleMediaMentionDataHolder.setData(tagPosition,memberPhoneNo);//set mentioned data into static variable
                    GroupMemberMentionDataHolder.clearData();
                    toCameraActivity(selectedImages.get(0).getImgUrl(), editCaption.getText().toString());
                    selectedImages.clear();
                } else if (!path.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("video", path);
                    intent.putExtra("caption", editCaption.getText().toString());
                    SingleMediaMentionDataHolder.setData(tagPosition,memberPhoneNo);//set mentioned data into static variable
                    GroupMemberMentionDataHolder.clearData();
                    setResult(RESULT_OK, intent);
                    finish();

                }
            }
        });

        editCaption = findViewById(R.id.editCaption);

        editCaption.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // ADJUST_PAN makes the soft keyboard pan the window instead of resizing it,
                // keeping the video layout intact while the caption is typed.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            }
        });

        editCaption.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            }
        });

        editCaption.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // While a finger is down, parents are told not to steal the gesture so the caption
                // can scroll; this is released on ACTION_UP, and returning false lets the EditText
                // still handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        editCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Length and cursor are recorded only in group chats, the only case where
                // afterTextChanged passes them on to MentionUtils.
                if (chatroomType.equals("group")){
                    beforeTextChangeLength = charSequence.toString().length();//get the beforetextlength
                    beforeTextChangeCursor = editCaption.getSelectionStart(); //cursor index
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Decides whether to show the member list. For example, with the text "hi @jo" and
                // the cursor at 6, aliasPosition is 4 (set when '@' was typed at index 3), the
                // query becomes "jo", and the character at 6-2-1=3 is '@', so the list is shown.
                if (chatroomType.equals("group")){
                    // used for check what symbol press by user
                    int cPosition = editCaption.getSelectionStart();
                    // The list is shown when the character just left of the cursor is '@', and the
                    // position after it is remembered as the start of the query.
                    if (cPosition>0){
                        char temp = charSequence.toString().charAt(cPosition -1);
                        if (temp == '@'){
                            mentionRecycler.setVisibility(View.VISIBLE);
                            aliasPosition = editCaption.getSelectionStart(); // capture the cursor position when the @ being entered
                        }
                        else {
                            mentionRecycler.setVisibility(View.GONE);
                        }
                    }

                    // The query is taken only when an '@' has been seen and the cursor has not
                    // moved in front of it, so substring never gets a start greater than its end.
                    if ((aliasPosition != -1) && (cPosition > 0) && (aliasPosition <= cPosition)){//cursor position is not before alias position
                        selectedText = charSequence.toString().substring(aliasPosition, cPosition);
                        selectedText = selectedText.replace(tagPplName,"");
                    }
                    mentionRecyclerAdapter.getFilter().filter(selectedText);

                    if (mentionRecyclerAdapter.getResultSize() == 0){
                        mentionRecycler.setVisibility(View.GONE);
                    }
                    if (cPosition >0){
                        // Guards against a negative index when the query is longer than the text
                        // before it; if the character before the query is not '@', the list is
                        // hidden.
                        if ((cPosition - selectedText.length() -1) >=0){ // check for @ before the typed text
                            char temp2 = charSequence.toString().charAt(cPosition - selectedText.length() -1);
                            if (temp2 == '@'){
                                mentionRecycler.setVisibility(View.VISIBLE);}
                            else {
                                mentionRecycler.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        mentionRecycler.setVisibility(View.GONE);
                    }
                }
                else {
                    mentionRecycler.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // cPosition and afterTextChangeCursor hold the same selection start; MentionUtils
                // receives both and returns the updated tag index.
                int cPosition = editCaption.getSelectionStart(); //cursor index
                afterTextChangeLength = editCaption.getText().toString().length(); //length of the text after the change
                afterTextChangeCursor = editCaption.getSelectionStart();
                if (chatroomType.equals("group")){
                    iPosition = MentionUtils.afterTextChangedProcessingV2(cPosition, afterTextChangeLength, beforeTextChangeLength,
                            tagPosition,"",editCaption,beforeTextChangeCursor,
                            afterTextChangeCursor,new ArrayList<>(),memberPhoneNo,iPosition,application);
                }
            }
        });
        // The popup is anchored to the activity's content root and types into the caption field.
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(android.R.id.content)).build(editCaption);

        findViewById(R.id.imgBack).setOnClickListener(this);
        imgUndo = findViewById(R.id.imgUndo);
        imgUndo.setOnClickListener(this);
        tglDelete = findViewById(R.id.tglDelete);
        tglCrop = findViewById(R.id.tglCrop);
        tglEmoj = findViewById(R.id.tglEmoj);
        tglText = findViewById(R.id.tglText);
        tglDraw = findViewById(R.id.tglDraw);
        tglDelete.setOnCheckedChangeListener(this);
        tglCrop.setOnCheckedChangeListener(this);
        tglEmoj.setOnCheckedChangeListener(this);
        tglText.setOnCheckedChangeListener(this);
        tglDraw.setOnCheckedChangeListener(this);

        lytCropTool = findViewById(R.id.lytCropTool);
        lytCaption = findViewById(R.id.lytCaption);
        lytText = findViewById(R.id.lytText);

        final ImageView imgCaption = findViewById(R.id.imgCaption);

        imgCaption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                //Use OnClickListener to toggle our emoji from (ABC -> Smiley Face) or vice versa
                final int drawableRes;
                // A null status opens the popup and moves to "Emoji"; "Emoji" dismisses it, resets
                // to null and also hides the soft keyboard; the Keyboard and EmojiKeyboard states
                // swap with each other, toggling the popup each time.
                if (getButtonStatus() == null)
                {
                    setButtonStatus("Emoji");
                    drawableRes = R.drawable.arrow_down;
                    // Toggle emoji popup
                    imgCaption.setImageResource(drawableRes);
                    emojiPopup.toggle();

                }
                else if (getButtonStatus() == "Emoji")
                {
                    setButtonStatus(null);
                    drawableRes = R.drawable.emoji;
                    // Close emoji popup
                    imgCaption.setImageResource(drawableRes);
                    emojiPopup.dismiss();
                    closeKeyboard();

                }
                else if (getButtonStatus() == "Keyboard")
                {
                    setButtonStatus("EmojiKeyboard");
                    drawableRes = R.drawable.keypad;
                    // Toggle emoji popup
                    imgCaption.setImageResource(drawableRes);
                    emojiPopup.toggle();

                }
                else if (getButtonStatus() == "EmojiKeyboard")
                {
                    setButtonStatus("Keyboard");
                    drawableRes = R.drawable.emoji;
                    // Toggle emoji popup
                    imgCaption.setImageResource(drawableRes);
                    emojiPopup.toggle();

                }
            }
        });

    }

    @Override
    public void onEmojiSelect(int emojiId) {
        rytEmoji.setVisibility(View.GONE);
        tglEmoj.setChecked(false);
        imgWorkPanel.changeTool(EditorTool.NONE);
        attachEmoji(BitmapFactory.decodeResource(getResources(), emojiId));
    }

    private void attachEmoji(Bitmap emoji) {
        imgWorkPanel.addSticker(emoji);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgUndo:
                // Each toggle is unchecked before undo; every one whose state changes re-enters
                // onCheckedChanged, so panels close before the history step.
                tglDelete.setChecked(false);
                tglCrop.setChecked(false);
                tglEmoj.setChecked(false);
                tglText.setChecked(false);
                tglDraw.setChecked(false);
                imgWorkPanel.undo();
                break;
            case R.id.txtCropCancel:
                lytCropTool.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                lytCaption.setVisibility(View.VISIBLE);
                break;
            case R.id.txtCropDone:
                // The cropped bitmap replaces the editor image; unchecking tglCrop then runs its
                // else branch, which hides the crop tools and shows the caption again.
                Bitmap currentCroppedBitmap = cropImageView.getCroppedImage();
                imgWorkPanel.setCropImage(currentCroppedBitmap);
                tglCrop.setChecked(false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("tag","here");
        finish();
    }

    /**
     * The intent is used only as result data carrying the "video" and "caption" extras; its target
     * class is never started from here.
     */
    public void toCameraActivity(String absolutePath, String caption) {
        Intent intent = new Intent(VideoEditActivity.this, Testing.class);
        intent.putExtra("video", absolutePath);
        intent.putExtra("caption", caption);
        setResult(RESULT_OK
                , intent);
        finish();
    }


    @Override
    public void onImageSelect(GalleryImage image, int position) {
        Glide.with(this)
                .load(image.getImgUrl())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imgWorkPanel.resetImage(resource);
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tglDelete:
                tglText.setChecked(false);
                tglDraw.setChecked(false);
                tglEmoj.setChecked(false);
                lytCaption.setVisibility(View.GONE);
                lytText.setVisibility(View.GONE);
                lytCropTool.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                imgWorkPanel.delete();
                break;
            case R.id.tglCrop:
                if (isChecked) {
                    tglText.setChecked(false);
                    tglDraw.setChecked(false);
                    tglEmoj.setChecked(false);
                    lytCaption.setVisibility(View.GONE);
                    lytText.setVisibility(View.GONE);
                    lytCropTool.setVisibility(View.VISIBLE);
                    cropImageView.setVisibility(View.VISIBLE);
                    Bitmap currentBitmap = imgWorkPanel.getCurrentBitmap();
                    // With no current bitmap the crop views are already visible but stay empty,
                    // and the method returns without loading an image.
                    if (currentBitmap == null) {
                        return;
                    }
                    cropImageView.setImageBitmap(currentBitmap);
                } else {
                    lytCropTool.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.GONE);
                    lytCaption.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tglEmoj:
                // Checking emoji shows the sticker grid and switches the editor to the sticker
                // tool; unchecking hides the grid and clears the tool.
                if (isChecked) {
                    tglText.setChecked(false);
                    tglDraw.setChecked(false);
                    tglCrop.setChecked(false);
                    rytEmoji.setVisibility(View.VISIBLE);
                    imgWorkPanel.changeTool(EditorTool.STICKERS);
                } else {
                    rytEmoji.setVisibility(View.GONE);
                    imgWorkPanel.changeTool(EditorTool.NONE);
                }
                break;
            case R.id.tglText:
                // The text tool hides the crop tools and the caption bar while its own panel is
                // open, and brings the caption back when it closes.
                if (isChecked) {
                    tglEmoj.setChecked(false);
                    tglDraw.setChecked(false);
                    tglCrop.setChecked(false);
                    lytText.setVisibility(View.VISIBLE);
                    lytCropTool.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.GONE);
                    lytCaption.setVisibility(View.GONE);
                } else {
                    lytText.setVisibility(View.GONE);
                    lytCaption.setVisibility(View.VISIBLE);
                    imgWorkPanel.changeTool(EditorTool.NONE);
                }
                break;
            case R.id.tglDraw:
                if (isChecked) {
                    tglText.setChecked(false);
                    tglEmoj.setChecked(false);
                    tglCrop.setChecked(false);
                    imgWorkPanel.changeTool(EditorTool.DRAWING);
                } else {
                    imgWorkPanel.changeTool(EditorTool.NONE);
                }
        }
    }

    @Override
    public void onHistory(int count) {
        // A history count above zero shows undo; INVISIBLE rather than GONE keeps the button's
        // layout space so the toolbar does not shift.
        if (count > 0) {
            imgUndo.setVisibility(View.VISIBLE);
        } else {
            imgUndo.setVisibility(View.INVISIBLE);
        }
    }
    public void closeKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the caption field's window token.
        inputManager.hideSoftInputFromWindow(editCaption.getWindowToken(), 0);
    }

    public String getButtonStatus()
    {
        return buttonStatus;
    }

    public void setButtonStatus(String buttonStatus)
    {
        this.buttonStatus = buttonStatus;
    }

    private InputStream getInputStreamFromUri(String localPath) {
        InputStream inputStream = null;
        try {
            File imgFile = new File(localPath);
            inputStream = new FileInputStream(imgFile);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "getInputStreamFromUri: exception while opening input stream from file. try from content resolver");

            try {
                Uri fileUri = Uri.fromFile(new File(localPath));
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                inputStream = contentResolver.openInputStream(fileUri);
            } catch (FileNotFoundException e2) {
                Log.e(TAG, "getInputStreamFromUri: exception while opening input stream from content resolver. returning");
                return null;
            }

        }
        return inputStream;
    }

    /**
     * Scales so the longer side equals newSize while keeping the aspect ratio. For example,
     * 1920x1080 with newSize 640 gives a ratio of about 1.778 and a size of 640x360, while
     * 1080x1920 gives 360x640. A square image has ratio 1, takes the else branch and becomes
     * newSize by newSize.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float ratio = width / (float) height;

        if (ratio > 1) {
            width = newSize;
            height = (int) (width / ratio);
        } else {
            height = newSize;
            width = (int) (height * ratio);
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, width, height, true);
        return resizedBitmap;
    }

    private Bitmap reduceByteCount(Bitmap bitmapOriginal, Bitmap.Config inConfig, int targetWidth){
        Bitmap bitmapResized = Bitmap.createBitmap(targetWidth,targetWidth,inConfig);
        Canvas c = new Canvas(bitmapResized);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        c.drawBitmap(bitmapOriginal,0,0,paint);
        return bitmapResized;
    }


    @Override
    public void selectedMemberToMention(String phoneNo,String tagPneName) {
        String tempString = editCaption.getText().toString().substring(0,aliasPosition)+
                tagPneName +" "+editCaption.getText().toString().substring(aliasPosition+selectedText.length(),editCaption.getText().length()); //get the sentence after change
        selectedText ="";
        tagPplName = tagPneName;
        editCaption.setText(tempString);
        // MentionUtils records the new tag against the chosen phone number and returns the next
        // tag index, which replaces iPosition.
        iPosition = MentionUtils.selectedMemberToMentionProcessingV2(tagPosition,memberPhoneNo,phoneNo,aliasPosition,tagPneName,iPosition,tempString,editCaption,application);
        mentionRecycler.setVisibility(View.GONE);
        editCaption.setSelection(aliasPosition+tagPneName.length()+1);
    }


    /**
     * The callbacks from here to the end have empty bodies, so any call to them has no effect on
     * this screen.
     */
    @Override
    public void updatemProgressUpdater(SeekBar pb, ImageView play, ImageView pause, int position) {

    }
    @Override
    public void updateChatroomToolbar(int i) {

    }

    @Override
    public void checkVoiceSeekBarAndNullIt(SeekBar mSeekBar) {

    }

    @Override
    public void getGroupedMediaTotalFileSize(int Size) {

    }

    @Override
    public void getGroupedImageData(String[] absolutePaths, String imageMsgType) {
    }

    @Override
    public void onGroupedMediaDownloadClick(int position, Chat chat) {

    }

    @Override
    public void onDownloadClick(int position, int mediaType) {

    }

    @Override
    public void onVoiceMessageButtonsClick(int position, int viewID) {

    }


    @Override
    public void onMessageItemClick(int position) {

    }

    @Override
    public void redirectReplyMsg(String phoneNumber) {

    }
}
