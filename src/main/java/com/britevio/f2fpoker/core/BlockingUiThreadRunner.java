/*
 * Runs a Runnable on an activity's UI thread and blocks the calling thread until it finishes,
 * using a done flag that is set and waited on under one monitor.
 */
package com.britevio.f2fpoker.core;

import android.app.Activity;

public class BlockingUiThreadRunner {

    private Activity activity;
    private Runnable runnable;
    private Object monitor = new Object();
    private boolean done = false;

    public BlockingUiThreadRunner(Activity activity, Runnable runnable) {

        this.activity = activity;
        this.runnable = runnable;
    }

    public void start() {


        done = false;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                runnable.run();
                synchronized (monitor) {
                    done = true;
                    monitor.notifyAll();
                }
            }
        });

        synchronized (monitor) {
            // If the runnable finished before this block is entered, done is already true and no
            // wait happens. The loop resumes waiting after spurious wakeups or interrupts.
            while (!done) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
