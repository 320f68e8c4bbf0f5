/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    /** The field equals the value. */
    public static Filter eq(SearchableField field, String value) {
        return metadata -> value.equals(field.valueOf(metadata));
    }

    /** The field contains the value. */
    public static Filter contains(SearchableField field, String value) {
        return metadata -> {
            String v = field.valueOf(metadata);
            return v != null && v.contains(value);
        };
    }
}
