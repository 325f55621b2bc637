// Stand-in for Firebase's installation-id provider type (invented name).
package app.ids;

public interface IdProvider {
}
