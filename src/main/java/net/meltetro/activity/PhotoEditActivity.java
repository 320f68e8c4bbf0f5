/*
 * Lets the user edit media before it goes back to a chat screen: either one image or a pager of
 * several picked images and videos, with stickers, text, brush drawing, crop and rotate, and a
 * caption that supports @-mentions in group chats. Intent extras decide the mode, and a null
 * selectedImages means single-image mode. initViews wires the views, and setupPhotoEditView builds
 * one canvas and editor per item and compresses copies in the background. imageEditor is switched
 * to the current page's editor, and madeFiles records the copies written here so deleteFile skips
 * picked originals. Sending saves the shown canvas, then toChatActivity sets the result and
 * finishes.
 */
package net.meltetro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import de.quist.app.errorreporter.ExceptionReporter;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.MentionRecyclerAdapter;
import net.meltetro.adapters.PhotoEditAdapter;
import net.meltetro.core.imageedit.ImageEditorView;
import net.meltetro.dialog.LoadingDialog;
import net.meltetro.dialog.PhotoEditTextDialog;
import net.meltetro.fragment.PhotoEditCropRotateFragment;
import net.meltetro.interfaces.ChatActivityInterface;
import net.meltetro.model.Chat;
import net.meltetro.model.GalleryImage;
import net.meltetro.model.GroupMember;
import net.meltetro.uicomponents.CustomViewPager;
import net.meltetro.util.EmojiAdapter;
import net.meltetro.util.General;
import net.meltetro.util.GroupMemberMentionDataHolder;
import net.meltetro.util.ImageAdapter;
import net.meltetro.util.MediaController;
import net.meltetro.util.MentionUtils;
import net.meltetro.util.SingleMediaMentionDataHolder;

/**
 * Acts as the listener for the emoji grid, clicks, the thumbnail strip, the three tool toggles,
 * undo history, the text dialog and the crop fragment. The chat-screen callbacks near the end have
 * empty bodies. selectedMemberToMention is the one overridden callback that does work, driven by
 * the mention list that receives this activity.
 */
