/*
 * Builds one AES key and IV from a SHA-256 digest when the class loads, and keeps an encrypting
 * and a decrypting cipher made from them. decrypt reads stored hex back into text, and the static
 * helpers convert between bytes, lower-case hex and UTF-8 text.
 */
package app.player;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored passwords (Last.fm, network sources) encrypted. The AES key and IV are the SHA-256
 * digest of the key text that LastFmPreference also locks on (first and second half), so a stored
 * value reads back and stays unreadable as plain text. Stored values are the cipher bytes as hex.
 * The two ciphers are shared, so callers use them under this object's lock.
 */
public final class StringCipher {

	/**
	 * Created during class initialisation, so if the constructor throws, the first use of the
	 * class fails with ExceptionInInitializerError.
	 */
	public static final StringCipher instance = new StringCipher();

	public Cipher encryptCipher;
	public Cipher decryptCipher;

	public StringCipher() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("CIPHER_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
			// A SHA-256 digest is always 32 bytes: bytes 0 to 15 form an AES-128 key and bytes 16
			// to 31 the IV.
			SecretKeySpec key = new SecretKeySpec(digest, 0, 16, "AES");
			IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);
			// PKCS5 padding fills out whole 16-byte blocks, so 5 bytes of text become 16 cipher
			// bytes, which is 32 hex characters.
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (GeneralSecurityException e) {
			// AES and SHA-256 are part of every Java and Android platform.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses bytesToString(encryptCipher.doFinal(text bytes)). An empty value (nothing stored)
	 * gives an empty string; a value that does not decrypt is logged and also gives "".
	 */
	public final synchronized String decrypt(String stored) {
		if (stored.length() == 0)
			return "";
		try {
			// doFinal returns the cipher to its initialised state, so the one shared instance
			// serves every call.
			return new String(decryptCipher.doFinal(hexToBytes(stored)), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			// Catches bad hex, such as a NumberFormatException from hexToBytes, as well as cipher
			// errors such as bad padding.
			ErrorLog.log(t);
			return "";
		}
	}

	/** Two lower-case hex digits per byte. */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops the sign bits: byte -1 shifts to -1, which masks to 15, so the byte
			// becomes "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/** The inverse of bytesToString. */
	public static byte[] hexToBytes(String hex) {
		// An odd length drops the last character: "abc" gives one byte, 0xab.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * The UTF-8 bytes of text as hex, so any name or key fits in one URL path segment: "AC/DC"
	 * gives "41432f4443".
	 */
	public static String textToHex(String text) {
		return bytesToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The inverse of textToHex. */
	public static String hexToText(String hex) {
		return new String(hexToBytes(hex), StandardCharsets.UTF_8);
	}
}
