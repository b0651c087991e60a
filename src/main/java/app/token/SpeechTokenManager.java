/*
 * Supplies a speech evaluation token from a JSON response cached in Prefs, and asks the token
 * service for a new one when the cache is missing, expired or close to expiry. loadToken
 * classifies the cache with getTokenState and then replays the cached token, requests a fresh one,
 * or does both. requestToken signs the appId and a timestamp with HmacSigner, posts them, retries
 * on network failure and stores successful responses under keys built from the appId and the
 * locale. Results reach the caller through TokenCallback, sometimes twice for one call; the static
 * getToken adapts this to a TokenResultListener.
 */
package app.token;

import android.content.Context;
import android.util.Base64;

import storage.Prefs;

import com.selrarel.speech_eval_sdk.EvalStatus;
import com.selrarel.speech_eval_sdk.HttpUtils;
import com.selrarel.speech_eval_sdk.ServiceUrls;
import com.selrarel.speech_eval_sdk.SpeechEval;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token管理：从本地缓存读取Token，过期或即将过期时向服务端重新申请。
 */
public class SpeechTokenManager {

	/**
	 * Used only to supply the i18n value sent in the token request body.
	 */
	private final SpeechEval speechEval;
	private final String appId;
	private final String appSecret;
	// 本地缓存的cacheKey
	private final String cacheKey;

	public SpeechTokenManager(SpeechEval speechEval, String appId, String secret, String cacheKey) {
		this.appId = appId;
		this.appSecret = secret;
		this.cacheKey = cacheKey;
		this.speechEval = speechEval;
	}

