/*
 * Replacement for the servers the app talks to, which can't be had here: the HTTPS API and image
 * host (port 443), the numbered image hosts (port 80) and the TCP message server (port 9715), all
 * in one program doing the real work in memory. Run settings (stubs/hosts, the trust store made
 * by the build) point the app's host names at it; the app's URLs stay as written.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static Api api;

	/** Starts the servers once in this JVM; later calls return the running one. */
	public static synchronized Api start() throws Exception {
		if (api != null) return api;
		Api started = new Api(Integer.getInteger("stub.msg_port", 9715));
		HttpHandler handler = exchange -> serve(started, exchange);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stubs/stub.p12"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https_port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http_port", 80)), 50);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		ServerSocket messages = new ServerSocket();
		messages.bind(new InetSocketAddress("127.0.0.1", started.msgPort));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = messages.accept();
					new Thread(() -> started.messages.serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		api = started;
		return api;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stub servers: https 443, http 80, messages " + api.msgPort + " on 127.0.0.1");
	}

	private static void serve(Api api, HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && !kv[1].isEmpty()) params.put(kv[0], kv[1]);
			}
		}
		parse(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		parse(body.toString(StandardCharsets.UTF_8), params);

		Api.Reply reply;
		String path = exchange.getRequestURI().getPath();
		try {
			// the web pages of the terms, privacy and privacy-notice links: the texts the app ships
			if (path.matches("/index\\.php/(ko/(terms|privacy)-(ko|ja)|ko/privacy-notice|(terms|privacy)-en)")) {
				String[] doc = path.substring(path.lastIndexOf('/') + 1).replace("notice", "ko").split("-");
				reply = Api.text(Files.readString(Path.of("src/main/assets/agree_" + doc[0] + "_" + doc[1] + ".txt")));
			} else {
				reply = api.handle(path, params);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Api.Reply(500, "text/plain", e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].isEmpty()) continue;
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}
}
