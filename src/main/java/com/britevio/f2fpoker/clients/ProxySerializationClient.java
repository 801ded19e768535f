/*
 * Relays game callbacks to a wrapped Client through a Java serialization round trip, so the
 * wrapped client receives deep copies and changes it makes to players, cards or maps do not reach
 * the caller's objects. Each relaying method calls the superclass to build lastMessage, clones it
 * with cloneObject, unpacks the copied content in the superclass's tuple order, and calls the
 * matching method on the wrapped client. act builds its own GAME_ACT message and returns the
 * wrapped client's answer directly. roundFinished and cardsDealt carry no content and are passed
 * straight through.
 */
package com.britevio.f2fpoker.clients;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.ILogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * To assure that code accessed from this class does not rely on any side effects,
 * everything is serialized and deserialized.
 */
public class ProxySerializationClient extends DeviceMessageClient {
    /** The class used to log messages to. */
    ILogManager logger = DependencyContainer.getInstance().resolve(
            ILogManager.class);

    /** The concrete client to relay the messages to. */
    private Client client;

    /**
     * Instantiates a new proxy serialization client.
     * 
     * @param client
     *            The concrete client to relay all messages to.
     */
    public ProxySerializationClient(Client client) {
        this.client = client;
    }

    @Override
    public void messageReceived(String message) {
        super.messageReceived(message);
        // cloneObject returns null when serialization fails, so the dereference below relies on
        // every argument type being Serializable.
        DeviceMessage msg = cloneObject(getLastMessage());

        client.messageReceived((String) msg.getContent());
    }

    @Override
    public void joinedTable(TableType tableType, int bigBlind, int buyIn, List<Player> players) {
        super.joinedTable(tableType, bigBlind, buyIn, players);
        DeviceMessage msg = cloneObject(getLastMessage());

        // The cast is unchecked; its element order must match the tuple4 call in
        // DeviceMessageClient.joinedTable: table type, big blind, buy-in, players.
        Tuples.Tuple4<TableType, Integer, Integer, List<Player>> content = (Tuples.Tuple4<TableType, Integer, Integer, List<Player>>) msg
                .getContent();
        client.joinedTable(content.getT1(), content.getT2(), content.getT3(), content.getT4());
    }

    @Override
    public void handStarted(Player dealer) {
        super.handStarted(dealer);
        DeviceMessage msg = cloneObject(getLastMessage());

        client.handStarted((Player) msg.getContent());
    }

    @Override
    public void actorRotated(Player actor) {
        super.actorRotated(actor);
        DeviceMessage msg = cloneObject(getLastMessage());

        client.actorRotated((Player) msg.getContent());
    }

    @Override
    public void playerUpdated(Player player) {
        super.playerUpdated(player);
        DeviceMessage msg = cloneObject(getLastMessage());

        client.playerUpdated((Player) msg.getContent());
    }

    @Override
    public void boardUpdated(List<Card> board, int bet, int pot) {
        super.boardUpdated(board, bet, pot);
        DeviceMessage msg = cloneObject(getLastMessage());

        Tuples.Tuple3<List<Card>, Integer, Integer> content = (Tuples.Tuple3<List<Card>, Integer, Integer>) msg
                .getContent();
        client.boardUpdated(content.getT1(), content.getT2(), content.getT3());
    }

    @Override
    public void playerActed(Player player) {
        super.playerActed(player);
        DeviceMessage msg = cloneObject(getLastMessage());

        client.playerActed((Player) msg.getContent());
    }

    @Override
    public Action act(int bigBlind, int minBet, int currentBet, int cash, Set<Action> possibleActions) {
        // The superclass builds no GAME_ACT message, so act sets lastMessage itself, packing all
        // five arguments including the big blind.
        lastMessage = new DeviceMessage(MessageType.GAME_ACT, null,
            Tuples.tuple5(bigBlind, minBet, currentBet, cash, possibleActions));
        DeviceMessage msg = cloneObject(getLastMessage());

        Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>> content = (Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>>) msg
                .getContent();
        // The Action chosen by the wrapped client is returned without a serialization round trip.
        return client.act(content.getT1(), content.getT2(), content.getT3(), content.getT4(),
            content.getT5());
    }

    @Override
    public void roundFinished() {
        super.roundFinished();
        // No content is carried, so nothing is cloned, although super still records a
        // GAME_ROUND_FINISHED message.
        client.roundFinished();
    }

    @Override
    public void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount) {
        super.handFinished(winners, remainingPlayerCount);
        DeviceMessage msg = cloneObject(getLastMessage());

        Tuples.Tuple2<Map<HandValue, Map<String, Integer>>, Integer> content = (Tuples.Tuple2<Map<HandValue, Map<String, Integer>>, Integer>) msg
                .getContent();
        client.handFinished(content.getT1(), content.getT2());
    }

    @Override
    public void cardsDealt() {
        // super.cardsDealt is not called, so lastMessage keeps whichever message was built before.
        client.cardsDealt();
    }

    /**
     * Clones an object by serializing it and then deserializing it again.
     * 
     * @param obj
     *            The object to clone.
     * @return The newly generated object.
     */
    @SuppressWarnings("unchecked")
    private <T> T cloneObject(T obj) {

        ByteArrayOutputStream bout;
        ObjectOutputStream oout;
        byte objData[];
        ObjectInputStream oin;
        T parameter;
        try {
            bout = new ByteArrayOutputStream();
            oout = new ObjectOutputStream(bout);
            // writeObject walks the whole object graph, so every reachable object, such as each
            // Player in a list, must be Serializable or an IOException is thrown.
            oout.writeObject(obj);
            oout.flush();
            // Closing before toByteArray ensures that data buffered inside the ObjectOutputStream
            // has reached the byte array.
            oout.close();
            objData = bout.toByteArray();

            oin = new ObjectInputStream(new ByteArrayInputStream(objData));
            // readObject builds fresh instances from the bytes; the unchecked cast holds because
            // the same object was just written.
            parameter = (T) oin.readObject();
            oin.close();
        } catch (IOException | ClassNotFoundException e1) {
            StringWriter errors = new StringWriter();
            e1.printStackTrace(new PrintWriter(errors));
            this.logger.error("ProxySerializationClient: " + errors.toString());
            // On failure the stack trace is logged and null is returned, so callers receive null
            // rather than an exception.
            parameter = null;
        }

        return parameter;
    }
}
