/*
 * Tracks the evaluation lifecycle of a SpeechEval instance on top of native JNI calls. initEngine
 * loads one language's model and session once and marks that language ready. startSession checks
 * the reference text, rotates that language's session id and resets the native session. feed adds
 * each chunk to a scaled count, stops at a per-mode cap and forwards audio to JNI.setData, and
 * finishSession fetches the result and clears the active flag. The flags live here, while session
 * ids and timing live on the SpeechEval object.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal stateful-session implementation.
 *
 * <p>Owns model-initialization state, per-stream input budget accounting, and
 * active-session state transitions.
 */
class EvalSession {

    // ---- State ----
    private int consumedBytes = 0;
    /**
     * Set when a feed crosses the cap and not cleared by finishSession, so later feeds return
     * quietly instead of calling onInactive until startSession resets it.
     */
    private boolean limitReached = false;
    private boolean sessionActive = false;
    /**
     * Set only after both model and session init succeed for that language; initEngine then
     * returns success without touching the config or native code, and reset clears them.
     */
    private boolean enUsReady = false;
    private boolean zhHansReady = false;

    // ---- Callback interfaces (used as caller-supplied params) ----

    interface EvalListener {
        void onInactive();                  // feed: no active session
        void onRealtimeResult(String result); // feed: realtime result ready
        void onFastData(byte[] data);       // feed: fast-mode raw data
        void onLimitExceeded();             // feed: input length limit exceeded
    }

    interface ResultListener {
        void onInactive();                  // finishSession: no active session
        void onResult(String result);       // finishSession: result ready
        void onFinishing();                 // finishSession: before the result is fetched
        void onFast();                      // finishSession: fast-mode
    }

    interface ResetCallback {
        void onSessionStarted();            // start: session reset succeeded and no result is pending
    }

    // ---- Helpers ----

    private boolean isBlank(String s) {
        if (null == s) return true;
        return s.trim().length() == 0;
    }

    private String errorJson(int code, String msg) {
        return resultJson(code, msg, "");
    }

