/*
 * An IOException wrapper that keeps the original as its cause, copies its message, and carries an
 * extra Serializable value for callers.
 */
package app.streams;

import java.io.IOException;
import java.io.Serializable;

/**
 * Subclasses IOException with the addition of a {@link Serializable} member.
 */
public final class SerializableIOException extends IOException {

    public static final int FORMAT_VERSION = 0;

    public final Serializable payload;

    public SerializableIOException(final IOException e, final Serializable o) {
        // Calling e.getMessage makes a null e throw NullPointerException; the message is copied
        // and e becomes the cause.
        super(e.getMessage(), e);
        payload = o;
    }

    @Override
    public final synchronized IOException getCause() {
        return (IOException) super.getCause();
    }
}
