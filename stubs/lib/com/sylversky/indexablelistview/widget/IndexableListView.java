/* Stand-in for com.sylversky.library:indexablelistview (not served by Maven Central): only the members this app calls. */
package com.sylversky.indexablelistview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView with the platform fast-scroll index always shown; it reads the adapter's SectionIndexer. */
public class IndexableListView extends ListView {
    public IndexableListView(Context context) {
        this(context, null);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFastScrollEnabled(true);
        setFastScrollAlwaysVisible(true);
    }
}
