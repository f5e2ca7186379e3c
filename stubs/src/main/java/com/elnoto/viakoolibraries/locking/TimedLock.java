// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.viakoolibraries.locking;

/**
 * A named lock that one thread holds; a holder that keeps it longer than the locking interval
 * loses it to the next thread that asks.
 */
public class TimedLock {

    private final String name;
    private long lockingIntervalMs;
    private Thread holder;
    private long lockedAt;

    public TimedLock(long lockingIntervalMs, String name) {
        this.lockingIntervalMs = lockingIntervalMs;
        this.name = name;
    }

    public synchronized boolean grabLockIfPossible() {
        long now = System.currentTimeMillis();
        if (holder != null && now - lockedAt <= lockingIntervalMs) {
            return false;
        }
        holder = Thread.currentThread();
        lockedAt = now;
        return true;
    }

    public synchronized void releaseLock() throws WrongThreadTryingToReleaseException {
        if (holder == null) {
            return;
        }
        if (holder != Thread.currentThread()) {
            throw new WrongThreadTryingToReleaseException("Lock " + name + " is held by " + holder.getName()
                    + ", not by " + Thread.currentThread().getName());
        }
        holder = null;
    }

    /** Restarts the interval of the held lock. */
    public synchronized void refreshLock() {
        if (holder != null) {
            lockedAt = System.currentTimeMillis();
        }
    }

    public synchronized void updateLockingInterval(long lockingIntervalMs) {
        this.lockingIntervalMs = lockingIntervalMs;
    }

    @Override
    public synchronized String toString() {
        return "TimedLock[name=" + name + ", holder=" + (holder == null ? "none" : holder.getName())
                + ", lockingIntervalMs=" + lockingIntervalMs + "]";
    }

    public static class WrongThreadTryingToReleaseException extends Exception {
        public WrongThreadTryingToReleaseException(String message) {
            super(message);
        }
    }
}
