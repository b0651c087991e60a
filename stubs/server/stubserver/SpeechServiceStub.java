// Stand-in for the speech services the SDK talks to: the token service, the evaluation service
// (WebSocket and HTTP upload), the activation (licence) service and the log-upload service, on
// OkHttp's MockWebServer 4.12.0, bound to 127.0.0.1. Answers are computed
// from what each request carries; nothing is canned.
// Run (after `mvn test-compile`; it lives in test scope):
//   mvn -q exec:java -Dexec.mainClass=stubserver.SpeechServiceStub -Dexec.classpathScope=test \
//       -Dexec.arguments=8080,myAppId=mySecret   [-DstartedDelayMs=N delays each EvaluationStarted]
// It prints "speech service stand-in on http://127.0.0.1:8080" and serves until killed.
// Tests start it in-process: new SpeechServiceStub(Map.of(appId, secret)).start(0), then url().
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechServiceStub {
    private static final Pattern SOE = Pattern.compile("/soe/([^/]+)/([^/]+)/v2/(ws|api)");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final int FRAME_MS = 60; // one Opus frame = 60 ms of 16 kHz audio

    // Test knobs.
    public volatile long tokenLifetimeSeconds = 30L * 24 * 3600;
    public volatile boolean dropTokenRequests, tokenBehindFailingProxy, refuseWebSocket, silentAfterStop;
    public volatile long startedDelayMs;
    public volatile long maxAudioMs = 300_000; // more audio than this -> EvaluationError 23202
    public final AtomicInteger failLogUploads = new AtomicInteger(); // the next n log uploads fail

    // What arrived (every request on these paths, whatever the answer).
    public final AtomicInteger tokenRequests = new AtomicInteger();
    public final List<JSONObject> starts = new CopyOnWriteArrayList<>();
    public final List<String> wsPaths = new CopyOnWriteArrayList<>();
    public final List<String> apiPaths = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> logUploads = new CopyOnWriteArrayList<>(); // those that did not fail
    public final List<Map<String, String>> apiForms = new CopyOnWriteArrayList<>();

    private final Map<String, String> secrets;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "speech-stub-sender");
        t.setDaemon(true);
        return t;
    });

    public SpeechServiceStub(Map<String, String> secretsByAppId) {
        secrets = new HashMap<>(secretsByAppId);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return route(request);
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() {
        sender.shutdownNow();
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> secrets = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) secrets.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        SpeechServiceStub stub = new SpeechServiceStub(secrets);
        stub.startedDelayMs = Long.getLong("startedDelayMs", 0);
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("speech service stand-in on " + stub.url());
        new CountDownLatch(1).await();
    }

    private MockResponse route(RecordedRequest r) throws JSONException {
        String path = r.getPath() == null ? "" : r.getPath().split("\\?", 2)[0];
        Matcher soe = SOE.matcher(path);
        if (path.startsWith("/auth/v2/createToken/")) {
            return token(r, URLDecoder.decode(path.substring("/auth/v2/createToken/".length()), StandardCharsets.UTF_8));
        } else if (path.equals("/auth/v2/activate")) {
            // The licence server always refuses.
            return json(200, status("12198", "activation refused"));
        } else if (path.equals("/log/v1/upload")) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Part p : multipart(r)) fields.put(p.name(), new String(p.data(), StandardCharsets.UTF_8));
            if (failLogUploads.getAndDecrement() > 0) return json(503, status("50300", "log service busy"));
            logUploads.add(fields);
            return json(200, status("00000", "ok"));
        } else if (soe.matches() && soe.group(3).equals("ws")) {
            wsPaths.add(path);
            if (refuseWebSocket) return new MockResponse().setResponseCode(503);
            if (!authorized(r)) return new MockResponse().setResponseCode(401);
            return new MockResponse().withWebSocketUpgrade(new Session(soe.group(2)));
        } else if (soe.matches()) {
            return api(r, path, soe.group(2));
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- token service ----

    private MockResponse token(RecordedRequest r, String appId) throws JSONException {
        tokenRequests.incrementAndGet();
        if (dropTokenRequests) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        if (tokenBehindFailingProxy) return new MockResponse().setResponseCode(502).setBody("<html>502 Bad Gateway</html>");
        String secret = secrets.get(appId);
        if (secret == null) return json(200, status("11013", "appid does not exist").put("data", JSONObject.NULL));
        JSONObject body;
        try {
            body = new JSONObject(r.getBody().readUtf8());
        } catch (JSONException e) {
            body = new JSONObject();
        }
        String expected = Base64.getEncoder().encodeToString(
                hmacSha1("appId=" + appId + "&timestamp=" + body.opt("timestamp"), secret));
        if (!expected.equals(body.optString("signature"))) {
            return json(200, status("11012", "signature error").put("data", JSONObject.NULL));
        }
        long now = System.currentTimeMillis() / 1000, exp = now + tokenLifetimeSeconds;
        JSONObject claims = new JSONObject().put("appId", appId)
                .put("langs", new JSONArray().put("en-US").put("zh-cmn-Hans-CN")).put("exp", exp);
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String token = b64("{\"alg\":\"stub\"}") + "." + b64(claims.toString()) + "." + ByteString.of(nonce).hex();
        issued.add(token);
        JSONObject data = new JSONObject().put("appId", appId).put("token", token)
                .put("expireTime", exp).put("currentTime", now);
        return json(200, status("00000", "ok").put("data", data));
    }

    private boolean authorized(RecordedRequest r) {
        String auth = r.getHeader("Authorization");
        return auth != null && auth.startsWith("Bearer ") && issued.contains(auth.substring(7));
    }

    // ---- evaluation over WebSocket: one Session per connection ----

    private final class Session extends WebSocketListener {
        private final String mode;
        private JSONObject start;
        private String taskId;
        private int frames;
        private long bytes, notBefore; // replies never overtake a delayed EvaluationStarted

        Session(String mode) {
            this.mode = mode;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                String name = msg.optJSONObject("header") == null ? "" : msg.getJSONObject("header").optString("name");
                if (name.equals("StartEvaluation")) {
                    start = msg.optJSONObject("payload") == null ? new JSONObject() : msg.getJSONObject("payload");
                    starts.add(start);
                    taskId = UUID.randomUUID().toString();
                    frames = 0;
                    bytes = 0;
                    notBefore = System.currentTimeMillis() + startedDelayMs;
                    send(ws, new JSONObject().put("header", header("EvaluationStarted", taskId, "00000", null)));
                } else if (name.equals("StopEvaluation")) {
                    stop(ws);
                }
            } catch (JSONException ignored) {
                // unreadable text is ignored, like any message name the service does not know
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString frame) {
            frames++;
            bytes += frame.size();
            if (frames == maxAudioMs / FRAME_MS + 1) { // the first frame past the limit
                try {
                    send(ws, new JSONObject().put("header", header("EvaluationError", taskId, "23202", "audio length exceeds limit")));
                } catch (JSONException ignored) {
                }
                closeLater(ws, "audio length exceeds limit");
                return;
            }
            if (start != null && start.optBoolean("realtime") && (frames - 1) % 5 == 0) {
                try {
                    send(ws, new JSONObject().put("header", header("EvaluationRealtimeResult", taskId, "00000", null))
                            .put("payload", new JSONObject().put("text", text(start.optJSONObject("params"))).put("frames", frames)));
                } catch (JSONException ignored) {
                }
            }
        }

        private void stop(WebSocket ws) throws JSONException {
            if (silentAfterStop) return;
            String id = taskId != null ? taskId : UUID.randomUUID().toString();
            if (frames == 0) {
                send(ws, new JSONObject().put("header", header("EvaluationError", id, "23201", "audio length is 0")));
                closeLater(ws, "audio length is 0");
                return;
            }
            JSONObject p = start == null ? new JSONObject() : start;
            long duration = (long) frames * FRAME_MS;
            if (duration < p.optLong("mini", 0)) {
                send(ws, new JSONObject().put("header", header("EvaluationWarning", id, "23203", "audio too short")));
            }
            String text = text(p.optJSONObject("params"));
            JSONObject result = new JSONObject().put("text", text).put("frames", frames).put("bytes", bytes)
                    .put("duration", duration).put("langType", p.optString("langType")).put("mode", mode)
                    .put("overall", score(text, duration));
            send(ws, new JSONObject().put("header", header("EvaluationResult", id, "00000", null)).put("payload", result));
            send(ws, new JSONObject().put("header", header("EvaluationCompleted", id, "00000", null)));
            closeLater(ws, "evaluation completed");
        }

        private void send(WebSocket ws, JSONObject msg) {
            sender.schedule(() -> ws.send(msg.toString()), delay(), TimeUnit.MILLISECONDS);
        }

        private void closeLater(WebSocket ws, String reason) {
            sender.schedule(() -> ws.close(1000, reason), delay(), TimeUnit.MILLISECONDS);
        }

        private long delay() {
            return Math.max(0, notBefore - System.currentTimeMillis());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null); // complete a close the client started
        }
    }

    // ---- evaluation over HTTP: multipart with the session's WAV in "audioFile" ----

    private MockResponse api(RecordedRequest r, String path, String mode) throws JSONException {
        apiPaths.add(path);
        Map<String, String> form = new LinkedHashMap<>();
        byte[] wav = null;
        for (Part p : multipart(r)) {
            if (p.name().equals("audioFile")) wav = p.data();
            else form.put(p.name(), new String(p.data(), StandardCharsets.UTF_8));
        }
        apiForms.add(form);
        String taskId = UUID.randomUUID().toString();
        if (!authorized(r)) {
            return json(401, new JSONObject().put("header", header("EvaluationError", taskId, "11016", "token invalid")));
        }
        ByteBuffer pcm = wavData(wav);
        if (pcm.remaining() < 2) {
            return json(200, new JSONObject().put("header", header("EvaluationError", taskId, "23201", "audio length is 0")));
        }
        int dataBytes = pcm.remaining();
        double sumSquares = 0;
        int samples = dataBytes / 2;
        for (int i = 0; i < samples; i++) {
            double s = pcm.getShort();
            sumSquares += s * s;
        }
        // Level in dB of the 16-bit samples: 20*log10(rms), rms floored at 1 so silence gives 0 dB.
        double volume = 20 * Math.log10(Math.max(1.0, Math.sqrt(sumSquares / samples)));
        long duration = dataBytes / 32; // 16 kHz * 2 bytes = 32 bytes per ms
        String text;
        try {
            text = text(new JSONObject(form.getOrDefault("params", "{}")));
        } catch (JSONException e) {
            text = "";
        }
        JSONObject payload = new JSONObject().put("text", text).put("bytes", dataBytes).put("duration", duration)
                .put("volume", Math.round(volume * 100) / 100.0).put("langType", form.getOrDefault("langType", ""))
                .put("mode", mode).put("overall", score(text, duration));
        return json(200, new JSONObject().put("header", header("EvaluationResult", taskId, "00000", null)).put("payload", payload));
    }

    /** The PCM of the "data" chunk (little-endian), searched after the 12-byte RIFF header. */
    private static ByteBuffer wavData(byte[] wav) {
        if (wav == null || wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            return ByteBuffer.allocate(0);
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.ISO_8859_1);
            long size = b.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8, left = wav.length - body;
            if (id.equals("data")) {
                // A header never fixed up (size 0 or past the end): take what follows.
                int n = (size == 0 || size > left) ? left : (int) size;
                return ByteBuffer.wrap(wav, body, n).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
            if (size > left) break;
            pos = body + (int) size + (int) (size & 1);
        }
        return ByteBuffer.allocate(0);
    }

    /**
     * Overall score, 0..100, from how the audio's duration fits the text: the text's expected
     * duration is 350 ms per unit, a unit being a Han/kana character or a run of other letters or
     * digits (a word), at least one unit. overall = round(100 * min(duration, expected) /
     * max(duration, expected)); no audio scores 0.
     */
    static int score(String text, long durationMs) {
        int units = 0;
        boolean inWord = false;
        for (int cp : text.codePoints().toArray()) {
            Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
            boolean syllable = sc == Character.UnicodeScript.HAN || sc == Character.UnicodeScript.HIRAGANA
                    || sc == Character.UnicodeScript.KATAKANA;
            boolean letter = !syllable && Character.isLetterOrDigit(cp);
            if (syllable || (letter && !inWord)) units++;
            inWord = letter;
        }
        long expected = 350L * Math.max(1, units);
        if (durationMs <= 0) return 0;
        return (int) Math.round(100.0 * Math.min(durationMs, expected) / Math.max(durationMs, expected));
    }

    // ---- helpers ----

    private record Part(String name, byte[] data) {
    }

    /** Parts of a multipart/form-data body, split as ISO-8859-1 text so file bytes survive. */
    private static List<Part> multipart(RecordedRequest r) {
        List<Part> parts = new ArrayList<>();
        String type = r.getHeader("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) return parts;
        String body = new String(r.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(Pattern.quote("--" + m.group(1)))) {
            if (chunk.startsWith("--")) break; // the closing delimiter
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String headers = chunk.substring(0, h), content = chunk.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String disposition = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line.substring(20);
            }
            Matcher name = NAME.matcher(disposition.trim());
            if (!name.find()) continue;
            // A file part (filename=...) is kept under its field name: "file" (logs), "audioFile".
            parts.add(new Part(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String text(JSONObject params) {
        return params == null ? "" : params.optString("text", "");
    }

    private static JSONObject header(String name, String taskId, String status, String statusText) throws JSONException {
        JSONObject h = new JSONObject().put("namespace", "SpeechEvaluator").put("name", name)
                .put("status", status).put("taskId", taskId);
        return statusText == null ? h : h.put("statusText", statusText);
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmacSha1(String message, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
