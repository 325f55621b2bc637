// Stand-in for the Firebase messaging Flutter plugin's holders of the latest push token, sent
// message id and failed message id, which that plugin (not here) passes on to Dart. Each keeps the
// last value posted and hands it to its listener once one is set.
package relay;

import java.util.function.Consumer;

public final class Relay {
    public static Relay tokenRelay;
    public static Relay sentRelay;
    public static Relay errorRelay;

    private String value;
    private Consumer<String> listener;

    public synchronized void post(String value) {
        this.value = value;
        if (listener != null) listener.accept(value);
    }

    public synchronized void setListener(Consumer<String> listener) {
        this.listener = listener;
        if (listener != null && value != null) listener.accept(value);
    }
}
