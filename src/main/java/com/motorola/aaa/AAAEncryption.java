package com.motorola.aaa;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Class Name: AAAEncryption This class is used to encrypt and decrypt data for AAA API
 *
 */
public final class AAAEncryption {

	protected AAALogger log = new AAALogger("com.motorola.aaa.AAAEncryption");
	/**
	 * True if a key generated at runtime is used instead of the built-in key,
	 * as configured by AAAConfig.ENC_DYN_KEY
	 */
	static boolean _USE_GENERIC_KS = 0 == AAAConfig
			.getConfigValue(AAAConfig.ENC_DYN_KEY).compareToIgnoreCase("TRUE"); // TRUE,
																				// FALSE

	static Boolean lock = false;
	private static SecretKeySpec gen_ks = null;

	/**
	 * Encrypt cleartext
	 *
	 * @param cleartext
	 *            byte array of the clear text.
	 * @return a byte array of the garbled text.
	 */
	public byte[] encrypt(byte[] cleartext) {
		return int_cipher_call(cleartext, Cipher.ENCRYPT_MODE);
	}

	/**
	 *
	 * @param garbled
	 * @return decrypted data as byte array
	 */
	public byte[] decrypt(byte[] garbled) {
		return int_cipher_call(garbled, Cipher.DECRYPT_MODE);
	}

	/**
	 * internal method used by encrypt/decrypt methods.
	 *
	 * @param EncDecText
	 * @param CRYPT_MODE
	 * @return the result of the cipher operation, or null on failure
	 */
	private static byte[] int_cipher_call(byte[] EncDecText, int CRYPT_MODE) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128); // 128-bit randomly generated key
			if (_USE_GENERIC_KS) {
				// the generated key is created once and reused for the
				// lifetime of the process
				synchronized (lock) {
					if (null == gen_ks) {
						SecretKey skey = kgen.generateKey();
						gen_ks = new SecretKeySpec(skey.getEncoded(), "AES");
					}
				}
			}
		} catch (NoSuchAlgorithmException e) {
			// cannot recover if the Java Crypto engine is not properly installed
			e.printStackTrace();
		}

		try {
			Cipher ci = Cipher.getInstance("AES/ECB/PKCS5Padding");
			if (_USE_GENERIC_KS)
				ci.init(CRYPT_MODE, gen_ks);
			else
				ci.init(CRYPT_MODE, new SecretKeySpec(generateKey(), "AES"));

			return ci.doFinal(EncDecText);

		} catch (IllegalBlockSizeException e) {
			// Nothing that can be done internally to the method, cannot recover
			e.printStackTrace();
		} catch (BadPaddingException e) {
			// Nothing that can be done internally to the method, cannot recover
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			// cannot recover if the Java Crypto engine is not properly installed
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			// cannot recover if the Java Crypto engine is not properly installed
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			// Nothing that can be done internally to the method, cannot recover
			e.printStackTrace();
		}
		return null;
	}

	// builds the built-in 16 byte key from pieces of a longer string
	private static byte[] generateKey() {
		int i = 0;
		int j = 0;
		String strTemp = "";

		strTemp = strTemp + 'H';
		i = 110 + 1;
		strTemp = strTemp + (char) i;
		i = 127 + 1;
		i = i - 11;
		strTemp = strTemp + (char) i;
		j = 61;
		strTemp = strTemp + (char) j;
		strTemp = strTemp + '{';
		j = 51 + 4;
		strTemp = strTemp + (char) j;
		i = 64;
		i = i + 12;
		strTemp = strTemp + (char) i;
		String tail = "KEY_00";
		for (i = tail.length() - 1; i >= 0; i--) {
			strTemp = strTemp + tail.charAt(i);
		}
		char[] middle = { 'K', 'E', 'Y', '_', '1' };
		for (i = 0; i < middle.length; i++) {
			strTemp = strTemp + middle[i];
		}
		char[] shifted = { 'K', 'E', 'Y', '_', '2', '_' };
		for (i = 0; i < shifted.length; i++) {
			if (0 == shifted[i] % 3)
				strTemp = strTemp + (char) (shifted[i] + 4);
			else
				strTemp = strTemp + (char) (shifted[i] + 5);
		}
		char[] mapped = { 'M', 'K', 'E', 'Y', '_', '7', '_', '3' };
		for (j = 0; j < mapped.length; j++) {
			if (mapped[j] == 'M')
				strTemp = strTemp + (char) (mapped[j] - 5);
			else if (mapped[j] == '7')
				strTemp = strTemp + (char) (mapped[j] + 15);
			else
				strTemp = strTemp + mapped[j];
		}
		String seed = strTemp.substring(4, 8) + strTemp.substring(12, 16)
				+ strTemp.substring(24, 28) + strTemp.substring(0, 4);
		return seed.getBytes();
	}

}
