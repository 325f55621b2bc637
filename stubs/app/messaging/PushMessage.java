// Stand-in for Firebase's remote message as the messaging plugin's receiver handles it (invented name):
// the members BackgroundTask mode 2 uses. It is the message JobTask kind 15 passes on.
package app.messaging;

import android.os.Bundle;
import android.os.Parcel;

public abstract class PushMessage {
    /** The message's raw extras. */
    public Bundle data;

    /** The notification part, or null for a data-only message. */
    public abstract Object getNotification();

    public abstract void writeToParcel(Parcel dest, int flags);
}
