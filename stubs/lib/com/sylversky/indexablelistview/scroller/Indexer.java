/* Stand-in for com.sylversky.library:indexablelistview (not served by Maven Central): only the members this app calls. */
package com.sylversky.indexablelistview.scroller;

import android.widget.SectionIndexer;

/** A SectionIndexer whose rows are named, so sections can be found from the names. */
public interface Indexer extends SectionIndexer {
    String getComponentName(int position);
}
