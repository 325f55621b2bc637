// Stand-in for an event stream's sink (invented name): its slot and cancelled flag, as LazyProvider kind 1 reads them.
package events;

import java.util.concurrent.atomic.AtomicBoolean;

import audio.SinkSlot;

public class ActiveSink {
    public SinkSlot slot;
    public final AtomicBoolean cancelled = new AtomicBoolean();
}
