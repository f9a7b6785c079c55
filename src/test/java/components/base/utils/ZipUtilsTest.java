/*
 * Runs the zip helpers against a fixed source tree built in a temporary folder: plain and filtered
 * zipping, optional directory entries, encrypted archives, unzipping from a path or a stream, and
 * refusal of entries that point outside the target. The helpers source, tree and entries build the
 * input and turn a folder or an archive into sorted, comparable values. Each test therefore
 * compares whole trees or name lists rather than single files.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.cipher.AESFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipUtilsTest {

	static final long TIME = 1577880000000L; // 2020-01-01 12:00:00 UTC

	/**
	 * Builds nested files, an empty folder, a folder and a .lck file for the ignore cases, a
	 * 5000-byte binary whose bytes cycle through all 256 values, and a fixed timestamp on a.txt
	 * for the time checks.
	 */
	static Path source(Path dir) throws IOException {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("sub/deeper"));
		Files.createDirectories(src.resolve("empty"));
		Files.createDirectories(src.resolve("ignored"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("sub/b.txt"), "beta");
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		Files.write(src.resolve("sub/deeper/c.bin"), big);
		Files.writeString(src.resolve("ignored/d.txt"), "delta");
		Files.writeString(src.resolve("app.lck"), "lock");
		Files.setLastModifiedTime(src.resolve("a.txt"), java.nio.file.attribute.FileTime.fromMillis(TIME));
		return src;
	}

	/** Relative names of files (with their contents) and of directories (with "/") below root. */
	static TreeMap<String, String> tree(Path root) throws IOException {
		TreeMap<String, String> map = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(root)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (p.equals(root))
					continue;
				// Backslashes become slashes so the keys are the same on every platform.
				String name = root.relativize(p).toString().replace('\\', '/');
				// Directories get a trailing slash and empty content; file bytes are read as
				// ISO-8859-1, which maps each byte to one char, so binary data compares exactly.
				if (Files.isDirectory(p))
					map.put(name + "/", "");
				else
					map.put(name, new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
			}
		}
		return map;
	}

	static List<String> entries(Path zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			zf.stream().forEach(e -> names.add(e.getName()));
		}
		// ZipFile lists entries in archive order, so the names are sorted to give a stable list.
		Collections.sort(names);
		return names;
	}

	@Test
	public void zipAndUnzipFolder(@TempDir Path dir) throws Exception {
		Path src = source(dir);
		Path zip = dir.resolve("all.zip");
		ZipUtils.zipDir(zip.toString(), src.toString());
		// The default call keeps app.lck and the ignored folder and writes no directory entries,
		// so empty/ is absent.
		assertEquals(Arrays.asList("a.txt", "app.lck", "ignored/d.txt", "sub/b.txt", "sub/deeper/c.bin"), entries(zip));

		Path out = dir.resolve("out");
		ZipUtils.unzipArchive(zip.toString(), out.toString(), true);
		TreeMap<String, String> expected = tree(src);
		// Unzipping recreates only folders that hold files, so empty/ is dropped from the expected
		// tree.
		expected.remove("empty/");
		assertEquals(expected, tree(out));
		// With the flag true the entry time is applied to extracted files; with false, as below,
		// a.txt gets a new time.
		assertEquals(TIME, Files.getLastModifiedTime(out.resolve("a.txt")).toMillis());

		Path out2 = dir.resolve("out2");
		ZipUtils.unzipArchive(zip.toString(), out2.toString(), false);
		assertNotEquals(TIME, Files.getLastModifiedTime(out2.resolve("a.txt")).toMillis());

		Path out3 = dir.resolve("out3");
		try (InputStream in = new FileInputStream(zip.toFile())) {
			// The stream variant returns the bytes written: 5 (alpha) + 4 (beta) + 5000 + 5
			// (delta) + 4 (lock) = 5018.
			assertEquals(5 + 4 + 5000 + 5 + 4, ZipUtils.unzipArchive(in, out3.toString()));
		}
		assertEquals(expected, tree(out3));
	}

	@Test
	public void zipVariants(@TempDir Path dir) throws Exception {
		Path src = source(dir);
		Path zip = dir.resolve("v.zip");
		// Ignore names match a folder or a file below the source, so both the folder and the lock
		// file drop out.
		String[] ignore = { "ignored", "app.lck" };
		ZipUtils.zipDir(zip.toString(), src.toString(), ignore);
		assertEquals(Arrays.asList("a.txt", "sub/b.txt", "sub/deeper/c.bin"), entries(zip));

		// A third string limits the archive to that subfolder, with entry names still relative to
		// the source root; the array then ignores names inside it.
		ZipUtils.zipDir(zip.toString(), src.toString(), "sub");
		assertEquals(Arrays.asList("sub/b.txt", "sub/deeper/c.bin"), entries(zip));
		ZipUtils.zipDir(zip.toString(), src.toString(), "sub", new String[] { "deeper" });
		assertEquals(Arrays.asList("sub/b.txt"), entries(zip));

		// The log variant leaves out the .lck file but keeps the ignored folder.
		ZipUtils.zipLogDir(zip.toString(), src.toString());
		assertEquals(Arrays.asList("a.txt", "ignored/d.txt", "sub/b.txt", "sub/deeper/c.bin"), entries(zip));

		// with directory entries the empty folder comes back
		ZipUtils.zipDir(zip.toString(), src.toString(), true);
		// Folders appear as names ending in a slash; containsAll is used because the list also
		// holds other files.
		assertTrue(entries(zip).containsAll(Arrays.asList("empty/", "sub/", "sub/deeper/", "a.txt")));
		Path out = dir.resolve("dirs");
		ZipUtils.unzipArchive(zip.toString(), out.toString(), false);
		assertEquals(tree(src), tree(out));

		List<String> files = Arrays.asList(src.resolve("a.txt").toString(), src.resolve("sub/b.txt").toString());
		// Each file is stored under the path string it was given, so the sorted entry names equal
		// the inputs.
		ZipUtils.zipFileList(zip.toString(), files);
		List<String> sorted = new ArrayList<>(files);
		Collections.sort(sorted);
		assertEquals(sorted, entries(zip));

		Path gz = dir.resolve("x.gz");
		// The returned stream gzips whatever is written, and closing it finishes the file so that
		// a plain GZIPInputStream can read it back.
		try (OutputStream os = ZipUtils.getGZipStream(gz.toString())) {
			os.write("gzip me".getBytes(StandardCharsets.US_ASCII));
		}
		try (InputStream in = new GZIPInputStream(new FileInputStream(gz.toFile()))) {
			assertEquals("gzip me", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void encryptedZip(@TempDir Path dir) throws Exception {
		Path src = source(dir);
		Path zip = dir.resolve("enc.zip");
		Key key = AESFile.generateKey();
		ZipUtils.zipDir(zip.toString(), src.toString(), key);
		// The encrypted archive is not a readable zip, so opening it as one fails with an
		// IOException.
		assertThrows(IOException.class, () -> new ZipFile(zip.toFile()).close());

		Path out = dir.resolve("out");
		try (InputStream in = new FileInputStream(zip.toFile())) {
			// The same key decrypts the stream, and the byte total and the tree match the
			// unencrypted case.
			assertEquals(5 + 4 + 5000 + 5 + 4, ZipUtils.unzipArchive(in, out.toString(), key));
		}
		TreeMap<String, String> expected = tree(src);
		expected.remove("empty/");
		assertEquals(expected, tree(out));
	}

	@Test
	public void entryOutsideTargetIsRefused(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The entry name climbs one level, which would put the file in target/ beside inner.
			zos.putNextEntry(new ZipEntry("../x"));
			zos.write("evil".getBytes(StandardCharsets.US_ASCII));
			zos.closeEntry();
		}
		Path out = dir.resolve("target/inner");
		assertThrows(IOException.class, () -> ZipUtils.unzipArchive(zip.toString(), out.toString(), false));
		try (InputStream in = new FileInputStream(zip.toFile())) {
			assertThrows(IOException.class, () -> ZipUtils.unzipArchive(in, out.toString()));
		}
		// Both unzip paths throw before writing, so neither the escaped file nor the target folder
		// exists afterwards.
		assertFalse(Files.exists(dir.resolve("target/x")));
		assertFalse(Files.exists(out));
	}
}
