/*
 * Drives the start screen through Robolectric for three jobs: continuing an unfinished game, the
 * About dialog with its error report, and leaving by Back. The continue tests play into a game,
 * end it without End game, then call restartApp, which drops the singletons and runs
 * PokerApplication's private setupApplication again, so a new StartActivity must work from what
 * was saved. OtherDevice objects play the other phones, and each one made after a restart
 * registers with the message manager that the new setup built. The remaining tests check the
 * continue button against the GameRunning preference, and what About and Back leave behind.
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britevio.f2fpoker.communication.DeviceInfo;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.PokerApplication;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker2.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.Table;
import org.ozsoft.texasholdem.TableType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start screen's other jobs: continuing an unfinished game, About, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends AppTest {

    /**
     * Builds the generated StartActivity_ through its full setup with no name typed in, so the
     * screen shows only what the app restored.
     */
    private static StartActivity startScreen() {
        return Robolectric.buildActivity(StartActivity_.class).setup().get();
    }

    /** The app's process ends without End game and starts again: its files and preferences stay. */
    private void restartApp() throws Exception {
        dropSingletons();
        // setupApplication is private, so it is reached by reflection; without setAccessible(true)
        // the invoke would throw IllegalAccessException.
        Method setup = PokerApplication.class.getDeclaredMethod("setupApplication");
        setup.setAccessible(true);
        setup.invoke(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the player list, the fourth element, from the latest GAME_JOINED_TABLE the device got;
     * last returns null when none came, so callers wait for that message first.
     */
    @SuppressWarnings("unchecked")
    private static List<Player> seated(OtherDevice device) {
        return ((Tuples.Tuple4<?, ?, ?, List<Player>>) device.last(MessageType.GAME_JOINED_TABLE).getContent()).getT4();
    }

    /**
     * Preferences give each player 1000 and a big blind of 10. After the restart the seats must
     * show one hand's result, 990 and 1010, which is 10 moved from one stack to the other, and the
     * next big blind must be the 30 set on the table, not the 10 in preferences.
     */
    @Test
    public void continueOnTheHostSeatsThePlayersWithWhatTheTableSaved() throws Exception {
        // a hand is played and the host changes the big blind; then the app is gone
        prefs().edit().putInt("StartMoney", 1000).putInt("BigBlind", 10).commit();
        StartActivity start = startScreen("Host");
        start.btn_createTable.performClick();
        waitFor("listening", StartScreenTest::listening);
        OtherDevice bob = new OtherDevice("Bob");
        // Bob answers every GAME_ACT by himself with a check or a call, so the hand reaches the
        // host's turn without the test acting for him.
        bob.autoAct = true;
        bob.send(MessageType.CONNECTION_REQUEST, new DeviceInfo(null, "Bob", "127.0.0.1", null));
        waitFor("Bob connected", () -> deviceManager().getConnectedDeviceNames().contains("Bob"));
        CreateActivity lobby = Robolectric.buildActivity(CreateActivity_.class).setup().get();
        waitFor("Bob listed", () -> lobby.clientListView.getAdapter().getCount() == 1);
        lobby.findViewById(R.id.start_game_button).performClick();
        GameActivity game = openNext(lobby, GameActivity_.class);
        waitFor("host's turn", () -> game.foldButton.isShown());
        // Changed on the running table just before the fold, so only the table's saved state holds
        // 30.
        Table.runningInstance.setBigBlind(30);
        game.foldButton.performClick();
        waitFor("hand saved", () -> game.startNextHandButton.isShown());
        // Stops the table's thread, as the end of the process would, once the hand has been saved.
        Table.runningInstance.interrupt();
        restartApp();

        StartActivity again = startScreen();
        assertEquals(View.VISIBLE, again.btn_continue.getVisibility());
        // Made after the restart so that its constructor registers it with the new message
        // manager; the first Bob was registered with the manager from before.
        OtherDevice bobAgain = new OtherDevice("Bob");
        bobAgain.autoAct = true;
        again.btn_continue.performClick();
        // The click restores the device name and the client list at once, before the listener is
        // up.
        assertEquals("Host", deviceManager().getCurrentDeviceName());
        assertEquals("Bob", deviceManager().getConnectedDeviceNames().get(0));
        waitFor("listening", StartScreenTest::listening);
        // peek leaves the intent queued, so it is still there for openNext below.
        Intent intent = shadowOf(again).peekNextStartedActivity();
        assertEquals("Bob", intent.getStringArrayExtra("Clients")[0]);
        openNext(again, GameActivity_.class);

        waitFor("Bob seated again", () -> bobAgain.count(MessageType.GAME_JOINED_TABLE) == 1);
        assertEquals(990, seated(bobAgain).get(0).getCash());
        assertEquals(1010, seated(bobAgain).get(1).getCash());
        waitFor("next hand", () -> bobAgain.count(MessageType.GAME_HAND_STARTED) == 1);
        DeviceMessage started = bobAgain.last(MessageType.GAME_HAND_STARTED);
        assertEquals("Bob", ((Player) started.getContent()).getName());
        waitFor("big blind", () -> bobAgain.count(MessageType.GAME_PLAYER_ACTED) >= 2);
        // The second GAME_PLAYER_ACTED of the new hand is the big blind's post.
        Player bigBlind = (Player) bobAgain.received.stream()
                .filter(m -> m.getType() == MessageType.GAME_PLAYER_ACTED).skip(1).findFirst().get().getContent();
        assertEquals(30, bigBlind.getBet());
    }

    /**
     * The app joins as Guest, and an OtherDevice named Host sends START_GAME to move it from the
     * waiting screen to the game. After the restart, continue must restore the server name, start
     * the game without the Clients extra that the host's continue passes, and send the host one
     * RECONNECTED.
     */
    @Test
    public void continueOnAClientAsksTheHostForTheTable() throws Exception {
        joinWifi("Table");
        StartActivity start = startScreen("Guest");
        scan(start, "Table", 1);
        waitFor("waiting screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        WaitingActivity waiting = openNext(start, WaitingActivity_.class);
        new OtherDevice("Host").send(MessageType.START_GAME, null);
        waitFor("game screen", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        openNext(waiting, GameActivity_.class);
        restartApp();

        StartActivity again = startScreen();
        // Registered before the click so that the RECONNECTED sent from the game screen reaches
        // it.
        OtherDevice host = new OtherDevice("Host");
        again.btn_continue.performClick();
        assertEquals("Host", deviceManager().getServername());
        Intent game = shadowOf(again).peekNextStartedActivity();
        assertNull(game.getStringArrayExtra("Clients"));
        openNext(again, GameActivity_.class);
        waitFor("RECONNECTED", () -> host.count(MessageType.RECONNECTED) == 1);
    }

    /**
     * With GameRunning set the button shows; creating a table must clear the flag, and the pause
     * and resume make the screen check it again, after which the button is gone.
     */
    @Test
    public void continueShowsOnlyWhileAGameRuns() throws Exception {
        prefs().edit().putBoolean("GameRunning", true).commit();
        ActivityController<StartActivity_> controller = Robolectric.buildActivity(StartActivity_.class).setup();
        StartActivity start = controller.get();
        assertEquals(View.VISIBLE, start.btn_continue.getVisibility());
        start.deviceNameEt.setText("Host");
        start.btn_createTable.performClick();
        controller.pause().resume();
        assertEquals(View.GONE, start.btn_continue.getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndReportsAnError() throws Exception {
        StartActivity start = startScreen();
        // the error met first: a code from another version of the app
        scan(start, "Table", MetaHelper.getVersionCode(start) + 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        start.findViewById(R.id.btn_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionTV)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.websiteTV)).getText().toString().startsWith("https://"));

        File log = new File(start.getExternalCacheDir(), Constants.LOGFILE_NAME);
        // The log may be written after a delay, so the wait lasts until both the setup line and
        // the mismatch line are in the file.
        waitFor("the app's lines in the log file", () -> log.exists()
                && Files.readString(log.toPath()).contains("Done Setting up Application")
                && Files.readString(log.toPath()).contains("Version mismatch"));
        about.findViewById(R.id.reportErrorButton).performClick();
        assertFalse(about.isShowing());
        // getNextStartedActivity takes the intent off the queue, unlike peek.
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(text(R.string.errorReportSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text(R.string.errorReportMessage), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(log).getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /**
     * While the host is listening, with a saved device list and table, Back asks first: No leaves
     * the screen open, while Yes finishes it, writes GameRunning false, removes both persisted
     * keys and stops the listener.
     */
    @Test
    public void backAsksAndYesCleansUpAndCloses() throws Exception {
        StartActivity start = startScreen("Host");
        start.btn_createTable.performClick();
        waitFor("listening", StartScreenTest::listening);
        prefs().edit().putBoolean("GameRunning", true).commit();
        assertTrue(deviceManager().save());
        assertTrue(new Table(TableType.NO_LIMIT, 20).save());

        start.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the dialog's button posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(start.isFinishing());

        start.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        // The default of true means that a false here was written, not merely missing.
        assertFalse(prefs().getBoolean("GameRunning", true));
        IPersistenceManager persistence = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        assertNull(persistence.get(Constants.KEY_PERSISTENCE_ACTIONS));
        assertNull(persistence.get(Constants.KEY_PERSISTENCE_CLIENTS));
        assertNotNull(ask);
        waitFor("not listening", () -> !listening());
    }
}
