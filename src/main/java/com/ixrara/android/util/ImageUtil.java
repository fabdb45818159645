/*
 * Fetches an image URL over HttpURLConnection with 15-second connect and read timeouts and decodes
 * the stream with BitmapFactory. Every failure becomes null, so callers only need to check the
 * return value.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络地址下载并解码图片。会阻塞，须在非 UI 线程调用。
 */
public class ImageUtil {

	private static final int TIMEOUT = 15000;

	/**
	 * 调用方传入页面的 Context；下载本身用不到它。
	 */
	public ImageUtil(Context context) {
	}

	/**
	 * 返回解码后的图片；地址无效、请求失败或无法解码时返回 null。
	 */
	public Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			// decodeStream itself gives null when the bytes are not a decodable image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
