// Stand-in for Firebase's FirebaseApp: lookup by name and delete, as JobTask kind 13 calls them.
package firebase;

public abstract class FirebaseApp {
    public static FirebaseApp getInstance(String name) {
        throw new UnsupportedOperationException("stand-in");
    }

    public abstract void delete();
}
