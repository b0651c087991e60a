/*
 * Robolectric tests of online evaluation over WebSocket against the stub service from
 * AppWithService. They cover creating with a token, feeding audio or microphone input, realtime
 * results, settings carried into the start message, saving a WAV, cancel and re-create, and a stop
 * issued before the task starts. Helpers count callbacks already received, so repeated creates and
 * sessions in one test wait for the new event.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import testing.AppWithService;
import testing.Audio;

@RunWith(RobolectricTestRunner.class)
public class OnlineEvaluationTest extends AppWithService {
    private void create() {
        // n is one past the init states so far, so a second create waits for its own answer.
        int n = dart.count("engineInitState") + 1;
        dart.call("engineSetParamsJson", "{\"text\":\"hello world\"}");
        dart.create("secret-1", "app-1", 1, "OralOnLine", "OralOnLine", "");
        assertEquals("00000", dart.await("engineInitState", n, 20000).get("code"));
    }

    private JSONObject result(int n) throws Exception {
        Map<String, Object> event = dart.await("onResult", n, 20000);
        assertEquals(true, event.get("online"));
        return new JSONObject((String) event.get("result"));
    }

    /** engineStart, feeds once the task has started, engineStop. */
    private void session(byte[]... chunks) {
        dart.call("engineStart");
        // Feeding waits for the next onWsStart, that is, until the task has started.
        dart.await("onWsStart", dart.count("onWsStart") + 1, 20000);
        for (byte[] chunk : chunks) dart.call("engineFeed", chunk);
        dart.call("engineStop");
    }

    @Test
    public void createFetchesATokenOrReportsWhyNot() {
        // An empty secret is reported as 23121.
        dart.create("", "app-1", 1, "OralOnLine", "OralOnLine", "");
        assertEquals("23121", dart.await("engineInitState").get("code"));
        dart.create("wrong", "app-1", 1, "OralOnLine", "OralOnLine", "");
        Map<String, Object> refused = dart.await("engineInitState", 2, 20000);
        assertEquals("11012", refused.get("code"));
        assertEquals(EvalStatus.SIGNATURE_ERROR.getMessage(), refused.get("msg"));
        create();
    }

    @Test
    public void fedAudioIsEvaluatedOnline() throws Exception {
        create();
        session(Audio.tone(240, 500), Audio.tone(240, 8000), Audio.tone(240, 8000), Audio.wav(Audio.tone(300, 8000)));
        JSONObject payload = result(1);
        assertEquals("hello world", payload.getString("text"));
        // The counts fit 60 ms frames: 240 × 3 + 300 = 1020 ms, and 1020 / 60 = 17.
        assertEquals(17, payload.getInt("frames"));
        // Each fed chunk gives one volume callback, and the amplitude 500 chunk reads quieter than
        // the 8000 one.
        assertEquals(4, dart.count("onGetVolume"));
        assertTrue((double) dart.event("onGetVolume", 0).get("volume") < (double) dart.event("onGetVolume", 1).get("volume"));
        // A non-empty payload requires both onStartRecording and onStopSending to have fired.
        assertEquals(payload.length() > 0, dart.order().containsAll(Arrays.asList("onStartRecording", "onStopSending")));
        assertEquals(stub.starts.size(), 1);
    }

    @Test
    public void realtimeResultsComeBeforeTheResult() throws Exception {
        create();
        dart.call("engineSetRealtime", true);
        session(Audio.tone(480, 8000));
        result(1);
        int realtime = dart.order().indexOf("onRealtimeResult");
        assertTrue(realtime >= 0 && realtime < dart.order().indexOf("onResult"));
    }

    @Test
    public void microphoneAudioIsEvaluated() throws Exception {
        create();
        byte[] speech = Audio.tone(960, 8000);
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Hands out the tone in order until it is used up, then returns 0.
                int n = Math.min(size, speech.length - read[0]);
                System.arraycopy(speech, read[0], data, offset, n);
                read[0] += n;
                return n;
            }
        });
        dart.call("engineStartRecorder");
        dart.await("onWsStart");
        dart.await("onGetAudio", 4, 20000);
        byte[] first = (byte[]) dart.event("onGetAudio", 0).get("data");
        // The first audio callback must begin with the tone's first bytes.
        assertArrayEquals(Arrays.copyOf(speech, first.length), first);
        dart.call("engineStop");
        // 960 ms in 60 ms frames gives 16.
        assertEquals(16, result(1).getInt("frames"));
        assertEquals(4, dart.count("onGetVolume"));
        assertEquals(1, dart.count("onStartRecording"));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void everySettingReachesTheStartMessage() throws Exception {
        // Settings must survive a decimal-comma locale, for example ratio 1.5 and precision "0.5".
        Locale.setDefault(Locale.GERMANY); // decimal comma; Robolectric resets the locale per test
        dart.call("engineSetLangType", "zhHans");
        dart.call("engineSetParamsJson", "{\"text\":\"你好\",\"symbol\":1}");
        dart.create("secret-1", "app-1", 2, "OralOnLine", "OralOnLine", "");
        dart.await("engineInitState");
        Object[][] settings = {{"engineSetLooseness", 3, "looseness"}, {"engineSetMaxPrefixSilence", 4, "maxPrefixSilence"},
                {"engineSetMaxPrefixSilenceMs", 500, "maxPrefixSilenceMs"}, {"engineSetMaxSuffixSilenceMs", 600, "maxSuffixSilenceMs"},
                {"engineSetSampleRate", 8000, "sampleRate"}, {"engineSetScale", 10, "scale"}, {"engineSetRatio", 1.5, "ratio"},
                {"engineSetPrecision", "0.5", "precision"}, {"engineSetResponseTimeout", 7, "responseTimeout"},
                {"engineSetConnectTimeout", 8, "connectTimeout"}, {"engineSetConnti", 1, "connti"},
                {"engineSetAudioUrl", true, "audioUrl"}, {"engineSetClientData", "client-9", "clientData"},
                {"engineSetPauseInterval", 300, "pauseInterval"}, {"engineSetRealtime", true, "realtime"},
                {"engineSetMini", 200, "mini"}, {"engineSetUserId", "user-9", "userId"}};
        for (Object[] setting : settings) dart.call((String) setting[0], setting[1]);
        session(Audio.tone(120, 8000));
        result(1);
        JSONObject start = stub.starts.get(0);
        // Each value reaches the start message unchanged, under its key and with its type.
        for (Object[] setting : settings) assertEquals(setting[2] + "", setting[1], start.get((String) setting[2]));
        assertEquals("zh-cmn-Hans-CN", start.getString("langType"));
        assertEquals("你好", start.getJSONObject("params").getString("text"));
        // Chinese with 2 as create's third argument picks the CHAPTER path, where the other tests'
        // 1 gives SENTENCE.
        assertEquals("/soe/zh-cmn-Hans-CN/CHAPTER/v2/ws", stub.wsPaths.get(0));
    }

    @Test
    public void savedAudioIsAWholeWavFile() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wav");
        create();
        dart.call("engineSetSaveAudio", true);
        dart.call("engineSetAudioSavePath", folder.getPath());
        session(Audio.tone(250, 8000));
        result(1);
        File wav = new File((String) dart.await("onSaveAudioFile").get("path"));
        assertEquals(folder, wav.getParentFile());
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // 250 ms at 32 bytes per ms is 8000 data bytes after a 44-byte header.
            assertEquals(44 + 8000, file.length());
            file.seek(4);
            // WAV fields are little-endian and RandomAccessFile reads big-endian, hence
            // reverseBytes. The RIFF size is the file length minus 8, and the data size at offset
            // 40 is 8000.
            assertEquals(file.length() - 8, Integer.reverseBytes(file.readInt()));
            file.seek(40);
            assertEquals(8000, Integer.reverseBytes(file.readInt()));
        }
    }

    @Test
    public void cancelDropsTheSessionAndDestroyThenCreateStartsAgain() throws Exception {
        create();
        dart.call("engineStart");
        dart.await("onWsStart");
        dart.call("engineFeed", Audio.tone(240, 8000));
        dart.call("engineCancel");
        // The test allows 1.5 s for a result that must never come.
        dart.idle(1500);
        assertNull(dart.event("onResult", 0));
        dart.call("engineDestroy");
        dart.create("secret-1", "app-1", 1, "OralOnLine", "OralOnLine", "");
        // After destroy, the new create's answer is the second init state.
        dart.await("engineInitState", 2, 20000);
        dart.call("engineSetParamsJson", "{\"text\":\"again\"}");
        session(Audio.tone(240, 8000));
        // The re-created engine takes the new text, and its result is the first onResult.
        assertEquals("again", result(1).getString("text"));
    }

    @Test
    public void stopBeforeTheTaskStartsIsSentOnceItStarts() throws Exception {
        create();
        // The stub holds back its started answer for 1.5 s.
        stub.startedDelayMs = 1500;
        dart.call("engineStart");
        while (stub.starts.isEmpty()) dart.idle(10);
        dart.call("engineFeed", Audio.tone(240, 8000));
        dart.call("engineStop");
        // Feed and stop were both issued before onWsStart.
        assertNull(dart.event("onWsStart", 0));
        assertNotNull(dart.await("onWsStart"));
        // All 240 ms, four 60 ms frames, were sent once the task started.
        assertEquals(4, result(1).getInt("frames"));
    }
}
