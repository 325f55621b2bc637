// Stand-in for the parser of the upload server's JSON reply: only the wait time PluginTaskHandler.upload reads.
package requests;

import java.io.IOException;
import java.io.Reader;

public final class ResponseParser {
    public long waitMillis;

    public static ResponseParser parse(Reader reader) throws IOException {
        throw new UnsupportedOperationException("stand-in");
    }
}
