// Stand-in for the future that JobTask kind 12 completes (obfuscated name).
package b1;

public abstract class j_2 extends p.h_2 {
}
