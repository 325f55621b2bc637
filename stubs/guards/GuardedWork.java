// Stand-in for the datatransport store's guarded (transactional) work callback (CriticalSection) that PluginTaskHandler and MethodDispatcher implement.
package guards;

public interface GuardedWork {
    Object execute();
}
