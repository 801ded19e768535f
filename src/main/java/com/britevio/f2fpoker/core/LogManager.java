/*
 * Sends each message to Android's logcat at once and also appends it, timestamped and tagged with
 * its priority, to a file in the external cache directory. Messages go into a blocking queue that
 * a background writer thread drains. The writingToFile flag, checked and set under the object's
 * lock, keeps a second writer from starting while one runs.
 */
package com.britevio.f2fpoker.core;

import android.content.Context;
import android.util.Log;

import com.britevio.f2fpoker.core.interfaces.ILogManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

public class LogManager implements ILogManager {

    private enum LogPriority {

        INFO, WARNING, ERROR
    }

    private String logfilePath;
    private boolean writingToFile = false;
    private Context context;

    private LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<String>();

    public LogManager(String logFilePath, Context context) {

        this.logfilePath = logFilePath;
        this.context = context;
    }

    @Override
    public void info(String message) {

        Log.i("Logger", message);
        addToQueue(LogPriority.INFO, message);
    }

    @Override
    public void warning(String message) {

        Log.w("Logger", message);
        addToQueue(LogPriority.WARNING, message);
    }

    @Override
    public void error(String message) {

        Log.e("Logger", message);
        addToQueue(LogPriority.ERROR, message);
    }

    private synchronized void addToQueue(LogPriority prio, String str) {

        // Each line is a millisecond timestamp, the priority and the message, separated by "; ".
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());

        messageQueue.add(date + "; " + prio.toString() + "; " + str);

        // addToQueue and writeToFile are synchronized on this object, so the flag check and thread
        // start cannot interleave with the writer's end-of-run check.
        if (!writingToFile)
            writeToFile();
    }

    private synchronized void writeToFile() {

        writingToFile = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The file is opened in append mode, so lines accumulate across writer threads
                    // and across runs.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(context.getExternalCacheDir() + "/" + logfilePath, true));


                    while (messageQueue.size() > 0) {
                        String str = messageQueue.peek();

                        writer.append(str);
                        writer.newLine();
                        messageQueue.remove();

                        // The 30 ms pause when the queue empties lets lines logged in quick
                        // succession join this writer, since addToQueue starts no new thread while
                        // writingToFile is true.
                        if (messageQueue.size() == 0)
                            Thread.sleep(30);
                    }

                    // Buffered lines are only sure to be in the file after this flush, once the
                    // queue has drained.
                    writer.flush();
                    writer.close();

                    // A line queued after the loop's last look gets a writer of its own.
                    synchronized (LogManager.this) {
                        writingToFile = false;
                        if (messageQueue.size() > 0)
                            writeToFile();
                    }
                } catch (Exception e) {

                    // A writer that fails, for instance before the application has its context,
                    // leaves the lines it could not write queued for the next logged line's writer.
                    writingToFile = false;
                }
            }
        }).start();
    }
}
