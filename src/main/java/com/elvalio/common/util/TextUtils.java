/*
 * Static text helpers: an emptiness test and a generator of random alphanumeric strings.
 */
package com.elvalio.common.util;

import java.security.SecureRandom;

public class TextUtils {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(CharSequence text) {
        // Null and the empty string count as empty; a string of spaces does not.
        return text == null || text.length() == 0;
    }

    /**
     * Letters and digits only, drawn from a SecureRandom.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
