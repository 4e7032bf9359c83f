package javax.wireless.messaging;

/**
 * The JSR-120 messaging API, which the emulator lacks: only the members the game calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
