package com.raldatix.dutydroid.otp_library;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Base32 of RFC 4648 (alphabet A-Z, 2-7), as OTP seeds are written. Decoding ignores case, spaces,
 * dashes and trailing '=' padding.
 */
public class Base32String {

    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) throws DecodingException {
        String s = encoded.replaceAll("[\\s-]", "").replaceAll("=+$", "").toUpperCase(Locale.US);
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 5 / 8);
        int buffer = 0;
        int bitsLeft = 0;

        for (char ch : s.toCharArray()) {
            int value = ALPHABET.indexOf(ch);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + ch);
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                out.write(buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
                buffer &= (1 << bitsLeft) - 1;
            }
        }
        // Remaining bits (fewer than 8) are padding bits of the last group and are dropped.
        return out.toByteArray();
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
