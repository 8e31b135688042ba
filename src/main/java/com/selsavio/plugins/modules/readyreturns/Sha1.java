package com.selsavio.plugins.modules.readyreturns;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * SHA-1 digests of texts.
 */
public class Sha1 {

	/**
	 * The SHA-1 digest of the UTF-8 bytes of the text, as 40 lower case hex digits.
	 */
	@NotNull
	public static String sha1(@NotNull String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// The 0xff mask keeps negative bytes from printing as ffffff.., and %02x pads 0x0a to
			// "0a", so the 20 digest bytes give 40 digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
