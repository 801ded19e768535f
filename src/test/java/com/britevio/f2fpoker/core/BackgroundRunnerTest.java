/*
 * Starts a BackgroundRunner with a task and a finish handler that each record what they saw, then
 * checks that the handler ran after the task and on the main looper's thread.
 */
package com.britevio.f2fpoker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.britevio.f2fpoker.AppTest;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunnerTest extends AppTest {

    @Test
    public void theFinishHandlerRunsOnTheUiThreadOnceTheTaskIsDone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean taskDone = new AtomicBoolean();
        AtomicReference<Thread> finishedOn = new AtomicReference<>();
        new BackgroundRunner(activity, () -> taskDone.set(true), () -> finishedOn.set(Thread.currentThread())).start();
        waitFor("finish handler", () -> finishedOn.get() != null);
        // Checked once the handler has run, so the task must have finished before it.
        assertTrue(taskDone.get());
        // The main looper's thread is the UI thread, so the handler was run there rather than on
        // the worker.
        assertEquals(Looper.getMainLooper().getThread(), finishedOn.get());
    }
}
