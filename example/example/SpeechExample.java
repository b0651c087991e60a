// The example start: plays the Dart app's part against the service stand-in, under Robolectric.
// It starts MainActivity (which registers SpeechPlugin through the stand-in engine), gives the
// device its ANDROID_ID, calls the "smart_speech_sdk" channel as the Dart app does and prints each
// event Dart receives, one a line; it ends after onResult or onError. Inputs are -D properties:
//   server, appId, secret, text, wav (16 kHz mono 16-bit), lang (enUS|zhHans|jaJP), mode (0..8),
//   source (feed|mic), set (optional "engineSetX:value,..."), oral (optional oral mode, OralOnLine),
//   flow (optional: "cancel" runs a session that is cancelled, then engineDestroy and engineCreate
//   before the real one; "early-stop" stops without waiting for the task to start).
// See README.md for the command.
package example;

import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import cn.dalvetor.mls_pth.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class SpeechExample {
    private final List<String> received = new CopyOnWriteArrayList<>();
    private BinaryMessenger dart;
    /** Where the events that follow the latest call begin. */
    private int mark;

    @Test
    public void run() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.setDartReceiver((channel, method, arguments) -> {
            boolean audio = method.equals("onGetAudio");
            System.out.println("event " + method + " " + (audio ? ((byte[]) ((Map<?, ?>) arguments).get("data")).length + " bytes of PCM" : arguments));
            received.add(method);
        });
        String flow = System.getProperty("flow", "");
        call("engineSetServerAPI", System.getProperty("server"));
        create();
        if (flow.equals("cancel")) {
            call("engineStart");
            await("onWsStart", "onError");
            call("engineFeed", wav);
            call("engineCancel");
            call("engineDestroy");
            create();
        }
        if ("mic".equals(System.getProperty("source"))) {
            byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
            int[] read = {0};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    int n = Math.min(size, pcm.length - read[0]);
                    System.arraycopy(pcm, read[0], data, offset, n);
                    read[0] += n;
                    return n;
                }
            });
            call("engineStartRecorder");
            await("onWsStart", "onError");
            while (read[0] < pcm.length) idle();
        } else {
            call("engineStart");
            if (flow.equals("early-stop")) {
                for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) idle();
            } else {
                await("onWsStart", "onError");
            }
            for (int i = 0; i < wav.length; i += 7680) call("engineFeed", Arrays.copyOfRange(wav, i, Math.min(wav.length, i + 7680)));
        }
        call("engineStop");
        await("onResult", "onError");
    }

    /** engineCreate, then the language, the text and the other settings. */
    private void create() throws Exception {
        String oral = System.getProperty("oral", "OralOnLine");
        call("engineCreate", "", System.getProperty("secret"), System.getProperty("mode", "1"), oral, oral, oral, "EN", "example-user",
                System.getProperty("appId"));
        await("engineInitState");
        call("engineSetLangType", System.getProperty("lang", "enUS"));
        call("engineSetParamsJson", new JSONObject().put("text", System.getProperty("text", "")).toString());
        for (String setting : System.getProperty("set", "").split(",")) {
            if (setting.isEmpty()) continue;
            String name = setting.split(":")[0], text = setting.split(":", 2)[1];
            call(name, TEXT_SETTERS.contains(name) ? text : value(text));
        }
    }

    /** The setters to which the Dart app sends text. */
    private static final List<String> TEXT_SETTERS = List.of("engineSetPrecision", "engineSetClientData", "engineSetUserId",
            "engineSetAudioSavePath", "engineSetLangType", "engineSetParamsJson", "engineSetServerAPI");

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        if (text.matches("-?\\d+")) return Integer.valueOf(text);
        if (text.matches("-?\\d*\\.\\d+")) return Double.valueOf(text);
        return text;
    }

    private void call(String method, Object... args) {
        mark = received.size();
        dart.invokeMethod("smart_speech_sdk", method, args.length == 0 ? null : new ArrayList<>(Arrays.asList(args)),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println("answer " + method + " " + result);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("answer " + method + " not implemented");
                    }
                });
    }

    /** Waits for one of the methods among the events since the latest call. */
    private void await(String... methods) {
        long end = System.currentTimeMillis() + 60000;
        while (received.subList(mark, received.size()).stream().noneMatch(Arrays.asList(methods)::contains)
                && System.currentTimeMillis() < end) idle();
    }

    /** Runs the main looper with its clock following real time, as on a device. */
    private static void idle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
