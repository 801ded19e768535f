/*
 * Turns DeviceMessages arriving from another device back into calls on a local poker Client. The
 * constructor registers the instance with the message manager. After that, each incoming message
 * is dispatched by type, and its content is unpacked in the tuple order DeviceMessageClient uses
 * when packing it. For GAME_ACT, the client's decision goes back to the message's sender as a
 * CONFIRMATION carrying the original message id. Every other type is handled one way, with no
 * reply.
 */
package com.britevio.f2fpoker.clients;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.Tuples;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.Client;
import org.ozsoft.texasholdem.HandValue;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.TableType;
import org.ozsoft.texasholdem.actions.Action;

/**
 * Handles the messages a remote client has received and passes them to the actual client.
 */
public class RemoteClientReceiver implements IMessageReceiver {
    /** The client manager to handle all Poker game client connections. */
    private IMessageManager messageManager;
    
    /** The device manager for device communications. */
    private IDeviceManager deviceManager;
    
    /** The actual poker game client. */
    private Client client;
    
    /**
     * Instantiates a new remote client receiver and registers itself at the supplied message manager.
     * 
     * @param messageManager The client manager to handle all Poker game client connections.
     * @param deviceManager The device manager to handle all device communications.
     * @param client The actual poker game client.
     */
    public RemoteClientReceiver(IMessageManager messageManager, IDeviceManager deviceManager, Client client) {
        this.messageManager = messageManager;
        this.deviceManager = deviceManager;
        this.client = client;
        
        // Registration comes last because messages may be delivered as soon as it happens, and the
        // fields used in messageReceived must already be set.
        this.messageManager.registerReceiver(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void messageReceived(DeviceMessage msg) {
        switch (msg.getType()) {
        case GAME_ACT:
            // Generic casts are unchecked, so content of the wrong shape fails only when an
            // element is used, not at the cast.
            Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>> content = (Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>>)msg.getContent();
            // The call runs on the thread that delivered the message, so no reply is sent until
            // the client returns its Action; Action is assignable to Serializable, so it can serve
            // as reply content.
            Serializable result = client.act(content.getT1(), content.getT2(), content.getT3(), content.getT4(), 
                content.getT5());
            
            // The four-argument constructor carries the request's id, so the reply refers back to
            // this particular GAME_ACT message.
            DeviceMessage answer = new DeviceMessage(MessageType.CONFIRMATION, null, msg.getId(), result);            
            deviceManager.sendMessage(msg.getSender(), answer);
            break;
            
        case GAME_ACTOR_ROTATED:
            client.actorRotated((Player)msg.getContent());
            break;
            
        case GAME_BOARD_UPDATED:
            // Order is board, bet, pot, matching DeviceMessageClient.boardUpdated.
            Tuples.Tuple3<List<Card>, Integer, Integer> boardContent = (Tuples.Tuple3<List<Card>, Integer, Integer>) msg.getContent();
            client.boardUpdated(boardContent.getT1(), boardContent.getT2(), boardContent.getT3());
            break;
            
        case GAME_HAND_STARTED:
            client.handStarted((Player) msg.getContent());
            break;
            
        case GAME_JOINED_TABLE:
            // Order is table type, big blind, buy-in, players, matching
            // DeviceMessageClient.joinedTable.
            Tuples.Tuple4<TableType, Integer, Integer, List<Player>> tableContent = (Tuples.Tuple4<TableType, Integer, Integer, List<Player>>) msg.getContent();
            client.joinedTable(tableContent.getT1(), tableContent.getT2(), tableContent.getT3(), tableContent.getT4());
            break;
            
        case GAME_MESSAGE_RECEIVED:
            client.messageReceived((String) msg.getContent());
            break;
            
        case GAME_PLAYER_ACTED:
            client.playerActed((Player) msg.getContent());
            break;
            
        case GAME_PLAYER_UPDATED:
            client.playerUpdated((Player) msg.getContent());
            break;
            
        case GAME_ROUND_FINISHED:
            client.roundFinished();
            break;
            
        case GAME_HAND_FINISHED:
            // Order is the winners map first, then the remaining player count, matching
            // DeviceMessageClient.handFinished.
            Tuples.Tuple2<HashMap<HandValue, Map<String, Integer>>, Integer> winningsContent = (Tuples.Tuple2<HashMap<HandValue, Map<String, Integer>>, Integer>) msg.getContent();
            client.handFinished(winningsContent.getT1(), winningsContent.getT2());
            break;
            
        case GAME_CARDS_DEALT:
            client.cardsDealt();
            break;
            
        // Types not listed here, such as CONFIRMATION, are ignored by this receiver.
        default:
            break;
        }
    }
}
