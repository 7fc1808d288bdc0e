/*
 * Decides whether a failed read gets another attempt and how long to wait first.
 */
package ru.oblavan.mizzle.data.api;

import java.io.IOException;

/** Chooses whether an idempotent read may safely try its request again. */
public final class ReadRetryPolicy {
    static final int MAX_ATTEMPTS = 3;

    private ReadRetryPolicy() {
    }

    public static boolean shouldRetry(ApiException failure, int completedAttempts) {
        if (failure == null || completedAttempts >= MAX_ATTEMPTS) return false;
        // Any I/O failure is retried, whatever its code.
        if (failure.getCause() instanceof IOException) return true;

        int code = failure.getCode();
        return code == 429
                || code == 500 || code == 502 || code == 503 || code == 504
                || code == 408
                || code == 425
                || code == 9;
    }

    public static long delayMillis(int completedAttempts) {
        // The first retry waits 200 ms and later retries wait 600 ms.
        return completedAttempts <= 1 ? 200L : 600L;
    }
}
