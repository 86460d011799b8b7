package id;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * The SHA-256 digest of the text's UTF-8 bytes, as 64 lower-case hex digits.
     */
    public static String sha256Hex(String text) {
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
        // There are two hex digits per byte, so the 32-byte digest gives 64 characters.
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The high nibble, then the low nibble, each becomes one lower-case hex digit. For
            // example, byte 0xAB gives "ab", and 0x05 keeps its leading "0".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
