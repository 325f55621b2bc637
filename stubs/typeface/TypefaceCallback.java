// Stand-in for a font-loading callback (obfuscated in the build) that JobTask kind 22 hands the typeface.
package typeface;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceLoaded(Typeface typeface);
}
