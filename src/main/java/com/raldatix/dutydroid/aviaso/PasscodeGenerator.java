package com.raldatix.dutydroid.aviaso;

import java.security.GeneralSecurityException;

/**
 * HOTP of RFC 4226: the signer (HMAC) signs the counter as 8 bytes, big-endian; dynamic truncation
 * of the signature gives a 31-bit number, whose last digits are the passcode.
 */
public class PasscodeGenerator {

    /** Signs data with the shared secret, for example with HMAC-SHA1. */
    public interface Signer {
        byte[] sign(byte[] data) throws GeneralSecurityException;
    }

    private final Signer mSigner;
    private final int mCodeLength;

    public PasscodeGenerator(Signer signer, int passCodeLength) {
        mSigner = signer;
        mCodeLength = passCodeLength;
    }

    /**
     * Returns the passcode for the counter value (the time step for TOTP), zero-padded to the
     * passcode length.
     */
    public String generateResponseCode(long state) throws GeneralSecurityException {
        byte[] value = new byte[8];
        for (int i = 7; i >= 0; i--) {
            value[i] = (byte) state;
            state >>>= 8;
        }
        byte[] hash = mSigner.sign(value);

        // Dynamic truncation: the low 4 bits of the last byte give the offset of 4 bytes.
        int offset = hash[hash.length - 1] & 0xF;
        int truncated = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);

        long modulus = 1;
        for (int i = 0; i < mCodeLength; i++) {
            modulus *= 10;
        }
        StringBuilder code = new StringBuilder(Long.toString(truncated % modulus));
        while (code.length() < mCodeLength) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
