/*
 * Drives the joining side of the app under Robolectric, from entering a nickname and scanning a
 * host's code to waiting for and entering a game. scan feeds the start screen a code carrying a
 * network name and version; the app compares both against the current Wi-Fi and its own version
 * code before it connects. Tests that need a connected client go through joined(), then play the
 * host with an OtherDevice sending START_GAME or KICKED. Network steps are asynchronous, so
 * outcomes are awaited before they are asserted.
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker2.R;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinTest extends AppTest {

    /**
     * Joins Wi-Fi "Table" and scans a code for that network with the app's own version, so both
     * checks pass, then waits for the waiting screen to start.
     */
    private WaitingActivity joined() throws Exception {
        joinWifi("Table");
        StartActivity start = startScreen("Guest");
        scan(start, "Table", MetaHelper.getVersionCode(start));
        waitFor("waiting screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        return openNext(start, WaitingActivity_.class);
    }

    @Test
    public void joinWithANicknameSavesItAndStartsTheScanner() throws Exception {
        StartActivity start = startScreen("Guest");
        start.btn_joinTable.performClick();
        // The nickname is saved on the click, before the scanner even starts.
        assertEquals("Guest", prefs().getString("NickName", null));

        // The scanner starts for a result in QR mode with ZXing's request code, so its answer
        // comes back to the start screen.
        waitFor("scanner", () -> shadowOf(start).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scanner = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", scanner.intent.getStringExtra("SCAN_MODE"));
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
    }

    @Test
    public void joinWithoutANicknameShowsTheError() throws Exception {
        StartActivity start = startScreen("");
        start.btn_joinTable.performClick();
        assertEquals(text(R.string.msg_no_nickname), latestDialogMessage());
        // The sleep and idle let any delayed work on the main thread run, so a missing scanner
        // start is not only a matter of timing.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedActivityForResult());
    }

    @Test
    public void aCodeOnTheSameNetworkConnectsToTheHostAndOpensTheWaitingScreen() throws Exception {
        joinWifi("Table");
        StartActivity start = startScreen("Guest");
        scan(start, "Table", MetaHelper.getVersionCode(start));
        // A progress dialog is shown while the connection is made, and it is closed once the
        // waiting screen opens.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        waitFor("waiting screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(WaitingActivity_.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After connecting, the device manager knows the host's name and keeps the guest's own
        // nickname.
        assertEquals("Host", deviceManager().getServername());
        assertEquals("Guest", deviceManager().getCurrentDeviceName());
    }

    @Test
    public void withoutTheHostsAnswerTheConnectionFails() throws Exception {
        // a host that takes the request and never answers
        try (ServerSocket silentHost = new ServerSocket(49153)) {
            // The request reaches a socket that accepts but never replies, so the join must end in
            // the failure dialog with no server name set.
            joinWifi("Table");
            StartActivity start = startScreen("Guest");
            scan(start, "Table", MetaHelper.getVersionCode(start));
            waitFor("failure", () -> text(R.string.msg_connection_failed).equals(latestDialogMessage()));
            assertNull(shadowOf(start).getNextStartedActivity());
            assertNull(deviceManager().getServername());
        }
    }

    @Test
    public void onAnotherNetworkTheVersionOrTheNetworkDialogShows() {
        joinWifi("Home");
        StartActivity start = startScreen("Guest");
        // On the wrong network with the wrong version, the version dialog shows, so the version is
        // checked before the network.
        scan(start, "Table", MetaHelper.getVersionCode(start) + 1);
        assertEquals(text(R.string.msg_not_same_version), latestDialogMessage());

        // With the right version on the wrong network, the dialog names the code's network, and
        // its positive button opens Wi-Fi settings once the main looper has run.
        scan(start, "Table", MetaHelper.getVersionCode(start));
        assertEquals(String.format(text(R.string.msg_not_same_network), "Table"), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
        assertNull(deviceManager().getServername());
    }

    @Test
    public void onTheSameNetworkACodeOfAnotherOrNoVersionShowsTheVersionDialog() {
        joinWifi("Table");
        StartActivity start = startScreen("Guest");
        scan(start, "Table", MetaHelper.getVersionCode(start) + 1);
        assertEquals(text(R.string.msg_not_same_version), latestDialogMessage());
        // A code with no version value is refused with the same version dialog, even on the right
        // network.
        scan(start, "market://details?id=com.britevio.f2fpoker&deviceName=Host&ip=127.0.0.1&ssid=Table");
        assertEquals(text(R.string.msg_not_same_version), latestDialogMessage());
        assertNull(deviceManager().getServername());
    }

    @Test
    public void startGameOpensTheGameAsAClient() throws Exception {
        WaitingActivity waiting = joined();
        OtherDevice host = new OtherDevice("Host");
        // START_GAME from the host opens the game as a client, with IsServer false, finishes the
        // waiting screen and leaves the connection restorable.
        host.send(MessageType.START_GAME, null);

        waitFor("game", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        Intent game = shadowOf(waiting).getNextStartedActivity();
        assertEquals(GameActivity_.class.getName(), game.getComponent().getClassName());
        assertFalse(game.getBooleanExtra("IsServer", true));
        assertTrue(waiting.isFinishing());
        assertTrue(deviceManager().restore());
        assertEquals("Host", deviceManager().getServername());

        // the waiting screen pauses as the game opens: the player stays in the game
        waiting.onPause();
        // After the waiting screen pauses, messages still reach the host, and after a 200 ms wait
        // no LEFT_GAME has been sent.
        deviceManager().sendMessage("Host", new DeviceMessage(MessageType.TEXT, null, "still here"));
        waitFor("text", () -> host.count(MessageType.TEXT) == 1);
        Thread.sleep(200);
        assertEquals(0, host.count(MessageType.LEFT_GAME));
    }

    @Test
    public void kickedShowsTheToastAndLeavingTellsTheHost() throws Exception {
        WaitingActivity waiting = joined();
        OtherDevice host = new OtherDevice("Host");
        // A kick shows the kicked toast and closes the waiting screen.
        host.send(MessageType.KICKED, null);
        waitFor("toast", () -> text(R.string.msg_kicked).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(waiting.isFinishing());

        // A fresh join after the kick must work; pressing back then tells the host with exactly
        // one LEFT_GAME.
        WaitingActivity again = joined();
        again.onBackPressed();
        waitFor("left game", () -> host.count(MessageType.LEFT_GAME) == 1);
        assertTrue(again.isFinishing());
    }
}
