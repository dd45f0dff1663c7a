package kd.bos.nocode.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 percent-encoding of texts, as option values keep their captions: 选项一 is
 * %E9%80%89%E9%A1%B9%E4%B8%80.
 */
public final class URLCodecUtils {
    private URLCodecUtils() {
    }

    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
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
