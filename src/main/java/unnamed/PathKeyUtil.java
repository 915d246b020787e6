package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a file path into a stable key: the MD5 of the path in hex.
 */
public class PathKeyUtil {

    public static String toKey(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder key = new StringBuilder();
            for (byte b : digest.digest(String.valueOf(path).getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
