/*
 * Every server here shares the static requests list, so requests from all servers started in a JVM
 * collect in one place. The HTTPS path runs in a fixed order: keystore creates a self-signed
 * PKCS12 file through keytool, https loads that file with the password "changeit" to build a TLS
 * context, and certificate reads the same file's first certificate. Every keytool call is pinned
 * to PKCS12 and "changeit", so keystore, load, certificate and https all agree on format and
 * password.
 */
package components.base.net;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Servers for the net tests, on 127.0.0.1 and a free port: each records the requests it gets
 * and answers 200 with "reply" and the header X-Reply, unless a handler is given.
 */
public class TestServers {

	/**
	 * One request as record stores it; body comes from readAllBytes, so it is empty for a request
	 * without a body but never null.
	 */
	public static class Request {
		public String method;
		public String uri;
		public Headers headers;
		public byte[] body;

		/**
		 * Decodes the stored bytes as UTF-8; malformed sequences become replacement characters
		 * instead of throwing.
		 */
		public String body() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Static and never cleared in this class, so it also holds requests from earlier servers and
	 * tests. The copy-on-write list lets handler threads add while a test iterates.
	 */
	public static final List<Request> requests = new CopyOnWriteArrayList<>();

	/**
	 * Records before replying, so the whole request body is read before the response is sent.
	 */
	static final HttpHandler RECORD = ex -> {
		record(ex);
		reply(ex, 200, "reply");
	};

	/**
	 * Reads the whole body before adding to the list, so an IOException while reading leaves the
	 * list unchanged.
	 */
	static Request record(HttpExchange ex) throws java.io.IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.uri = ex.getRequestURI().toString();
		r.headers = ex.getRequestHeaders();
		r.body = ex.getRequestBody().readAllBytes();
		requests.add(r);
		return r;
	}

	/**
	 * Sets X-Reply before sendResponseHeaders, since headers are sent by that call. The exact byte
	 * length is passed, so the reply has a fixed length; an empty body passes 0, which this server
	 * API treats as chunked.
	 */
	static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("X-Reply", "yes");
		ex.sendResponseHeaders(status, bytes.length);
		// Closing the response stream completes the exchange.
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	static InetSocketAddress loopback() throws java.io.IOException {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server off
		// other interfaces.
		return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
	}

	public static HttpServer http(HttpHandler handler) throws Exception {
		// A backlog of 0 selects the system default.
		HttpServer server = HttpServer.create(loopback(), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** Makes a PKCS12 keystore "changeit" with a self-signed certificate, by the JDK's keytool. */
	public static Path keystore(Path dir, String name, String dname) throws Exception {
		Path file = dir.resolve(name + ".p12");
		// The certificate is valid for 2 days. keytool appends the store type and password.
		keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
				"-keystore", file.toString());
		return file;
	}

	/** Runs the JDK's keytool in dir on PKCS12 keystores with the password "changeit". */
	public static void keytool(Path dir, String... args) throws Exception {
		// Uses the keytool of the JVM running the tests, found under java.home, so PATH is not
		// consulted.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool"));
		cmd.addAll(Arrays.asList(args));
		// Appended after the caller's arguments, so every call uses the same store type and
		// password that load and https expect.
		cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", "changeit"));
		// Merging stderr into stdout and reading it to the end before waitFor keeps the child from
		// blocking on a full pipe. This also captures the text used in the failure message.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
	}

	static KeyStore load(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	public static X509Certificate certificate(Path keystore) throws Exception {
		KeyStore ks = load(keystore);
		// Takes the first alias, which for a file from keystore is its only entry; an empty store
		// makes nextElement throw NoSuchElementException.
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	public static HttpsServer https(Path keystore, HttpHandler handler) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key password is the store password, as keytool's PKCS12 keys share it.
		kmf.init(load(keystore), "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are supplied; null trust managers and random source fall back to the
		// installed defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(loopback(), 0);
		// An HttpsServer needs its configurator before it can serve TLS, so it is set before
		// start.
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", handler);
		server.start();
		return server;
	}
}
