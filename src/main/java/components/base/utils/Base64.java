/*
 * Converts between byte arrays and standard Base64 text with '=' padding. encode maps each 3-byte
 * group to 4 characters from ALPHABET, and decode reverses that through the toInt table, which the
 * static block fills once from ALPHABET.
 */
package components.base.utils;

public class Base64 {

	private static final char[] ALPHABET ="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Reverse of ALPHABET, indexed by character code; characters outside the alphabet, '='
	 * included, keep the default 0.
	 */
	private static int[] toInt = new int[128];
	static {
		for(int i=0; i< ALPHABET.length; i++) {
			toInt[ALPHABET[i]] = i;
		}
	}
	/**
	 * 字节数组转换为Base64字符串
	 * @param buf 字节数组
	 * @return Base64字符串
	 */
	public static String encode(byte[] buf) {
		int size = buf.length;
		// Every started 3-byte group yields 4 characters, e.g. 4 bytes give ((4+2)/3)*4 = 8.
		char[] ar = new char[((size + 2) / 3) * 4];
		int pos = 0;
		int i=0;
		while(i < size) {
			byte b0 = buf[i++];
			// Missing trailing bytes count as 0 so the last group still fills 4 slots; the padding
			// switch below then overwrites the slots that carry no data.
			byte b1 = (i < size) ? buf[i++] : 0;
			byte b2 = (i < size) ? buf[i++] : 0;

			int mask = 0x3F;
			ar[pos++] = ALPHABET[(b0 >> 2) & mask];
			// b1 is masked with 0xFF before the shift so a negative byte's sign bits don't reach
			// the index.
			ar[pos++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
			ar[pos++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
			ar[pos++] = ALPHABET[b2 & mask];
		}
		// 补齐'='：余1字节补两个，余2字节补一个
		switch(size % 3) {
			// case 1 falls through into case 2, so remainder 1 replaces the last two characters
			// and remainder 2 only the last.
			case 1: ar[--pos]  = '=';
			case 2: ar[--pos]  = '=';
		}
		return new String(ar);
	}
	/**
	 * Base64字符串转换为字节数组
	 * @param s Base64字符串
	 * @return 字节数组
	 */
	public static byte[] decode(String s) {
		int delta = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
		// For "TWE=" this is 4*3/4 - 1 = 2 bytes; the early returns below stop once that many are
		// written, so padding characters never produce output bytes.
		byte[] buffer = new byte[s.length() * 3 / 4 - delta];
		int mask = 0xFF;
		int index = 0;
		for(int i=0; i< s.length(); i+=4) {
			int c0 = toInt[s.charAt(i)];
			int c1 = toInt[s.charAt(i + 1)];
			buffer[index++]= (byte)(((c0 << 2) | (c1 >> 4)) & mask);
			if (index >= buffer.length) {
				return buffer;
			}
			int c2 = toInt[s.charAt(i + 2)];
			buffer[index++]= (byte)(((c1 << 4) | (c2 >> 2)) & mask);
			if (index >= buffer.length) {
				return buffer;
			}
			int c3 = toInt[s.charAt(i + 3)];
			buffer[index++]= (byte)(((c2 << 6) | c3) & mask);
		}
		return buffer;
	}
}
