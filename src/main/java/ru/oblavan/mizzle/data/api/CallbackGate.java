/*
 * Lets a caller drop late callbacks after a close.
 */
package ru.oblavan.mizzle.data.api;

/**
 * Runs callbacks only until it is closed.
 */
final class CallbackGate {
    private boolean open = true;

    synchronized boolean isOpen() {
        return open;
    }

    /**
     * The callback runs while the lock is held, so close() waits for a running callback to finish.
     */
    synchronized boolean runIfOpen(Runnable callback) {
        if (!open) return false;
        callback.run();
        return true;
    }

    synchronized void close() {
        open = false;
    }
}
