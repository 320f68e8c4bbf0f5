/*
 * Lists wallet-key backups kept in the signed-in user's Google Drive app folder and lets the user
 * restore one of them. On start, a previously signed-in account that holds both Drive scopes sets
 * up the Drive clients. Otherwise, tapping the account row runs Google Sign-In, and
 * onActivityResult does the same setup with the returned account. Setup clears the row list,
 * queries the app folder for plain-text key files, downloads each on a private thread pool,
 * decodes it through the application object and appends a row on the UI thread. Tapping a row asks
 * for confirmation and hands that row's address and key to the application. A local broadcast with
 * action importEncryptedPrivateKeyResponse carries the outcome, which is shown in a dialog that
 * closes the screen on success.
 */
package net.meltetro.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.RestoreDriveAdapter;
import net.meltetro.model.RestoreDriveDataModel;

/**
 * Owns a private thread pool and a row list whose order matches list-view positions. Its broadcast
 * receiver is registered in onCreate and removed in onDestroy.
 */
public class SettingWalletRestoreDriveActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    /**
     * Request codes tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult, so each value must stay distinct from the others.
     */
    private final int REQUEST_CODE_SIGN_IN = 101;
    private final int REQUEST_CODE_SIGN_IN_BACK_UP = 102;
    private final int REQUEST_CODE_PLAY_SERVICE_ERROR = 103;
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 104;

    /**
     * Login types only choose which of the two sign-in request codes signInGoogleAccount starts
     * the chooser with.
     */
    private final int NORMAL_LOGIN = 201;
    private final int BACK_UP_LOGIN = 202;

    Toolbar settingWalletToolbar;
    private DriveResourceClient           mDriveResourceClient;
    private DriveClient                   mDriveClient;
    private GoogleSignInOptions           gsio;
    /**
     * Set to true by initializeDriveClient and never reset here. Once it is true, the next sign-in
     * first signs the current account out.
     */
    private boolean signInStatus = false;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private XunApplication application;
    private String appName;
    private boolean isGoogleServiceAvailable = false;
    // Elements
    private String googleDriveProgressPrepareDescription;

    private LinearLayout googleDriveRow;
    private LinearLayout requestLoginRow;
    private String googleDriveAccountPlaceholder;
    private TextView emailText;

    private LinearLayout accountRow;
    private String dateBackedup;
    private String sizeBackedup;
    private String currentDateTimeString;


    private String requestLoginDescPartOne;
    private String requestLoginDescPartTwo;
    private ImageButton backButton;
    private int totalSize = 0;

    private ProgressBar progressBar;
    private TextView progressDescription;
    private String googleDriveProgressUploadDescription;
    private AppCompatButton backUpButton;
    private TextView descriptionTextView;
    private LinearLayout backUpChats;
    private TextView noBackupFileTV;
    private TextView receiverNameTextView;
    private ImageButton cancelLogin;
    private TextView requestLoginDesc;
    private TextView dateAndTime;
    private TextView sizeText;
    private ProgressBar uploadMediaProgressBar;
    private ProgressDialog mProgressDialog;
    private ExceptionReporter reporter;
    /**
     * An empty string means no Drive account is active. Fetching is skipped and the empty-list
     * text is shown while this is empty.
     */
    private String activatedEmailAccount = "";
    /**
     * Runs the Drive continuations off the main thread. It is rebuilt in
     * checkExistingFilesInGoogleDriveAppDataFolder if it has been shut down.
     */
    private ThreadPoolExecutor executor;

    /**
     * Replaced with a new adapter each time the row list changes, rather than updated in place.
     */
    private static RestoreDriveAdapter restoreDriveAdapter;
    ListView backupRowRecordLV;
    /**
     * Index i here is row i in the list view, which is why the click handler can use the clicked
     * position directly as an index.
     */
    ArrayList<RestoreDriveDataModel> restoreDriveDataModels;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application     = (XunApplication) getApplication();
        application.setCurrentActivity(this);
        reporter        = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // Core and maximum sizes are equal, e.g. 4 cores gives 8 threads. Because the queue is
        // unbounded, extra tasks wait in the queue instead of adding threads.
        int numCores = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor(numCores *2, numCores*2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after 60 idle seconds, so an idle screen holds no threads.
        executor.allowCoreThreadTimeOut(true);
        setContentView(R.layout.activity_setting_wallet_restore_drive);
        restoreDriveDataModels = new ArrayList<RestoreDriveDataModel>();
        // Checked before the views are set up. It may show a resolution dialog, and its result
        // later hides the account row.
        isGoogleServiceAvailable = checkGooglePlayService();

        currentDateTimeString   = DateFormat.getDateTimeInstance().format(new Date());
        googleDriveAccountPlaceholder   = getResources().getString(R.string.google_account_placeholder);
        googleDriveProgressPrepareDescription           = getResources().getString(R.string.backup_progress_prepare_description);
        googleDriveProgressUploadDescription            = getResources().getString(R.string.backup_progress_upload_wallet_description);
        requestLoginDescPartOne = getResources().getString(R.string.backup_request_login_desc_part_1);
        requestLoginDescPartTwo = getResources().getString(R.string.backup_request_login_desc_part_2);
        appName                 = getResources().getString(R.string.app_name);

        // Order matters here: the sign-in options must exist before any sign-in, and the views
        // must be found before listeners are attached, rows are hidden or the receiver is
        // registered.
        setupGSOSettings();
        setupUIVariables();
        setupListener();
        toolbarSetup();
        hideGoogleDriveOptionsIfNoGoogle();
        setupBroadcastReceiver();
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupBroadcastReceiver, so the receiver does not outlive
        // the activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void hideGoogleDriveOptionsIfNoGoogle() {
        if(isGoogleServiceAvailable == false) {
            if (googleDriveRow != null) googleDriveRow.setVisibility(View.GONE);
            // Hiding the account row removes the only tap that starts sign-in on devices without a
            // working Play Services install. accountRow must already be assigned, so this runs
            // after setupUIVariables.
            accountRow.setVisibility(View.GONE);

        }
    }

    private void setupGSOSettings() {
        // Asks for both the file and app-folder scopes plus the email. onStart reuses a saved
        // account only if both scopes were granted.
        gsio =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .requestEmail()
                        .build();
    }


    private void setupUIVariables() {
        // Must be set before setupBroadcastReceiver registers with it, and before any fetch sends
        // the no-file broadcast.
        localBroadcastManager   = LocalBroadcastManager.getInstance(getApplicationContext());

        emailText               = findViewById(R.id.email);
        accountRow              = findViewById(R.id.accountRow);
        backupRowRecordLV                    = findViewById(R.id.backupList);
        noBackupFileTV          = findViewById(R.id.noBackupFileTV);
        backupRowRecordLV                    = findViewById(R.id.backupList);
        // Stops the list from taking focus, so item clicks reach the item listener.
        backupRowRecordLV.setFocusable(false);
    }

    private void setupListener() {

        accountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always starts a normal login, which returns under REQUEST_CODE_SIGN_IN.
                signInGoogleAccount(NORMAL_LOGIN);
            }
        });

        backupRowRecordLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());

                builder.setTitle(getApplicationContext().getString(R.string.app_name));
                String message = getResources().getString(R.string.restore_wallet_confirmation_dialog_drive_message);
                builder.setMessage(message);


                builder.setPositiveButton("RESTORE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // position indexes restoreDriveDataModels; this matches because every
                        // adapter is built from that same list.
                        RestoreDriveDataModel restoreDriveDataModel = restoreDriveDataModels.get(position);
                        String privAddressStr = restoreDriveDataModel.getPrivAddressStr();
                        String privKeyStr = restoreDriveDataModel.getPrivKeyStr();
                        // No result is returned here. The screen reacts only to the
                        // importEncryptedPrivateKeyResponse broadcast handled below.
                        application.verifyWalletAddress(privAddressStr, privKeyStr,
                                "importEncryptedPrivateKey");
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    private void setupBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only this one action, so a single case is enough.
                switch (action) {
                    case "importEncryptedPrivateKeyResponse":
                        importEncryptedPrivateKeyResponse(intent);
                        break;

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("importEncryptedPrivateKeyResponse");
        // Registered with the local manager, so only broadcasts sent inside this app process reach
        // it.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Expects "status" and "message" extras. The message is shown as-is in an OK dialog.
     */
    public void importEncryptedPrivateKeyResponse(Intent intent) {
        String verifyStatus = intent.getStringExtra("status");
        String message = intent.getStringExtra("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a "success" status, compared without regard to case, closes the screen. For
                // example, the "failed" status sent when no backup file exists leaves it open so
                // the user can pick another account.
                if(verifyStatus.equalsIgnoreCase("success")) {
                    finish();
                }
            }
        });
        builder.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // When write access is granted but no account is signed in yet, the user is
                // prompted to choose a Google account.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(signInStatus == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Please select a google account")
                                .setCancelable(false)
                                .setPositiveButton("OK", null);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }


    private void signInGoogleAccount(int loginType) {
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gsio);

        if(signInStatus == true) {
            // signOut returns a task that is not awaited, so the chooser can open before sign-out
            // finishes. Signing out first is what makes the chooser offer a different account.
            mGoogleSignInClient.signOut();
        }
        if(loginType == NORMAL_LOGIN) {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        } else if (loginType == BACK_UP_LOGIN){
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN_BACK_UP);
        }
    }


    private boolean checkGooglePlayService() {


        // Any result other than SUCCESS makes this return false.
        int checkGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            /*
            * google play services is missing or update is required
            *  return code could be
            * SUCCESS,
            * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
            * SERVICE_DISABLED, SERVICE_INVALID.
            */
            if (GoogleApiAvailability.getInstance().isUserResolvableError(checkGooglePlayServices)) {
                // Shows Play Services' own fix-it dialog, whose result comes back under
                // REQUEST_CODE_PLAY_SERVICE_ERROR.
                GoogleApiAvailability.getInstance().getErrorDialog(this, checkGooglePlayServices,
                        REQUEST_CODE_PLAY_SERVICE_ERROR).show();
            }
            else {
                Log.i(tag, "This device has no Google Play Service");
            }
            return false;
        }
        return true;
    }


    private void checkExistingFilesInGoogleDriveAppDataFolder() {

        // Needs mDriveResourceClient, which initializeDriveClient sets before it calls
        // fetchBackupListFromDrive, the only caller of this method.
        final Task<DriveFolder> appFolderTask = mDriveResourceClient.getAppFolder();
        // Recreates the pool with the same sizing as onCreate, so the continuations below always
        // have a live executor.
        if (executor.isShutdown())
        {
            int numCores = Runtime.getRuntime().availableProcessors();
            executor = new ThreadPoolExecutor(numCores *2, numCores*2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        // The continuation runs on the pool. If the app-folder task failed, getResult rethrows,
        // the chained task fails and the failure listener runs.
        appFolderTask.continueWithTask(executor, new Continuation<DriveFolder, Task<MetadataBuffer>>() {
            @Override
            public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) throws Exception {
                DriveFolder      parent       = task.getResult();

                Query query = null;
                // The title prefix depends on whether the running package is the development
                // package name, so each build only sees its own key files.
                if(application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                    query = new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                            .addFilter(Filters.contains(SearchableField.TITLE, "XunDev_WalletKey_"))
                            .build();
                } else {
                    query = new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                            .addFilter(Filters.contains(SearchableField.TITLE, "Xun_WalletKey_"))
                            .build();
                }
                // Only direct children of the app folder are searched, filtered to text/plain
                // files whose title contains the prefix.
                return mDriveResourceClient.queryChildren(parent,query);
            }
        }).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metaDataBuffer) {
                Log.i(tag, "Meta Get Successful");
                if(metaDataBuffer.getCount() > 0) {
                    for(int index = 0; index < metaDataBuffer.getCount(); index++) {
                        DriveId dId = metaDataBuffer.get(index).getDriveId();
                        DriveFile file = dId.asDriveFile();
                        // Each file is downloaded on its own, so rows appear in the order the
                        // downloads finish, not the order of the query results.
                        downloadDBFileFromGoogleDrive(file);
                    }
                } else {
                    // With no matching files, the list is cleared and a "failed" response is
                    // broadcast, so the no-file message appears in the same dialog as restore
                    // results.
                    clearListing();
                    Intent intent=new Intent();
                    intent.setAction("importEncryptedPrivateKeyResponse");
                    intent.putExtra("status", "failed");
                    intent.putExtra("message", getResources().getString(R.string.restore_wallet_drive_no_file));
                    localBroadcastManager.sendBroadcast(intent);
                }
                // The buffer is released only after the loop, because the drive ids are read from
                // it while iterating.
                metaDataBuffer.release();
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i(tag, "Meta Get Fail", e);
                try {
                    // The cast sits in a try block, so a failure that is not an ApiException is
                    // caught and printed instead of crashing.
                    ApiException apiException = (ApiException) e;
                    Log.i(tag,"Error Code = " + apiException.getStatusCode());
                    int errorCode = apiException.getStatusCode();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });


    }


    private void downloadDBFileFromGoogleDrive(DriveFile file) {

        // Opened read-only, and the read happens in a continuation on the pool so the stream is
        // not read on the main thread.
        Task<DriveContents> downloadTask = mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY);
        downloadTask.continueWithTask(executor, new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                DriveContents contents          = task.getResult();
                InputStream is                  = contents.getInputStream();
                byte[] value = null;
                try {
                    ByteArrayOutputStream buffer    = new ByteArrayOutputStream();
                    byte[] data     = new byte[1024];
                    int nRead;
                    // Reads in 1024-byte chunks until -1. For example, a 2500-byte file is read as
                    // 1024, 1024 and 452 bytes, giving a 2500-byte array.
                    while ((nRead = is.read(data))!=-1)
                    {
                        buffer.write(data, 0, nRead);
                    }
                    value        = buffer.toByteArray();

                } catch (IOException e ) {
                    e.printStackTrace();
                } finally {
                    // Closing the stream and discarding the contents happen even after a read
                    // error. A failed read leaves value null, so the file is skipped.
                    try { is.close(); } catch (IOException e) { e.printStackTrace(); }
                    mDriveResourceClient.discardContents(contents);
                }

                if(value!=null)
                {
                    // Decoded as ASCII, so any byte above 127 becomes a replacement character
                    // before it is decoded.
                    String content          = new String(value, 0, value.length, "ASCII");
                    if(content.equalsIgnoreCase("")==false) {
                        // A usable result has exactly 6 entries: status, address, key, device
                        // model, device name and backup time. Any other size, or a status other
                        // than "ok", skips the file without a message.
                        ArrayList walletPrivKeyDetail = application.getWalletPrivateKeyDetailFromEncryptedString(content);
                        if(walletPrivKeyDetail.size() == 6) {
                            String okStatus = walletPrivKeyDetail.get(0).toString();
                            if(okStatus.equalsIgnoreCase("ok")) {
                                final String privAddressStr = walletPrivKeyDetail.get(1).toString();
                                final String privKeyStr = walletPrivKeyDetail.get(2).toString();
                                final String backupDeviceModel = walletPrivKeyDetail.get(3).toString();
                                final String backupDeviceName = walletPrivKeyDetail.get(4).toString();
                                final String backupTime = walletPrivKeyDetail.get(5).toString();

                                // Posted to the UI thread because this continuation runs on a pool
                                // thread, while the list and its adapter belong to the main
                                // thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        fetchBackupListFromDriveReturn(privAddressStr, privKeyStr, backupDeviceModel, backupDeviceName,
                                                backupTime);
                                    }
                                });
                            }
                        }

                    }
                }

                return null;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i(tag, "Unable To Read Contents");
            }
        });
    }

    /*
    INPUT:
    private, public address key
    device model
    device name
    date timestamp
    ouput:
    listview of information
     */

    final void fetchBackupListFromDriveReturn(String privAddressStr, String privKeyStr, String backupDeviceModel, String backupDeviceName,
                                              String backupTime) {
        // The constructor takes the values in the reverse of this method's order: time, name,
        // model, key, address.
        RestoreDriveDataModel restoreDriveDataModel =  new RestoreDriveDataModel(backupTime, backupDeviceName, backupDeviceModel, privKeyStr, privAddressStr);
        restoreDriveDataModels.add(restoreDriveDataModel);
        // Rebuilds the adapter over the whole list for every new row, so each call shows all rows
        // collected so far.
        restoreDriveAdapter=new RestoreDriveAdapter(restoreDriveDataModels,getApplicationContext());
        backupRowRecordLV.setAdapter(restoreDriveAdapter);
        restoreDriveAdapter.notifyDataSetChanged();
        // After an add the size is at least 1, so visibility here depends only on whether an email
        // account is active.
        if(restoreDriveDataModels.size() == 0 || activatedEmailAccount.equalsIgnoreCase("")) {
            noBackupFileTV.setVisibility(View.VISIBLE);
            backupRowRecordLV.setVisibility(View.GONE);
        } else {
            noBackupFileTV.setVisibility(View.GONE);
            backupRowRecordLV.setVisibility(View.VISIBLE);
        }
    }

    /*
    INPUT:
    NULL
    OUTPUT: will get the listing of wallet keys
     */

    private void fetchBackupListFromDrive() {
        // Clears first because onStart runs again on each return to the screen; without this,
        // every visit would add duplicate rows.
        restoreDriveDataModels.clear();
        if(activatedEmailAccount.equalsIgnoreCase("") == false) {
            checkExistingFilesInGoogleDriveAppDataFolder();
        } else {
            // Even with no account, the list and views are reset. This happens on the UI thread,
            // where onStart already runs, so it takes effect at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    clearListing();
                }
            });
        }
    }

    /**
     * Also used by the no-file path, so it leaves the list empty and shows the empty-list text.
     */
    private void clearListing() {
        restoreDriveDataModels.clear();
        restoreDriveAdapter = new RestoreDriveAdapter(restoreDriveDataModels, getApplicationContext());
        backupRowRecordLV.setAdapter(restoreDriveAdapter);
        restoreDriveAdapter.notifyDataSetChanged();
        // Right after the clear the size test always holds, so this always shows the empty-list
        // text and hides the list.
        if(restoreDriveDataModels.size() == 0 || activatedEmailAccount.equalsIgnoreCase("")) {
            noBackupFileTV.setVisibility(View.VISIBLE);
            backupRowRecordLV.setVisibility(View.GONE);
        } else {
            noBackupFileTV.setVisibility(View.GONE);
            backupRowRecordLV.setVisibility(View.VISIBLE);
        }
    }

    private void toolbarSetup() {
        settingWalletToolbar = findViewById(R.id.settingWalletToolbar);
        settingWalletToolbar.setTitle(getResources().getString(R.string.setting_wallet_restore_key_activity_title));
        setSupportActionBar(settingWalletToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the back icon in the up position. Tapping it reaches onSupportNavigateUp.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen instead of moving to a parent activity.
        finish();
        return true;

    }



    @Override
    protected void onStart() {
        super.onStart();
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // A saved account is reused only if it was granted both scopes; an account with just one
        // scope falls to the else branch.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            emailText.setText(googleDriveAccountPlaceholder);
            activatedEmailAccount = "";
            // With the email empty, this only resets the list to its empty state.
            fetchBackupListFromDrive();
        }
        Log.i(tag, "signInStatus = " + String.valueOf(signInStatus));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both sign-in request codes end in the same Drive setup. A cancelled chooser (result not
        // OK) changes nothing.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initializeDriveClient(getAccountTask.getResult());
                } else {
                    // Only the label is reset; activatedEmailAccount and any listed rows from the
                    // previous account stay as they were.
                    emailText.setText(googleDriveAccountPlaceholder);
                }

            }
        } else if(requestCode == REQUEST_CODE_SIGN_IN_BACK_UP) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initializeDriveClient(getAccountTask.getResult());
                } else {
                    emailText.setText(googleDriveAccountPlaceholder);
                }
            }
        }

    }


    /**
     * Continues the sign-in process, initializing the Drive clients with the current
     * user's account.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Marks the session as signed in, so the next account-row tap signs out before showing the
        // chooser.
        signInStatus = true;
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);

        Log.i(tag, "signInAccount Email = " + signInAccount.getEmail());

        emailText.setText(signInAccount.getEmail());
        // The email both labels the row and unlocks fetching. A null email would fail the
        // empty-string checks in the fetch and visibility logic.
        activatedEmailAccount = signInAccount.getEmail();
        fetchBackupListFromDrive();
    }



}
