/*
 * Holds the authorization code from device activation, empty when activation failed or timed out.
 */
package com.selrarel.speech_eval_sdk;

/**
 * 设备激活的结果：激活服务返回的授权码，失败时为空字符串。
 */
public class AuthorityDataModel {
    private final String authCode;

    AuthorityDataModel(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
