package com.obsadex.sentry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsadex.stubs.RiskServiceStandIn;
import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Text and image predictions, service failures and retry, and the reports, through PredictClient against the stand-in
 * service started here.
 */
class PredictClientServiceTest {
    private static HttpsServer server;
    private static String url;

    @BeforeAll
    static void startService() throws Exception {
        server = RiskServiceStandIn.start(0, Map.of("ak", "sk"));
        url = "https://127.0.0.1:" + server.getAddress().getPort() + RiskServiceStandIn.PATH;
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    private static PredictClient client(String url, String secretKey) throws PredictException {
        return new PredictClient().setUrl(url).setAppKey("app").setAccessKey("ak").setSecretKey(secretKey);
    }

    private static PredictRequest request(String serviceId, Map<String, Object> data) {
        return new PredictRequest().setServiceId(serviceId).setTokenId("token").setData(data);
    }

    @Test
    void textPredictionReturnsTheVerdict() throws PredictException {
        Map<String, Object> data = new HashMap<>();
        data.put("text", "a casino offer");
        PredictRequest request = request(PredictClient.POST_TEXT, data);

        PredictResult result = client(url, "sk").predict(request);

        assertEquals("REVIEW", result.getRiskLevel());
        assertEquals(400, result.getScore());
        assertEquals(List.of("casino"), ((JSONArray) result.getDetail().get("words")).toList());
        assertEquals(request.getRequestId(), result.getRequestId());
        assertEquals(32, result.getRequestId().length());
        String stat = request.getStat().toString();
        // Every step name must appear in the stat; try0 marks the first attempt.
        for (String step : new String[] {"GenRequestId=", "CheckRequest=", "ToHttpBody=", "SendWithRetry=",
                "try0Transport=", "BeginSign=", "BeginRecv=", "End=", "cost="}) {
            assertTrue(stat.contains(step), stat);
        }
        // The result as JSON, and the version.
        JSONObject json = new JSONObject(result.toString());
        assertEquals("REVIEW", json.getString("riskLevel"));
        assertEquals(400, json.getInt("score"));
        assertEquals(request.getRequestId(), json.getString("requestId"));
        assertEquals("1.2", PredictClient.version());

        // A verdict without a detail field is still a result, with an empty detail.
        server.createContext("/no-detail", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = "{\"score\":0,\"riskLevel\":\"PASS\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        PredictResult bare = client(url.replace(RiskServiceStandIn.PATH, "/no-detail"), "sk")
                .predict(request(PredictClient.POST_TEXT, new HashMap<>(data)));
        assertEquals("PASS", bare.getRiskLevel());
        assertTrue(bare.getDetail().isEmpty());
    }

    @Test
    void imagePredictionSendsTheRawImage() throws PredictException {
        // The bytes include a CR LF pair. imageBytes equal to 7 therefore shows the image is sent
        // unencoded right after the JSON and one CRLF, with its own CR LF left intact.
        byte[] image = {1, 2, '\r', '\n', 3, 4, 5};
        Map<String, Object> data = new HashMap<>();
        data.put("img", image);
        data.put("title", "fraud and scam");

        PredictResult result = client(url, "sk").predict(request(PredictClient.POST_IMG, data));

        assertEquals(image.length, result.getDetail().get("imageBytes"));
        // title holds fraud and scam, two words at 400 each, which makes 800, at or above the
        // REJECT line of 700. The byte array is not a string, so it is not scored.
        assertEquals("REJECT", result.getRiskLevel());
        assertEquals(800, result.getScore());
        // predict removes img from the caller's own map, so that map cannot be reused for another
        // image request.
        assertFalse(data.containsKey("img"));
    }

    @Test
    void serviceFailuresBecomeCodes() throws Exception {
        Map<String, Object> data = Map.of("text", "hello");

        PredictException refused = assertThrows(PredictException.class,
                () -> client(url, "wrong").predict(request(PredictClient.POST_TEXT, new HashMap<>(data))));
        assertEquals("SignatureMismatch", refused.getCode());
        assertEquals("signature does not match", refused.getMessage());

        String wrongPath = url.replace(RiskServiceStandIn.PATH, "/other");
        PredictException notFound = assertThrows(PredictException.class,
                () -> client(wrongPath, "sk").predict(request(PredictClient.POST_TEXT, new HashMap<>(data))));
        // A status other than 200, whose body here is an empty JSON object, becomes ServerError
        // with the status in its message.
        assertEquals("ServerError", notFound.getCode());
        assertEquals("response code 404", notFound.getMessage());

        // The socket completes TCP connections but never answers TLS, so each attempt ends at the
        // 300 ms read timeout. With retry 2, exactly try0 and try1 are recorded.
        try (ServerSocket silent = new ServerSocket(0)) {
            PredictClient client = client("https://127.0.0.1:" + silent.getLocalPort() + "/", "sk")
                    .setReadTimeout(300).setRetry(2);
            PredictRequest request = request(PredictClient.POST_TEXT, new HashMap<>(data));
            PredictException timeout = assertThrows(PredictException.class, () -> client.predict(request));
            assertEquals("Timeout", timeout.getCode());
            String stat = request.getStat().toString();
            assertTrue(stat.contains("try0Exception=") && stat.contains("try1Exception="), stat);
            assertFalse(stat.contains("try2"), stat);
        }

        int closedPort;
        // Binding and then closing a socket yields a port that is most likely unused, so the
        // connection is refused and predict reports Unknown.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        PredictException unknown = assertThrows(PredictException.class,
                () -> client("https://127.0.0.1:" + closedPort + "/", "sk").predict(request(PredictClient.POST_TEXT, new HashMap<>(data))));
        assertEquals("Unknown", unknown.getCode());
    }
}
