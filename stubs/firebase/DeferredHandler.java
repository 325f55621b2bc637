// Stand-in for Firebase's Deferred.DeferredHandler, which JobTask kind 2 only null-checks.
package firebase;

public interface DeferredHandler {
}
