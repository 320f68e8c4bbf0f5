/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import java.util.Properties;

public class MetadataChangeSet {
    final Properties props;

    private MetadataChangeSet(Properties props) {
        this.props = props;
    }

    public static class Builder {
        private final Properties props = new Properties();

        public Builder setTitle(String title) {
            props.setProperty("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            props.setProperty("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            props.setProperty("starred", String.valueOf(starred));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet((Properties) props.clone());
        }
    }
}
