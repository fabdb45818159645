/*
 * Each call opens its own HttpURLConnection to the stored URL and uses a list of form parameters
 * that persists across calls. get and post encode the parameters, connect and hand the connection
 * to readResponse, which stores the status, the Set-Cookie headers and, on 200, the body as text.
 * getFileAndSave instead streams the body to a file and reports through DownListener. Every call
 * first clears the previous code and text in open, so the getters describe only the latest call,
 * and any exception leaves the code at -1.
 */
package com.ixrara.android.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次 HTTP 请求：GET、表单 POST 或下载文件。请求失败时不抛异常，只把响应码留为非 200，
 * 由调用方根据 getResponseCode() 决定是否重试。
 */
public class HttpBase {

	private static final int DEFAULT_TIMEOUT = 30000;

	private String url;
	private String charset = "UTF-8";
	/**
	 * Name/value pairs are kept in insertion order. Duplicates are sent as repeated pairs, and
	 * nothing clears the list, so a reused instance sends them again.
	 */
	private List<String[]> params = new ArrayList<String[]>();
	private int responseCode = -1;
	private String responseText;
	private Map<String, List<String>> cookies = new HashMap<String, List<String>>();
	private DownListener listen;

	public HttpBase(String url) {
		this.url = url;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * null 值按空字符串发送。
	 */
	public void addParam(String name, String value) {
		params.add(new String[] { name, value == null ? "" : value });
	}

	public void setListen(DownListener listen) {
		this.listen = listen;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	/**
	 * 最近一次响应里的 Set-Cookie 头。
	 */
	public Map<String, List<String>> getCookies() {
		return cookies;
	}

	public void get() {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams();
			// Uses & when the URL already carries a query. For example, "a?x=1" plus "y=2" becomes
			// "a?x=1&y=2".
			String fullUrl = query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
			conn = open(fullUrl, DEFAULT_TIMEOUT);
			readResponse(conn);
		} catch (Exception e) {
			responseCode = -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public void post() {
		post(DEFAULT_TIMEOUT);
	}

	/**
	 * 以 application/x-www-form-urlencoded 提交参数，timeoutMs 同时用作连接和读取超时。
	 */
	public void post(int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			// The body is encoded before connecting because fixed-length streaming mode needs its
			// exact byte count up front.
			byte[] body = encodeParams().getBytes(charset);
			conn = open(url, timeoutMs);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			readResponse(conn);
		} catch (Exception e) {
			responseCode = -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 把响应内容写入 path。startPos 大于 0 时请求从该字节续传；服务器不支持续传时从头写。
	 * 结果通过 DownListener 报告：progress(总字节, 已完成字节)，然后 onComplete() 或 onError(响应码)；
	 * 连接或读写失败时响应码为 -1，长度未知时总字节为 -1。
	 */
	public void getFileAndSave(String path, int startPos) {
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			conn = open(url, DEFAULT_TIMEOUT);
			if (startPos > 0)
				conn.setRequestProperty("Range", "bytes=" + startPos + "-");
			responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				if (listen != null)
					listen.onError(responseCode);
				return;
			}
			// Only a 206 reply means the range was honoured. A 200 sends the whole file, so the
			// file is then overwritten and counting restarts at 0.
			boolean resume = responseCode == HttpURLConnection.HTTP_PARTIAL;
			long done = resume ? startPos : 0;
			int length = conn.getContentLength();
			// For example, resuming at 1000 with a Content-Length of 500 gives a total of 1500,
			// and progress counts up from 1000.
			long total = length < 0 ? -1 : done + length;
			out = new FileOutputStream(path, resume);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				done += len;
				if (listen != null)
					listen.progress(total, done);
			}
			in.close();
			out.close();
			// Cleared so that the finally block does not close the stream a second time.
			out = null;
			if (listen != null)
				listen.onComplete();
		} catch (Exception e) {
			responseCode = -1;
			if (listen != null)
				listen.onError(responseCode);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	private HttpURLConnection open(String address, int timeoutMs) throws Exception {
		responseCode = -1;
		responseText = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		return conn;
	}

	private String encodeParams() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] param : params) {
			if (sb.length() > 0)
				sb.append('&');
			// URLEncoder turns spaces into + and other reserved characters into percent escapes in
			// the chosen charset.
			sb.append(URLEncoder.encode(param[0], charset)).append('=').append(URLEncoder.encode(param[1], charset));
		}
		return sb.toString();
	}

	private void readResponse(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		Map<String, List<String>> setCookies = new HashMap<String, List<String>>();
		// Header names are matched case-insensitively. The status line's null key never matches,
		// since equalsIgnoreCase(null) is false.
		for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(entry.getKey()))
				setCookies.put(entry.getKey(), entry.getValue());
		}
		cookies = setCookies;
		// Non-200 replies leave responseText null. The code is set only after the body has been
		// read, so a failure while reading leaves it at -1.
		if (code == HttpURLConnection.HTTP_OK) {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				bytes.write(buf, 0, len);
			in.close();
			responseText = new String(bytes.toByteArray(), charset);
		}
		responseCode = code;
	}

	/**
	 * getFileAndSave 的进度和结果回调，在下载线程上调用。
	 */
	public interface DownListener {
		void progress(long totalByte, long downByte);

		void onCancel();

		void onError(int err);

		void onComplete();
	}
}
