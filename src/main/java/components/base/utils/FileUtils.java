package components.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {

	public static boolean exists(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * Without overwrite an existing target makes the copy throw FileAlreadyExistsException.
	 */
	public static void copy(String from, String to, boolean overwrite) throws IOException {
		if (overwrite)
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(Paths.get(from), Paths.get(to));
	}

	/**
	 * Copies every byte of in to out. Neither stream is closed.
	 */
	public static void rewrite(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int size;
		while ((size = in.read(buffer)) != -1)
			out.write(buffer, 0, size);
	}
}
