/*
 * Callback for a tapped list row, giving its view and position.
 */
package net.meltetro.util;

import android.view.View;

public interface RecyclerViewItemClickListener {
    void onClick(View view, int position);
}
