// Stand-in for a messaging library's intent callback (obfuscated name).
package s1;

import android.content.Intent;

public interface l_2 {
    void a(Intent intent);
}
