/*
 * Handles device authorization in three ways: local verification of an auth code through a native
 * check, fetching a code through a token manager, and online activation through a signed JSON
 * POST. authenticate maps native error codes to SDK statuses. When the machine or time is
 * rejected, it asks SpeechEval for a new code and verifies again by recursion. activateDevice
 * validates its arguments and builds a body signed with HMAC-SHA1 over appId, timestamp and
 * machine code. It then checks permission and connectivity and posts asynchronously, and every
 * outcome reaches the caller through EvalListener callbacks.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.util.Base64;

import app.token.SpeechTokenManager;
import app.token.HmacSigner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权相关功能封装（设备激活、凭证获取）。
 */
public abstract class SpeechEvalAuth {
    /**
     * The native check returns a JSON string; authenticate reads its error_code field and, on
     * failure, its message field.
     */
    private static native String doCheck(Context context, String params);

    /**
     * For a network error during activation, onFailure fires and then onPartialFailure; parameter,
     * permission and server errors fire only onFailure.
     */
    interface EvalListener {
        void onAuthCode(String authCode);
        void onFailure(String code, String message);
        /** 网络请求失败时回调原始异常信息 */
        void onPartialFailure(String code, String message);
    }

    public interface ErrorListener {
        void onError(String code, String message);
    }
    /**
     * 回调接口：返回本地校验的原始 JSON 字符串
     */
    public interface CheckCallback {
        void onCheckResult(String jsonResult);
    }

    /**
     * 本地校验授权码，失败时按错误码返回对应状态；机器或时间不合法时重新获取授权码后再校验。
     */
    static EvalStatus.Status authenticate(SpeechEval soeObj, Context context, String sdkVersion, String serverUrl, String authCode, CheckCallback callback) {
        // The raw check result goes to the callback before it is interpreted, and this happens
        // again on each recursive retry.
        String checkResult = doCheck(context, authCode);
        if (callback != null) {
            callback.onCheckResult(checkResult);
        }

        int errorCode = JsonUtil.getIntField(checkResult, "error_code");
        // A zero code returns at once, so no failure report is made for it.
        if (errorCode == 0) {
            return EvalStatus.SUCCESS;
        }
        String errorMessage = JsonUtil.getStringField(checkResult, "message");

        EvalStatus.Status status;
        // Example: -40001 maps to SUCCESS, but unlike 0 it continues to reportFailure below before
        // returning SUCCESS. Codes not listed become a status built by EvalStatus.create from the
        // native code and message.
        switch (errorCode) {
            case -40010:
                status = EvalStatus.ILLEGAL_MACHINE;
                break;
            case -40005:
                status = EvalStatus.ILLEGAL_TIME_ACTIVATION;
                break;
            case -40006:
            case -40001:
                status = EvalStatus.SUCCESS;
                break;
            case -11002:
                status = EvalStatus.SCORING_FAILED_23411;
                break;
            case -32767:
                status = EvalStatus.SCORING_FAILED_23412;
                break;
            default:
                status = EvalStatus.create(errorCode, errorMessage);
                break;
        }

        if (status.equals(EvalStatus.ILLEGAL_MACHINE) || status.equals(EvalStatus.ILLEGAL_TIME_ACTIVATION)) {
            // Requests a fresh code through soeObj and re-runs the whole check with it, returning
            // that nested result unchanged; no failure is reported for the rejected code. This
            // repeats for as long as each new code is also rejected for machine or time.
            AuthorityDataModel activationAuth = soeObj.requestAuthCode(sdkVersion, serverUrl, false, false, null);
            return authenticate(soeObj, context, sdkVersion, serverUrl, activationAuth.getAuthCode(), callback);
        }
        // 其他失败：返回对应状态
        soeObj.reportFailure(status, "huiyan_check", errorCode, errorMessage);
        return status;
    }

