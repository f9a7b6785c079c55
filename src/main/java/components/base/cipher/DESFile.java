/*
 * Mirrors the AES helpers but uses DES: a password is turned into a DES key, and streams, readers
 * and writers are wrapped so data passes through DES encryption or decryption. The reader and
 * writer helpers add only a charset conversion on top of encryptOutputStream and
 * decryptInputStream. The transformation name gives no mode or padding, so the provider's defaults
 * apply to both directions, and data written with one key must be read with the same key.
 */
package components.base.cipher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DESFile {

    /**
     * Создает DES-ключ из пароля
     *
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    public static Key generateKeyFromPassword(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        //Password-Based Key Derivation Function 2
        String algorithm = "PBKDF2WithHmacSHA1";
        // 64 bits gives exactly 8 bytes, the length a DES key spec takes; derivation uses 65536
        // rounds of HMAC-SHA1 with a fixed salt, so the same password always yields the same key.
        int derivedKeyLength = 64;
        int iterations = 65536;
        // fixed 8 byte salt (placeholder value)
        byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
        KeySpec keySpec = new PBEKeySpec(password, salt, iterations, derivedKeyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
        SecretKey keyTmp = keyFactory.generateSecret(keySpec);
        // The derived bytes are used as-is as DES key material.
        Key result = new SecretKeySpec(keyTmp.getEncoded(), "DES");
        return result;
    }

    /**
     * Each call creates its own Cipher; closing the returned stream writes the final block and
     * closes output.
     */
    public static OutputStream encryptOutputStream(OutputStream output, Key key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        CipherOutputStream cos = new CipherOutputStream(output, cipher);
        return cos;
    }

    /**
     * Returns a stream that decrypts as it reads; a mismatched key gives wrong bytes or a padding
     * failure.
     */
    public static InputStream decryptInputStream(InputStream input, Key key) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        CipherInputStream cos = new CipherInputStream(input, cipher);
        return cos;
    }

    /**
     * Creates or truncates the named file; the text reaches the file completely only after the
     * writer is closed.
     */
    public static OutputStreamWriter getCryptStreamWriter(String filename, Key key, String encoding) throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        OutputStream dsos = encryptOutputStream(new FileOutputStream(filename), key);
        OutputStreamWriter dsosw = new OutputStreamWriter(dsos, encoding);
        return dsosw;
    }

    /**
     * The key and encoding must match those used by the writer that produced the file.
     */
    public static InputStreamReader getCryptStreamReader(String filename, Key key, String encoding) throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        InputStream dsis = decryptInputStream(new FileInputStream(filename), key);
        InputStreamReader dsosr = new InputStreamReader(dsis, encoding);
        return dsosr;
    }

    /**
     * Closing the returned writer closes destination as well.
     */
    public static OutputStreamWriter getCryptStreamWriter(OutputStream destination, Key key, String encoding) throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        OutputStream dsos = encryptOutputStream(destination, key);
        OutputStreamWriter dsosw = new OutputStreamWriter(dsos, encoding);
        return dsosw;
    }

    /**
     * Characters are decoded from source as they are read; closing the reader closes source.
     */
    public static InputStreamReader getCryptStreamReader(InputStream source, Key key, String encoding) throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        InputStream dsis = decryptInputStream(source, key);
        InputStreamReader dsosr = new InputStreamReader(dsis, encoding);
        return dsosr;
    }
}
