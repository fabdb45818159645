/*
 * Builds a signature string from parallel name and value arrays and returns its MD5 digest as 32
 * lowercase hex characters.
 */
package com.ixrara.android.util;

import java.security.MessageDigest;

/**
 * 请求签名：对 "name1=value1&name2=value2..." 加上时间戳和密钥取 MD5，输出小写十六进制。
 */
public class MD5Util {

	/**
	 * 按给定顺序拼接 name=value（以 & 分隔，null 值为空串），再直接拼上 timeline 和 key。
	 * 例如 {"a","b"}, {"1",null}, "k", 5 签名的是 "a=1&b=5k"。
	 */
	public static String sign(String[] names, String[] values, String key, long timeline) {
		StringBuilder sb = new StringBuilder();
		// values is indexed through names, so it must be at least as long. The pairs are not
		// sorted, so the same pairs in another order give a different signature.
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append('&');
			sb.append(names[i]).append('=').append(values[i] == null ? "" : values[i]);
		}
		sb.append(timeline).append(key == null ? "" : key);
		return md5(sb.toString());
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 和 UTF-8 在所有平台上都可用
			throw new RuntimeException(e);
		}
	}
}
