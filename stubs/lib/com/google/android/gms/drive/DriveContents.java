/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Either new contents being written to a pending file, or an opened file being read. */
public class DriveContents {
    final File file;
    private final InputStream in;
    private final OutputStream out;

    DriveContents(File file, InputStream in, OutputStream out) {
        this.file = file;
        this.in = in;
        this.out = out;
    }

    public InputStream getInputStream() {
        if (in == null) {
            throw new IllegalStateException("contents not opened for reading");
        }
        return in;
    }

    public OutputStream getOutputStream() {
        if (out == null) {
            throw new IllegalStateException("contents not opened for writing");
        }
        return out;
    }

    void close() throws IOException {
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
            file.delete();
        }
    }
}
