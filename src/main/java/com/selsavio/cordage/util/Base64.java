package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base64 text of binary data (the standard alphabet, with padding and without line breaks), and
 * numbers written in the base64 digits.
 */
public final class Base64 {

	/**
	 * A character's position in this string is its digit value, in the same alphabet as standard
	 * base64 text.
	 */
	private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64() {
	}

	@NotNull
	public static String base64Encode(@NotNull byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}

	/** Like {@link #base64Encode}, but null data gives null. */
	@Nullable
	public static String safeBase64Encode(@Nullable byte[] data) {
		return data == null ? null : base64Encode(data);
	}

	/** The bytes of base64 text; line breaks and other characters outside the alphabet are skipped. */
	@NotNull
	public static byte[] base64Decode(@NotNull String text) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}

	/**
	 * Reads text as a number in base 64, each character a digit of the base64 alphabet (A is 0,
	 * / is 63), the first the most significant: "BA" is 64. Throws IllegalArgumentException for
	 * other characters or a number beyond the range of a long.
	 */
	public static long base64DecodeLong(@NotNull String text) {
		// Empty text gives 0. The result is never negative.
		long value = 0;
		for (int i = 0; i < text.length(); i++) {
			int digit = DIGITS.indexOf(text.charAt(i));
			if (digit < 0) {
				throw new IllegalArgumentException("Not a base64 digit: '" + text.charAt(i) + "'.");
			}
			try {
				// Checked arithmetic. "H" followed by ten "/" is 2^63-1, the largest value; one
				// more digit overflows and throws.
				value = Math.addExact(Math.multiplyExact(value, 64L), digit);
			} catch (ArithmeticException e) {
				throw new IllegalArgumentException("Number too large: '" + text + "'.");
			}
		}
		return value;
	}
}
