/*
 * Tracks one paginated list. begin marks a request and returns its generation. The matching
 * complete or fail call ends it. A refresh increments the generation, so results from requests
 * started earlier are ignored, because each completion checks isCurrent first.
 */
package ru.oblavan.mizzle.data.api;

/** Coordinates overlapping refreshes and duplicate appends from cursor or offset endpoints. */
public final class PaginationState {
    public static final int NO_REQUEST = -1;

    private int generation;
    private boolean loading;
    private boolean hasMore = true;
    private String cursor = "";

    /**
     * An append is refused with NO_REQUEST while a load is running or after the last page. A
     * refresh always proceeds and resets the cursor and hasMore.
     */
    public int begin(boolean append) {
        if (append) {
            if (loading || !hasMore) return NO_REQUEST;
        } else {
            generation++;
            hasMore = true;
            cursor = "";
        }
        loading = true;
        return generation;
    }

    public boolean completeCursor(int requestGeneration,
                                  int itemCount,
                                  String nextCursor) {
        if (!isCurrent(requestGeneration)) return false;
        loading = false;
        cursor = nextCursor == null ? "" : nextCursor;
        // Paging stops on an empty page or an empty next cursor.
        hasMore = itemCount > 0 && !cursor.isEmpty();
        return true;
    }

    public boolean completeOffset(int requestGeneration,
                                  int offset,
                                  int itemCount,
                                  int total) {
        if (!isCurrent(requestGeneration)) return false;
        loading = false;
        // For example, offset 40 with 20 items and a total of 60 ends paging.
        hasMore = itemCount > 0 && offset + itemCount < total;
        return true;
    }

    public boolean completePage(int requestGeneration,
                                int itemCount,
                                int limit) {
        if (!isCurrent(requestGeneration)) return false;
        loading = false;
        // Only a full page, where the count equals the limit, suggests more items may follow.
        hasMore = itemCount == limit;
        return true;
    }

    /**
     * A failure keeps the cursor and hasMore, so the same append can be tried again.
     */
    public boolean fail(int requestGeneration) {
        if (!isCurrent(requestGeneration)) return false;
        loading = false;
        return true;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean isCurrent(int requestGeneration) {
        return requestGeneration == generation;
    }
}
