/*
 * Checks the encoders against fixed vectors and round trips. Base64 and LicenseKey's base-32
 * methods are compared with known encodings of "" to "foobar". ZBase32 is round-tripped on seeded
 * random data, with its alphabet and unpadded length checked. ByteUtils' fixed-width conversions
 * are read back at offsets inside a larger buffer, and the two-byte packed date is checked to keep
 * the year and the day of year.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.license.LicenseKey;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class EncodingTest {

	/**
	 * Lengths 0 to 6 cover every remainder mod 3 and mod 5, so every padding case of both
	 * encodings is tested.
	 */
	static final String[] PLAIN = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };

	@Test
	public void base64MatchesRfc4648() {
		String[] encoded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
		for (int i = 0; i < PLAIN.length; i++) {
			assertEquals(encoded[i], Base64.encode(PLAIN[i].getBytes(StandardCharsets.US_ASCII)));
			assertEquals(PLAIN[i], new String(Base64.decode(encoded[i]), StandardCharsets.US_ASCII));
		}
		byte[] high = { (byte) 0xFF, (byte) 0xFE, (byte) 0x80 };
		// High-bit bytes check unsigned handling: 0xFF 0xFE 0x80 split into 6-bit groups 63, 63,
		// 58 and 0, which gives "//6A".
		assertEquals("//6A", Base64.encode(high));
		assertArrayEquals(high, Base64.decode("//6A"));
	}

	@Test
	public void base32MatchesRfc4648() throws Exception {
		String[] encoded = { "", "MY======", "MZXQ====", "MZXW6===", "MZXW6YQ=", "MZXW6YTB", "MZXW6YTBOI======" };
		LicenseKey lk = new LicenseKey();
		for (int i = 0; i < PLAIN.length; i++) {
			assertEquals(encoded[i], lk.encodeBase32(PLAIN[i].getBytes(StandardCharsets.US_ASCII)));
			assertEquals(PLAIN[i], new String(lk.decodeBase32(encoded[i]), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void zBase32RoundTrips() {
		ZBase32 z = new ZBase32();
		// The fixed seed makes every run test the same bytes.
		Random r = new Random(42);
		for (int n = 1; n <= 40; n++) {
			byte[] data = new byte[n];
			r.nextBytes(data);
			String text = z.Encode(data);
			assertTrue(text.matches("[ABCDEFGH8JK9MNOPQRSTUVWXYZ234567]+"), text);
			// Length is the number of 5-bit groups, rounded up: 3 bytes are 24 bits, so (24 + 4) /
			// 5 = 5 characters.
			assertEquals((n * 8 + 4) / 5, text.length());
			assertArrayEquals(data, z.Decode(text));
		}
	}

	@Test
	public void byteConversions() {
		byte[] buf = new byte[12];
		// Placed at offset 3 of a 12-byte buffer to check that the offset overloads start there;
		// buf[3] holding 0x01 shows the most significant byte comes first.
		System.arraycopy(ByteUtils.longToBytes(0x0102030405060708L), 0, buf, 3, 8);
		assertEquals(0x01, buf[3]);
		assertEquals(0x0102030405060708L, ByteUtils.bytesToLong(buf, 3));
		// -2 survives the round trip, so the sign is kept.
		assertEquals(-2L, ByteUtils.bytesToLong(ByteUtils.longToBytes(-2L)));
		// 258 is 0x0102, stored big-endian in four bytes.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, ByteUtils.intToBytes(258));
		assertEquals(-7, ByteUtils.bytesToInt(ByteUtils.intToBytes(-7)));
		System.arraycopy(ByteUtils.intToBytes(123456), 0, buf, 1, 4);
		assertEquals(123456, ByteUtils.bytesToInt(buf, 1));
		assertEquals('\uABCD', ByteUtils.bytesToChar(ByteUtils.charToBytes('\uABCD'), 0));
		Date now = new Date();
		// Date equality compares milliseconds, so the 8-byte form keeps full precision.
		assertEquals(now, ByteUtils.bytesToDate(ByteUtils.dateToBytes(now)));
		System.arraycopy(ByteUtils.dateToBytes(now), 0, buf, 2, 8);
		assertEquals(now, ByteUtils.bytesToDate(buf, 2));
	}

	@Test
	public void packedDateKeepsYearAndDayOfYear() {
		Calendar c = Calendar.getInstance();
		// Months are 0-based here, so {2024, 11, 31} is day 366 of a leap year; the years checked
		// run from 2000 to 2127.
		for (int[] ymd : new int[][] { { 2000, 0, 1 }, { 2024, 11, 31 }, { 2070, 4, 1 }, { 2127, 11, 31 } }) {
			// set keeps the current time of day, so only the year and the day of year are
			// compared.
			c.set(ymd[0], ymd[1], ymd[2]);
			byte[] b = ByteUtils.pdateToBytes(c.getTime());
			assertEquals(2, b.length);
			Calendar back = Calendar.getInstance();
			back.setTime(ByteUtils.bytesToPDate(b));
			assertEquals(ymd[0], back.get(Calendar.YEAR));
			assertEquals(c.get(Calendar.DAY_OF_YEAR), back.get(Calendar.DAY_OF_YEAR));
			// The leading extra byte checks that the offset overload reads from index 1.
			back.setTime(ByteUtils.bytesToPDate(new byte[] { 9, b[0], b[1] }, 1));
			assertEquals(ymd[0], back.get(Calendar.YEAR));
		}
	}
}
