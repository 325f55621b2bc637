// Stand-in for an R8-merged lambda class (obfuscated in the build) that is both Firebase's no-op
// Deferred.DeferredHandler, which JobTask kind 2 only null-checks, and the message dispatcher's clock, which JobTask
// kind 15 only null-checks before it reads the elapsed realtime.
package firebase;

public class MergedLambda {
}