    /**
     * 通过 Token 管理器获取 authCode。
     */
    static void fetchAuthCode(Context context, SpeechEval soeObj, String appId, String appSecret, String cacheKey, EvalListener listener) {
        // A new token manager is created on every call. Only the auth code is forwarded; the token
        // JSON and fromCache flag are dropped.
        SpeechTokenManager tokenManager = new SpeechTokenManager(soeObj, appId, appSecret, cacheKey);
        tokenManager.loadToken(context, false, new SpeechTokenManager.TokenCallback() {
            @Override
            public void onSuccess(String tokenResponseJson, String authCode, boolean fromCache) {
                listener.onAuthCode(authCode);
            }

            @Override
            public void onFailure(String code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    /**
     * 生成签名（基于参数：appId, timestamp, machineCode），结果为 Base64 字符串
     */
    private static String buildSignature(String appId, String appKey, long timestamp, String machineCode) {
        // Fields are joined in a fixed order. Example: appId a1, timestamp 12345 and machineCode
        // m9 give "appId=a1&timestamp=12345&machineCode=m9", which is then keyed with appKey.
        String data = "appId=" + appId + "&timestamp=" + timestamp + "&machineCode=" + machineCode;
        byte[] hmacBytes = HmacSigner.hmacSha1(data, appKey);
        // The 20-byte HMAC-SHA1 encodes to one 28-character line; Base64.DEFAULT appends a
        // newline, which trim removes.
        return Base64.encodeToString(hmacBytes, Base64.DEFAULT).trim();
    }


    /**
     * 发送激活请求到激活地址
     *
     * @param context       上下文，用于获取机器码同时，校验网络权限、网络可用性等
     * @param i18n          语言标识
     * @param appId         激活id
     * @param appKey        激活密钥
     * @param userId        用户标识
     * @param languages     算法限制列表
     * @param isRenewal     是否续期
     * @param listener      请求结果回调
     * @param errorListener 参数或网络检查失败时的回调，可为空
     */
    static void activateDevice(Context context, String i18n, String appId,
                               String appKey, String userId, String[] languages,
                               boolean isRenewal, EvalListener listener,
                               ErrorListener errorListener) {
        // A null context or listener throws; every other invalid input is reported through the
        // callbacks, after which the method returns.
        if (context == null) {
            throw new IllegalArgumentException("context不能为null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener不能为空");
        }
        // A null or whitespace-only appId fails with ONLINE_PARAM_ERROR carrying a suffixed
        // message; the optional errorListener is called after the listener.
        if (appId == null || appId.trim().length() == 0) {
            EvalStatus.Status status = EvalStatus.ONLINE_PARAM_ERROR;
            EvalStatus.Status callbackStatus = EvalStatus.of(status.getCode(), status.getMessage() + ":appKey不能为空");
            listener.onFailure(callbackStatus.getCode(), callbackStatus.getMessage());
            if (errorListener != null) {
                errorListener.onError(callbackStatus.getCode(), callbackStatus.getMessage());
            }
            return;
        }
        // A null or empty languages array fails in the same way.
        if (languages == null || languages.length == 0) {
            EvalStatus.Status status = EvalStatus.ONLINE_PARAM_ERROR;
            EvalStatus.Status callbackStatus = EvalStatus.of(status.getCode(), status.getMessage() + ":languages不能为空");
            listener.onFailure(callbackStatus.getCode(), callbackStatus.getMessage());
            if (errorListener != null) {
                errorListener.onError(callbackStatus.getCode(), callbackStatus.getMessage());
            }
            return;
        }
        // 构造 JSON 请求体
        JSONObject json = new JSONObject();
        // The timestamp is whole seconds, and the same timestamp and machine code are used both in
        // the signature and as body fields.
        try {
            // 生成时间戳
            long timestamp = System.currentTimeMillis() / 1000;

            // 获取机器码（使用 Android ID）
            String machineCode = getAndroidId(context);

            json.put("machineCode", machineCode);
            // 生成签名
            json.put("signature", buildSignature(appId, appKey, timestamp, machineCode));
            json.put("appId", appId);
            json.put("timestamp", timestamp);
            json.put("userId", userId);
            json.put("isRenewal", isRenewal);
            json.put("i18n", i18n);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ==================== 网络前置检查：权限→可用性 ====================
        // 1. 检查 INTERNET 权限
        if (!HttpUtils.hasInternetPermission(context)) {
            EvalStatus.Status status = EvalStatus.NETWORK_PERMISSION_MISSING;
            listener.onFailure(status.getCode(), status.getMessage());
            if (errorListener != null) {
                errorListener.onError(status.getCode(), status.getMessage());
            }
            return;
        }
        // 2. 检查网络可用性
        if (!HttpUtils.isNetworkAvailable(context)) {
            EvalStatus.Status status = EvalStatus.NO_NETWORK;
            listener.onFailure(status.getCode(), status.getMessage());
            if (errorListener != null) {
                errorListener.onError(status.getCode(), status.getMessage());
            }
            return;
        }

        // The URL follows the ServiceUrls settings at the time of this call.
        String host = ServiceUrls.getActivateUrl();
        HttpUtils.postJson(host, json.toString(), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络失败错误码处理
                EvalStatus.Status status = EvalStatus.ONLINE_NETWORK_ERROR;
                // A message containing "failed to connect to" is reported as NO_NETWORK instead of
                // ONLINE_NETWORK_ERROR. Unlike the pre-checks, errorListener is not called here.
                if (e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
                    status = EvalStatus.NO_NETWORK;
                }
                //通知失败状态及原始异常信息
                listener.onFailure(status.getCode(), status.getMessage());
                // Sends the same code with the raw exception message, which may be null.
                listener.onPartialFailure(status.getCode(), e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string and then parsed.
                String res = response.body().string();
                try {
                    org.json.JSONObject resultJson = new org.json.JSONObject(res);
                    String status = resultJson.getString("status");
                    // "00000" is the only success status; any other status takes the failure path.
                    if (!"00000".equals(status)) {
                        String message = resultJson.getString("message");
                        // 已知错误码使用 SDK 定义的错误信息，12199 同时替换错误码
                        EvalStatus.Status errorStatus;
                        // Known status codes replace the server message with the SDK's message,
                        // and only 12199 also replaces the code. Example: "12193" gives
                        // onFailure("12193", the ONLINE_QUOTA_INSUFFICIENT message). Unknown codes
                        // pass the server's code and message through unchanged.
                        switch (status) {
                            case "12191":
                                errorStatus = EvalStatus.ONLINE_APP_ID_UNAVAILABLE;
                                message = errorStatus.getMessage();
                                break;
                            case "12192":
                                errorStatus = EvalStatus.ONLINE_APP_ID_NOT_FOUND;
                                message = errorStatus.getMessage();
                                break;
                            case "12193":
                                errorStatus = EvalStatus.ONLINE_QUOTA_INSUFFICIENT;
                                message = errorStatus.getMessage();
                                break;
                            case "12194":
                                errorStatus = EvalStatus.ONLINE_SIGNATURE_ERROR;
                                message = errorStatus.getMessage();
                                break;
                            case "12198":
                                errorStatus = EvalStatus.ONLINE_OTHER_ERROR;
                                message = errorStatus.getMessage();
                                break;
                            case "12199":
                                errorStatus = EvalStatus.ILLEGAL_TIME_ACTIVATION;
                                status = errorStatus.getCode();
                                message = errorStatus.getMessage();
                                break;
                            default:
                                break;
                        }
                        listener.onFailure(status, message);
                    } else {
                        // If data or authCode is absent, the JSONException is caught below and
                        // neither listener method is called.
                        String authCode = resultJson.getJSONObject("data").getString("authCode");
                        listener.onAuthCode(authCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 获取并返回机器码
     *
     * @param context Android 上下文,必传
     * @return 机器码
     */
    static native String getAndroidId(Context context);

}
