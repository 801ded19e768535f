package com.britevio.f2fpoker.clients;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.core.Tuples;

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
 * A client implementation used for communication with a device running the actual Poker client.
 */
public class RemoteDeviceClient extends DeviceMessageClient {
    /** The name of the player this client connects to. */
    private String name;

    /** Whether or not this client is waiting for a move. */
    private boolean currentlyActing = false;

    /** The device manager for device communications. */
    private IDeviceManager deviceManager;

    /** The client manager to handle all Poker game client connections. */
    private IMessageManager messageManager;

    /**
     * Instantiates a new remote device client.
     * 
     * @param messageManager
     *            The client manager to handle all Poker game client connections.
     * @param deviceManager
     *            The device manager to handle all device communications.
     * @param name
     *            The name of the player this client connects to.
     */
    public RemoteDeviceClient(IMessageManager messageManager, IDeviceManager deviceManager,
            String name) {
        this.name = name;
        this.messageManager = messageManager;
        this.deviceManager = deviceManager;
    }

    /**
     * Gets a value indicating whether or not the client is waiting for a move.
     * 
     * @return True, if it waits for a move. False, otherwise.
     */
    public boolean isCurrentlyActing() {
        return currentlyActing;
    }

    /**
     * Gets the last DeviceMessage object for the action query to the remote device.
     * 
     * @return The last action query DeviceMessage object.
     */
    public DeviceMessage getCurrentActMessage() {
        return currentActMessage;
    }

    /**
     * Gets the name of the player this client connects to.
     * 
     * @return The name of the player this client connects to.
     */
    public String getName() {
        return name;
    }

    @Override
    public void messageReceived(String message) {
        super.messageReceived(message);
        // Every callback is forwarded to the device registered under name, right after the base
        // class records it.
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void joinedTable(TableType tableType, int bigBlind, int buyIn, List<Player> players) {
        super.joinedTable(tableType, bigBlind, buyIn, players);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void handStarted(Player dealer) {
        super.handStarted(dealer);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void actorRotated(Player actor) {
        super.actorRotated(actor);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void playerUpdated(Player player) {
        super.playerUpdated(player);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void boardUpdated(List<Card> board, int bet, int pot) {
        super.boardUpdated(board, bet, pot);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void playerActed(Player player) {
        super.playerActed(player);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public Action act(int bigBlind, int minBet, int currentBet, int cash, Set<Action> possibleActions) {
        // Set before the blocking request, so callers polling isCurrentlyActing() see the turn in
        // progress.
        currentlyActing = true;
        lastMessage = new DeviceMessage(MessageType.GAME_ACT, null, Tuples.tuple5(bigBlind, minBet,
            currentBet, cash, possibleActions));
        // Kept separately because any later callback overwrites lastMessage, while
        // refreshActionRequest() must resend this exact query.
        currentActMessage = lastMessage;

        // Blocks until the device answers. The result is cast to Action, so the device must reply
        // with an Action or null.
        Action action = (Action) deviceManager.sendMessageForResult(name, super.getLastMessage());
        currentlyActing = false;

        return action;
    }

    @Override
    public void roundFinished() {
        super.roundFinished();
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    /**
     * Sends all the supplied messages to the device.
     * 
     * @param messages
     *            The message to send. The messages are sent in the same order as the parameter
     *            content's order.
     */
    public void sendBufferedMessages(Collection<DeviceMessage> messages) {
        // Sent one by one in the collection's iteration order. With the list from
        // DisconnectedDeviceClient.getMessageBuffer(), that is arrival order.
        for (DeviceMessage msg : messages) {
            deviceManager.sendMessage(name, msg);
        }
    }

    /**
     * Gets the last generated message.
     * 
     * @return The last generated message.
     */
    public DeviceMessage getLastActionMessage() {
        // Returns whatever was generated last, which is the GAME_ACT query only until the next
        // callback runs.
        return super.getLastMessage();
    }

    @Override
    public void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount) {
        super.handFinished(winners, remainingPlayerCount);
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    @Override
    public void cardsDealt() {
        super.cardsDealt();
        deviceManager.sendMessage(name, super.getLastMessage());
    }

    /**
     * Resends the current action query to the device.
     */
    public void refreshActionRequest() {
        // Resends the same message object. Until the first act() call, currentActMessage is null
        // and that null is passed on.
        deviceManager.sendMessage(name, getCurrentActMessage());
    }
}
