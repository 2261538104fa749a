/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.connection;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES encryption of the passwords stored in the configuration file.
 */
public class AdapterEncryption {
	static final String PREFIX = "{AES}";
	private static final byte[] KEY = "RQMCmdLineAdaptr".getBytes(StandardCharsets.UTF_8);
	private static final AdapterEncryption INSTANCE = new AdapterEncryption();

	public static AdapterEncryption getInstance() {
		return INSTANCE;
	}

	public String encrypt(String text) {
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
		return PREFIX + java.util.Base64.getEncoder().encodeToString(encrypted);
	}

	public String decrypt(String text) {
		byte[] encrypted = java.util.Base64.getDecoder().decode(text.substring(PREFIX.length()));
		return new String(crypt(Cipher.DECRYPT_MODE, encrypted), StandardCharsets.UTF_8);
	}

	private byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
