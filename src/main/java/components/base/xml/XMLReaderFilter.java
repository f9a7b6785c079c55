/*
 * Wraps an input stream and removes control bytes 0x00 to 0x1F, other than tab, line feed and
 * carriage return, from data read through the two array read methods. Kept bytes move forward and
 * the rest of the range is zero-filled. The single-byte read is inherited and returns bytes
 * unfiltered.
 */
package components.base.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XMLReaderFilter extends FilterInputStream {

    public XMLReaderFilter(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] buf, int off, int len)
            throws IOException {
        byte[] buf2 = new byte[buf.length];
        int count = super.read(buf2, off, len);
        if (count < 0)
            return -1;
        // The result counts only kept bytes, so a chunk made only of control bytes returns 0.
        // Unread scratch positions are zero and are dropped as well.
        return skipInvalid(buf2, buf, off, len) ;
    }

    @Override
    public int read(byte[] buf)
            throws IOException {
        byte[] buf2 = new byte[buf.length];
        int count = super.read(buf2);
        if (count < 0)
            return -1;
        return skipInvalid(buf2, buf) ;
    }

    private int skipInvalid(byte[] buf2, byte[] buf, int off, int len)
            throws IOException {
        int j = off;
        for (int i = off; i < off + len; i++) {
            byte[] b = skipInvalidXml(buf2[i]);

            if (b.length > 0) {
                buf[j] = b[0];
                j++;
            }
        }

        // fill the rest of the requested range with zeros
        for (int i = j; i < off + len; i++)
            buf[i] = 0;

        // Example: with off 0 and len 4, the bytes 41 01 42 0A leave 41 42 0A 00 in buf and return
        // 3.
        return j - off;
    }

    private int skipInvalid(byte[] buf2, byte[] buf)
            throws IOException {
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            byte[] b = skipInvalidXml(buf2[i]);

            if (b.length > 0) {
                buf[j] = b[0];
                j++;
            }
        }

        // fill remainder with zeros
        for (int i = j; i < buf.length; i++)
            buf[i] = 0;

        return j;
    }

    private byte[] skipInvalidXml(byte b) {
        byte[] newb = null;

        // Java bytes are signed, so 0x80 to 0xFF are negative and kept, which lets multibyte UTF-8
        // sequences through.
        if ((b >= 0x00 && b <= 0x1F) &&
                ( b != 0x0A && b != 0x0D && b != 0x09 ))
            newb = new byte[0];
        else {
            newb = new byte[1];
            newb[0] = b;
        }

        return newb;
    }


}
