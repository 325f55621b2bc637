// Stand-in for a font-loading callback (obfuscated name) that JobTask kind 22 hands the typeface.
package C0;

import android.graphics.Typeface;

public interface u_2 {
    void b(Typeface typeface);
}
