// Stand-in for the factory interface SoundPlayer implements: only the overridden method.
package inject;

public interface ValueFactory {
    Object get();
}
