// Stand-in for a JSON encoder's writing context: only the members PluginTaskHandler.upload calls.
package json;

import java.io.IOException;
import java.io.Writer;

/**
 * Keeps only the writer; add and finish throw instead of writing JSON.
 */
public class JsonEncoderContext {
    public final Writer writer;

    public JsonEncoderContext(Writer writer, Object objectEncoders, Object valueEncoders,
                              Object fallbackEncoder, boolean ignoreNullValues) {
        this.writer = writer;
    }

    public JsonEncoderContext add(Object value) throws IOException {
        throw new UnsupportedOperationException("stand-in");
    }

    public void finish() throws IOException {
        throw new UnsupportedOperationException("stand-in");
    }
}
