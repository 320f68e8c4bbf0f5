/*
 * Callback contract that receives the saved edited image's Uri, an integer change state, and the
 * Paint passed when the transparency handle is clicked.
 */
package net.meltetro.core.imageedit.listener;

import android.graphics.Paint;
import android.net.Uri;

public interface EditorListener {
    void onAppliedImageSaved(Uri editedImageUri);
    void hasChanges(int state);
    void onTransparencyHandleButtonClicked(Paint mPaint);
}
