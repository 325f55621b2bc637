// Stand-in for Firebase's DelegatingScheduledFuture, which JobTask kind 12 completes.
package firebase;

public abstract class DelegatingScheduledFuture extends futures.AbstractFuture {
}
