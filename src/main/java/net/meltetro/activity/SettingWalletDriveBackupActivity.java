/*
 * Backs up an encrypted wallet key, optionally to Google Drive. It checks for Google Play services
 * and signs in with the Drive file and app-folder scopes. It writes the key text from the
 * application object into a file in the app's internal files directory, asks Drive to delete
 * same-titled copies in the app folder, and uploads a fresh copy. Sign-in state lives in
 * signInStatus and the two Drive clients, which initializeDriveClient sets together; the Drive
 * steps run only after that. Background work uses an AsyncTask and a thread pool, and General
 * helpers store the backup date and size text that refreshUISizeAndDate shows.
 */
package net.meltetro.activity;

import android.Manifest;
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
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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

/**
 * One screen holds all state: the view references, sign-in state, the Drive clients and a running
 * byte count. Callbacks from the AsyncTask, the pool and the Drive tasks all read and write these
 * same fields.
 */
public class SettingWalletDriveBackupActivity extends AppCompatActivity {
    /**
     * Simple class name, used as the tag for every log call in this class.
     */
    private final String tag = this.getClass().getSimpleName();

    private XunApplication application;
    private ExceptionReporter reporter;
    private GoogleSignInOptions gsio;
    private TextView emailText;
    private LinearLayout backUpChats;
    private LinearLayout googleDriveRow;
    private LinearLayout accountRow;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private TextView sizeText;
    private TextView dateAndTime;
    private AppCompatButton backUpButton;
    private ProgressDialog mProgressDialog;
    /**
     * Request codes for startActivityForResult, requestPermissions and the Play services error
     * dialog. onActivityResult only switches on the two sign-in codes, so a result for the error
     * dialog code passes through unhandled.
     */
    private final int REQUEST_CODE_SIGN_IN = 101;
    private final int REQUEST_CODE_SIGN_IN_BACK_UP = 102;
    private final int REQUEST_CODE_PLAY_SERVICE_ERROR = 103;
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 104;
    /**
     * Selectors passed to signInGoogleAccount. NORMAL_LOGIN maps to REQUEST_CODE_SIGN_IN.
     * BACK_UP_LOGIN maps to REQUEST_CODE_SIGN_IN_BACK_UP, whose result also starts the Drive check
     * and upload.
     */
    private final int NORMAL_LOGIN = 201;
    private final int BACK_UP_LOGIN = 202;
    /**
     * Both Drive clients are built only in initializeDriveClient, for the account that just signed
     * in. Until then they are null, which is why every Drive step is gated on signInStatus.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    private ProgressBar uploadMediaProgressBar;
    private TextView progressDescription;
    /**
     * Set to true in initializeDriveClient at the same moment the Drive clients are created. The
     * backup click and the permission callback read it to decide whether the Drive step may run.
     */
    private boolean signInStatus = false;
    /**
     * Byte size of the last uploaded key file, as formatted by processSize. The executor thread
     * writes it inside the upload continuation, and main-thread code reads and resets it.
     */
    private int totalSize = 0;
    /**
     * Set once in onCreate from checkGooglePlayService. When false, the Drive and account rows are
     * hidden and backups run locally without requiring a sign-in.
     */
    private boolean isGoogleServiceAvailable = false;
    private String googleDriveAccountPlaceholder;
    private String googleDriveProgressUploadDescription;
    private String googleDriveProgressPrepareDescription;
    private String sizeBackedup;
    private String dateBackedup;
    private String currentDateTimeString;
    private TextView requestLoginDesc;
    private ImageButton cancelLogin;
    private LinearLayout requestLoginRow;

    private String requestLoginDescPartOne;
    private String requestLoginDescPartTwo;
    private String appName;
    /**
     * Pool for Drive task continuations. Core and maximum sizes are equal and the queue is
     * unbounded, so at most twice the core count of threads ever run.
     * checkExistingWalletKeyFileInGoogleDriveAppDataFolder rebuilds it if it has been shut down.
     */
    private ThreadPoolExecutor executor;
    private TextView descriptionTextView;
    private TextView receiverNameTextView;

