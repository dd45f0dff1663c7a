package kd.bos.nocode.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of texts (UTF-8).
 */
public final class URLCodecUtils {
    private URLCodecUtils() {
    }

    /** The decoded text; a text that is no valid encoding is returned as it is. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
