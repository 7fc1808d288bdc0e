/*
 * Holds one page of decoded items with a reported total and a cursor for the next page.
 */
package ru.oblavan.mizzle.data.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable, defensively copied page of decoded API items. */
public final class ApiPage<T> {
    private final List<T> items;
    private final int total;
    private final String nextCursor;

    public ApiPage(List<T> items, int total, String nextCursor) {
        this.items = Collections.unmodifiableList(new ArrayList<T>(items));
        // The total is never smaller than the page itself, so 5 items with a reported total of 3
        // give a total of 5.
        this.total = Math.max(total, items.size());
        // A null cursor becomes an empty string, which callers can treat as no next page.
        this.nextCursor = nextCursor == null ? "" : nextCursor;
    }

    public List<T> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
