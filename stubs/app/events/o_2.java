// Stand-in for Firebase components' optional provider (obfuscated name): the fields JobTask kind 2 reads and sets.
package app.events;

public class o_2 {
    /** What b holds until a provider is set. */
    public static final Object d = new Object();

    /** The handler waiting for the provider. */
    public B.c a;
    /** The provider, or d while none is set. */
    public volatile Object b = d;
}
