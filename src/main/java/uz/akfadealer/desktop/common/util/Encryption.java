package uz.akfadealer.desktop.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * One-way password hash as stored in dealer_user.pass.
 */
public class Encryption {

    /** SHA-256 of the UTF-8 text as 64 lower-case hex digits. */
    public static String convert(String text) {
        try {
            // The same text always gives the same hash, so a stored pass is checked by hashing the
            // typed password and comparing the two texts.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
