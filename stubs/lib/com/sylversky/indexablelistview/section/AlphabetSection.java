/* Stand-in for com.sylversky.library:indexablelistview (not served by Maven Central): only the members this app calls. */
package com.sylversky.indexablelistview.section;

import com.sylversky.indexablelistview.scroller.Indexer;

/** Sections "#" (names not starting with a letter) and A to Z, over rows sorted by name. */
public class AlphabetSection {
    private static final String[] SECTIONS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("(?!^)");

    private final Indexer indexer;

    public AlphabetSection(Indexer indexer) {
        this.indexer = indexer;
    }

    public Object[] getArraySections() {
        return SECTIONS.clone();
    }

    /**
     * The first row whose name starts at or after the section's letter ("#" is the first row);
     * the last row when every name comes before it.
     */
    public int getPositionForSection(int sectionIndex, int count) {
        if (sectionIndex <= 0 || count == 0) {
            return 0;
        }
        char letter = SECTIONS[Math.min(sectionIndex, SECTIONS.length - 1)].charAt(0);
        for (int i = 0; i < count; i++) {
            String name = indexer.getComponentName(i);
            if (name != null && !name.isEmpty()) {
                char initial = Character.toUpperCase(name.charAt(0));
                if (initial >= 'A' && initial <= 'Z' && initial >= letter) {
                    return i;
                }
            }
        }
        return count - 1;
    }
}