    /**
     * Setup order matters. The sign-in options and view lookups must exist before the listeners,
     * refresh and visibility helpers run, because those dereference gsio and the view fields.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) this.getApplication();
        application.setCurrentActivity(this);
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());

        // Example: on a device reporting 4 processors, the pool runs up to 8 threads.
        int cpuCores = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor(cpuCores * 2, cpuCores * 2,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        // Lets even core threads exit after 60 idle seconds, so the pool holds no threads between
        // backups.
        executor.allowCoreThreadTimeOut(true);
        setContentView(R.layout.activity_google_drive);
        // Runs after setContentView because a user-resolvable error shows a dialog over this
        // activity.
        isGoogleServiceAvailable = checkGooglePlayService();
        // Formatted with the default locale's date-time style. Each completed backup overwrites it
        // before storing it.
        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

        googleDriveAccountPlaceholder = getResources().getString(R.string.google_account_placeholder);
        googleDriveProgressPrepareDescription = getResources().getString(R.string.backup_progress_prepare_description);
        googleDriveProgressUploadDescription = getResources().getString(R.string.backup_progress_upload_wallet_description);
        requestLoginDescPartOne = getResources().getString(R.string.backup_request_login_desc_part_1);
        requestLoginDescPartTwo = getResources().getString(R.string.backup_request_login_desc_part_2);
        appName = getResources().getString(R.string.app_name);

        setupGSOSettings();
        setupUIVariables();
        setupListener();
        refreshUISizeAndDate();
        hideGoogleDriveOptionsIfNoGoogle();
        hideProgressBar();

        // The prompt text is the two resource parts with the app name placed between them.
        requestLoginDesc.setText(requestLoginDescPartOne + appName + requestLoginDescPartTwo);
        descriptionTextView.setText(getResources().getString(R.string.backup_wallet_description));
        receiverNameTextView.setText(getResources().getString(R.string.setting_wallet_backup_activity_title));


    }

    /**
     * Only hides the rows. When services are available they keep their layout visibility.
     */
    private void hideGoogleDriveOptionsIfNoGoogle() {
        if (!isGoogleServiceAvailable) {
            googleDriveRow.setVisibility(View.GONE);
            accountRow.setVisibility(View.GONE);
        }
    }

    /**
     * The same two Drive scopes are required again in onStart before a cached account is reused.
     * Adding a scope here without adding it there would let onStart reuse accounts that lack it.
     */
    private void setupGSOSettings() {
        gsio = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail()
                .build();
    }

    private void setupUIVariables() {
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
        descriptionTextView = findViewById(R.id.description);
        receiverNameTextView = findViewById(R.id.receiverName);
    }

