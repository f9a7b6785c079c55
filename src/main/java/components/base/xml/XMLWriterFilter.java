/*
 * Wraps an output stream and drops control bytes 0x00 to 0x1F, other than tab, line feed and
 * carriage return, from data passed to the two array write methods. Each call collects the kept
 * bytes in a ByteArrayOutputStream and hands them on in one write. The single-byte write is
 * inherited and passes bytes unfiltered.
 */
package components.base.xml;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XMLWriterFilter extends FilterOutputStream {

    public XMLWriterFilter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] buf, int off, int len)
            throws IOException {
        // Only buf[off] to buf[off + len - 1] are filtered, and a len of 0 writes nothing.
        skipInvalid(buf, off, len) ;
    }

    @Override
    public void write(byte[] buf)
            throws IOException {
        skipInvalid(buf) ;
    }

    private void skipInvalid(byte[] buf, int off, int len)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = off; i < off + len; i++)
            os.write(skipInvalidXml(buf[i]));

        // FilterOutputStream forwards this range byte by byte through write(int), which this class
        // does not override, so the filtered bytes reach the wrapped stream without a second pass.
        super.write(os.toByteArray(), 0, os.size());
        os.close();
    }

    private void skipInvalid(byte[] buf)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = 0; i < buf.length; i++)
            os.write(skipInvalidXml(buf[i]));

        // FilterOutputStream.write(byte[]) calls the three-argument write of this class, so the
        // already filtered array is filtered again before it reaches the wrapped stream; this
        // second pass removes nothing more.
        super.write(os.toByteArray());
        os.close();
    }

    private void escapeInvalid(byte[] buf, int off, int len)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = off; i < off + len; i++)
            os.write(escapeXml(buf[i]));

        super.write(os.toByteArray(), 0, os.size());
        os.close();
    }

    private void escapeInvalid(byte[] buf)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (int i = 0; i < buf.length; i++)
            os.write(escapeXml(buf[i]));

        super.write(os.toByteArray());
        os.close();
    }

    private byte[] escapeXml(byte b) {
        byte[] newb = null;

        switch (b) {
            case (byte) 0x00:
                newb = new byte[0];
                break;
            case (byte) 0x01:
                newb = ("&#x1;").getBytes();
                break;
            case (byte) 0x02:
                newb = ("&#x2;").getBytes();
                break;
            case (byte) 0x03:
                newb = ("&#x3;").getBytes();
                break;
            case (byte) 0x10:
                newb = ("&#x10;").getBytes();
                break;
            case (byte) 0x15:
                newb = ("&#x15;").getBytes();
                break;
            case (byte) 0x18:
                newb = ("&#x18;").getBytes();
                break;
            case (byte) 0x1A:
                newb = ("&#x1A;").getBytes();
                break;
            case (byte) 0x1E:
                newb = ("&#x1E;").getBytes();
                break;
            case (byte) 0x1F:
                newb = ("&#x1F;").getBytes();
                break;
            default:
                newb = new byte[1];
                newb[0] = b;
                break;
        }

        return newb;
    }

    private byte[] skipInvalidXml(byte b) {
        byte[] newb = null;

        // Bytes are signed, so 0x80 to 0xFF compare as negative and pass, which keeps multibyte
        // UTF-8 text intact. For example, 0x1B is dropped while 0x09 and 0xC3 are kept.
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
