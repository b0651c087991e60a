/*
 * Computes an HMAC-SHA1 digest of a string under a string key and returns the raw digest bytes.
 */
package app.token;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hmac签名器
 */

public abstract class HmacSigner {
	/**
	 * hmac-sha1签名
	 *
	 * @param data 签名数据
	 * @param key  密钥
	 * @return 签名结果字节流，获取不到算法时为null
	 */
	public static byte[] hmacSha1(String data, String key) {
		Mac mac = null;
		try {
			// Both key and data are turned into bytes with the platform default charset.
			SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			mac = Mac.getInstance("HmacSHA1");
			mac.init(secret);
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
		}
		return mac != null ? mac.doFinal(data.getBytes()) : null;
	}
}
