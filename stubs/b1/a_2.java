// Stand-in for a library's thread settings (obfuscated name): the priority and thread policy JobTask kind 11 applies.
package b1;

import android.os.StrictMode;

public class a_2 {
    public int c;
    public StrictMode.ThreadPolicy d;
}