    private String resultJson(int code, String msg, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            // A failed put is only logged; the returned string then holds whichever fields were
            // added before it.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Each listed mode allows 10000 characters of reference text; any other mode, including null,
     * yields 0, so startSession rejects all non-blank text for it.
     */
    private int maxInputLength(SpeechEval.EvalMode mode) {
        int size = 0;
        if (mode == SpeechEval.EvalMode.WORD) {
            size = 10000;
        } else if (mode == SpeechEval.EvalMode.SENTENCE) {
            size = 10000;
        } else if (mode == SpeechEval.EvalMode.CHAPTER) {
            size = 10000;
        } else if (mode == SpeechEval.EvalMode.PHONEME) {
            size = 10000;
        }
        return size;
    }

    static String getVersionInfo() {
        String jsonStr = JNI.soeGetVersion();
        return JsonUtil.getStringField(jsonStr, "version");
    }

    static String getNativeVersion() {
        return JNI.soeGetVersion();
    }

    // ---- Core methods ----

    void reset(SpeechEval se) {
        // Clearing both ready flags after releasing every native model makes the next initEngine
        // per language run full initialization again; all four stored session ids are emptied too.
        JNI.releaseModelAll();
        this.enUsReady = false;
        this.zhHansReady = false;

        se.prevEnUsSessionId = "";
        se.enUsSessionId = "";
        se.prevZhSessionId = "";
        se.zhSessionId = "";
    }

    String feed(
            SpeechEval se,
            byte[] newData,
            String language,
            int isEnd,
            SpeechEval.EvalMode mode,
            boolean fast,
            EvalListener listener) {
        String jsonString;
        if (!this.sessionActive) {
            // Reached after a session that hit the cap was finished: the audio is dropped without
            // any callback.
            if (this.limitReached) {
                return "";
            }
            listener.onInactive();
            return "";
        }

        // Each chunk adds its length divided by 32, rounded down per chunk; e.g. a 640-byte chunk
        // adds 20, so WORD's 210000 cap is passed after about 6.72 million bytes, and chunks under
        // 32 bytes add nothing.
        consumedBytes += newData.length / 32;
        boolean limitExceeded;
        if (mode == SpeechEval.EvalMode.WORD) {
            limitExceeded = consumedBytes > 210000;
        } else if (mode == SpeechEval.EvalMode.SENTENCE) {
            limitExceeded = consumedBytes > 400000;
        } else if (mode == SpeechEval.EvalMode.CHAPTER) {
            limitExceeded = consumedBytes > 400000;
        } else {
            limitExceeded = mode == SpeechEval.EvalMode.PHONEME && consumedBytes > 210000;
        }
        // Crossing the cap leaves sessionActive true, so each later feed adds its chunk again and
        // fires onLimitExceeded again without reaching native code.
        if (limitExceeded) {
            this.limitReached = true;
            listener.onLimitExceeded();
            return "";
        }
        se.totalBytes = consumedBytes;
        // The returned JSON goes to onRealtimeResult when realtime is on and is also returned to
        // the caller.
        jsonString = JNI.setData(se, language, isEnd, newData);
        se.lastFeedTime = System.currentTimeMillis();
        if (se.params.isRealtime()) {
            listener.onRealtimeResult(jsonString);
        }
        if (fast) {
            listener.onFastData(newData);
        }
        return jsonString;
    }

    String initEngine(Context context, SpeechEval se, String modelPath, String language,
            int sampleRate, String precision) {
        if (language.equals(SpeechEval.Language.enUS.getValue()) && this.enUsReady) {
            return errorJson(0, "success");
        }
        if (language.equals(SpeechEval.Language.zhHans.getValue()) && this.zhHansReady) {
            return errorJson(0, "success");
        }

        // Expected layout is <modelPath>/model/soe/<language>/config; a missing file gives -90 and
        // an unreadable first line -91, both before any native call.
        String configPath = modelPath + "/model/soe/" + language + "/config";
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            return errorJson(-90, "config file not found.");
        }
        if (null == ReaderUtils.readFirstLine(configPath)) {
            return errorJson(-91, "config file read failed.");
        }
        BufferedReader reader = ReaderUtils.openReader(configPath);
        // Create the log directory named by the first "log-path" entry
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("log-path")) {
                    // The value is a directory relative to the config's own folder. Only the first
                    // log-path line is used; one without a value creates nothing.
                    String[] logPath = line.split("=");
                    if (logPath.length > 1) new File(configFile.getParentFile(), logPath[1].trim()).mkdirs();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ReaderUtils.closeReader(reader);

        // Model init must succeed before session init runs; a nonzero error_code, or -1 when it is
        // missing, returns the native message typed "model" or "session" and leaves the ready flag
        // unset, so a later call retries.
        String modelResultStr = JNI.initModel(se, context, configPath, precision, language, sampleRate);
        int modelCode = JsonUtil.getIntField(modelResultStr, "error_code");
        if (modelCode != 0) {
            return resultJson(modelCode, JsonUtil.getStringField(modelResultStr, "message"),
                    "model");
        }
        String sessionResultStr = JNI.initSession(se, language, sampleRate);
        int sessionCode = JsonUtil.getIntField(sessionResultStr, "error_code");
        if (sessionCode != 0) {
            return resultJson(sessionCode, JsonUtil.getStringField(sessionResultStr, "message"),
                    "session");
        }

        if (language.equals(SpeechEval.Language.enUS.getValue())) {
            this.enUsReady = true;
        }
        if (language.equals(SpeechEval.Language.zhHans.getValue())) {
            this.zhHansReady = true;
        }
        return errorJson(0, "success");
    }

