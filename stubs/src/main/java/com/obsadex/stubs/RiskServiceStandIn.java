/*
 * Stand-in of the risk-check service, not the real one: it runs on this machine so that the SDK's programs and
 * tests have a service to talk to. HTTPS on 127.0.0.1 with the self-signed certificate in standin.p12, which the
 * trust store bundled in sentry trusts. It checks the access key, the body's MD5 and the signature as the
 * client sends them, and scores the data by a short word list.
 */
package com.obsadex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskServiceStandIn {
    public static final String PATH = "/SaasServiceManager/v1/saas/anti_fraud";
    private static final char[] KEY_STORE_PASS = "standin".toCharArray();
    /** Each of these words found in data's string values adds WORD_SCORE, up to 1000. */
    private static final List<String> WORDS = List.of("fraud", "scam", "casino", "lottery", "bribe");
    private static final int WORD_SCORE = 400;

    /**
     * Arguments: the port (default 8443) and any number of accessKey:secretKey accounts, in any order.
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        Map<String, String> accounts = new HashMap<>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon < 0) {
                port = Integer.parseInt(arg);
            } else {
                accounts.put(arg.substring(0, colon), arg.substring(colon + 1));
            }
        }
        HttpsServer server = start(port, accounts);
        System.out.println("risk-check stand-in on https://127.0.0.1:" + server.getAddress().getPort() + PATH
                + " with " + accounts.size() + " account(s)");
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one. accounts maps access keys to secret keys.
     */
    public static HttpsServer start(int port, Map<String, String> accounts) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = RiskServiceStandIn.class.getResourceAsStream("/standin.p12")) {
            keyStore.load(in, KEY_STORE_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASS);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, accounts);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String, String> accounts)
            throws IOException, GeneralSecurityException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, new JSONObject());
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        String secretKey = accounts.get(headers.getFirst("accessKey"));
        if (null == secretKey) {
            refuse(exchange, "AccessKeyUnknown", "access key is unknown");
            return;
        }
        String bodyMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
        if (!bodyMd5.equals(headers.getFirst("content-Md5"))) {
            refuse(exchange, "ContentMd5Mismatch", "content md5 does not match the body");
            return;
        }
        // The JSON part ends at the first CRLF; for POST_IMG the rest is the image.
        int jsonEnd = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n");
        if (jsonEnd < 0) {
            jsonEnd = body.length;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(body, 0, jsonEnd, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            request = null;
        }
        if (null == request || null == request.optJSONObject("data")) {
            refuse(exchange, "BodyInvalid", "body is not json with a data object");
            return;
        }
        String serviceId = request.optString("serviceId");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signData = serviceId + "\n" + bodyMd5 + "\n" + headers.getFirst("timestamp");
        String signature = HexFormat.of().formatHex(mac.doFinal(signData.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(headers.getFirst("signature"))) {
            refuse(exchange, "SignatureMismatch", "signature does not match");
            return;
        }

        JSONObject data = request.getJSONObject("data");
        List<String> found = new ArrayList<>();
        for (String word : WORDS) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String && ((String) value).toLowerCase().contains(word)) {
                    found.add(word);
                    break;
                }
            }
        }
        int score = Math.min(1000, WORD_SCORE * found.size());
        JSONObject detail = new JSONObject().put("words", found);
        if ("POST_IMG".equals(serviceId)) {
            detail.put("imageBytes", Math.max(0, body.length - jsonEnd - 2));
        }
        reply(exchange, 200, new JSONObject()
                .put("requestId", request.optString("requestId"))
                .put("score", score)
                .put("riskLevel", score < 300 ? "PASS" : score < 700 ? "REVIEW" : "REJECT")
                .put("detail", detail));
    }

    private static void refuse(HttpExchange exchange, String code, String message) throws IOException {
        reply(exchange, 400, new JSONObject().put("commonParams",
                new JSONObject().put("code", code).put("message", message)));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
