/*
 * Stateless static helpers: a connectivity check, three ways to render byte counts in 1024-based
 * units, date formatting, and number parsing that returns a fallback instead of throwing.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用小工具：网络状态、流量字节数格式化、日期格式化和数字解析。
 */
public class ComUtil {

	private static final long K = 1024L;
	private static final long M = 1024L * 1024L;
	private static final long G = 1024L * 1024L * 1024L;

	/**
	 * 是否有已连接的活动网络。
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * 整数 MB（舍去小数），例如 1572864 字节为 1。
	 */
	public static int formatByteToM2(long bytes) {
		return (int) (bytes / M);
	}

	/**
	 * 只用 K 或 M 两种单位，保留一位小数，例如 "300.0K"、"1.5M"。
	 */
	public static String formatByte2(long bytes) {
		if (bytes >= M)
			return String.format(Locale.US, "%.1fM", bytes / (double) M);
		// Anything under 1 M is shown in K, so 512 bytes reads as "0.5K".
		return String.format(Locale.US, "%.1fK", bytes / (double) K);
	}

	/**
	 * 按大小选 B、K、M 或 G，例如 "512B"、"1.5K"、"2.0G"。
	 */
	public static String formatByte(long bytes) {
		// The thresholds use strict less-than, so exactly 1024 bytes prints as "1.0K" rather than
		// "1024B".
		if (bytes < K)
			return bytes + "B";
		if (bytes < M)
			return String.format(Locale.US, "%.1fK", bytes / (double) K);
		if (bytes < G)
			return String.format(Locale.US, "%.1fM", bytes / (double) M);
		return String.format(Locale.US, "%.1fG", bytes / (double) G);
	}

	public static String getDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 不是数字时返回 0。
	 */
	public static double getDouble(String text) {
		// A null text throws inside the try and also yields 0.
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 不是整数时返回 -1。
	 */
	public static int getInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return -1;
		}
	}
}
