/*
 * Robolectric tests that call RequestBuilder directly against a fresh SpeechEval singleton, in the
 * order an offline session uses. startStream loads a model from a config file under
 * res/model/soe/<language code>, and startEvaluation checks the text. sendAudioFrame feeds PCM and
 * reports realtime results and over-limit audio through an EvalListener. finishStream delivers the
 * native result, which buildRequest wraps into a request with the task id and app id. Listener
 * callbacks collect into lists and a counter that the tests check after each call.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Audio;

/** The offline engine behind the licence check, called as SpeechEval.startOffline/feedOfflineAudio/finishOfflineAudio do. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestBuilder builder = new RequestBuilder();
    private final List<String> realtime = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private File root;
    private SpeechEval eval;
    private int limits;

    @Before
    public void newEngine() throws Exception {
        // Clears any singleton left by earlier tests before this test creates its own.
        dropEngine();
        eval = SpeechEval.getInstance(context);
        root = new File(context.getFilesDir(), "res");
    }

    /** Resets the singleton as DartApp does, so no test sees another's settings. */
    @After
    public void dropEngine() throws Exception {
        Field instance = SpeechEval.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private File config(SpeechEval.Language language, String text) throws Exception {
        // The config path the engine reads is root, then model/soe/<code>/config.
        File config = new File(root, "model/soe/" + language.getCode() + "/config");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), text);
        return config;
    }

    private int init(SpeechEval.Language language) throws Exception {
        SpeechEval.EvalParams p = eval.params;
        // Only the code of the returned JSON is checked: 0 when the model loads, negative on a
        // config problem.
        return new JSONObject(builder.startStream(eval, context, root.getPath(), language.getCode(), p.getSampleRate(), p.getPrecision())).getInt("code");
    }

    private int start(String text) throws Exception {
        SpeechEval.EvalParams p = eval.params;
        // Every other argument comes from the current params, so setters called before start reach
        // the engine.
        return new JSONObject(builder.startEvaluation(eval, context, root.getPath(), p.getLangType(), p.getMode(), p.getSampleRate(), 1, 16,
                text, p.getPrecision(), true, () -> { }, p.getRealtime(), p.getLooseness(), p.getMaxPrefixSilenceMs(),
                p.getMaxSuffixSilenceMs(), p.getPauseInterval(), p.getConnti(), p.getClientData(), p.getScale())).getInt("code");
    }

    private void feed(byte[] chunk) {
        // Only onRealtimeResult and onLimitExceeded are recorded; the other callbacks are ignored.
        builder.sendAudioFrame(eval, chunk, eval.params.getLangType(), 0, eval.params.getMode(), false, new EvalSession.EvalListener() {
            @Override
            public void onInactive() {
            }

            @Override
            public void onRealtimeResult(String result) {
                realtime.add(result);
            }

            @Override
            public void onFastData(byte[] data) {
            }

            @Override
            public void onLimitExceeded() {
                limits++;
            }
        });
    }

    private void finish() {
        builder.finishStream(eval, false, eval.params.getLangType(), 0, new EvalSession.ResultListener() {
            @Override
            public void onInactive() {
            }

            @Override
            public void onResult(String result) {
                results.add(result);
            }

            @Override
            public void onFinishing() {
            }

            @Override
            public void onFast() {
            }
        });
    }

    @Test
    public void modelsLoadFromAReadableConfigAndEnglishAndChineseOnlyOnce() throws Exception {
        // With no config file yet, init gives -90.
        assertEquals(-90, init(SpeechEval.Language.enUS));
        File config = config(SpeechEval.Language.enUS, "");
        // An empty config gives -91.
        assertEquals(-91, init(SpeechEval.Language.enUS));
        config(SpeechEval.Language.enUS, "model=en\nlog-path=logs\n");
        // A model line is enough; log-path resolves next to the config and is created as a
        // directory.
        assertEquals(0, init(SpeechEval.Language.enUS));
        assertTrue(new File(config.getParentFile(), "logs").isDirectory());
        // A key without '=' is tolerated.
        config(SpeechEval.Language.zhHans, "log-path\nmodel=zh\n");
        assertEquals(0, init(SpeechEval.Language.zhHans));
        // Each language is loaded and then its config is deleted. A second init still gives 0 for
        // every language but jaJP, which gives -90 again.
        for (SpeechEval.Language language : SpeechEval.Language.values()) {
            File file = config(language, "model=x\n");
            assertEquals(0, init(language));
            assertTrue(file.delete());
            assertEquals(language + "", language == SpeechEval.Language.jaJP ? -90 : 0, init(language));
        }
    }

    @Test
    public void sessionTextMustBeNonBlankAndAtMostTenThousandCharacters() throws Exception {
        config(SpeechEval.Language.enUS, "model=en\n");
        assertEquals(0, init(SpeechEval.Language.enUS));
        // Whitespace-only text gives 23223 and 10001 characters give 23224; exactly 10000 is
        // accepted.
        assertEquals(23223, start(" \n"));
        assertEquals(23224, start("a".repeat(10001)));
        assertEquals(0, start("a".repeat(10000)));
    }

    @Test
    public void feedsGiveRealtimeResultsUntilTheModeLimitIsPassed() throws Exception {
        config(SpeechEval.Language.enUS, "model=en\n");
        eval.setMode(0);
        eval.setParams(new JSONObject().put("text", "hello"));
        assertEquals(0, init(SpeechEval.Language.enUS));
        assertEquals(0, start(eval.params.getParams().getString("text")));
        // Before setRealtime(true), a feed gives no realtime result.
        feed(Audio.tone(100, 8000));
        assertTrue(realtime.isEmpty());
        eval.setRealtime(true);
        feed(Audio.tone(100, 8000));
        // Bytes count the whole session: two 100 ms feeds of 3200 bytes each make 6400.
        assertEquals(6400, new JSONObject(realtime.get(0)).getJSONObject("result").getInt("bytes"));
        // 32 × 210001 bytes is 210001 ms of 16 kHz 16-bit audio and passes the mode 0 limit. The
        // feed after it is over the limit too, so limits ends at 2 and no new realtime result
        // comes.
        feed(new byte[32 * 210001]);
        feed(Audio.tone(100, 8000));
        assertEquals(2, limits);
        assertEquals(1, realtime.size());
    }

    @Test
    public void finishGivesTheNativeResultBuiltIntoTheRequest() throws Exception {
        // Under a decimal-comma locale, the request must still write 2.5 with a point.
        Locale.setDefault(Locale.GERMANY); // decimal comma; Robolectric resets the locale per test
        eval.setLanguage(SpeechEval.Language.zhHans);
        eval.setMode(1);
        eval.setScale(2.5f);
        eval.setParams(new JSONObject().put("text", "你好世界"));
        config(SpeechEval.Language.zhHans, "model=zh\n");
        assertEquals(0, init(SpeechEval.Language.zhHans));
        assertEquals(0, start("你好世界"));
        feed(Audio.tone(1000, 8000));
        finish();
        JSONObject result = new JSONObject(results.get(0)).getJSONObject("result");
        assertEquals("你好世界", result.getString("text"));
        // 1000 ms × 32 bytes per ms = 32000.
        assertEquals(32000, result.getInt("bytes"));
        assertTrue(result.has("overall"));
        String built = builder.buildRequest(context, eval.currentSessionId, results.get(0), eval.params, "app-1");
        // setScale(2.5f) appears as ratio 2.5. It is checked on the raw text, so a locale comma
        // would fail.
        assertTrue(built, built.contains("\"ratio\":2.5,"));
        JSONObject request = new JSONObject(built);
        assertEquals(eval.currentSessionId, request.getString("taskId"));
        // The request copies overall from the native result.
        assertEquals(result.getInt("overall"), request.getInt("overall"));
        JSONObject params = request.getJSONObject("params");
        assertEquals("app-1", params.getJSONObject("connection").getString("appId"));
        assertEquals("你好世界", params.getJSONObject("request").getJSONObject("params").getString("text"));
    }
}
