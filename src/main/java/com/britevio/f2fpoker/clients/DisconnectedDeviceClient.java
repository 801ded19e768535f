package com.britevio.f2fpoker.clients;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.HandValue;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.TableType;
import org.ozsoft.texasholdem.actions.Action;

/**
 * A client implementation used if no connection to a real remote device was established.
 * Instead of communicating with the remote device, it displays a small window for the
 * server user and asks for a move.
 */
public class DisconnectedDeviceClient extends DeviceMessageClient implements View.OnClickListener {
    /**
     * Guards actionSelected. act() waits on it, and injectAction() and onClick() notify it.
     */
    private Object actionMonitor = new Object();
    private boolean actionSelected = false;

    /** Whether or not the client is currently waiting for a move. */
    private boolean acting = false;

    /**
     * The activity the client is running in. Is used to display the dialog independent of the
     * caller.
     */
    Activity context;

    /** The dialog used to query the next move. */
    private Dialog actionDialog;

    /** The fold button. */
    private Button fold;

    /** The check button. */
    private Button check;

    /** The kick player button. Currently unused. */
    private Button kick;

    /** The buffered messages. */
    private ArrayList<DeviceMessage> messageBuffer = new ArrayList<DeviceMessage>();

    /** The last action that was done by the user. */
    Action lastAction;

    /** The parameters of the last action request. */
    private Tuples.Tuple4<Integer, Integer, Integer, Set<Action>> lastActionRequest;

    /**
     * Instantiates a new disconnected device client.
     * 
     * @param context
     *            The activity the client runs in.
     */
    public DisconnectedDeviceClient(Activity context) {
        super();
        this.context = context;
    }

    /**
     * Gets the parameters of the last action request.
     * 
     * @return The parameters of the last action request in the order minimum bet, current bet,
     *         available cash and a set of allowed actions.
     */
    public Tuples.Tuple4<Integer, Integer, Integer, Set<Action>> getLastActionRequest() {
        return lastActionRequest;
    }

    /**
     * Injects an action to the client to simulate activity by the user. Only valid while the client
     * is waiting for a move.
     * 
     * @param action
     *            The action to simulate.
     */
    public void injectAction(Action action) {
        // Set before signalling so the woken act() returns this action rather than null.
        lastAction = action;
        hideDialog();

        // The flag is set and the notify sent under the monitor, so act() cannot miss the wake-up
        // between its check and wait().
        synchronized (actionMonitor) {
            actionSelected = true;
            actionMonitor.notifyAll();
        }
    }

    /**
     * Hides the dialog that queries the user for a move.
     */
    public void hideDialog() {
        // Dialogs may only be touched on the UI thread. If no dialog was created yet, this does
        // nothing.
        this.context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (actionDialog != null && actionDialog.isShowing()) {
                    actionDialog.dismiss();
                }
            }
        });
    }

    /**
     * Gets a value indicating whether or not the client is waiting for a move.
     * 
     * @return True, if it waits for a move.
     */
    public boolean isActing() {
        return this.acting;
    }

    @Override
    public void messageReceived(String message) {
        super.messageReceived(message);
        // Keeps the message just produced, in arrival order.
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void joinedTable(TableType tableType, int bigBlind, int buyIn, List<Player> players) {
        super.joinedTable(tableType, bigBlind, buyIn, players);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void handStarted(Player dealer) {
        super.handStarted(dealer);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void actorRotated(Player actor) {
        super.actorRotated(actor);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void playerUpdated(Player player) {
        super.playerUpdated(player);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void boardUpdated(List<Card> board, int bet, int pot) {
        super.boardUpdated(board, bet, pot);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void playerActed(Player player) {
        super.playerActed(player);
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public Action act(int bigBlind, int minBet, int currentBet, int cash, final Set<Action> possibleActions) {
        // Reset before the dialog appears, so a selection from a previous turn cannot end this
        // wait early.
        actionSelected = false;
        lastAction = null;
        acting = true;

        // Stores all parameters.
        lastActionRequest = Tuples.tuple4(minBet, currentBet, cash, possibleActions);

        // act() must not run on the UI thread. There the dialog would be built in place, and the
        // wait below would block the thread that delivers the clicks.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionDialog = new Dialog(context);
                actionDialog.setContentView(R.layout.dlg_disconnected_action);
                // Only a button ends the wait below, so the dialog cannot be dismissed otherwise.
                actionDialog.setCancelable(false);

                fold = actionDialog.findViewById(R.id.dlgDisconnectedFoldButton);
                check = actionDialog.findViewById(R.id.dlgDisconnectedCheckButton);
                kick = actionDialog.findViewById(R.id.dlgDisconnectedKickButton);
                fold.setOnClickListener(DisconnectedDeviceClient.this);
                check.setOnClickListener(DisconnectedDeviceClient.this);
                kick.setOnClickListener(DisconnectedDeviceClient.this);

                // Only fold and check are offered. If possibleActions holds neither, both buttons
                // are hidden and only injectAction() can end the wait.
                if (!possibleActions.contains(Action.CHECK)) {
                    check.setVisibility(View.GONE);
                }
                if (!possibleActions.contains(Action.FOLD)) {
                    fold.setVisibility(View.GONE);
                }
                
                // Kick is never offered in this dialog.
                kick.setVisibility(View.GONE);

                actionDialog.show();
            }
        });

        // Wait for answer
        synchronized (actionMonitor) {
            // The loop guards against spurious wake-ups. An interrupt is printed and waiting
            // continues, so only a selection ends act().
            while (!actionSelected) {
                try {
                    actionMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        acting = false;
        return lastAction;
    }

    @Override
    public void roundFinished() {
        super.roundFinished();
        messageBuffer.add(super.getLastMessage());
    }

    @Override
    public void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount) {
        // Not added to the message buffer.
    }

    @Override
    public void onClick(View v) {
        // Any other view leaves lastAction as it is, which is null after act() reset it.
        if (v == fold) {
            lastAction = Action.FOLD;
        } else if (v == check) {
            lastAction = Action.CHECK;
        }

        actionSelected = true;
        actionDialog.dismiss();
        synchronized (actionMonitor) {
            actionMonitor.notifyAll();
        }
    }

    @Override
    public void cardsDealt() {
        // Not added to the message buffer.
    }

    /**
     * Returns all buffered messages.
     * 
     * @return The message buffer, ordered by arrival.
     */
    public Collection<DeviceMessage> getMessageBuffer() {
        // Returns the live list, not a copy; later callbacks keep appending to it.
        return messageBuffer;
    }
}
