package com.britevio.f2fpoker.communication;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message between devices. A new message gets a new id; an answer (CONFIRMATION) keeps the id of
 * the request it answers.
 */
public class DeviceMessage implements Serializable {

    private static final AtomicInteger nextId = new AtomicInteger();

    private final MessageType type;
    private String sender;
    private final int id;
    private final Serializable content;

    public DeviceMessage(MessageType type, String sender, Serializable content) {
        this(type, sender, nextId.incrementAndGet(), content);
    }

    public DeviceMessage(MessageType type, String sender, int id, Serializable content) {
        this.type = type;
        this.sender = sender;
        this.id = id;
        this.content = content;
    }

    public MessageType getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Serializable getContent() {
        return content;
    }

    public int getId() {
        return id;
    }
}
