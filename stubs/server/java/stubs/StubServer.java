/*
 * Shared base of the stand-in servers (iTunes Search API, forum server): a JDK HTTP server on
 * 127.0.0.1 at a free port answering JSON, with the request's query and form fields parsed.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StubServer {
	protected static final Gson GSON = new Gson();
	private final HttpServer server;

	protected StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				Map<String, List<String>> fields = parse(exchange.getRequestURI().getRawQuery());
				fields.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
				byte[] body = GSON.toJson(answer(exchange, exchange.getRequestURI().getPath(), fields)).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** The answer to one request, turned into JSON. */
	protected abstract Object answer(HttpExchange exchange, String path, Map<String, List<String>> fields);

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected static String first(Map<String, List<String>> fields, String name) {
		List<String> values = fields.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	protected static <T> T readData(String resource, Class<T> type) {
		return GSON.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream(resource),
				java.nio.charset.StandardCharsets.UTF_8), type);
	}

	private static Map<String, List<String>> parse(String text) {
		Map<String, List<String>> fields = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		try {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
