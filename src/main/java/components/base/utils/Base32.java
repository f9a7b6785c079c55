package components.base.utils;

import java.io.ByteArrayOutputStream;

/**
 * RFC 4648 base32 with a settable alphabet and padding character. Encode pads the output to a
 * multiple of 8 characters; Decode skips the padding and returns exactly the encoded bytes.
 */
public class Base32 {

	private static final String DEF_ENCODING_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final char DEF_PADDING = '=';

	private final String encodingTable;
	private final char padding;

	public Base32() {
		this(DEF_ENCODING_TABLE, DEF_PADDING);
	}

	public Base32(String encodingTable, char padding) {
		this.encodingTable = encodingTable;
		this.padding = padding;
	}

	public String Encode(byte[] encodeData) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : encodeData) {
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				sb.append(encodingTable.charAt((buffer >> bits) & 0x1F));
			}
		}
		// the last group is filled up with zero bits
		if (bits > 0)
			sb.append(encodingTable.charAt((buffer << (5 - bits)) & 0x1F));
		while (sb.length() % 8 != 0)
			sb.append(padding);
		return sb.toString();
	}

	/**
	 * Padding characters are skipped. Any other character outside the alphabet throws
	 * IllegalArgumentException.
	 */
	public byte[] Decode(String base32) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < base32.length(); i++) {
			char c = base32.charAt(i);
			if (c == padding)
				continue;
			int value = encodingTable.indexOf(c);
			if (value < 0)
				throw new IllegalArgumentException("Invalid base32 character: " + c);
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		// remaining bits (fewer than 8) are fill bits of the last group
		return out.toByteArray();
	}
}
