/*
 * Runs speech-evaluation sessions through one shared instance. Setters fill an EvalParams object
 * and three oral-mode choices, and startEvaluation stores credentials and authorizes. Each session
 * then goes offline through RequestBuilder, or online to SocketClient over WebSocket or HTTP.
 * Audio enters through writeAudio or a MicRecorder, passes through feed, and ends with resetEngine
 * or cancel. Every event returns through one EvalCallback, which listeners call without a null
 * check, so setEvalCallback must come before startEvaluation and before any session. Errors set
 * hasError and go to both the callback and Reporter.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import audio.PcmUtil;

/**
 * 语音评测SDK入口（单例）：参数设置，在线（WebSocket/HTTP）或离线评测会话，授权与日志。
 */
public class SpeechEval {
    static {
        // The native library loads when the class is first initialized; if it is missing, that
        // first use throws UnsatisfiedLinkError and later uses fail with NoClassDefFoundError.
        System.loadLibrary("speecheval");
    }

    /**
     * Set by getInstance and cleared by release, both under the SpeechEval class lock, which
     * static synchronized methods also hold.
     */
    private static SpeechEval instance;

    /**
     * Each constant carries one language tag, and getCode, getValue and getLangType all return
     * that same tag; the tag feeds authorization, toJson, offlineLanguages and the offline engine
     * calls.
     */
    public enum Language {
        enUS("en-US"), zhHans("zh-cmn-Hans-CN"), jaJP("ja-JP");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return code;
        }

