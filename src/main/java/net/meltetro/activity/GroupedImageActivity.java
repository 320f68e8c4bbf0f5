/*
 * Shows a chosen set of image and video messages as one vertical list, with the sender's name as
 * the title. It lets the user star, unstar, delete or forward a selection, and download a single
 * item. The message IDs arrive in the launching intent. onCreate loads those rows and their media
 * file data into imageArrayList, and the adapter shares that same list. Selection changes come
 * back through ChatActivityInterface to updateChatroomToolbar. A download passes through a storage
 * permission check, then an HTTP probe of the stored S3 URL, then DownloadFile. A local broadcast
 * later updates the shown file path.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.GroupedImageAdapter;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.helper.MediaDBHelper;
import net.meltetro.helper.MessageDBHelper;
import net.meltetro.interfaces.ChatActivityInterface;
import net.meltetro.model.Chat;
import net.meltetro.model.Contact;
import net.meltetro.model.DownloadFile;
import net.meltetro.model.GalleryImage;
import net.meltetro.model.MediaFile;
import net.meltetro.util.General;

public class GroupedImageActivity extends AppCompatActivity implements ChatActivityInterface {
    private static final String TAG = "GroupedImageActivity";
    /**
     * Local broadcast action this screen listens for; its message ID is checked against the loaded
     * list before a row is refreshed.
     */
    private static final String UPDATE_CHAT_MEDIA = "updateMediaChat";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * resume a pending download.
     */
    private static final int DOWNLOAD_EXTERNAL_STORAGE_PERMISSION = 103;

    private XunApplication application;
    private RecyclerView imageRecyclerView;
    private GroupedImageAdapter groupedImageAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list handed to GroupedImageAdapter, so every change to it must be followed by an
     * adapter notify call before the screen shows it.
     */
    private ArrayList<Chat> imageArrayList = new ArrayList<>();
    /**
     * Message IDs from the intent's "chatID" extra; they become the SQL IN list in fetchImageChat.
     */
    private String[] chatID;
    private MessageDBHelper messageDBHelper;
    private MediaDBHelper mediaDBHelper;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * First requested message ID, or empty when none were passed; it is put in every delete
     * broadcast as "firstChatID".
     */
    private String firstChatID = "";
    private ContactListDBHelper contactListDBHelper;

    // Toolbar
    private Toolbar toolbar, selectedToolbar;
    private ImageButton selectedBack, selectedReply, selectedStarred, selectedUnstar, selectedDelete, selectedForward;
    private TextView selectedCount;
    /**
     * Most recent download task, kept so a cancel action can call cancel(true) on it; it stays
     * null until the first download starts.
     */
    DownloadFile beginDownlaod = null;
    private LocalBroadcastManager localBroadcastManager1;
    /**
     * Target of the pending download. onDownloadClick sets these two fields, and the later
     * permission, probe and download steps read them back, so a newer download click replaces the
     * earlier target.
     */
    private Chat imageToDownload;
    private int positionOfImageToDownload;


    /**
     * Setup order matters: the toolbar must exist before getSupportActionBar is used, and
     * fetchImageChat must fill the list before setupRecyclerView hands it to the adapter.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouped_image_list);
        localBroadcastManager1 = LocalBroadcastManager.getInstance(getBaseContext());
        application = (XunApplication) getApplication();

        Intent intent = getIntent();
        this.chatID = new String[intent.getStringArrayExtra("chatID").length];
        this.chatID = intent.getStringArrayExtra("chatID");
        if(chatID.length>0){
            firstChatID = chatID[0];
        }


        // Uses the activity context, while localBroadcastManager1 above uses the base context;
        // both register or send on the same local bus.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        messageDBHelper = new MessageDBHelper(this);
        mediaDBHelper = new MediaDBHelper(this);
        contactListDBHelper = new ContactListDBHelper(this);

        imageRecyclerView = findViewById(R.id.groupedImgRecyclerView);

        setupToolbar();

        fetchImageChat();
        setupRecyclerView();
        setupBroadcastReceiver();

        // The title comes from the first row's sender, which is the newest message because of the
        // DESC timestamp order, and needs at least one loaded row. Only the part before '@' is
        // kept, so "12345@host" becomes "12345".
        String senderPhone = (imageArrayList.get(0).getSenderID().split("@"))[0];
        ArrayList<Contact> contacts = new ArrayList<>();
        ArrayList<String> columns=new ArrayList<>();
        columns.add("name");
        // Looks up only the name column for a contact whose phone number matches the escaped
        // sender phone.
        contacts = contactListDBHelper.selectContactListTableQuery(columns,"phone_number =" + DatabaseUtils.sqlEscapeString(senderPhone),null, null, null);

        if(contacts.size()>0){
            String name = contacts.get(0).getName();
            getSupportActionBar().setTitle(name);
        }else{
            // With no saved contact, the user's own number gets a fixed "you" title, and any other
            // number is shown in international format.
            if(senderPhone.equals(application.getUsername())){
                getSupportActionBar().setTitle(R.string.grouped_image_action_bar_title_you);
            }else{
                getSupportActionBar().setTitle(General.formatPhoneNumberToInternationalFormat(senderPhone, application));
            }

        }


    }

    /**
     * Binds the normal toolbar and the selection toolbar and wires the selection buttons, which
     * all act on the adapter's current selection.
     */
    public void setupToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        selectedToolbar = findViewById(R.id.selectedChatInboxToolbar);

        selectedBack = findViewById(R.id.selectedBack);
        selectedReply = findViewById(R.id.selectedReply);
        selectedStarred = findViewById(R.id.selectedStarred);
        selectedUnstar = findViewById(R.id.selectedUnstar);
        selectedDelete = findViewById(R.id.selectedDelete);
        selectedForward = findViewById(R.id.selectedForward);
        selectedCount = findViewById(R.id.selectedCount);

        selectedBack.setOnClickListener(v -> {

            // Passing 0 hides the selection toolbar before the adapter drops its selection.
            updateChatroomToolbar(0);
            groupedImageAdapter.clearSelectedList();

        });

        // Star and unstar update the database first and then collapse the selection toolbar. The
        // adapter's own selection is not cleared here.
        selectedStarred.setOnClickListener(v -> {
            starImageMessage(groupedImageAdapter.getSelectedChatArrayList());
            updateChatroomToolbar(0);






        });
        selectedUnstar.setOnClickListener(v -> {
            unstarImageMessage(groupedImageAdapter.getSelectedChatArrayList());
            updateChatroomToolbar(0);


        });

        selectedDelete.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupedImageActivity.this);
            builder.setTitle("");

            // The count comes from the text that updateChatroomToolbar wrote, so more than 1 picks
            // the plural message and 1 picks the singular.
            if(Integer.parseInt(selectedCount.getText().toString())>1){
                builder.setMessage(getString(R.string.group_image_dialog_msg_delete_multiple_msg, selectedCount.getText()));
            }else{
                builder.setMessage(getString(R.string.grouped_image_dialog_msg_delete_single_msg, selectedCount.getText()));
            }
            builder.setPositiveButton(R.string.grouped_image_dialog_delete_for_me, (dialog, which) ->
                    {
                        deleteMessageForSelf(groupedImageAdapter.getSelectedChatArrayList());

                    }
            );

            // "Delete for everyone" appears only when the first selected item is outgoing, and the
            // other selected items are not checked.
            if(groupedImageAdapter.getSelectedChatArrayList().get(0).isOutGoingFlag()){
                builder.setNeutralButton(R.string.grouped_image_dialog_delete_for_everyone, (dialog, which) ->
                    {
                        deleteMessageForEveryone(groupedImageAdapter.getSelectedChatArrayList());
                    }
                );

            }

            builder.setNegativeButton(R.string.all_dialog_cancel, (dialog, which) ->
                    {
                        dialog.dismiss();

                    }
            );
            AlertDialog dialog = builder.create();
            dialog.show();
        });

        selectedForward.setOnClickListener(v -> {
            forwardSelectedImage(groupedImageAdapter.getSelectedChatArrayList());
        });

    }

    /**
     * The toolbar's up arrow and the back key both just finish this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Unregisters the media update receiver so it does not outlive the activity; the null checks
     * cover an early exit from onCreate.
     */
    @Override
    protected void onDestroy(){
        if (broadcastReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();

    }

    /**
     * Each received update is applied only when its message ID is in the loaded list, so
     * broadcasts for other chats are ignored.
     */
    private void setupBroadcastReceiver() {

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // A switch on a String throws NullPointerException for an intent without an
                // action, but the filter below admits only UPDATE_CHAT_MEDIA.
                switch (action) {
                    case UPDATE_CHAT_MEDIA:
                        Log.i(TAG, "Broadcast receiver: " + UPDATE_CHAT_MEDIA);
                        String messageType = intent.getStringExtra("messageType");
                        String chatroomID = intent.getStringExtra("chatroomID");
                        String messageID = intent.getStringExtra("messageID");
                        String messageBelongId = intent.getStringExtra("messageBelongID");

                        boolean isExist = isMessageInArray(messageID);
                        if (isExist) {
                            updateMediaFile(messageType, chatroomID, messageID, messageBelongId);
                        }
                        break;

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CHAT_MEDIA);
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * setHasFixedSize tells RecyclerView that item changes do not resize the view itself, which
     * lets it skip some layout passes.
     */
    public void setupRecyclerView(){
        imageRecyclerView.setHasFixedSize(true);

        groupedImageAdapter = new GroupedImageAdapter(imageArrayList, this,this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setAdapter(groupedImageAdapter);

        groupedImageAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a quoted, comma-separated ID list, where IDs a and b give "'a', 'b'", and loads
     * matching messages newest first. It then fills each row's file path and size from the media
     * table, plus the thumbnail for videos.
     */
    public void fetchImageChat(){
        String chatIdList = "";
        for (int i=0; i<chatID.length; i++){
            // An empty accumulator marks the first ID, so no leading comma is written.
            if(chatIdList.equals("")){
                chatIdList = DatabaseUtils.sqlEscapeString(chatID[i]);
            }else{
                chatIdList = chatIdList + ", " + DatabaseUtils.sqlEscapeString(chatID[i]);
            }
        }

        ArrayList<String> columns=new ArrayList<>();
        columns.add("id");
        columns.add("msg_content");
        columns.add("msg_sender_id");
        columns.add("msg_chatroom_id");
        columns.add("msg_timestamp");
        columns.add("msg_unread");
        columns.add("msg_sent");
        columns.add("msg_id");
        columns.add("msg_reply_id");
        columns.add("msg_reply_content");
        columns.add("msg_reply_type");
        columns.add("msg_reply_from");
        columns.add("msg_reply_media");
        columns.add("msg_deleted");
        columns.add("msg_delivered");
        columns.add("msg_content_type");
        columns.add("msg_affected_jid");
        columns.add("msg_starred");
        columns.add("msg_outgoing_flag");

        // The rows are appended to the list that the adapter will share, so they must be added
        // before setupRecyclerView runs.
        imageArrayList.addAll(messageDBHelper.queryChatTable(columns, "msg_id IN ("+chatIdList+")",null, "msg_timestamp DESC", null));

        ArrayList<String> mediaFileColumns=new ArrayList<>();
        mediaFileColumns.add("file_path");
        mediaFileColumns.add("file_size");
        mediaFileColumns.add("file_video_thumbnail");

        ArrayList<MediaFile> mediaFiles = new ArrayList<>();
        // Each message's media row is fetched by its own query, and only the first returned row is
        // used.
        for(int i=0; i<imageArrayList.size(); i++){
            mediaFiles.clear();
            mediaFiles = mediaDBHelper.queryMediaFileTable(mediaFileColumns, "msg_id =" + DatabaseUtils.sqlEscapeString(imageArrayList.get(i).getID()),
                    null, null, null);
            // Video rows keep their thumbnail in the media field, while the file path goes into
            // the file content for both images and videos.
            if(imageArrayList.get(i).getContentType().equals("video")){
                imageArrayList.get(i).setMedia(mediaFiles.get(0).getFileVideoThumbnail());
            }
            imageArrayList.get(i).setFileContent(mediaFiles.get(0).getFilePath());
            imageArrayList.get(i).setMediaFileSize(mediaFiles.get(0).getFileSize());
            Log.i("GroupedImage", i+". "+mediaFiles.get(0).getFilePath());
        }
    }

    /**
     * Called by the adapter whenever the selection changes, and by this activity with 0 to leave
     * selection mode. The size is also written to the count label, which the delete dialog later
     * parses.
     */
    @Override
    public void updateChatroomToolbar(int selectedSize) {
        if(selectedSize>0){
            selectedToolbar.setVisibility(View.VISIBLE);

            if(selectedSize>1){
                selectedReply.setVisibility(View.GONE);
            }else if(selectedSize==1){
                selectedReply.setVisibility(View.VISIBLE);
            }


            // All starred shows only Unstar, a mix shows neither button, and none starred shows
            // only Star. For example, one starred item and one unstarred item hide both buttons.
            if(isAllStared(groupedImageAdapter.getSelectedChatArrayList())){
                selectedUnstar.setVisibility(View.VISIBLE);
                selectedStarred.setVisibility(View.GONE);
            }else{
                if(isStaredAndUnstar(groupedImageAdapter.getSelectedChatArrayList())){
                    selectedUnstar.setVisibility(View.GONE);
                    selectedStarred.setVisibility(View.GONE);
                }else{
                    selectedUnstar.setVisibility(View.GONE);
                    selectedStarred.setVisibility(View.VISIBLE);
                }
            }

            selectedForward.setVisibility(View.VISIBLE);
            // This runs after the size checks above, so the reply button ends up hidden whenever
            // anything is selected.
            selectedReply.setVisibility(View.GONE);
        }else{
            selectedToolbar.setVisibility(View.GONE);

        }
        selectedCount.setText(String.valueOf(selectedSize));
    }

    /**
     * Both images and videos open ChatroomMediaViewActivity with only the chatroom ID and message
     * ID; other content types do nothing on click.
     */
    @Override
    public void onMessageItemClick(int position) {
        if(imageArrayList.get(position).getContentType().equals("image")){
            File file = new File(imageArrayList.get(position).getFileContent());
            GalleryImage image = new GalleryImage();
            image.setImgName(file.getName());
            image.setImgUrl(file.getAbsolutePath());
            ArrayList<GalleryImage> itemsToShow = new ArrayList<>();
            itemsToShow.add(image);

            Intent intent = new Intent(this, ChatroomMediaViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chatroomId", imageArrayList.get(position).getChatroomID());
            intent.putExtra("messageId", imageArrayList.get(position).getID());
            startActivity(intent);
        }
        if(imageArrayList.get(position).getContentType().equals("video")){
            Intent intent = new Intent(this, ChatroomMediaViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chatroomId", imageArrayList.get(position).getChatroomID());
            intent.putExtra("messageId", imageArrayList.get(position).getID());
            startActivity(intent);
        }
    }

    /**
     * These interface callbacks have empty bodies in this screen, so adapter calls to them have no
     * effect here.
     */
    @Override
    public void redirectReplyMsg(String msgID) {

    }

    @Override
    public void selectedMemberToMention(String selectedUsername, String selectedName) {

    }

    @Override
    public void onVoiceMessageButtonsClick(int position, int action) {

    }

    @Override
    public void updatemProgressUpdater(SeekBar SeekBar, ImageView playButton, ImageView pauseButton, int position) {


    }

    @Override
    public void checkVoiceSeekBarAndNullIt(SeekBar audioSeekbar) {


    }

    @Override
    public void getGroupedImageData(String[] chatID, String senderName) {

    }

    @Override
    public void getGroupedMediaTotalFileSize(int fileSize) {

    }

    @Override
    public void onDownloadClick(int action, int id) {
        // 101: start download, 102: cancel download
        if(action==GroupedImageAdapter.ACTION_DOWNLOAD){
            // The id argument is a list position. Setting the downloading flag and refreshing
            // shows progress at once, before any permission or network step.
            imageArrayList.get(id).setDownloading(true);
            groupedImageAdapter.notifyDataSetChanged();

            // Records the target so the permission result and the async probe can find it again
            // later.
            positionOfImageToDownload = id;
            imageToDownload = imageArrayList.get(positionOfImageToDownload);
            checkStoragePermissionForDownload();
        }
        if(action==GroupedImageAdapter.ACTION_DOWNLOAD_CANCEL){
            // Cancels only the last task that was started, and then clears the row's flag whether
            // or not a task existed.
            if(beginDownlaod!=null){
                beginDownlaod.cancel(true);
            }
            imageArrayList.get(id).setDownloading(false);
            groupedImageAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onGroupedMediaDownloadClick(int id, Chat imageToDownload) {

    }

    /**
     * With both storage permissions granted it goes straight to probing the stored S3 URL.
     * Otherwise it shows an explanation dialog first, and the system permission request is made
     * only from that dialog's Continue button.
     */
    private void checkStoragePermissionForDownload() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            String s3GetPathUrl = getS3GetPathFromMediaFile(imageToDownload.getID());
            Log.i(TAG, "Storage permission already granted");

            // With no stored URL, no probe is made.
            if(s3GetPathUrl != null && !s3GetPathUrl.isEmpty()) {
                checkS3Response(s3GetPathUrl);
            }
        }
        else {
            // show dialog before asking permission
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_permission_chatroom_list_plus_button);
            dialog.show();

            ImageView dialogIcon = dialog.findViewById(R.id.dialogIcon);
            ImageView cameraIcon = dialog.findViewById(R.id.dialogCameraIcon);
            ImageView folderIcon = dialog.findViewById(R.id.dialogFolderIcon);
            TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);
            dialogIcon.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.GONE);
            folderIcon.setVisibility(View.VISIBLE);
            dialogMessage.setText(R.string.all_dialog_msg_allow_access_photo_media_files);

            TextView notNowBtn = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogNotNowBtn);
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining clears the pending row's progress state, since no permission
                    // result will arrive to do it.
                    imageArrayList.get(positionOfImageToDownload).setDownloading(false);
                    groupedImageAdapter.notifyDataSetChanged();
                }
            });

            TextView continueBtn = dialog.findViewById(R.id.permissionChatroomListPlusButtonDialogContinueBtn);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(GroupedImageActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            DOWNLOAD_EXTERNAL_STORAGE_PERMISSION);
                    // The grant or denial arrives asynchronously in onRequestPermissionsResult
                    // with the same request code.
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case DOWNLOAD_EXTERNAL_STORAGE_PERMISSION:
                // Both results must be granted, and the array needs two entries because both
                // permissions were requested together. Any other outcome clears the pending row's
                // progress.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted do what must be done
                    Log.i(TAG, "Permission image - BOTH GRANTED");
                    String s3GetPathUrl = getS3GetPathFromMediaFile(imageToDownload.getID());
                    Log.i(TAG, "s3GetPathUrl - " + s3GetPathUrl);
                    if(s3GetPathUrl != null && !s3GetPathUrl.isEmpty()) {
                        checkS3Response(s3GetPathUrl);
                    }
                } else {
                    imageArrayList.get(positionOfImageToDownload).setDownloading(false);
                    groupedImageAdapter.notifyDataSetChanged();
                }
                break;
            default:
                Log.w(TAG, "Unknown request code, " + requestCode);
                break;
        }
    }

    /**
     * Returns the S3 get path of the first media row for the message, or null when there is none;
     * the "1" argument is the query limit.
     */
    private String getS3GetPathFromMediaFile(String messageId) {
        String queryParam = "msg_id = " + DatabaseUtils.sqlEscapeString(messageId);
        ArrayList<MediaFile> fileArrayList = mediaDBHelper.queryMediaFileTable(new ArrayList<String>() {{
            add("file_s3_get_path");
        }}, queryParam, null, null, "1");
        String s3GetPath = !fileArrayList.isEmpty() ? fileArrayList.get(0).getFileS3GetPath() : null;
        return s3GetPath;
    }

    /**
     * The network call runs in doInBackground, away from the main thread. onPostExecute then runs
     * on the main thread, so validateResponse can touch views and the list.
     */
    private void checkS3Response(String s3Url) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... strings) {
                // Stays -1 when opening or connecting throws IOException, and validateResponse
                // logs that value as an unhandled code.
                int responseCode = -1;
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(strings[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                super.onPostExecute(responseCode);
                Log.i(TAG, "checkS3Response: "+responseCode);
                validateResponse(responseCode);
            }
        }.execute(s3Url);
    }

    private void validateResponse(int responseCode) {
        // The builder is created up front, but it is shown only in the 403 and 404 branches.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.grouped_image_dialog_title_download_failed);

        // Only 200 starts the download. 403 and 404 ask for the media to be resent. 500, 503 and
        // 504 show nothing. Anything else, including -1 from a failed probe, is only logged.
        // Any code other than 200 clears the item's downloading state.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // 200: Begin download
                beginMediaDownload();
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                // 403
                builder.setMessage(getResources().getString(R.string.chat2_dialog_msg_download_resend_media));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> dialog.dismiss());
                builder.create().show();
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                // 404
                builder.setMessage(getResources().getString(R.string.chat2_dialog_msg_download_resend_media));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.all_dialog_OK, (dialog, which) -> dialog.dismiss());
                builder.create().show();
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                // 500, 503, 504: nothing is shown
                break;

            default:
                Log.w(TAG, "AWS Response Code not Handled: " + responseCode);
                break;

        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            imageArrayList.get(positionOfImageToDownload).setDownloading(false);
            groupedImageAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Configures DownloadFile with the message, chatroom and content type, plus the AES key when
     * the media row has one. It then starts the task with the S3 path, read from the database
     * again.
     */
    private void beginMediaDownload() {
        beginDownlaod = new DownloadFile(GroupedImageActivity.this);
        beginDownlaod.setMsgID(imageToDownload.getID());
        beginDownlaod.setChatroomId(imageToDownload.getChatroomID());
        beginDownlaod.setType(imageToDownload.getContentType());
        Log.i(TAG, "beginMediaDownload chatroomID - "+imageToDownload.getChatroomID());

        String queryParam = "msg_id = " + DatabaseUtils.sqlEscapeString(imageToDownload.getID());
        ArrayList<MediaFile> fileArrayList = mediaDBHelper.queryMediaFileTable(new ArrayList<String>() {{
            add("aes_key");
        }}, queryParam, null, null, null);
        // With no media row the key is left unset, and the download still starts.
        if (!fileArrayList.isEmpty()) {
            beginDownlaod.setAesKey(fileArrayList.get(0).getAesKey());
        }

        beginDownlaod.execute(getS3GetPathFromMediaFile(imageToDownload.getID()));
        // The flag is cleared without an adapter notify, so the row shows the change on the next
        // refresh, such as the one updateMediaFile triggers.
        imageArrayList.get(positionOfImageToDownload).setDownloading(false);
    }

    /**
     * Only image updates are applied: the row's file path is reloaded from the media table, and
     * only that row is redrawn.
     */
    private void updateMediaFile(String messageType, String chatroomId, String messageID, String messageBelongId) {
        if (messageType.equals("image")) {
            int messagePositionInArray = getMessagePositionInArray(messageID);
            if (messagePositionInArray != -1) {
                imageArrayList.get(messagePositionInArray).setFileContent(mediaDBHelper.getFilePath(messageID));
                Log.i(TAG, "Update local path " + positionOfImageToDownload +  " - " + imageArrayList.get(messagePositionInArray).getFileContent());

                groupedImageAdapter.notifyItemChanged(messagePositionInArray);
            }
        }
    }

    /**
     * Linear scan by message ID; it returns false for an empty list.
     */
    private boolean isMessageInArray(String messageID) {
        for (Chat message : imageArrayList) {
            if (message.getID().equals(messageID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first row whose ID matches, or -1, which updateMediaFile uses to
     * skip unknown messages.
     */
    private int getMessagePositionInArray(String messageID) {
        for (Chat message : imageArrayList) {
            if (message.getID().equals(messageID)) {
                return imageArrayList.indexOf(message);
            }
        }
        return -1;
    }


    /**
     * Sets the in-memory flag on each selected item and refreshes the list. It then writes
     * msg_starred = 1 to all selected IDs in one UPDATE with an IN list.
     */
    public void starImageMessage(ArrayList<Chat> selectedImage) {
        String selectedIDList = "";
        for(Chat chat : selectedImage) {
            chat.setStarred(true);
            if(selectedIDList.equals("")){
                selectedIDList = DatabaseUtils.sqlEscapeString(chat.getID());
            }else{
                selectedIDList = selectedIDList + ", " + DatabaseUtils.sqlEscapeString(chat.getID());
            }
        }

        groupedImageAdapter.notifyDataSetChanged();

        ContentValues starredValue = new ContentValues();
        starredValue.put("msg_starred", 1);
        messageDBHelper.updateExistingChat(starredValue,"msg_id IN ("+selectedIDList+")",null);
    }

    /**
     * Mirror of starImageMessage, clearing the flag in memory and writing msg_starred = 0.
     */
    public void unstarImageMessage(ArrayList<Chat> selectedImage) {
        String selectedIDList = "";
        for(Chat chat : selectedImage) {
            chat.setStarred(false);
            if(selectedIDList.equals("")){
                selectedIDList = DatabaseUtils.sqlEscapeString(chat.getID());
            }else{
                selectedIDList = selectedIDList + ", " + DatabaseUtils.sqlEscapeString(chat.getID());
            }
        }
        groupedImageAdapter.notifyDataSetChanged();

        ContentValues starredValue = new ContentValues();
        starredValue.put("msg_starred", 0);
        messageDBHelper.updateExistingChat(starredValue, "msg_id IN ("+selectedIDList+")",null);
    }

    /**
     * Returns true for an empty selection, since no item fails the starred check.
     */
    public boolean isAllStared(ArrayList<Chat> selectedIdArrayList){
        boolean isAllStared = true;
        for(Chat chatMsg: selectedIdArrayList) {
            if(!chatMsg.isStarred()){
                isAllStared = false;
            }
        }

        return isAllStared;
    }

    /**
     * True only when the selection holds at least one starred item and at least one unstarred
     * item, so one starred item and one unstarred item give true.
     */
    public boolean isStaredAndUnstar(ArrayList<Chat> selectedIdArrayList){
        boolean isStared =false, isUnstared = false;
        for(Chat chatMsg: selectedIdArrayList) {
            if(!chatMsg.isStarred()){
                isUnstared = true;
            }else{
                isStared = true;
            }
        }
        return isUnstared && isStared;
    }

    /**
     * Removes the selected rows from a copy of the list and deletes them from the message table.
     * It then refills the shared list from the copy and sends "deleteChatInGroupedImage" with the
     * selection and firstChatID.
     */
    public void deleteMessageForSelf(ArrayList<Chat> selectedImage) {
        ArrayList<Chat> copiedArrayList = new ArrayList<>();
        copiedArrayList.addAll(imageArrayList);
        // The shared list is emptied while the copy is edited and is refilled below before the
        // adapter is notified.
        imageArrayList.clear();
        String selectedIDList = "";
        for(int i=0; i<selectedImage.size(); i++) {
            for(int j=0; j<copiedArrayList.size(); j++){
                if(copiedArrayList.get(j).getID().equals(selectedImage.get(i).getID())){
                    copiedArrayList.remove(j);
                }
            }
            if(selectedIDList.equals("")){
                selectedIDList = selectedIDList + DatabaseUtils.sqlEscapeString(selectedImage.get(i).getID());
            }else{
                selectedIDList = selectedIDList + ", " + DatabaseUtils.sqlEscapeString(selectedImage.get(i).getID());

            }
        }

        String whereClause = "msg_id IN ("+selectedIDList+")";
        // This path removes the database rows, while deleteMessageForEveryone only marks them as
        // deleted.
        messageDBHelper.deleteExistingChat(whereClause, null);
        imageArrayList.addAll(copiedArrayList);
        groupedImageAdapter.notifyDataSetChanged();

        updateChatroomToolbar(0);
        // Reads index 0, so the selection must hold at least one item at this point.
        Log.d("grouped image activity","selected image: "+ selectedImage.get(0).getID());
        Intent intent = new Intent();
        intent.setAction("deleteChatInGroupedImage");
        intent.putExtra("selectedChat", selectedImage);
        intent.putExtra("firstChatID",firstChatID);
        localBroadcastManager1.sendBroadcast(intent);

    }

    /**
     * Like deleteMessageForSelf, but it keeps the rows in the table with msg_deleted = 1 instead
     * of deleting them. It sends the same broadcast through the activity-context manager.
     */
    public void deleteMessageForEveryone(ArrayList<Chat> selectedImage) {
        ArrayList<Chat> copiedArrayList = new ArrayList<>();
        copiedArrayList.addAll(imageArrayList);
        imageArrayList.clear();

        String selectedIDList = "";
        for(int i=0; i<selectedImage.size(); i++) {
            for(int j=0; j<copiedArrayList.size(); j++){
                if(copiedArrayList.get(j).getID().equals(selectedImage.get(i).getID())){
                    copiedArrayList.remove(j);
                }
            }
            if(selectedIDList.equals("")){
                selectedIDList = selectedIDList + DatabaseUtils.sqlEscapeString(selectedImage.get(i).getID());
            }else{
                selectedIDList = selectedIDList + ", " + DatabaseUtils.sqlEscapeString(selectedImage.get(i).getID());
            }


        }

        ContentValues imageDeletedValue = new ContentValues();
        imageDeletedValue.put("msg_deleted", 1);
        messageDBHelper.updateExistingChat(imageDeletedValue, "msg_id IN ("+selectedIDList+")",null);

        imageArrayList.addAll(copiedArrayList);
        groupedImageAdapter.notifyDataSetChanged();

        updateChatroomToolbar(0);

        Intent intent = new Intent();
        intent.setAction("deleteChatInGroupedImage");
        intent.putExtra("selectedChat", selectedImage);
        intent.putExtra("firstChatID",firstChatID);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Collects the selected message IDs, leaves selection mode, and opens ForwardChatroomActivity
     * with the IDs under "forwardMessageId" and request code 5.
     */
    private void forwardSelectedImage(ArrayList<Chat> selectedImage) {
        ArrayList<String> selectedIDList = new ArrayList<String>();
        for(int i=0; i<selectedImage.size(); i++) {
            selectedIDList.add(selectedImage.get(i).getID());
        }
        updateChatroomToolbar(0);
        Intent forwardIntent = new Intent(this, ForwardChatroomActivity.class);
        forwardIntent.putStringArrayListExtra("forwardMessageId", selectedIDList);
        startActivityForResult(forwardIntent, 5);
    }

}
