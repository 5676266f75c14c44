// Stand-in: the cloud transaction-MAC validation server that TrustIdCloudClient posts to. A small
// HTTP server on 127.0.0.1, its port chosen at start. It answers a POST with 200 when the posted
// "tmv" is one it was given as valid, else with 409 {"message":"…","code":409}; other methods
// get 405.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidationServer {

	private static final Pattern TMV = Pattern.compile("\"tmv\"\\s*:\\s*\"([0-9A-Fa-f]*)\"");

	private final Set<String> validTmvs = new HashSet<>();
	private final HttpServer server;

	/** Starts at once on a free port; validTmvs are hex texts. */
	public ValidationServer(String... validTmvs) throws IOException {
		for (String tmv : validTmvs) {
			this.validTmvs.add(tmv.toUpperCase(Locale.ROOT));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tmac/validate";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code;
		String body;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			body = "{\"message\":\"Use POST.\",\"code\":405}";
		} else {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher tmv = TMV.matcher(request);
			if (tmv.find() && validTmvs.contains(tmv.group(1).toUpperCase(Locale.ROOT))) {
				code = 200;
				body = "{\"message\":\"TMAC is valid.\",\"code\":200}";
			} else {
				code = 409;
				body = "{\"message\":\"TMAC is not valid.\",\"code\":409}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
