package app.events;

/**
 * Receives events from CommandServer: cmd names the event ("on_checkin"), data carries its text.
 */
public interface EventSink {
    /**
     * cmd selects the event; data, code and arg carry its details.
     */
    int onEvent(String cmd, String data, int code, byte[] arg);
}
