// Stand-in for a message waiting with its arrival time (obfuscated name), as JobTask kind 15 queues it.
package d2;

import s1.z_2;

public final class m {
    public final z_2 a;
    public final long b;

    public m(z_2 a, long b) {
        this.a = a;
        this.b = b;
    }
}
