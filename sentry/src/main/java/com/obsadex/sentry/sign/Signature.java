/*
 * Computes the request signature that RiskServiceStandIn recomputes from its own copy of the
 * secret key and the request headers. Any change to the joined string or to the encodings makes
 * every request fail with SignatureMismatch.
 */
package com.obsadex.sentry.sign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request for the service.
 */
public class Signature {
    /**
     * HmacSHA256, keyed by the UTF-8 bytes of secretKey, over the UTF-8 bytes of
     * serviceId + "\n" + bodyMd5 + "\n" + timestamp; returned as lower-case hex.
     */
    public static String calculateSign(String secretKey, String serviceId, String bodyMd5, String timestamp)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signData = serviceId + "\n" + bodyMd5 + "\n" + timestamp;
        // The 32-byte MAC gives 64 hex characters. A null serviceId, bodyMd5 or timestamp is
        // joined as the text null rather than refused.
        return HexFormat.of().formatHex(mac.doFinal(signData.getBytes(StandardCharsets.UTF_8)));
    }
}
