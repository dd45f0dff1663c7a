/* Stand-in for the hosting platform: JSON web tokens of the login service, signed with HMAC-SHA256 (java-jwt). */
package kd.bos.login.utils;

import java.util.Date;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

public final class JWTUtils {
    private JWTUtils() {
    }

    /** A token carrying the parameters as claims, expiring at the given time (epoch milliseconds), signed with the key. */
    public static String generateJWTByMapParameters(Map<String, String> parameters, String key, long expiresAt) {
        return JWT.create().withPayload(parameters).withExpiresAt(new Date(expiresAt)).sign(Algorithm.HMAC256(key));
    }
}
