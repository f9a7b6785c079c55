/*
 * A Base32 subclass with its own alphabet and '0' as padding. Encode strips trailing padding, and
 * Decode restores it before passing the text to the superclass.
 */
package components.base.utils;

public class ZBase32 extends Base32 {
	
	private static final String DEF_ENCODING_TABLE = "ABCDEFGH8JK9MNOPQRSTUVWXYZ234567";
	private static final char DEF_PADDING = '0';

	public ZBase32() {
		super(DEF_ENCODING_TABLE, DEF_PADDING);
	}

	@Override	
	public String Encode(byte[] encodeData) {
		String base32 = super.Encode(encodeData);
        base32 = base32.replaceAll("0+$", "");
        return base32;
	}
	
	@Override	
	public byte[] Decode(String base32) {
		int len = base32.length();
		// Rebuilds the length to a multiple of 8: 13 chars gives floor(13/1.6)=8 bytes, then
		// ceil(8/5)=2 blocks, so 16 chars, and padRight adds three '0'.
		int ll = (int) Math.floor(len / 1.6);
        int l2 = (int) Math.ceil(ll / 5.0);
        int lp = 8 * l2;
        String newb32 = StringUtils.padRight(base32, lp, ""+DEF_PADDING);
        return super.Decode(new String(newb32));
	}

}
