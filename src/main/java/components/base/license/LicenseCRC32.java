package components.base.license;

import components.base.utils.ByteUtils;

import java.util.zip.CRC32;

/**
 * CRC-32 check sum that seals a license key.
 */
public class LicenseCRC32 {

	/**
	 * The CRC-32 of the bytes as 4 big-endian bytes.
	 */
	public static byte[] byte2crc32sum_bytes(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return ByteUtils.intToBytes((int) crc.getValue());
	}
}