    /**
     * Wires the five clickable views. Only the backup button and the login-prompt row lead to
     * Drive work; the account row just signs in.
     */
    private void setupListener() {
        backUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The storage permission is checked first. When it is missing, the request's
                // answer arrives in onRequestPermissionsResult, which repeats the same sign-in
                // check and proceeds without another tap.
                if (ActivityCompat.checkSelfPermission(SettingWalletDriveBackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Backup proceeds when signed in or when Play services are absent, in which
                    // case the backup is local only. Only the case of available services with no
                    // sign-in stops at the dialog.
                    if (SettingWalletDriveBackupActivity.this.signInStatus || !isGoogleServiceAvailable) {
                        backupWalletKeyFileToExternal();
                    } else {
                        // The dialog cannot be cancelled by back or an outside touch, and its OK
                        // button has no listener, so it only dismisses.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingWalletDriveBackupActivity.this);
                        alertBuilder.setMessage("Please select a google account")
                                .setCancelable(false)
                                .setPositiveButton("OK", null);
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                } else {
                    // Only the storage permission is requested, under
                    // REQUEST_CODE_WRITE_EXTERNAL_STORAGE, which is the one code
                    // onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(
                            SettingWalletDriveBackupActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        accountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInGoogleAccount(NORMAL_LOGIN);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        requestLoginRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in from the prompt row uses BACK_UP_LOGIN, so a successful result goes
                // straight into the Drive check and upload.
                signInGoogleAccount(BACK_UP_LOGIN);
            }
        });

        cancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the prompt; sign-in state and the Drive clients are unchanged.
                requestLoginRow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * An empty grantResults array or a denial falls through with no message. The user must tap the
     * backup button again to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                if (SettingWalletDriveBackupActivity.this.signInStatus || !isGoogleServiceAvailable) {
                    backupWalletKeyFileToExternal();
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingWalletDriveBackupActivity.this);
                    alertBuilder.setMessage("Please select a google account")
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Builds a client from gsio every time, so the options set in onCreate must already exist. Any
     * loginCode other than the two constants starts nothing.
     */
    private void signInGoogleAccount(int loginCode) {
        GoogleSignInClient gsic = GoogleSignIn.getClient(this, gsio);
        // When already signed in, signs out first so the picker offers the account choice again.
        // The sign-out task is not awaited before the intent is started.
        if (signInStatus) {
            gsic.signOut();
        }
        if (loginCode == NORMAL_LOGIN) {
            startActivityForResult(gsic.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        } else if (loginCode == BACK_UP_LOGIN) {
            startActivityForResult(gsic.getSignInIntent(), REQUEST_CODE_SIGN_IN_BACK_UP);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the resolution
     * dialog but still returns false, so the Drive rows stay hidden for this activity instance
     * even if the user resolves it.
     */
    private boolean checkGooglePlayService() {
        boolean googleServicesAvaiable = false;
        int googleServiceError = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (googleServiceError == ConnectionResult.SUCCESS) {
            googleServicesAvaiable = true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(googleServiceError)) { // try resolve error

            // The dialog's result comes back under REQUEST_CODE_PLAY_SERVICE_ERROR, which
            // onActivityResult does not act on.
            GoogleApiAvailability.getInstance().getErrorDialog(this, googleServiceError, REQUEST_CODE_PLAY_SERVICE_ERROR).show();
        } else { // no solution to resolve
            Log.i(tag, "This device has no Google Play Service");
        }
        return googleServicesAvaiable;
    }

    /**
     * Reads the two PrivateKey info files through General and shows them as-is.
     * uploadWalletKeyFileToGoogleDrive writes these same two names, so the screen reflects the
     * last Drive upload attempt.
     */
    private void refreshUISizeAndDate() {
        dateBackedup = General.readDatabaseBackupInfo(this.getApplicationContext(), "Google Drive PrivateKey Backup Date.txt");
        sizeBackedup = General.readDatabaseBackupInfo(this.getApplicationContext(), "Google Drive PrivateKey Backup Size.txt");
        dateAndTime.setText(dateBackedup);
        sizeText.setText(sizeBackedup);
    }

    /**
     * Finishes directly, so the activity closes regardless of any backup still running in the
     * background.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }



    /**
     * Runs on every return to the foreground. The progress dialog shown here is hidden in both
     * branches: by initializeDriveClient or by the else branch.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showProgressDialog();

        // containsAll requires both scopes. An account that granted only one of them is treated as
        // signed out and the placeholder is shown.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);

        } else {
            emailText.setText(googleDriveAccountPlaceholder);
            hideProgressDialog();
        }
        Log.i(tag, "signInStatus = " + String.valueOf(signInStatus));

    }

    /**
     * A result other than RESULT_OK, such as the user backing out of the picker, leaves the screen
     * as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // The task from getSignedInAccountFromIntent is read at once here. A failed
                    // sign-in goes to the placeholder branch rather than waiting.
                    Task<GoogleSignInAccount> getAccountTask =
                            GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (getAccountTask.isSuccessful()) {
                        initializeDriveClient(getAccountTask.getResult());
                        requestLoginRow.setVisibility(View.GONE);
                    } else {
                        emailText.setText(googleDriveAccountPlaceholder);
                        hideProgressDialog();
                    }
                }
                break;

            case REQUEST_CODE_SIGN_IN_BACK_UP:
                if (resultCode == RESULT_OK) {
                    Task<GoogleSignInAccount> getAccountTask =
                            GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (getAccountTask.isSuccessful()) {
                        initializeDriveClient(getAccountTask.getResult());
                        requestLoginRow.setVisibility(View.GONE);
                        // This path does not run backupWalletKeyFileToExternal first; it uploads
                        // whatever key file already sits in the files directory. If that file is
                        // missing or empty, the upload takes its no-file branch.
                        checkExistingWalletKeyFileInGoogleDriveAppDataFolder();
                    } else {
                        emailText.setText(googleDriveAccountPlaceholder);
                        hideProgressDialog();
                    }

                }
                break;
        }
    }

    /**
     * Created lazily once and then reused. It is indeterminate and ignores outside touches; only
     * hideProgressDialog closes it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Backing up wallet");
            mProgressDialog.setMessage("Please wait a moment");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so callers may invoke
     * it more than once.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Swaps the backup button for the inline bar and its caption; hideProgressBar restores the
     * button.
     */
    private void showProgreeBar() {
        uploadMediaProgressBar.setVisibility(View.VISIBLE);
        progressDescription.setVisibility(View.VISIBLE);
        backUpButton.setVisibility(View.GONE);
    }

    final void hideProgressBar() {
        uploadMediaProgressBar.setVisibility(View.GONE);
        progressDescription.setVisibility(View.GONE);
        backUpButton.setVisibility(View.VISIBLE);
        // Also resets the bar to indeterminate and the caption to the preparing text, so the next
        // run starts from the same state.
        uploadMediaProgressBar.setIndeterminate(true);
        progressDescription.setText(googleDriveProgressPrepareDescription);
    }

    /**
     * Must run on the main thread because it sets emailText; every caller here does. The clients
     * are built from the application context, not from the activity.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        signInStatus = true;
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        Log.i(tag, "signInAccount Email = " + signInAccount.getEmail());
        emailText.setText(signInAccount.getEmail());
        hideProgressDialog();

    }

    /**
     * The AsyncTask rewrites the key file off the main thread, then onPostExecute on the main
     * thread records date and size text. When signed in, it also starts the Drive check and
     * upload.
     */
    private void backupWalletKeyFileToExternal() {
        // Cleared before each run, so a size left over from an earlier upload is not recorded
        // again.
        totalSize = 0;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                File localBackupWalletFile;
                File wallet_private_file;
                final String private_txt_file_name = "wallet_private_key.txt";

                // The backup folder name depends on whether the package name equals the literal
                // checked here. The same choice is repeated in the upload and query code.
                if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                    String public_txt_file_parent_name = "TheNuxBackupDev";
                   localBackupWalletFile = new File(Environment.getExternalStorageDirectory(), public_txt_file_parent_name);
                } else {
                    String public_txt_file_parent_name = "TheNuxBackup";
                    localBackupWalletFile = new File(Environment.getExternalStorageDirectory(), public_txt_file_parent_name);
                }

                // mkdir creates only the last path segment, and its result is ignored. The key
                // file below is written under getFilesDir(), not in this folder.
                if (!localBackupWalletFile.exists()) {
                    localBackupWalletFile.mkdir();
                }

                wallet_private_file = new File(getFilesDir(), private_txt_file_name);

                // Deleting first means the file holds only the current key. Without it, the
                // append-mode writer below would add to the previous content.
                if (wallet_private_file.exists()) {
                    wallet_private_file.delete();
                }

                Log.d(tag, "getEncryptedWalletPrivateKey: accountID->" + application.getAccountID());

                String privateAddress = application.getCryptoPrivateAddress();
                String privateKey = application.getCryptoPrivateKey();
                // If either the address or the key is empty, no file is written and the task still
                // returns true. The file deleted above then stays absent, and a later upload takes
                // its zero-length branch.
                if (!"".equals(privateAddress) && !"".equals(privateKey)) {
                    String walletEncryptedKey = application.getEncryptedWalletPrivateKey();

                    try {
                        // Because the file was just deleted and recreated empty, append mode here
                        // results in a file containing exactly the encrypted key.
                        wallet_private_file.createNewFile();
                        //second argument of FileWriter constructor indicates whether
                        //to append or create new file if one exists
                        BufferedWriter writer = new BufferedWriter(new FileWriter(wallet_private_file, true));
                        writer.append(walletEncryptedKey);
                        writer.close();
                    } catch (IOException e) {
                        // Returning false makes onPostExecute only hide the dialog, so no date or
                        // size is recorded.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                hideProgressDialog();
                // All three branches store date and size under the WalletKey file names and
                // refresh the screen. Only the signed-in branch also contacts Drive.
                if (value) {
                    if (isGoogleServiceAvailable) {
                        if (signInStatus) {
                            // Returns immediately after queuing Drive work, so the lines after it
                            // run before any query or upload finishes.
                            checkExistingWalletKeyFileInGoogleDriveAppDataFolder();
                            String size = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Size.txt", size);
                            refreshUISizeAndDate();
                        } else { // google service available but not login
                            String size = processSize(totalSize);
                            currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Date.txt", currentDateTimeString);
                            General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Size.txt", size);
                            refreshUISizeAndDate();
                            totalSize = 0;
                        }

                    } else { // no google service in phone

                        String size = processSize(totalSize);
                        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Date.txt", currentDateTimeString);
                        General.writeDatabaseBackupInfo(getApplicationContext(), "Google Drive WalletKey Backup Size.txt", size);
                        refreshUISizeAndDate();
                        totalSize = 0;
                    }

                }
            }
        }.execute();
    }

    /**
     * Divides by 1024 with integer division, stepping up one unit per division. Examples: 500
     * gives 500 Bytes; 1536 gives 1 KB; 5242880 gives 5120 after one step, then 5 MB. Nothing
     * larger than GB exists, so values of 1024 GB or more still print in GB.
     */
    private String processSize(long size) {
        String result;
        if (size < 1024) {
            result = String.valueOf(size) + " Bytes";
        } else {
            // The parameter is reassigned, so each later unit works on the already divided value.
            size = size / 1024;
            if (size < 1024) {
                result = String.valueOf(size) + " KB";
            } else {
                size = size / 1024;
                if (size < 1024) {
                    result = String.valueOf(size) + " MB";
                } else {
                    size = size / 1024;
                    result = String.valueOf(size) + " GB";
                }
            }
        }
        return result;
    }

    /**
     * Finds earlier copies of this wallet's key in the Drive app folder, asks Drive to delete each
     * one, then uploads a new copy. The query and its results are handled on the executor, while
     * failures are handled on the main thread through the activity-bound listener.
     */
    private void checkExistingWalletKeyFileInGoogleDriveAppDataFolder() {
        // Posted to the UI thread because callers may be off it. When called from the main thread,
        // the Runnable runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                showProgreeBar();
                uploadMediaProgressBar.setIndeterminate(true);
            }
        });

        // The pool is replaced only if it was shut down. Rebuilding it needs the same sizing as
        // onCreate, but core threads here do not time out.
        if (executor.isShutdown()) {
            int cpuCores = Runtime.getRuntime().availableProcessors();
            executor = new ThreadPoolExecutor(cpuCores * 2, cpuCores * 2,
                    60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>());
        }
        // The chain is: fetch the app folder, query its children, then delete matches and upload.
        // A failure at any step skips to the failure listener.
        mDriveResourceClient.
                getAppFolder()
                .continueWithTask(executor, task -> {
                    // getResult throws if fetching the app folder failed, which fails this
                    // continuation and reaches the failure listener.
                    DriveFolder parent = task.getResult();
                    Query walletQuery;
                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        walletQuery = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "XunDev_WalletKey_" + application.getCryptoPrivateAddress() + ".txt"))
                                .build();
                    } else {
                        walletQuery = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                                .addFilter(Filters.eq(SearchableField.TITLE, "Xun_WalletKey_" + application.getCryptoPrivateAddress() + ".txt"))
                                .build();
                    }

