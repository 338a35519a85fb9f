/*
 * Obscures text into a Base64 string and back by XOR-masking its UTF-8 bytes with a fresh random
 * prefix, then optionally with a caller key. decrypt undoes the layers in reverse order and reads
 * the prefix length from the first byte. Both methods return their input on any exception.
 */
package com.elvalio.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.security.SecureRandom;

public class NormalIMEncryptionUtil {


    public static String encrypt(String text, String IM_ENCRYPTION_KEY) {
        try {
            SecureRandom rand = new SecureRandom();
            // The range 30 to 44 fits in the one leading byte that decrypt reads back as the
            // prefix length.
            byte RANDOM_KEY_LENGTH = (byte) rand.nextInt(30, 45);

            byte[] random = new byte[RANDOM_KEY_LENGTH];
            rand.nextBytes(random);

            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedBytes = new byte[random.length + bytes.length + 1];

                encryptedBytes[0] = RANDOM_KEY_LENGTH;

                for (int i = 1; i < encryptedBytes.length; i++) {
                    if (i < RANDOM_KEY_LENGTH + 1) {
                        encryptedBytes[i] = random[i - 1];
                    } else {
                        // Mask index (i % length) + 1 always falls inside the prefix; with length
                        // 32, the first text byte at index 33 uses the prefix byte at index 2.
                        encryptedBytes[i] = (byte) (bytes[i - RANDOM_KEY_LENGTH - 1] ^ (encryptedBytes[(i % RANDOM_KEY_LENGTH) + 1]));
                    }
                }

                // The key is cycled by position over every byte, including the length byte and the
                // prefix.
                if (!TextUtils.isEmpty(IM_ENCRYPTION_KEY)) {
                    byte[] encryptionKey = IM_ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < encryptedBytes.length; i++) {
                        encryptedBytes[i] = (byte) (encryptedBytes[i] ^ (encryptionKey[(i % encryptionKey.length)]));
                    }
                }


            return Base64.getEncoder().encodeToString(encryptedBytes);

        } catch (Exception ignored) {
            // on failure the plain text is returned
        }
        return text;


    }

    public static String decrypt(String string, String IM_ENCRYPTION_KEY) {
        try {

                byte[] decryptedBytes  = Base64.getDecoder().decode(string);
                // Stripping the key layer must come first, because the length byte at index 0 is
                // only readable afterwards.
                if (!TextUtils.isEmpty(IM_ENCRYPTION_KEY)) {

                    byte[] encryptionKey = IM_ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < decryptedBytes.length; i++) {
                        decryptedBytes[i] = (byte) (decryptedBytes[i] ^ (encryptionKey[(i % encryptionKey.length)]));
                    }
                }

                byte RANDOM_KEY_LENGTH = decryptedBytes[0];
                // Only positions past the prefix are rewritten, while masks come from indexes 1 to
                // length, so the prefix stays intact.
                for (int i = RANDOM_KEY_LENGTH + 1; i < decryptedBytes.length; i++) {
                    decryptedBytes[i] = (byte) (decryptedBytes[i] ^ decryptedBytes[(i % RANDOM_KEY_LENGTH) + 1]);
                }

                // Skips the length byte and the prefix, then decodes the rest as UTF-8.
                return new String(decryptedBytes, RANDOM_KEY_LENGTH + 1, decryptedBytes.length - RANDOM_KEY_LENGTH - 1);

        } catch (Exception ignored) {
            // on failure the input is returned unchanged
        }
        return string;
    }


    /**
     * Times one decrypt call, then runs a case-insensitive substring check.
     */
    public static void main(String[] args){
        String encryptedText = "";
        String key = "";
        long st = System.currentTimeMillis();
        String dec = decrypt(encryptedText,key);
        System.out.println("Decryption Time: " + (System.currentTimeMillis() - st));
        System.out.println(dec);

        String fullText = "is google is a software company";

        String searchText = "Google is  ";

        if (fullText.toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
            System.out.println("matched!!!");
        } else {
            System.out.println("!matched !");
        }


    }



}
