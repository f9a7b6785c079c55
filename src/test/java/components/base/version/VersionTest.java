/*
 * Tests version parsing and comparison in VersionInfo, its save and load round trip, and the
 * Base64 form of an update request. The version test builds one object and keeps using it, so
 * checks after setReqVersion see the new required version.
 */
package components.base.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.mapper.DateAdapter;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VersionTest {

	@Test
	public void parseAndCompare(@TempDir Path dir) throws Exception {
		VersionInfo v = new VersionInfo("2.1.0", "1.5");
		assertEquals(2, v.getMainVersion());
		assertEquals(1, v.getMajorVersion());
		assertEquals(0, v.getSubVersion());
		assertEquals(1, v.getReqMainVersion());
		assertEquals(5, v.getReqMajorVersion());
		// A version with fewer parts reports -1 for the missing ones, as for the sub part of
		// "1.5".
		assertEquals(-1, v.getReqSubVersion());

		assertEquals(-1, v.compareVersion("2.3"));
		assertEquals(1, v.compareVersion("1.9"));
		assertEquals(0, v.compareVersion("2.1"));
		// Only the parts given are compared: "2" matches 2.1.0 on its main part, while 2.1.1 and
		// 2.0.9 are decided by the sub part.
		assertEquals(0, v.compareVersion("2"));
		assertEquals(-1, v.compareVersion("2.1.1"));
		assertEquals(1, v.compareVersion("2.0.9"));
		assertEquals(-1, v.compareVersion("3.0.0"));

		// missing parts are skipped, the main part always counts
		assertEquals(0, v.compareReqVersion("1.5.7"));
		assertEquals(-1, v.compareReqVersion("1.6"));
		assertEquals(1, v.compareReqVersion("1.4.9"));
		assertEquals(1, v.compareReqVersion("0"));
		// With -1 for major and sub, only the main part counts, and 2 is above the required 1.
		assertEquals(-1, v.compareReqVersion(2, -1, -1));
		v.setReqVersion("2.1");
		assertEquals(0, v.compareReqVersion("2.1.7"));

		String file = dir.resolve("version.xml").toString();
		v.save(file);
		VersionInfo loaded = VersionInfo.load(file);
		assertEquals(0, loaded.compareVersion("2.1.0"));
		assertEquals(0, loaded.compareReqVersion("2.1"));
		// The missing sub part is still -1 after save and load, not 0.
		assertEquals(-1, loaded.getReqSubVersion());
	}

	@Test
	public void updateRequestBase64RoundTrip() throws Exception {
		UpdateRequest req = new UpdateRequest();
		req.customerName = "M\u00fcller & S\u00f6hne \u00c4\u00d6\u00dc\u00df";
		req.productType = 3;
		req.autoRequest = true;
		req.productReleaseDate = new DateAdapter().unmarshal("2024-03-01");
		req.productKeys.addAll(Arrays.asList("K1", "K2"));
		req.newSupportKeys.add("S1");

		String base64 = req.getBase64();
		// The result uses the standard Base64 alphabet with padding, and the decoded XML holds the
		// date as a plain element.
		assertTrue(base64.matches("[A-Za-z0-9+/=]+"));
		assertNotEquals(-1, new String(components.base.utils.Base64.decode(base64)).indexOf("<productReleaseDate>2024-03-01<"));

		UpdateRequest back = UpdateRequest.fromBase64(base64);
		assertEquals(req.customerName, back.customerName);
		assertEquals(3, back.productType);
		assertTrue(back.autoRequest);
		assertEquals(req.productReleaseDate, back.productReleaseDate);
		assertEquals(Arrays.asList("K1", "K2"), back.productKeys);
		assertEquals(Arrays.asList("S1"), back.newSupportKeys);
		// A list that was never filled comes back empty rather than null.
		assertTrue(back.supportKeys.isEmpty());
		// Non-ASCII characters become decimal numeric entities, here code points 252 and 223.
		assertEquals("&#252;&#223;", UpdateRequest.escapeUml("\u00fc\u00df"));
	}
}
