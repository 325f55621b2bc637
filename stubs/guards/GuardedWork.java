// Stand-in for the datatransport store's guarded (transactional) work callback that PluginTaskHandler implements.
package guards;

public interface GuardedWork {
    Object execute();
}
