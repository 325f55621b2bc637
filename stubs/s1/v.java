// Stand-in for a messaging library's value source (obfuscated name) whose value JobTask kind 21 replies with.
package s1;

public interface v {
    Object a() throws Exception;
}
