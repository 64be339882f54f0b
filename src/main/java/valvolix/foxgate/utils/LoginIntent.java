package valvolix.foxgate.utils;

import java.util.concurrent.locks.LockSupport;

public class LoginIntent {
    private final Thread thread;

    public LoginIntent(Thread thread) {
        this.thread = thread;
    }

    public void completeIntent() {
        LockSupport.unpark(thread);
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Parks the calling thread (with the stored thread as blocker) until completeIntent is called.
     */
    public void register() {
        LockSupport.park(thread);
    }
}
