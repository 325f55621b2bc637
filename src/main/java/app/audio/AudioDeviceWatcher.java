/*
 * Each batch of reported devices is first cut down to input-capable devices, with three source
 * types skipped, before any action is taken. In mode 1 and the other non-zero modes, the
 * AudioSession's inputDevices set is the shared state: additions grow it, removals shrink it, and
 * after each change the set is rescanned for a Bluetooth entry to decide whether to switch to or
 * away from Bluetooth. Mode 0 keeps no state and only reports the ids of removed devices to its
 * callback. Additions in any mode other than 1 go to the base class. Registration is undone
 * through AudioCallbackRegistration.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import devices.BluetoothDeviceFilter;

import g2.g_2;
import g2.h_2;
import g2.j_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

import session.AudioSession;

/// Audio device callback whose behaviour depends on [#mode]:
/// - 0: passes the ids of removed input devices to the [Function1] target.
/// - 1: the target is an [AudioSession]; added input devices are tracked and
///   a newly available Bluetooth input is routed to while the session runs.
/// - any mode but 0: removed input devices are dropped from the [AudioSession]
///   target, and the Bluetooth route is released once no Bluetooth input remains.
public final class AudioDeviceWatcher extends AudioDeviceCallback {
    /**
     * The target must match the mode, a Function1 for mode 0 and an AudioSession otherwise; a
     * mismatch fails with ClassCastException when a callback casts it.
     */
    public AudioDeviceWatcher(final Object target, final int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    public final int mode;

    public final Object target;

    @Override
    public void onAudioDevicesAdded(final AudioDeviceInfo[] addedDevices) {
        switch (this.mode) {
            case 1: {
                AudioSession session = (AudioSession) this.target;
                HashSet<AudioDeviceInfo> set = session.inputDevices;
                boolean alreadyBluetooth = false;
                boolean alsoAlreadyBluetooth = false;

                // Bluetooth presence is checked both before and after the merge, so routing
                // happens only on the change from no Bluetooth input to at least one.
                Iterator<AudioDeviceInfo> before = set.iterator();
                while (before.hasNext()) {
                    if (BluetoothDeviceFilter.isBluetooth(before.next().getType())) {
                        alreadyBluetooth = true;
                        break;
                    }
                }

                Iterable devices = g_2.g0(addedDevices);

                // Input devices, excluding telephony (18), remote submix (25) and echo reference (28).
                ArrayList inputs = new ArrayList();
                for (Object element : devices) {
                    AudioDeviceInfo info = (AudioDeviceInfo) element;
                    if (info.isSource() && info.getType() != 18 && info.getType() != 25 && info.getType() != 28) {
                        inputs.add(element);
                    }
                }

                // Devices are added to the set even while the session is stopped; only the route
                // switch waits for the session to be running.
                set.addAll(inputs);

                Iterator<AudioDeviceInfo> after = set.iterator();
                while (after.hasNext()) {
                    if (BluetoothDeviceFilter.isBluetooth(after.next().getType())) {
                        alsoAlreadyBluetooth = true;
                        break;
                    }
                }

                if (session.running) {
                    // Example: the set holds only a wired mic and a Bluetooth headset mic arrives,
                    // so before is false and after is true, and the session routes to Bluetooth; a
                    // second Bluetooth mic arriving later finds before already true, and nothing
                    // changes.
                    if (!alreadyBluetooth && alsoAlreadyBluetooth) {
                        session.routeToBluetooth();
                    }
                }

                break;
            }
            default:
                // Modes other than 1 do no tracking on additions.
                super.onAudioDevicesAdded(addedDevices);
                break;
        }
    }

    @Override
    public final void onAudioDevicesRemoved(final AudioDeviceInfo[] removedDevices) {
        switch (this.mode) {
            case 0:
                Function1 sink = (Function1) this.target;

                Iterable removedList = g_2.g0(removedDevices);

                ArrayList removedInputs = new ArrayList();
                for (Object element : removedList) {
                    AudioDeviceInfo info = (AudioDeviceInfo) element;
                    if (info.isSource() && info.getType() != 18 && info.getType() != 25 && info.getType() != 28) {
                        removedInputs.add(element);
                    }
                }

                // getId gives an int, so the callback receives a list of boxed Integer ids.
                ArrayList ids = new ArrayList(j_2.Y(removedInputs));
                for (Object element : removedInputs) {
                    AudioDeviceInfo info = (AudioDeviceInfo) element;
                    ids.add(info.getId());
                }

                // The callback is invoked even when the batch held no input devices, in which case
                // it gets an empty list.
                sink.invoke(ids);

                break;
            default:
                // Unlike the addition path, this path does not check session.running, so the
                // Bluetooth route can be released while the session is stopped.
                AudioSession session = (AudioSession) this.target;
                AudioManager am = session.audioManager;
                HashSet<AudioDeviceInfo> set = session.inputDevices;

                Iterable devices = g_2.g0(removedDevices);

                ArrayList inputs = new ArrayList();
                for (Object element : devices) {
                    AudioDeviceInfo info = (AudioDeviceInfo) element;
                    if (info.isSource() && info.getType() != 18 && info.getType() != 25 && info.getType() != 28) {
                        inputs.add(element);
                    }
                }

                Collection removed = h_2.k0(inputs);

                // Only tracked devices that match a removed one are dropped; removed devices that
                // were never tracked have no effect.
                set.removeAll(removed);

                // Walk the set until a Bluetooth device is found; if none
                // remains, release the Bluetooth route.
                boolean anyBt = false;
                Iterator<AudioDeviceInfo> iterator = set.iterator();
                while (iterator.hasNext()) {
                    if (BluetoothDeviceFilter.isBluetooth(iterator.next().getType())) {
                        anyBt = true;
                        break;
                    }
                }

                // This runs after any removal that leaves no Bluetooth input, even if none of the
                // removed devices was Bluetooth, so the release can repeat across batches.
                if (!anyBt) {
                    // A release is attempted only when the platform reports that SCO can be used
                    // outside calls.
                    if (am.isBluetoothScoAvailableOffCall()) {
                        // From API 31 on, the communication device is cleared without conditions;
                        // on earlier versions SCO is stopped only if it is currently on.
                        if (Build.VERSION.SDK_INT >= 31) {
                            am.clearCommunicationDevice();
                        } else if (am.isBluetoothScoOn()) {
                            am.stopBluetoothSco();
                        }
                    }
                }

                break;
        }
    }
}
