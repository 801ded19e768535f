/*
 * Plays the host's game screen heads-up against Bob, an OtherDevice that connects over real
 * sockets and answers his turns while autoAct is set. hostGame stores start money and blind,
 * creates the table, waits for the listener, connects Bob and opens the game screen with Bob as
 * the only client. Tests then compare what the host screen shows with what Bob received: lastActed
 * and acted read Bob's GAME_PLAYER_ACTED messages, finishHand clicks the host through a hand, and
 * chooseMenuItem drives the options popup. Game work happens on other threads, so every check
 * polls the main looper until a condition holds or time runs out.
 */
package com.britevio.f2fpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britevio.f2fpoker.communication.DeviceInfo;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.WifiDevice;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker2.R;

import com.britevio.f2fpoker.core.Tuples;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.Table;
import org.ozsoft.texasholdem.actions.Action;
import org.ozsoft.texasholdem.actions.BigBlindAction;
import org.ozsoft.texasholdem.actions.CallAction;
import org.ozsoft.texasholdem.actions.CheckAction;
import org.ozsoft.texasholdem.actions.RaiseAction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The host's game screen against one other phone, Bob, whose messages travel over real sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostGameTest extends AppTest {

    private OtherDevice bob;
    private ActivityController<GameActivity_> controller;

    private GameActivity hostGame() throws Exception {
        // With these values the host posts 10 of 1000 in the first hand, leaving 990, while Bob's
        // blind shows as 20, as the first test checks.
        prefs().edit().putInt("StartMoney", 1000).putInt("BigBlind", 10).commit();
        StartActivity start = startScreen("Host");
        start.btn_createTable.performClick();
        // Bob can connect only once the host's listener accepts connections.
        waitFor("listening", HostGameTest::listening);
        bob = new OtherDevice("Bob");
        bob.autoAct = true;
        // Bob introduces himself with a CONNECTION_REQUEST; the host's device manager then lists
        // him by name.
        bob.send(MessageType.CONNECTION_REQUEST, new DeviceInfo(null, "Bob", "127.0.0.1", null));
        waitFor("Bob connected", () -> deviceManager().getConnectedDeviceNames().contains("Bob"));

        // The Clients extra names the connected devices that take seats; the host is row 0 and Bob
        // row 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity_.class)
                .putExtra("Clients", new String[] {"Bob"});
        controller = Robolectric.buildActivity(GameActivity_.class, intent).setup();
        GameActivity game = controller.get();
        // Two rows show both seats have reached the list.
        waitFor("players listed", () -> game.playerListView.getChildCount() == 2);
        return game;
    }

    private static View row(GameActivity game, int index) {
        return game.playerListView.getChildAt(index);
    }

    private static String rowText(GameActivity game, int index, int view) {
        return ((TextView) row(game, index).findViewById(view)).getText().toString();
    }

    private static Callable<Boolean> shown(View view) {
        return () -> view.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the latest GAME_PLAYER_ACTED for the name, since each later match overwrites last;
     * null if Bob received none.
     */
    private static Player lastActed(OtherDevice device, String name) {
        Player last = null;
        synchronized (device) {
            for (DeviceMessage message : device.received)
                if (message.getType() == MessageType.GAME_PLAYER_ACTED && ((Player) message.getContent()).getName().equals(name))
                    last = (Player) message.getContent();
        }
        return last;
    }

    /**
     * Unlike lastActed, any matching message counts, not only the newest; isInstance lets one
     * class stand for the action at every amount.
     */
    private static boolean acted(OtherDevice device, String name, Class<?> action, int bet) {
        synchronized (device) {
            for (DeviceMessage message : device.received) {
                if (message.getType() != MessageType.GAME_PLAYER_ACTED)
                    continue;
                Player player = (Player) message.getContent();
                if (player.getName().equals(name) && action.isInstance(player.getAction()) && player.getBet() == bet)
                    return true;
            }
        }
        return false;
    }

    /**
     * Samples one pixel at (5, 5); comparing it with the colour of the card back tells a face-down
     * card from a face-up one.
     */
    private static int cardPixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
    }

    private static void chooseMenuItem(GameActivity game, int item) {
        // The latest popup is the one just opened; the item must be visible, so a hidden host item
        // fails the test here instead of being clicked.
        game.findViewById(R.id.optionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = menu.getMenu().findItem(item);
        assertTrue(menuItem.isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
    }

    /** Host folds, or checks and calls, until the hand is over and the next-hand button shows. */
    private static void finishHand(GameActivity game, boolean fold) throws Exception {
        // The loop also ends on restart-round, which shows instead of next-hand when a hand ends
        // the round.
        long end = System.currentTimeMillis() + 60000;
        while (game.startNextHandButton.getVisibility() != View.VISIBLE
                && game.restartRoundButton.getVisibility() != View.VISIBLE) {
            assertTrue("hand over in time", System.currentTimeMillis() < end);
            // Idling first lets visibility reflect messages that arrived since the last pass.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // With fold set the host folds at the first chance; otherwise check is preferred to
            // call, so the host never raises.
            if (game.foldButton.getVisibility() == View.VISIBLE && fold)
                game.foldButton.performClick();
            else if (game.checkButton.getVisibility() == View.VISIBLE)
                game.checkButton.performClick();
            else if (game.callButton.getVisibility() == View.VISIBLE)
                game.callButton.performClick();
            // The pause gives the other threads time to act before the next pass.
            Thread.sleep(20);
        }
    }

    @Test
    public void theGameStartsAndTheHostTakesATurn() throws Exception {
        GameActivity game = hostGame();
        assertEquals("Host", rowText(game, 0, R.id.playerNameView));
        assertEquals("Bob", rowText(game, 1, R.id.playerNameView));
        // Bob receives the table once when the game starts.
        waitFor("Bob's list", () -> bob.count(MessageType.GAME_JOINED_TABLE) == 1);

        // heads-up the host deals and posts the small blind, and acts first
        waitFor("host's turn", shown(game.callButton));
        // the slider at the call shows Call; Raise shows once it is above
        assertEquals(View.GONE, game.raiseButton.getVisibility());
        // Facing Bob's 20 with 10 in, the host may fold or call, but not check or bet.
        assertEquals(View.VISIBLE, game.foldButton.getVisibility());
        assertEquals(View.GONE, game.checkButton.getVisibility());
        assertEquals(View.GONE, game.betButton.getVisibility());
        // Only the row of the player to act gets a bitmap background.
        assertTrue(row(game, 0).getBackground() instanceof BitmapDrawable);
        assertFalse(row(game, 1).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, row(game, 0).findViewById(R.id.smallBlindImageView).getVisibility());
        assertEquals(View.VISIBLE, row(game, 1).findViewById(R.id.bigBlindImageView).getVisibility());
        assertEquals(JetonValueHelper.provideValueText(20), rowText(game, 1, R.id.playerActionView));
        assertEquals(JetonValueHelper.provideValueText(990), rowText(game, 0, R.id.playerCashView));

        // The minimum 10 is the call (20 − 10), the maximum 990 the host's cash, and chips move it
        // in steps of 10.
        assertEquals(10, game.moneySlider.getMin());
        assertEquals(990, game.moneySlider.getMax());
        assertEquals(10, game.moneySlider.getStepwidth());
        // The first chip adds 10, moving the slider from 10 to 20, above the call, so Raise
        // replaces Call; undo takes it back to 10 and Call returns.
        game.jetonControl.getChildAt(0).performClick();
        assertEquals(20, game.moneySlider.getValue());
        assertEquals(View.VISIBLE, game.raiseButton.getVisibility());
        game.undoButton.performClick();
        assertEquals(10, game.moneySlider.getValue());
        assertEquals(View.VISIBLE, game.callButton.getVisibility());

        // The chip's value sits in its tag and gives the expected bet below.
        int chip = (Integer) game.jetonControl.getChildAt(1).getTag();
        game.jetonControl.getChildAt(1).performClick();
        game.raiseButton.performClick();
        waitFor("raise on Bob's screen", () -> lastActed(bob, "Host") != null && lastActed(bob, "Host").getAction() instanceof RaiseAction);
        // the small blind, the call and the chip
        int bet = 10 + 10 + chip;
        assertEquals(bet, lastActed(bob, "Host").getBet());
        // Bob's call is matched at the same total, read from his received messages.
        waitFor("Bob's call", () -> acted(bob, "Bob", CallAction.class, bet));
    }

    @Test
    public void cardsBoardAndTheEndOfAHand() throws Exception {
        GameActivity game = hostGame();
        // The colour the card back shows at the sampled pixel.
        int back = 0xFF1F4E79;
        waitFor("cards", () -> game.ownCardView1.getDrawable() != null);
        assertEquals(back, cardPixel(game.ownCardView1));
        // Tapping card 2 turns both cards face up; tapping it again turns card 2 face down.
        game.ownCardView2.performClick();
        assertNotEquals(back, cardPixel(game.ownCardView1));
        assertNotEquals(back, cardPixel(game.ownCardView2));
        game.ownCardView2.performClick();
        assertEquals(back, cardPixel(game.ownCardView2));

        waitFor("host's turn", shown(game.callButton));
        // After the host's call both have 20 in, and the flop shows a pot of 40.
        game.callButton.performClick();
        waitFor("flop", () -> game.cardListView.getChildCount() == 3);
        assertEquals(JetonValueHelper.provideValueText(40), game.potTextView.getText().toString());

        // Checking and calling to the end deals all five board cards.
        finishHand(game, false);
        assertEquals(5, game.cardListView.getChildCount());
        assertEquals(View.VISIBLE, game.removePlayerButton.getVisibility());
        boolean someoneWon = false;
        for (int i = 0; i < 2; i++)
            someoneWon |= row(game, i).findViewById(R.id.starImageView).getVisibility() == View.VISIBLE;
        assertTrue(someoneWon);
        // Chips only move between players, so the two cashes still add up to 2 × 1000.
        assertEquals(2000, cash(game, 0) + cash(game, 1));

        // the next hand: Bob deals and folds, which is won without a hand name
        bob.script.add(Action.FOLD);
        // The button hides at once on click, before the next hand reaches Bob.
        game.startNextHandButton.performClick();
        assertEquals(View.GONE, game.startNextHandButton.getVisibility());
        waitFor("second hand", () -> bob.count(MessageType.GAME_HAND_STARTED) == 2);
        waitFor("winner marked", () -> row(game, 0).findViewById(R.id.starImageView).getVisibility() == View.VISIBLE);
        // A hand won by a fold has no showdown, so the hand-value panel stays hidden.
        assertEquals(View.GONE, game.handValueLayout.getVisibility());
    }

    private static int cash(GameActivity game, int index) {
        // Takes the number before the first space; a K suffix means thousands, so 1.5K gives 1500
        // and 990 gives 990.
        String text = rowText(game, index, R.id.playerCashView).split(" ")[0];
        return text.endsWith("K") ? (int) (Double.parseDouble(text.replace("K", "")) * 1000) : Integer.parseInt(text);
    }

    @Test
    public void aShowdownNamesTheWinningHandAndCountsTheWinnings() throws Exception {
        GameActivity game = hostGame();
        // The host only calls or checks, never folding, until the hand-value panel appears at a
        // showdown.
        while (!game.handValueLayout.isShown()) {
            waitFor("host's turn or the showdown", () -> game.callButton.isShown() || game.checkButton.isShown()
                    || game.handValueLayout.isShown());
            (game.callButton.isShown() ? game.callButton : game.checkButton).performClick();
        }
        assertTrue(game.handValueTextView.getText().length() > 0);
        // A plus sign in a cash text marks the winner's gain.
        waitFor("winnings", () -> rowText(game, 0, R.id.playerCashView).contains("+")
                || rowText(game, 1, R.id.playerCashView).contains("+"));
        waitFor("next hand offered", shown(game.startNextHandButton));
    }

    @Test
    public void aRemovedPlayerLeavesAtOnceAndIsDroppedOnRestart() throws Exception {
        GameActivity game = hostGame();
        // Folding ends the first hand quickly and reaches the screen that offers the remove
        // button.
        finishHand(game, true);
        // Bob's hand count is taken now; it must not grow once he is removed.
        int handsBob = bob.count(MessageType.GAME_HAND_STARTED);

        game.removePlayerButton.performClick();
        PopupMenu offered = ShadowPopupMenu.getLatestPopupMenu();
        // Bob is the only other player, so the popup offers one entry.
        assertEquals(1, offered.getMenu().size());
        MenuItem bobItem = offered.getMenu().getItem(0);
        assertEquals("Bob", bobItem.getTitle().toString());
        shadowOf(offered).getOnMenuItemClickListener().onMenuItemClick(bobItem);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(text(R.string.dlg_removeplayer_message), "Bob"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal takes effect at once, before any restart.
        waitFor("Bob off the list", () -> game.playerListView.getChildCount() == 1);

        // with Bob gone the host has all that is played for: the round ends
        game.startNextHandButton.performClick();
        // The host remains alone, and the test expects the restart button rather than a new hand.
        waitFor("round over", shown(game.restartRoundButton));
        // The old table is kept so its replacement can be detected.
        Table before = Table.runningInstance;
        game.restartRoundButton.performClick();
        waitFor("new table", () -> Table.runningInstance != before && game.playerListView.getChildCount() == 1);
        // No new hand reached Bob, since the new table no longer seats him.
        assertEquals(handsBob, bob.count(MessageType.GAME_HAND_STARTED));
    }

    @Test
    public void whenOnePlayerHasAllTheCashTheRoundCanRestartOrTheGameEnd() throws Exception {
        GameActivity game = hostGame();
        // The host goes all in each turn by moving the slider to its maximum; a hand that leaves
        // both with cash is followed by the next one, until restart-round shows.
        while (game.restartRoundButton.getVisibility() != View.VISIBLE) {
            waitFor("host's turn or the end", () -> game.callButton.isShown() || game.checkButton.isShown()
                    || game.restartRoundButton.isShown() || game.startNextHandButton.isShown());
            if (game.startNextHandButton.isShown()) {
                game.startNextHandButton.performClick();
            } else if (!game.restartRoundButton.isShown()) {
                game.moneySlider.setValue(game.moneySlider.getMax());
                assertEquals(View.VISIBLE, game.allInButton.getVisibility());
                game.allInButton.performClick();
                waitFor("hand over", () -> game.restartRoundButton.isShown() || game.startNextHandButton.isShown());
            }
        }
        assertEquals(View.VISIBLE, game.endGameButton.getVisibility());
        // One player holds all 2000, so the other reads 0.
        assertTrue(cash(game, 0) == 0 || cash(game, 1) == 0);

        int hands = bob.count(MessageType.GAME_HAND_STARTED);
        game.restartRoundButton.performClick();
        waitFor("new round", () -> bob.count(MessageType.GAME_HAND_STARTED) > hands);
        // The fourth element of the last table sent to Bob holds the seated players; a restart
        // puts both back at 1000.
        List<Player> seated = ((Tuples.Tuple4<?, ?, Integer, List<Player>>) bob.last(MessageType.GAME_JOINED_TABLE).getContent()).getT4();
        assertEquals(1000, seated.get(0).getCash());
        assertEquals(1000, seated.get(1).getCash());

        // Ending the game from the menu calls System.exit, which exitStatus catches and reports as
        // status 0.
        Integer status = exitStatus(() -> {
            chooseMenuItem(game, R.id.endGameItem);
            return null;
        });
        assertEquals(Integer.valueOf(0), status);
        waitFor("END_GAME to Bob", () -> bob.count(MessageType.END_GAME) == 1);
        // Ending clears the running flag and the stored actions and clients, finishes the screen
        // and stops the listener, so connecting fails.
        assertFalse(prefs().getBoolean("GameRunning", true));
        IPersistenceManager persistence = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        assertNull(persistence.get(Constants.KEY_PERSISTENCE_ACTIONS));
        assertNull(persistence.get(Constants.KEY_PERSISTENCE_CLIENTS));
        assertTrue(game.isFinishing());
        assertFalse("still listening", listening());
    }

    @Test
    public void theOptionsMenuShowsHandsTakesOverRefreshesAndChangesTheBigBlind() throws Exception {
        GameActivity game = hostGame();
        chooseMenuItem(game, R.id.showHandsItem);
        // Show hands opens a dialog titled with the poker hands text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.pokerhands), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // Bob does not answer his turn: the host takes it over
        bob.autoAct = false;
        // The host calls so the turn passes to Bob, who now stays silent.
        waitFor("host's turn", shown(game.callButton));
        game.callButton.performClick();
        waitFor("Bob's turn", () -> bob.count(MessageType.GAME_ACT) == 1);
        // Take over puts Bob's options on the host's buttons; autoAct is set again before the
        // click so Bob's later turns are answered.
        chooseMenuItem(game, R.id.takeOverItem);
        waitFor("Bob's options on the host", shown(game.checkButton));
        bob.autoAct = true;
        game.checkButton.performClick();
        // The host's check is announced to Bob as Bob's own action.
        waitFor("Bob checked", () -> lastActed(bob, "Bob") != null && lastActed(bob, "Bob").getAction() instanceof CheckAction);

        chooseMenuItem(game, R.id.refreshItem);
        // Refresh sends the table to Bob a second time.
        waitFor("table sent again", () -> bob.count(MessageType.GAME_JOINED_TABLE) == 2);

        chooseMenuItem(game, R.id.changeBigBlindItem);
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // The picker range is twice the small-blind limits; pressing Set with the picker untouched
        // keeps its minimum.
        assertEquals(Constants.SMALLBLIND_MIN * 2, picker.getMinValue());
        assertEquals(Constants.SMALLBLIND_MAX * 2, picker.getMaxValue());
        ShadowDialog.getLatestDialog().findViewById(R.id.setButton).performClick();

        // The new blind applies from the next hand, where the host posts the big blind of
        // SMALLBLIND_MIN × 2.
        finishHand(game, false);
        game.startNextHandButton.performClick();
        waitFor("new big blind", () -> {
            Player blind = lastActed(bob, "Host");
            return blind != null && blind.getAction() instanceof BigBlindAction;
        });
        assertEquals(Constants.SMALLBLIND_MIN * 2, lastActed(bob, "Host").getBet());
    }

    @Test
    public void pauseTellsTheOthersAndAReconnectGetsTheTableAgain() throws Exception {
        GameActivity game = hostGame();
        // Bob stays silent so his turn is still open during the disconnect.
        bob.autoAct = false;
        waitFor("host's turn", shown(game.callButton));
        game.callButton.performClick();
        waitFor("Bob's turn", () -> bob.count(MessageType.GAME_ACT) == 1);

        // Bob's DISCONNECTED makes the host mark his device disconnected, so allDevicesConnected
        // turns false.
        bob.send(MessageType.DISCONNECTED, null);
        waitFor("Bob's connection stopped", () -> ((WifiDevice) deviceManager().getConnectedDevices().get(0)).isDisconnected());
        assertFalse(deviceManager().allDevicesConnected());
        // On RECONNECTED the host sends the table again and repeats the open request.
        bob.send(MessageType.RECONNECTED, null);
        waitFor("table sent again", () -> bob.count(MessageType.GAME_JOINED_TABLE) == 2);
        waitFor("all connected", () -> deviceManager().allDevicesConnected());
        // Bob's turn is still open: he is asked again, for the same request
        waitFor("request again", () -> bob.count(MessageType.GAME_ACT) == 2);
        // The first GAME_ACT Bob received is the original request for this turn.
        DeviceMessage request = bob.received.stream().filter(m -> m.getType() == MessageType.GAME_ACT).findFirst().get();
        assertEquals(request.getId(), bob.last(MessageType.GAME_ACT).getId());

        // Pausing the host sends DISCONNECTED to Bob; resuming sends the table a third time.
        controller.pause();
        waitFor("DISCONNECTED to Bob", () -> bob.count(MessageType.DISCONNECTED) == 1);
        controller.resume();
        waitFor("table sent again on resume", () -> bob.count(MessageType.GAME_JOINED_TABLE) == 3);
        // the turn stayed open over the pause: Bob's answer to the request he was sent ends it
        bob.answer(request, Action.CHECK);
        waitFor("Bob checked", () -> acted(bob, "Bob", CheckAction.class, 20));
        // The next request, for the flop, carries a new id.
        waitFor("Bob's turn on the flop", () -> bob.last(MessageType.GAME_ACT).getId() != request.getId());
    }
}
