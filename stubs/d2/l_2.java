// Stand-in for a messaging library's message listener (obfuscated name).
package d2;

import s1.z_2;

public interface l_2 {
    void a(z_2 message);
}
