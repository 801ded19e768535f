/*
 * Checks that LogManager keeps a line it could not write because its context had no base yet, and
 * writes that line out with the next one once the base context is attached.
 */
package com.britevio.f2fpoker.core;

import android.content.ContextWrapper;

import com.britevio.f2fpoker.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest extends AppTest {

    /** The application as its constructor sees it: its base context comes later. */
    private static class LateContext extends ContextWrapper {

        LateContext() {
            // With a null base, calls such as getExternalCacheDir fail until attach runs.
            super(null);
        }

        void attach() {
            attachBaseContext(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void aLineTheWriterCouldNotWriteIsWrittenWithTheNextLine() throws Exception {
        LateContext context = new LateContext();
        LogManager logger = new LogManager("test.txt", context);
        logger.info("before the context");
        // Gives the writer time to try the first line while the base is still missing.
        Thread.sleep(300);
        context.attach();
        logger.info("after the context");

        File log = new File(context.getExternalCacheDir(), "test.txt");
        waitFor("both lines", () -> log.exists() && Files.readString(log.toPath()).contains("before the context")
                && Files.readString(log.toPath()).contains("after the context"));
    }
}
