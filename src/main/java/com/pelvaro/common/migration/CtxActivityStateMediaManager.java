/*
 * Keeps one process-wide integer counter behind a lazily created single instance; callers raise
 * and lower it, and getCounter reports the net count, which decrement lets go below zero.
 */
package com.pelvaro.common.migration;

public class CtxActivityStateMediaManager {

    private int mCounter = 0;

    private static CtxActivityStateMediaManager sInstance;

    private CtxActivityStateMediaManager() {
    }

    public static CtxActivityStateMediaManager getInstance() {
        // The first null check skips locking once the instance exists; the second, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (CtxActivityStateMediaManager.class) {
                if (sInstance == null) {
                    sInstance = new CtxActivityStateMediaManager();
                }
            }
        }
        return sInstance;
    }

    public void decrement() {
        this.mCounter--;
    }

    public void increment() {
        this.mCounter++;
    }

    public int getCounter() {
        return this.mCounter;
    }
}
