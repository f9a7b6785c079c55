/*
 * Checks static string helpers only by their expected results: blank and null tests, text
 * equality, padding, dotted version comparison, umlaut replacement, hex parsing, HTML escaping,
 * charset re-encoding and suffix removal. Each assertion ties one input to one output, so a
 * changed helper shows up as the first failing line.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class StringUtilsTest {

	@Test
	public void helpersWithRules() {
		assertTrue(StringUtils.isNullOrEmpty(null));
		// Whitespace-only text counts as empty, and the 0 and SOAP variants widen what counts as
		// empty to a padded zero and a question mark.
		assertTrue(StringUtils.isNullOrEmpty("  "));
		assertFalse(StringUtils.isNullOrEmpty("a"));
		assertTrue(StringUtils.isNullOrEmpty0(" 0 "));
		assertTrue(StringUtils.isNullOrEmptySOAP("?"));
		assertTrue(StringUtils.isEqualText(null, null));
		assertFalse(StringUtils.isEqualText("a", null));
		assertTrue(StringUtils.isEqualTextCI("Ab", "aB"));

		// Padding fills up to the given width: "ab" to 5 adds three spaces, and "1.5" left-padded
		// with zeros to 5 adds two, so dots and inner spaces count as ordinary characters.
		assertEquals("ab   ", StringUtils.padRight("ab", 5));
		assertEquals("a b**", StringUtils.padRight("a b", 5, "*"));
		assertEquals("  ab", StringUtils.padLeft("ab", 4));
		assertEquals("0042", StringUtils.padLeft("42", "0", 4));
		assertEquals("001.5", StringUtils.padLeft("1.5", "0", 5));
		assertEquals("*a b", StringUtils.padLeft("a b", "*", 4));
		assertEquals("  ab  ", StringUtils.padCenter("ab", 6));
		// Both centred cases have an even shortfall, 4 and 2, which is split equally between the
		// two sides.
		assertEquals(" abc ", StringUtils.padCenter("abc", 5));

		// Versions compare part by part as numbers, not as text: 2.9.9 is below 2.10.0 because 9 <
		// 10 in the second part, even though "9" sorts after "1" as text.
		assertEquals(0, StringUtils.compareVersionStrings("2.10.3", "2.10.3"));
		assertEquals(-1, StringUtils.compareVersionStrings("2.9.9", "2.10.0"));
		assertEquals(1, StringUtils.compareVersionStrings("3.0.0", "2.99.99"));
		assertEquals(1, StringUtils.compareVersionStrings("1.0.2", "1.0.1"));

		String umlauts = "\u00c4rger \u00fcber Gr\u00f6\u00dfe, " + "\u00c3\u00a4" + " mis-decoded";
		String plain = StringUtils.substituteUmlauts(umlauts);
		assertEquals("Aerger ueber Groesse, ae mis-decoded", plain);
		// Every output character must be ASCII, so the two-character mis-decoded sequence is
		// replaced as well, here by "ae".
		assertTrue(plain.chars().allMatch(ch -> ch < 128));
		assertEquals("\u00e4\u00dc", StringUtils.substituteUmlauts2("\u00c3\u00a4\u00c3\u0153"));

		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD, 0x01 }, StringUtils.hexStringToByteArray("ab:cd:01"));
		// An odd digit count is read as if a leading zero were there, so "abc" gives 0x0A then
		// 0xBC; colons between pairs are skipped.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, StringUtils.hexStringToByteArray("abc"));

		// Escaping then unescaping must return the input unchanged, including a literal "&lt;"
		// that would come back as "<" if ampersands were not escaped.
		assertEquals("write &lt; for <b>&", StringUtils.unEscapeHtml(StringUtils.escapeHtml("write &lt; for <b>&")));
		assertArrayEquals("Gr\u00fc\u00dfe".getBytes(StandardCharsets.UTF_8),
				StringUtils.encode("Gr\u00fc\u00dfe".getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8));
		assertEquals("ab", StringUtils.removeLastChar("ab/", "/"));
	}
}
