/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import java.io.File;

public class DriveFile {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

    final File folder;
    final String id;

    DriveFile(File folder, String id) {
        this.folder = folder;
        this.id = id;
    }

    File contentFile() {
        return new File(folder, id);
    }

    File metadataFile() {
        return new File(folder, id + Metadata.SUFFIX);
    }

    @Override
    public String toString() {
        return "DriveFile:" + id;
    }
}
