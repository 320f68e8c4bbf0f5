/*
 * Callback reporting a clicked chat room row's view and position.
 */
package net.meltetro.util;

import android.view.View;

public interface InterfaceForChatroomListingAdapter {
    void onClick(View view, int position);
}
