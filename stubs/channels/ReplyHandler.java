// Stand-in for a library reply (invented name) that LazyProvider kind 6 completes; where the code uses this
// name as a method result, the build uses MethodChannel.Result instead.
package channels;

public interface ReplyHandler {
    void complete();
}
