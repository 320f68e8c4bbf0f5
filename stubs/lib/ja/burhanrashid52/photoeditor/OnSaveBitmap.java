/* Stand-in for ja.burhanrashid52:photoeditor (not served by Maven Central): only the members this app calls. */
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;

public interface OnSaveBitmap {
    void onBitmapReady(Bitmap saveBitmap);

    void onFailure(Exception e);
}