public class PhotoEditActivity extends AppCompatActivity implements EmojiAdapter.EmojiSelectListener,
        View.OnClickListener,
        ImageAdapter.ImageSelectListener,
        CompoundButton.OnCheckedChangeListener,
        ImageEditorView.HistoryListener,
        PhotoEditTextDialog.DialogEditTextListener,
        PhotoEditCropRotateFragment.CropEditListener,
        ChatActivityInterface {

    private final String TAG = this.getClass().getSimpleName();
    private Toolbar toolbar;
    private TextView txtCropCancel, txtCropDone, chatroomInitial;
    private FrameLayout frame;
    private RelativeLayout lytCaption, rytEmoji;
    /**
     * The editor that every edit action (undo, brush, text, sticker, save, flatten) is applied to.
     * In single mode it wraps the layout's own canvas. In multi mode it is replaced by the first
     * page's editor and then by whichever page becomes current, so it must be switched before
     * edits reach the shown page.
     */
    private PhotoEditor imageEditor;
    private CustomViewPager viewPager;
    private CropImageView cropImageView;
    private ImageButton btnUndo, btnDelete, btnCrop;
    private LinearLayout editBar, lytCropTool, lytText;
    private EditText editText;
    private ToggleButton tglEmoj, tglText, tglDraw;
    private RecyclerView recyclerEmoji, recyclerImages, mentionRecycler;

    public EmojiPopup emojiPopup;
    private EmojiAdapter adapterEmoji;
    private MentionRecyclerAdapter mentionRecyclerAdapter;

    private ImageView imgAdd, chatroomImage, imgSend, imgCaption;
    private LinearLayout captionLine;

    private EmojiEditText editCaption;
    private ImageAdapter adapterImages;
    private PhotoEditAdapter photoEditAdapter;
    /**
     * Read from the serializable extra "moreImagePath". A null value selects single-image mode;
     * most methods branch on that null check. Each entry carries its own path, caption and mention
     * arrays, and those entries are what is returned to the caller.
     */
    public ArrayList<GalleryImage> selectedImages;
    /**
     * Holds the same GalleryImage objects as selectedImages, in the same order, and backs the
     * thumbnail strip. Because the objects are shared, a path or caption changed on a
     * selectedImages entry shows up here too.
     */
    private ArrayList<GalleryImage> displayImage = new ArrayList<>();
    /**
     * Kept in step with imageEditorArray and selectedImages: index i of all three belongs to the
     * same item. The pager adapter and the page-change listener read them by that shared index.
     */
    private ArrayList<PhotoEditorView> photoEditCanvasArray = new ArrayList<>();
    private PhotoEditorView photoEditCanvas;
    private byte[] image;
    /**
     * Single-image mode only. It is first the "imagePath" extra and is then replaced by the path
     * of the compressed copy. It stays null when the extra is missing. Saving writes over this
     * file, and deleteFile removes it.
     */
    private String path;
    private boolean keyboardVisible = false;
    private boolean sendSingle = false;
    /**
     * Set by the send button. Save callbacks check it to decide whether to leave the screen once
     * the file is written. Saves started by tapping a thumbnail leave it false and so only persist
     * the edits. A failed multi-mode save clears it.
     */
    private boolean imgSendClicked = false;
    private FragmentTransaction cropEditFragmentTransaction;
    private PhotoEditCropRotateFragment cropRotateFragment;
    private ArrayList<PhotoEditor> imageEditorArray = new ArrayList<>();
    /** The copies this screen has written (compressed or saved). Only these are ever deleted. */
    private HashSet<String> madeFiles = new HashSet<>();
    private int emojiKeyboardHeight = 0;
    private String profilePicPath = "";
    private String chatroomType = "";
    private String tagName = "";
    private String defaultColor = "";
    private String parentActivity = "";
    private LinearLayoutManager mentionLayoutManager;

    private XunApplication application;
    /**
     * Caption-icon state: null (nothing open), "Emoji", "EmojiKeyboard" or "Keyboard". Touching
     * the caption sets "EmojiKeyboard", and the imgCaption click handler moves between the states.
     */
    private String buttonStatus;
    private ArrayList<GroupMember> groupMemberArrayList = new ArrayList<>();

    /**
     * Last visible window height seen by the layout listener. It starts at 0, so the first layout
     * pass counts as growth and sets the caption bar and add button for the parent screen.
     */
    private int tempHeight;
    private String position;

    /**
     * Length and cursor snapshots taken before and after each caption change. They are passed to
     * MentionUtils so it can shift or drop recorded mentions when text is inserted or deleted.
     */
    int beforeTextChangeLength = 0;
    int afterTextChangeLength = 0;
    int beforeTextChangeCursor = 0;
    int afterTextChangeCursor = 0;

    /**
     * selectedText is the text typed after the last '@' and is used as the mention filter.
     * aliasPosition is the index just after that '@', or -1 until one is typed. tagPplName is the
     * last inserted name, which is stripped from later filter text.
     */
    private String selectedText = "";
    private int aliasPosition = -1;
    private String tagPplName = "";
    /**
     * Mention records for the single-image caption, with room for 300 entries; in multi mode each
     * GalleryImage supplies its own pair. iPosition is the value that MentionUtils returns and
     * receives back on its next call.
     */
    int[][] tagPosition = new int[300][2];
    String[] memberPhoneNo = new String[300];
    int tagNumber = 0;
    private View modifyTextRootView;

    private final String PHOTO_URL = "photo_uri";
    private final String ROTATION_ANGLE = "rotation";
    private final int CROP_ACTIVITY_RESULT = 101;
    /**
     * Angle taken from the crop fragment. It is passed to addText and addImage and used to rotate
     * flattened bitmaps. saveImageToAppFolder resets it to 0 after the rotation has been baked
     * into the canvas.
     */
    private int rotationAngle = 0;
    private int originalHeight;

    public ExceptionReporter reporter;

    PhotoEditTextDialog mPhotoEditTextDialog;

    private final String photoEditorInstance = "restoredPhotoEditorInstance";

    int iPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: getDataFromIntent must run before initViews, which reads chatroomType,
        // path, profilePicPath and the member list. selectedImages must also be read before
        // initViews, which shows or hides the strip and delete button from it. setupPhotoEditView
        // comes last because it uses adapterImages, editBar and the listeners built in initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoedit);
        application = (XunApplication) getApplication();
        ButterKnife.bind(this);
        getDataFromIntent();
        selectedImages = (ArrayList<GalleryImage>) getIntent().getSerializableExtra("moreImagePath");
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
        initViews();
        setupPhotoEditView();

    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        chatroomImage = findViewById(R.id.imgProfile);
        chatroomInitial = findViewById(R.id.photoedit_chatroomInitial);

        // The chat type picks how the toolbar avatar is drawn from the profile picture bytes; an
        // unmatched type leaves both avatar views as laid out. Business chats also pass tagName
        // and defaultColor.
        if (chatroomType.equals("private") || chatroomType.equals("livechat")) {
            General.displayPersonalPicture(application, application.getScreenDensity(),
                    chatroomInitial,
                    chatroomImage,
                    General.readImageFile(profilePicPath),
                    null,
                    null,
                    null);
        } else if (chatroomType.equals("group")) {
            General.displayGroupPicture(application, application.getScreenDensity(),
                    chatroomInitial,
                    chatroomImage,
                    General.readImageFile(profilePicPath),
                    null,
                    null);
        } else if (chatroomType.equals("business")) {
            General.displayBusinessDepartment(application, application.getScreenDensity(),
                    chatroomInitial,
                    chatroomImage,
                    General.readImageFile(profilePicPath),
                    tagName,
                    defaultColor);
        }

        frame = findViewById(R.id.photoedit_frame);
        frame.setOnClickListener(this);
        recyclerImages = findViewById(R.id.recycler_images);
        adapterImages = new ImageAdapter(PhotoEditActivity.this, displayImage);
        adapterImages.setImageSelectListener(this);
        recyclerImages.setAdapter(adapterImages);
        recyclerImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        editBar = findViewById(R.id.edit_bar);

        photoEditCanvas = findViewById(R.id.photoedit_photoeditor);
        // Single-mode editor over the layout's canvas, with pinch-scalable text. In multi mode
        // setupPhotoEditView later points imageEditor at the first page's editor, and the listener
        // below then affects only this layout canvas.
        imageEditor = new PhotoEditor.Builder(this, photoEditCanvas)
                .setPinchTextScalable(true) // set flag to make text scalable when pinch
                .build(); // build photo editor sdk


        photoEditCanvas.setOnClickListener(this);

        imageEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, int colorCode) {
                Log.d(TAG, "setOnPhotoEditorListener onEditTextChangeListener");
                editAddedText(rootView, text, colorCode);
            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                // Undo is shown while the editor reports at least one added view, and hidden (not
                // removed from layout) at zero, so the toolbar keeps its spacing.
                if (numberOfAddedViews > 0) {
                    btnUndo.setVisibility(View.VISIBLE);
                } else {
                    btnUndo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onRemoveViewListener(int numberOfAddedViews) {
                // A removed view may be the text being edited, so the text dialog is closed and
                // the caption bar restored before undo visibility is updated.
                deactivateText();

                if (numberOfAddedViews > 0) {
                    btnUndo.setVisibility(View.VISIBLE);
                } else {
                    btnUndo.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

            }

            @Override
            public void onStartViewChangeListener(ViewType viewType) {
                Log.d(TAG, "setOnPhotoEditorListener onStartViewChangeListener: A callback when user start dragging a view ");
            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {
                Log.d(TAG, "setOnPhotoEditorListener onStopViewChangeListener: A callback when user stop/up touching a view ");

            }
        });

        // Multi mode shows the thumbnail strip. Single mode hides it and has Glide decode the
        // compressed copy into the canvas's source image; the bitmap arrives later on the main
        // thread, after initViews has returned.
        if (selectedImages != null && selectedImages.size() > 0) {
            recyclerImages.setVisibility(View.VISIBLE);
        } else if (!path.isEmpty() && !path.equals(null)) {
            recyclerImages.setVisibility(View.GONE);
            Log.i("tag", "imagePath=>" + path);
            Glide.with(this)
                    .load(path)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            photoEditCanvas.getSource().setImageBitmap(resource);
                        }
                    });
        }

        rytEmoji = findViewById(R.id.rytEmoji);
        recyclerEmoji = findViewById(R.id.recycler_emoji);
        adapterEmoji = new EmojiAdapter();
        adapterEmoji.setEmojiSelectListener(PhotoEditActivity.this);
        recyclerEmoji.setAdapter(adapterEmoji);
        recyclerEmoji.setLayoutManager(new GridLayoutManager(this, 4));

        mentionRecycler = findViewById(R.id.mentionRecyclerView);
        mentionLayoutManager = new LinearLayoutManager(this);
        mentionLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mentionRecycler.setLayoutManager(mentionLayoutManager);

        mentionRecyclerAdapter = new MentionRecyclerAdapter(groupMemberArrayList, PhotoEditActivity.this, this, groupMemberArrayList, TAG);
        mentionRecycler.setAdapter(mentionRecyclerAdapter);
        mentionRecyclerAdapter.notifyDataSetChanged();

        imgSend = findViewById(R.id.imgSend);
        imgSend.setOnClickListener(this);
        imgAdd = findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(this);

        captionLine = findViewById(R.id.captionLine);
        editCaption = findViewById(R.id.editCaption);
        // Pan mode keeps the focused caption visible above the soft keyboard instead of resizing
        // the layout.
        editCaption.setOnFocusChangeListener((v, hasFocus) -> getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
        // Touching the caption switches the bottom bar to typing mode: it hides the add button,
        // shows the emoji icon and sets status "EmojiKeyboard". The parent is told not to
        // intercept until ACTION_UP, so a horizontal drag in the field is not taken by the pager.
        // Returning false lets the EditText still place the cursor and take focus.
        editCaption.setOnTouchListener((v, event) -> {

            imgAdd.setVisibility(View.GONE);
            imgCaption.setVisibility(View.VISIBLE);
            captionLine.setVisibility(View.VISIBLE);
            imgCaption.setImageResource(R.drawable.emoji);
            setButtonStatus("EmojiKeyboard");

            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        editCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The pre-change length and cursor are recorded only in group chats, the only chat
                // type that tracks mentions.
                if (chatroomType.equals("group")) {
                    beforeTextChangeLength = charSequence.toString().length();
                    beforeTextChangeCursor = editCaption.getSelectionStart();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (chatroomType.equals("group")) {
                    // If the character just before the cursor is '@', the mention list opens and
                    // aliasPosition marks the query start. For example, typing "hi @" leaves the
                    // cursor at 4, charAt(3) is '@', and aliasPosition becomes 4.
                    int cursorPosition = editCaption.getSelectionStart();
                    if (cursorPosition > 0) {
                        char c = charSequence.toString().charAt(cursorPosition - 1);
                        if (c == '@') {
                            mentionRecycler.setVisibility(View.VISIBLE);
                            aliasPosition = editCaption.getSelectionStart();

                        } else {
                            mentionRecycler.setVisibility(View.GONE);
                        }
                    }

                    // The query is the text from aliasPosition to the cursor, with the last
                    // inserted name removed. Continuing the example, "hi @jo" with the cursor at 6
                    // gives selectedText "jo". If the cursor has moved before aliasPosition, the
                    // previous query is kept.
                    if (aliasPosition != -1 && cursorPosition > 0) {
                        if (aliasPosition <= cursorPosition) {
                            selectedText = charSequence.toString().substring(aliasPosition, cursorPosition);
                            selectedText = selectedText.replace(tagPplName, "");
                        }
                    }


                    // The mention list is filtered by the query and hidden when the adapter
                    // reports no matching members.
                    mentionRecyclerAdapter.getFilter().filter(selectedText);
                    if (mentionRecyclerAdapter.getResultSize() == 0) {
                        mentionRecycler.setVisibility(View.GONE);
                    }

                    // The list stays visible only while the character just before the query is
                    // still '@'. For "hi @jo" with the cursor at 6, index 6 - 2 - 1 = 3 holds '@',
                    // so the list stays open. An empty caption or a cursor at 0 hides it.
                    if (cursorPosition > 0) {
                        if (cursorPosition - selectedText.length() - 1 >= 0) {
                            char c = charSequence.toString().charAt(cursorPosition - selectedText.length() - 1);
                            if (c == '@') {
                                mentionRecycler.setVisibility(View.VISIBLE);

                            } else {
                                mentionRecycler.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        mentionRecycler.setVisibility(View.GONE);
                    }
                } else {
                    mentionRecycler.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The caption is stored on the selected entry in every chat type, but mention
                // records are updated only in group chats. In multi mode the entry's own
                // tagPosition and memberPhoneNo arrays are used; in single mode the activity's
                // arrays are used. The bounds check on getSelectedPos keeps the write within the
                // list.
                int cPosition = editCaption.getSelectionStart();
                afterTextChangeLength = editCaption.getText().toString().length();
                afterTextChangeCursor = editCaption.getSelectionStart();

                if (selectedImages != null && adapterImages.getSelectedPos() < selectedImages.size()) {
                    selectedImages.get(adapterImages.getSelectedPos()).setImgCaption(String.valueOf(editCaption.getText()));
                    if (chatroomType.equals("group")) {
                        iPosition = MentionUtils.afterTextChangedProcessingV2(cPosition, afterTextChangeLength, beforeTextChangeLength, selectedImages.get(adapterImages.getSelectedPos()).getTagPosition(), "", editCaption, beforeTextChangeCursor, afterTextChangeCursor, new ArrayList<>(), selectedImages.get(adapterImages.getSelectedPos()).getMemberPhoneNo(), iPosition, application);
                    }
                } else {
                    if (chatroomType.equals("group")) {
                        iPosition = MentionUtils.afterTextChangedProcessingV2(cPosition, afterTextChangeLength, beforeTextChangeLength, tagPosition, "", editCaption, beforeTextChangeCursor, afterTextChangeCursor, new ArrayList<>(), memberPhoneNo, iPosition, application);
                    }
                }

            }
        });

        // Detects the soft keyboard closing by watching the visible window height. For example,
        // going from 1100 px while the keyboard is open back to 1920 px is growth, so the caption
        // bar and add button come back (hidden for a camera parent) and the emoji icon is hidden.
        // Shrinking only records the new height.
        findViewById(R.id.photolayout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = computeUsableHeight();
                Log.i(TAG, "ongloballayout " + tempHeight);
                Log.i(TAG, "ongloballayout " + heightDiff);
                if (heightDiff != tempHeight) {
                    // usable height grew, so the keyboard was closed
                    if (heightDiff - tempHeight > 0) {
                        if (parentActivity.equals("CameraActivity")) {
                            imgAdd.setVisibility(View.GONE);
                            captionLine.setVisibility(View.GONE);
                        } else {
                            imgAdd.setVisibility(View.VISIBLE);
                            captionLine.setVisibility(View.VISIBLE);
                        }

                        imgCaption.setVisibility(View.GONE);
                    }
                    tempHeight = heightDiff;
                }
            }
        });

        imgCaption = findViewById(R.id.imgCaption);
        // A switch on a null String throws, so the null state is handled first: it opens the emoji
        // popup with the arrow icon. From "Emoji" it closes both popup and keyboard.
        // "EmojiKeyboard" and "Keyboard" swap between the emoji popup and the text keyboard and
        // change the icon to match.
        imgCaption.setOnClickListener(v -> {
            if (getButtonStatus() == null) {
                Log.i("tag", "button status = " + getButtonStatus());
                setButtonStatus("Emoji");
                imgCaption.setImageResource(R.drawable.arrow_down);
                emojiPopup.toggle();
            } else {
                switch (getButtonStatus()) {
                    case "Emoji":
                        setButtonStatus(null);
                        imgCaption.setImageResource(R.drawable.emoji);
                        emojiPopup.dismiss();
                        closeKeyboard();
                        break;
                    case "EmojiKeyboard":
                        setButtonStatus("Keyboard");
                        imgCaption.setImageResource(R.drawable.keypad);
                        emojiPopup.toggle();
                        break;
                    case "Keyboard":
                        setButtonStatus("EmojiKeyboard");
                        imgCaption.setImageResource(R.drawable.emoji);
                        emojiPopup.toggle();
                        break;
                }
            }
        });
        imgCaption.setVisibility(View.GONE);
        // The popup is built over the content root and inserts into editCaption. The icon listener
        // above uses it only on a click, after this assignment has run.
        emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(android.R.id.content)).build(editCaption);

        btnUndo = findViewById(R.id.photoedit_undo_btn);
        btnUndo.setVisibility(View.INVISIBLE);
        btnUndo.setOnClickListener(this);

        btnDelete = findViewById(R.id.photoedit_delete_btn);
        // In single mode there is no list to remove from, so the delete button is hidden.
        if (selectedImages == null) {
            btnDelete.setVisibility(View.GONE);
        }
        btnDelete.setOnClickListener(this);

        btnCrop = findViewById(R.id.photoedit_crop_btn);
        btnCrop.setOnClickListener(this);

        tglEmoj = findViewById(R.id.tglEmoj);
        tglText = findViewById(R.id.tglText);
        tglDraw = findViewById(R.id.tglDraw);

        tglEmoj.setOnCheckedChangeListener(this);
        tglText.setOnCheckedChangeListener(this);
        tglDraw.setOnCheckedChangeListener(this);

        lytCaption = findViewById(R.id.lytCaption);
        lytText = findViewById(R.id.lytText);
        editText = findViewById(R.id.editText);
    }


    /**
     * Runs only in multi mode with at least one item. For each item it creates a canvas and an
     * editor with the same listener behaviour as the single-mode editor. It then sets up the
     * pager, the thumbnail list and background compression.
     */
    private void setupPhotoEditView() {
        if (selectedImages != null) {
            if (selectedImages.size() > 0) {
                for (GalleryImage photoItem : selectedImages) {
                    // The index from indexOf is used to reach the canvas just appended, which
                    // relies on both arrays growing by one per item.
                    int index = selectedImages.indexOf(photoItem);

                    photoEditCanvasArray.add(new PhotoEditorView(this));
                    imageEditorArray.add(new PhotoEditor.Builder(this, photoEditCanvasArray.get(index))
                            .setPinchTextScalable(true) // set flag to make text scalable when pinch
                            .build()); // build photo editor sdk

                    imageEditorArray.get(index).setOnPhotoEditorListener(new OnPhotoEditorListener() {
                        @Override
                        public void onEditTextChangeListener(View rootView, String text, int colorCode) {
                            Log.i(TAG, "imageEditorArray onEditTextChangeListener override trigger");
                            editAddedText(rootView, text, colorCode);
                        }

                        @Override
                        public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                            Log.i(TAG, "imageEditorArray onAddViewListener override trigger");

                            if (numberOfAddedViews > 0) {
                                btnUndo.setVisibility(View.VISIBLE);
                            } else {
                                btnUndo.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onRemoveViewListener(int numberOfAddedViews) {
                            Log.i(TAG, "imageEditorArray onRemoveListener override trigger");
                            deactivateText();

                            if (numberOfAddedViews > 0) {
                                btnUndo.setVisibility(View.VISIBLE);
                            } else {
                                btnUndo.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

                        }

                        @Override
                        public void onStartViewChangeListener(ViewType viewType) {

                        }

                        @Override
                        public void onStopViewChangeListener(ViewType viewType) {

                        }
                    });
                }

                viewPager = findViewById(R.id.viewPager);

                // The pager adapter gets the item list and both parallel arrays. imageEditor
                // starts on page 0 to match the pager's first page.
                photoEditAdapter = new PhotoEditAdapter(this, selectedImages, photoEditCanvasArray, imageEditorArray);
                viewPager.setAdapter(photoEditAdapter);
                imageEditor = imageEditorArray.get(0);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // must reset the mode
                        resetActivityView();

                        photoEditCanvas = photoEditCanvasArray.get(position);
                        imageEditor = imageEditorArray.get(position);
                        // selectedPos is updated before setText below. The caption watcher writes
                        // the text back to the entry at getSelectedPos, so the restored caption
                        // lands on the new page and not the old one.
                        adapterImages.selectedPos = position;

                        // Videos cannot be drawn on, so the edit bar is hidden for them.
                        if (selectedImages.get(position).getType().equals("video")) {
                            editBar.setVisibility(View.GONE);
                        } else {
                            editBar.setVisibility(View.VISIBLE);
                        }
                        
                        if (selectedImages.get(position).getImgCaption() != null) {
                            editCaption.setText(selectedImages.get(position).getImgCaption());
                        } else {
                            editCaption.setText("");
                        }

                        Log.i(TAG, "onPageSelected pos" + position);

                        // Only logs the current item's file size; nothing else reads it.
                        File file = new File(selectedImages.get(position).getImgUrl());
                        Log.i(TAG, "onPageSelected adapterImages.selectedPos " + file.length());

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        Log.i(TAG, "onPageScrollStateChanged " + state);
                    }
                });

                // The first page never fires onPageSelected, so the edit bar is set here from item
                // 0's type.
                if (selectedImages.get(0).getType().equals("image")) {
                    editBar.setVisibility(View.VISIBLE);
                } else {
                    editBar.setVisibility(View.GONE);
                }

                if (selectedImages.size() > 0) {
                    // displayImage is filled here, before the compression task below reads it by
                    // index.
                    for (int d = 0; d < selectedImages.size(); d++) {
                        displayImage.add(selectedImages.get(d));
                        adapterImages.notifyDataSetChanged();
                    }
                }

                // Compression runs off the main thread, and keepCopy then rewrites each entry's
                // imgUrl in place on the UI thread. displayImage holds the same GalleryImage
                // objects, so the thumbnail strip sees the new paths too. displayImage must already
                // be filled before this task starts, because it is read by the same index.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        // The path is read into source before compressing. keepCopy can then tell
                        // whether a save replaced the entry's path while this item was being
                        // compressed.
                        for (int i = 0; i < selectedImages.size(); i++) {
                            String source = selectedImages.get(i).getImgUrl();

                            if (selectedImages.get(i).getType().equals("image")) {
                                Log.i(TAG, "asynctask selectedImages " + selectedImages.get(i).getImgUrl());
                                // Images are resized and re-encoded into a new file. Videos go
                                // through compressVideo, which returns the source path when
                                // conversion fails, and keepCopy then leaves the entry unchanged.
                                String path = compressImage(source);
                                Log.i(TAG, "asynctask path " + path);
                                keepCopy(selectedImages.get(i), source, path);
                            } else {
                                Log.i(TAG, "asynctask selectedImages " + selectedImages.get(i).getImgUrl());
                                String path = compressVideo(source);
                                Log.i(TAG, "asynctask path " + path);
                                keepCopy(selectedImages.get(i), source, path);
                            }

                            Log.i(TAG, "asynctask displayImage " + displayImage.get(i).getImgUrl());
                            // Posted after keepCopy's runnable, so the UI thread applies the new
                            // path before the pager adapter refreshes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    photoEditAdapter.notifyDataSetChanged();
                                }
                            });

                        }


                        return null;
                    }
                }.execute();

            }
        }
    }

    /**
     * On the UI thread, the entry takes the copy made from source, unless a save has already given
     * it a copy of its own; this copy is then deleted.
     */
    private void keepCopy(GalleryImage image, String source, String copy) {
        runOnUiThread(() -> {
            // Example: the source is "/p/a.jpg" and the copy "/c/b.jpg". If the entry still reads
            // "/p/a.jpg", it takes "/c/b.jpg" and the copy is recorded as made here. If a save
            // already set it to "/c/d.jpg", "/c/b.jpg" is deleted. A copy equal to the source
            // (failed video conversion) is neither taken nor deleted.
            if (image.getImgUrl().equals(source)) {
                image.setImgUrl(copy);
                madeFiles.add(copy);
            } else if (!copy.equals(source)) {
                new File(copy).delete();
            }
        });
    }

    /**
     * Height of the window area not covered by system windows. It drops while the soft keyboard is
     * showing, which is what the layout listener compares.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so made copies are removed and the
        // caller gets the "clear" result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Dismisses an open text dialog before finishing so the dialog does not outlive the
        // activity.
        if (mPhotoEditTextDialog!=null){
            mPhotoEditTextDialog.dismiss();
        }
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onPause() {
        // The text dialog is dismissed whenever the screen leaves the foreground, so text editing
        // does not carry over a pause.
        if (mPhotoEditTextDialog!=null){
            mPhotoEditTextDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onEmojiSelect(int emojiResId) {
        // Closes the grid and unchecks its toggle, then decodes the chosen drawable and adds it as
        // a sticker on the current editor at the current rotation.
        rytEmoji.setVisibility(View.GONE);
        tglEmoj.setChecked(false);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), emojiResId);
        activateEmojiSticker(bitmap);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.photoedit_photoeditor:
                resetActivityView();
                break;
            case R.id.photoedit_undo_btn:
                //To undo . One step at a time
                deactivateDrawingMode();
                resetActivityView();
                imageEditor.undo();

                break;
            case R.id.photoedit_delete_btn:
                break;
            case R.id.photoedit_crop_btn:
                // Modes are reset before the canvas is flattened, so no open dialog or brush state
                // is captured. The flattened image then opens in the crop fragment.
                resetActivityView();
                downloadImageTemporarily();
                break;
            case R.id.photoedit_frame:
                resetActivityView();
                break;
            case R.id.imgSend:
                Log.i(TAG, "imgsend onclick ");

                // The flag makes the save callback leave the screen. Multi mode saves the page on
                // screen; single mode uses index 0, which saveImageToAppFolder handles through its
                // path branch.
                imgSendClicked = true;

                if (selectedImages != null) {
                    saveImageToAppFolder(viewPager.getCurrentItem());
                } else {
                    saveImageToAppFolder(0);
                }

                break;
            case R.id.imgAdd:
                // Returns to the caller asking for more images, passing back the position extra it
                // was given. The copies made here are deleted first.
                Intent intent = new Intent();
                intent.putExtra("addImage", "addImage");
                if (position != null) {
                    intent.putExtra("position", position);
                }

                deleteFile();
                Log.i(TAG, "imageposition" + position);
                setResult(Activity.RESULT_OK, intent);
                finish();

                break;
            case R.id.txtCropCancel:
                lytCaption.setVisibility(View.VISIBLE);
                break;
            case R.id.txtCropDone:
                cropImageView.getCroppedImage();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "here");
        // Made copies are deleted and the caller receives the "clear" extra, so nothing edited
        // here is returned.
        deleteFile();

        Intent intent = new Intent();
        intent.putExtra("clear", "clear");

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void closeKeyboard() {
        // Hides the emoji icon and the keyboard, and shows the add button without checking the
        // parent screen.
        imgAdd.setVisibility(View.VISIBLE);

        imgCaption.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editCaption.getWindowToken(), 0);
    }

    public String getButtonStatus() {
        return buttonStatus;
    }

    public void setButtonStatus(String buttonStatus) {
        this.buttonStatus = buttonStatus;
    }


    /**
     * Returns the given path and caption as extras of the result intent and finishes.
     */
    public void toCameraActivity(String path, String caption) {
        Intent intent = new Intent(this, Testing.class);
        Log.i("tag", "qwe=>" + path);
        Log.i("tag", "qwe=>2" + caption);
        intent.putExtra("image", path);
        intent.putExtra("caption", caption);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Multi mode returns the whole list under "imagePath", with each entry's updated path, caption
     * and mention arrays. The copies it refers to are not deleted. A loading dialog stays up for
     * 500 ms per item before finishing; for 3 items that is 1500 ms. Single mode returns the saved
     * path, caption and mention arrays and finishes, but does nothing when the path is empty.
     */
    private void toChatActivity(String path) {
        if (selectedImages != null) {
            Log.i(TAG, "toChatActivity 1");
            if (selectedImages.size() > 0) {
                Log.i(TAG, "toChatActivity 3");
                // This loop only logs each item's path and file size.
                for (int i = 0; i < selectedImages.size(); i++) {
                    Log.i(TAG, "selectedimages filesize " + selectedImages.get(i).getImgUrl());
                    File file = new File(selectedImages.get(i).getImgUrl());
                    long fileSize = file.length();
                    Log.i(TAG, "selectedimages filesize " + fileSize);
                }
                Intent intent = new Intent();
                intent.putExtra("imagePath", selectedImages);
                // The group member list shared through this holder was consumed in
                // getDataFromIntent and is cleared once a result is sent.
                GroupMemberMentionDataHolder.clearData();

                setResult(Activity.RESULT_OK, intent);

                LoadingDialog progressDialog = new LoadingDialog(PhotoEditActivity.this);
                progressDialog.show();
                Runnable progressRunnable = new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.cancel();
                        finish();
                    }
                };
                Handler pdCanceller = new Handler();
                pdCanceller.postDelayed(progressRunnable, 500 * selectedImages.size());
            }
        } else {
            Log.i(TAG, "toChatActivity 2");
            if (!path.isEmpty()) {
                Log.i(TAG, "toChatActivity 4");
                Intent intent = new Intent();
                intent.putExtra("image", path);
                intent.putExtra("caption", editCaption.getText().toString());
                SingleMediaMentionDataHolder.setData(tagPosition, memberPhoneNo);
                GroupMemberMentionDataHolder.clearData();

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * The crop fragment receives the temporary file path and the current angle. It replaces the
     * editor layout, and the back-stack entry is what the fragment's done and close callbacks pop.
     */
    private void toCropRotateFragment(String croppedImage) {
        Bundle bundle = new Bundle();
        bundle.putString(PHOTO_URL, croppedImage);
        bundle.putInt(ROTATION_ANGLE, rotationAngle);

        cropRotateFragment = new PhotoEditCropRotateFragment();
        cropRotateFragment.setArguments(bundle);
        cropEditFragmentTransaction = getSupportFragmentManager().beginTransaction();
        cropEditFragmentTransaction.replace(R.id.photolayout, cropRotateFragment);
        cropEditFragmentTransaction.addToBackStack(null);
        cropEditFragmentTransaction.commit();
    }

    @Override
    public void onImageSelect(GalleryImage galleryImage, int pos) {
        // Edits on the page being left are saved into its file before switching, but only when
        // that page has added views, so an untouched page is not rewritten. setCurrentItem then
        // fires onPageSelected when the page actually changes.
        imageEditor = imageEditorArray.get(viewPager.getCurrentItem());
        List<View> childviews = imageEditorArray.get(viewPager.getCurrentItem()).getChildViews();
        Log.i(TAG, "onImageSelect int pos " + pos);
        Log.i(TAG, "onImageSelect viewPage.getCurrentitem " + viewPager.getCurrentItem());
        Log.i(TAG, "onImageSelect childviews " + childviews);

        if (!(childviews == null) && childviews.size() > 0) {
            saveImageToAppFolder(viewPager.getCurrentItem());
        }

        viewPager.setCurrentItem(pos);
        // The caption is set here as well so it is updated even if tapping the current thumbnail
        // does not change the page.
        if (galleryImage.getImgCaption() != null) {
            editCaption.setText(galleryImage.getImgCaption());
        } else {
            editCaption.setText("");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The toggles are mutually exclusive. Checking one unchecks the others, which re-enters
        // this method with isChecked false and runs their deactivate branches. For example,
        // checking draw while text is on first closes the text dialog, then turns on the brush.
        switch (buttonView.getId()) {
            case R.id.tglEmoj:
                if (isChecked) {
                    tglText.setChecked(false);
                    tglDraw.setChecked(false);
                    rytEmoji.setVisibility(View.VISIBLE);
                } else {
                    rytEmoji.setVisibility(View.GONE);
                }
                break;
            case R.id.tglText:
                if (isChecked) {
                    tglEmoj.setChecked(false);
                    tglDraw.setChecked(false);
                    // Setting an already checked button fires no further change, so this call does
                    // not recurse.
                    tglText.setChecked(true);
                    activateText();
                } else {
                    deactivateText();
                }
                break;
            case R.id.tglDraw:
                if (isChecked) {
                    tglText.setChecked(false);
                    tglEmoj.setChecked(false);
                    activateDrawingMode();
                } else {
                    deactivateDrawingMode();
                }
                break;

        }

    }

    @Override
    public void onHistory(int count) {

        // Undo visibility follows the editor's history count: it is shown above 0 and hidden at 0.
        if (count > 0) {
            btnUndo.setVisibility(View.VISIBLE);
        } else {
            btnUndo.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Maps the file's EXIF orientation to 90, 180 or 270 degrees. A missing tag, other orientation
     * values or an unreadable file give 0.
     */
    public int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        byte[] toCompress = null;
        toCompress = General.readImageFile(imagePath);
        Bitmap bitmap = BitmapFactory.decodeByteArray(toCompress, 0, toCompress.length);
        File imageFile = new File(imagePath);
        Uri selectedImage = Uri.fromFile(new File(imagePath));
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(selectedImage.getPath());
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        if (ei != null) {
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }

    /**
     * Rotates by the given degrees into a new bitmap with filtering. With 90, an 800x600 source
     * becomes 600x800; with 0 the result keeps the source size.
     */
    public static Bitmap flipIMage(Bitmap source, int rotation) {
        Matrix matrix = new Matrix();


        matrix.postRotate(rotation);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * The single way out of every editing mode. It hides the keyboard and clears caption focus,
     * then unchecks the toggles, whose listener runs the matching deactivate steps. It shows the
     * caption bar unless the parent is the camera screen and re-enables paging. It also turns off
     * brush and text directly in case a toggle was already unchecked.
     */
    public void resetActivityView() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editCaption.getWindowToken(), 0);
        editCaption.clearFocus();
        tglText.setChecked(false);
        tglEmoj.setChecked(false);
        tglDraw.setChecked(false);
        if (parentActivity.equals("CameraActivity")) {
            imgAdd.setVisibility(View.GONE);
            captionLine.setVisibility(View.GONE);
        } else {
            imgAdd.setVisibility(View.VISIBLE);
            captionLine.setVisibility(View.VISIBLE);
        }
        imgCaption.setVisibility(View.GONE);
        rytEmoji.setVisibility(View.GONE);
        viewPagerDisableScroll(false);
        deactivateDrawingMode();
        deactivateText();
    }

    private void activateDrawingMode() {
        // Paging is disabled so a finger stroke draws instead of swiping to another page. The
        // brush is fixed at size 16, opacity 100 and the red colour resource.
        viewPagerDisableScroll(true);
        tglDraw.setChecked(true);

        imageEditor.setBrushDrawingMode(true);
        imageEditor.setBrushSize(16.0f);
        imageEditor.setOpacity(100);
        imageEditor.setBrushColor(getResources().getColor(R.color.red));

    }

    private void deactivateDrawingMode() {
        // Paging is re-enabled before brush mode is cleared on the current editor. This is a no-op
        // in single mode, where no pager exists.
        viewPagerDisableScroll(false);
        tglDraw.setChecked(false);

        imageEditor.setBrushDrawingMode(false);
    }


    private void activateEmojiSticker(Bitmap bitmap) {
        // The sticker uses the current crop rotation angle so it sits in line with a rotated
        // canvas.
        imageEditor.addImage(bitmap,rotationAngle);
    }

    private void activateText() {
        // Opens an empty text dialog and hides the caption bar. The result comes back through
        // onDone.
        viewPagerDisableScroll(true);
        lytCaption.setVisibility(View.GONE);
        mPhotoEditTextDialog = PhotoEditTextDialog.init(this);

    }

    private void editAddedText(View rootView, String text, int colorCode) {
        // Opens a prefilled dialog for text already on the canvas, after closing any dialog still
        // open. rootView is kept so onEdit changes that view in place.
        viewPagerDisableScroll(true);
        lytCaption.setVisibility(View.GONE);

        if (mPhotoEditTextDialog != null) {
            mPhotoEditTextDialog.dismiss();
        }
        mPhotoEditTextDialog = PhotoEditTextDialog.init(this, text, colorCode);

        modifyTextRootView = rootView;
    }

    private void deactivateText() {
        // Closes the text dialog and brings back the caption bar and paging.
        viewPagerDisableScroll(false);
        tglText.setChecked(false);
        if (mPhotoEditTextDialog != null) {
            mPhotoEditTextDialog.dismiss();
        }
        lytCaption.setVisibility(View.VISIBLE);
    }

    private void getDataFromIntent() {
        if (getIntent() != null) {
            // The single image is compressed synchronously here, so path names a new file. Even if
            // the extra is missing, path stays null and nothing is compressed.
            if (getIntent().getStringExtra("imagePath") != null) {
                path = getIntent().getStringExtra("imagePath");
            }
            if (path != null) {
                path = compressImage(path);
            }
            if (getIntent().getStringExtra("parentActivity") != null) {
                parentActivity = getIntent().getStringExtra("parentActivity");
            }
            if (getIntent().getStringExtra("profilePicPath") != null) {
                profilePicPath = getIntent().getStringExtra("profilePicPath");
            }
            if (getIntent().getStringExtra("chatroomType") != null) {
                chatroomType = getIntent().getStringExtra("chatroomType");
            }
            if (getIntent().getStringExtra("position") != null) {
                position = getIntent().getStringExtra("position");
            }

            // Business chats take tagName and defaultColor for the avatar, while live chats take
            // only tagName. Group chats copy the shared member list that initViews hands to the
            // mention adapter.
            if (chatroomType.equals("business")) {
                if (getIntent().getStringExtra("tagName") != null) {
                    tagName = getIntent().getStringExtra("tagName");
                }
                if (getIntent().getStringExtra("defaultColor") != null) {
                    defaultColor = getIntent().getStringExtra("defaultColor");
                }
            } else if (chatroomType.equals("livechat")) {
                if (getIntent().getStringExtra("tagName") != null) {
                    tagName = getIntent().getStringExtra("tagName");
                }
            } else if (chatroomType.equals("group")) {
                if (GroupMemberMentionDataHolder.hasData()) {
                    groupMemberArrayList.addAll(GroupMemberMentionDataHolder.getData());
                }
            }
        }
        Log.i("tag", "check photo edit data = " + profilePicPath + "," + chatroomType + "," + path + "," + tagName + "," + defaultColor);
    }

    private void viewPagerDisableScroll(boolean status) {
        // The pager exists only in multi mode, so in single mode this does nothing.
        if (viewPager != null) {
            viewPager.disableScroll(status);
        }
    }

    @SuppressLint("MissingPermission")
    private void saveImageToAppFolder(int position) {

        // Clear-views is off, so added text and stickers stay as separate views after saving.
        // Transparency is on for these saves.
        SaveSettings settings = new SaveSettings.Builder()
                .setClearViewsEnabled(false)
                .setTransparencyEnabled(true)
                .build();

        // The saved canvas already carries any rotation, so later text and stickers start at 0
        // degrees.
        rotationAngle = 0;
        if (imageEditorArray != null) {
            Log.i(TAG, "saveimagetoappfolder 1");
            if (imageEditorArray.size() > 0) {
                Log.i(TAG, "saveimagetoappfolder 2");
                // Example: an entry still pointing at a picked original not in madeFiles is
                // written to a new file from getFilename; an entry already at a made copy has that
                // file overwritten. Either way the reported path is recorded in madeFiles.
                if (selectedImages.get(position).getType().equals("image")) {
                    // The edited canvas overwrites the page's own copy, or goes to a new one
                    // while the page is still the picked original, and the path reported back is
                    // stored on the entry. Because clear-views is off, the added views stay
                    // editable on screen.
                    String target = selectedImages.get(position).getImgUrl();
                    imageEditor.saveAsFile(madeFiles.contains(target) ? target : getFilename(), settings, new PhotoEditor.OnSaveListener() {
                        @Override
                        public void onSuccess(@NonNull String imagePath) {

                            Log.i(TAG, "saveImageToAppFolder onSuccess 1 " + imagePath);
                            imageEditor.getParentView().setVisibility(View.VISIBLE);
                            selectedImages.get(position).setImgUrl(imagePath);
                            madeFiles.add(imagePath);
                            photoEditAdapter.updateGalleryImages(displayImage);

                            if (imgSendClicked) {
                                toChatActivity(null);
                            }

                        }

                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Log.e(TAG, "saveImageToAppFolder onFailure", exception);
                            imageEditor.getParentView().setVisibility(View.VISIBLE);
                            // Clearing the flag means a later save from a thumbnail tap does not
                            // unexpectedly send and close the screen.
                            imgSendClicked = false;
                        }
                    });

                } else {

                    // Videos have no canvas edits to write, so a send skips saving and returns the
                    // list at once.
                    if (imgSendClicked) {
                        toChatActivity(null);
                    }

                }
            }
        }
        // Single mode writes the canvas over the compressed copy at path, then returns that file
        // when sending.
        if (path != null) {
            Log.i(TAG, "saveImageToAppFolder 3");
            imageEditor.saveAsFile(path, settings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    imageEditor.getParentView().setVisibility(View.VISIBLE);
                    Log.i(TAG, "saveImageToAppFolder onSuccess 3" + imagePath);
                    if (imgSendClicked) {
                        toChatActivity(imagePath);
                    }
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                }
            });
        }

    }


    /**
     * The editor view is hidden while its content is flattened. The rotated bitmap then replaces
     * the canvas source, and the result is saved to file for the current page (0 in single mode).
     * The angle is the parameter, which shadows the field.
     */
    private void saveImageAsBitmap(int rotationAngle) {
        Log.i(TAG, "saveImageAsBitmap");
        imageEditor.getParentView().setVisibility(View.INVISIBLE);
        imageEditor.saveAsBitmap(new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap saveBitmap) {
                imageEditor.getParentView().getSource().setImageBitmap(flipIMage(saveBitmap, rotationAngle));
                saveImageToAppFolder(selectedImages != null ? viewPager.getCurrentItem() : 0);
            }

            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "saveImageasBitmap failed");
            }
        });
    }

    @Override
    public void onDone(String inputText, int colorCode) {
        // New text is placed at the current crop angle, then every mode is reset, which also
        // closes the dialog.
        imageEditor.addText(inputText, colorCode,rotationAngle);
        resetActivityView();
    }

    @Override
    public void onEdit(String inputText, int colorCode) {
        // A text edit only applies when a view was remembered by editAddedText; either way the
        // modes are reset.
        if (modifyTextRootView != null)
            imageEditor.editText(modifyTextRootView, inputText, colorCode);
        resetActivityView();
    }

    @SuppressLint("MissingPermission")
    private void downloadImageTemporarily() {
        // Transparency is off because the flattened image is written as JPEG for the crop screen.
        SaveSettings settings = new SaveSettings.Builder()
                .setClearViewsEnabled(false)
                .setTransparencyEnabled(false)
                .build();

        Log.d(TAG, "downloadImageTemporarily child count: "+imageEditor.getAddedViews().size());
        Log.d(TAG, "downloadImageTemporarily");

        imageEditor.saveAsBitmap(settings, new OnSaveBitmap() {
                    @Override
                    public void onBitmapReady(Bitmap saveBitmap) {
                        imageEditor.getParentView().setVisibility(View.INVISIBLE);
                        try {
                            String fileUrl = General.generateTemporaryFilePath(PhotoEditActivity.this);
                            if (!fileUrl.isEmpty()) {
                                File file = new File(fileUrl);
                                FileOutputStream out = new FileOutputStream(file, false);

                                // The flattened bitmap is rotated by the current angle and written
                                // at JPEG quality 50 to a temporary file, which the crop fragment
                                // then opens. An empty temporary path skips both steps.
                                flipIMage(saveBitmap,rotationAngle).compress(Bitmap.CompressFormat.JPEG, 50, out);

                                out.flush();
                                out.close();
                                toCropRotateFragment(fileUrl);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                }
        );
    }

    /**
     * After cropping, the canvas is re-centred. Pager pages use ViewPager layout params, and the
     * single canvas sits in a FrameLayout at full width and wrapped height.
     */
    private void setChangesFromCropRotateActivity() {
        if (selectedImages != null) {
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            imageEditor.getParentView().setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            imageEditor.getParentView().setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onButtonCloseSelect() {
        // Cancelling only restores the hidden canvas and pops the fragment. The loops below just
        // log, and the canvas is left unchanged.
        imageEditor.getParentView().setVisibility(View.VISIBLE);

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        if (selectedImages != null) {
            for (int i = 0; i < selectedImages.size(); i++) {
                Log.i(TAG, "onButtonCloseSelect selectedImages " + selectedImages);
            }
        }

        Log.i(TAG, "onButtonCloseSelect path " + path);
    }

    @Override
    public void onButtonDoneSelect(int angle) {
        imageEditor.getParentView().setVisibility(View.VISIBLE);

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        Log.d(TAG, "onButtonDoneSelect: "+angle);
        // The angle is stored for later text and stickers, the canvas is re-centred, and then it
        // is flattened, rotated and saved.
        rotationAngle = angle;
        setChangesFromCropRotateActivity();

        saveImageAsBitmap(angle);
    }

    /**
     * Tries File.delete, then the canonical path, and finally the app's private file with the same
     * name. The last step only affects a file of that name in the app's own files directory. Of
     * several images, only the copies this screen made are deleted, not a picked original.
     */
    private void deleteFile() {
        if (selectedImages != null) {
            if (selectedImages.size() > 0) {
                for (int i = 0; i < selectedImages.size(); i++) {
                    // Entries whose path was not written by this screen are skipped, so a picked
                    // original left in the list is not deleted.
                    if (!madeFiles.contains(selectedImages.get(i).getImgUrl())) {
                        continue;
                    }
                    File file = new File(selectedImages.get(i).getImgUrl());
                    file.delete();
                    if (file.exists()) {
                        try {
                            file.getCanonicalFile().delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (file.exists()) {
                            getApplicationContext().deleteFile(file.getName());
                        }
                    }
                }
            }
        } else {
            if (!path.equals(null)) {
                // In single mode path names the compressed copy made in getDataFromIntent, and
                // that copy is what gets deleted.
                File file = new File(path);
                file.delete();
                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (file.exists()) {
                        getApplicationContext().deleteFile(file.getName());
                    }
                }
            }
        }
    }

    /**
     * Scales an image to fit within 612 by 816, applies its EXIF rotation and writes JPEG quality
     * 80 to a new file, returning that new path even if writing failed. Example: a 4000x3000 image
     * has ratio 1.33, which is above 0.75, so the target becomes 612 by 612/4000*3000 = 459.
     */
    private String compressImage(String imageUri) {

        String filePath = imageUri;
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

//      max Height and width values of the compressed image is taken as 612x816
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float imgRatio = (float) actualWidth / actualHeight;

//      width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Example: a 3000x4000 photo has ratio 0.75, equal to 612/816, so the else branch
            // gives exactly 612x816. Images already within both limits keep their size.
            if (imgRatio < maxWidth / maxHeight) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxWidth / maxHeight) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

//      setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {

            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // The decoded bitmap size left in options is stretched to the target size around the
        // centre, and the bitmap is drawn centred on the new canvas.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

//      here we are setting the width and height of the new bitmap to width and height values calculated above
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

//      check the rotation of the image displayed in the UI and set the rotation value accordingly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF values 6, 3 and 8 are the 90, 180 and 270 degree orientations. Other values
            // leave an identity matrix, so the bitmap is copied unrotated.
            if (orientation == 6) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream out = null;
        String filename = getFilename();
        try {
            out = new FileOutputStream(filename);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;

    }

    /**
     * Opening the source stream doubles as an existence check, and it is closed before conversion.
     * The output folder under external storage depends on the app's package name and is created
     * when missing. A missing file, an I/O error or a bad URI all return the source path
     * unchanged.
     */
    private String compressVideo(String sourcePath) {
        FileInputStream fileInputStream = null;

        File file = null;
        String outputDir = null;
        try {
            fileInputStream = new FileInputStream(sourcePath);


            String currentSDCardPath = sourcePath;

            if (getPackageName().equals("com.xun.dev")) {
                File myDir = new File(Environment.getExternalStorageDirectory().getPath(), "XunDev/XunDev Video/Sent");

                if (!myDir.exists())
                    myDir.mkdirs();

                outputDir = String.valueOf(myDir);
                // The value of timeStamp is not used; the converted file path comes from the
                // conversion call.
                String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
                fileInputStream.close();
                currentSDCardPath = compressVideo(sourcePath, String.valueOf(outputDir));

                file = new File(String.valueOf(currentSDCardPath));

            } else {
                File myDir = new File(Environment.getExternalStorageDirectory().getPath(), "Xun/Xun Video/Sent");

                if (!myDir.exists())
                    myDir.mkdirs();

                outputDir = String.valueOf(myDir);
                String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
                fileInputStream.close();
                currentSDCardPath = compressVideo(sourcePath, String.valueOf(outputDir));

                file = new File(String.valueOf(currentSDCardPath));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            file = null;
        }

        String getFilePath = file != null ? file.getAbsolutePath() : sourcePath;

        return getFilePath;
    }

    /**
     * Falls back to the URI's path when the resolver returns no cursor. Otherwise it reads the
     * DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = this.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
        }
        return result;
    }

    /**
     * Asks General for a local image path derived from the package name. Compression and first
     * saves both write to paths from here.
     */
    private String getFilename() {
        String uriString = General.generateLocalImageFilePath(application.getPackageName());
        Log.i(TAG, "getFilename uriString " + uriString);
        return uriString;
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

//      width and height values of the original image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize;
        // Example: for a 3000x4000 source and a 612x816 target, both ratios round to 5 (4000/816 ≈
        // 4.9 and 3000/612 ≈ 4.9), so 5 is kept. A source within the target gets 1.
        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else {
//          take the smaller of the height and width ratios
            inSampleSize = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            if (inSampleSize >= widthRatio) {
                inSampleSize = widthRatio;
            }
        }

        float totalPixels = width * height;

//      anything more than 2x the requisite pixels we dont want and increase sampleSize until its not
        float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // The cap is twice the target pixel count: 612*816*2 = 998,784. Continuing the example,
        // 12,000,000 / 25 = 480,000 is below it, so the size stays 5. A larger result would be
        // raised by 1 until it fits.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Same rotation as flipIMage: it returns a new filtered bitmap turned by the given degrees.
     */
    public static Bitmap flipImage(Bitmap src, int rotationAngle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        // create new bitmap object
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }

    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            // -1 marks a missing orientation tag, which like an unreadable file or an unmapped
            // value yields 0 degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }

        return degree;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    public void selectedMemberToMention(String phoneNo, String pplName) {
        // Example: caption "hi @jo there" with aliasPosition 4 and query "jo" gives "hi @" plus
        // "John" plus a space plus " there". Clearing selectedText before setText means the
        // watcher starts a fresh query. tagPplName lets the watcher strip the name from later
        // queries.
        String tempTotal = editCaption.getText().toString();
        String firstPartString = tempTotal.substring(0, aliasPosition);
        String lastPartString = tempTotal.substring(aliasPosition + selectedText.length(), editCaption.getText().length());

        String updateText = firstPartString + pplName + " " + lastPartString;
        selectedText = "";
        tagPplName = pplName;

        editCaption.setText(updateText);

        // The mention is recorded on the current entry's arrays in multi mode, or on the
        // activity's arrays in single mode. The cursor is then placed after the inserted name and
        // its space: 4 + 4 + 1 = 9 in the example.
        if (selectedImages != null && adapterImages.getSelectedPos() < selectedImages.size()) {
            selectedImages.get(adapterImages.getSelectedPos()).setImgCaption(String.valueOf(editCaption.getText()));
            iPosition = MentionUtils.selectedMemberToMentionProcessingV2(selectedImages.get(adapterImages.getSelectedPos()).getTagPosition(), selectedImages.get(adapterImages.getSelectedPos()).getMemberPhoneNo(), phoneNo, aliasPosition, pplName, iPosition, updateText, editCaption, application);
        } else {
            iPosition = MentionUtils.selectedMemberToMentionProcessingV2(tagPosition, memberPhoneNo, phoneNo, aliasPosition, pplName, iPosition, updateText, editCaption, application);
        }

        mentionRecycler.setVisibility(View.GONE);
        editCaption.setSelection(aliasPosition + pplName.length() + 1);
    }

    public String compressVideo(String sourcePath, String destinationPath) throws URISyntaxException {
        // Converts with zero quality, start and end arguments.
        return compressVideo(sourcePath, destinationPath, 0, 0, 0);
    }

    public String compressVideo(String sourcePath, String destinationPath, int quality, int startTime, int endTime) throws URISyntaxException {

        // The return value of convertVideo only picks a log line. Both outcomes return the path of
        // MediaController's cached file.
        if (MediaController.getInstance().convertVideo(sourcePath, new File(destinationPath), quality, startTime, endTime)) {
            Log.i(TAG, "Video Conversion Complete");
        } else {
            Log.i(TAG, "Video conversion in progress");
        }

        return MediaController.cachedFile.getPath();
    }

    /**
     * These chat-screen callbacks have empty bodies; this screen takes no action for them.
     */
    @Override
    public void redirectReplyMsg(String msgId) {

    }

    @Override
    public void updateChatroomToolbar(int imageId) {

    }

    @Override
    public void checkVoiceSeekBarAndNullIt(SeekBar voiceSeekbar) {

    }

    @Override
    public void updatemProgressUpdater(SeekBar holderVoiceSeekbar, ImageView holderBtnVoicePlay, ImageView holderBtnVoicePause, int msgOn) {

    }

    @Override
    public void onDownloadClick(int groupPosition, int childPosition) {

    }

    @Override
    public void onVoiceMessageButtonsClick(int groupPosition, int status) {

    }

    @Override
    public void onMessageItemClick(int groupPosition) {

    }

    @Override
    public void getGroupedMediaTotalFileSize(int totalSize) {

    }

    @Override
    public void getGroupedImageData(String[] compressedImagePaths, String thumbnail) {

    }

    @Override
    public void onGroupedMediaDownloadClick(int groupPosition, Chat message) {

    }
}
