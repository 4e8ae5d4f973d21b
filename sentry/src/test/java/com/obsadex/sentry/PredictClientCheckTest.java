/*
 * Checks that PredictClient.predict throws PredictException with a fixed code and message for each
 * invalid client setting or request field. Each case starts from a client and request built fresh
 * by the helpers, changes exactly one thing, and asserts both the code and the message.
 */
package com.obsadex.sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * A bad client or request is refused before anything is sent.
 */
class PredictClientCheckTest {

    private static PredictClient client() throws PredictException {
        // The URL, timeouts and retry keep their defaults, so those defaults must pass the checks;
        // only the three keys are set.
        return new PredictClient().setAppKey("app").setAccessKey("ak").setSecretKey("sk");
    }

    private static PredictRequest request() {
        Map<String, Object> data = new HashMap<>();
        data.put("text", "hello");
        return new PredictRequest().setServiceId(PredictClient.POST_TEXT).setTokenId("token").setData(data);
    }

    private static PredictException assertRefused(String code, String message, PredictClient client, PredictRequest request) {
        PredictException e = assertThrows(PredictException.class, () -> client.predict(request));
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
        return e;
    }

    /**
     * The change is applied to a fresh, otherwise valid client, so each case fails on the one
     * setting it alters. For example, setRetry(0) gives RetryZero.
     */
    private static void assertClientRefused(String code, String message, Consumer<PredictClient> change) throws PredictException {
        PredictClient client = client();
        change.accept(client);
        assertRefused(code, message, client, request());
    }

    @Test
    void badClientIsRefused() throws PredictException {
        // Whitespace counts as blank, and zero or negative values are refused for both timeouts
        // and for retry. For the keys, null and empty both count as blank.
        assertClientRefused("UrlBlank", "url blank", c -> c.setUrl(" "));
        assertClientRefused("ConnectTimeoutZero", "connect timeout less or equal zero", c -> c.setConnectTimeout(0));
        assertClientRefused("ReadTimeoutZero", "read timeout less or equal zero", c -> c.setReadTimeout(-1));
        assertClientRefused("RetryZero", "retry less or equal zero", c -> c.setRetry(0));
        assertClientRefused("AppKeyBlank", "app key is blank", c -> c.setAppKey(null));
        assertClientRefused("AccessKeyBlank", "access key is blank", c -> c.setAccessKey(""));
        assertClientRefused("SecretKeyBlank", "secret key blank", c -> c.setSecretKey(null));
    }

    @Test
    void badRequestIsRefusedWithItsRequestId() throws PredictException {
        PredictClient client = client();
        PredictRequest request = request().setServiceId("");
        PredictException e = assertRefused("ServiceIdBlank", "service id blank", client, request);
        // The id was generated before the check, and the error carries it.
        assertEquals(32, e.getRequestId().length());
        assertEquals(request.getRequestId(), e.getRequestId());
        assertRefused("TokenIdBlank", "token id blank", client, request().setTokenId(null));
        // An empty map and a null map give the same DataEmpty refusal.
        assertRefused("DataEmpty", "data empty or data size is zero", client, request().setData(new HashMap<>()));
        assertRefused("DataEmpty", "data empty or data size is zero", client, request().setData(null));
    }
}
