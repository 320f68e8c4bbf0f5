/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        String name = (account == null || account.getEmail() == null) ? "default" : account.getEmail();
        return new DriveResourceClient(context.getApplicationContext(), name.replaceAll("[^A-Za-z0-9._@-]", "_"));
    }
}
