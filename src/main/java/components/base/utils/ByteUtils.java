/*
 * Converts numbers, chars and dates to and from fixed-size byte arrays through ByteBuffer, whose
 * default order is big-endian. The timestamp date methods reuse the long conversions and store
 * epoch milliseconds in 8 bytes. The P-date methods pack a date into two bytes at day precision.
 */
package components.base.utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class ByteUtils {
	public static byte[] longToBytes(long num) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		// The absolute put leaves the position at 0, so array() returns all 8 bytes, most
		// significant first.
		bb.putLong(0, num);
		return bb.array();
	}
	
	public static long bytesToLong(byte[] buff){
		ByteBuffer bb = ByteBuffer.allocate(8);
		// Copies exactly 8 bytes from buff, which must hold that many, then flip resets the
		// position so getLong reads them; e.g. {0,0,0,0,0,0,1,0} gives 256.
		bb.put(buff, 0,8);
		bb.flip();
		return bb.getLong();
	}
	
	public static long bytesToLong(byte[] buff, int offset){
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.put(buff, offset, 8);
		bb.flip();
		return bb.getLong();
	}
	

	public static byte[] intToBytes(int num) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(0, num);
		return bb.array();
	}
	
	public static int bytesToInt(byte[] buff){
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put(buff, 0, 4);
		bb.flip();
		return bb.getInt();
	}
	
	public static int bytesToInt(byte[] buff, int offset){
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put(buff, offset, 4);
		bb.flip();
		return bb.getInt();
	}
	
	public static byte[] charToBytes(char c) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putChar(0, c);
		return bb.array();
	}
	
	public static char bytesToChar(byte[] buff, int offset){
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.put(buff, offset, 2);
		bb.flip();
		return bb.getChar();
	}
	
	/*
	 * 时间戳型日期转时间字节数组(8个字节)
	 */
	public static byte[] dateToBytes(Date d) {
		return longToBytes(d.getTime());
	}
	
	/*
	 * 字节数组转时间戳型日期
	 */
	public static Date bytesToDate(byte[] b) {
		long c = bytesToLong(b);
		return new Date(c);
	}
	
	public static Date bytesToDate(byte[] b,int offset) {
		long c = bytesToLong(b, offset);
		return new Date(c);
	}	

	/*
	 * 字节数组转精度型日期
	 */
	public static Date bytesToPDate(byte[] b) {
			// Two-byte date: the top 7 bits hold year-2000 and the low 9 bits hold day of year.
			int y = (b[0]&0xFF)>>1;
			// For bytes 0x30 0x20: y = 0x30>>1 = 24, so the year is 2024, and d = 0<<8 | 0x20 =
			// 32, which is February 1.
			int d = (b[0]&0x01)<<8 | b[1] & 0xFF;
			// Only year and day of year are set, so the time of day comes from the current clock
			// in the default calendar.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, y+2000);
			c.set(Calendar.DAY_OF_YEAR, d);
			return c.getTime();
	}
	
	/*
	 * 字节数组转精度型日期
	 */
	public static Date bytesToPDate(byte[] b, int offset) {
		int y = (b[offset]&0xFF)>>1;
		int d = (b[offset]&0x01)<<8 | b[offset+1] & 0xFF;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y+2000);
		c.set(Calendar.DAY_OF_YEAR, d);
		return c.getTime();
}

	/*
	 * 精度型日期转字节数组(2个字节)
	 */
	public static byte[] pdateToBytes(Date d) {
		byte[] b = new byte[2];
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int yd = c.get(Calendar.DAY_OF_YEAR);
		// Years outside 2000-2127 wrap in the byte cast. For 2024, day 32, this gives 24<<1 = 0x30
		// and then 0x20, which bytesToPDate reads back as the same day.
		b[0] = (byte) ((c.get(Calendar.YEAR)-2000)<<1);
		// Bit 8 of the day, set only for days 256 to 366, goes into the low bit of the first byte.
		b[0] |= (byte) ((yd>>8) & 0x01);
		b[1] = (byte) (yd & 0xFF);
		return b;
	}
	
}
