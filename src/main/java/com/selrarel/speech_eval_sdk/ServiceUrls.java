/*
 * Builds the SDK's service URLs from static settings on SpeechEval.LogSettings. Each public getter
 * joins a scheme, a host, an empty path prefix and a fixed path. The scheme follows plainHttp
 * (http/ws or https/wss), and the host follows isProduction, with a built-in default when the
 * configured host is empty. Settings are read on every call and nothing is cached, so a settings
 * change affects every URL built afterwards.
 */
package com.selrarel.speech_eval_sdk;

/**
 * 服务地址统一配置类。
 * 根据 {@link SpeechEval.LogSettings} 的配置选择正式/测试环境的地址与协议。
 */
public abstract class ServiceUrls {

    // ─── getter 方法（供业务层引用）─────

    /** 环境配置 */
    private static SpeechEval.LogSettings config = new SpeechEval.LogSettings();

    /**
     *  获取服务地址（根据当前配置自动选择正式/测试）
     */
    private static String getHost() {
        if (SpeechEval.LogSettings.isProduction) {    // 正式环境
            // An empty configured host falls back to the built-in default, so a host is always
            // present in the result.
            if (SpeechEval.LogSettings.getProductionHost().isEmpty()) return "prod.eval-host.example";
            return SpeechEval.LogSettings.getProductionHost();
        }
        else {    // 测试环境
            if (SpeechEval.LogSettings.getTestHost().isEmpty()) return "test.eval-host.example";
            return SpeechEval.LogSettings.getTestHost();
        }
    }

    /**
     * 构造HTTP协议地址
     */
    private static String getHttpScheme() {
        if (SpeechEval.LogSettings.plainHttp)
            return "http://";
        else
            return "https://";
    }

    /** 设备激活地址（根据当前配置自动选择正式/测试） */
    public static String getActivateUrl() {
        return getHttpScheme() + getHost() + getAuthPathPrefix() + "/auth/" + getApiVersion() + "/activate";
    }

    /** 日志上传地址（根据当前配置自动选择正式/测试） */
    public static String getLogUploadUrl() {
        return getHttpScheme() + getHost() + getAuthPathPrefix() + "/log/v1/upload";
    }

    /** 获取服务端api版本 */
    public static String getApiVersion() {
        return "v2";
    }

    /** 评测用Token地址获取接口 */
    public static String getCreateTokenUrl() {
        return getHttpScheme() + getHost() + getAuthPathPrefix() + "/auth/" + getApiVersion() + "/createToken";
    }

    private static String getAuthPathPrefix() {
        return "";
    }

    /**
     * websocket协议地址
     */
    private static String getWsScheme() {
        if (SpeechEval.LogSettings.plainHttp)
            return "ws://";
        else
            return "wss://";
    }

    private static String getSoePathPrefix() {
        return "";
    }

    /** 获取语音评测引擎地址*/
    public static String getSoeWsUrl(SpeechEval.Language language, SpeechEval.EvalMode evalMode) {
        // Language contributes its getCode() value, while evalMode is concatenated through its
        // toString(). The result differs from getSoeApiUrl only in the ws/wss scheme and the
        // trailing "/ws" instead of "/api".
        return getWsScheme() + getHost() + getSoePathPrefix() + "/soe/" + language.getCode() + "/" + evalMode + "/" + getApiVersion() + "/ws";
    }

    public static String getSoeApiUrl(SpeechEval.Language language, SpeechEval.EvalMode evalMode) {
        return getHttpScheme() + getHost() + getSoePathPrefix() + "/soe/" + language.getCode() + "/" + evalMode + "/" + getApiVersion() + "/api";
    }

}