    String startSession(
            SpeechEval se,
            Context context,
            String modelPath,
            String language,
            SpeechEval.EvalMode mode,
            int sampleRate,
            int channelNum,
            int bitDepth,
            String refText,
            String rankName,
            boolean hasResult,
            ResetCallback resetCallback,
            boolean allowVo,
            int allowParagraphEval,
            int paragraphThreshold,
            int paragraphTimeout,
            int sentenceBreakMode,
            int useVad,
            String phrases,
            int style) {
        // Both text checks run before any state changes, so a rejected text leaves the previous
        // session and ids untouched.
        if (isBlank(refText)) {
            EvalStatus.Status status = EvalStatus.TEXT_CONTENT_ERROR_23223;
            return errorJson(Integer.parseInt(status.getCode()), status.getMessage());
        }
        if (refText.length() > maxInputLength(mode)) {
            EvalStatus.Status status = EvalStatus.TEXT_LENGTH_EXCEEDED_23224;
            return errorJson(Integer.parseInt(status.getCode()), status.getMessage());
        }
        // Budget and limit flag are reset before the native reset, even if that reset then fails.
        this.consumedBytes = 0;
        this.limitReached = false;
        this.sessionActive = true;

        String prevEnUsId = se.prevEnUsSessionId;
        String enUsId = se.enUsSessionId;
        String prevZhId = se.prevZhSessionId;
        String zhId = se.zhSessionId;

        // Any language other than enUS uses the zh slots; the old id moves to prev and a fresh
        // UUID becomes both the per-language and current id.
        if (language.equals(SpeechEval.Language.enUS.getValue())) {
            se.prevEnUsSessionId = se.enUsSessionId;
            String newId = UUID.randomUUID().toString();
            se.enUsSessionId = newId;
            se.currentSessionId = newId;
        } else {
            se.prevZhSessionId = se.zhSessionId;
            String newId = UUID.randomUUID().toString();
            se.zhSessionId = newId;
            se.currentSessionId = newId;
        }
        se.startTime = System.currentTimeMillis();

        String sessionResultStr = JNI.resetSession(se, context, modelPath, language, sampleRate,
                channelNum, bitDepth, "pcm", refText, rankName, se.params.toJson().toString(),
                allowVo, allowParagraphEval, paragraphThreshold, paragraphTimeout,
                sentenceBreakMode, useVad, phrases, style);
        int sessionCode = JsonUtil.getIntField(sessionResultStr, "error_code");
        // -20101 is handled like success; any other nonzero code restores the four saved ids,
        // deactivates the session and returns the native message.
        if (sessionCode != 0 && sessionCode != -20101) {
            se.prevEnUsSessionId = prevEnUsId;
            se.enUsSessionId = enUsId;
            se.prevZhSessionId = prevZhId;
            se.zhSessionId = zhId;
            this.sessionActive = false;
            return errorJson(sessionCode, JsonUtil.getStringField(sessionResultStr, "message"));
        }
        // With hasResult set, onSessionStarted fires only when neither language holds a stored
        // result; the returned JSON is success either way.
        if (hasResult) {
            if (se.hasEnUsResult() || se.hasZhResult()) {
                return errorJson(0, "success");
            }
            resetCallback.onSessionStarted();
        }
        return errorJson(0, "success");
    }

    /**
     * With no active session only onInactive runs; otherwise onFinishing, onFast when fast, native
     * getResult, endTime, onResult, onSessionEnd and resetState run in that order before
     * deactivation, so a second call gets onInactive.
     */
    void finishSession(
            SpeechEval se,
            boolean fast,
            String language,
            int precision,
            ResultListener listener) {
        if (!this.sessionActive) {
            listener.onInactive();
        } else {
            listener.onFinishing();
            if (fast) {
                listener.onFast();
            }
            String jsonString = JNI.getResult(se, language, precision);
            se.endTime = System.currentTimeMillis();
            listener.onResult(jsonString);
            se.onSessionEnd();
            se.resetState();
            this.sessionActive = false;
        }
    }
}
