package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.britevio.f2fpoker.core.PokerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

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
}
