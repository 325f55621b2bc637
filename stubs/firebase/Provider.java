// Stand-in for Firebase's Provider interface.
package firebase;

public interface Provider {
    Object get();
}
