/*
 * Exercises RuntimeUtils and PlatformUtils against the JVM and OS running the tests. getInstance
 * returns a shared object, while getNewInstance builds a fresh one, so properties set just before
 * it are read. Those properties are cleared in finally so later tests do not see them. Other tests
 * cover the package registry and its ids, JRE version ordering, memory, disk and CPU figures with
 * their log output, and OS detection. Service control runs in a forked JVM with scripts named
 * service and update-rc.d placed first on PATH, so each call is written to a file instead of
 * reaching the system.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import components.base.ForkedJvm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RuntimeUtilsTest {

	@Test
	public void propertiesAndOptions() {
		RuntimeUtils ru = RuntimeUtils.getInstance();
		assertSame(ru, RuntimeUtils.getInstance());
		assertEquals(System.getProperty("os.name"), ru.osName);
		assertEquals(System.getProperty("java.version"), ru.javaVersion);
		assertEquals(System.getProperty("user.dir"), ru.userDir);

		// Set before getNewInstance so the new instance reads them; skipMailout is left unset and
		// stays false.
		System.setProperty("simpleclicks.skipSync", "true");
		System.setProperty("simpleclicks.snmpImplementation", "snmp4");
		try {
			RuntimeUtils fresh = RuntimeUtils.getNewInstance();
			assertTrue(fresh.skipSync);
			assertFalse(fresh.skipMailout);
			assertEquals("snmp4", fresh.snmpImplementation);
		} finally {
			System.clearProperty("simpleclicks.skipSync");
			System.clearProperty("simpleclicks.snmpImplementation");
		}
		// The OS checks are tried in the order Unix, Windows, Mac, and "err" results when none
		// matches.
		assertEquals(ru.isUnix() ? "uni" : ru.isWindows() ? "win" : ru.isMac() ? "osx" : "err", ru.getOS());
	}

	@Test
	public void packages() {
		RuntimeUtils ru = RuntimeUtils.getNewInstance();
		// Ids are handed out in add order, starting at 1.
		ru.addPackage("components.base.utils");
		ru.addJavaPackage();
		ru.addDBDriverPackage("H2", "2.1");
		assertEquals(1, ru.getPackage("components.base.utils").packageId);
		assertEquals(2, ru.getPackage("Java Runtime").packageId);
		assertTrue(ru.getPackage("Java Runtime").implementationVersion.endsWith("/" + System.getProperty("java.version")));
		assertEquals(3, ru.getPackage("DB Driver").packageId);
		assertEquals("2.1", ru.getPackage("DB Driver").getImplementationFullVersion());
		assertNull(ru.getPackage("none"));
		// A package that cannot be found is not registered, so the count stays at 3.
		ru.addPackage("no.such.pkg");
		assertEquals(3, ru.packages.size());

		// Adds more packages, skips java. and sun. names, and keeps numbering so the last id
		// equals the list size.
		ru.addCustomPackages();
		assertTrue(ru.packages.size() > 3);
		for (RuntimeUtils.PackageInfo p : ru.packages)
			assertFalse(p.packageName.startsWith("java.") || p.packageName.startsWith("sun."), p.packageName);
		assertEquals(ru.packages.size(), ru.packages.get(ru.packages.size() - 1).packageId);
	}

	@Test
	public void compareJreVersion() {
		RuntimeUtils ru = RuntimeUtils.getNewInstance();
		// 1 means the second JRE is newer: 1.8.0_03 is newer than 1.7.0_02.
		assertEquals(1, ru.compareJREVersion("1.7.0_02", null, "1.8.0_03", null));
		// Update 151 is newer than 05, so the first version is newer and the result is -1.
		assertEquals(-1, ru.compareJREVersion("1.8.0_151", null, "1.8.0_05", null));
		assertEquals(0, ru.compareJREVersion("1.8.0_151", "", "1.8.0_151", ""));
		// a newer update version wins at once
		assertEquals(1, ru.compareJREVersion("1.8.0_151", "1.9", "1.7.0_01", "2.0"));
		// With equal update versions the JRE versions decide, and 1.8 over 1.7 gives -1.
		assertEquals(-1, ru.compareJREVersion("1.8.0_151", "2.0", "1.7.0_01", "2.0"));
	}

	@Test
	public void figuresAreLogged() throws Exception {
		RuntimeUtils ru = RuntimeUtils.getNewInstance();
		assertTrue(ru.getPhysicalMemory() > 0);
		assertTrue(ru.getJVMMaxMemory() >= ru.getJVMTotalMemory());
		assertTrue(ru.getJVMUsedMemory() > 0);
		assertTrue(ru.getDiskSpaceStats()[0] > 0);
		assertTrue(ru.getProcessCpuTime() >= 0);

		List<String> lines = new ArrayList<>();
		Logger logger = Logger.getLogger("RuntimeUtilsTest");
		// Without parent handlers, the records reach only the capturing handler and not the
		// console.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		ru.logMemoryStats(logger);
		// The memory report is framed by dashed lines at the start and the end.
		assertTrue(lines.get(0).startsWith("-----"));
		assertTrue(lines.get(lines.size() - 1).startsWith("-----"));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("Physical Memory (MB)")));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("JVM Memory (MB)")));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("Heap Memory (MB)")));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("Disk space (MB)")));
		lines.clear();
		ru.logCPUUsageStats(logger);
		// The first CPU line starts with the processor count the JVM reports.
		assertTrue(lines.get(0).startsWith("CPU Usage, Total CPUs:" + Runtime.getRuntime().availableProcessors()));

		// gc must finish within 30 seconds; the assertion runs it on another thread and abandons
		// it on timeout.
		assertTimeoutPreemptively(Duration.ofSeconds(30), RuntimeUtils::gc);
	}

	@Test
	public void platformDetectionAndHeapFile(@TempDir Path dir) throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		// Unix is detected only for os.name containing "linux".
		assertEquals(os.contains("linux"), PlatformUtils.isUnix());
		assertEquals(os.contains("win"), PlatformUtils.isWindows());
		assertEquals(os.contains("mac"), PlatformUtils.isMac());
		assertEquals(System.getProperty("os.arch").contains("64"), PlatformUtils.is64Bit());
		// Raspberry is detected as an arm architecture on a Unix system.
		assertEquals(PlatformUtils.isUnix() && System.getProperty("os.arch").contains("arm"), PlatformUtils.isRaspberry());
		if (PlatformUtils.isUnix()) {
			Files.createDirectories(dir.resolve("config"));
			// Writes the heap size followed by a newline into config/heapsize under the given
			// directory.
			PlatformUtils.updateServiceHeap(dir.toString(), "service", 1024);
			assertEquals("1024\n", Files.readString(dir.resolve("config/heapsize")));
		}
	}

	public static class ServiceMain {
		/**
		 * Runs in the forked JVM. It prints each name with its start and stop results, then
		 * installs the first name.
		 */
		public static void main(String[] args) throws Exception {
			for (String name : args)
				System.out.println(name + " " + PlatformUtils.startService(null, name) + " " + PlatformUtils.stopService(null, name));
			PlatformUtils.installService(null, null, null, null, args[0], null, null);
		}
	}

	@Test
	public void serviceControlRunsTheSystemCommands(@TempDir Path dir) throws Exception {
		assumeTrue(PlatformUtils.isUnix());
		Path calls = dir.resolve("calls");
		for (String command : new String[] { "service", "update-rc.d" }) {
			Path script = dir.resolve(command);
			// Each script appends its own name and arguments to the calls file, and exits 3 when
			// the first argument is "refused", otherwise 0.
			Files.writeString(script, "#!/bin/sh\necho \"" + command + " $*\" >> '" + calls + "'\n[ \"$1\" = refused ] && exit 3\nexit 0\n");
			assertTrue(script.toFile().setExecutable(true));
		}
		// Putting dir first on PATH makes the child find these scripts before any system ones.
		String out = ForkedJvm.run(dir, Map.of("PATH", dir + File.pathSeparator + System.getenv("PATH")), ServiceMain.class, "agent", "refused");
		// Start and stop return each command's exit status: 0 for agent and 3 for refused.
		assertEquals(List.of("agent 0 0", "refused 3 3"), out.lines().toList());
		// Start and stop run service with the name first; install runs update-rc.d with defaults,
		// for the first name only.
		assertEquals(List.of("service agent start", "service agent stop", "service refused start", "service refused stop",
				"update-rc.d agent defaults"), Files.readAllLines(calls));
	}
}
