package com.britevio.f2fpoker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.britevio.f2fpoker.communication.DeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.EventManager;
import com.britevio.f2fpoker.core.PokerGameManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.ozsoft.texasholdem.Table;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts with the app as Android starts it; the app's singletons are dropped after each
 * test, so the next test's application registers its own.
 */
public abstract class AppTest {

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_FILE, 0);
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    @After
    public void dropSingletons() throws Exception {
        IMessageManager messageManager = DependencyContainer.getInstance().resolve(IMessageManager.class);
        if (messageManager != null)
            messageManager.stopListening();
        if (Table.runningInstance != null)
            Table.runningInstance.interrupt();
        Table.runningInstance = null;
        clear(DependencyContainer.class, "_instance");
        clear(DeviceManager.class, "instance");
        clear(EventManager.class, "instance");
        clear(PokerGameManager.class, "_instance");
    }

    private static void clear(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
