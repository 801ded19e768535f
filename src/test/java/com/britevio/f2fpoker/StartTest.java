/*
 * Starts the app the way the launcher does and checks the saved nickname and the continue button
 * on the first screen. Then checks that the uncaught-exception handler which setupApplication
 * installs passes a crash on to the handler that was in place before it.
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.britevio.f2fpoker.core.PokerApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * Takes the launch intent from the package manager, so the manifest's launcher entry must name
     * StartActivity_, and builds the screen with that intent.
     */
    private StartActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity_.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity_.class, intent).setup().get();
    }

    @Test
    public void launcherShowsSavedNicknameAndContinueOnlyForUnfinishedGame() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PokerApplication);
        prefs().edit().putString("NickName", "Ann").commit();

        StartActivity start = launch();
        assertEquals("Ann", start.deviceNameEt.getText().toString());
        assertEquals(View.GONE, start.btn_continue.getVisibility());

        prefs().edit().putBoolean("GameRunning", true).commit();
        assertEquals(View.VISIBLE, launch().btn_continue.getVisibility());
    }

    @Test
    public void anUncaughtExceptionIsHandedOnToThePlatformsHandler() throws Exception {
        // The handler found before the test is put back in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before setup runs, so this recorder is the handler the app finds, and it must
        // get the crash exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // the app sets up as it does when it starts
            Method setup = PokerApplication.class.getDeclaredMethod("setupApplication");
            setup.setAccessible(true);
            setup.invoke(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }
}
