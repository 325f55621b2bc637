package app.background;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import app.callbacks.BoolCallback;
import app.checks.Checks;
import app.network.NetworkMonitor;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final BoolCallback callback;
    public final NetworkMonitor holder;

    public NetworkChangeCallback(NetworkMonitor networkMonitor, BoolCallback boolCallback) {
        this.holder = networkMonitor;
        this.callback = boolCallback;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Checks.checkNotNullParameter(network, "network");
        Checks.checkNotNullParameter(networkCapabilities, "capabilities");
        NetworkMonitor networkMonitor = this.holder;
        ((Handler) networkMonitor.handler).post(new BackgroundTask(networkMonitor, this, this.callback, 1));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Checks.checkNotNullParameter(network, "network");
        NetworkMonitor networkMonitor = this.holder;
        ((Handler) networkMonitor.handler).post(new BackgroundTask(networkMonitor, this, this.callback, 1));
    }
}
