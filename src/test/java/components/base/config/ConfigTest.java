/*
 * Tests Config persistence through the UserConfig subclass: saving to a class-named XML file in a
 * directory, loading, reading the backup through loadBak, optional encryption, version-driven
 * update, password encoding and the record timestamp. schemaVersion is static and shared by every
 * instance and test, so each test that saves sets it first, and the update test resets it to 1
 * when it finishes.
 */
package components.base.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigTest {

	/** The caller's part: a settings class with its schema version. */
	@XmlRootElement
	public static class UserConfig extends Config {
		/**
		 * Static, so a test can change the version currentVersion reports without defining another
		 * class.
		 */
		static int schemaVersion = 1;
		private String user;
		private int port;

		@Override
		protected int currentVersion() {
			return schemaVersion;
		}

		public synchronized String getUser() {
			return user;
		}

		public synchronized void setUser(String user) {
			this.user = user;
		}

		public synchronized int getPort() {
			return port;
		}

		public synchronized void setPort(int port) {
			this.port = port;
		}
	}

	static UserConfig config(String user, int port) {
		UserConfig c = new UserConfig();
		c.setUser(user);
		c.setPort(port);
		return c;
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	public void saveAndLoad(@TempDir Path dir) throws Exception {
		String path = dir.toString();
		UserConfig.schemaVersion = 1;
		UserConfig loaded = new UserConfig();
		// An empty directory gives false, not an exception.
		assertFalse(loaded.load(path));

		UserConfig first = config("anna", 8080);
		// The file name is the class name with a lower-case first letter. With these flags no .ori
		// file appears, while the four-argument save in encryptedFile does create one.
		first.save(path, true, true);
		Path file = dir.resolve("userConfig.xml");
		assertTrue(read(file).contains("<user>anna</user>"));
		assertFalse(Files.exists(dir.resolve("userConfig.ori")));

		// After this second save, load returns the new values and loadBak returns the earlier
		// ones, so the previous file was kept as the backup.
		config("bert", 9090).save(path, false, true);
		assertTrue(loaded.load(path));
		assertEquals("bert", loaded.getUser());
		assertEquals(9090, loaded.getPort());
		// The version read back is the schemaVersion in force when the file was saved.
		assertEquals(1, loaded.getVersion());
		// the backup holds the previous file, timestamp included
		UserConfig bak = new UserConfig();
		assertTrue(bak.loadBak(path));
		assertEquals("anna", bak.getUser());
		assertEquals(first.getRecordTimestamp(), bak.getRecordTimestamp());

		// A truncated XML file makes load throw, so false means only that no file was found.
		Files.writeString(file, "<userConfig><user>");
		assertThrows(Exception.class, () -> new UserConfig().load(path));
	}

	@Test
	public void encryptedFile(@TempDir Path dir) throws Exception {
		String path = dir.toString();
		UserConfig.schemaVersion = 3;
		UserConfig saved = config("carla", 1234);
		// With the fourth argument true, the file no longer contains the user text and an .ori
		// file is written next to it.
		saved.save(path, true, true, true);
		assertFalse(read(dir.resolve("userConfig.xml")).contains("carla"));
		assertTrue(Files.exists(dir.resolve("userConfig.ori")));

		UserConfig loaded = new UserConfig();
		// Loading with the encryption flag restores the values, the version saved under
		// schemaVersion 3 and the exact record timestamp.
		assertTrue(loaded.load(path, true));
		assertEquals("carla", loaded.getUser());
		assertEquals(1234, loaded.getPort());
		assertEquals(3, loaded.getVersion());
		assertEquals(saved.getRecordTimestamp(), loaded.getRecordTimestamp());
		UserConfig bak = new UserConfig();
		assertTrue(bak.loadBak(path, true));
		assertEquals("carla", bak.getUser());
		// A missing directory gives false with the encryption flag too.
		assertFalse(new UserConfig().load(dir.resolve("none").toString(), true));
	}

	@Test
	public void updateSavesOnlyNewerSchema(@TempDir Path dir) throws Exception {
		String path = dir.toString();
		Path file = dir.resolve("userConfig.xml");
		UserConfig.schemaVersion = 1;
		config("dora", 1).save(path, false, false);

		UserConfig c = new UserConfig();
		// Loaded at version 1 while currentVersion is also 1, so the update that follows leaves
		// the file untouched despite the changed user.
		c.load(path);
		c.setUser("changed");
		c.update(path, false, false);
		assertTrue(read(file).contains("<user>dora</user>"));

		UserConfig.schemaVersion = 2;
		// Once currentVersion (2) exceeds the loaded version, update writes the changed values and
		// the new version.
		c.update(path, false, false);
		assertTrue(read(file).contains("<user>changed</user>"));
		assertTrue(read(file).contains("<version>2</version>"));
		// Restores the default value for any test that relies on it without setting it.
		UserConfig.schemaVersion = 1;
	}

	@Test
	public void passwordsAndTimestamps() {
		UserConfig c = new UserConfig();
		// Encoding changes the text and decoding reverses it; both null and empty encode to the
		// empty string.
		String encoded = c.encodePassword("s3cr3t");
		assertNotEquals("s3cr3t", encoded);
		assertEquals("s3cr3t", c.decodePassword(encoded));
		assertEquals("", c.encodePassword(""));
		assertEquals("", c.encodePassword(null));
		assertEquals("", c.decodePassword(""));

		Timestamp early = new Timestamp(1000000L);
		Timestamp late = new Timestamp(2000000L);
		// updateMaxTimestamp keeps the later of the stored and the given value: late, then early,
		// leaves late, and null changes nothing. setRecordTimestamp overwrites directly, so early
		// followed by late ends at late.
		c.updateMaxTimestamp(late);
		assertEquals(late, c.getRecordTimestamp());
		c.updateMaxTimestamp(early);
		assertEquals(late, c.getRecordTimestamp());
		c.updateMaxTimestamp(null);
		assertEquals(late, c.getRecordTimestamp());
		c.setRecordTimestamp(early);
		c.updateMaxTimestamp(late);
		assertEquals(late, c.getRecordTimestamp());
		UserConfig empty = new UserConfig();
		empty.updateMaxTimestamp(null);
		// Even with null, a fresh config ends up with a non-null timestamp.
		assertTrue(empty.getRecordTimestamp() != null);
	}
}
