/*
 * Declares a DatabaseHelper subclass with a log tag and a context-passing constructor, but no
 * queries.
 */
package net.meltetro.helper;

import android.content.Context;

import net.meltetro.util.DatabaseHelper;

public class MarketplaceAdvertisementPlaceDBHelper extends DatabaseHelper {
    private static final String TAG = "MarketAdPlaceDBHelper";

    public MarketplaceAdvertisementPlaceDBHelper(Context context) {
        super(context);
    }
}
