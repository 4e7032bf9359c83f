package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The JSR-120 messaging API, which the emulator lacks: only the members the game calls.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
