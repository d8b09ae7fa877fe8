/*
 * Stands in for the conferencing backend's token service: signs and checks the JWTs that the
 * backend stand-in (Backend) issues. Segments are base64 in the standard alphabet, which is the
 * one the SDK's AccessTokenFactory decodes the payload with.
 */
package com.calvofen.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Jwt {
    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private final byte[] key = new byte[32];

    Jwt() {
        new SecureRandom().nextBytes(key);
    }

    /** Signs the claims, adding iss, iat and exp (now + ttl seconds). */
    String sign(Map<String, Object> claims, long ttlSeconds) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("iss", "backend-stand-in");
        body.put("iat", now);
        body.put("exp", now + ttlSeconds);
        body.putAll(claims);
        try {
            String unsigned = encode(HEADER.getBytes(StandardCharsets.UTF_8)) + "." + encode(Backend.JSON.writeValueAsBytes(body));
            return unsigned + "." + encode(mac(unsigned));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token signed here and not expired, else null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> verify(String token) {
        if (null == token) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] expected = mac(parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(parts[2]))) return null;
            Map<String, Object> claims = Backend.JSON.readValue(Base64.getDecoder().decode(parts[1]), Map.class);
            long exp = ((Number) claims.get("exp")).longValue();
            return exp * 1000 > System.currentTimeMillis() ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] mac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().withoutPadding().encodeToString(bytes);
    }
}
