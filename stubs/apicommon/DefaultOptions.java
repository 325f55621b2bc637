// Stand-in for the Google Play services "no options" value.
package apicommon;

public final class DefaultOptions implements ClientOptions {
    public static final DefaultOptions NONE = new DefaultOptions();
}
