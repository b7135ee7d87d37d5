package com.obdenix.dc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;

/**
 * Stand-in for the log server (the restapi.php address that DcAgent.dcStart picks for each node),
 * on 127.0.0.1. It decodes the two forms DataSender posts, keeps each batch for its caller and
 * answers 200, or 400 to a body that it can't decode or that has no _uniq_key.
 */
public class LogServer {

	/** One POST as received: the host the request named, the unique key and the records. */
	public static class Batch {
		public final String host;
		public final String uniqueKey;
		public final JSONArray records;
		public final boolean deflated;

		Batch(String host, String uniqueKey, JSONArray records, boolean deflated) {
			this.host = host;
			this.uniqueKey = uniqueKey;
			this.records = records;
			this.deflated = deflated;
		}
	}

	private final HttpServer server;
	private final List<Batch> batches = new ArrayList<Batch>();

	/** Starts listening on the given port, 0 for any free one. */
	public LogServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized List<Batch> getBatches() {
		return new ArrayList<Batch>(batches);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean deflated = "on".equals(exchange.getRequestHeaders().getFirst("gz"));
			Map<String, String> params;
			if (deflated) {
				// URL-encoded Base64 of the deflated text key=value&key=value, its values not encoded
				String base64 = URLDecoder.decode(new String(body, StandardCharsets.ISO_8859_1), "ISO-8859-1");
				byte[] text = new InflaterInputStream(new ByteArrayInputStream(
						Base64.getDecoder().decode(base64))).readAllBytes();
				params = parse(new String(text, StandardCharsets.UTF_8), null);
			} else {
				params = parse(new String(body, StandardCharsets.ISO_8859_1), formCharset(exchange));
			}
			String uniqueKey = params.get("_uniq_key");
			if (uniqueKey == null) {
				throw new IllegalArgumentException("no _uniq_key");
			}
			Batch batch = new Batch(exchange.getRequestHeaders().getFirst("Host"), uniqueKey,
					new JSONArray(params.get("_batch_value")), deflated);
			synchronized (this) {
				batches.add(batch);
			}
		} catch (Exception e) {
			code = 400;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	private static Charset formCharset(HttpExchange exchange) {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("charset=");
		return at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).trim());
	}

	// Splits at each & that starts a new name=; values are URL-decoded with the charset when one is given.
	private static Map<String, String> parse(String text, Charset charset) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&(?=[\\w%.*-]+=)")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String name = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				if (charset != null) {
					name = URLDecoder.decode(name, charset);
					value = URLDecoder.decode(value, charset);
				}
				params.put(name, value);
			}
		}
		return params;
	}
}
