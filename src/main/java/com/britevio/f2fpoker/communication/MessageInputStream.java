package com.britevio.f2fpoker.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the messages that other devices send. Only the classes that messages are made of are
 * resolved: the app's, the table's, and the plain classes of java.lang and java.util (arrays of
 * them too). Any other class in the stream is refused before an object of it is made.
 */
public class MessageInputStream extends ObjectInputStream {

    public MessageInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // "[Lcom.example.Card;" names an array of Card, "[I" an array of int
        String name = desc.getName().replaceFirst("^\\[+(L(.*);|[ZBCSIJFD])$", "$2");

        if (!name.isEmpty() && !name.startsWith("com.britevio.f2fpoker.") && !name.startsWith("org.ozsoft.texasholdem.")
                && !name.matches("java\\.(lang|util)\\.[^.]+"))
            throw new InvalidClassException(desc.getName(), "not a message class");

        return super.resolveClass(desc);
    }
}
