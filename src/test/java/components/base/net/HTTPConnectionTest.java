/*
 * Tests `HTTPConnection` against a local recording server from `TestServers`. Each test sends one
 * request, then `answered` checks the canned reply (status 200, header "X-Reply: yes", body
 * "reply"), closes the connection, and takes the oldest entry off the shared static
 * `TestServers.requests` list. The method, URI, headers and body are then checked on that entry.
 * `start` clears the list before each test so indexes stay aligned. `throughProxy` puts a second
 * recording server in front as a proxy that demands credentials, so one send leaves two recorded
 * requests.
 */
package components.base.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import components.base.net.TestServers.Request;
import components.base.version.UpdateRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class HTTPConnectionTest {

	/**
	 * A fresh server on a free local port for each test, stopped in `stop`.
	 */
	HttpServer server;
	String address;

	@BeforeEach
	public void start() throws Exception {
		TestServers.requests.clear();
		server = TestServers.http(TestServers.RECORD);
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	public void stop() {
		server.stop(0);
	}

	/** Reads the reply, closes the connection and gives the request the server got. */
	static Request answered(BaseURLConnection conn) throws Exception {
		// The body is read before `close`; `getResponse` gives the status code.
		assertEquals(200, conn.getResponse());
		assertEquals("yes", conn.getHeaderField("X-Reply"));
		assertEquals("reply", new String(conn.getResponseStream().readAllBytes(), StandardCharsets.UTF_8));
		conn.close();
		// `remove(0)` takes the oldest recorded request, relying on requests being recorded in
		// arrival order.
		return TestServers.requests.remove(0);
	}

	/**
	 * Builds the expected header, for example "u:pw" gives "Basic dTpwdw==".
	 */
	static String basic(String userPass) {
		return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void getRequests() throws Exception {
		HTTPConnection conn = new HTTPConnection();
		conn.setHeaderField("X-Extra", "extra");
		// User and password travel URL-form-encoded in "SyncUser" and "syncPwd": the space becomes
		// "+", "&" becomes "%26". "User-Agent" stays "Java Client" whatever agent id is passed.
		conn.sendGet(address + "/get?x=1", "agent-1", "user name", "p&ss");
		Request r = answered(conn);
		assertEquals("GET", r.method);
		assertEquals("/get?x=1", r.uri);
		assertEquals("Java Client", r.headers.getFirst("User-Agent"));
		assertEquals("agent-1", r.headers.getFirst("AgentId"));
		assertEquals("user+name", r.headers.getFirst("SyncUser"));
		assertEquals("p%26ss", r.headers.getFirst("syncPwd"));
		assertEquals("extra", r.headers.getFirst("X-Extra"));

		Map<String, String> cookies = new LinkedHashMap<>();
		cookies.put("session", "abc");
		cookies.put("lang", "de");
		conn = new HTTPConnection();
		// Cookies are sent as name=value pairs joined by ";" without spaces, in map iteration
		// order; the `LinkedHashMap` keeps that order fixed for the assertion.
		conn.sendGet("http://" + address + "/cookies", "agent-1", "u", "p", cookies);
		r = answered(conn);
		assertEquals("session=abc;lang=de", r.headers.getFirst("Cookie"));

		conn = new HTTPConnection();
		conn.sendGet(address + "/typed", "", "", "", "text/plain", cookies);
		r = answered(conn);
		assertEquals("GET", r.method);
		assertEquals("session=abc;lang=de", r.headers.getFirst("Cookie"));
		assertEquals("text/plain", r.headers.getFirst("Content-Type"));
		// An empty agent id leaves out the "AgentId" header.
		assertNull(r.headers.getFirst("AgentId"));

		UpdateRequest update = new UpdateRequest();
		update.productId = "base";
		conn = new HTTPConnection();
		// Still a GET, but with Basic authorization built from user and password, and the
		// `UpdateRequest` in a header that `UpdateRequest.fromBase64` decodes.
		conn.sendUpdateRequest(address + "/update", "agent-2", "u", "pw", update);
		r = answered(conn);
		assertEquals("GET", r.method);
		assertEquals(basic("u:pw"), r.headers.getFirst("Authorization"));
		assertEquals("base", UpdateRequest.fromBase64(r.headers.getFirst("UpdateRequest")).productId);
	}

	@Test
	public void postRequests() throws Exception {
		HTTPConnection conn = new HTTPConnection();
		conn.sendPost(address + "/post", "plain body", "agent-3", "u", "p");
		Request r = answered(conn);
		assertEquals("POST", r.method);
		assertEquals("plain body", r.body());
		assertEquals("agent-3", r.headers.getFirst("AgentId"));

		conn = new HTTPConnection();
		conn.sendPost(address + "/json", "{\"a\": 1}", null, null, null, "application/json");
		r = answered(conn);
		assertEquals("application/json", r.headers.getFirst("Content-Type"));
		// Null credentials leave out the "SyncUser" header.
		assertNull(r.headers.getFirst("SyncUser"));

		conn = new HTTPConnection();
		// The body is encoded with the given charset, so the non-ASCII text arrives unchanged.
		conn.sendPost(address + "/enc", "Gr\u00fc\u00dfe", "", "", "", "text/plain; charset=UTF-8", "UTF-8");
		assertEquals("Gr\u00fc\u00dfe", answered(conn).body());

		Map<String, String> cookies = new LinkedHashMap<>();
		cookies.put("a", "1");
		cookies.put("b", "2");
		conn = new HTTPConnection();
		conn.sendPost(address + "/cookies", "c", "", "", "", "text/plain", cookies);
		assertEquals("a=1;b=2", answered(conn).headers.getFirst("Cookie"));

		// The pattern (i * 7 cut to a byte) makes any dropped, repeated or shifted chunk change
		// the comparison.
		byte[] file = new byte[70000];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 7);
		conn = new HTTPConnection();
		// A stream upload carries "ArchiveName", the octet-stream content type and a
		// "Content-Length" equal to the length passed in.
		conn.sendPost(address + "/upload", new ByteArrayInputStream(file), "archive.zip", "agent-4", "u", "p", file.length);
		r = answered(conn);
		assertEquals("archive.zip", r.headers.getFirst("ArchiveName"));
		assertEquals("application/octet-stream", r.headers.getFirst("Content-Type"));
		assertEquals(String.valueOf(file.length), r.headers.getFirst("Content-Length"));
		assertEquals(java.util.Arrays.toString(file), java.util.Arrays.toString(r.body));

		UpdateRequest update = new UpdateRequest();
		update.customerName = "K\u00e4se";
		conn = new HTTPConnection();
		conn.sendPost(address + "/upload2", new ByteArrayInputStream(file), "a.zip", "agent-4", "u", "p", file.length, update);
		r = answered(conn);
		assertEquals(file.length, r.body.length);
		assertEquals(basic("u:p"), r.headers.getFirst("Authorization"));
		// The non-ASCII customer name survives the Base64 header.
		assertEquals("K\u00e4se", UpdateRequest.fromBase64(r.headers.getFirst("UpdateRequest")).customerName);

		conn = new HTTPConnection();
		// The limit 512 is sent in the "speedLimit" header, and the whole body still arrives.
		conn.sendPostThrottled(address + "/slow", new ByteArrayInputStream(file), "b.zip", "agent-4", "u", "p", 512, file.length);
		r = answered(conn);
		assertEquals("512", r.headers.getFirst("speedLimit"));
		assertEquals(file.length, r.body.length);

		conn = new HTTPConnection();
		conn.sendBasicAuthPost(address + "/auth", "body", "agent-5", "user", "secret", "text/plain");
		r = answered(conn);
		assertEquals(basic("user:secret"), r.headers.getFirst("Authorization"));
		assertEquals("body", r.body());
	}

	@Test
	public void throughProxy() throws Exception {
		// Stands in as the proxy and records into the same shared list. Without
		// "Proxy-Authorization" it answers 407 with a Basic challenge; with it, it answers 200
		// "reply".
		HttpServer proxy = TestServers.http(ex -> {
			Request r = TestServers.record(ex);
			if (r.headers.getFirst("Proxy-Authorization") == null) {
				ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				TestServers.reply(ex, 407, "");
			} else
				TestServers.reply(ex, 200, "reply");
		});
		try {
			HTTPConnection conn = new HTTPConnection();
			conn.setProxyServer("127.0.0.1");
			conn.setProxyPort(proxy.getAddress().getPort());
			conn.setProxyUser("puser");
			conn.setProxyPassword("ppass");
			// The first attempt goes out without proxy credentials, gets 407, and is retried with
			// them, all in this one call.
			conn.sendPost(address + "/via", "proxied", "agent-6", "u", "p");
			Request first = answered(conn);
			// `answered` already took the refused attempt, so the next entry is the authorized
			// retry.
			Request authorized = TestServers.requests.remove(0);
			// A proxied request carries the absolute target URI rather than just the path.
			assertEquals("http://" + address + "/via", first.uri);
			assertNull(first.headers.getFirst("Proxy-Authorization"));
			assertEquals("http://" + address + "/via", authorized.uri);
			assertEquals(basic("puser:ppass"), authorized.headers.getFirst("Proxy-Authorization"));
			assertEquals("proxied", authorized.body());
			// the target itself saw nothing
			assertEquals(0, TestServers.requests.size());
		} finally {
			proxy.stop(0);
		}
	}
}
