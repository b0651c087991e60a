/*
 * Robolectric tests, run against the service stub from AppWithService, for what the engine does
 * when its usual path fails. They cover HTTP evaluation when WebSocket is switched off or refused,
 * a result timeout after stop, warnings and errors tied to audio length, and how token requests
 * are cached, refreshed, retried and reported at create time. engineInitState events accumulate
 * over a test, so each create helper call passes its own ordinal to wait for its answer.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppWithService;
import testing.Audio;

@RunWith(RobolectricTestRunner.class)
public class FallbackAndErrorTest extends AppWithService {
    /** engineCreate; returns the code of the n-th engineInitState. */
    private Object create(int n, long ms) {
        return create("secret-1", n, ms);
    }

    private Object create(String secret, int n, long ms) {
        dart.call("engineSetParamsJson", "{\"text\":\"hello world\"}");
        dart.create(secret, "app-1", 1, "OralOnLine", "OralOnLine", "");
        return dart.await("engineInitState", n, ms).get("code");
    }

    /** A session whose task has started: returns its taskId. */
    private Object started(byte[] audio) {
        // The taskId comes from onWsStart, so audio is fed only after the task has started.
        assertEquals("00000", create(1, 20000));
        dart.call("engineStart");
        Object taskId = dart.await("onWsStart").get("taskId");
        dart.call("engineFeed", audio);
        return taskId;
    }

    /** An HTTP session: its result's payload, after checking it is online and its WAV went to the api path. */
    private JSONObject httpSession(int n, byte[] pcm) throws Exception {
        dart.call("engineStart");
        dart.call("engineFeed", pcm);
        dart.idle(1000);
        dart.call("engineStop");
        Map<String, Object> result = dart.await("onResult", n, 20000);
        assertEquals(true, result.get("online"));
        // stub.apiPaths accumulates over the test, so the n-th session expects n paths in all.
        assertEquals(n, stub.apiPaths.size());
        return new JSONObject((String) result.get("result"));
    }

    @Test
    public void withoutWebSocketTheUnsavedSessionWavIsEvaluatedOverHttp() throws Exception {
        assertEquals("00000", create(1, 20000));
        dart.call("engineSetEnableWS", false);
        JSONObject payload = httpSession(1, Audio.tone(500, 8000));
        assertEquals(List.of(), stub.wsPaths);
        // 500 ms of 16 kHz 16-bit audio is 500 × 32 = 16000 bytes.
        assertEquals(16000, payload.getInt("bytes"));
        dart.call("engineSetEnableWS", true);
        // With WebSocket on but refused, the engine tries the ws path once and then sends the same
        // session over HTTP.
        stub.refuseWebSocket = true;
        payload = httpSession(2, Audio.tone(750, 8000));
        assertEquals(List.of("/soe/en-US/SENTENCE/v2/ws"), stub.wsPaths);
        assertEquals(List.of("/soe/en-US/SENTENCE/v2/api", "/soe/en-US/SENTENCE/v2/api"), stub.apiPaths);
        // 750 ms × 32 bytes per ms = 24000.
        assertEquals(24000, payload.getInt("bytes"));
        assertEquals(750, payload.getInt("duration"));
        assertEquals("hello world", payload.getString("text"));
        // A refused WebSocket never yields onWsStart, and with saving off no WAV is reported.
        assertEquals(0, dart.count("onWsStart"));
        assertEquals(0, dart.count("onSaveAudioFile"));
    }

    @Test
    public void anHttpSessionAfterAWebSocketSessionOfTheSameEngineGetsItsResult() throws Exception {
        started(Audio.tone(500, 8000));
        dart.call("engineStop");
        dart.await("onResult");
        dart.call("engineSetEnableWS", false);
        dart.call("engineStart");
        dart.call("engineFeed", Audio.tone(750, 8000));
        dart.idle(1000);
        dart.call("engineStop");
        Map<String, Object> result = dart.await("onResult", 2, 20000);
        assertEquals(List.of("/soe/en-US/SENTENCE/v2/api"), stub.apiPaths);
        // 24000 bytes is the second session's 750 ms alone; none of the first session's 16000
        // bytes were carried over.
        assertEquals(24000, new JSONObject((String) result.get("result")).getInt("bytes"));
    }

    @Test
    public void noResultAfterStopTimesOutAndTheErrorIsUploaded() {
        stub.silentAfterStop = true;
        Object taskId = started(Audio.tone(240, 8000));
        dart.call("engineStop");
        // Half a second after stop is too early for the timeout error.
        dart.idle(500);
        assertEquals(0, dart.count("onError"));
        // Advancing the main looper's clock by six seconds lets the pending timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Map<String, Object> error = dart.await("onError");
        assertEquals("23112", error.get("code"));
        assertEquals(EvalStatus.RESULT_TIMEOUT.getMessage(), error.get("msg"));
        assertEquals(taskId, error.get("taskId"));
        long end = System.currentTimeMillis() + 20000;
        // The error log goes up in the background, so poll for up to 20 s until an upload's data
        // field holds 23112.
        while (stub.logUploads.stream().noneMatch(f -> f.getOrDefault("data", "").contains("23112"))) {
            assertTrue("no log upload of 23112", System.currentTimeMillis() < end);
            dart.idle(10);
        }
    }

    @Test
    public void audioShorterThanMiniGetsAWarning() {
        // With mini at 1000, 240 ms of audio draws the 23203 warning, and the session still ends
        // with a result.
        dart.call("engineSetMini", 1000);
        Object taskId = started(Audio.tone(240, 8000));
        dart.call("engineStop");
        Map<String, Object> warning = dart.await("onWarning");
        assertEquals(Map.of("code", "23203", "msg", "audio too short", "taskId", taskId), warning);
        dart.await("onResult");
    }

    @Test
    public void tooMuchAudioGetsAnErrorMidSession() {
        // The stub accepts 300 ms. Feeding 600 ms without stop raises the error during the
        // session, tagged with its taskId.
        stub.maxAudioMs = 300;
        Object taskId = started(Audio.tone(600, 8000));
        Map<String, Object> error = dart.await("onError");
        assertEquals(Map.of("code", "23202", "msg", "audio length exceeds limit", "taskId", taskId), error);
    }

    @Test
    public void aCachedTokenIsUsedAndRefreshedWithinThreeDaysOfExpiry() {
        // A token with two days left falls inside the three-day refresh window; the next token
        // lasts thirty days, outside it.
        stub.tokenLifetimeSeconds = 2L * 24 * 3600;
        assertEquals("00000", create(1, 20000));
        stub.tokenLifetimeSeconds = 30L * 24 * 3600;
        // The second create answers at once from the cached token (state 2), then refreshes it in
        // the background and reports state 3.
        assertEquals("00000", create(2, 20000));
        assertEquals("00000", dart.await("engineInitState", 3, 20000).get("code"));
        assertEquals(2, stub.tokenRequests.get());
        // With a thirty-day token cached, a fourth create neither requests a token nor reports an
        // extra init state.
        assertEquals("00000", create(4, 20000));
        dart.idle(500);
        assertEquals(2, stub.tokenRequests.get());
        assertEquals(4, dart.count("engineInitState"));
    }

    @Test
    public void anExpiredTokenIsRequestedAgainUpToThreeTimes() {
        stub.tokenLifetimeSeconds = 0;
        assertEquals("00000", create(1, 20000));
        stub.dropTokenRequests = true;
        // With requests dropped, 11010 comes only after the retries. Hence the 30 s wait, and a
        // count of at least the first request plus three.
        assertEquals("11010", create(2, 30000));
        assertTrue(stub.tokenRequests.get() >= 1 + 3);
    }

    @Test
    public void aRefusedOrUnreadableTokenAnswerIsReportedAndLeavesTheCachedTokenInPlace() {
        // A wrong secret gives 11012 and a failing proxy gives 11014.
        assertEquals("11012", create("wrong-secret", 1, 20000));
        stub.tokenBehindFailingProxy = true;
        assertEquals("11014", create(2, 20000));
        stub.tokenBehindFailingProxy = false;
        stub.tokenLifetimeSeconds = 2L * 24 * 3600;
        assertEquals("00000", create(3, 20000));
        // The wrong secret still succeeds from the cached two-day token, while its background
        // refresh is refused.
        assertEquals("00000", create("wrong-secret", 4, 20000));
        while (stub.tokenRequests.get() < 4) dart.idle(10);
        dart.idle(500);
        // The refused refresh left the cached token in place, so a fifth create also succeeds.
        assertEquals("00000", create("wrong-secret", 5, 20000));
    }

    @Test
    public void withoutANetworkCreateReportsNoNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, create fails with 13011 before any token request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("13011", create(1, 20000));
        assertEquals(0, stub.tokenRequests.get());
    }
}
