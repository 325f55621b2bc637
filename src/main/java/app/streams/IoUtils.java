/*
 * Static stream helpers: closing a resource while swallowing its errors, copying one stream into
 * another through an 8192-byte buffer, and two per-thread scratch buffers (bytes and chars) that
 * ScratchBufferLocal creates lazily for each thread.
 */
package app.streams;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public abstract class IoUtils {

    private static final char SEPARATOR_CHAR = File.separatorChar;

    /**
     * A shared zero-length array; with no elements there is nothing a caller could change.
     */
    public static final byte[] EMPTY_BYTES = {};

    static {
        System.lineSeparator();
        LineSeparator.LF.getClass();
        LineSeparator.CRLF.getClass();
    }

    private static final BufferSupplier SCRATCH_BUFFER_SUPPLIER =
        new BufferSupplier(0);

    /**
     * Kind 0 makes each thread's first get create its own 8192-byte array, which that thread
     * reuses on later gets.
     */
    private static final ScratchBufferLocal SCRATCH_BUFFER =
        new ScratchBufferLocal(SCRATCH_BUFFER_SUPPLIER, 0);

    private static final BufferSupplier SCRATCH_CHAR_BUFFER_SUPPLIER =
        new BufferSupplier(1);

    /**
     * Kind 1 gives each thread an 8192-char array instead of a byte array.
     */
    private static final ScratchBufferLocal SCRATCH_CHAR_BUFFER =
        new ScratchBufferLocal(SCRATCH_CHAR_BUFFER_SUPPLIER, 1);

    /**
     * Closes a closeable resource, ignoring any exception. Does nothing for null.
     *
     * @param closeable input
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                // Any Exception, checked or unchecked, thrown by close is dropped, but an Error
                // still propagates.
                closeable.close();
            } catch (final Exception e) {
                // ignore
            }
        }
    }

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Copies the input stream to the output stream. Returns the count of bytes copied, or -1 if the count exceeds
     * Integer.MAX_VALUE.
     */
    public static int copy(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        // The buffer is allocated before the null checks, so a null argument still allocates it
        // before the NullPointerException is thrown.
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        Objects.requireNonNull(inputStream, "inputStream");
        Objects.requireNonNull(outputStream, "outputStream");
        // The count is a long so totals above 2 GiB do not wrap; for example, copying 3 GiB
        // returns -1 rather than a negative int.
        long count = 0;
        // The loop stops only when read returns -1, and a read that returns 0 just loops again.
        for (int n; -1 != (n = inputStream.read(buffer)); count += n) {
            outputStream.write(buffer, 0, n);
        }
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }
}
