/*
 * A single-method click callback that receives the clicked View.
 */
package net.meltetro.core.imageedit.listener;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
