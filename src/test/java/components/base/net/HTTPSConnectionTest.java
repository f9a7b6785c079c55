/*
 * Tests `HTTPSConnection` trust decisions and its tunnel through a CONNECT proxy. The shared
 * `HttpsServer` presents a certificate naming "other.host.invalid" while clients connect to
 * 127.0.0.1. A passing `trustedCertificateIsAccepted` therefore shows that a certificate given to
 * `setTrusted` is accepted even when its name does not match the host.
 * `chainsPassOnlyThroughValidAuthorities` builds certificates with keytool and checks the trust
 * managers of both `HTTPSConnection` and `SSLTunelSocketFactory`. The tunnel tests use a small
 * socket proxy defined here that records the CONNECT header lines and then either pipes bytes both
 * ways or answers with a refusal.
 */
package components.base.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HTTPSConnectionTest {

	@TempDir
	static Path dir;
	static HttpsServer server;
	static X509Certificate serverCert;
	static X509Certificate otherCert;
	static String url;

	@BeforeAll
	public static void start() throws Exception {
		// the certificate names another host than the one connected to
		Path keystore = TestServers.keystore(dir, "server", "CN=other.host.invalid");
		serverCert = TestServers.certificate(keystore);
		otherCert = TestServers.certificate(TestServers.keystore(dir, "other", "CN=127.0.0.1"));
		server = TestServers.https(keystore, TestServers.RECORD);
		url = "127.0.0.1:" + server.getAddress().getPort() + "/secure";
	}

	@AfterAll
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void trustedCertificateIsAccepted() throws Exception {
		HTTPSConnection conn = new HTTPSConnection();
		conn.setTrusted(new X509Certificate[] { serverCert });
		conn.sendPost(url, "secret body", "agent-1", "u", "p", "text/plain");
		// The negotiated cipher suite name; standard TLS suite names begin with "TLS_".
		assertTrue(conn.getChipher().startsWith("TLS_"), conn.getChipher());
		assertEquals("secret body", HTTPConnectionTest.answered(conn).body());
	}

	@Test
	public void unknownCertificateIsRefused() throws Exception {
		HTTPSConnection unknown = new HTTPSConnection();
		assertThrows(SSLException.class, () -> unknown.sendGet("https://" + url, "a", "u", "p"));
		HTTPSConnection other = new HTTPSConnection();
		other.setTrusted(new X509Certificate[] { otherCert });
		assertThrows(SSLException.class, () -> other.sendGet(url, "a", "u", "p"));
	}

	/**
	 * Builds both implementations from the same trusted set, so every chain check below runs
	 * against each; only the first trust manager of each is used.
	 */
	static List<X509TrustManager> trustManagers(X509Certificate... trusted) throws Exception {
		HTTPSConnection conn = new HTTPSConnection();
		conn.setTrusted(trusted);
		return List.of((X509TrustManager) conn.getTrustmanager()[0],
				(X509TrustManager) new SSLTunelSocketFactory("127.0.0.1", 1, trusted, "test").getTrustmanager()[0]);
	}

	static X509Certificate read(Path file) throws Exception {
		try (InputStream in = Files.newInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	public void chainsPassOnlyThroughValidAuthorities() throws Exception {
		Path d = Files.createDirectories(dir.resolve("chains"));
		// "ca" is marked as an authority (bc:c) and signs "leaf"; "leaf" in turn signs "forged"
		// although it is no authority. "old" is self-signed, starts five days back and is valid
		// for one day, so it has expired.
		String[][] steps = { { "-genkeypair", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c" },
				{ "-genkeypair", "-alias", "leaf", "-dname", "CN=127.0.0.1" },
				{ "-certreq", "-alias", "leaf", "-file", "leaf.csr" },
				{ "-gencert", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "leaf.cer" },
				{ "-genkeypair", "-alias", "forged", "-dname", "CN=127.0.0.1" },
				{ "-certreq", "-alias", "forged", "-file", "forged.csr" },
				{ "-gencert", "-alias", "leaf", "-infile", "forged.csr", "-outfile", "forged.cer" },
				{ "-exportcert", "-alias", "ca", "-file", "ca.cer" },
				{ "-genkeypair", "-alias", "old", "-dname", "CN=127.0.0.1", "-startdate", "-5d", "-validity", "1" },
				{ "-exportcert", "-alias", "old", "-file", "old.cer" } };
		for (String[] step : steps) {
			List<String> args = new ArrayList<>(List.of(step));
			// Every generated key is RSA, matching the "RSA" auth type passed to
			// `checkServerTrusted`.
			if (step[0].equals("-genkeypair"))
				args.addAll(List.of("-keyalg", "RSA"));
			// All steps share one keystore file in `d`, so an alias created by an earlier step can
			// sign in a later one; the order of steps matters.
			args.addAll(List.of("-keystore", "chains.p12"));
			TestServers.keytool(d, args.toArray(new String[0]));
		}
		X509Certificate ca = read(d.resolve("ca.cer"));
		X509Certificate leaf = read(d.resolve("leaf.cer"));
		X509Certificate forged = read(d.resolve("forged.cer"));
		X509Certificate old = read(d.resolve("old.cer"));
		for (X509TrustManager tm : trustManagers(ca)) {
			tm.checkServerTrusted(new X509Certificate[] { leaf, ca }, "RSA");
			// the authority's leaf is no authority itself
			assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { forged, leaf, ca }, "RSA"));
		}
		// An expired certificate is refused even when it is itself the trusted one.
		for (X509TrustManager tm : trustManagers(old))
			assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { old }, "RSA"));
	}

	/**
	 * A CONNECT proxy on 127.0.0.1 that records the request lines and either pipes the tunnel
	 * through or answers with the given status line.
	 */
	static ServerSocket tunnelProxy(List<String> seen, String refusal) throws IOException {
		// Port 0 picks a free port, and the socket listens only on the loopback address.
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Closing the server socket makes `accept` throw, which is caught, and the loop then
			// ends on `isClosed`.
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					String line;
					// Collects header lines up to the blank line; `readLine` also gives "" at end
					// of stream, so a client that disconnects ends the loop too.
					while (!(line = readLine(in)).isEmpty())
						seen.add(line);
					OutputStream out = client.getOutputStream();
					if (refusal != null) {
						out.write((refusal + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						client.close();
						continue;
					}
					// The first recorded line is "CONNECT host:port HTTP/1.0"; host and port come
					// from its second token, so this relies on `seen` starting empty for each
					// proxy.
					String[] target = seen.get(0).split(" ")[1].split(":");
					Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
					// The tunnel is confirmed before any bytes are piped; two daemon threads then
					// copy each direction.
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					pipe(in, upstream.getOutputStream());
					pipe(upstream.getInputStream(), out);
				} catch (IOException closed) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return proxy;
	}

	/**
	 * Reads one byte at a time so no bytes past the header are consumed, since those belong to the
	 * TLS stream piped on afterwards. CR is dropped, and the line ends at LF or end of stream.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.US_ASCII);
	}

	static void pipe(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(out);
				// Closing the output passes end of stream on to the other side once the input is
				// exhausted.
				out.close();
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static HTTPSConnection tunneled(ServerSocket proxy) {
		HTTPSConnection conn = new HTTPSConnection();
		conn.setProxyServer("127.0.0.1");
		conn.setProxyPort(proxy.getLocalPort());
		// The tunnel flag makes the connection send CONNECT to the proxy and run TLS inside the
		// tunnel, trusting the server's certificate.
		conn.setUseSSLTunnel(true);
		conn.setTrusted(new X509Certificate[] { serverCert });
		return conn;
	}

	@Test
	public void sslTunnelThroughProxy() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		try (ServerSocket proxy = tunnelProxy(seen, null)) {
			HTTPSConnection conn = tunneled(proxy);
			conn.sendPost(url, "tunneled", "agent-1", "u", "p");
			assertEquals("tunneled", HTTPConnectionTest.answered(conn).body());
			// The CONNECT line uses HTTP/1.0 and the host:port of the target; the next header line
			// is "User-Agent".
			assertEquals("CONNECT 127.0.0.1:" + server.getAddress().getPort() + " HTTP/1.0", seen.get(0));
			assertTrue(seen.get(1).startsWith("User-Agent: "), seen.toString());
		}
		seen.clear();
		try (ServerSocket proxy = tunnelProxy(seen, "HTTP/1.1 403 Forbidden")) {
			HTTPSConnection conn = tunneled(proxy);
			// The refusal may surface in the send or in `getResponse`, so both calls sit inside
			// the lambda.
			IOException ex = assertThrows(IOException.class, () -> {
				conn.sendGet(url, "agent-1", "u", "p");
				conn.getResponse();
			});
			// The message names the proxy address and includes the proxy's status line.
			assertTrue(ex.getMessage().startsWith("Unable to tunnel through 127.0.0.1:"), ex.getMessage());
			assertTrue(ex.getMessage().contains("HTTP/1.1 403 Forbidden"), ex.getMessage());
		}
	}
}
