// Stand-in for the ad servers, which are not rebuilt here. Tests and runs start it: it listens on
// 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS, with a key made by the JDK's keytool), answers each
// path with what it was given, and records every request. route() points a host at this machine
// through the file that -Djdk.net.hosts.file names.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AdServer implements HttpHandler {
	/** One request as it arrived. */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final String body;
		/** Whether it came over TLS. */
		public final boolean https;

		Request(HttpExchange exchange, String body) {
			final URI uri = exchange.getRequestURI();
			this.method = exchange.getRequestMethod();
			this.host = exchange.getRequestHeaders().getFirst("Host");
			this.path = uri.getPath();
			this.query = uri.getRawQuery();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
			this.https = exchange instanceof HttpsExchange;
		}

		/** The decoded value of a query parameter, or null. */
		public String param(String name) {
			if (query != null) {
				for (String pair : query.split("&")) {
					final int eq = pair.indexOf('=');
					if (eq > 0 && pair.substring(0, eq).equals(name)) {
						return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					}
				}
			}
			return null;
		}
	}

	private static final String STORE_PASSWORD = "adserver";
	private static AdServer running;

	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Set<String> hosts = ConcurrentHashMap.newKeySet();
	private SSLContext ssl;

	private AdServer() {
	}

	/** Starts the server once for this process and returns it, emptied of answers and requests. */
	public static synchronized AdServer start() throws Exception {
		if (running == null) {
			final AdServer server = new AdServer();
			final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			final SSLContext ssl = server.tls();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", server);
				s.setExecutor(Executors.newCachedThreadPool());
				s.start();
			}
			server.ssl = ssl;
			running = server;
		}
		// Set on every start: Robolectric puts back its own defaults for each test.
		HttpsURLConnection.setDefaultSSLSocketFactory(running.ssl.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> running.hosts.contains(host));
		running.answers.clear();
		running.requests.clear();
		return running;
	}

	/** A key pair made by keytool, served by the HTTPS side and trusted by the client side. */
	private SSLContext tls() throws Exception {
		final File store = File.createTempFile("adserver", ".p12");
		store.delete();
		store.deleteOnExit();
		final Process keytool = new ProcessBuilder(
				System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "adserver",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=adserver",
				"-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD.toCharArray());
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl;
	}

	/** Points the host of a URL (or a bare host) at 127.0.0.1. */
	public synchronized void route(String urlOrHost) throws IOException {
		final String host = urlOrHost.contains("://") ? URI.create(urlOrHost).getHost() : urlOrHost;
		if (hosts.add(host)) {
			try (FileWriter out = new FileWriter(System.getProperty("jdk.net.hosts.file"), true)) {
				out.write("127.0.0.1 " + host + "\n");
			}
		}
	}

	/** Answers requests for this path with the code and body. */
	public void answer(String path, int code, String body) {
		answers.put(path, new Object[] { code, body.getBytes(StandardCharsets.UTF_8) });
	}

	public void answer(String path, String body) {
		answer(path, 200, body);
	}

	/** Every request so far, oldest first. */
	public List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests for this path so far, oldest first. */
	public List<Request> requests(String path) {
		final List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		final Request request = new Request(exchange, body.toString(StandardCharsets.UTF_8));
		requests.add(request);
		final Object[] answer = answers.get(request.path);
		final int code = answer == null ? 404 : (Integer) answer[0];
		final byte[] bytes = answer == null ? new byte[0] : (byte[]) answer[1];
		exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
