/*
 * Callback reporting a search's result count and the search text.
 */
package net.meltetro.util;

public interface RecyclerViewSearchResult {
    void onResultChange(int results, String searchCriteria);
}
