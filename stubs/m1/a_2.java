// Stand-in for Firebase's Provider interface (obfuscated name).
package m1;

public interface a_2 {
    Object get();
}
