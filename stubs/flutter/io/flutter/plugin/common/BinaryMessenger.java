// Stand-in for Flutter's messenger between Dart and the platform. Whoever plays the Dart app calls
// invokeMethod to reach a channel's handler, and receives what the platform side invokes through
// its DartReceiver.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface DartReceiver {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dartReceiver;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, String method, Object arguments) {
        if (dartReceiver != null) {
            dartReceiver.onInvoke(channel, method, arguments);
        }
    }

    /** A call from Dart; with no handler on the channel it is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }
}
