package com.quaderia.sdk.internal.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hex digests and the server's time format.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The lowercase hex MD5 of the UTF-8 bytes of value.
     */
    public static String hash(String value) {
        try {
            return hash(value.getBytes(StandardCharsets.UTF_8), "md5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String hash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /**
     * Two lowercase hex characters per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The masks drop the sign bits of negative bytes: byte -1 (0xff) gives "ff", never a
            // minus sign.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * ISO-8601 in UTC with milliseconds, e.g. 2014-08-01T12:00:00.000Z.
     */
    public static String formatDate(long millis) {
        // A new format on every call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
