// Stand-in for a Firebase messaging value source (obfuscated in the build) whose value JobTask kind 21 replies with.
package firebase;

public interface ValueSource {
    Object call() throws Exception;
}
