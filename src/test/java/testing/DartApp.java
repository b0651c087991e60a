/*
 * Drives the plugin as the Dart app would under Robolectric: the constructor clears two static
 * instance fields, fixes ANDROID_ID, starts MainActivity and hooks the engine's messenger so each
 * invocation from the platform side is appended to names (channel, method) and events (arguments)
 * at one index. call sends on the smart_speech_sdk channel and returns the answer given before it
 * returns; await polls count while idle pumps the main looper.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.speech.channel.SpeechEvalManager;
import cn.dalvetor.mls_pth.MainActivity;
import com.selrarel.speech_eval_sdk.SpeechEval;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart app: starts MainActivity, calls the plugin's channel and records what it invokes back. */
public class DartApp {
    public static final String DEVICE_ID = "device-0042";
    /**
     * Filled in pairs with events, so entry i of each describes one invocation; copy-on-write lets
     * the receiver append while a test iterates.
     */
    public final List<String[]> names = new CopyOnWriteArrayList<>();
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final ActivityController<MainActivity> activity;
    private final BinaryMessenger messenger;

    public DartApp() {
        // Cleared before the activity starts, so nothing stored in these static fields by an
        // earlier test remains.
        reset(SpeechEvalManager.class, "instance");
        reset(SpeechEval.class, "instance");
        // Written before setup, so the value is in place when the activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = activity.get().getFlutterEngine().getDartExecutor();
        messenger.setDartReceiver((channel, method, arguments) -> {
            names.add(new String[] {channel, method});
            events.add(arguments);
        });
    }

    private static void reset(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // Null target because the field is static; a field not declared in type itself throws,
            // ending as AssertionError.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a channel method with positional arguments; returns what the plugin answered. */
    public Object call(String method, Object... args) {
        // Stays "(no answer)" if the handler has not replied by the time invokeMethod returns; a
        // later reply is lost.
        Object[] answer = {"(no answer)"};
        // No arguments go as null, not an empty list.
        messenger.invokeMethod("smart_speech_sdk", method, args.length == 0 ? null : new ArrayList<>(Arrays.asList(args)),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "(not implemented)";
                    }
                });
        return answer[0];
    }

    /** engineCreate with the nine positional strings the Dart app sends. */
    public void create(String secret, String appId, int mode, String enUsOral, String zhOral, String modelPath) {
        // Order differs from the parameters: modelPath first, appId last, three fixed strings
        // before it.
        call("engineCreate", modelPath, secret, String.valueOf(mode), enUsOral, zhOral, "OralOnLine", "ZH", "user-1", appId);
    }

    public int count(String method) {
        int n = 0;
        for (String[] name : names) if (name[1].equals(method)) n++;
        return n;
    }

    /** Arguments of the n-th (0-based) invocation of method, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> event(String method, int n) {
        for (int i = 0; i < names.size(); i++) {
            // n-- tests before decrementing, so only matches of method count down: n = 1 returns
            // the second match.
            if (names.get(i)[1].equals(method) && n-- == 0) {
                Object args = events.get(i);
                // Non-map arguments, null included, give an empty map; null means fewer than n+1
                // matches.
                return args instanceof Map ? (Map<String, Object>) args : Map.of();
            }
        }
        return null;
    }

    /** Runs the main looper until method has been invoked n times, or fails after ms. */
    public Map<String, Object> await(String method, int n, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (count(method) < n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + method + " #" + n + "; got " + order());
            }
            idle(10);
        }
        // n counts from 1 here, so await(m, 2, ms) returns event(m, 1).
        return event(method, n - 1);
    }

    public Map<String, Object> await(String method) {
        return await(method, 1, 20000);
    }

    /** Idles the main looper for about ms of real time, so that OkHttp threads can post. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public List<String> order() {
        List<String> order = new ArrayList<>();
        for (String[] name : names) order.add(name[1]);
        return order;
    }
}
