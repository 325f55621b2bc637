package recorder;

import android.media.AudioDeviceInfo;
import android.os.Bundle;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import devices.BluetoothDeviceFilter;

/**
 * Tracks the routed device id, the previous id kept while a switch is pending, and whether a loss
 * was already reported.
 */
public final class RoutingState {

    public Object lastDeviceId;

    public Object pendingId;

    public boolean preferredIsSpecial;

    public boolean restored;

    /**
     * Each key can be read once; the bundle is dropped when it becomes empty, and later reads
     * return null.
     */
    public final Bundle consumeRestoredState(String str) {
        if (!this.restored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Bundle bundle = (Bundle) this.pendingId;
        if (bundle != null) {
            Bundle bundle2 = bundle.getBundle(str);
            Bundle bundle3 = (Bundle) this.pendingId;
            if (bundle3 != null) {
                bundle3.remove(str);
            }
            Bundle bundle4 = (Bundle) this.pendingId;
            if (bundle4 == null || bundle4.isEmpty()) {
                this.pendingId = null;
            }
            return bundle2;
        }
        return null;
    }

    /**
     * Example: last 7, pending 3, removed [3] returns true and clears the pending id. Removing
     * neither returns false.
     */
    public final boolean onDevicesRemoved(List list) {
        Number pending;
        Intrinsics.checkNotNullParameter(list, "removed");
        Integer num = (Integer) this.lastDeviceId;
        boolean contains = (num == null || !list.contains(num.intValue())) ? (pending = (Integer) this.pendingId) != null ? list.contains(pending.intValue()) : false : true;
        if (contains) {
            this.pendingId = null;
        }
        return contains;
    }

    /**
     * A null device or an unchanged id leaves everything as it is. The previous id is kept as
     * pending only when the previous device matched `BluetoothDeviceFilter`.
     */
    public final void onDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
        Integer num = null;
        Integer deviceId = audioDeviceInfo != null ? Integer.valueOf(audioDeviceInfo.getId()) : null;
        boolean special = audioDeviceInfo != null && BluetoothDeviceFilter.matches(audioDeviceInfo.getType());
        if (deviceId != null) {
            Integer previousId = (Integer) this.lastDeviceId;
            if (previousId == null || deviceId.intValue() != previousId.intValue()) {
                if (this.preferredIsSpecial) {
                    num = (Integer) this.lastDeviceId;
                }
                this.pendingId = num;
                this.lastDeviceId = deviceId;
                this.preferredIsSpecial = special;
            }
        }
    }

    /**
     * Full reset after a successful start: the pending id is cleared and `restored` is reset, so
     * the next loss notifies again.
     */
    public final void setDevice(AudioDeviceInfo audioDeviceInfo) {
        Integer deviceId = audioDeviceInfo != null ? Integer.valueOf(audioDeviceInfo.getId()) : null;
        boolean special = false;
        if (audioDeviceInfo != null && BluetoothDeviceFilter.matches(audioDeviceInfo.getType())) {
            special = true;
        }
        this.lastDeviceId = deviceId;
        this.preferredIsSpecial = special;
        this.pendingId = null;
        this.restored = false;
    }
}
