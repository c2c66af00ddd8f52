/*
 * Computes a six-digit time-based one-time password from a Base32 secret. The current Unix time in
 * seconds becomes a 30-second step through TotpCounter. The decoded secret keys an HMAC-SHA1 Mac,
 * and PasscodeGenerator signs the step through that Mac.
 */
package com.raldatix.dutydroid.aviaso;

import com.raldatix.dutydroid.otp_library.Base32String;
import com.raldatix.dutydroid.otp_library.TotpCounter;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AviasoTools {
    public static String computeOTP(String secret) {
        long secretTimeSeconds = System.currentTimeMillis() / 1000;

        TotpCounter counter = new TotpCounter(30);     // 30 second time step
        long curTimeStep = counter.getValueAtTime(secretTimeSeconds);
        long remaining = secretTimeSeconds / 30;
        int passwordDigits = 6;
        String otpString = "";

        // A null or empty secret gives an empty string before any decoding or key setup.
        if (secret == null || secret.isEmpty()) {
            return "";
        }

        try {
            // Decode the encoded secret
            byte[] keyBytes = Base32String.decode(secret);

            // Create the HMAC signer
            Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));

            // Wraps the already initialised Mac so that PasscodeGenerator can sign the time-step
            // bytes without knowing the algorithm.
            PasscodeGenerator.Signer signer = new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };

            // Generate a passcode
            PasscodeGenerator pcg = new PasscodeGenerator(signer, passwordDigits);
            otpString = pcg.generateResponseCode(curTimeStep);
        } catch (GeneralSecurityException e) {
            // A key or algorithm failure gives null, while any other exception leaves otpString
            // empty and returns "".
            return null;
        } catch (Exception ign) {
        }

        return otpString;
    }
}
