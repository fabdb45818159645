/*
 * Exercises HttpBase against a JDK HttpServer started before and stopped after each test on a
 * fixed port. The handler records the last request's body and Content-Type, answers /app.apk with
 * a 20000-byte pattern, /missing.apk with 404 and any other path with a small JSON object. Tests
 * can therefore check both what HttpBase sends and how it reads replies.
 */
package com.ixrara.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpBase against a tiny local server on port 18181. */
public class HttpBaseTest {
	static final String URL = "http://localhost:18181/";
	private HttpServer server;
	private final byte[] file = new byte[20000];
	private String body, type;

	@Before
	public void start() throws Exception {
		// Each byte is its index mod 256, so a shifted or dropped chunk in the saved file fails
		// the array comparison.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("localhost", 18181), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = ex.getRequestBody();
				for (int n; (n = is.read()) != -1;)
					in.write(n);
				// Both fields are set before the reply is sent, so once HttpBase has its response
				// they hold that request's values.
				body = in.toString("UTF-8");
				type = ex.getRequestHeaders().getFirst("Content-Type");
				String path = ex.getRequestURI().getPath();
				byte[] reply = path.equals("/app.apk") ? file : "{\"ok\":true}".getBytes("UTF-8");
				ex.sendResponseHeaders(path.equals("/missing.apk") ? 404 : 200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postSendsTheFieldsFormEncoded() {
		HttpBase http = new HttpBase(URL + "api");
		http.setCharset("UTF-8");
		http.addParam("tel", "138 0013");
		http.addParam("bdpushUserId", null);
		http.addParam("context", "流量&");
		http.post();
		assertEquals(200, http.getResponseCode());
		assertEquals("{\"ok\":true}", http.getResponseText());
		// The null value goes out as an empty field, the space as +, and the Chinese text and &
		// percent-encoded in UTF-8, in the order the params were added.
		assertEquals("tel=138+0013&bdpushUserId=&context=%E6%B5%81%E9%87%8F%26", body);
		assertTrue(type.startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void failedRequestGivesANon200CodeWithoutThrowing() {
		// Stopping the server first makes the connection fail, which post and get must report
		// through the response code rather than an exception.
		server.stop(0);
		HttpBase http = new HttpBase(URL + "api");
		http.post(2000);
		assertNotEquals(200, http.getResponseCode());
		http.get();
		assertNotEquals(200, http.getResponseCode());
	}

	@Test
	public void getFileAndSaveWritesTheBodyWithProgressOrReportsTheError() throws Exception {
		final List<String> events = new ArrayList<String>();
		HttpBase.DownListener listen = new HttpBase.DownListener() {
			public void progress(long total, long done) {
				events.add(total + "/" + done);
			}

			public void onCancel() {
				events.add("cancel");
			}

			public void onError(int err) {
				events.add("error " + err);
			}

			public void onComplete() {
				events.add("complete");
			}
		};
		File out = File.createTempFile("down", ".apk");
		HttpBase http = new HttpBase(URL + "app.apk");
		http.setListen(listen);
		http.getFileAndSave(out.getPath(), 0);
		assertArrayEquals(file, Files.readAllBytes(out.toPath()));
		// The first progress call already carries the full 20000-byte total from the reply's
		// length.
		assertTrue(events.size() > 2 && events.get(0).startsWith("20000/"));
		assertEquals("20000/20000", events.get(events.size() - 2));
		assertEquals("complete", events.get(events.size() - 1));

		events.clear();
		http = new HttpBase(URL + "missing.apk");
		http.setListen(listen);
		http.getFileAndSave(out.getPath(), 0);
		// A 404 yields only the error, with no progress and no complete call.
		assertEquals("[error 404]", events.toString());
		out.delete();
	}
}
