/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class Metadata {
    static final String SUFFIX = ".properties";

    private final DriveFile file;
    private final Properties props;

    Metadata(DriveFile file, Properties props) {
        this.file = file;
        this.props = props;
    }

    static Metadata read(DriveFile file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file.metadataFile());
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return new Metadata(file, props);
    }

    public String getTitle() {
        return props.getProperty("title");
    }

    public String getMimeType() {
        return props.getProperty("mimeType");
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(props.getProperty("created", "0")));
    }

    /** Files are made by this app, so the original name is the title they were given. */
    public String getOriginalFilename() {
        return getTitle();
    }

    /** The part of the title after its last dot, or "" when there is none. */
    public String getFileExtension() {
        String title = getTitle() == null ? "" : getTitle();
        int dot = title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1);
    }

    public long getFileSize() {
        File content = file.contentFile();
        return content.length();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
