package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.britevio.f2fpoker.communication.DeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.EventManager;
import com.britevio.f2fpoker.core.PokerGameManager;
import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.ozsoft.texasholdem.Table;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Each test starts with the app as Android starts it; the app's singletons are dropped after each
 * test, so the next test's application registers its own.
 */
public abstract class AppTest {

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_FILE, 0);
    }

    protected static IDeviceManager deviceManager() {
        return DependencyContainer.getInstance().resolve(IDeviceManager.class);
    }

    protected static IMessageManager messageManager() {
        return DependencyContainer.getInstance().resolve(IMessageManager.class);
    }

    /** The start screen as the app opens it, with a nickname typed in. */
    protected static StartActivity startScreen(String nickname) {
        StartActivity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        start.deviceNameEt.setText(nickname);
        return start;
    }

    /** Wi-Fi on and joined to the named network. */
    protected static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Opens the activity that from started last, which must be of the given class. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** What the scanner hands back for the host's code; the host listens on this machine. */
    protected static void scan(StartActivity start, String ssid, int version) {
        scan(start, "market://details?id=com.britevio.f2fpoker&version=" + version
                + "&deviceName=Host&ip=127.0.0.1&ssid=" + ssid);
    }

    protected static void scan(StartActivity start, String code) {
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        start.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, result);
    }

    /** Whether the app's listener takes connections, as the other phones need before they send. */
    protected static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 49153)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Calls what and gives the status with which it called System.exit, or null if it did not. */
    protected static Integer exitStatus(Callable<?> what) throws Exception {
        SecurityManager before = System.getSecurityManager();
        final Integer[] status = new Integer[1];
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            what.call();
        } catch (SecurityException e) {
            // the app asked to end
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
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
