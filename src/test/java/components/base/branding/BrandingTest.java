/*
 * Checks that the names Branding and ProductTypes report come from brand.nfo and version.nfo found
 * from the working folder, and fall back to defaults when version.nfo is missing. Each case runs
 * Main in its own JVM via ForkedJvm, so only the folder differs and no static state of one run
 * reaches the next.
 */
package components.base.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import components.base.ForkedJvm;
import components.base.license.ProductTypes;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BrandingTest {

	/** Prints the names that the branding of its working folder gives. */
	public static class Main {
		public static void main(String[] args) {
			System.out.println(Branding.brand + "|" + ProductTypes.SCAgent.getDisplayName() + "|"
					+ ProductTypes.SCServer.getDisplayName() + "|" + Branding.agentNixServiceName + "|"
					+ Branding.serverName);
		}
	}

	static void brandFiles(Path folder, Path versionFolder, String brand) throws Exception {
		Files.createDirectories(folder);
		// For brand "Lib" this writes agent.shortname LibA, agent.unixservicename Lib-agent,
		// server.shortname LibS and server.name Lib Manager, which the assertions expect back.
		Files.writeString(folder.resolve("brand.nfo"), "brand=" + brand + "\nbrandDate=01.02.2025\n"
				+ "agent.name=" + brand + " Agent\nagent.shortname=" + brand + "A\nagent.schema=s\n"
				+ "agent.servicename=w\nagent.unixservicename=" + brand + "-agent\n"
				+ "server.name=" + brand + " Manager\nserver.shortname=" + brand + "S\nserver.schema=s\n"
				+ "server.servicename=w\nserver.unixservicename=u\n");
		Files.writeString(versionFolder.resolve("version.nfo"), "version=1.2.3\n");
	}

	@Test
	public void namesComeFromTheBrandFiles(@TempDir Path dir) throws Exception {
		Path lib = dir.resolve("lib");
		brandFiles(lib, lib, "Lib");
		assertEquals("Lib|LibA Agent|LibS Server|Lib-agent|Lib Manager", ForkedJvm.run(dir, Main.class).trim());

		Path debug = dir.resolve("debug");
		Files.createDirectories(debug);
		// Here brand.nfo sits in a brands subfolder while version.nfo sits in the working folder
		// itself.
		brandFiles(debug.resolve("brands"), debug, "Dbg");
		assertEquals("Dbg|DbgA Agent|DbgS Server|Dbg-agent|Dbg Manager", ForkedJvm.run(debug, Main.class).trim());

		// without version.nfo the defaults stay
		Files.delete(debug.resolve("version.nfo"));
		Path none = dir.resolve("none");
		Files.createDirectories(none);
		String defaults = ForkedJvm.run(none, Main.class).trim();
		assertFalse(defaults.contains("null") || defaults.contains("Dbg") || defaults.contains("Example"), defaults);
		// With brand.nfo still under debug/brands but no version.nfo, the output must equal that
		// of an empty folder.
		assertEquals(defaults, ForkedJvm.run(debug, Main.class).trim());
	}
}
