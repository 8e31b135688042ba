package com.selsavio.util;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encodes non-negative longs with a 32-symbol alphabet, most significant digit first; the alphabet
 * omits I, L, O and U.
 */
public class Base32 {
    @NotNull
	static String BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    @Nullable
    static byte[] BASE32BYTE = null;
    static byte ASCIIEQUALS = 0;     // initialize to avoid unitialized error warnings
    static byte ASCIIRETURN = 0;     // initialize to avoid unitialized error warnings

    static {                         // initialize byte arrays
        try {
            BASE32BYTE = BASE32.getBytes("ASCII");    // get byte[]
            ASCIIEQUALS = "=".getBytes("ASCII")[0];   // get ASCII "="
            ASCIIRETURN = "\n".getBytes("ASCII")[0];  // get ASCII "return"
        } catch (UnsupportedEncodingException e) {                 // We require ASCII encoding
            throw new AssertionError("ASCII unsupported.");       // fail if not supported
        }
    }

    /**
     * encodes a long value to a BASE32 string
     *
     * @param in value to encode to BASE32 encoding
     * @return String containing BASE32 encoding of in
     */
    @NotNull
    public static String base32EncodeLong(long in) {
        // The do-while always emits at least one digit, so 0 encodes as "0".
        String r = "";                          // r is the result
        do {
            // For negative input the remainder is negative, and charAt then throws
            // StringIndexOutOfBoundsException.
            int t = (int) (in % 32);              // grab last 5 bits of in
            in /= 32;                             // bit-shift in
            // Digits are prepended, e.g. 33 gives index 1 then index 1, so the result is "11".
            r = BASE32.charAt(t) + r;             // add a byte to result
        } while (in != 0);                      // Are we done with data?
        return r;                               // return result
    }

    /**
     * decodes a String containing an BASE32 encoded value into a long value.
     *
     * @param in String value to decode
     * @return long containing the decoded value of in
     */
    public static long base32DecodeLong(@NotNull String in) {
        long ans = 0;                                 // ans is the result
        // Characters outside the alphabet give indexOf -1 and subtract from the result rather than
        // failing.
        for (int i = in.length() - 1; i >= 0; i--) {  // i is # of bits to left shift
            // The place value is computed as a long shift, so no precision is lost.
            ans += (1L << (5 * (in.length() - 1 - i)))   // bit shift by 5*(#bytes to right)
                    * ((long) BASE32.indexOf(in.charAt(i)));  // get value of byte at char i
        }
        return ans;                                   // return the result
    }
}
