/*
 * Tests HttpTasker against a local JDK HttpServer that stores the method, raw query, Content-Type
 * and body of the request it gets in this test's fields, and always answers a fixed JSON object.
 * request() starts a tasker whose callback stores the result and error and then sets answered, and
 * it waits on that flag, so every assertion runs after the server has recorded the request. JUnit
 * 4 creates a new instance for each test method, so answered starts false in each test.
 */
package com.zalvavik.liveplay.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvavik.liveplay.AppTestBase;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.web.model.HttpOutputMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpTaskerTest extends AppTestBase {
	private String method, query, contentType, body;
	private String result;
	private Exception error;
	private boolean answered;

	private HttpServer echoServer() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			query = exchange.getRequestURI().getRawQuery();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			try (InputStream is = exchange.getRequestBody()) { is.transferTo(in); }
			body = in.toString(StandardCharsets.ISO_8859_1);
			byte[] reply = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(reply); }
		});
		http.start();
		return http;
	}

	/**
	 * A null output map leads to a GET, as the first test asserts. A map leads to a multipart
	 * POST.
	 */
	private void request(String url, HttpOutputMap output) throws Exception {
		new HttpTasker(url, (r, e) -> { result = r; error = e; answered = true; }, output).execute();
		waitFor(() -> answered);
	}

	@Test
	public void getSendsTheQueryAndHandsBackContentAndType() throws Exception {
		HttpServer http = echoServer();
		try {
			request("http://127.0.0.1:" + http.getAddress().getPort() + "/api/users/1.json?page=2&limit=5", null);
			assertNull(error);
			assertEquals("GET", method);
			assertEquals("page=2&limit=5", query);
			// The result joins the response body and its content type with the constant separator.
			// split treats that separator as a regular expression.
			String[] parts = result.split(C.connection.delimiter.boundaryPart);
			assertEquals("{\"code\":200}", parts[0]);
			assertEquals("application/json", parts[1]);
		} finally {
			// Stopping with a delay of zero frees the port at once, even when an assertion has
			// failed.
			http.stop(0);
		}
	}

	@Test
	public void multipartPostCarriesFieldsAndTheFile() throws Exception {
		HttpServer http = echoServer();
		File photo = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}); }
		try {
			Map<String, String> fields = new HashMap<>();
			fields.put("content", "hello");
			HttpOutputMap output = new HttpOutputMap(true, fields);
			output.putFile("image", photo, "claim.jpg", "image/jpeg");
			request("http://127.0.0.1:" + http.getAddress().getPort() + "/api/claim.json", output);
			assertNull(error);
			assertEquals("POST", method);
			assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
			String boundary = contentType.substring(contentType.indexOf('=') + 1);
			assertTrue(body.contains("--" + boundary));
			// Accepts the value either directly after the name's closing quote or after further
			// part headers, such as a Content-Type line.
			assertTrue(body.contains("name=\"content\"\r\n\r\nhello\r\n") || body.matches("(?s).*name=\"content\".*\r\n\r\nhello\r\n.*"));
			assertTrue(body.contains("filename=\"claim.jpg\""));
			assertTrue(body.contains(new String(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, StandardCharsets.ISO_8859_1)));
			// trim removes a trailing CRLF after the closing delimiter, so the body must end with
			// "--boundary--".
			assertTrue(body.trim().endsWith("--" + boundary + "--"));
		} finally {
			http.stop(0);
			photo.delete();
		}
	}
}
