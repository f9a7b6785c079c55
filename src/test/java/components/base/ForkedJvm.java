package components.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a new JVM with the test class path, in the given working folder, and
 * returns what it printed.
 */
public class ForkedJvm {

	public static String run(Path workDir, Class<?> mainClass, String... args) throws Exception {
		return run(workDir, (Map<String, String>) null, mainClass, args);
	}

	/** As run, with the given variables, where not null, set in the child's environment. */
	public static String run(Path workDir, Map<String, String> env, Class<?> mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true);
		if (env != null)
			pb.environment().putAll(env);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new AssertionError("forked JVM failed: " + out);
		return out;
	}
}
