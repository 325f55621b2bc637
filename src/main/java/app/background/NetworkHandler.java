package app.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

/**
 * The "jarvis/network" stream: while Dart listens, it is told whether the active network is
 * validated, once at the start and again whenever the default network changes or is lost.
 */
public final class NetworkHandler implements EventChannel.StreamHandler {
    public final ConnectivityManager manager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public NetworkChangeCallback registered;

    public NetworkHandler(Context ctx) {
        this.manager = ctx.getSystemService(ConnectivityManager.class);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        NetworkChangeCallback callback = new NetworkChangeCallback(this, events);
        this.registered = callback;
        this.manager.registerDefaultNetworkCallback(callback);
        // Without a default network no callback comes, so the current state is sent once here.
        this.handler.post(new BackgroundTask(this, callback, events, 1));
    }

    @Override
    public void onCancel(Object arguments) {
        NetworkChangeCallback callback = this.registered;
        if (callback != null) {
            this.registered = null;
            this.manager.unregisterNetworkCallback(callback);
        }
    }
}