        public String getLangType() {
            return code;
        }
    }

    /** 评测模式，setMode(int)按此顺序取值，名称用于服务地址 */
    public enum EvalMode {
        /**
         * setMode indexes values(), so 0 is WORD and 8 is TOPIC, and an index outside 0..8 throws
         * ArrayIndexOutOfBoundsException; reordering these constants changes what each number
         * means.
         */
        WORD, SENTENCE, CHAPTER, PHONEME, POEM, RECITE, QA, RETELL, TOPIC
    }

    public enum OralMode {
        OralTypeMixed, OralOnLine, OraloffLine, None
    }

    public enum UiLanguage {
        EN, ZH
    }

    /** 服务环境：正式/测试地址，是否明文http */
    public static class LogSettings {
        static boolean isProduction = true;
        static boolean plainHttp;
        /**
         * Host part written by setServerUrl, empty until then.
         */
        private static String productionHost = "";
        private static String testHost = "";

        static String getProductionHost() {
            return productionHost;
        }

        static String getTestHost() {
            return testHost;
        }
    }

    public interface EvalCallback {
        void onRealtimeResult(String result);

        void onStopSending();

        void onResult(String result, boolean online);

        void onWarning(String taskId, String code, String msg);

        void onAudioData(byte[] data);

        void onVolume(double volume);

        void onSaveAudioFile(String path);

        void onInitState(String code, String msg);

        void onError(String taskId, String code, String msg);

        void onWsStart(String taskId);

        void onStartRecording();
    }

    public interface ResultCallback {
        void onStatus(EvalStatus.Status status);
    }

    /** 评测参数 */
    public static class EvalParams {
        /** 提示信息的语言："zh"或"en" */
        private static String language = "zh";
        /**
         * Static, so it is shared by every EvalParams; setVerbose writes it.
         */
        public static boolean logEnabled = true;

        /**
         * These defaults hold until a setter runs: en-US, WORD mode, 16000 Hz, ratio 1, and
         * WebSocket and online both on.
         */
        private Language langType = Language.enUS;
        private EvalMode mode = EvalMode.WORD;
        private int sampleRate = 16000;
        private float ratio = 1;
        private boolean enableWs = true;
        private boolean online = true;
        private boolean saveAudio;
        private boolean audioUrl;
        private boolean realtime;
        private int looseness;
        private int maxPrefixSilence;
        private int maxPrefixSilenceMs;
        private int maxSuffixSilenceMs;
        private int scale;
        private int responseTimeout;
        private int connectTimeout;
        private int connti;
        private int pauseInterval;
        private int mini;
        private int dictType;
        private String precision = "";
        private String outputPath = "";
        private String clientData = "";
        private String userId = "";
        private JSONObject params = new JSONObject();

        public static String getLanguage() {
            return language;
        }

        public Language getLangType() {
            return langType;
        }

        public EvalMode getMode() {
            return mode;
        }

        public EvalMode getEvalMode() {
            return mode;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public float getRatio() {
            return ratio;
        }

        /** 与开始评测JSON中ratio的格式相同 */
        public String getRatioText() {
            // Locale.US keeps '.' as the decimal mark whatever the device locale; the added 0.0001
            // nudges ties upward, so 0.0625 becomes 0.0626 and prints "0.063", where half-even
            // rounding alone prints "0.062", while 1 prints "1".
            return new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US)).format(ratio + 0.0001);
        }

        public boolean getRealtime() {
            return realtime;
        }

        public boolean isRealtime() {
            return realtime;
        }

        public boolean getAudioUrl() {
            return audioUrl;
        }

        public int getLooseness() {
            return looseness;
        }

        public int getMaxPrefixSilence() {
            return maxPrefixSilence;
        }

        public int getMaxPrefixSilenceMs() {
            return maxPrefixSilenceMs;
        }

        public int getMaxSuffixSilence() {
            return 0;
        }

        public int getMaxSuffixSilenceMs() {
            return maxSuffixSilenceMs;
        }

        public int getScale() {
            return scale;
        }

        public int getResponseTimeout() {
            return responseTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getConnti() {
            return connti;
        }

        public int getPauseInterval() {
            return pauseInterval;
        }

        public int getMini() {
            return mini;
        }

        public int getDictType() {
            return dictType;
        }

        public String getPrecision() {
            return precision;
        }

        public String getClientData() {
            return clientData;
        }

        public String getUserId() {
            return userId;
        }

        public JSONObject getParams() {
            return params;
        }

        public boolean getRealtimeFull() {
            return false;
        }

        public boolean getEnableFluencyDict() {
            return false;
        }

        public boolean getPhonemes() {
            return false;
        }

        public boolean getComparison() {
            return false;
        }

        public boolean getRhythm() {
            return false;
        }

        public boolean getClauseSign() {
            return false;
        }

        public boolean getPronunciation() {
            return false;
        }

        public boolean getSymbol() {
            return false;
        }

        public String getAccent() {
            return "";
        }

        public String getDictInput() {
            return "";
        }

        public String getModelVersion() {
            return "";
        }

        public String getZhModelVersion() {
            return "";
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // Keys follow field names, not setter names, so a value given to setTimeout
                // appears under "looseness"; the nested params object goes in as the current
                // JSONObject.
                json.put("langType", langType.getCode()).put("mode", mode.name()).put("sampleRate", sampleRate)
                        .put("ratio", ratio).put("enableWs", enableWs).put("online", online)
                        .put("saveAudio", saveAudio).put("audioUrl", audioUrl).put("realtime", realtime)
                        .put("looseness", looseness).put("maxPrefixSilence", maxPrefixSilence)
                        .put("maxPrefixSilenceMs", maxPrefixSilenceMs).put("maxSuffixSilenceMs", maxSuffixSilenceMs)
                        .put("scale", scale).put("responseTimeout", responseTimeout)
                        .put("connectTimeout", connectTimeout).put("connti", connti)
                        .put("pauseInterval", pauseInterval).put("mini", mini).put("dictType", dictType)
                        .put("precision", precision).put("clientData", clientData).put("userId", userId)
                        .put("params", params);
            } catch (JSONException e) {
                // A JSONException leaves only the keys put before it; the partly filled object is
                // still returned.
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * One EvalParams per instance; setters change it between calls and each session start reads
     * it.
     */
    final EvalParams params = new EvalParams();
    private final Context context;
    private final SocketClient socketClient;
    private final RequestBuilder requestBuilder = new RequestBuilder();
    /**
     * Session statuses from startOffline and the socket start are only logged as "eval-status"
     * events.
     */
    private final ResultCallback resultCallback = status -> EvalLogger.logEvent("eval-status", status.toString());
    private EvalCallback callback;
    private OralMode oralModeFirst = OralMode.None;
    private OralMode oralModeSecond = OralMode.None;
    private OralMode oralModeThird = OralMode.None;
    private String resourcePath = "";
    private String appSecret = "";
    private String appId = "";
    private MicRecorder recorder;
    private RandomAccessFile wavFile;
    private String wavPath = "";
    private String taskId = "";
    /**
     * Cleared by prepareSession at each session start and set by reportError.
     */
    private volatile boolean hasError;
    /**
     * Written by the activation thread in startEvaluation; while false, startOffline reports
     * ACTIVATION_EXPIRED and offline feeding and finishing do nothing.
     */
    private volatile boolean licensed;
    /**
     * Chosen in startSession; it decides whether feed and resetEngine take the offline or online
     * path, and cancel clears it.
     */
    private boolean offlineSession;
    /**
     * Set when an offline en-US session starts and cleared when its result arrives or on cancel;
     * zhResultPending plays the same part for every other language.
     */
    private boolean enUsResultPending;
    private boolean zhResultPending;

    // 离线会话状态，由EvalSession维护
    String prevEnUsSessionId = "";
    String enUsSessionId = "";
    String prevZhSessionId = "";
    String zhSessionId = "";
    String currentSessionId = "";
    long startTime;
    long endTime;
    long lastFeedTime;
    int totalBytes;

    private SpeechEval(Context context) {
        this.context = context;
        // The listener turns socket events into EvalCallback calls and error reports.
        socketClient = new SocketClient(this, new SocketClient.Listener() {
            @Override
            public void onError(String code, String msg) {
                reportError(EvalStatus.of(code, msg));
            }

            @Override
            public void onResult(String result) {
                // Online results always go out with the online flag true.
                callback.onResult(result, true);
            }

            @Override
            public void onRealtimeResult(String result) {
                callback.onRealtimeResult(result);
            }

            @Override
            public void onFinished() {
                EvalLogger.logEvent("ws-finished", taskId);
            }

            @Override
            public void onWarning(String code, String msg) {
                callback.onWarning(taskId, code, msg);
                Reporter.reportOnlineWarning(context, appId, "", taskId, EvalStatus.of(code, msg), params.getLangType());
            }

            @Override
            public void onTaskId(String id) {
                // Stored before forwarding so later warnings and reportError carry this id; it
                // stays empty until this runs.
                taskId = id;
                callback.onWsStart(id);
            }
        });
    }

    /**
     * Only the first call's context counts, and its application context is the one kept; later
     * calls ignore their argument until release clears the instance.
     */
    public static synchronized SpeechEval getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechEval(context.getApplicationContext());
        }
        return instance;
    }

    // ================= 参数设置 =================

    public void setEvalCallback(EvalCallback callback) {
        this.callback = callback;
    }

    public void setUiLanguage(UiLanguage uiLanguage) {
        // Any value other than EN gives "zh"; the field is static, so getI18n and the activation
        // request follow it.
        EvalParams.language = uiLanguage == UiLanguage.EN ? "en" : "zh";
    }

    public void setOralModeFirst(OralMode mode) {
        oralModeFirst = mode;
    }

    public void setOralModeSecond(OralMode mode) {
        oralModeSecond = mode;
    }

    public void setOralModeThird(OralMode mode) {
        oralModeThird = mode;
    }

    public void setLanguage(Language language) {
        params.langType = language;
    }

    public void setMode(int mode) {
        params.mode = EvalMode.values()[mode];
    }

    /**
     * From here on, each setter stores into the EvalParams field its parameter is named after, and
     * toJson and the session starts read that field.
     */
    public void setTimeout(int looseness) {
        params.looseness = looseness;
    }

    public void setPauseTime(int maxPrefixSilence) {
        params.maxPrefixSilence = maxPrefixSilence;
    }

    public void setLevel(int maxPrefixSilenceMs) {
        params.maxPrefixSilenceMs = maxPrefixSilenceMs;
    }

    public void setThreshold(int maxSuffixSilenceMs) {
        params.maxSuffixSilenceMs = maxSuffixSilenceMs;
    }

    public void setSamplingRate(int sampleRate) {
        params.sampleRate = sampleRate;
    }

    public void setScoreType(int scale) {
        params.scale = scale;
    }

    public void setScale(float ratio) {
        params.ratio = ratio;
    }

    public void setRefText(String precision) {
        params.precision = precision;
    }

    public void setSentenceIndex(int responseTimeout) {
        params.responseTimeout = responseTimeout;
    }

    public void setMaxWaitTime(int responseTimeout) {
        // setSentenceIndex and this method both write responseTimeout, so whichever runs last
        // wins.
        params.responseTimeout = responseTimeout;
    }

    public void setMaxDuration(int connectTimeout) {
        params.connectTimeout = connectTimeout;
    }

    public void setMinDuration(int connti) {
        params.connti = connti;
    }

    /**
     * Turning enableWs off sends online sessions to the HTTP path in startSession instead of
     * WebSocket.
     */
    public void setSaveAudio(boolean enableWs) {
        params.enableWs = enableWs;
    }

    /**
     * saveAudio decides whether offline chunks go to the WAV, whether resetEngine deletes it and
     * whether finishRecording reports its path.
     */
    public void setAutoStop(boolean saveAudio) {
        params.saveAudio = saveAudio;
    }

    /**
     * Read in startSession: with OralTypeMixed, false makes the session offline.
     */
    public void setVadEnabled(boolean online) {
        params.online = online;
    }

    public void setOutputPath(String outputPath) {
        params.outputPath = outputPath;
    }

    public void setCompressEnabled(boolean audioUrl) {
        params.audioUrl = audioUrl;
    }

    public void setUserToken(String clientData) {
        params.clientData = clientData;
    }

    /** 解析失败传入null时保留一个空对象 */
    public void setParams(JSONObject json) {
        params.params = json != null ? json : new JSONObject();
    }

    public void setPauseInterval(int pauseInterval) {
        params.pauseInterval = pauseInterval;
    }

    public void setRealtime(boolean realtime) {
        params.realtime = realtime;
    }

    public void setMiniDurationMs(int mini) {
        params.mini = mini;
    }

    public void setUserId(String userId) {
        params.userId = userId;
    }

    public void setWordMode(int dictType) {
        params.dictType = dictType;
    }

    public void setVerbose(boolean verbose) {
        EvalParams.logEnabled = verbose;
    }

    /** 服务地址：http://host:port、https://host 或 host[:port] */
    public void setServerUrl(String url) {
        LogSettings.plainHttp = url.startsWith("http://");
        LogSettings.productionHost = url.replaceFirst("^https?://", "").replaceFirst("/+$", "");
    }

    String getAppKey() {
        return appId;
    }

    String getAppId() {
        return appId;
    }

    public String getI18n() {
        return EvalParams.getLanguage();
    }

    String getResourcePath() {
        return resourcePath;
    }

    String getWavPath() {
        return wavPath;
    }

    boolean hasError() {
        return hasError;
    }

    boolean hasEnUsResult() {
        return enUsResultPending;
    }

    boolean hasZhResult() {
        return zhResultPending;
    }

    /**
     * Returns the Android ID that SpeechEvalAuth gives for the context, not currentSessionId.
     */
    public String getSessionId() {
        return SpeechEvalAuth.getAndroidId(context);
    }

    public MicRecorder getRecorder() {
        // Created on first use and then reused; release drops it so the next call makes a new one.
        if (recorder == null) {
            recorder = new MicRecorder(context);
        }
        return recorder;
    }

    // ================= 初始化与授权 =================

    /** 保存资源路径和应用凭证，获取Token；有离线口语模式时再做设备激活和本地授权校验 */
    public void startEvaluation(String resourcePath, String appSecret, String appId) {
        // The credentials are stored first because the socket listeners, requestAuthCode and every
        // report read appId.
        this.resourcePath = resourcePath;
        this.appSecret = appSecret;
        this.appId = appId;
        EvalLogger.init(context);
        Reporter.uploadPendingLogs(context, appId);
        // Authorization uses the language set at this moment; a later setLanguage does not repeat
        // it.
        socketClient.authorize(context, this, appId, appSecret, params.getLangType().getCode(), new SocketClient.AuthListener() {
            @Override
            public void onSuccess(String authCode) {
                callback.onInitState(EvalStatus.SUCCESS.getCode(), EvalStatus.SUCCESS.getMessage());
            }

            @Override
            public void onError(String status, String statusText) {
                callback.onInitState(status, statusText);
            }
        });
        // Offline activation runs only when some language has a mixed or offline oral mode, on its
        // own thread since requestAuthCode can block for 30 seconds; onInitState can then arrive
        // from this thread as well as from the authorize listener.
        if (offlineLanguages().length > 0) {
            new Thread(() -> {
                AuthorityDataModel auth = requestAuthCode(appId, appSecret, false, true, null);
                EvalStatus.Status status = SpeechEvalAuth.authenticate(this, context, appId, appSecret, auth.getAuthCode(), null);
                // licensed becomes true only when authentication returns SUCCESS; an empty code
                // from a failed activation is still passed to authenticate.
                licensed = EvalStatus.SUCCESS.equals(status);
                callback.onInitState(status.getCode(), status.getMessage());
            }).start();
        }
    }

    /** 设备激活，等待激活服务返回授权码；失败时授权码为空 */
    AuthorityDataModel requestAuthCode(String appId, String appSecret, boolean isRenewal, boolean reportFailure,
                                       SpeechEvalAuth.ErrorListener errorListener) {
        // A one-element array lets the anonymous listener write the code; the latch ends the wait
        // on onAuthCode or onFailure, while onPartialFailure only logs and keeps waiting.
        final String[] authCode = {""};
        CountDownLatch done = new CountDownLatch(1);
        SpeechEvalAuth.activateDevice(context, getI18n(), appId, appSecret, params.getUserId(), offlineLanguages(), isRenewal,
                new SpeechEvalAuth.EvalListener() {
                    @Override
                    public void onAuthCode(String code) {
                        authCode[0] = code;
                        done.countDown();
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if (reportFailure) reportAuthError(EvalStatus.of(code, message));
                        done.countDown();
                    }

                    @Override
                    public void onPartialFailure(String code, String message) {
                        EvalLogger.logEvent("auth-activate", code + "|" + message);
                    }
                }, errorListener);
        try {
            // After 30 seconds without an answer, or on interrupt, the code is still empty and the
            // result carries "".
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared when it threw.
            Thread.currentThread().interrupt();
        }
        return new AuthorityDataModel(authCode[0]);
    }

    private OralMode oralModeOf(Language language) {
        // en-US uses the first mode, zh-Hans the second, and any other language, here ja-JP, the
        // third.
        return language == Language.enUS ? oralModeFirst : language == Language.zhHans ? oralModeSecond : oralModeThird;
    }

    /** 口语模式含离线（混合或纯离线）的语言 */
    private String[] offlineLanguages() {
        // Example: first OralTypeMixed, second OralOnLine, third OraloffLine gives ["en-US",
        // "ja-JP"]; with only OralOnLine or None the array is empty and no offline activation
        // runs.
        List<String> languages = new ArrayList<>();
        for (Language language : Language.values()) {
            OralMode mode = oralModeOf(language);
            if (mode == OralMode.OralTypeMixed || mode == OralMode.OraloffLine) languages.add(language.getCode());
        }
        return languages.toArray(new String[0]);
    }

    // ================= 评测会话 =================

    /** 开始评测，音频由writeAudio送入 */
    public void startRecord() {
        // onStartRecording fires right after the session start, whether or not that start reported
        // an error.
        startSession();
        callback.onStartRecording();
    }

    /** 开始评测，音频来自麦克风 */
    public void upload(MicRecorder recorder) {
        startSession();
        // The session is set up before recording begins, so feed already sees offlineSession
        // chosen for the first chunk.
        recorder.start(new MicRecorder.RecordListener() {
            @Override
            public void onStart() {
                callback.onStartRecording();
            }

            @Override
            public void onStop() {
                EvalLogger.logEvent("ws-recorder", "录音结束");
            }

            @Override
            public void onData(byte[] data, int n) {
                if (n <= 0) return;
                // Only the first n bytes are valid; the copy gives the callback and feed a chunk
                // of exactly that length, apart from the recorder's buffer.
                byte[] chunk = Arrays.copyOf(data, n);
                callback.onAudioData(chunk);
                feed(chunk);
            }
        });
    }

    private void startSession() {
        // Task id, error flag and counters are reset and then a fresh WAV is opened, for online
        // sessions too.
        prepareSession();
        openWav();
        OralMode oralMode = oralModeOf(params.getLangType());
        // Example: OraloffLine is always offline, OralTypeMixed is offline only when online is
        // false, and OralOnLine or None never are.
        offlineSession = oralMode == OralMode.OraloffLine || (oralMode == OralMode.OralTypeMixed && !params.online);
        if (offlineSession) {
            startOffline(resultCallback);
        } else if (!params.enableWs) {
            socketClient.startHttpMode(context, this, socketClient);
        } else {
            // Mixed mode passes true for both offline flags to the WebSocket start; any other
            // online mode passes false.
            boolean offline = oralMode == OralMode.OralTypeMixed;
            socketClient.startEvaluation(this, context, appId, appSecret, params.getLangType().getCode(), resultCallback,
                    socketClient, offline, offline);
        }
    }

    void prepareSession() {
        taskId = "";
        hasError = false;
        resetState();
    }

    /** PCM或WAV数据 */
    public void writeAudio(byte[] data) {
        // Data goes through AudioUtil.stripWavHeader before feed, so callers may pass raw PCM or
        // WAV bytes.
        feed(AudioUtil.stripWavHeader(data));
    }

    private void feed(byte[] pcm) {
        // Empty chunks return before the volume step, so onVolume fires only for non-empty input.
        if (pcm.length == 0) return;
        callback.onVolume(volumeOf(pcm));
        if (offlineSession) {
            // Offline sessions write the WAV only when saveAudio is on.
            if (params.saveAudio) saveAudio(pcm);
            feedOfflineAudio(pcm);
        } else {
            // The session WAV takes every online chunk: the HTTP path uploads it; saveAudio only keeps it.
            socketClient.feedAudio(this, pcm, true);
        }
    }

    /** 音量（dB），由采样的均方根计算 */
    private static double volumeOf(byte[] pcm) {
        short[] samples = PcmUtil.toShortArray(pcm);
        double sum = 0;
        for (short sample : samples) sum += (double) sample * sample;
        // Max(1, length) keeps a one-byte chunk, which yields no samples, from giving NaN.
        double rms = Math.sqrt(sum / Math.max(1, samples.length));
        // Example: every sample at 1000 gives rms 1000 and 60 dB; silence, or rms below 1, gives 0
        // instead of a negative or infinite value.
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    /** 停止：送出剩余音频并等待结果 */
    public void resetEngine() {
        // The recorder stops first, so no more chunks reach feed while the session finishes.
        if (recorder != null) recorder.stop();
        if (offlineSession) {
            finishOfflineAudio();
            // Without saveAudio, an offline session deletes its WAV once finishOfflineAudio
            // returns.
            if (!params.saveAudio) new File(wavPath).delete();
        } else {
            stopOnline();
        }
    }

    /** 停止时任务尚未开始，任务开始后再次停止以发送StopEvaluation */
    void notifyStopped() {
        stopOnline();
    }

    private void stopOnline() {
        // Passes saveAudio and a hook that fires onStopSending.
        socketClient.stop(this, params.saveAudio, () -> callback.onStopSending());
    }

    /** 取消本次评测，不再返回结果 */
    public void cancel() {
        if (recorder != null) recorder.stop();
        socketClient.cancel();
        // With these cleared, a later resetEngine takes the online stop path and hasEnUsResult and
        // hasZhResult read false.
        offlineSession = false;
        enUsResultPending = false;
        zhResultPending = false;
    }

    /** 释放录音、连接和离线模型；下次getInstance重新创建 */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // The socket and the offline session are closed before the singleton is dropped.
        socketClient.cancel();
        requestBuilder.cancel(this);
        synchronized (SpeechEval.class) {
            // Cleared under the class lock that getInstance holds, so the next getInstance builds
            // a new instance with a new SocketClient.
            instance = null;
        }
    }

    // ================= 会话录音文件 =================

    private void openWav() {
        // An empty outputPath puts the file in the cache directory; the name is the current time
        // in milliseconds plus ".wav".
        File folder = params.outputPath.isEmpty() ? context.getCacheDir() : new File(params.outputPath);
        wavPath = new File(folder, System.currentTimeMillis() + ".wav").getPath();
        try {
            wavFile = AudioUtil.createWavFile(wavPath);
        } catch (IOException e) {
            // On failure wavFile stays null, so saveAudio and finishRecording do nothing, and the
            // session gets SAVE_PATH_ERROR.
            wavFile = null;
            reportError(EvalStatus.SAVE_PATH_ERROR);
        }
    }

    /**
     * Synchronized with finishRecording so a write cannot run while the header is being fixed or
     * after the file is dropped.
     */
    synchronized void saveAudio(byte[] audio) {
        if (wavFile == null) return;
        try {
            wavFile.write(audio);
        } catch (IOException e) {
            // Write errors are only printed; the session goes on.
            e.printStackTrace();
        }
    }

    /** 写好WAV头并关闭文件；保存音频时通知文件路径 */
    synchronized void finishRecording() {
        if (wavFile == null) return;
        try {
            AudioUtil.fixWavHeader(wavFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nulled after the header fix, so a second call returns early and onSaveAudioFile fires at
        // most once per file.
        wavFile = null;
        if (params.saveAudio) callback.onSaveAudioFile(wavPath);
    }

    // ================= 离线评测 =================

    void startOffline(ResultCallback cb) {
        // Without a license, both the error callback and cb receive ACTIVATION_EXPIRED and no
        // stream is opened.
        if (!licensed) {
            reportError(EvalStatus.ACTIVATION_EXPIRED);
            cb.onStatus(EvalStatus.ACTIVATION_EXPIRED);
            return;
        }
        Language language = params.getLangType();
        // startEvaluation runs only if startStream returns code 0; the code is then read from
        // whichever step ran last.
        String started = requestBuilder.startStream(this, context, resourcePath, language.getCode(), params.sampleRate, params.precision);
        if (JsonUtil.getIntField(started, "code") == 0) {
            started = requestBuilder.startEvaluation(this, context, resourcePath, language, params.mode, params.sampleRate, 1, 16,
                    params.params.optString("text"), params.precision, true, () -> callback.onWsStart(currentSessionId),
                    params.realtime, params.looseness, params.maxPrefixSilenceMs, params.maxSuffixSilenceMs,
                    params.pauseInterval, params.connti, params.clientData, params.scale);
        }
        int code = JsonUtil.getIntField(started, "code");
        // Example: startStream returns 0 and startEvaluation a nonzero code; the status comes from
        // EvalStatus.create with that code and msg, reportError fires, and no pending flag is set.
        EvalStatus.Status status = code == 0 ? EvalStatus.SUCCESS : EvalStatus.create(code, JsonUtil.getStringField(started, "msg"));
        if (code != 0) {
            reportError(status);
        } else if (language == Language.enUS) {
            // Any language other than en-US, ja-JP included, sets zhResultPending instead.
            enUsResultPending = true;
        } else {
            zhResultPending = true;
        }
        // cb receives the status once, on the success and the failure path alike.
        cb.onStatus(status);
    }

    void feedOfflineAudio(byte[] chunk) {
        // Unlicensed chunks are dropped silently; startOffline has already reported the error.
        if (!licensed) return;
        // The listener maps an inactive session to CALL_ORDER_ERROR and too much audio to
        // AUDIO_LENGTH_EXCEEDED.
        requestBuilder.sendAudioFrame(this, chunk, params.getLangType(), 0, params.mode, false, new EvalSession.EvalListener() {
            @Override
            public void onInactive() {
                reportError(EvalStatus.CALL_ORDER_ERROR);
            }

            @Override
            public void onRealtimeResult(String result) {
                callback.onRealtimeResult(result);
            }

            @Override
            public void onFastData(byte[] data) {
                callback.onAudioData(data);
            }

            @Override
            public void onLimitExceeded() {
                reportError(EvalStatus.AUDIO_LENGTH_EXCEEDED);
            }
        });
    }

    void finishOfflineAudio() {
        if (!licensed) return;
        Language language = params.getLangType();
        requestBuilder.finishStream(this, false, language, 0, new EvalSession.ResultListener() {
            @Override
            public void onInactive() {
                reportError(EvalStatus.CALL_ORDER_ERROR);
            }

            @Override
            public void onResult(String result) {
                // Clears the flag for the language captured when finishing began, even if
                // setLanguage has run since.
                if (language == Language.enUS) {
                    enUsResultPending = false;
                } else {
                    zhResultPending = false;
                }
                // The raw result is wrapped by buildRequest with the session id, params and appId,
                // and sent with online false.
                callback.onResult(requestBuilder.buildRequest(context, currentSessionId, result, params, appId), false);
            }

            @Override
            public void onFinishing() {
                // The session WAV gets its header fixed when the engine reports it is finishing.
                finishRecording();
            }

            @Override
            public void onFast() {
                EvalLogger.logEvent("offline-fast", currentSessionId);
            }
        });
    }

    /** 离线会话结束时记录日志 */
    void onSessionEnd() {
        // Cost is endTime minus startTime, so it reads 0 when neither was set after resetState.
        Reporter.logEvent(context, appId, "", currentSessionId, "normal",
                "audio=" + totalBytes + "ms|cost=" + (endTime - startTime) + "ms", params.getLangType());
    }

    void resetState() {
        // Session ids are kept; only the counters and times go back to zero.
        totalBytes = 0;
        startTime = 0;
        endTime = 0;
        lastFeedTime = 0;
    }

    // ================= 错误上报 =================

    void reportError(EvalStatus.Status status) {
        // hasError is set before the callback, so code reacting to onError already sees it; taskId
        // is empty unless a WebSocket task has started.
        hasError = true;
        callback.onError(taskId, status.getCode(), status.getMessage());
        // Every error, offline ones included, goes to reportOnlineError.
        Reporter.reportOnlineError(context, appId, "", taskId, status, params.getLangType());
    }

    void reportAuthError(EvalStatus.Status status) {
        // Authorization errors are only logged: no callback fires and hasError stays unchanged.
        Reporter.logError(context, appId, "", currentSessionId, null, status, false, params.getLangType());
    }

    void reportFailure(EvalStatus.Status status, String tag, int errorCode, String errorMessage) {
        // Only the status code and errorMessage are logged under the tag.
        Reporter.logEvent(context, appId, tag, currentSessionId, "error", status.getCode() + "|" + errorMessage, params.getLangType());
    }
}
