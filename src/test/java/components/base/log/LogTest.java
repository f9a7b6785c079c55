/*
 * Tests the logging setup. `Main` runs in a separate JVM through `ForkedJvm.run`, so
 * `Log.initLogger` and its capture of `System.err` touch only that process. The test then joins
 * the files in the temp directory whose names start with "log", skipping ".lck" lock files. It
 * checks that the stderr line is there with the STDERR level, that the INFO line is kept and the
 * FINE line dropped, and that stderr still reaches the console. The other tests show that the
 * "main" logger works without set-up and that `LogEntryHandler` keeps a bounded, ordered list of
 * entries.
 */
package components.base.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.ForkedJvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogTest {

	/** Sets up logging as a program does, then writes to System.err and the loggers. */
	public static class Main {
		public static void main(String[] args) throws Exception {
			Log.initLogger();
			System.err.println("printed to stderr");
			LogManager.logger.getLog().info("info line");
			LogManager.logger.getLog().fine("fine line");
		}
	}

	@Test
	public void libraryLoggerNeedsNoSetUp() {
		Logger log = LogManager.logger.getLog();
		// Without any set-up the shared logger is the one named "main".
		assertEquals("main", log.getName());
		LogEntryHandler handler = new LogEntryHandler();
		log.addHandler(handler);
		try {
			log.warning("works");
			assertEquals("works", handler.poll().message);
		} finally {
			log.removeHandler(handler);
		}
	}

	@Test
	public void initLoggerSendsStderrToTheLogFile(@TempDir Path dir) throws Exception {
		String console = ForkedJvm.run(dir, Main.class);
		String log;
		try (Stream<Path> files = Files.list(dir)) {
			// Joins the contents of every matching file in listing order; an unreadable file fails
			// the test through the wrapping `RuntimeException`.
			log = files.filter(p -> p.getFileName().toString().startsWith("log") && !p.toString().endsWith(".lck"))
					.map(p -> {
						try {
							return Files.readString(p);
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}).collect(Collectors.joining());
		}
		// `(?s)` lets `.*` span lines. The stderr line must open with a millisecond timestamp,
		// then "[STDERR]" and a bracketed field, then "- printed to stderr" followed by a space.
		assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[STDERR\\]\\[.*\\] - printed to stderr .*"), log);
		assertTrue(log.contains("[INFO]") && log.contains("- info line"), log);
		// The FINE line is missing, so after `initLogger` the level filters out FINE.
		assertFalse(log.contains("fine line"), log);
		assertTrue(console.contains("printed to stderr"), console);
	}

	@Test
	public void entryHandlerKeepsTheLastEntries() {
		Logger log = Logger.getLogger("LogTest.entries");
		// Turning off parent handlers keeps the five warnings away from the root logger's
		// handlers.
		log.setUseParentHandlers(false);
		LogEntryHandler handler = new LogEntryHandler();
		// With a limit of 3, five entries drop the oldest two, so the first kept is "message 3".
		handler.setMaxEntries(3);
		log.addHandler(handler);
		for (int i = 1; i <= 5; i++)
			log.logp(Level.WARNING, "SomeClass", "someMethod", "message " + i);
		assertEquals(3, handler.getLogEntries().size());
		LogEntry first = handler.getLogEntries().peekFirst();
		assertEquals("message 3", first.message);
		assertEquals("SomeClass", first.className);
		assertEquals("someMethod", first.method);
		// `level` holds the localized level name and `levelCode` its numeric value.
		assertEquals(Level.WARNING.getLocalizedName(), first.level);
		assertEquals(Level.WARNING.intValue(), first.levelCode);
		assertTrue(Math.abs(first.millis.getTime() - System.currentTimeMillis()) < 60000);

		// Shrinking the limit to 2 discards "message 3", the oldest. `pop` and `poll` both take
		// from the front, and an empty handler gives null.
		handler.setMaxEntries(2);
		assertEquals("message 4", handler.pop().message);
		assertEquals("message 5", handler.poll().message);
		assertEquals(null, handler.poll());

		// STDERR ranks between INFO and WARNING
		assertTrue(StdStreamsLogLevel.STDERR.intValue() > Level.INFO.intValue());
		assertTrue(StdStreamsLogLevel.STDERR.intValue() < Level.WARNING.intValue());
	}
}
