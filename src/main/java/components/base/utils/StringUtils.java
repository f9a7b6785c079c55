package components.base.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * String Handling
 * 
 */
public class StringUtils
{
	
	/**
	 * Checks if an string is null or empty
	 * 
	 * @param s
	 *           String to be checked
	 * @return true, if s is empty or null
	 */
	public static boolean isNullOrEmpty(String s) 
	{
		if (s == null) return true;
		if (s.trim().isEmpty()) return true;
		return false;
	}
	
	/**
	 * Checks if an string is null or empty or is a single question mark.
	 *
	 * @param s
	 * String to be checked
	 * @return true, if s is empty or null or "?"
	 */
	public static boolean isNullOrEmptySOAP(String s) 
	{
		if (s == null) return true;
		if (s.trim().isEmpty()) return true;
		if (s.trim().equals("?")) return true;
		return false;
	}

	/**
	 * Checks if an string is null, empty or zero
	 * 
	 * @param s
	 *           String to be checked
	 * @return true, if s is empty, null or zero
	 */
	public static boolean isNullOrEmpty0(String s) 
	{
		if (s == null ) return true;
		if (s.trim().isEmpty()) return true;
		if (s.trim().equals("0")) return true;
		return false;
	}

	/**
	 * Checks if two string contain identical text or are both <code>null</code>
	 * 
	 * @param s1
	 *            String to be compared
	 * @param s2
	 *            String to be compared
	 * @return <code>true</code> if two string contain identical text or are both <code>null</code> else <code>false</code>
	 */
	public static boolean isEqualText(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		}

		if (s1 == null && s2 != null) {
			return false;
		}
		if (s1 != null && s2 == null) {
			return false;
		}

