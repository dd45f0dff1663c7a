package kd.bos.nocode.utils;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * The secret that signs the open API's sign tokens, kept as the setting "openapi.secret".
 */
public final class OpenApiAuthUtil {
    static final String SECRET = "openapi.secret";

    private OpenApiAuthUtil() {
    }

    /** The platform's secret; made (32 random bytes, hex) and kept on first use. */
    public static synchronized String getOrCreateSC() {
        String secret = NoCodeSysParam.get(SECRET);
        if (secret == null || secret.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Hex.encodeHexString(bytes);
            NoCodeSysParam.set(SECRET, secret);
        }
        return secret;
    }
}