	/**
	 * 是否为空或者空字符串
	 */
	private boolean isBlank(String text) {
		// Whitespace-only text counts as blank, so an appId of "  " fails the parameter check in
		// requestToken.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Replays the full cached response stored under "soe-token-json-" plus appId, with isCached
	 * true. When the entry is missing, blank or unparseable, the callback is not called at all.
	 */
	private void callbackCachedToken(Context context, String appId, TokenCallback callback) {
		String json = Prefs.getString(context, "soe-token-json-" + appId);
		if (json != null && !isBlank(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONObject dataJson = jsonObject.getJSONObject("data");
				callback.onSuccess(json, dataJson.getString("token"), true);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With appId "abc" and timestamp 1000, the signed message is "appId=abc&timestamp=1000".
	 */
	private String buildSignature(String appId, long timestamp, String appSecret) {
		String message = "appId=" + appId + "&timestamp=" + timestamp;
		byte[] data = HmacSigner.hmacSha1(message, appSecret);
		return Base64.encodeToString(data, Base64.DEFAULT).trim();
	}

	/**
	 * 加载token。
	 */
	public void loadToken(Context context, boolean forceRefresh, final SpeechTokenManager.TokenCallback callback) {
		// Without a callback nothing is read, loaded or refreshed.
		if (callback == null) {
			System.err.println("请传入callback.");
			return;
		}
		TokenState tokenState = getTokenState(context);
		// forceRefresh ignores the cache and takes the EXPIRED path, which waits for the network
		// result.
		if (forceRefresh) {
			tokenState = TokenState.EXPIRED;
		}
		switch (tokenState) {
			// This path can call back twice: first with the cached token (isCached true), then
			// with the fresh one (isCached false).
			case ABOUT_TO_EXPIRE:
				callbackCachedToken(context, appId, callback);
				// 先返回缓存的Token，再在后台刷新
				requestToken(context, appId, appSecret, cacheKey, -1, new TokenRetryCallback() {
					// Retry -1 puts requestToken into background mode. Failures reported here are
					// dropped, so the caller keeps the cached token it already received.
					@Override
					public void onSuccess(String tokenResponseJson, String token) {
						callback.onSuccess(tokenResponseJson, token, false);
					}

					@Override
					public void onFailure(String errStatus, String errMsg) {
					}
				});
				break;
			case EXPIRED:
				// Retry 2 allows up to three attempts, each failure followed by a 3 second sleep,
				// before TOKEN_TIMEOUT reaches the caller.
				requestToken(context, appId, appSecret, cacheKey, 2, new TokenRetryCallback() {
					@Override
					public void onSuccess(String tokenResponseJson, String token) {
						callback.onSuccess(tokenResponseJson, token, true);
					}

					@Override
					public void onFailure(String errStatus, String errMsg) {
						callback.onFailure(errStatus, errMsg);
					}
				});
				break;
			case UNEXPIRED:
				// No network call is made; getTokenState has just parsed this same cache entry.
				callbackCachedToken(context, appId, callback);
				break;
			default:
				break;
		}
	}

	/**
	 * Compares data.expireTime from the cached JSON against the current time in seconds. Both the
	 * appId entry and the cacheKey entry must be present. If either is missing, or the JSON lacks
	 * data.expireTime, the token counts as EXPIRED.
	 */
	private TokenState getTokenState(Context context) {
		String tokenJson = Prefs.getString(context, "soe-token-json-" + appId);
		String cacheKeyJson = Prefs.getString(context, "soe-token-json-" + cacheKey);
		// 有一个不存在，就视为过期直接请求一次
		if (tokenJson != null && !tokenJson.trim().isEmpty() && cacheKeyJson != null && !cacheKeyJson.trim().isEmpty()) {
			long currentTimeSeconds = System.currentTimeMillis() / 1000;
			try {
				JSONObject jsonObject = new JSONObject(tokenJson);
				JSONObject dataJson = jsonObject.getJSONObject("data");
				long expireTime = dataJson.getLong("expireTime");
				if (currentTimeSeconds < expireTime) {
					// 3天内将要失效
					long threeDays = 3 * 24 * 60 * 60;
					// threeDays is 259200 seconds. With now 1,000,000 and expireTime 1,300,000,
					// the cutoff is 1,040,800, so the state is UNEXPIRED. With expireTime
					// 1,200,000, the cutoff is 940,800, so the state is ABOUT_TO_EXPIRE.
					if (currentTimeSeconds < expireTime - threeDays) {
						// token未失效，而且不会在近3天内失效
						return TokenState.UNEXPIRED;
					}
					else {
						// 3天内将要失效
						return TokenState.ABOUT_TO_EXPIRE;
					}
				}
				else {
					// 已经失效
					return TokenState.EXPIRED;
				}
			}
			catch (JSONException e) {
				return TokenState.EXPIRED;
			}
		}
		else {
			return TokenState.EXPIRED;
		}
	}

	/**
	 * retry is the number of attempts left after this one, and -1 marks a background refresh. The
	 * three precondition failures below are reported at once on the calling thread and are never
	 * retried.
	 */
	private void requestToken(final Context context, final String appId, String appSecret, final String cacheKey, final int retry, final TokenRetryCallback callback) {
		EvalStatus.Status status;
		if (isBlank(appId) || isBlank(appSecret)) {
			status = EvalStatus.PARAM_MISSING;
			callback.onFailure(status.getCode(), status.getMessage() + ":appId/appSecret不能为空");
			return;

		}
		if (!HttpUtils.hasInternetPermission(context)) {
			status = EvalStatus.NETWORK_PERMISSION_MISSING;
			callback.onFailure(status.getCode(), status.getMessage());
			return;
		}

		if (!HttpUtils.isNetworkAvailable(context)) {
			status = EvalStatus.NO_NETWORK;
			callback.onFailure(status.getCode(), status.getMessage());
			return;
		}

		// The same seconds timestamp is sent in the body and signed by buildSignature.
		long timestamp = System.currentTimeMillis() / 1000;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sdk", "android");
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("signature", buildSignature(appId, timestamp, appSecret));
			jsonObject.put("i18n", speechEval.getI18n());
		}
		catch (JSONException e) {
			// A failed put is only logged, and the request is still sent with whatever fields were
			// set.
			e.printStackTrace();
		}

		try {
			// The appId is sent in the URL path, not in the body.
			HttpUtils.postJson(ServiceUrls.getCreateTokenUrl() + "/" + appId, jsonObject.toString(), null, new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// The 3 second sleep runs on the thread that delivers the failure, before any
					// retry or report.
					try {
						// 失败后睡眠3秒再重试
						Thread.sleep(3000);
					}
					catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// With a starting count of 2 the count goes 2, 1, 0, so the third failure
					// reaches the TOKEN_TIMEOUT branch.
					if (retry > 0) {
						requestToken(context, appId, appSecret, cacheKey, retry - 1, callback);
					}
					else if (retry == -1) {
						// 后台刷新失败时，根据缓存Token的状态决定如何继续重试
						TokenState tokenState = getTokenState(context);
						// Re-reading the cache lets a background refresh switch to a bounded count
						// of 2 once the cached token is past expireTime; until then it keeps
						// retrying.
						if (tokenState == TokenState.EXPIRED) {
							// 已经过期，改为有限次数的重试
							requestToken(context, appId, appSecret, cacheKey, 2, callback);
						}
						else {
							// 未过期时继续在后台重试
							requestToken(context, appId, appSecret, cacheKey, -1, callback);
						}
					}
					else {
						// 都没成功，跟回调说一声
						EvalStatus.Status status = EvalStatus.TOKEN_TIMEOUT;
						callback.onFailure(status.getCode(), status.getMessage());
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					TokenResponse tokenResponse = new TokenResponse();
					// The body is read once as a string and reused both for parsing and for
					// storage.
					String json = response.body().string();
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errStatus = jsonObject.getString("status");
						String errMsg = jsonObject.getString("message");
						tokenResponse.setStatus(errStatus);
						tokenResponse.setMessage(errMsg);
						TokenResponse.TokenData data = new TokenResponse.TokenData();

						if (jsonObject.has("data")) {
							String dataString = jsonObject.get("data").toString();
							// An error response may carry "data": null, which holds no token to store.
							if (!dataString.equals("null")) {
								JSONObject dataJson = jsonObject.getJSONObject("data");
								data.setAppId(dataJson.getString("appId"));
								data.setToken(dataJson.getString("token"));
								data.setExpireTime(dataJson.getInt("expireTime"));
								data.setCurrentTime(dataJson.getInt("currentTime"));
								tokenResponse.setData(data);
								// The second dot-separated segment of the token is Base64-decoded
								// and searched for locale tags. A match copies the whole response
								// under that locale key, which getTokenState reads as the cacheKey
								// entry when cacheKey equals that tag.
								final String[] split = data.getToken().split("\\.");
								byte[] decode = Base64.decode(split[1], Base64.DEFAULT);
								String s = new String(decode);
								if (s.contains("en-US")) {
									// token里带了en-US时另存一份英文cache
									Prefs.putString(context, "soe-token-json-en-US", json);
								}
								if (s.contains("zh-cmn-Hans-CN")) {
									// token里带了中文时另存一份中文cache
									Prefs.putString(context, "soe-token-json-zh-cmn-Hans-CN", json);
								}
								// These stores happen before the status check below. The appId
								// JSON entry that getTokenState reads is written only for status
								// "00000".
								Prefs.putString(context, "soe-token-" + appId, data.getToken());
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						// A status that was already read survives the exception, and only an
						// unreadable one becomes TOKEN_GENERATION_ERROR, so the failure branch
						// always has a status.
						if (tokenResponse.getStatus() == null) {
							tokenResponse.setStatus(EvalStatus.TOKEN_GENERATION_ERROR.getCode());
						}
					}
					// Any status other than "00000" is a failure; a body whose status cannot be
					// read fails as TOKEN_GENERATION_ERROR.
					if (!"00000".equals(tokenResponse.getStatus())) {
						if (tokenResponse.getStatus() != null) {
							EvalStatus.Status status;
							// Known codes replace the server message with the matching EvalStatus
							// message but keep the server's status code; other codes keep the
							// server message.
							switch (tokenResponse.getStatus()) {
								case "11011":
									status = EvalStatus.APP_ID_UNAVAILABLE;
									tokenResponse.setMessage(status.getMessage());
									break;
								case "11012":
									status = EvalStatus.SIGNATURE_ERROR;
									tokenResponse.setMessage(status.getMessage());
									break;
								case "11013":
									status = EvalStatus.APP_ID_NOT_FOUND;
									tokenResponse.setMessage(status.getMessage());
									break;
								case "11014":
									status = EvalStatus.TOKEN_GENERATION_ERROR;
									tokenResponse.setMessage(status.getMessage());
									break;
								case "11015":
									status = EvalStatus.ILLEGAL_TIME;
									tokenResponse.setMessage(status.getMessage());
									break;
							}
							callback.onFailure(tokenResponse.getStatus(), tokenResponse.getMessage());
						}
					}
					else {
						// 保存接口返回的Json；失败的响应不覆盖缓存的Token
						Prefs.putString(context, "soe-token-json-" + appId, json);
						// The token is taken from the parsed data, so this path expects a success
						// response with a non-null data object.
						callback.onSuccess(json, tokenResponse.getData().getToken());
					}
				}
			});
		}
		catch (Exception e) {
			// Exceptions thrown while starting the request are only logged, and the callback then
			// receives nothing.
			e.printStackTrace();
		}
	}

	enum TokenState {
		// 多久失效的逻辑参考 #getTokenState()
		UNEXPIRED, EXPIRED, ABOUT_TO_EXPIRE
	}

	/**
	 * Builds a new manager on every call, so calls share nothing except the Prefs cache. A null
	 * listener silently drops both results.
	 */
	public static void getToken(Context context, SpeechEval speechEval, String appId, String appSecret,
								String cacheKey, boolean forceRefresh, TokenResultListener listener) {
		final SpeechTokenManager speechTokenManager = new SpeechTokenManager(speechEval, appId, appSecret, cacheKey);
		speechTokenManager.loadToken(context, forceRefresh, new TokenCallback() {
			@Override
			public void onSuccess(String tokenResponseJson, String token, boolean isCached) {
				if (listener == null) return;
				listener.onToken(token, isCached);
			}

			@Override
			public void onFailure(String errStatus, String errMsg) {
				if (listener == null) return;
				listener.onError(errStatus, errMsg);
			}
		});
	}

	/**
	 * An internal result form without the cached flag; loadToken adapts it to TokenCallback and
	 * chooses the flag for each path.
	 */
	private interface TokenRetryCallback {
		void onSuccess(String tokenResponseJson, String token);

		void onFailure(String errStatus, String errMsg);
	}

	public interface TokenCallback {
		/**
		 * tokenResponseJson is the full service response, cached or fresh, and token is its
		 * data.token value.
		 */
		void onSuccess(String tokenResponseJson, String token, boolean isCached);

		void onFailure(String errStatus, String errMsg);
	}

	public interface TokenResultListener {
		void onToken(String token, boolean isCached);
		void onError(String errStatus, String errMsg);
	}
}
