/*
 * Blocks a thread in register until another thread calls completeIntent, which sets a volatile
 * flag and unparks the stored thread, so register must run on that stored thread.
 */
package valvolix.foxgate.utils;

import java.util.concurrent.locks.LockSupport;

public class LoginIntent {
    private final Thread thread;
    private volatile boolean completed;

    public LoginIntent(Thread thread) {
        this.thread = thread;
    }

    public void completeIntent() {
        completed = true;
        LockSupport.unpark(thread);
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Parks the calling thread (with the stored thread as blocker) until completeIntent is called.
     */
    public void register() {
        boolean interrupted = false;
        while (!completed) {
            LockSupport.park(thread);
            // Clears the interrupt so waiting continues, and the interrupt status is restored once
            // the loop ends.
            interrupted |= Thread.interrupted();
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
