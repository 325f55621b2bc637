// Stand-in for the file source of a preferences store (invented name), as LazyProvider kind 3 reads it.
package storage;

public interface FileSource {
    /** The java.io.File. */
    Object get();
}
