/*
 * Provides password-based encryption of byte arrays, hex HMAC digests, random salts and random
 * alphanumeric byte strings. passwordEncrypt and passwordDecrypt are inverses only when given the
 * same password, since both use the same fixed salt and iteration count. The remaining methods
 * stand alone and share no state.
 */
package components.base.cipher;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static byte[] passwordEncrypt(String password, byte[] in) throws Exception {
        // Iteration count for PBE key stretching; it must match between encryption and decryption.
        int count = 8;

        // fixed 8 byte salt (placeholder value)
        byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        // The key spec carries only the password characters; salt and count arrive later through
        // the parameter spec at init.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());                     //сгенерировать ключ
        SecretKey key = SecretKeyFactory.getInstance(
                "PBEWithMD5AndDES").generateSecret(keySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);              //шифровать ключ
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
        // Output is padded to a multiple of 8 bytes, for example 20 input bytes give 24 output
        // bytes.
        return cipher.doFinal(in);
    }

    public static byte[] passwordDecrypt(String password, byte[] in) throws Exception {
        int count = 8;

        // fixed 8 byte salt (placeholder value)
        byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());               //сгенерировать ключ
        SecretKey key = SecretKeyFactory.getInstance(
                "PBEWithMD5AndDES").generateSecret(keySpec);
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);        //дешифровать ключ
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
        // A wrong password usually fails the padding check and throws instead of returning bytes.
        return cipher.doFinal(in);
    }

    /**
     * Возвращает HMAC-дайджест сообщения (hex) для ключа и алгоритма,
     * либо null при ошибке
     */
    public static String hmacDigest(String msg, String keyString, String algo) {
        // Returns null when the encoding, key or algorithm is rejected; algo must be a Mac name
        // accepted by both SecretKeySpec and Mac, such as HmacSHA256.
        String digest = null;
        try {
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);

            byte[] bytes = mac.doFinal(msg.getBytes("UTF-8"));

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // The mask makes each byte 0 to 255, and single digits get a leading zero, so 0x0A
                // becomes "0a" and every byte gives two characters, e.g. a 32-byte result gives
                // 64.
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
        }
        return digest;
    }

    public static byte[] getSalt() {
        //Always use a SecureRandom generator
        SecureRandom sr;
        // 16 random bytes; if SHA1PRNG is unavailable, the array is returned without random
        // content.
        byte[] salt = new byte[16];
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
            //Get a random salt
            sr.nextBytes(salt);
        } catch (NoSuchAlgorithmException e) {
        }
        return salt;
    }

    /**
     * Each byte is one of the 62 uppercase letters, lowercase letters and digits, chosen
     * uniformly; all are ASCII, so the byte cast is exact, size 0 gives an empty array and a
     * negative size throws.
     */
    public static byte[] randomByteString(int size) {
        Random r = new SecureRandom();
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + //все символы(большие + маленькие + цифры)
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase() + "0123456789";
        char[] chars = SALTCHARS.toCharArray();
        byte keyBarr[] = new byte[size];
        for (int i = 0; i < size; i++) {
            char b = chars[r.nextInt(SALTCHARS.length())];
            keyBarr[i] = (byte) b;
        }
        return keyBarr;
    }
}