                    // The title includes the wallet's crypto address, so only key files for the
                    // current wallet are matched.
                    return mDriveResourceClient.queryChildren(parent, walletQuery);
                })
                .addOnSuccessListener(executor,
                        metadataBuffer -> {
                            Log.i(tag, "Meta WalletKey Get Successful");
                            // With no matches, the loop is skipped and the upload runs directly.
                            if (metadataBuffer.getCount() > 0) {
                                for (int i = 0; i < metadataBuffer.getCount(); i++) {
                                    Log.i(tag, "WalletKey meta title = " + metadataBuffer.get(i).getTitle());
                                    Log.i(tag, "WalletKey meta date = " + metadataBuffer.get(i).getCreatedDate());
                                    Log.i(tag, "WalletKey meta filename = " + metadataBuffer.get(i).getOriginalFilename());
                                    Log.i(tag, "WalletKey meta file extension = " + metadataBuffer.get(i).getFileExtension());
                                    Log.i(tag, "WalletKey meta file file id = " + metadataBuffer.get(i).getDriveId().asDriveFile());
                                    Log.i(tag, "WalletKey meta file filesize = " + metadataBuffer.get(i).getFileSize());
                                    // Each delete starts its own task, and the upload below does
                                    // not wait for them. The old copies and the new one may
                                    // briefly coexist.
                                    deleteExistingFileInGoogleAppDataFolder(metadataBuffer.get(i).getDriveId().asDriveFile());
                                }
                            }
                            // The buffer is released after the loop; its metadata must not be read
                            // after this line.
                            metadataBuffer.release();
                            // Called on an executor thread; the upload chains its own tasks from
                            // here.
                            uploadWalletKeyFileToGoogleDrive();
                        }).addOnFailureListener(this, e -> {
                    hideProgressBar();
                    // Only the SIGN_IN_REQUIRED and API_NOT_CONNECTED status codes reveal the
                    // login prompt. Any other failure just restores the backup button.
                    if (e instanceof ApiException) {
                        int status_code = ((ApiException) e).getStatusCode();
                        switch (status_code) {
                            case CommonStatusCodes.SIGN_IN_REQUIRED:
                                requestLoginRow.setVisibility(View.VISIBLE);
                                break;
                            case CommonStatusCodes.API_NOT_CONNECTED:
                                requestLoginRow.setVisibility(View.VISIBLE);
                                break;

                        }
                    }
                }
        );
    }

    /**
     * The delete runs without waiting, and its outcome is only logged. The listeners are bound to
     * the activity, so they are dropped if the activity stops first.
     */
    private void deleteExistingFileInGoogleAppDataFolder(DriveFile mDriveFile) {
        mDriveResourceClient.delete(mDriveFile)
                .addOnSuccessListener(this, aVoid -> {
                    Log.i(tag, "Delete Exisitng File In Google Drive App Data Success");
                })
                .addOnFailureListener(this, e -> {
                    // Handle failure
                    Log.i(tag, "Delete Exisitng File In Google Drive App Data Fail", e);
                });
    }

    /**
     * Copies the local key file into new Drive contents and creates it in the app folder with the
     * same title the query looks for. It stores date and size text under the PrivateKey names,
     * which refreshUISizeAndDate then shows.
     */
    private void uploadWalletKeyFileToGoogleDrive() {
        Log.i(tag, "uploadWalletKeyFileToGoogleDrive");
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getAppFolder();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
        // Both requests are already running before whenAll joins them. If either fails, the joined
        // task fails, and the getResult calls below throw into the failure listener.
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(executor, task -> {
                    Log.i(tag, "withinTask");
                    DriveFolder parent = rootFolderTask.getResult();
                    DriveContents contents = createContentsTask.getResult();

                    OutputStream outputStream = contents.getOutputStream();

                    File localBackupWalletFile;
                    File wallet_private_file;
                    final String private_txt_file_name = "wallet_private_key.txt";

                    if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                        String public_txt_file_parent_name = "TheNuxBackupDev";
                        localBackupWalletFile = new File(Environment.getExternalStorageDirectory(), public_txt_file_parent_name);
                    } else {
                        String public_txt_file_parent_name = "TheNuxBackup";
                        localBackupWalletFile = new File(Environment.getExternalStorageDirectory(), public_txt_file_parent_name);
                    }

                    if (!localBackupWalletFile.exists()) {
                        localBackupWalletFile.mkdir();
                    }

                    wallet_private_file = new File(getFilesDir(), private_txt_file_name);
                    // File.length returns 0 for a missing file, so a missing file and an empty
                    // file both take the no-file branch.
                    long privateKeyFileLength = wallet_private_file.length();

                    if (privateKeyFileLength > 0) {
                        byte[] buffer = new byte[2048];
                        int c;
                        int fileSize;

                        // Copies in 2048-byte chunks straight into the Drive contents stream.
                        // Try-with-resources closes only the input file.
                        try (FileInputStream fis = new FileInputStream(wallet_private_file)) {
                            fileSize = (int) wallet_private_file.length();
                            Log.i("Media Sizeeee", String.valueOf(fileSize));

                            // Example: a 96-byte key file needs one read of 96 bytes, then read
                            // returns -1 and the loop ends.
                            while ((c = fis.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, c);
                            }
                        } catch (IOException e) {
                            // Discarding the contents drops the pending Drive contents object
                            // before returning, and no date or size is stored.
                            Log.i(tag, "Unable to write walletKey file contents.");
                            mDriveResourceClient.discardContents(contents);
                            return null;
                        } catch (NullPointerException e) {
                            Log.i(tag, "Unable to write walletKey file contents. Null");
                            return null;
                        }

                        // Written on the executor thread and read later on the main thread.
                        totalSize = fileSize;
                        Log.i(tag, "totalSize = " + fileSize);

                        // The date and size are stored before createFile is called, so they are
                        // recorded even if creation then fails.
                        String size = processSize(fileSize);
                        currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                        General.writeDatabaseBackupInfo(SettingWalletDriveBackupActivity.this.getApplicationContext(), "Google Drive PrivateKey Backup Date.txt", currentDateTimeString);
                        General.writeDatabaseBackupInfo(SettingWalletDriveBackupActivity.this.getApplicationContext(), "Google Drive PrivateKey Backup Size.txt", size);

                        // The title must match the query in
                        // checkExistingWalletKeyFileInGoogleDriveAppDataFolder, so the next backup
                        // finds and deletes this copy.
                        final MetadataChangeSet changeSet;
                        if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                            changeSet = new MetadataChangeSet.Builder()
                                    .setTitle("XunDev_WalletKey_" + application.getCryptoPrivateAddress() + ".txt")
                                    .setMimeType("text/plain")
                                    .setStarred(true)
                                    .build();
                        } else {
                            changeSet = new MetadataChangeSet.Builder()
                                    .setTitle("Xun_WalletKey_" + application.getCryptoPrivateAddress() + ".txt")
                                    .setMimeType("text/plain")
                                    .setStarred(true)
                                    .build();
                        }
                        // createFile commits the written contents to the app folder and resolves
                        // to the new DriveFile.
                        return mDriveResourceClient.createFile(parent, changeSet, contents);

                    } else {
                        //no file found to be backed up
                        Log.i(tag, "zipFilePath length = 0");
                        // Nothing is uploaded. The unused contents are discarded, the stored date
                        // is blanked and the size is recorded from the current totalSize.
                        mDriveResourceClient.discardContents(contents);

                        // Example: with totalSize still 0, the stored size becomes 0 Bytes.
                        String size = processSize(totalSize);
                        General.writeDatabaseBackupInfo(SettingWalletDriveBackupActivity.this.getApplicationContext(), "Google Drive PrivateKey Backup Date.txt", "");
                        General.writeDatabaseBackupInfo(SettingWalletDriveBackupActivity.this.getApplicationContext(), "Google Drive PrivateKey Backup Size.txt", size);
                        return null;
                    }
                })
                .addOnSuccessListener(this, driveFile -> {
                    Log.i(tag, "Create PrivateKey File On Google Drive Success");
                    refreshUISizeAndDate();
                    hideProgressBar();
                })
                .addOnFailureListener(this, e -> {
                    // Handle failure
                    Log.i(tag, "Create PrivateKey File On Google Drive Fail", e);
                    refreshUISizeAndDate();
                    SettingWalletDriveBackupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressBar();
                        }
                    });
                    // Clears the count so a failed upload's size is not reused by the next backup.
                    totalSize = 0;
                });
    }

    /**
     * Walks the directory tree with the deque used as a stack, writing one zip entry per file and
     * per subdirectory. Entry names are made relative to the starting directory through URI
     * relativize. Example: starting at /a/, the file /a/b/c.txt becomes b/c.txt, and the
     * subdirectory /a/b becomes b/.
     */
    public void zip(File directory, File zipfile) throws IOException {
        URI base = directory.toURI();
        Deque<File> queue = new LinkedList<>();
        queue.push(directory);
        OutputStream out = new FileOutputStream(zipfile);
        // res always points at the outermost stream opened so far, so the finally block closes the
        // zip stream, and through it the file, or only the file if the zip stream was never made.
        Closeable res = out;
        try {
            ZipOutputStream zout = new ZipOutputStream(out);
            res = zout;
            while (!queue.isEmpty()) {
                directory = queue.pop();

                // Directories pushed here are popped before their siblings' subdirectories, so the
                // traversal is depth-first.
                for (File kid : directory.listFiles()) {
                    Log.i(tag, "zipping files");
                    Log.i(tag, "file path = " + kid.toURI().getPath());
                    String name = base.relativize(kid.toURI()).getPath();
                    // Directory entries get a trailing slash and no data; file entries are filled
                    // by copy and closed one at a time.
                    if (kid.isDirectory()) {
                        queue.push(kid);
                        name = name.endsWith("/") ? name : name + "/";
                        zout.putNextEntry(new ZipEntry(name));
                    } else {
                        String original_file_path = kid.getPath();
                        zout.putNextEntry(new ZipEntry(name));
                        copy(kid, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            // Closing the zip stream writes its central directory. Without this, the archive would
            // be unreadable.
            res.close();
        }
    }

    /**
     * Pumps bytes through a 1 KB buffer until read signals end of stream with a negative count. It
     * closes neither stream; the overloads below and zip own the closing.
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

    /**
     * Closes only the input file. The output stays open, so zip can close the entry and continue.
     */
    private void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * Counterpart that writes a stream into a file and closes the file output. The input stream is
     * left for the caller to close.
     */
    private void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }
}
