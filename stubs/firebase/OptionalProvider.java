// Stand-in for Firebase components' OptionalProvider: the fields JobTask kind 2 reads and sets.
package firebase;

public class OptionalProvider {
    /** What delegate holds until a provider is set. */
    public static final Object NULL_PROVIDER = new Object();

    /** The handler waiting for the provider. */
    public MergedLambda handler;
    /** The provider, or NULL_PROVIDER while none is set. */
    public volatile Object delegate = NULL_PROVIDER;
}
