/*
 * Measures elapsed wall-clock time and writes it to the debug log, either between paired tick and
 * tock calls or around a single Runnable.
 */
package com.britevio.f2fpoker.core;

import android.util.Log;

import java.util.Stack;

public class PerformanceHelper {

    private static Stack<Long> startTimes = new Stack<Long>();

    public static void tick(String message) {

        // Start times are kept on a stack, so nested tick/tock pairs match innermost first. A tock
        // without a tick throws EmptyStackException.
        startTimes.push(System.currentTimeMillis());

        Log.d("OneCLickPoker", message);
    }

    public static void tock(String message) {

        long currentTime = System.currentTimeMillis();
        Log.d("OneCLickPoker", currentTime - startTimes.pop() + "ms: "+ message);
    }

    public static void measure(String actionName, Runnable runnable) {

        long startTime = System.currentTimeMillis();

        runnable.run();

        long currentTime = System.currentTimeMillis();

        Log.d("OneClickPoker","Duration of "+actionName+": "+(currentTime - startTime) +"mS");
    }
}
