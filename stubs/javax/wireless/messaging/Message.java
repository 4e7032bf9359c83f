package javax.wireless.messaging;

/**
 * The JSR-120 messaging API, which the emulator lacks: only the members the game calls, so it
 * compiles. No SMS service stands behind it: Connector.open("sms://...") fails in the emulator.
 */
public interface Message {
}
