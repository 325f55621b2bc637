// Stand-in for the Google Play services API options type.
package apicommon;

public interface ClientOptions {
}
