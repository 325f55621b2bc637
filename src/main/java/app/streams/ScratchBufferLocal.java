/*
 * A ThreadLocal that gives each thread its own 8192-element scratch array, bytes for kind 0 and
 * chars for any other kind, created on that thread's first get.
 */
package app.streams;

import java.util.function.Supplier;

public final class ScratchBufferLocal extends ThreadLocal {

    public final int kind;
    public final Supplier bufferSupplier;

    public ScratchBufferLocal(Supplier bufferSupplier, int kind) {
        super();
        this.kind = kind;
        this.bufferSupplier = bufferSupplier;
    }

    @Override
    public final Object initialValue() {
        switch (kind) {
            case 0:
                // getClass only throws NullPointerException for a null supplier; the supplier
                // itself is never called.
                this.bufferSupplier.getClass();
                return new byte[8192];
            default:
                this.bufferSupplier.getClass();
                return new char[8192];
        }
    }
}
