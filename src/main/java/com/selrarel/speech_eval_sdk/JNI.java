package com.selrarel.speech_eval_sdk;

import android.content.Context;

/**
 * SDK 底层 native 方法声明，由上层 {@link SpeechEval} 调用。
 *
 * <p><b>注意：</b>本类仅供 SDK 内部使用。
 */
public abstract class JNI {

    // ──────────────────────────────────────────────────────
    // 模型生命周期
    // ──────────────────────────────────────────────────────

    /**
     * 初始化语音评测模型。
     */
    static native String initModel(SpeechEval soeObj, Context context, String initParams, String checkUrl, String modelPath, int initMode);

    /**
     * 创建测评会话。
     */
    static native String initSession(SpeechEval soeObj, String sessionInfo, int evalMode);

    /**
     * 推送音频数据到会话。
     */
    static native String setData(SpeechEval soeObj, String sessionId, int format, byte[] audioData);

    /**
     * 获取会话结果。
     */
    static native String getResult(SpeechEval soeObj, String sessionId, int signalType);

    /**
     * 释放全部模型。
     */
    static native void releaseModelAll();

    // ──────────────────────────────────────────────────────
    // 版本
    // ──────────────────────────────────────────────────────

    /**
     * 获取 SDK 版本号。
     */
    static native String soeGetVersion();

    // ──────────────────────────────────────────────────────
    // 会话重置
    // ──────────────────────────────────────────────────────

    /**
     * 重置测评会话参数。
     */
    static native String resetSession(
            SpeechEval soeObj,
            Context context,
            String appId,
            String appKey,
            int evaluationMode,
            int evaluationCategory,
            int scoreType,
            String refText,
            String i18n,
            String libPath,
            String modelPath,
            boolean isPrivacy,
            int timeout,
            int paramsLevel,
            int soeServer,
            int extraFlags,
            int extraOptions,
            String soeParams,
            int format);

}
