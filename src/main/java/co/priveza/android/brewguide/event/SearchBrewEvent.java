/*
 * Holds a cancel flag and a query, both set once in the constructor and only read afterwards; the
 * query is not validated and may be null or empty.
 */
package co.priveza.android.brewguide.event;

public class SearchBrewEvent {

    private boolean isSearchCanceled;
    private String query;

    public SearchBrewEvent(boolean isSearchCanceled, String query) {
        this.isSearchCanceled = isSearchCanceled;
        this.query = query;
    }

    public boolean isSearchCanceled() {
        return isSearchCanceled;
    }

    public String getQuery() {
        return query;
    }
}
