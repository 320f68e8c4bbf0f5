/*
 * Runs as a background task that takes a Drive resource client and, from the first client passed,
 * requests the app folder and then new file contents. The progress dialog and application passed
 * to the constructor are kept in fields.
 */
package net.meltetro.googledrivenetworkoperation;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.android.gms.drive.DriveResourceClient;

import net.meltetro.XunApplication;

public class UploadExternalMedia extends AsyncTask<DriveResourceClient,Void,Void> {
    private final String tag = getClass().getSimpleName();
    private final ProgressDialog mDialog;
    private final XunApplication application;

    public UploadExternalMedia(ProgressDialog dialog, XunApplication app) {
        mDialog = dialog;
        application = app;
    }

    @Override
    protected Void doInBackground(DriveResourceClient... clients) {
        // Only clients[0] is read, so execute must be given at least one client or this throws
        // ArrayIndexOutOfBoundsException.
        clients[0].getAppFolder();
        clients[0].createContents();

        return null;
    }
}
