package components.base.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Path helpers.
 */
public class PathUtils {

	/**
	 * Name of path relative to baseDir, separated by "/" (zip entry names). A trailing "/" on
	 * path is dropped.
	 */
	public static String getRelativePath(String baseDir, String path) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return base.relativize(target).toString().replace(File.separatorChar, '/');
	}

	/**
	 * Text after the last dot of the file name, "" if there is none: "a.lck" gives "lck".
	 */
	public static String getFileExtension(String fileName) {
		String name = new File(fileName).getName();
		int inx = name.lastIndexOf('.');
		if (inx < 0)
			return "";
		return name.substring(inx + 1);
	}

	/**
	 * Folder part of filePath, everything before the last separator: "out/dir/a.txt" gives
	 * "out/dir" and "out/dir/" gives "out/dir".
	 */
	public static String getPath(String filePath) {
		int inx = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		if (inx < 0)
			return "";
		return filePath.substring(0, inx);
	}

	/**
	 * Creates the directory with all missing parents.
	 */
	public static boolean createDirectory(String path) {
		if (StringUtils.isNullOrEmpty(path))
			return false;
		return new File(path).mkdirs();
	}
}
