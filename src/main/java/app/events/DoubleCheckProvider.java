/*
 * A Provider whose get forwards to the Provider held in the volatile instance field, so that field
 * must be set before get is first called.
 */
package app.events;

import app.inject.Provider;
import app.support.Holder;

public final class DoubleCheckProvider implements Provider {
    public static final Holder UNINITIALIZED = new Holder(12);
    public static final Sentinel lock = new Sentinel(1);
    public Holder holder;
    public volatile Provider instance;

    @Override
    public final Object get() {
        return this.instance.get();
    }
}
