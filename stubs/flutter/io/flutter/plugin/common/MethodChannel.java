// Stand-in for Flutter's MethodChannel: a named channel on the stand-in messenger.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;

/**
 * Result lacks Flutter's error(code, message, details), and arguments pass unencoded, with no
 * codec.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }
}
