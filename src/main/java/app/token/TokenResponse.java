/*
 * Holds one parsed token-service response: the status and message, plus data only when the
 * response carries a non-null data object. TokenData keeps the fields copied from that object,
 * with expireTime and currentTime read as ints; only the token has a getter, and the other fields
 * appear only in toString.
 */
package app.token;

/**
 * Token接口返回的数据：
 * {
 "status": "00000",
 "data": {
 "appId": "xxxxxxxxxx",
 "token": "xxxxxxx",
 "expireTime": xxxxxxxxxx,
 "currentTime": xxxxxxxxx
 },
 "message": "ok"
 }
 */

public class TokenResponse {

	private String status;
	/**
	 * Stays null for error responses whose data is absent or JSON null.
	 */
	private TokenData data;
	private String message;

	public TokenData getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public void setData(TokenData data) {
		this.data = data;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public static class TokenData {

		private String appId;
		private String token;
		private int expireTime;
		private int currentTime;

		public String getToken() {
			return token;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public void setCurrentTime(int currentTime) {
			this.currentTime = currentTime;
		}

		public void setExpireTime(int expireTime) {
			this.expireTime = expireTime;
		}

		public void setToken(String token) {
			this.token = token;
		}

		@Override
		public String toString() {
			return "DataBean{" +
					"appId='" + appId + '\'' +
					", token='" + token + '\'' +
					", expireTime=" + expireTime +
					", currentTime=" + currentTime +
					'}';
		}
	}
}
