/*
 * Client for an online risk-prediction service. It holds the endpoint, timeout, retry and key
 * settings, checks them and each request, stamps the request with a fresh timestamp and request
 * ID, turns it into a byte body, and hands that body to an HttpShortTransport with retries. The
 * URL and timeout setters write through to the transport at once, while retry and the three keys
 * stay on the client and are read on each predict call. predict records a named snapshot in the
 * request's PredictStatistic before each phase, so the statistic shows where time went. Every
 * failure leaves as a PredictException; any other exception is wrapped under the code "Unknown".
 */
package com.obsadex.sentry;

import com.obsadex.sentry.transport.HttpShortTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PredictClient {
    /**
     * Risk-level strings for comparing against PredictResult.getRiskLevel(); nothing in this
     * client compares a result against them.
     */
    public static final String REJECT = "REJECT";                   ///<风险等级：拒绝
    public static final String REVIEW = "REVIEW";                   ///<风险等级：人工审核
    public static final String PASS = "PASS";                       ///<风险等级：通過
    /**
     * Service-type values for setServiceId; POST_IMG also switches requestToHttpBody to the
     * JSON-plus-image body layout.
     */
    public static final String POST_TEXT = "POST_TEXT";             ///<样例服务类型：提交文本，可提交到风控在线文本服务
    public static final String POST_IMG = "POST_IMG";               ///<样例服务类型：提交图片，可提交到风控在线图片服务

    /*
     * 客户端版本号，供用户应用程序查询版本是否匹配
     * \return 客户端版本号
     */
    public static String version() {
        return Constant.version;
    }

    private String url;
    /**
     * Also updates the transport, so the new URL applies to the next connection it opens.
     */
    public PredictClient setUrl(String url) {
        this.url = url;
        transport.setUrl(url);
        return this;
    }

    public String getUrl() {
        return url;
    }

    private int connectTimeout;
    /**
     * Milliseconds, passed on to the HTTPS connection; zero or below makes the next predict fail
     * in checkClient with ConnectTimeoutZero.
     */
    public PredictClient setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        transport.setConnectTimeout(timeout);
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    private int readTimeout;
    public PredictClient setReadTimeout(int timeout) {
        readTimeout = timeout;
        transport.setReadTimeout(timeout);
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    private int retry;
    /**
     * Total number of attempts, not extra retries: 3 means at most three transport calls. Kept
     * only on the client, since sendWithRetry reads it on each predict.
     */
    public PredictClient setRetry(int retry) {
        this.retry = retry;
        return this;
    }

    public int getRetry() {
        return retry;
    }

    private String appKey;
    public String getAppKey() {
        return appKey;
    }
    /**
     * Mixed into the request-ID hash and sent in the JSON body under appKey.
     */
    public PredictClient setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    private String accessKey;
    public String getAccessKey() {
        return accessKey;
    }
    /**
     * Sent as the accessKey header on every attempt.
     */
    public PredictClient setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    private String secretKey;
    public String getSecretKey() {
        return secretKey;
    }
    /**
     * Used only as an input to the request signature; the shown code never puts it in the body or
     * headers.
     */
    public PredictClient setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    HttpShortTransport transport; ///<传输层，可替换

    /**
     * Defaults are 3 attempts, a 500 ms connect timeout, a 3000 ms read timeout and a built-in
     * service URL. The transport is built from those defaults, so a PredictException from its
     * trust-store setup aborts construction.
     */
    public PredictClient() throws PredictException {
        this.retry = 3;
        this.connectTimeout = 500;
        this.readTimeout = 3000;
        this.url = "https://api.antifraud-service.example/SaasServiceManager/v1/saas/anti_fraud";

        transport = new HttpShortTransport(url, connectTimeout, readTimeout);

        /* 以下内容和功能无关，结果不使用 */
        try {
            Utils.md5sum("");
            Utils.md5sum("".getBytes("UTF-8"));
            Map<String, Object> testMap = new HashMap<String, Object>();
            new JSONObject(testMap).toString();
        } catch (Exception e) {
        }
    }

    /*
     * 向服务端提交一次在线预测，串行阻塞至有返回结果或者超时，返回错误或结果
     * \param request: 请求结构，请求ID和时间戳会被填入
     */
    public PredictResult predict(PredictRequest request) throws PredictException {
        // Stays empty until an ID is generated, so failures before that point are reported with an
        // empty request ID.
        String requestId = "";
        try {
            // check client
            checkClient();
            request.getStat().snapshot("GenRequestId");
            try {
                // The timestamp is refreshed before hashing, so a reused request gets a new ID
                // each time; the random UUID keeps IDs distinct even when appKey, token and
                // millisecond match.
                request.updateTimestamp();
                request.setRequestId(Utils.md5sum(appKey + request.getTokenId() + request.getTimestamp() + UUID.randomUUID()));
                requestId = request.getRequestId();
            } catch (Exception e) {
                throw new PredictException("", "GenRequestIdError", "", e);
            }
            request.getStat().snapshot("CheckRequest");
            // check request parameter
            checkRequest(request);

            request.getStat().snapshot("ToHttpBody");
            // convert predict request to http bytes
            byte[] sendBytes = requestToHttpBody(request);

            request.getStat().snapshot("SendWithRetry");
            // before sending (retry)
            /* 请求的超时、重试机制 */
            PredictResult predictResult = sendWithRetry(accessKey, secretKey,
                    request.getServiceId(),
                    request.getRequestId(),
                    sendBytes,
                    request.getStat());

            // The End snapshot is taken only on success; on failure the Exception snapshot below
            // marks the end instead.
            request.getStat().snapshot("End");

            return predictResult;
        } catch (Exception e) {
            request.getStat().snapshot("Exception");
            // A PredictException keeps its own code and request ID; anything else, such as a
            // runtime error, is wrapped as Unknown with the ID known so far.
            if (e instanceof PredictException) throw (PredictException) e;
            throw new PredictException(requestId, "Unknown", e.getMessage(), e);
        }
    }

    /**
     * Calls the transport up to retry times and returns the first result. Every PredictException
     * is retried alike, including timeouts, 400 replies and ServerError, and only the one from the
     * last attempt reaches the caller. With retry = 3 and failures at n = 0 and n = 1, the third
     * call decides; if it also fails, its exception is rethrown. The same body bytes are resent,
     * while the transport signs each attempt afresh with its own timestamp.
     */
    private PredictResult sendWithRetry(String accessKey, String secretKey,
                                        String serviceId, String requestId,
                                        byte[] sendBytes,
                                        PredictStatistic stat) throws PredictException {
        //重试发送
        for (int n = 0; n < retry; n++) {
            try {
                //发送数据的处理
                stat.snapshot("try" + n + "Transport");
                return transport.transport(accessKey, secretKey, serviceId, requestId, sendBytes, stat);
            } catch (PredictException e) {
                // Each failed try leaves a tryNException point, so the statistic shows how many
                // attempts were made.
                stat.snapshot("try" + n + "Exception");
                // if the last try fail, throw the exception
                if (n == retry - 1) throw e;
            }
        }

        throw new PredictException(requestId, "RetryMax", "all " + retry + " fail");
    }

    /* 基础检查 */
    private void checkClient() throws PredictException {
        // Checks run in a fixed order and stop at the first failure. All of them use an empty
        // request ID because predict calls this before an ID exists. isBlank also rejects null, so
        // unset keys or URL fail here.
        if (StringUtils.isBlank(getUrl())) {
            throw new PredictException("", "UrlBlank", "url blank");
        }
        if (getConnectTimeout() <= 0) {
            throw new PredictException("", "ConnectTimeoutZero", "connect timeout less or equal zero");
        }
        if (getReadTimeout() <= 0) {
            throw new PredictException("", "ReadTimeoutZero", "read timeout less or equal zero");
        }
        if (getRetry() <= 0) {
            throw new PredictException("", "RetryZero", "retry less or equal zero");
        }
        if (StringUtils.isBlank(getAppKey())) {
            throw new PredictException("", "AppKeyBlank", "app key is blank");
        }
        if (StringUtils.isBlank(getAccessKey())) {
            throw new PredictException("", "AccessKeyBlank", "access key is blank");
        }
        if (StringUtils.isBlank(getSecretKey())) {
            throw new PredictException("", "SecretKeyBlank", "secret key blank");
        }
    }

    /**
     * Checks request fields in order; errors carry the request ID once it is known to be
     * non-blank. Data must be a non-null, non-empty map; its contents are not inspected.
     */
    private void checkRequest(PredictRequest req) throws PredictException {
        if (null == req) {
            throw new PredictException("", "RequestNull", "request null");
        }
        if (StringUtils.isBlank(req.getRequestId())) {
            throw new PredictException("", "RequestIdBlank", "request is blank");
        }
        String requestId = req.getRequestId();
        if (StringUtils.isBlank(req.getServiceId())) {
            throw new PredictException(requestId, "ServiceIdBlank", "service id blank");
        }
        if (StringUtils.isBlank(req.getTokenId())) {
            throw new PredictException(requestId, "TokenIdBlank", "token id blank");
        }
        if (null == req.getData() || 0 == req.getData().size()) {
            throw new PredictException(requestId, "DataEmpty", "data empty or data size is zero");
        }
    }

    /**
     * Builds the body as UTF-8 JSON holding appKey, serviceId, tokenId, requestId, timestamp and
     * data. For POST_IMG, the byte[] under "img" is taken out of the data map, and the JSON bytes,
     * a CRLF and the image bytes are passed to Utils.combine; if "img" is absent, only the JSON is
     * sent. Any failure, such as an img value that is not a byte[], becomes GenRequestError.
     */
    private byte[] requestToHttpBody(PredictRequest req) throws PredictException {
        try {
            HashMap<String, Object> sendMap = new HashMap<String, Object>();
            sendMap.put("appKey", appKey);
            sendMap.put("serviceId", req.getServiceId());
            sendMap.put("tokenId", req.getTokenId());
            sendMap.put("requestId", req.getRequestId());
            sendMap.put("timestamp", req.getTimestamp());
            byte[] img = null;
            if (StringUtils.equals(req.getServiceId(), PredictClient.POST_IMG)) {
                //用户提交的数据
                Map<String, Object> data  = req.getData();//服务数据操作
                img = (byte[]) data.get("img");
                // Removes the entry from the request's own map, not from a copy. This keeps the
                // binary out of the JSON, but reusing the same request without putting img back
                // sends no image.
                data.remove("img");
                sendMap.put("data", data);
            } else {
                sendMap.put("data", req.getData());
            }
            String sendStr = new JSONObject(sendMap).toString();//发送数据转化为String格式
            byte[] sendBytes = sendStr.getBytes("UTF-8");

            if (null != img) {
                sendBytes = Utils.combine(sendBytes, "\r\n".getBytes("UTF-8"), img);
            }

            return sendBytes;
        } catch (Exception e) {
            throw new PredictException(req.getRequestId(), "GenRequestError", "", e);
        }
    }
}
