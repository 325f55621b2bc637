// Stand-in for the clock (obfuscated in the build) of the message dispatcher, which JobTask kind 15 only
// null-checks before it reads the elapsed realtime.
package delivery;

public interface Clock {
}
