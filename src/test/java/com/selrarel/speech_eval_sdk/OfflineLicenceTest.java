/*
 * Robolectric test, run against the stub service from AppWithService, of what happens when either
 * oral type given to create is an offline one. The licence check answers -40002, and the refusal
 * is logged with ONLINE_OTHER_ERROR's code. An offline session started afterwards fails with
 * ACTIVATION_EXPIRED, and no task reaches the service.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppWithService;

@RunWith(RobolectricTestRunner.class)
public class OfflineLicenceTest extends AppWithService {
    /** Runs the main looper until the n-th invocation of method with that code, or fails. */
    private Map<String, Object> awaitCode(String method, String code, int n) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Matching events are counted from the start on each pass, so earlier events with the
            // same code are not taken for the n-th.
            int seen = 0;
            for (int i = 0; i < dart.count(method); i++) {
                Map<String, Object> event = dart.event(method, i);
                if (code.equals(event.get("code")) && ++seen == n) return event;
            }
            dart.idle(10);
        }
        throw new AssertionError("no " + method + " " + code + " #" + n + "; got " + dart.order());
    }

    @Test
    public void offlineOralModesAreRefusedALicenceAndOfflineSessionsWithThem() throws Exception {
        dart.create("secret-1", "app-1", 1, "OralTypeMixed", "OralOnLine", "");
        awaitCode("engineInitState", "00000", 1);
        // The online init succeeds first, then the licence refusal follows as a separate init
        // state.
        assertEquals("licence check refused", awaitCode("engineInitState", "-40002", 1).get("msg"));
        File[] errors = Reporter.getLogDir(RuntimeEnvironment.getApplication()).listFiles((dir, name) -> name.endsWith("_error.log"));
        String log = Files.readString(errors[0].toPath());
        assertTrue(log, log.contains(EvalStatus.ONLINE_OTHER_ERROR.getCode()) && log.contains("-40002"));
        dart.call("engineSetOnline", false);
        dart.call("engineStart");
        awaitCode("onError", EvalStatus.ACTIVATION_EXPIRED.getCode(), 1);

        dart.create("secret-1", "app-1", 1, "OralOnLine", "OralOffLine", "");
        // The second create's refusal is the second -40002 event in this test.
        awaitCode("engineInitState", "-40002", 2);
        dart.call("engineSetLangType", "zhHans");
        dart.call("engineStart");
        awaitCode("onError", EvalStatus.ACTIVATION_EXPIRED.getCode(), 2);
        dart.idle(300);
        // None of the offline starts produced a task start, a result, or a start message at the
        // stub.
        assertEquals(0, dart.count("onWsStart") + dart.count("onResult") + stub.starts.size());
    }
}
