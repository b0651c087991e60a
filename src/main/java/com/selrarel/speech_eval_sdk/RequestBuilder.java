/*
 * Builds the final result JSON and forwards engine calls to a private EvalSession. buildRequest
 * takes the raw result's "result" object and adds params.connection and params.request built from
 * EvalParams, plus taskId, a timestamp and an empty audioUrl. The keys inside request.params
 * depend on language and evaluation mode. cancel, startStream, startEvaluation, sendAudioFrame and
 * finishStream each call a single EvalSession method on the same session object, so they share its
 * state.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class RequestBuilder {
    /** 评测会话 */
    private final EvalSession session = new EvalSession();


    /**
     * 根据原始结果构建最终请求 JSON 字符串
     */
    String buildRequest(Context context, String taskId, String resultJson, SpeechEval.EvalParams parameter, final String appId) {
        // resultJson must hold an object named "result". Otherwise the JSONException handler
        // returns the input unchanged.
        try {
            JSONObject rawResult = new JSONObject(resultJson);
            JSONObject resultObj = rawResult.getJSONObject("result");

            JSONObject paramsObj = new JSONObject();
            JSONObject connectionObj = new JSONObject();
            connectionObj.put("sdk", "android");
            connectionObj.put("version", "1.5.4.2");
            // zhHans takes the Chinese model version; every other language takes the general one.
            connectionObj.put("modelVersion", parameter.getLangType() == SpeechEval.Language.zhHans
                    ? parameter.getZhModelVersion()
                    : parameter.getModelVersion());
            // online is always false and gateway always empty in what this builds.
            connectionObj.put("online", false);
            connectionObj.put("core", EvalSession.getVersionInfo());
            connectionObj.put("appId", appId);
            connectionObj.put("gateway", "");
            connectionObj.put("userId", parameter.getUserId());
            connectionObj.put("deviceId", SpeechEvalAuth.getAndroidId(context));
            paramsObj.put("connection", connectionObj);

            JSONObject requestObj = new JSONObject();
            requestObj.put("langType", parameter.getLangType());
            requestObj.put("sampleRate", parameter.getSampleRate());
            requestObj.put("looseness", parameter.getLooseness());
            requestObj.put("scale", parameter.getScale());
            // An empty string is a placeholder that the final replaceAll swaps for a number
            // formatted by DecimalFormat.
            requestObj.put("ratio", "");
            requestObj.put("format", "pcm");
            requestObj.put("mini", parameter.getMini());
            requestObj.put("clientData", parameter.getClientData());
            requestObj.put("precision", parameter.getPrecision());
            requestObj.put("audioUrl", parameter.getAudioUrl());
            // realtime is sent only for SENTENCE and CHAPTER; WORD and PHONEME omit it.
            if (parameter.getEvalMode() == SpeechEval.EvalMode.SENTENCE
                    || parameter.getEvalMode() == SpeechEval.EvalMode.CHAPTER) {
                requestObj.put("realtime", parameter.getRealtime());
            }
            requestObj.put("connti", parameter.getConnti());
            requestObj.put("connectTimeout", parameter.getConnectTimeout());
            requestObj.put("responseTimeout", parameter.getResponseTimeout());
            requestObj.put("maxPrefixSilence", parameter.getMaxPrefixSilence());
            requestObj.put("maxSuffixSilence", parameter.getMaxSuffixSilence());
            requestObj.put("maxPrefixSilenceMs", parameter.getMaxPrefixSilenceMs());
            requestObj.put("maxSuffixSilenceMs", parameter.getMaxSuffixSilenceMs());
            requestObj.put("pauseInterval", parameter.getPauseInterval());

            // symbol is always added. Languages other than zhHans and enUS get no more keys here
            // than symbol and whatever getParams returned.
            JSONObject paramsInner = parameter.getParams();
            paramsInner.put("symbol", parameter.getSymbol());
            if (parameter.getLangType() == SpeechEval.Language.zhHans) {
                if (parameter.getEvalMode() == SpeechEval.EvalMode.CHAPTER) {
                    paramsInner.put("realtime_full", parameter.getRealtimeFull());
                    paramsInner.put("enable_fluency_dict", parameter.getEnableFluencyDict());
                    paramsInner.put("phonemes", parameter.getPhonemes());
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                    paramsInner.put("clause_sign", parameter.getClauseSign());
                }
                if (parameter.getEvalMode() == SpeechEval.EvalMode.SENTENCE) {
                    paramsInner.put("realtime_full", parameter.getRealtimeFull());
                    paramsInner.put("comparison", parameter.getComparison());
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                    paramsInner.put("phonemes", parameter.getPhonemes());
                }
                // Chinese WORD mode adds only pronunciation.
                if (parameter.getEvalMode() == SpeechEval.EvalMode.WORD) {
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                }
            }
            if (parameter.getLangType() == SpeechEval.Language.enUS) {
                // PHONEME mode adds the dictionary fields and removes sentence and chapter keys
                // such as phonemes, rhythm and accent from the params object.
                if (parameter.getEvalMode() == SpeechEval.EvalMode.PHONEME) {
                    paramsInner.remove("accent");
                    paramsInner.put("dict_type", parameter.getDictType());
                    paramsInner.put("dict_input", parameter.getDictInput());
                    paramsInner.remove("phonemes");
                    paramsInner.remove("realtime_full");
                    paramsInner.remove("rhythm");
                    paramsInner.remove("enable_fluency_dict");
                    paramsInner.remove("accent");
                    paramsInner.remove("clause_sign");
                }
                if (parameter.getEvalMode() == SpeechEval.EvalMode.SENTENCE) {
                    paramsInner.put("realtime_full", parameter.getRealtimeFull());
                    paramsInner.put("comparison", parameter.getComparison());
                    paramsInner.put("dict_type", parameter.getDictType());
                    paramsInner.put("accent", parameter.getAccent());
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                }
                if (parameter.getEvalMode() == SpeechEval.EvalMode.CHAPTER) {
                    paramsInner.put("phonemes", parameter.getPhonemes());
                    paramsInner.put("realtime_full", parameter.getRealtimeFull());
                    paramsInner.put("rhythm", parameter.getRhythm());
                    paramsInner.put("dict_type", parameter.getDictType());
                    paramsInner.put("accent", parameter.getAccent());
                    paramsInner.put("enable_fluency_dict", parameter.getEnableFluencyDict());
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                    paramsInner.put("clause_sign", parameter.getClauseSign());
                }
                // WORD mode adds dict_type, accent and pronunciation and removes keys used by the
                // other modes, dict_input among them.
                if (parameter.getEvalMode() == SpeechEval.EvalMode.WORD) {
                    paramsInner.put("dict_type", parameter.getDictType());
                    paramsInner.put("accent", parameter.getAccent());
                    paramsInner.put("pronunciation", parameter.getPronunciation());
                    paramsInner.remove("dict_input");
                    paramsInner.remove("phonemes");
                    paramsInner.remove("realtime_full");
                    paramsInner.remove("rhythm");
                    paramsInner.remove("enable_fluency_dict");
                    paramsInner.remove("clause_sign");
                }
            }
            requestObj.put("params", paramsInner);
            paramsObj.put("request", requestObj);
            resultObj.put("params", paramsObj);
            resultObj.put("taskId", taskId);
            // Seconds since the epoch, not milliseconds.
            resultObj.put("timestamp", System.currentTimeMillis() / 1000);
            // Top-level audioUrl is emptied; the configured URL stays in params.request.audioUrl.
            resultObj.put("audioUrl", "");
            // The ratio is nudged by 0.0001 and cut to at most three decimals, so halves round up.
            // 0.0125 gives "0.013" and 0.85 gives "0.85", with a point in every locale.
            DecimalFormat fmt = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            // A ratio of 0 becomes 0.0001 and formats as "0", so the field still gets a valid
            // number.
            String ratio = fmt.format(parameter.getRatio() + 0.0001);
            // JSONObject.toString writes compact "ratio":"" with no spaces, which the pattern
            // matches. Every such occurrence in the output is replaced, including any carried over
            // from resultJson.
            return resultObj.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":" + ratio);
        } catch (JSONException e) {
            e.printStackTrace();
            return resultJson;
        }
    }


    /** 取消处理，重置引擎会话 */
    void cancel(SpeechEval engine) {
        // Resets the shared session, which affects later calls that use the same RequestBuilder.
        session.reset(engine);
    }

    /** 启动音频流式评测 */
    String startStream(SpeechEval engine, Context context,
                       String modelPath, String language, int sampleRate, String precision) {
        return session.initEngine(context, engine,
                modelPath, language, sampleRate, precision);
    }

    /**
     * 发送音频帧数据。
     */
    String sendAudioFrame(SpeechEval engine, byte[] chunk,
                                 SpeechEval.Language lang, int isEnd, SpeechEval.EvalMode mode,
                         boolean fast, EvalSession.EvalListener listener) {
        // The language is passed as its code; isEnd and fast are forwarded unchanged to
        // EvalSession.feed.
        return session.feed(engine, chunk, lang.getCode(),
                isEnd, mode, fast, listener);
    }

    /**
     * 开始评测。
     */
    String startEvaluation(SpeechEval engine, Context context,
                           String modelPath, SpeechEval.Language language, SpeechEval.EvalMode mode, int sampleRate,int channelNum,int bitDepth,
                           String refText,String rankName, boolean hasResult, EvalSession.ResetCallback resetCallback, boolean allowVo, int allowParagraphEval, int paragraphThreshold, int paragraphTimeout, int sentenceBreakMode, int useVad,  String phrases,int style) {
        // Forwards every argument to startSession except the language, which is passed as its
        // code.
        return session.startSession(engine, context,
                modelPath, language.getCode(), mode, sampleRate,channelNum,bitDepth,refText,rankName,hasResult,resetCallback,allowVo,allowParagraphEval,paragraphThreshold,paragraphTimeout,sentenceBreakMode,useVad,phrases,style);
    }




    /** 完成评测并获取结果 */
    void finishStream(SpeechEval engine, boolean fast,
                     SpeechEval.Language language, int precision, EvalSession.ResultListener resultListener) {
        // Results come back through resultListener, not a return value.
        session.finishSession(engine, fast,
                language.getCode(),precision, resultListener);
    }
}
