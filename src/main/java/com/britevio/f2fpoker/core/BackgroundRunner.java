package com.britevio.f2fpoker.core;

import android.app.Activity;

public class BackgroundRunner {

    private Runnable task;
    private Runnable finishHandler;
    private Activity activity;
    private Object processMonitor = new Object();
    private boolean taskDone = false;

    public BackgroundRunner(Activity activity, Runnable task, Runnable finishHandler) {

        this.activity = activity;
        this.task = task;
        this.finishHandler = finishHandler;
    }

    /**
     * Runs the task once on a new thread, then sets taskDone, wakes any thread waiting on
     * processMonitor and runs the finish handler on the activity's UI thread.
     */
    public void start() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                task.run();
                taskDone = true;

                synchronized (processMonitor) {
                    processMonitor.notifyAll();
                }

                activity.runOnUiThread(finishHandler);

            }
        }).start();
    }
}
