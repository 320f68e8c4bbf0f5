/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

public class DriveId {
    private final DriveFile file;

    DriveId(DriveFile file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return file;
    }
}
