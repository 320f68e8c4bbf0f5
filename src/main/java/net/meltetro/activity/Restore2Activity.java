/*
 * Restores a user's backup from the Google Drive app folder after Google sign-in, then moves on to
 * profile setup. onStart either reuses an account that holds both Drive scopes or launches
 * sign-in. initializeDriveClient builds the Drive clients and requests a sync, and the app-folder
 * query records up to three backup handles (.db, .json, .zip) with their total size and a date.
 * The restore button starts one download per found handle on a shared thread pool; each
 * continuation writes its part and sets its End flag, and whichever finishes last shows the
 * complete layout. Skipping, the next button and most error dialogs end in finishActivity.
 */
package net.meltetro.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Restore2Activity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class, so every Log call in this activity is grouped under
     * the class's simple name.
     */
    private final String tag = getClass().getSimpleName();

    private Button restoreButton, skipButton, nextButton;
    private ImageView tick;
    private TextView sizeText, dateText, emailText, descriptionText, restoreProgressDesc;
    private LinearLayout buttonLayout, restoreProgressLayout, restoreCompleteLayout;

    private GoogleSignInOptions gsio;
    /**
     * Request code that onActivityResult matches to recognise the result of the sign-in chooser
     * started by signInGoogleAccount.
     */
    private final int REQUEST_CODE_SIGN_IN = 101;
    /**
     * Keys passed to displayErrorDialog. They are compared with equals there, and each key selects
     * its own message and buttons.
     */
    private final String NO_CONNECTION_ERROR = "NO_CONNECTION";
    private final String DATABSE_VERSION_MISMATCH_ERROR = "DB_VER_MISMATCH";
    private final String BACKUP_FILE_CORRUPT_ERROR = "FILE_CORRUPTED";
    private final String NO_BACKUP_FILE_DETECTED = "NO_BACKUP";
    private final String NO_CONNECTION_SKIP_RESTORE = "NO_CONNECTION_SKIP_RESTORE";

    /**
     * Shown on screen after the app-folder query. dateAndTime holds the created date of the last
     * file listed, and size is the formatted total of all listed files.
     */
    private String email, size, dateAndTime;
    /**
     * Running byte total of every listed backup file. It is reset to zero before each listing so a
     * repeated query does not add to an old sum.
     */
    private long sizeInLong = 0;

    private XunApplication application;
    private DatabaseHelper db;
    private NetworkConnection networkConnection;
    private ExceptionReporter reporter;
    private ThreadPoolExecutor executor;
    private ProgressDialog mProgressDialog;

    private boolean isFound = false;
    /**
     * True once a Drive client has been built for an account. When it is true, signInGoogleAccount
     * signs out and revokes that account before showing the chooser again.
     */
    private boolean signInStatus = false;
    // True from launching the sign-in chooser until its result comes back.
    private boolean signInPending = false;
    private boolean isSynced = false;

    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Handles for the three backup parts. Each stays null when no listed file has its extension,
     * and a null handle means that part is skipped on restore.
     */
    private DriveFile dbBackupGoogleDriveFile = null, walletBackupGoogleDriveFile = null, mediaBackupGoogleDriveFile = null;

    /**
     * Each is set by its own download continuation, or at the restore click when that file was not
     * found. Every continuation then re-checks all three on the UI thread, so whichever finishes
     * last shows the complete layout.
     */
    Boolean dbRestoreEnd = false;
    Boolean walletRestoreEnd = false;
    Boolean mediaRestoreEnd = false;
    /**
     * Set when a download begins, so the retry button in the no-connection dialog only starts
     * parts that never started.
     */
    private boolean dbDownloadStarted = false, walletDownloadStarted = false, mediaDownloadStarted = false;

    /**
     * Once profile setup has been launched this is true, and finishActivity returns at once on
     * every later call.
     */
    private Boolean isfinishCalled = false;
    /**
     * Guards finishActivity against running its body again before the current call has finished.
     */
    private Boolean isfinishActivityProcessing = false;

    public Restore2Activity() {
        // The database helper singleton is fetched here, at construction, before onCreate runs.
        db = DatabaseHelper.getInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getApplication();
        // Registers the crash reporter with this activity, the current username and the user's
        // crash-report setting.
        reporter = ExceptionReporter.register(this, application.getUsername(), application.isSendCrashReportOnOff());
        networkConnection = NetworkConnection.getInstance();
        setContentView(R.layout.activity_restore);
        // Core and maximum pool size are both twice the processor count, so 4 cores give 8
        // threads. The queue is unbounded, so extra Drive continuations wait rather than being
        // rejected.
        executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, Runtime.getRuntime().availableProcessors() * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // The progress dialog must exist before onStart shows it, and the views must be bound
        // before the listeners and the Drive callbacks use them.
        setupProgressDialog();
        setupGSOSettings();
        setupUIVariables();
        setupListener();
    }

    private void setupGSOSettings() {
        // Asks for both Drive scopes plus the email address. The same options are used for every
        // GoogleSignInClient built in this activity.
        gsio = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail()
                .build();
    }

    private void setupUIVariables() {
        restoreButton = findViewById(R.id.restore_button);
        skipButton = findViewById(R.id.skip_button);
        sizeText = findViewById(R.id.size_text);
        dateText = findViewById(R.id.date_text);
        emailText = findViewById(R.id.email_account);
        tick = findViewById(R.id.done_image);
        descriptionText = findViewById(R.id.description_details);
        buttonLayout = findViewById(R.id.button_layout);
        restoreProgressLayout = findViewById(R.id.restore_progress_layout);
        restoreProgressDesc = findViewById(R.id.restore_progress_desc);
        restoreCompleteLayout = findViewById(R.id.restore_complete_layout);
        nextButton = findViewById(R.id.next_button);

    }

    private void setupListener() {
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the button row for the progress layout as soon as restore is tapped,
                // before any download has been checked.
                buttonLayout.setVisibility(View.GONE);
                restoreProgressLayout.setVisibility(View.VISIBLE);
                // A part with no handle is marked finished up front, so the completion check waits
                // only for parts that were found. With only a .db file, wallet and media start
                // true, and the database continuation alone shows the complete layout.
                dbRestoreEnd = dbBackupGoogleDriveFile == null;
                walletRestoreEnd = walletBackupGoogleDriveFile == null;
                mediaRestoreEnd = mediaBackupGoogleDriveFile == null;
                // Connectivity is checked separately for each part. When offline, one
                // no-connection dialog is shown for each found part, and its download is left
                // unstarted for the retry button.
                if (dbBackupGoogleDriveFile != null) {
                    if (networkConnection.checkConnection()) {
                        downloadDBFileFromGoogleDrive();
                    } else {
                        displayErrorDialog(NO_CONNECTION_ERROR);
                    }
                }
                if (walletBackupGoogleDriveFile != null) {
                    if (networkConnection.checkConnection()) {
                        downloadWalletFileFromGoogleDrive();
                    } else {
                        displayErrorDialog(NO_CONNECTION_ERROR);
                    }
                }
                if (mediaBackupGoogleDriveFile != null) {
                    if (networkConnection.checkConnection()) {
                        downloadMediaFileFromGoogleDrive();
                    } else {
                        displayErrorDialog(NO_CONNECTION_ERROR);
                    }
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping always asks for confirmation first. Only that dialog's skip button
                // reaches finishActivity.
                displayConfirmationDialog();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown only after every found part has finished, and it leads to the same
                // finishActivity used by skip.
                finishActivity();
            }
        });
    }

    private void setupProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        // Back can dismiss the spinner, but a touch outside it cannot.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The spinner stays up until the app-folder query succeeds or fails, or until the
        // confirmation dialog dismisses it.
        showProgressDialog();

        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

        // An existing account is reused only if it already holds both Drive scopes. With only one
        // granted scope, sign-in runs again.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else if (!signInPending) {
            signInGoogleAccount();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // shutdownNow interrupts running Drive continuations and drops queued ones.
            // checkExistingFilesInGoogleDriveAppDataFolder builds a new pool if it finds this one
            // shut down.
            executor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void showProgressDialog() {
        try {
            // Showing is skipped while the activity is finishing or when the dialog is already
            // visible. Any window error is printed rather than thrown.
            if (!isFinishing() && mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        try {
            // Mirrors showProgressDialog: it dismisses only a visible dialog and never while
            // finishing, so repeated calls do nothing.
            if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Marked before the clients are built, so a later sign-in request from a failure path
        // first clears this account.
        signInStatus = true;
        GoogleSignIn.getClient(this, gsio);
        // Both clients are bound to the application context and the signed-in account. Every later
        // open, query and discard goes through mDriveResourceClient.
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        Log.i(tag, "signInAccount Email = " + signInAccount.getEmail());
        emailText.setText(signInAccount.getEmail());
        // Listing waits until the sync call returns, whether it succeeds or fails with status
        // 1507.
        syncLocalDriveWithCloudDrive();
    }

    private void syncLocalDriveWithCloudDrive() {
        // On success the local Drive state has synced, and the app folder is listed right away.
        mDriveClient.requestSync().addOnSuccessListener(aVoid -> {
            isSynced = true;
            checkExistingFilesInGoogleDriveAppDataFolder();
        }).addOnFailureListener(e -> {
            try {
                // The cast sits inside the try, so a failure that is not an ApiException throws
                // ClassCastException and is only printed. Nothing is listed in that case, and the
                // spinner stays up.
                Log.i(tag, "Error Code = " + ((ApiException) e).getStatusCode());
                // With status 1507 the listing still runs against whatever data is already local.
                if (((ApiException) e).getStatusCode() == 1507) {
                    checkExistingFilesInGoogleDriveAppDataFolder();
                } else if (((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED || ((ApiException) e).getStatusCode() == 1502) {
                    signInStatus = false;
                    signInGoogleAccount();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    // Looks up this user's backup files in the app folder and records their size, date and Drive handles.
    private void checkExistingFilesInGoogleDriveAppDataFolder() {
        Task<DriveFolder> rootFolderTask = mDriveResourceClient.getAppFolder();
        // onDestroy may have shut the pool down. A fresh pool with the same sizing is built so
        // that continueWithTask is not handed a shut-down executor.
        if (executor.isShutdown()) {
            executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, Runtime.getRuntime().availableProcessors() * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }
        Task<MetadataBuffer> queryTask = rootFolderTask
                .continueWithTask(
                        executor,
                        task -> {
                            // getResult throws if the app-folder task failed. That fails
                            // queryTask, which is handled by the failure listener below.
                            DriveFolder parent = task.getResult();
                            Query query;

                            // The title prefix depends on the package name. The username has every
                            // plus sign removed, so a user named "+123" on the non-dev package
                            // matches titles containing "Xun_123".
                            if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                                query = new Query.Builder()
                                        .addFilter(Filters.contains(SearchableField.TITLE, "XunDev_" + application.getUsername().replace("+", "")))
                                        .build();
                            } else {
                                query = new Query.Builder()
                                        .addFilter(Filters.contains(SearchableField.TITLE, "Xun_" + application.getUsername().replace("+", "")))
                                        .build();
                            }
                            // query Drive with the specified query.
                            return mDriveResourceClient.queryChildren(parent, query);
                        });

        // Runs on the main thread, so views can be updated here directly.
        queryTask.addOnSuccessListener(wait -> {
            Log.i(tag, "Meta Get Successful");
            if (wait.getCount() > 0) {
                sizeInLong = 0;
                // Every listed file adds to the size total, and the date shown is the created date
                // of the last file in the loop.
                for (int i = 0; i < wait.getCount(); i++) {
                    Log.i(tag, "meta title = " + wait.get(i).getTitle());
                    Log.i(tag, "meta date = " + wait.get(i).getCreatedDate());
                    Log.i(tag, "meta filename = " + wait.get(i).getOriginalFilename());
                    Log.i(tag, "meta file extension = " + wait.get(i).getFileExtension());
                    Log.i(tag, "meta file file id = " + wait.get(i).getDriveId().asDriveFile());
                    Log.i(tag, "meta file mime = " + wait.get(i).getMimeType());
                    sizeInLong += wait.get(i).getFileSize();
                    dateAndTime = DateFormat.getDateTimeInstance().format(wait.get(i).getCreatedDate());

                    // Files are sorted into parts by extension, ignoring case. A later file with
                    // the same extension replaces the earlier handle, and any other extension is
                    // counted in the size but never restored.
                    if (wait.get(i).getFileExtension().equalsIgnoreCase("db")) {
                        dbBackupGoogleDriveFile = wait.get(i).getDriveId().asDriveFile();
                    } else if (wait.get(i).getFileExtension().equalsIgnoreCase("json")) {
                        walletBackupGoogleDriveFile = wait.get(i).getDriveId().asDriveFile();
                    } else if (wait.get(i).getFileExtension().equalsIgnoreCase("zip")) {
                        mediaBackupGoogleDriveFile = wait.get(i).getDriveId().asDriveFile();
                    }
                }
                // The total is formatted with integer division by 1024. For example, 3,500,000
                // bytes gives 3417 KB, then 3 MB.
                size = processSize(sizeInLong);
                sizeText.setText(size);
                dateText.setText(dateAndTime);
            } else {
                // No matching file at all leads to the no-backup dialog, whose dismiss button goes
                // straight to finishActivity.
                displayErrorDialogOnUiThread(NO_BACKUP_FILE_DETECTED);
            }
            // The metadata buffer is released after reading, and the spinner is hidden whether or
            // not files were found.
            wait.release();
            hideProgressDialog();
        }).addOnFailureListener(this, e -> {
            Log.i(tag, "Meta Get Fail", e);
            try {
                Log.i(tag, "Error Code = " + ((ApiException) e).getStatusCode());
                // Only SIGN_IN_REQUIRED starts sign-in again. Any other failure code is logged and
                // just hides the spinner.
                if (((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                    signInStatus = false;
                    signInGoogleAccount();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            hideProgressDialog();
        });

    }

    private void signInGoogleAccount() {
        // A fresh client is built from the shared options each time. When an account is already in
        // use, it is signed out and its access revoked before the chooser is launched.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gsio);
        if (signInStatus) {
            signInClient.signOut();
            signInClient.revokeAccess();
        }
        Intent signInIntent = signInClient.getSignInIntent();
        // Set before the chooser is launched, so the onStart call that follows its return does not
        // launch a second one.
        signInPending = true;
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // Cleared for every sign-in result, so a later onStart may launch sign-in again if
                // needed.
                signInPending = false;
                if (resultCode == RESULT_OK) {
                    Task<GoogleSignInAccount> getAccountTask =
                            GoogleSignIn.getSignedInAccountFromIntent(data);
                    // When the result intent holds no successful account, the restore is abandoned
                    // and finishActivity runs.
                    if (getAccountTask.isSuccessful()) {
                        try {
                            // getResult(ApiException.class) throws the sign-in error as an
                            // ApiException, which the catch below logs. On success,
                            // initializeDriveClient receives the account.
                            GoogleSignInAccount acct = getAccountTask.getResult(ApiException.class);
                            initializeDriveClient(getAccountTask.getResult());
                        } catch (ApiException e) {
                            Log.i(tag, "Sign In Failed Code = " + e.getStatusCode());
                        }
                    } else {
                        finishActivity();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling the chooser asks whether to skip. The restore button in that
                    // dialog starts sign-in again because signInStatus is still false.
                    displayConfirmationDialog();
                }
                break;
        }
    }

    private void finishActivity() {

        // After a successful hand-off every call returns here, so repeated taps or dialogs do not
        // start profile setup twice.
        if (isfinishCalled) {
            return;
        }

        if (!isfinishActivityProcessing) {
            isfinishActivityProcessing = true;

            // Without a connection nothing is changed, the processing flag is cleared below, and
            // the user can call this again later.
            if (networkConnection.checkConnection()) {
                // The contact list table is emptied before the refresh calls below run.
                DatabaseHelper.truncateTable("contactlist");
                // The application refresh calls are posted to the main thread. They run after this
                // method returns when it was called on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        application.updateFCMAccessToken();
                        application.uploadRSAPublicKeyToServer();
                        application.getUserJoinedGroups();
                        application.getUserFollowedBusiness();
                        application.getAllChatroomStatus();
                        application.getUserChatroomPreference("Verification");
                        application.getUserBlockedList();
                        application.getBusinessBlockedList();
                        isfinishCalled = true;
                    }
                });
                Intent intent = new Intent(this, SetupProfileActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this activity and everything under it
                // from the back stack, so Back cannot return to the restore screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                isfinishCalled = true;
            } else {
                displayErrorDialog(NO_CONNECTION_SKIP_RESTORE);
            }

            isfinishActivityProcessing = false;
        }

    }

    private String processSize(long size) {
        // Each unit is whole-number divided by 1024, and the first unit below 1024 is used. For
        // example, 500 bytes gives "0 KB", 2,097,152 gives "2 MB", and anything of 1024 GB or more
        // stays in GB.
        long kilobytes = size / 1024;
        String size_name = "";
        if (kilobytes < 1024) {
            size_name = String.valueOf(kilobytes) + " KB";
        } else {
            long megabytes = kilobytes / 1024;
            if (megabytes < 1024) {
                size_name = String.valueOf(megabytes) + " MB";
            } else {
                long gigabytes = megabytes / 1024;
                size_name = String.valueOf(gigabytes) + " GB";
            }
        }
        return size_name;
    }

    private void displayConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restore2_dialog_title_confirm);
        // Not cancelable, so the user must choose either to skip or to go back to restoring.
        builder.setMessage(R.string.restore2_dialog_msg_msg_will_lost_backup_confirmation)
                .setCancelable(false)
                .setPositiveButton(R.string.restore2_dialog_skip_restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideProgressDialog();
                        finishActivity();
                    }
                })
                .setNegativeButton(R.string.restore2_dialog_restore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Going back to restoring signs in again only if no Drive client exists
                        // yet. Otherwise it just hides the spinner and leaves the restore screen
                        // as it is.
                        if (!signInStatus) {
                            signInGoogleAccount();
                        } else {
                            hideProgressDialog();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /** displayErrorDialog from a background thread. */
    private void displayErrorDialogOnUiThread(final String error) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayErrorDialog(error);
            }
        });
    }

    final void displayErrorDialog(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // These checks are separate ifs on one builder. Each known key matches exactly one branch,
        // which sets the message and buttons before the single show call.
        if (error.equals(NO_CONNECTION_SKIP_RESTORE)) {
            builder.setMessage(R.string.all_dialog_message_network_connection_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.all_dialog_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        if (error.equals(NO_CONNECTION_ERROR)) {
            builder.setMessage(R.string.restore2_dialog_msg_unable_restore_no_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restore2_dialog_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Retry restarts only parts that have a handle and never began
                            // downloading. Parts already in progress or finished are left alone,
                            // and connectivity is not checked again here.
                            if (dbBackupGoogleDriveFile != null && !dbDownloadStarted) {
                                downloadDBFileFromGoogleDrive();
                            }
                            if (walletBackupGoogleDriveFile != null && !walletDownloadStarted) {
                                downloadWalletFileFromGoogleDrive();
                            }
                            if (mediaBackupGoogleDriveFile != null && !mediaDownloadStarted) {
                                downloadMediaFileFromGoogleDrive();
                            }
                        }

                    })
                    .setNegativeButton(R.string.restore2_dialog_skip_restore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            displayConfirmationDialog();
                        }
                    });
        }
        // The corrupt-file, version-mismatch and no-backup dialogs each have one dismiss button,
        // and it abandons the restore through finishActivity.
        if (error.equals(BACKUP_FILE_CORRUPT_ERROR)) {
            builder.setMessage(R.string.restore2_dialog_msg_backup_corrupt_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restore2_dialog_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishActivity();
                        }

                    });
        }
        if (error.equals(DATABSE_VERSION_MISMATCH_ERROR)) {
            builder.setMessage(R.string.restore2_dialog_msg_db_versin_mismatch_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restore2_dialog_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishActivity();
                        }

                    });
        }
        if (error.equals(NO_BACKUP_FILE_DETECTED)) {
            builder.setMessage(R.string.restore2_dialog_msg_no_backup_file_detected_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restore2_dialog_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishActivity();
                        }

                    });
        }
        builder.show();
    }

    private void downloadDBFileFromGoogleDrive() {
        // Marked before the open call, so the retry dialog will not start this part again even if
        // the open then fails.
        dbDownloadStarted = true;
        // The file opens read-only. The continuation runs on the pool because it reads the whole
        // file and writes to local storage.
        mDriveResourceClient.openFile(dbBackupGoogleDriveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(executor,
                        task -> {
                            // getResult throws when the open failed. The continuation's task then
                            // fails, and only the failure listener's log line is produced.
                            DriveContents contents = task.getResult();
                            InputStream inputStream = contents.getInputStream();
                            // read all bytes from the input stream
                            final ByteArrayOutputStream inputBytes;
                            try {
                                // The download is copied into memory in chunks of up to 1024 bytes
                                // until read returns -1, so the whole file is held at once.
                                final byte[] buffer = new byte[1024];
                                inputBytes = new ByteArrayOutputStream();
                                int l;
                                while ((l = inputStream.read(buffer)) != -1) {
                                    inputBytes.write(buffer, 0, l);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                //display corrupt file error
                                displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                return null;
                            } finally {
                                // The contents are discarded in both the success and the
                                // IOException path, so the handle is always released before
                                // anything is written locally.
                                mDriveResourceClient.discardContents(contents);
                            }
                            // write bytes to a file in the filesystem
                            if (inputBytes != null) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreProgressDesc.setText(R.string.restore2_label_restoring_msg);
                                    }
                                });
                                // The bytes are written into the app-private directory named
                                // "temp_restore_file", which the platform stores with an "app_"
                                // prefix. A failed write returns null and shows the corrupt-file
                                // dialog.
                                File dbFilePath = createRestoreTempFile("google_database_backup", "temp_restore_file", inputBytes.toByteArray());
                                if (dbFilePath == null) {
                                    displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                    return null;
                                }
                                SQLiteDatabase checkUpgradeDB = SQLiteDatabase.openDatabase(dbFilePath.getAbsolutePath(), null, 0);
                                double dbVersion = checkUpgradeDB.getVersion();
                                checkUpgradeDB.close();
                                // Only a backup reporting version 115 is copied over the live
                                // database file. Any other version leaves the current database
                                // untouched and shows the mismatch dialog.
                                if (dbVersion == 115) {
                                    boolean isMoveSuccess = moveFile(dbFilePath, getApplicationContext().getDatabasePath("xunmessenger"));
                                    // Set before the copy result is checked, so a failed copy
                                    // still counts this part as ended while the corrupt-file
                                    // dialog is shown.
                                    dbRestoreEnd = true;
                                    if (isMoveSuccess) {
                                        this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The same three-flag check appears in every part.
                                                // The last part to end, on the main thread, swaps
                                                // the progress layout for the complete layout.
                                                if (dbRestoreEnd && walletRestoreEnd && mediaRestoreEnd) {
                                                    restoreProgressLayout.setVisibility(View.GONE);
                                                    restoreCompleteLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } else {
                                        displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                    }
                                } else {
                                    //database version mismatch error
                                    displayErrorDialogOnUiThread(DATABSE_VERSION_MISMATCH_ERROR);
                                }
                            }
                            return null;
                        }
                ).addOnFailureListener(e -> Log.i(tag, "Unable To Read Contents"));
    }

    private void downloadWalletFileFromGoogleDrive() {
        walletDownloadStarted = true;
        mDriveResourceClient.openFile(walletBackupGoogleDriveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(executor,
                        task -> {
                            DriveContents contents = task.getResult();
                            InputStream inputStream = contents.getInputStream();
                            // read all bytes from the input stream
                            final ByteArrayOutputStream inputBytes;
                            try {
                                final byte[] buffer = new byte[1024];
                                inputBytes = new ByteArrayOutputStream();
                                int l;
                                while ((l = inputStream.read(buffer)) != -1) {
                                    inputBytes.write(buffer, 0, l);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                //display corrupt file error
                                displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                return null;
                            } finally {
                                mDriveResourceClient.discardContents(contents);
                            }
                            // parse the wallet backup and verify the stored address
                            if (inputBytes != null) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreProgressDesc.setText(getResources().getString(R.string.restore_progress_ongoing_status_text));
                                    }
                                });

                                // The whole download is decoded as ASCII into one string before
                                // being parsed as JSON.
                                String writeoutFileContent = new String(inputBytes.toByteArray(), 0, inputBytes.toByteArray().length, "ASCII");

                                // getString throws JSONException when either key is missing;
                                // that shows the corrupt-file dialog.
                                String newAddress, privateKey;
                                try {
                                    JSONObject combinePrivate = new JSONObject(writeoutFileContent);
                                    newAddress = combinePrivate.getString("privateAddress");
                                    privateKey = combinePrivate.getString("privateKey");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                    return null;
                                }

                                // Verification runs only when both values are non-empty. An empty
                                // address or key still marks this part as ended without verifying
                                // anything.
                                if (!newAddress.isEmpty() && !privateKey.isEmpty()) {
                                    application.verifyWalletAddress(newAddress, privateKey, "downloadWalletFileFromGoogleDrive");
                                }
                                // The wallet part ends once parsing succeeds, whatever
                                // verifyWalletAddress does afterwards.
                                walletRestoreEnd = true;

                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dbRestoreEnd && walletRestoreEnd && mediaRestoreEnd) {
                                            restoreProgressLayout.setVisibility(View.GONE);
                                            restoreCompleteLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                            return null;
                        }
                ).addOnFailureListener(e -> Log.i(tag, "Unable To Read Contents"));
    }

    private void downloadMediaFileFromGoogleDrive() {
        mediaDownloadStarted = true;
        mDriveResourceClient.openFile(mediaBackupGoogleDriveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(executor,
                        task -> {
                            DriveContents contents = task.getResult();
                            InputStream inputStream = contents.getInputStream();
                            // read all bytes from the input stream
                            final ByteArrayOutputStream inputBytes;
                            try {
                                final byte[] buffer = new byte[1024];
                                inputBytes = new ByteArrayOutputStream();
                                int l;
                                while ((l = inputStream.read(buffer)) != -1) {
                                    inputBytes.write(buffer, 0, l);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                //display corrupt file error
                                displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                return null;
                            } finally {
                                mDriveResourceClient.discardContents(contents);
                            }
                            // write bytes to a file in the filesystem
                            if (inputBytes != null) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreProgressDesc.setText(getResources().getString(R.string.restore_progress_ongoing_status_text));
                                    }
                                });

                                File backupContentWalletFolder;
                                File backupContentImageFolder;
                                //delete existing backup folder
                                if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                                    backupContentImageFolder = new File(Environment.getExternalStorageDirectory(), "XunDev");
                                } else {
                                    backupContentImageFolder = new File(Environment.getExternalStorageDirectory(), "Xun");
                                }
                                deleteDir(backupContentImageFolder);
                                backupContentImageFolder.mkdir();

                                // The wallet backup folder is chosen the same way and is also
                                // emptied. The downloaded zip is written into it below.
                                if (application.getApplicationContext().getPackageName().equals("com.xun.dev")) {
                                    backupContentWalletFolder = new File(Environment.getExternalStorageDirectory(), "TheNuxBackupDev");
                                } else {
                                    backupContentWalletFolder = new File(Environment.getExternalStorageDirectory(), "TheNuxBackup");
                                }

                                //delete existing backup folder
                                deleteDir(backupContentWalletFolder);
                                backupContentWalletFolder.mkdir();

                                // The downloaded zip is saved in the backup folder and extracted
                                // into the image folder. Any write or unzip exception is printed
                                // and shows the corrupt-file dialog, and mediaRestoreEnd stays unset.
                                File fullPath = new File(backupContentWalletFolder, "Wallets_Backup.zip");
                                OutputStream outputStream = null;
                                try {
                                    // The zip is written and closed before unzip opens it, so
                                    // unzip reads the complete file.
                                    outputStream = new BufferedOutputStream(new FileOutputStream(fullPath));
                                    outputStream.write(inputBytes.toByteArray());
                                    outputStream.flush();
                                    outputStream.close();
                                    unzip(fullPath.getAbsolutePath(), backupContentImageFolder.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    displayErrorDialogOnUiThread(BACKUP_FILE_CORRUPT_ERROR);
                                    return null;
                                } finally {
                                    // Also runs after the explicit close, where closeQuietly
                                    // closes the stream a second time.
                                    closeQuietly(outputStream);
                                }

                                // Reached only when both writing and extraction succeeded.
                                mediaRestoreEnd = true;
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dbRestoreEnd && walletRestoreEnd && mediaRestoreEnd) {
                                            restoreProgressLayout.setVisibility(View.GONE);
                                            restoreCompleteLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                            return null;
                        }
                ).addOnFailureListener(e -> Log.i(tag, "Unable To Read Contents"));
    }

    private File createRestoreTempFile(String fileName, String directoryName, byte[] inputData) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the named private directory if it is missing. A file of the same name is
        // overwritten.
        File directory = cw.getDir(directoryName, Context.MODE_PRIVATE);
        File myPath = new File(directory, fileName);
        try {
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(myPath));
            outputStream.write(inputData);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            myPath = null;
        }

        return myPath;
    }

    /**
     * Copies inputFile's bytes into outputFile, overwriting it. The temporary input file is left
     * in place. Returns false on any exception, and outputFile may then hold a partial copy.
     */
    private boolean moveFile(File inputFile, File outputFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int read;
            long totalRead = 0;
            long length = inputFile.length();
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                // Progress is bytes copied so far over the file length. For a 4096-byte file, the
                // first 1024-byte chunk posts 25 and the last posts 100, with one UI update per
                // chunk.
                float percentage = (float) totalRead / length * 100.0f;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreProgressDesc.setText(getString(R.string.restore2_label_restoring_msg_percentage, (int) percentage));
                    }
                });
            }
            // Explicit closes on success; the finally block closes both streams again on every
            // path.
            in.close();
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return true;
    }

    /**
     * Closes any non-null stream and ignores IOException, so cleanup in finally blocks never hides
     * the original result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Extracts every entry under location and overwrites existing files. All errors are logged
     * here and then passed to the caller as an IOException.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        try {
            int size;
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            // A trailing separator is added so that entry names join directly. For example,
            // "/sdcard/Xun" becomes "/sdcard/Xun/" before an entry "a/b.jpg" is appended.
            if (!location.endsWith(File.separator)) {
                location += File.separator;
            }
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            // The canonical target path ends with a separator, so a sibling folder such as "Xun2"
            // cannot pass the prefix test for "Xun". An entry like "../x" resolves outside the
            // folder and is skipped.
            String canonicalLocation = f.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    // skip entries that would be written outside the target folder
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // check for and create parent directories if they don't exist
                        File parentDir = unzipFile.getParentFile();
                        if (null != parentDir) {
                            if (!parentDir.isDirectory()) {
                                parentDir.mkdirs();
                            }
                        }

                        // unzip the file
                        FileOutputStream out = new FileOutputStream(unzipFile, false);
                        BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
                        try {
                            while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fout.write(buffer, 0, size);
                            }
                            // Each file entry is closed after it is fully copied. The finally
                            // block flushes and closes the output file even if reading fails.
                            zin.closeEntry();

                        } finally {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            } finally {
                // The zip stream is closed after the last entry or on the first error. Either way
                // the error then reaches the outer catch.
                zin.close();
            }
        } catch (Exception e) {
            Log.i("test", "Error unzip = " + e.getLocalizedMessage());
            throw new IOException(e);
        }

    }

    /**
     * Deletes depth-first. It stops and returns false at the first child that cannot be removed,
     * leaving later children and the folder itself in place. A plain file is simply deleted, and a
     * path that does not exist returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Each child is removed before its parent, because the final delete only succeeds on
            // an empty directory.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

}
