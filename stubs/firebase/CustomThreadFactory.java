// Stand-in for Firebase's CustomThreadFactory: the priority and thread policy JobTask kind 11 applies.
package firebase;

import android.os.StrictMode;

public class CustomThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
