// Stand-in for the Flutter engine's BinaryMessenger: no codec and no Dart VM. Channels register
// their handlers here, and what native code sends to Dart is kept in sentToDart, so the start
// example or a test can play the Dart side.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** Each entry: channel name, then the MethodCall that native code invoked on Dart. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    /** Plays a Dart call on a channel; the handler's answer lands in the returned Reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Sends a raw message to Dart; the stand-in has no codec or Dart side for it. */
    public void send(String channel, java.nio.ByteBuffer message) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** A MethodChannel.Result that keeps what it was told. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done, implemented = true;
        public volatile Object value;
        public volatile String errorCode, errorMessage;

        @Override public void success(Object result) { value = result; done = true; }

        @Override public void error(String code, String message, Object details) {
            errorCode = code; errorMessage = message; done = true;
        }

        @Override public void notImplemented() { implemented = false; done = true; }
    }
}
