/*
 * Backs up the local chat database, a wallet JSON file and a zip of a media folder into the Google
 * Drive app folder of the signed-in account, keeping local copies along the way. The back-up
 * button first checks storage write permission and sign-in, then an AsyncTask copies the database
 * to a folder on external storage and writes the wallet JSON into the app's files directory. Its
 * onPostExecute starts a chain of Drive tasks that handles the database, then the wallet file,
 * then the media zip. Each stage queries the app folder for files with the same title and MIME
 * type, deletes them, uploads a fresh copy and starts the next stage from its success listener.
 * The bytes of each piece add up in totalSize, which is stored with a timestamp through General
 * and shown by refreshUISizeAndDate; a failure in any Drive query or upload hides the progress bar
 * and ends the chain.
 */
package net.meltetro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.General;
import net.meltetro.util.Utils;

/**
 * Sign-in state, Drive clients, the executor and the running size total are fields shared by
 * main-thread callbacks and by the continuations running on the executor. A backup run relies on
 * them staying set from sign-in until the media stage finishes.
 */
public class GoogleDrive2Activity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * The two sign-in codes tell onActivityResult whether to start the Drive chain right after
     * sign-in. The play-service code is passed to the error dialog, and the storage code is
     * matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_SIGN_IN = 101;
    private final int REQUEST_CODE_SIGN_IN_BACK_UP = 102;
    private final int REQUEST_CODE_PLAY_SERVICE_ERROR = 103;
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 104;

    /**
     * Passed to signInGoogleAccount, which maps NORMAL_LOGIN to REQUEST_CODE_SIGN_IN and
     * BACK_UP_LOGIN to REQUEST_CODE_SIGN_IN_BACK_UP.
     */
    private final int NORMAL_LOGIN = 201;
    private final int BACK_UP_LOGIN = 202;

    /**
     * Supplies the username that goes into every Drive title, the wallet address and key, and the
     * crash-report setting used in onCreate.
     */
    private XunApplication application;
    private ExceptionReporter reporter;

    private LinearLayout backUpChats;
    private LinearLayout googleDriveRow;
    private LinearLayout accountRow;
    private LinearLayout requestLoginRow;

    private ImageButton backButton;
    private ImageButton cancelLogin;


    private ProgressBar uploadMediaProgressBar;

    private TextView emailText;

    private TextView sizeText;
    private TextView dateAndTime;
    private TextView progressDescription;
    private TextView requestLoginDesc;

    private AppCompatButton backUpButton;


    /**
     * Loaded from resources in onCreate. The placeholder is shown whenever no usable account is
     * signed in.
     */
    private String googleDriveAccountPlaceholder;
    private String googleDriveProgressPrepareDescription;
    private String googleDriveProgressUploadDescription;
    /**
     * Set in onCreate and refreshed before most writes of backup info. The branches that skip an
     * upload write whatever value it already holds.
     */
    private String currentDateTimeString;
    private String requestLoginDescription;
    private String dateBackedup;
    private String sizeBackedup;
    private String appName;

    /**
     * Built once in setupGSOSettings and reused for every sign-in client, so each sign-in asks for
     * the same two Drive scopes that onStart later checks.
     */
    private GoogleSignInOptions googleSignInOptions;

    /**
     * Null until initializeDriveClient runs. Every Drive stage dereferences mDriveResourceClient,
     * so the chain is only started after a sign-in has set it.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    /**
     * Created lazily by showProgressDialog and reused, so the local copy can update the message of
     * the same dialog instance.
     */
    private ProgressDialog mProgressDialog;

    private ProgressBar progressBar;

    /**
     * Set true by initializeDriveClient. It gates the back-up button and makes signInGoogleAccount
     * sign out before showing the account picker again.
     */
    private boolean signInStatus = false;
    /**
     * Bytes counted in the current run. It is reset when the local copy starts and after the media
     * stage, and it grows with the local database copy, the wallet upload and the media upload.
     */
    private int totalSize = 0;

    /**
     * Runs the Drive continuations and the database query success listener off the main thread.
     */
    private ThreadPoolExecutor executor;
    /**
     * Result of checkGooglePlayService. When false, the Drive rows are hidden and onPostExecute
     * records a local-only backup.
     */
    private boolean isGoogleServiceAvailable = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity registers itself as the application's current activity and installs an
        // exception reporter keyed on the username and the crash-report setting.
        application = ( XunApplication ) getApplication();
        application.setCurrentActivity( this );
        reporter = ExceptionReporter.register( this , application.getUsername() , application.isSendCrashReportOnOff());

        // Core and maximum size are both twice the processor count, so with 4 processors the pool
        // keeps 8 threads. The LinkedBlockingQueue is unbounded, so extra tasks wait in the queue
        // instead of being rejected.
        int nThreads = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor( nThreads * 2, nThreads * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        setContentView(R.layout.activity_google_drive);

        // This must be set before hideGoogleDriveOptionsIfNoGoogle, which reads the flag.
        isGoogleServiceAvailable = checkGooglePlayService();

        currentDateTimeString = DateFormat.getDateTimeInstance().format( new Date());

        googleDriveAccountPlaceholder = getResources().getString(R.string.chat_back_up_label_choose_an_acc);
        googleDriveProgressPrepareDescription = getResources().getString(R.string.chat_back_up_progress_prepare_desc);
        googleDriveProgressUploadDescription = getResources().getString(R.string.chat_back_up_label_uploading_media_files);
        requestLoginDescription = getResources().getString(R.string.google_drive_label_allow_access_google_drive);
        appName = getResources().getString(R.string.app_name);

        Log.i("Tag","apps name get is = "+appName);

        // The order matters: options first, then view lookup, because the listeners, the size and
        // date refresh and the hide calls all touch the views that setupUIVariables binds.
        // hideProgressBar then sets the idle state of the back-up button and progress views.
        setupGSOSettings();
        setupUIVariables();
        setupListener();
        refreshUISizeAndDate();
        hideGoogleDriveOptionsIfNoGoogle();
        hideProgressBar();

        requestLoginDesc.setText(requestLoginDescription);
    }

    /**
     * Only the Drive row and the account row are hidden. The back-up button stays, so a backup
     * still makes the local copy and records its size and date.
     */
    private void hideGoogleDriveOptionsIfNoGoogle(){
        if (!isGoogleServiceAvailable){

            //Hide Google Drive Row Option
            googleDriveRow.setVisibility(View.GONE);

            //Hide Google Drive Sign In Button
            accountRow.setVisibility(View.GONE);

        }
    }



    /**
     * DEFAULT_SIGN_IN is extended with the file and app folder scopes. The email request lets
     * initializeDriveClient show the account address.
     */
    private void setupGSOSettings(){
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail()
                .build();
    }

    /**
     * Binds every view field. It has to run before setupListener, refreshUISizeAndDate and the
     * hide methods, which dereference these fields.
     */
    private void setupUIVariables(){



        requestLoginRow = findViewById(R.id.request_login_permission);
        requestLoginDesc = findViewById(R.id.request_login_desc);
        cancelLogin = findViewById(R.id.cancel_login);

        emailText = findViewById(R.id.email);

        backUpChats = findViewById(R.id.backUpChatRow);
        googleDriveRow = findViewById(R.id.googleDriveRow);
        accountRow = findViewById(R.id.accountRow);

        progressBar = findViewById(R.id.progressBar);


        sizeText = findViewById(R.id.size);
        dateAndTime = findViewById(R.id.lastDate);

        backUpButton = findViewById(R.id.back_up);
        backButton = findViewById(R.id.back);

        uploadMediaProgressBar = findViewById(R.id.uploadMediaProgressBar);
        progressDescription = findViewById(R.id.progressDescription);
    }

    private void setupListener(){

        // Write permission is checked first because the local copy writes to external storage. A
        // denied permission triggers a request, and the flow resumes in
        // onRequestPermissionsResult. Without a signed-in account, the user only gets a dialog
        // asking them to pick one.
        backUpButton.setOnClickListener(v -> {
            if( ActivityCompat.checkSelfPermission( GoogleDrive2Activity.this , Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ){
                if( signInStatus){
                    backupDBFileToExternal();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder( GoogleDrive2Activity.this);
                    builder.setMessage( R.string.google_drive2_dialog_msg_select_google_acc )
                            .setCancelable( false )
                            .setPositiveButton( R.string.all_dialog_OK , null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }else{
                ActivityCompat.requestPermissions( GoogleDrive2Activity.this , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } , REQUEST_CODE_WRITE_EXTERNAL_STORAGE );
            }
        });

        // A normal login only sets up the Drive client. It does not start an upload.
        accountRow.setOnClickListener(v -> signInGoogleAccount(NORMAL_LOGIN));

        backButton.setOnClickListener(v -> onBackPressed());

        // This row is made visible by the database query failure listener when Drive reports that
        // sign-in is needed. Signing in from here uses BACK_UP_LOGIN, which restarts the Drive
        // chain right after sign-in succeeds.
        requestLoginRow.setOnClickListener(v -> {
            signInGoogleAccount(BACK_UP_LOGIN);
        });

        // Cancelling only hides the row. No sign-in or upload is started.
        cancelLogin.setOnClickListener(v -> {
            requestLoginRow.setVisibility(View.GONE);

        });
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
        // This repeats the back-up button's decision once permission is granted. A denied
        // permission does nothing, and the user has to press the button again.
        if( requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE ){
            if( grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                if( signInStatus){
                    backupDBFileToExternal();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder( GoogleDrive2Activity.this);
                    builder.setMessage( R.string.google_drive2_dialog_msg_select_google_acc )
                            .setCancelable( false )
                            .setPositiveButton( R.string.all_dialog_OK , null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }



    /**
     * Builds a client from the shared options. A signed-in account is signed out first so the
     * picker lets the user choose again. Any login type other than the two constants launches
     * nothing.
     */
    private void signInGoogleAccount(int loginType){

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        if (signInStatus) {
            mGoogleSignInClient.signOut();
        }

        // The request code picked here decides in onActivityResult whether the Drive chain starts
        // right after sign-in.
        if (loginType == NORMAL_LOGIN) {

            startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);

        } else if (loginType == BACK_UP_LOGIN) {

            startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN_BACK_UP);

        }
    }

    /**
     * Reads the date and size text that the backup stages wrote through General and shows them as
     * they are, so the UI reflects the last write, even if that write happened before an upload
     * finished.
     */
    private void refreshUISizeAndDate(){

        dateBackedup = General.readDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt");
        sizeBackedup = General.readDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt");

        dateAndTime.setText(dateBackedup);
        sizeText.setText(sizeBackedup);

    }



    @Override
    public void onBackPressed() {
        // The activity finishes directly, with nothing else on the back stack handled here.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();


        // The dialog covers the account check. Both branches below dismiss it, either through
        // initializeDriveClient or explicitly.
        showProgressDialog();

        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

        // The last account is reused only if it granted both Drive scopes. For example, an account
        // that granted just the file scope fails containsAll and gets the placeholder text
        // instead.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {

            initializeDriveClient(signInAccount);

        } else {

            emailText.setText(googleDriveAccountPlaceholder);
            hideProgressDialog();
        }

        Log.i(tag,"signInStatus = "+String.valueOf(signInStatus));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. A cancelled picker leaves the UI as it was. The account task
        // is read with isSuccessful at once, and a failure shows the placeholder again.
        if (requestCode == REQUEST_CODE_SIGN_IN) {

            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {

                    initializeDriveClient(getAccountTask.getResult());
                    requestLoginRow.setVisibility(View.GONE);

                } else {

                    emailText.setText(googleDriveAccountPlaceholder);
                    hideProgressDialog();
                }
            }

        } else if (requestCode == REQUEST_CODE_SIGN_IN_BACK_UP) {

            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {

                    initializeDriveClient(getAccountTask.getResult());

                    requestLoginRow.setVisibility(View.GONE);

                    //Check For Exist Backup Files Google Drive App Folder
                    checkExistingDBFileInGoogleDriveAppDataFolder();

                } else {

                    emailText.setText(googleDriveAccountPlaceholder);
                    hideProgressDialog();
                }
            }
        }
    }



    private void showProgressDialog() {
        // The dialog is built only once. It is indeterminate and can't be dismissed by touching
        // outside, so it stays up until hideProgressDialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getString(R.string.google_drive2_dialog_title_backing_up_msg));
            mProgressDialog.setMessage(getString(R.string.google_drive2_pls_wait_a_moment));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The dialog is dismissed only if it exists and is showing, so repeated calls, as in
        // onStart followed by initializeDriveClient, do nothing extra.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }



    /**
     * Swaps the back-up button for the inline progress bar and description while the Drive chain
     * runs, so the button is gone until hideProgressBar brings it back.
     */
    private void showProgreeBar(){
        uploadMediaProgressBar.setVisibility(View.VISIBLE);
        progressDescription.setVisibility(View.VISIBLE);
        backUpButton.setVisibility(View.GONE);

    }

    /**
     * Besides the reverse swap, this resets the bar to indeterminate and the text to the prepare
     * description, so the next run starts from the same state.
     */
    final void hideProgressBar(){

        uploadMediaProgressBar.setVisibility(View.GONE);
        progressDescription.setVisibility(View.GONE);
        backUpButton.setVisibility(View.VISIBLE);
        uploadMediaProgressBar.setIndeterminate(true);
        progressDescription.setText(googleDriveProgressPrepareDescription);

    }

    /**
     * Marks the session as signed in and creates both Drive clients from the application context
     * with this account. The later stages use mDriveResourceClient. It also dismisses the dialog
     * that onStart opened.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        signInStatus = true;
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        Log.i(tag,"signInAccount Email = "+signInAccount.getEmail());
        emailText.setText(signInAccount.getEmail());

        hideProgressDialog();

    }






    /**
     * Runs the local part of a backup on an AsyncTask and decides in onPostExecute whether the
     * Drive chain follows.
     */
    private void backupDBFileToExternal() {
        // The total is reset here, at the start of a button-started run, before the database size
        // is added.
        totalSize = 0;


        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                // The dialog opened here is the one whose message shows the copy percentage.
                showProgressDialog();
            }


            @Override
            protected Boolean doInBackground(Void... voids) {

                File source = getApplicationContext().getDatabasePath("xunmessenger");
                File path;

                // The target folder depends on the package name. mkdir creates only that single
                // folder under external storage.
                if(application.getApplicationContext().getPackageName().equals("com.xun.dev")){
                    path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev");
                }else{
                    path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup");
                }

                if (!path.exists()) {
                    path.mkdir();
                }
                // Any earlier copy is deleted so each run writes a fresh file.
                File file = new File(path, "xunmessenger.db");
                if (file.exists()) {
                    file.delete();
                }
                // The source length is read once and used both for the percentage and for
                // totalSize.
                int fileSize = (int) source.length();
                long progress = 0;
                try {
                    OutputStream output = new FileOutputStream(file);
                    FileInputStream input = new FileInputStream(source);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) != -1) {
                        output.write(buf, 0, len);
                        progress += len;
                        // For example, 1024 bytes copied of a 4096-byte file gives 25. The value
                        // is truncated to int inside the posted runnable, because the dialog may
                        // only be updated on the UI thread.
                        final float percentage = 100f * ((float) progress / fileSize);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                               mProgressDialog.setMessage(getString(R.string.google_drive2_dialog_msg_please_wait_a_moment_percentage, (int) percentage ));
                            }
                        });
                    }

                    output.close();
                    input.close();
                } catch (IOException e){
                    Log.i(tag, "Unable to write DB file contents.");
                    return false;
                } catch (NullPointerException npe){
                    Log.i(tag, "Unable to write DB file contents. Null");
                    return false;
                }
                // Only the database bytes are counted here. The wallet and media stages add their
                // own sizes later.
                totalSize = totalSize + fileSize;

                String walletPrivateAddress =  application.getCryptoPrivateAddress();
                String walletPrivateKey =  application.getCryptoPrivateKey();

                // The wallet file is written only when both the address and the key are non-empty.
                // The same test in checkExistingCryptoJsonFileInGoogleDriveAppDataFolder decides
                // whether the wallet stage runs.
                if(!walletPrivateAddress.isEmpty() && !walletPrivateKey.isEmpty()){

                    JsonObject json = new JsonObject();

                    json.addProperty("privateAddress", walletPrivateAddress );

                    // A key without a hex prefix gets "0x" added, so for example ab12 is stored as
                    // 0xab12. A key that already has the prefix is kept as it is.
                    if(!Utils.containsHexPrefix(walletPrivateKey)){
                        walletPrivateKey = "0x" + walletPrivateKey;
                    }
                    json.addProperty("privateKey", walletPrivateKey );

                    Gson gson = new Gson();
                    // Gson turns the object into a single JSON string with the privateAddress and
                    // privateKey fields.
                    String jsonString = gson.toJson(json);

                    if(!jsonString.isEmpty()){
                        try {
                            // The file in the app's files directory is deleted and recreated, so
                            // the append-mode writer starts from an empty file and the JSON is its
                            // only content.
                            File cryptoFilePath = new File(getFilesDir(), "wallets_backup.json");
                            cryptoFilePath.delete();
                            cryptoFilePath.createNewFile();

                            BufferedWriter buf = new BufferedWriter(new FileWriter(cryptoFilePath, true));
                            buf.append(jsonString);
                            buf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute( Boolean aBoolean ) {

                // Runs on the main thread, so views and the dialog can be touched directly.
                hideProgressDialog();
                if (aBoolean) {

                    if (isGoogleServiceAvailable){

                        // When signed in, the Drive chain is started first and the date and size
                        // are written right away with the database-only total. totalSize is not
                        // reset here because the wallet and media stages add to it and the media
                        // stage resets it.
                        if (signInStatus){


                            //After Normal Backup Process Check For Exist Backup File Google Drive App Folder
                            checkExistingDBFileInGoogleDriveAppDataFolder();


                            String returnSize = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);
                            refreshUISizeAndDate();

                        }else{


                            // This is a local-only backup. The size and date are recorded and the
                            // total is cleared, since no Drive stage will reset it.
                            String returnSize = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);
                            refreshUISizeAndDate();
                            totalSize = 0;

                        }

                    }else{

                        // Without Play services, the same local-only record is written, as in the
                        // branch above.
                        String returnSize = processSize(totalSize);
                        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);
                        refreshUISizeAndDate();
                        totalSize = 0;

                    }


                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Divides by 1024 with integer division once or twice more until the value is under 1024, or
     * stops at GB. For example, 500000 bytes gives "488 KB", 5000000 bytes goes 4882 then "4 MB",
     * and anything under 1024 bytes gives "0 KB".
     */
    private String processSize(long size){

        String sizeStat = "";
        //convert from bytes to KB
        long length = size / 1024;
        if (length < 1024){
            sizeStat = String.valueOf(length);
            sizeStat = sizeStat.concat(" KB");
        } else {
            length = length / 1024;
            if (length < 1024 ){
                sizeStat = String.valueOf(length);
                sizeStat = sizeStat.concat(" MB");
            } else {
                length = length / 1024;
                sizeStat = String.valueOf(length);
                sizeStat = sizeStat.concat(" GB");
            }
        }
        return sizeStat;

    }


    /**
     * First Drive stage. It finds earlier database backups in the app folder, starts deleting
     * them, then uploads the current database. Query failures that mean sign-in is needed bring up
     * the login row.
     */
    private void checkExistingDBFileInGoogleDriveAppDataFolder(){

        // Posted to the UI thread so the view changes work no matter which thread the caller is
        // on.
        runOnUiThread(new Runnable(){
            public void run(){
                showProgreeBar();
                uploadMediaProgressBar.setIndeterminate(true);
            }
        });

        // A pool that has been shut down is replaced with one of the same size, because the
        // continuations below need a running executor.
        if( executor.isShutdown() ){
            int nThreads = Runtime.getRuntime().availableProcessors();
            executor = new ThreadPoolExecutor( nThreads * 2, nThreads * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() );
        }

        // The app folder is fetched first and the query runs in a continuation on the executor.
        // The title is a prefix chosen by package name, the username with every "+" removed, and
        // "_Backup.db". For example, the username +123 gives <prefix>123_Backup.db.
        Task<MetadataBuffer> dbmetaBufferTask = mDriveResourceClient.getAppFolder()
                .continueWithTask( executor , task -> {
                    DriveFolder appfolder = task.getResult();
                    Query query;
                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/x-sqlite3"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "XunDev_" + application.getUsername().replace("+","") + "_Backup.db"))
                                .build();
                    } else {

                        query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/x-sqlite3"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "Xun_" + application.getUsername().replace("+","") + "_Backup.db"))
                                .build();
                    }

                    return mDriveResourceClient.queryChildren(appfolder, query);
                });

                // This success listener runs on an executor thread, so uploadDBFileToGoogleDrive
                // is started from a background thread. Each matching file's delete is started but
                // not awaited before the upload begins.
                dbmetaBufferTask.addOnSuccessListener( executor , buffer -> {

                    Log.i(tag,"Meta DB Get Successful");
                    if (buffer.getCount() > 0){

                        for (int i=0; i<buffer.getCount();i++){

                            Log.i(tag,"db meta title = "+buffer.get(i).getTitle());
                            Log.i(tag,"db meta date = "+buffer.get(i).getCreatedDate());
                            Log.i(tag,"db meta filename = "+buffer.get(i).getOriginalFilename());
                            Log.i(tag,"db meta file extension = "+buffer.get(i).getFileExtension());
                            Log.i(tag,"db meta file file id = "+buffer.get(i).getDriveId().asDriveFile());
                            Log.i(tag,"db meta file filesize = "+buffer.get(i).getFileSize());
                            deleteExistingFileInGoogleAppDataFolder(buffer.get(i).getDriveId().asDriveFile());
                        }
                    }

                    // The buffer is released only after every entry has been read, as a
                    // MetadataBuffer must be released after use.
                    buffer.release();
                    uploadDBFileToGoogleDrive();

                })
                .addOnFailureListener(this, e -> {

                    // Bound to the activity, so it runs on the main thread and can touch views.
                    // SIGN_IN_REQUIRED and API_NOT_CONNECTED show the login row. Other failures
                    // only hide the progress bar.
                    hideProgressBar();
                    if (e instanceof ApiException) {
                        int status = ((ApiException) e).getStatusCode();
                        switch (status) {
                            case CommonStatusCodes.SIGN_IN_REQUIRED:
                                requestLoginRow.setVisibility(View.VISIBLE);
                                break;
                            case CommonStatusCodes.API_NOT_CONNECTED:
                                requestLoginRow.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });

    }



    /**
     * Starts a delete and only logs the outcome. Callers don't wait for it, and a failed delete
     * does not stop the chain.
     */
    private void deleteExistingFileInGoogleAppDataFolder(DriveFile driveFile){

        mDriveResourceClient.delete(driveFile)
                .addOnSuccessListener(this, aVoid -> {
                    Log.i(tag,"Delete Exisitng File In Google Drive App Data Success");
                })
                .addOnFailureListener(this, e -> {
                    Log.i(tag,"Delete Exisitng File In Google Drive App Data Fail",e);
                });
    }



    /**
     * Third Drive stage. It has the same query, delete and upload pattern with the zip MIME type
     * and the "_Media_Backup.zip" suffix. Its listeners have no executor or activity, so they run
     * on the main thread, and success goes on to uploadZippedMediaFileToGoogleDrive.
     */
    private void checkExistingMediaFileInGoogleDriveAppDataFolder(){

        Task<MetadataBuffer> mediametaBufferTask = mDriveResourceClient.getAppFolder()
                .continueWithTask( executor , task -> {
                    DriveFolder appfolder = task.getResult();
                    Query query;
                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                          query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/zip"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "XunDev_" + application.getUsername().replace("+","") + "_Media_Backup.zip"))
                                .build();
                    } else {

                          query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/zip"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "Xun_" + application.getUsername().replace("+","") + "_Media_Backup.zip"))
                                .build();
                    }

                    return mDriveResourceClient.queryChildren(appfolder, query);
                });

        mediametaBufferTask.addOnSuccessListener(buffer -> {

            Log.i(tag,"Meta Media Get Successful");
            if (buffer.getCount() > 0){

                for (int i=0; i<buffer.getCount();i++){
                    Log.i(tag,"mediameta title = "+buffer.get(i).getTitle());
                    Log.i(tag,"media meta date = "+buffer.get(i).getCreatedDate());
                    Log.i(tag,"mediameta filename = "+buffer.get(i).getOriginalFilename());
                    Log.i(tag,"media meta file extension = "+buffer.get(i).getFileExtension());
                    Log.i(tag,"media meta file file id = "+buffer.get(i).getDriveId().asDriveFile());
                    Log.i(tag,"media meta file filesize = "+buffer.get(i).getFileSize());
                    deleteExistingFileInGoogleAppDataFolder(buffer.get(i).getDriveId().asDriveFile());
                }
            }


            buffer.release();
            uploadZippedMediaFileToGoogleDrive();
        })
        .addOnFailureListener(e -> {

            // A failed media query ends the chain here. totalSize is not reset on this path.
            hideProgressBar();
        });



    }


    /**
     * Second Drive stage. It runs only when both wallet values are non-empty; otherwise it goes
     * straight to the media stage, so missing wallet data never blocks the media upload.
     */
    private void checkExistingCryptoJsonFileInGoogleDriveAppDataFolder() {

        String walletPrivateAddress =  application.getCryptoPrivateAddress();
        String walletPrivateKey =  application.getCryptoPrivateKey();

        if(!walletPrivateAddress.isEmpty() && !walletPrivateKey.isEmpty()){

            // Unlike the other queries, the title is matched with Filters.contains instead of
            // Filters.eq. The MIME type must still equal application/json.
            Task<MetadataBuffer> cryptometaBufferTask = mDriveResourceClient.getAppFolder()
                    .continueWithTask( executor , task -> {
                        DriveFolder appfolder = task.getResult();
                        Query query;
                        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                             query = new Query.Builder()
                                    .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/json"))
                                    .addFilter(Filters.contains(SearchableField.TITLE, "XunDev_" + application.getUsername().replace("+","") + "_Wallets_Backup.json"))
                                    .build();

                        } else {

                             query = new Query.Builder()
                                    .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/json"))
                                    .addFilter(Filters.contains(SearchableField.TITLE, "Xun_" + application.getUsername().replace("+","") + "_Wallets_Backup.json"))
                                    .build();
                        }


                        return mDriveResourceClient.queryChildren(appfolder, query);
                    });

            cryptometaBufferTask.addOnSuccessListener( buffer -> {

                Log.i(tag,"Meta Crypto Get Successful");

                if (buffer.getCount() > 0){

                    for (int i=0; i<buffer.getCount();i++){
                        Log.i(tag,"crypto meta title = "+buffer.get(i).getTitle());
                        Log.i(tag,"crypto meta date = "+buffer.get(i).getCreatedDate());
                        Log.i(tag,"crypto meta filename = "+buffer.get(i).getOriginalFilename());
                        Log.i(tag,"crypto meta file extension = "+buffer.get(i).getFileExtension());
                        Log.i(tag,"crypto meta file file id = "+buffer.get(i).getDriveId().asDriveFile());
                        Log.i(tag,"crypto meta file filesize = "+buffer.get(i).getFileSize());
                        deleteExistingFileInGoogleAppDataFolder(buffer.get(i).getDriveId().asDriveFile());
                    }
                }

                // The buffer is released after the loop, and then the wallet upload starts.
                // Deletes started in the loop are not awaited.
                buffer.release();
                uploadWalletFileToGoogleDrive();

            } )
            .addOnFailureListener( e -> {

                hideProgressBar();

            } );

        }else{
            checkExistingMediaFileInGoogleDriveAppDataFolder();
        }

    }



    /**
     * Waits for both the app folder and new contents, then in an executor continuation refreshes
     * the local copy, streams the database into the contents and creates the file with a starred
     * sqlite MIME type. Success moves to the wallet stage.
     */
    private void uploadDBFileToGoogleDrive(){


        Task<DriveFolder> appFolderTask = mDriveResourceClient.getAppFolder();
        Task<DriveContents> createcontentstask = mDriveResourceClient.createContents();

        Tasks.whenAll(appFolderTask,createcontentstask)
                .continueWithTask( executor , task -> {

                    // Both results are read here. If either task failed, getResult throws, which
                    // fails the chained task and reaches the failure listener below.
                    DriveFolder parent = appFolderTask.getResult();
                    DriveContents content = createcontentstask.getResult();
                    OutputStream os = content.getOutputStream();

                    File source = getApplicationContext().getDatabasePath("xunmessenger");
                    File path;

                    if(application.getApplicationContext().getPackageName().equals("com.xun.dev")){
                        path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev");
                    }else {
                        path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup");
                    }

                    if (!path.exists()) {
                        path.mkdir();
                    }
                    File file = new File(path, "xunmessenger.db");
                    if (file.exists()) {
                        file.delete();
                    }
                    // The local copy is made again. Its errors are only logged, so the Drive
                    // upload still goes ahead.
                    try {
                        OutputStream output = new FileOutputStream(file);
                        FileInputStream input = new FileInputStream(source);

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = input.read(buf)) != -1) {
                            output.write(buf, 0, len);
                        }

                        output.close();
                        input.close();
                    } catch (IOException e){
                        Log.i(tag, "Unable to write DB file contents.");
                    } catch (NullPointerException npe){
                        Log.i(tag, "Unable to write DB file contents. Null");
                    }


                    byte[] chunk = new byte[1024];
                    long progress = 0;
                    int fileSize = 0;
                    int len;

                    // The database is streamed into the Drive contents. fileSize only feeds the
                    // logs here and is not added to totalSize, because backupDBFileToExternal
                    // already counted the database.
                    try {
                        FileInputStream fis = new FileInputStream(source);
                        fileSize = (int) source.length();
                        Log.d("DB Sizeeee",String.valueOf(fileSize));
                        while ((len = fis.read(chunk)) != -1) {
                            os.write(chunk, 0, len);
                            progress += len;
                            Log.i(tag,"DB bytesRead = "+len);
                            Log.i(tag,"DB progress = "+progress);
                            Log.i(tag,"DB percentage = "+((float) progress / fileSize)*100);

                            runOnUiThread(new Runnable(){
                                public void run(){
                                }
                            });

                        }
                    } catch (IOException e){
                        Log.i(tag, "Unable to write DB file contents.");
                    } catch (NullPointerException npe){
                        Log.i(tag, "Unable to write DB file contents. Null");
                    }


                    MetadataChangeSet metadataChangeSet;

                    // The title and MIME type must match the query in
                    // checkExistingDBFileInGoogleDriveAppDataFolder, or the next run will not find
                    // and delete this file.
                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        metadataChangeSet = new MetadataChangeSet.Builder()
                                .setTitle("XunDev_" + application.getUsername().replace("+","") + "_Backup.db")
                                .setMimeType("application/x-sqlite3")
                                .setStarred(true)
                                .build();
                    } else {

                         metadataChangeSet = new MetadataChangeSet.Builder()
                                .setTitle("Xun_" + application.getUsername().replace("+","") + "_Backup.db")
                                .setMimeType("application/x-sqlite3")
                                .setStarred(true)
                                .build();
                    }

                    // createFile commits the written contents under the app folder, and its task
                    // becomes the result of the chain.
                    return mDriveResourceClient.createFile(parent, metadataChangeSet, content);
                })
                 .addOnSuccessListener(this, driveFile -> {
                    Log.i(tag,"Create DB File On Google Drive Success");
                    // Runs on the main thread, because the listener is bound to the activity, and
                    // hands over to the wallet stage.
                    checkExistingCryptoJsonFileInGoogleDriveAppDataFolder();
                })
                .addOnFailureListener(this, e -> {
                    Log.i(tag,"Create File On Google Drive Fail",e);
                    hideProgressBar();
                });
    }


    /**
     * Uploads the wallet JSON written by backupDBFileToExternal. Whether the file is uploaded or
     * skipped, a successful chain moves on to the media stage.
     */
    private void uploadWalletFileToGoogleDrive() {

        Log.i( tag , "uploadZippedMediaFileToGoogleDrive" );

        Task<DriveFolder> appFolderTask = mDriveResourceClient.getAppFolder();
        Task<DriveContents> createcontentstask = mDriveResourceClient.createContents();

        Tasks.whenAll( appFolderTask , createcontentstask )
                .continueWithTask( executor , task -> {

                    Log.i( tag , "withinTask" );
                    DriveFolder parent = appFolderTask.getResult();
                    DriveContents content = createcontentstask.getResult();
                    OutputStream os = content.getOutputStream();

                    File storage;

                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        storage = new File(Environment.getExternalStorageDirectory(), "XunDev");

                    } else {
                        storage = new File(Environment.getExternalStorageDirectory(), "Xun");
                    }

                    // A missing wallet file is not an error. The current size and the previously
                    // stored timestamp are written, and a completed task with null lets the
                    // success listener carry on to the media stage.
                    if (new File(getFilesDir(), "wallets_backup.json").exists()) {

                        File path;

                        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                            path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev");
                        } else {
                            path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup");

                        }
                        if (!path.exists()) {
                            path.mkdir();
                        }
                        File file = new File(getFilesDir(), "wallets_backup.json");

                        // An empty file takes the same skip path, writing the info and returning a
                        // completed null task.
                        if (file.length() > 0) {

                            byte[] buffer = new byte[2048];
                            int progress = 0;

                            int fileSize = 0;
                            int len;

                            try {

                                FileInputStream fis = new FileInputStream(file);
                                fileSize = (int) file.length();
                                Log.i("Media Sizeeee", String.valueOf(fileSize));
                                // Copies the file into the Drive contents in 2048-byte chunks. The
                                // progress values are only logged.
                                while ((len = fis.read(buffer)) != -1) {
                                    os.write(buffer, 0, len);
                                    progress += len;
                                    Log.i(tag,"Media bytesRead = "+len);
                                    Log.i(tag,"Media progress = "+progress);
                                    Log.i(tag,"Media percentage = "+((float) progress / fileSize)*100);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });

                                }

                            } catch (IOException e) {
                                Log.i(tag, "Unable to write media file contents.");
                                return null;
                            } catch (NullPointerException npe) {
                                Log.i(tag, "Unable to write media file contents. Null");
                                return null;
                            }
                            // The wallet size is added and the date and size are written before
                            // createFile has finished, so the UI can show them even if the upload
                            // then fails.
                            totalSize = totalSize + fileSize;
                            Log.i(tag, "totalSize = " + totalSize);
                            String returnSize = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);

                            MetadataChangeSet metadataChangeSet;

                            if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                                // The title must match the contains filter in the wallet query so
                                // that later runs delete this file.
                                metadataChangeSet = new MetadataChangeSet.Builder()
                                        .setTitle("XunDev_" + application.getUsername().replace("+", "") + "_Wallets_Backup.json")
                                        .setMimeType( "application/json" )
                                        .setStarred(true)
                                        .build();
                            } else {
                                metadataChangeSet = new MetadataChangeSet.Builder()
                                        .setTitle("Xun_" + application.getUsername().replace("+", "") + "_Wallets_Backup.json")
                                        .setMimeType( "application/json" )
                                        .setStarred(true)
                                        .build();
                            }

                            return mDriveResourceClient.createFile( parent, metadataChangeSet, content );

                        } else {
                            Log.i( tag , "zipFilePath length = 0" );
                            String returnSize = processSize( totalSize );
                            General.writeDatabaseBackupInfo( getApplicationContext() , "Google Drive Backup Date.txt" , currentDateTimeString );
                            General.writeDatabaseBackupInfo( getApplicationContext() , "Google Drive Backup Size.txt" , returnSize );

                            return Tasks.forResult( null );
                        }
                    } else {
                        String returnSize = processSize(totalSize);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);

                        return Tasks.forResult(null);
                    }


                } )
                .addOnSuccessListener( this , driveFile -> {

                    // Refreshes the size and date shown, then starts the media stage, still
                    // keeping totalSize.
                    Log.i( tag , "Create DB File On Google Drive Success" );
                    refreshUISizeAndDate();
                    checkExistingMediaFileInGoogleDriveAppDataFolder();


                } )
                .addOnFailureListener( this , e -> {

                    Log.i( tag , "Create Media File On Google Drive Fail" , e );
                    refreshUISizeAndDate();
                    runOnUiThread( new Runnable() {
                        public void run() {
                            hideProgressBar();
                        }
                    } );
                    totalSize = 0;
                } );
    }




    /**
     * Final Drive stage. It zips the media folder into the backup folder, uploads the zip, and in
     * both the success and the failure listener it clears the progress UI and the total.
     */
    private void uploadZippedMediaFileToGoogleDrive() {

        Log.i(tag,"uploadZippedMediaFileToGoogleDrive");

        Task<DriveFolder> appFolderTask = mDriveResourceClient.getAppFolder();
        Task<DriveContents> createcontentstask = mDriveResourceClient.createContents();

        Tasks.whenAll( appFolderTask , createcontentstask )
                .continueWithTask( executor , task -> {

                    Log.i( tag , "withinTask" );
                    DriveFolder parent = appFolderTask.getResult();
                    DriveContents content = createcontentstask.getResult();
                    OutputStream os = content.getOutputStream();

                    // The folder to zip is chosen by package name. If it does not exist, nothing
                    // is zipped and only the current size is written.
                    File storage;
                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        storage = new File(Environment.getExternalStorageDirectory(), "XunDev");

                    } else {
                        storage = new File(Environment.getExternalStorageDirectory(), "Xun");

                    }
                    if (storage.exists()) {

                        File path;

                        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                            path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev");
                        } else {
                            path = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup");

                        }
                        if (!path.exists()) {
                            path.mkdir();
                        }
                        // An old zip is deleted first, so zip writes a new archive instead of
                        // reusing the previous one.
                        File file = new File(path, "Media_Backup.zip");
                        if (file.exists()) {
                            file.delete();
                        }

                        // A zip failure returns null from the continuation. Both listeners below
                        // do the same cleanup, so the progress bar is hidden and the total reset
                        // either way.
                        try {
                            zip( storage , file );
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        // An archive with no bytes is not uploaded. The total and the previously
                        // stored timestamp are written instead.
                        if (file.length() > 0) {

                            byte[] buffer = new byte[2048];
                            int progress = 0;

                            int fileSize = 0;
                            int len;

                            try {

                                FileInputStream fis = new FileInputStream(file);
                                fileSize = (int) file.length();
                                Log.i("Media Sizeeee", String.valueOf(fileSize));
                                while ((len = fis.read(buffer)) != -1) {
                                    os.write(buffer, 0, len);
                                    progress += len;
                                    Log.i(tag, "Media bytesRead = " + len);
                                    Log.i(tag, "Media progress = " + progress);
                                    Log.i(tag, "Media percentage = " + ((float) progress / fileSize) * 100);

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });

                                }

                            } catch (IOException e) {
                                Log.i(tag, "Unable to write media file contents.");
                                return null;
                            } catch (NullPointerException npe) {
                                Log.i(tag, "Unable to write media file contents. Null");
                                return null;
                            }
                            // For example, a 3145728-byte database, a 200-byte wallet file and a
                            // 10485760-byte zip give 13631688, which processSize turns into 13312
                            // KB and then "13 MB".
                            totalSize = totalSize + fileSize;
                            Log.i(tag, "totalSize = " + totalSize);
                            String returnSize = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);

                            MetadataChangeSet metadataChangeSet;

                            if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                                metadataChangeSet = new MetadataChangeSet.Builder()
                                        .setTitle("XunDev_" + application.getUsername().replace("+", "") + "_Media_Backup.zip")
                                        .setMimeType("application/zip")
                                        .setStarred(true)
                                        .build();
                            } else {
                                metadataChangeSet = new MetadataChangeSet.Builder()
                                        .setTitle("Xun_" + application.getUsername().replace("+", "") + "_Media_Backup.zip")
                                        .setMimeType("application/zip")
                                        .setStarred(true)
                                        .build();
                            }

                            // The title must equal the one searched in
                            // checkExistingMediaFileInGoogleDriveAppDataFolder so the next run
                            // replaces this file.
                            return mDriveResourceClient.createFile(parent, metadataChangeSet, content);

                        } else {
                            Log.i( tag , "zipFilePath length = 0" );
                            String returnSize = processSize( totalSize );
                            General.writeDatabaseBackupInfo( getApplicationContext() , "Google Drive Backup Date.txt" , currentDateTimeString );
                            General.writeDatabaseBackupInfo( getApplicationContext() , "Google Drive Backup Size.txt" , returnSize );

                            return null;
                        }
                    } else {
                        String returnSize = processSize(totalSize);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Date.txt", currentDateTimeString);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive Backup Size.txt", returnSize);

                        return null;
                    }


                } )
                .addOnSuccessListener( this , driveFile -> {

                // End of a full run. The stored size and date are shown, the button comes back and
                // the total is cleared for the next run.
                Log.i( tag , "Create Media File On Google Drive Success" );
                refreshUISizeAndDate();
                runOnUiThread( new Runnable() {
                    public void run() {
                        hideProgressBar();
                    }
                } );
                totalSize = 0;
                } )
                .addOnFailureListener( this , e -> {

                    // Does the same cleanup as success, so after any media result the activity is
                    // back to its idle state.
                    Log.i( tag , "Create Media File On Google Drive Fail" , e );
                    refreshUISizeAndDate();
                    runOnUiThread( new Runnable() {
                        public void run() {
                            hideProgressBar();
                        }
                    } );
                    totalSize = 0;
                } );
    }


    /**
     * Walks the directory tree with a Deque used as a stack, so folders are visited depth-first.
     * Each file gets an entry named by its path relative to the base directory, and each folder
     * gets an entry ending in "/".
     */
    public void zip(File directory, File zipfile) throws IOException {
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<File>();
        queue.push(directory);
        OutputStream out = new FileOutputStream(zipfile);
        // res always points at the outermost open stream. The finally block closes the
        // ZipOutputStream once it exists, which writes the zip's central directory, or closes the
        // raw file stream if the zip stream was never made.
        Closeable res = out;

        try {

            ZipOutputStream zout = new ZipOutputStream(out);
            res = zout;
            while (!queue.isEmpty()) {
                directory = queue.pop();
                for (File kid : directory.listFiles()) {
                    Log.i(tag,"zipping files");
                    Log.i(tag,"file path = "+kid.toURI().getPath());
                    // Entry names are relative to the base URI. For example, base /storage/M/ and
                    // child /storage/M/Images/a.jpg give Images/a.jpg.
                    String name = base.relativize(kid.toURI()).getPath();
                    if (kid.isDirectory()) {
                        // Subfolders are pushed so their children are zipped on a later pop. The
                        // trailing slash makes the entry a directory entry.
                        queue.push(kid);
                        name = name.endsWith("/") ? name : name + "/";
                        zout.putNextEntry(new ZipEntry(name));
                    } else {
                        kid.getPath();
                        // Each file entry is opened, filled from the file and closed before the
                        // next entry starts, as ZipOutputStream expects.
                        zout.putNextEntry(new ZipEntry(name));
                        copy(kid, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            res.close();
        }
    }


    /**
     * Copies in 1024-byte chunks until read returns a negative count. It closes neither stream,
     * leaving that to the caller.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }

    // custom method for copy
    private void copy(File file, OutputStream out) throws IOException {
        // Only the input file is closed, so the zip stream stays open for the next entry.
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    // custom method for copy
    private void copy(InputStream in, File file) throws IOException {
        // Opening the output replaces any existing file contents. The output is closed after
        // copying, while the input stream is left to the caller.
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }




    /**
     * Removes the local media zip from the package-specific backup folder, if it exists.
     */
    private void deleteMediaZipFileAfterUpload(){
        File file;
        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
            file = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev/Media_Backup.zip");

        } else {
            file = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup/Media_Backup.zip");

        }
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns true only when the availability check gives SUCCESS. For a user-resolvable error, an
     * error dialog is built with REQUEST_CODE_PLAY_SERVICE_ERROR. Any other result is logged, and
     * false is returned either way.
     */
    private boolean checkGooglePlayService(){

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this,resultCode, REQUEST_CODE_PLAY_SERVICE_ERROR);
            } else {
                Log.i(tag, "This device has no Google Play Service");
            }
            return false;
        }
        return true;

    }







}
