// Stand-in for a library's future-backed task (obfuscated name): the members JobTask kind 12 uses.
package b1;

public abstract class h_2 {
    /** The future the task completes. */
    public Object j;

    /** Fails the task with the given exception. */
    public abstract void l(Exception e);
}
