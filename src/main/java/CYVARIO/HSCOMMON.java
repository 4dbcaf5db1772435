/*
 * Hashes a password with SHA-256 over its UTF-8 bytes and returns the digest as lowercase
 * hexadecimal text.
 */
package CYVARIO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HSCOMMON {
	public String encrypt(String strPwd) {
		String strRet = "";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(strPwd.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < digest.length; i++) {
				// Each of the 32 digest bytes becomes two digits, giving 64 characters.
				strRet = strRet + String.format("%02x", digest[i]);
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
		return strRet;
	}
}
