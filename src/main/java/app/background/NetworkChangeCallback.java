/*
 * A connectivity callback that, on any capability change or network loss, posts a mode 1
 * BackgroundTask to the monitor's handler. That task re-reads the active network and sends whether
 * it is validated to the event sink.
 */
package app.background;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final EventChannel.EventSink callback;
    public final NetworkHandler holder;

    public NetworkChangeCallback(NetworkHandler networkMonitor, EventChannel.EventSink boolCallback) {
        this.holder = networkMonitor;
        this.callback = boolCallback;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        NetworkHandler networkMonitor = this.holder;
        // The capabilities passed in are not used. The posted task reads them again on the
        // handler's thread, and it emits only while this callback is still the monitor's
        // registered one.
        networkMonitor.handler.post(new BackgroundTask(networkMonitor, this, this.callback, 1));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NetworkHandler networkMonitor = this.holder;
        networkMonitor.handler.post(new BackgroundTask(networkMonitor, this, this.callback, 1));
    }
}
