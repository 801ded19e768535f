package com.britevio.f2fpoker;

import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.WifiDevice;
import com.britevio.f2fpoker.communication.interfaces.IMessageReceiver;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.communication.interfaces.IMessageManager;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.ozsoft.texasholdem.actions.Action;

/**
 * Stands for another phone on this machine: it sends that phone's messages to the app's listener
 * with the app's own WifiDevice, and its address is this machine, so what the app sends it arrives
 * at the same listener, where it is kept.
 */
class OtherDevice implements IMessageReceiver {

    final String name;
    private final WifiDevice toApp = new WifiDevice("app", "127.0.0.1");
    final List<DeviceMessage> received = new ArrayList<DeviceMessage>();
    /** While set, a GAME_ACT is answered with the next scripted action, else a check or call. */
    volatile boolean autoAct;
    final Deque<Action> script = new ArrayDeque<Action>();

    OtherDevice(String name) {
        this.name = name;
        DependencyContainer.getInstance().resolve(IMessageManager.class).registerReceiver(this);
    }

    DeviceMessage send(MessageType type, Serializable content) {
        DeviceMessage message = new DeviceMessage(type, name, content);
        toApp.sendMessage(message);
        return message;
    }

    void answer(DeviceMessage request, Serializable content) {
        toApp.sendMessage(new DeviceMessage(MessageType.CONFIRMATION, name, request.getId(), content));
    }

    @Override
    public synchronized void messageReceived(DeviceMessage message) {
        received.add(message);
        if (autoAct && message.getType() == MessageType.GAME_ACT) {
            Set<Action> allowed = ((Tuples.Tuple5<?, ?, ?, ?, Set<Action>>) message.getContent()).getT5();
            answer(message, !script.isEmpty() ? script.poll() : allowed.contains(Action.CHECK) ? Action.CHECK : Action.CALL);
        }
    }

    synchronized int count(MessageType type) {
        int count = 0;
        for (DeviceMessage message : received)
            if (message.getType() == type)
                count++;
        return count;
    }

    synchronized DeviceMessage last(MessageType type) {
        DeviceMessage last = null;
        for (DeviceMessage message : received)
            if (message.getType() == type)
                last = message;
        return last;
    }
}
