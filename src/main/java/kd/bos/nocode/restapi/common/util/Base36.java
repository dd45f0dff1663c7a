package kd.bos.nocode.restapi.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Base36 text codec: the UTF-8 bytes of a text read as one unsigned big number and written with
 * the digits 0-9a-z. Workflow parameter names that are not plain identifiers are sent as
 * "base36__" followed by the encoded name.
 */
public final class Base36 {

    private static final int RADIX = 36;

    private Base36() {
    }

    public static Base36 createInstance() {
        return new Base36();
    }

    public String encode(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return new BigInteger(1, text.getBytes(StandardCharsets.UTF_8)).toString(RADIX);
    }

    /**
     * The text of an encoded value; letters may be upper or lower case.
     *
     * @throws IllegalArgumentException when the value holds a character that is not a base36
     *                                  digit
     */
    public String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return encoded;
        }
        BigInteger number;
        try {
            number = new BigInteger(encoded.trim(), RADIX);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a base36 value: " + encoded, e);
        }
        if (number.signum() < 0) {
            throw new IllegalArgumentException("not a base36 value: " + encoded);
        }
        byte[] bytes = number.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set; it is not part of the
        // text.
        int offset = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
    }
}
