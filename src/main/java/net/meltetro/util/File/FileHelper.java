package net.meltetro.util.File;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class FileHelper {

    /**
     * Opens the content or file behind the uri, or returns null when it cannot be read.
     */
    public static InputStream getInputStreamFromUri(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
