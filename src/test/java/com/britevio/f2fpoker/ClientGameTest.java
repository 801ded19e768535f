/*
 * Drives the game screen of a player who joined a host, under Robolectric, while an OtherDevice
 * named Host sends what a host's table sends. clientGame joins the Wi-Fi network, scans the host's
 * code with the app's own version code, follows the start and waiting screens, then sends
 * START_GAME and a two-player table; every test starts from that. askToAct sends a GAME_ACT
 * request and keeps it, so a test can match the id of the answer against it. Messages arrive on
 * other threads, so each check polls the main looper through waitFor.
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.WifiDevice;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker.core.MetaHelper;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.TableType;
import org.ozsoft.texasholdem.actions.Action;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The game screen of a player who joined a host; the test stands for the host's phone and sends
 * what the host's table sends a remote player.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientGameTest extends AppTest {

    private OtherDevice host;
    /**
     * Kept so pauseAndResumeTellTheHost can pause and resume the same activity.
     */
    private ActivityController<GameActivity_> controller;

    private GameActivity clientGame() throws Exception {
        // The network name Table matches the ssid inside the scanned code, and the code carries
        // the version the app itself reports.
        joinWifi("Table");
        StartActivity start = startScreen("Guest");
        scan(start, "Table", MetaHelper.getVersionCode(start));
        // The start screen connects and only then queues the waiting screen, so the test polls
        // until an activity start is pending.
        waitFor("waiting screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        WaitingActivity waiting = openNext(start, WaitingActivity_.class);

        // Host is created once the guest waits; its START_GAME is what moves the waiting screen on
        // to the game screen.
        host = new OtherDevice("Host");
        host.send(MessageType.START_GAME, null);
        waitFor("game screen", () -> shadowOf(waiting).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(GameActivity_.class, shadowOf(waiting).getNextStartedActivity()).setup();
        GameActivity game = controller.get();

        // Rows follow this list order, so row 1 shows Guest with 980, as the first test checks.
        ArrayList<Player> players = new ArrayList<Player>(Arrays.asList(new Player("Host", 1000, null), new Player("Guest", 980, null)));
        // Two rows in the list prove the GAME_JOINED_TABLE content reached the screen.
        host.send(MessageType.GAME_JOINED_TABLE, Tuples.tuple4(TableType.NO_LIMIT, 20, 1000, players));
        waitFor("players listed", () -> game.playerListView.getChildCount() == 2);
        return game;
    }

    private DeviceMessage askToAct(GameActivity game) throws Exception {
        // The allowed set of CHECK and BET decides which buttons show; the first test expects the
        // slider minimum to be 20 from this request.
        host.send(MessageType.GAME_ACT, Tuples.tuple5(20, 20, 0, 980,
                new HashSet<Action>(Arrays.asList(Action.CHECK, Action.BET))));
        // The check button showing marks that the request reached the screen and the guest may
        // answer.
        waitFor("the guest's turn", () -> game.checkButton.isShown());
        // The request is kept so its id can be compared with the confirmation that answers it.
        return host.last(MessageType.GAME_ACT);
    }

    @Test
    public void theHostsMessagesReachTheScreenAndTheAnswerGoesBack() throws Exception {
        GameActivity game = clientGame();
        // Row 1 comes from the second player in the joined table.
        assertEquals("Guest", ((TextView) game.playerListView.getChildAt(1).findViewById(R.id.playerNameView)).getText().toString());
        assertEquals(JetonValueHelper.provideValueText(980),
                ((TextView) game.playerListView.getChildAt(1).findViewById(R.id.playerCashView)).getText().toString());

        // Three board cards and a pot of 40; the pot view must then read 40 in the app's chip
        // text.
        host.send(MessageType.GAME_BOARD_UPDATED, Tuples.tuple3(new ArrayList<Card>(Arrays.asList(
                new Card(12, 3), new Card(0, 0), new Card(5, 1))), 0, 40));
        waitFor("flop", () -> game.cardListView.getChildCount() == 3);
        assertEquals(JetonValueHelper.provideValueText(40), game.potTextView.getText().toString());

        DeviceMessage request = askToAct(game);
        // With only CHECK and BET allowed, bet and check show while call and fold stay hidden.
        assertEquals(View.VISIBLE, game.betButton.getVisibility());
        assertEquals(View.GONE, game.callButton.getVisibility());
        assertEquals(View.GONE, game.foldButton.getVisibility());
        assertEquals(20, game.moneySlider.getMin());
        game.checkButton.performClick();
        waitFor("the answer", () -> host.count(MessageType.CONFIRMATION) == 1);
        DeviceMessage answer = host.last(MessageType.CONFIRMATION);
        // The confirmation carries the request's id, which lets the host pair the answer with its
        // question.
        assertEquals(request.getId(), answer.getId());
        assertEquals(Action.CHECK, answer.getContent());
        // Once answered, the action buttons hide again.
        waitFor("buttons hidden", () -> !game.checkButton.isShown());
    }

    @Test
    public void refreshAsksTheHostForTheTable() throws Exception {
        GameActivity game = clientGame();
        game.findViewById(R.id.optionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // A guest's menu hides the host-only take-over and big-blind items.
        assertFalse(menu.getMenu().findItem(R.id.takeOverItem).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.changeBigBlindItem).isVisible());
        // Refresh asks the host for the table by sending exactly one RECONNECTED.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.refreshItem));
        waitFor("RECONNECTED", () -> host.count(MessageType.RECONNECTED) == 1);
    }

    @Test
    public void aLostAnswerCanBeSentAgain() throws Exception {
        GameActivity game = clientGame();
        DeviceMessage request = askToAct(game);

        // the host can't be reached while the answer goes out
        messageManager().stopListening();
        // The check goes out while listening is stopped, and the app answers the failed send with
        // the lost-message dialog naming Host.
        game.checkButton.performClick();
        waitFor("lost message dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(text(R.string.dlg_lostmsg_content), "Host"), shadowOf(lost).getMessage().toString());
        assertEquals(text(R.string.ok), lost.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The retry waits until the listener accepts connections again on port 49153, else the
        // resend would fail the same way.
        messageManager().startListening();
        waitFor("listening", ClientGameTest::listening);
        // The negative button resends; the confirmation that arrives keeps the original request's
        // id.
        lost.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the answer", () -> host.count(MessageType.CONFIRMATION) == 1);
        assertEquals(request.getId(), host.last(MessageType.CONFIRMATION).getId());
    }

    @Test
    public void pauseAndResumeTellTheHost() throws Exception {
        clientGame();
        // Pausing marks the connection to the host as disconnected; after resume the host has
        // received one DISCONNECTED and one RECONNECTED.
        controller.pause();
        waitFor("connection to the host stopped", () -> ((WifiDevice) deviceManager().getConnectedDevices().get(0)).isDisconnected());
        controller.resume();
        waitFor("DISCONNECTED", () -> host.count(MessageType.DISCONNECTED) == 1);
        waitFor("RECONNECTED", () -> host.count(MessageType.RECONNECTED) == 1);
    }

    @Test
    public void endGameFromTheHostEndsTheApp() throws Exception {
        GameActivity game = clientGame();
        host.send(MessageType.END_GAME, null);
        // The condition is never true, so only the System.exit that END_GAME leads to ends the
        // wait; without it waitFor fails after 30 seconds.
        Integer status = exitStatus(() -> {
            waitFor("the end", () -> false);
            return null;
        });
        assertEquals(Integer.valueOf(0), status);
        assertTrue(game.isFinishing());
        // The default is true, so only a stored false passes.
        assertFalse(prefs().getBoolean("GameRunning", true));
    }
}