		return s1.equals(s2);
	}

	/**
	 * Case-Insensitive Checks if two string contain identical text or are both <code>null</code>
	 * 
	 * @param s1
	 *            String to be compared
	 * @param s2
	 *            String to be compared
	 * @return <code>true</code> if two string contain identical text or are both <code>null</code> else <code>false</code>
	 */
	public static boolean isEqualTextCI(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		}

		if (s1 == null && s2 != null) {
			return false;
		}
		if (s1 != null && s2 == null) {
			return false;
		}

		return s1.equalsIgnoreCase(s2);
	}
	
	/**
	 * Removes all question marks "?" from String to be used in an SOAP Environment.
	 * 
	 * @param val
	 *           String to be checked
	 * @return String (without "?")
	 */
	public static String soapEscape(String val) 
	{
		if (val == null) return "";
		return val.replace("?", "");
	}

	
	/**
	 *  padRight
	 * @param s string to be padded
	 * @param n number of chars 
	 * @return padded String string, appended with blanks
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}
	
	public static String padRight(String s, int n, String c) {
		String pad = String.format("%1$-" + n + "s", s);
		int posi = s.length();
		String part1 = pad.substring(0, posi);
		String part2 = pad.substring(posi);
		part2 = part2.replaceAll(" ", c);
		return part1 + part2;
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	public static String padLeft(String s, String c, int n) {
		String pad = String.format("%1$" + n + "s", s);
		int posi = pad.length() - s.length();
		return pad.substring(0, posi).replaceAll(" ", c) + s;
	}

	public static String padCenter(String s, int n) {
		int m = (n + s.length())/2;
		return String.format("%1$-" + n + "s", String.format("%1$" + m + "s", s));
	}

	public static String FormatDateTimeLong(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(d);
	}

	public static String FormatDateTimeShort(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		return sdf.format(d);
	}

	public static String FormatDate(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(d);
	}

	public static String FormatDate(Date d, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(d);
	}

	public static String encryptBlow(String text, String password) {
		try {
			SecretKeySpec skeyspec = new SecretKeySpec(password.getBytes("ISO-8859-2"), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
			byte[] encrypted = cipher.doFinal(text.getBytes());
			return new String(encrypted, "ISO-8859-1");
		} catch (Exception e) {
			return null;
		}
	}

	public static String decryptBlow(String text, String password) {
		try {
			SecretKeySpec skeyspec = new SecretKeySpec(password.getBytes("ISO-8859-2"), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, skeyspec);
			byte[] decrypted = cipher.doFinal(text.getBytes("ISO-8859-1"));
			return new String(decrypted);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	public static String encrypt(String x) {
		String T = "";
		for (int i = 0; i < x.length(); i++) {
			int C = x.charAt(i) ^ 0x30;
			T += (char) C;
		}
		return T;
	}

	public static String decrypt(String y) {
		return encrypt(y);
	}

	public static String escapeHtml(String str) {
	    str = str.replaceAll("&", "&amp;");
	    str = str.replaceAll("<", "&lt;");
	    str = str.replaceAll(">", "&gt;");
	    return str; 
	}

	public static String unEscapeHtml(String str) {
	    str = str.replaceAll("&lt;", "<");
	    str = str.replaceAll("&gt;", ">");
	    str = str.replaceAll("&amp;", "&");
	    return str; 
	}
	
	public static String removeLastChar(String s) {
	    if (s == null || s.length() == 0) {
	        return s;
	    }
	    return s.substring(0, s.length()-1);
	}

	public static String removeLastChar(String s, String t) {
	    if (s == null || s.length() == 0) {
	        return s;
	    }
	    
	    if (s.substring(s.length()-1).equals(t)) {
	    	return s.substring(0, s.length()-1);
	    } 
	    return s;
	}
	
	public static String getUUDIString() {
	    return UUID.randomUUID().toString().replace("-", "");
	}
	
	public static String secReplace(String s, String x, String y) {
		if (StringUtils.isNullOrEmpty(s)) return s;
		return s.replace(x, y);
	}
	
	public static int compareVersionStrings(String s1, String s2) {
		String[] s1Arr = s1.split("\\.");
		String[] s2Arr = s2.split("\\.");
	    if (Integer.parseInt(s1Arr[0]) < Integer.parseInt(s2Arr[0])) {
	    	return -1;
	    }
	    if (Integer.parseInt(s1Arr[0]) > Integer.parseInt(s2Arr[0])) {
	    	return 1;
	    }
	    if (Integer.parseInt(s1Arr[1]) < Integer.parseInt(s2Arr[1])) {
	    	return -1;
	    }
	    if (Integer.parseInt(s1Arr[1]) > Integer.parseInt(s2Arr[1])) {
	    	return 1;
	    }
	    if (Integer.parseInt(s1Arr[2]) < Integer.parseInt(s2Arr[2])) {
	    	return -1;
	    }
	    if (Integer.parseInt(s1Arr[2]) > Integer.parseInt(s2Arr[2])) {
	    	return 1;
	    }

		return 0;		
	}
	
	public static boolean isNumeric(String str) {
		  try {  
			  Double.parseDouble(str);  
		  } catch(NumberFormatException e) {  
		    return false;  
		  }  
		  return true;
		}

	public static String replaceCharsetUmlauts(String s)
	{
		s = s.replaceAll("\u00c3\u201e", "\u00c4");
		s = s.replaceAll("\u00c3\u2013", "\u00d6");
		s = s.replaceAll("\u00c3\u0153", "\u00dc");

		s = s.replaceAll("\u00c3\u00a4", "\u00e4");
		s = s.replaceAll("\u00c3\u00b6", "\u00f6");
		s = s.replaceAll("\u00c3\u00bc", "\u00fc");
		s = s.replaceAll("\u00c3\u0178", "\u00df");

		s = s.replaceAll("\u251c\u00e4", "\u00c4");
		s = s.replaceAll("\u251c\u013e", "\u00d6");
		s = s.replaceAll("\u251c\u0165", "\u00dc");

		s = s.replaceAll("\u251c\u0104", "\u00e4");
		s = s.replaceAll("\u251c\u00c2", "\u00f6");
		s = s.replaceAll("\u251c\u255d", "\u00fc");
		s = s.replaceAll("\u251c\u010d", "\u00df");
		s = s.replaceAll("\u251c\u0192", "\u00df");
		return s;
	}

	public static String substituteUmlauts2(String s)
	{
		s = s.replaceAll("\u00c3\u201e", "\u00c4");
		s = s.replaceAll("\u00c3\u2013", "\u00d6");
		s = s.replaceAll("\u00c3\u0153", "\u00dc");
		s = s.replaceAll("\u00c3\u00a4", "\u00e4");
		s = s.replaceAll("\u00c3\u00b6", "\u00f6");
		s = s.replaceAll("\u00c3\u00bc", "\u00fc");
		s = s.replaceAll("\u00c3\u0178", "\u00df");
		return s;
	}

	public static String substituteUmlauts(String s)
	{
		try {
			s = s.replaceAll("\u00c3\u201e", "\u00c4");
			s = s.replaceAll("\u00c3\u2013", "\u00d6");
			s = s.replaceAll("\u00c3\u0153", "\u00dc");
			s = s.replaceAll("\u00c3\u00a4", "\u00e4");
			s = s.replaceAll("\u00c3\u00b6", "\u00f6");
			s = s.replaceAll("\u00c3\u00bc", "\u00fc");
			s = s.replaceAll("\u00c3\u0178", "\u00df");
			s = s.replaceAll("\u251c\u00e4", "\u00c4");
			s = s.replaceAll("\u251c\u013e", "\u00d6");
			s = s.replaceAll("\u251c\u0165", "\u00dc");
			s = s.replaceAll("\u251c\u0104", "\u00e4");
			s = s.replaceAll("\u251c\u00c2", "\u00f6");
			s = s.replaceAll("\u251c\u255d", "\u00fc");
			s = s.replaceAll("\u251c\u010d", "\u00df");
			s = s.replaceAll("\u00c4", "Ae");
			s = s.replaceAll("\u00d6", "Oe");
			s = s.replaceAll("\u00dc", "Ue");
			s = s.replaceAll("\u00e4", "ae");
			s = s.replaceAll("\u00f6", "oe");
			s = s.replaceAll("\u00fc", "ue");
			s = s.replaceAll("\u00df", "ss");
			return new String(s.getBytes("ASCII"), "ASCII").trim();
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static boolean matchesUC(String text, String regex) 
	{
		Pattern p = Pattern.compile(regex, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE );
		return p.matcher(text).matches();
	}
	
	public static <T> T[] concat(T[] first, T[] second) 
	{
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static byte[] encode(byte[] bytes, String fromCharset) {
		return encode(bytes, Charset.forName(fromCharset), Charset.forName("UTF-8"));
	}

	public static byte[] encode(byte[] bytes, String fromCharset, String toCharset) {
		return encode(bytes, Charset.forName(fromCharset), Charset.forName(toCharset));
	}

	public static byte[] encode(byte[] bytes, Charset fromCharset, Charset toCharset) {
	    CharBuffer cb = fromCharset.decode(ByteBuffer.wrap(bytes));			    
		ByteBuffer bb = toCharset.encode(cb);
	    return Arrays.copyOf(bb.array(), bb.limit());
	}
	
	public static String cleanMibString(String s) {
		String t = "";
		if (!isNullOrEmpty(s)) {
			t = s.trim();
			t = t.replace("\u00fd\u00e8", "");
			t = t.replace("\u0004`", "");
			t = t.replace("\u263C`", "");			
			t = t.replace("\u00c2", "");			
			t = t.replace("\u03cd\u03b8", "");			
		}
		return t;
	}
	
	public static String getEncodedString(byte[] bytes, String encoding)  {
		String encodedString = "";
		try {
			if (!isNullOrEmpty(encoding)) {
				encodedString = new String(bytes, encoding).trim();
			} else {
				encodedString = new String(bytes).trim();
			}
		} catch (UnsupportedEncodingException e) {
			encodedString = new String(bytes).trim();
		}
		return encodedString;
	}

	
	public static byte[] hexStringToByteArray(String s) {
		if (s.contains(":")) {
			s = s.replaceAll(":", "");
		}
		if (s.length()%2 == 1 ){
			s = "0"+s;
		}
		
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

}
