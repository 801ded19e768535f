/*
 * Turns game-engine callbacks into DeviceMessage objects. Each callback builds a message whose
 * type names the event and whose content carries the callback's arguments, packed into a tuple
 * when there are several, and stores it in lastMessage. Subclasses call the super method first and
 * then read getLastMessage to forward, buffer or clone that message. That read has to follow the
 * super call before another callback replaces the field. The second constructor argument is null
 * in every message built here.
 */
package com.britevio.f2fpoker.clients;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.core.Tuples;

import java.util.List;
import java.util.Map;

import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.Client;
import org.ozsoft.texasholdem.HandValue;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.TableType;

/**
 * A client implementation used for communication with a device running the actual Poker client.
 */
public abstract class DeviceMessageClient implements Client {
    /** The last DeviceMessage that was generated. */
    protected DeviceMessage lastMessage;
    
    /**
     * The act() method call generates a DeviceMessage. This attribute stores that DeviceMessage to
     * be able to retransmit the message.
     */
    protected DeviceMessage currentActMessage;
    
    /**
     * Gets the last DeviceMessage that was generated.
     * 
     * @return The last DeviceMessage that was generated.
     */
    protected DeviceMessage getLastMessage() {
        // Only the most recent message is kept, so a caller that needs several must store each one
        // as it is produced.
        return lastMessage;
    }
    
    @Override
    public void messageReceived(String message) {
        lastMessage = new DeviceMessage(MessageType.GAME_MESSAGE_RECEIVED, null, message);        
    }

    @Override
    public void cardsDealt() {
        // Events without arguments carry null content, so readers must not cast or unpack it.
        lastMessage = new DeviceMessage(MessageType.GAME_CARDS_DEALT, null, null);
    }
    
    @Override
    public void joinedTable(TableType tableType, int bigBlind, int buyIn, List<Player> players) {
        // Arguments are packed in parameter order, so a receiver unpacks getT1 to getT4 as table
        // type, big blind, buy-in and player list.
        lastMessage = new DeviceMessage(MessageType.GAME_JOINED_TABLE, null,
            Tuples.tuple4(tableType, bigBlind, buyIn, players));
    }
    
    @Override
    public void handStarted(Player dealer) {
        lastMessage = new DeviceMessage(MessageType.GAME_HAND_STARTED, null, dealer);
    }
    
    @Override
    public void actorRotated(Player actor) {
        lastMessage = new DeviceMessage(MessageType.GAME_ACTOR_ROTATED, null, actor);
    }
    
    @Override
    public void playerUpdated(Player player) {
        lastMessage = new DeviceMessage(MessageType.GAME_PLAYER_UPDATED, null, player);
    }
    
    @Override
    public void boardUpdated(List<Card> board, int bet, int pot) {
        // Content order is board, bet, pot; receivers rely on this order when unpacking getT1 to
        // getT3.
        lastMessage = new DeviceMessage(MessageType.GAME_BOARD_UPDATED, null, 
            Tuples.tuple3(board, bet, pot));
    }
    
    @Override
    public void playerActed(Player player) {
        lastMessage = new DeviceMessage(MessageType.GAME_PLAYER_ACTED, null, player);
    }
    
    @Override
    public void roundFinished() {
        lastMessage = new DeviceMessage(MessageType.GAME_ROUND_FINISHED, null, null);
    }
    
    @Override
    public void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount) {
        // The winners map and the remaining player count travel together as one pair, never as the
        // map alone.
        lastMessage = new DeviceMessage(MessageType.GAME_HAND_FINISHED, null, 
                Tuples.tuple2(winners, remainingPlayerCount));
    }
}
