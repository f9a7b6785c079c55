/*
 * Tests the cipher package by round trips: AES and DES streams written to files and byte buffers
 * and read back, password encryption of byte arrays, HMAC digests, the salt and random-byte
 * helpers, the StringUtils string ciphers, and RSA wrapping of an AES key. Each stream test writes
 * TEXT through a writer, checks that the stored bytes do not show the plain text, reads it back
 * with the same key, and then reads it with a different key. The read and write helpers close
 * whatever they are given, so each reader or writer is used exactly once.
 */
package components.base.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CipherTest {

	/**
	 * The escaped non-ASCII characters, the newline and the length together exercise charset
	 * conversion, line breaks and data spanning more than one cipher block.
	 */
	static final String TEXT = "Zeile eins \u00e4\u00f6\u00fc\nline two, long enough for several cipher blocks";

	/**
	 * Reads one char at a time until -1 and closes the reader through try-with-resources. An
	 * IOException yields null instead of a string, so a wrong-key check passes whether decryption
	 * throws or yields garbage.
	 */
	static String read(InputStreamReader reader) {
		try (InputStreamReader r = reader) {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = r.read()) != -1)
				sb.append((char) c);
			return sb.toString();
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Closing the writer is part of the step: anything the writer still buffers must reach the
	 * file or byte buffer before the test reads it back.
	 */
	static void write(Writer w) throws IOException {
		w.write(TEXT);
		w.close();
	}

	@Test
	public void aesFiles(@TempDir Path dir) throws Exception {
		Key[] keys = { AESFile.generateKey(), AESFile.generateKeyFromPassword("pwd".toCharArray()),
				AESFile.generateKeyFromPassword("pwd".toCharArray(), 256) };
		assertEquals(32, keys[2].getEncoded().length);
		for (Key key : keys) {
			// The key's hash code goes into the file name, so each key writes its own file in the
			// temporary directory.
			String file = dir.resolve("aes" + key.hashCode()).toString();
			write(AESFile.getCryptStreamWriter(file, key, "UTF-8"));
			// The stored bytes, read as UTF-8, must not contain a plain fragment of TEXT.
			assertFalse(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8).contains("line two"));
			assertEquals(TEXT, read(AESFile.getCryptStreamReader(file, key, "UTF-8")));
			// A freshly generated key must not restore TEXT; a null from read also counts as not
			// equal.
			assertNotEquals(TEXT, read(AESFile.getCryptStreamReader(file, AESFile.generateKey(), "UTF-8")));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(AESFile.getCryptStreamWriter(bytes, keys[1], "UTF-8"));
		// A second key derived from the same password decrypts what keys[1] encrypted, so
		// derivation gives the same key for the same password.
		assertEquals(TEXT, read(AESFile.getCryptStreamReader(new ByteArrayInputStream(bytes.toByteArray()),
				AESFile.generateKeyFromPassword("pwd".toCharArray()), "UTF-8")));
	}

	@Test
	public void desFiles(@TempDir Path dir) throws Exception {
		Key key = DESFile.generateKeyFromPassword("pwd".toCharArray());
		String file = dir.resolve("des").toString();
		write(DESFile.getCryptStreamWriter(file, key, "UTF-8"));
		assertFalse(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8).contains("line two"));
		assertEquals(TEXT, read(DESFile.getCryptStreamReader(file, key, "UTF-8")));
		assertNotEquals(TEXT, read(DESFile.getCryptStreamReader(file, DESFile.generateKeyFromPassword("other".toCharArray()), "UTF-8")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(DESFile.getCryptStreamWriter(bytes, key, "UTF-8"));
		assertEquals(TEXT, read(DESFile.getCryptStreamReader(new ByteArrayInputStream(bytes.toByteArray()), key, "UTF-8")));
	}

	@Test
	public void passwordsDigestsAndRandom() throws Exception {
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		// ISO-8859-1 maps every byte to one char, so the contains check sees all encrypted bytes;
		// a wrong password must make passwordDecrypt throw.
		byte[] enc = Utils.passwordEncrypt("secret", data);
		assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("line two"));
		assertArrayEquals(data, Utils.passwordDecrypt("secret", enc));
		assertThrows(Exception.class, () -> Utils.passwordDecrypt("wrong", enc));

		// RFC 4231 test case 2 and RFC 2202 test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				Utils.hmacDigest("what do ya want for nothing?", "Jefe", "HmacSHA256"));
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				Utils.hmacDigest("what do ya want for nothing?", "Jefe", "HmacSHA1"));
		// An unknown algorithm name gives null rather than an exception.
		assertNull(Utils.hmacDigest("msg", "key", "HmacUnknown"));

		assertEquals(16, Utils.getSalt().length);
		byte[] random = Utils.randomByteString(200);
		assertEquals(200, random.length);
		// All 200 bytes must be ASCII letters or digits.
		assertTrue(new String(random, StandardCharsets.US_ASCII).matches("[A-Za-z0-9]+"));

		// The first StringUtils pair needs no key; the Blow pair takes a password, and a wrong one
		// returns a different string instead of throwing.
		String xor = StringUtils.encrypt("Hallo 123");
		assertNotEquals("Hallo 123", xor);
		assertEquals("Hallo 123", StringUtils.decrypt(xor));
		String blow = StringUtils.encryptBlow("Hallo Welt", "blowpass");
		assertNotEquals("Hallo Welt", blow);
		assertEquals("Hallo Welt", StringUtils.decryptBlow(blow, "blowpass"));
		assertNotEquals("Hallo Welt", StringUtils.decryptBlow(blow, "otherpass"));
	}

	@Test
	public void rsaKeyWrapping(@TempDir Path dir) throws Exception {
		String pub = dir.resolve("key.pub").toString();
		String priv = dir.resolve("key.priv").toString();
		RSAKey.generateKeyFiles(2048, "keypass", pub, priv);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of(pub))));
		byte[] privBytes = Files.readAllBytes(Path.of(priv));
		assertThrows(Exception.class, () -> kf.generatePrivate(new PKCS8EncodedKeySpec(privBytes)));
		PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Utils.passwordDecrypt("keypass", privBytes)));

		SecretKey aes = (SecretKey) AESFile.generateKey();
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		RSAKey.cryptKey(wrapped, publicKey, aes);
		// 256 bytes is 2048 bits / 8, the size of one RSA block for this key pair.
		assertEquals(256, wrapped.size());
		Key unwrapped = RSAKey.decryptKey(new ByteArrayInputStream(wrapped.toByteArray()), privateKey);
		assertArrayEquals(aes.getEncoded(), unwrapped.getEncoded());
		// The byte-array forms of cryptKey and decryptKey give the same key as the stream forms.
		assertArrayEquals(aes.getEncoded(), RSAKey.decryptKey(RSAKey.cryptKey(publicKey, aes), privateKey).getEncoded());

		PrivateKey otherKey = RSAKey.generateKey(2048).getPrivate();
		// A private key from a different pair must fail to unwrap.
		assertThrows(Exception.class, () -> RSAKey.decryptKey(RSAKey.cryptKey(publicKey, aes), otherKey));
	}
}
