// Stand-in for datatransport's transport context builder: the members PluginTaskHandler sets and calls.
package builders;

import contexts.EventContext;

import priorities.Priority;

public class ContextBuilder {
    public String backendName;
    public Priority priority;
    public byte[] extras;

    public ContextBuilder setBackendName(String backendName) {
        this.backendName = backendName;
        return this;
    }

    public EventContext build() {
        return new EventContext(backendName, priority, extras);
    }
}
