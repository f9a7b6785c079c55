/*
 * Tests ChatHook by posting to a local HTTPS webhook service that runs in a child JVM launched
 * from stubs/ChatWebhookStub.java. A daemon thread copies each line the process prints into the
 * printed queue. Startup waits for the listening line to learn the URL, then points the JVM trust
 * store at the keystore path it passed to the process. Each test sends through ChatHook and then
 * checks the printed lines in order, so it must consume every line its sends produce before the
 * next test reads the queue.
 */
package components.base.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.error.ErrorHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ChatHook against the stand-in chat service of stubs/, trusted through the JVM's trust store
 * setting.
 */
public class ChatHookTest {

	@TempDir
	static Path dir;
	static Process stub;
	static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
	static String url;

	@BeforeAll
	public static void startStub() throws Exception {
		Path keystore = dir.resolve("chat-stub.p12");
		// Runs the source file with the java launcher of the current JDK. Merging stderr into
		// stdout lets startup errors reach the queue too.
		stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ChatWebhookStub.java", "0", keystore.toString()).redirectErrorStream(true).start();
		// The loop ends at end of stream once the process is destroyed; the exception is ignored
		// there. As a daemon, the thread does not keep the test JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null)
					printed.add(line);
			} catch (Exception ended) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		String line;
		do {
			// Lines before the listening line are skipped; a 60-second wait that returns null
			// fails the test.
			line = printed.poll(60, TimeUnit.SECONDS);
			assertNotNull(line, "stand-in did not start");
		} while (!line.startsWith("chat webhook stand-in listening on "));
		url = line.substring(line.indexOf("https://")) + "v1/spaces/test/messages";
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterAll
	public static void stopStub() throws Exception {
		// Clears the trust store settings so later test classes in this JVM do not use the
		// keystore.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		stub.destroy();
		stub.waitFor(10, TimeUnit.SECONDS);
	}

	/**
	 * Waits up to ten seconds for the next printed line and fails if none arrives.
	 */
	static String next() throws InterruptedException {
		String line = printed.poll(10, TimeUnit.SECONDS);
		assertNotNull(line);
		return line;
	}

	@Test
	public void messagesAndCards() throws Exception {
		ChatHook hook = new ChatHook();
		assertTrue(hook.sendHookMessage("Backup finished", url));
		assertEquals("message: Backup finished", next());

		assertTrue(hook.sendHookCard("New agent", "registered", "Dealer 7", "srv-1", "agent-9", url));
		assertEquals("card: New agent - registered", next());
		assertTrue(next().endsWith("ndler: Dealer 7"));
		assertEquals("  ServerId: srv-1", next());
		assertEquals("  AgentId: agent-9", next());

		assertTrue(hook.sendHookCardServer("Server", "started", "Dealer 7", "srv-1", url));
		assertEquals("card: Server - started", next());
		assertTrue(next().endsWith("ndler: Dealer 7"));
		assertEquals("  ServerId: srv-1", next());

		assertTrue(hook.sendErrorCardServer("Error", "failed", "java.io.IOException: x\r\n\tat a.b.C.run(C.java:1)", "Dealer 7", "srv-1", url));
		assertEquals("card: Error - failed", next());
		// Skips the handler and server id lines to reach the stack lines.
		next();
		next();
		assertEquals("  Stack: java.io.IOException: x", next());
		// The CR LF in the stack text splits it into two printed lines, and the tab is kept.
		assertEquals("\tat a.b.C.run(C.java:1)", next());
	}

	@Test
	public void failuresGiveFalse() throws Exception {
		ChatHook hook = new ChatHook();
		// an unescaped quote breaks the JSON: the service answers 400
		assertFalse(hook.sendHookMessage("say \"hi\"", url));
		assertTrue(next().startsWith("refused (400)"));

		int closedPort;
		// Binds a free port and closes it at once, so a connection to that port is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		// ErrorHandler does nothing without a logger, so one is set, and collectErrors makes the
		// failure visible in getErrors. The finally block restores the shared static state.
		ErrorHandler.logger = () -> Logger.getLogger("ChatHookTest");
		ErrorHandler.collectErrors = true;
		try {
			assertFalse(hook.sendHookCard("t", "s", "h", "srv", "a", "https://127.0.0.1:" + closedPort + "/hook"));
			assertEquals(1, ErrorHandler.getErrors().size());
			assertTrue(ErrorHandler.lastMessage.contains("Connection refused"), ErrorHandler.lastMessage);
		} finally {
			ErrorHandler.logger = null;
			ErrorHandler.collectErrors = false;
			ErrorHandler.clear();
		}
	}
}
