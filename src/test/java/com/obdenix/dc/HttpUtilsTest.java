/*
 * Exercises HttpUtils against a local com.sun HttpServer with three paths: /text answers hello,
 * /echo returns the request body, and /file returns FILE, gzip-compressed when the request accepts
 * gzip. The tests cover GET and POST as text and bytes, form encoding, downloads with and without
 * a progress callback, an error on a non-2xx status and routing through a proxy. Every tearDown
 * clears the proxy, which needs the native engine loaded once for the class.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilsTest {
	/**
	 * Eleven bytes repeated 100 times gives FILE 1100 bytes.
	 */
	private static final byte[] FILE = "level data\n".repeat(100).getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	private String base;

	@BeforeClass
	public static void loadEngine() {
		// setProxy, in every tearDown, calls the engine's native code
		System.loadLibrary("gameengine");
	}

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> answer(exchange, "hello".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/echo", exchange -> answer(exchange, exchange.getRequestBody().readAllBytes()));
		server.createContext("/file", exchange -> {
			// Compression depends on the client's Accept-Encoding, so /file shows whether
			// HttpUtils asks for gzip and inflates the reply.
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(FILE);
				}
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				answer(exchange, zipped.toByteArray());
			} else {
				answer(exchange, FILE);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		HttpUtils.setProxy("", 0);
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		// A zero length would make this server use chunked encoding, so the exact body length is
		// sent first and the reply carries a Content-Length.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void getAndPostAsStringAndBytes() throws IOException {
		assertEquals("hello", HttpUtils.stringFromUrl(base + "/text"));
		// bytesFromUrl has to return the inflated bytes, equal to FILE, whether or not the server
		// compressed them.
		assertArrayEquals(FILE, HttpUtils.bytesFromUrl(base + "/file"));
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", "a b&c");
		// The form value is URL-encoded, with the space as + and & as %26, so the echoed body is
		// name=a+b%26c.
		assertEquals("name=a+b%26c", HttpUtils.stringFromPost(base + "/echo", form));
		assertArrayEquals(FILE, HttpUtils.bytesFromPost(base + "/echo", FILE));
	}

	@Test
	public void downloadLandsAsThePlainFile() throws IOException {
		File zipped = File.createTempFile("download", ".gz");
		File plain = File.createTempFile("download", ".bin");
		// Even with true as the third argument and a .gz file name, the saved file has to hold the
		// plain bytes rather than the gzip stream.
		HttpUtils.downloadFromUrl(base + "/file", zipped.getPath(), true);
		assertArrayEquals(FILE, Files.readAllBytes(zipped.toPath()));

		long[] last = new long[2];
		// The last callback call has to report received and total both equal to FILE's 1100 bytes.
		HttpUtils.downloadFromUrl(base + "/file", plain.getPath(), (received, total) -> {
			last[0] = received;
			last[1] = total;
		});
		assertArrayEquals(FILE, Files.readAllBytes(plain.toPath()));
		assertArrayEquals(new long[] { FILE.length, FILE.length }, last);
		zipped.delete();
		plain.delete();
	}

	@Test
	public void statusOutside2xxRaises() {
		try {
			// The server answers 404 on a path with no handler, and HttpUtils has to turn that
			// into an IOException.
			HttpUtils.stringFromUrl(base + "/missing");
			fail("404 must raise");
		} catch (IOException expected) {
		}
	}

	@Test
	public void proxyTakesEveryRequest() throws IOException {
		HttpUtils.setProxy("127.0.0.1", server.getAddress().getPort());
		// The .invalid domain never resolves, so a hello reply shows the request went through the
		// proxy.
		assertEquals("hello", HttpUtils.stringFromUrl("http://no-such-host.invalid/text"));
		// Port 0 counts as no proxy, so getProxy returns null afterwards.
		HttpUtils.setProxy("127.0.0.1", 0);
		assertNull(HttpUtils.getProxy());
	}
}
