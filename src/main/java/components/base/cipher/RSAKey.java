/*
 * Generates RSA key pairs and uses RSA to wrap and unwrap symmetric keys. generateKeyFiles writes
 * the public key's standard encoding as is and the private key's encoding encrypted with a
 * password through Utils.passwordEncrypt, so reading the private key back needs
 * Utils.passwordDecrypt with the same password. Bytes produced by either cryptKey overload are
 * turned back into a key by the decryptKey overloads, which always label the result as an AES key.
 */
package components.base.cipher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RSAKey {

    /**
     * Создает ключевую пару и записывает ее в файлы
     *
     * @throws Exception
     */
    public static void generateKeyFiles(int keysize, String password, String publicKeyFileName, String privateKeyFileName) throws Exception {
        // keysize is the modulus length in bits, for example 2048.
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(keysize);
        final KeyPair kp = kpg.genKeyPair();
        byte[] publicBarr = kp.getPublic().getEncoded();
        // The public key file is written without encryption; an existing file of either name is
        // overwritten.
        FileOutputStream publicKeyFos = new FileOutputStream(publicKeyFileName);
        publicKeyFos.write(publicBarr);
        publicKeyFos.close();
        byte[] privateBarr = kp.getPrivate().getEncoded();
        // Only the private key bytes are password-encrypted before being written.
        privateBarr = Utils.passwordEncrypt(password, privateBarr);
        FileOutputStream privateKeyFos = new FileOutputStream(privateKeyFileName);
        privateKeyFos.write(privateBarr);
        privateKeyFos.close();
    }

    /**
     * Шифрует секретный ключ публичным ключом
     *
     * @throws java.security.InvalidKeyException
     */
    public static void cryptKey(OutputStream output, PublicKey publicKey, SecretKey secretKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException {
        // Wraps with the provider's default RSA padding; the output length equals the modulus size
        // in bytes, for example 256 bytes for a 2048-bit key.
        Cipher c = Cipher.getInstance("RSA");
        c.init(Cipher.WRAP_MODE, publicKey);
        output.write(c.wrap(secretKey));
    }

    public static byte[] cryptKey(PublicKey publicKey, SecretKey secretKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException {
        Cipher c = Cipher.getInstance("RSA");
        c.init(Cipher.WRAP_MODE, publicKey);
        return c.wrap(secretKey);
    }

    /**
     * Takes up to 512 bytes in a single read, which covers a wrapped key from a modulus of up to
     * 4096 bits; a read returning -1 at end of stream makes copyOf throw.
     */
    public static Key decryptKey(InputStream input, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException {
        byte[] keyData = new byte[512];
        int length = input.read(keyData, 0, 512);
        Cipher c = Cipher.getInstance("RSA");
        c.init(Cipher.UNWRAP_MODE, privateKey);
        // The unwrapped key is labelled AES whatever algorithm the wrapped key came from.
        Key key = c.unwrap(Arrays.copyOf(keyData, length), "AES", Cipher.SECRET_KEY);
        return key;
    }

    /**
     * Same as the stream form, but the caller supplies exactly the wrapped bytes.
     */
    public static Key decryptKey(byte[] keyData, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, IOException {
        Cipher c = Cipher.getInstance("RSA");
        c.init(Cipher.UNWRAP_MODE, privateKey);
        Key key = c.unwrap(keyData, "AES", Cipher.SECRET_KEY);
        return key;
    }

    /**
     * Same generation as generateKeyFiles, returning the pair instead of writing files.
     */
    public static KeyPair generateKey(int keysize) throws Exception {
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(keysize);
        final KeyPair kp = kpg.genKeyPair();
        return kp;
    }
}
