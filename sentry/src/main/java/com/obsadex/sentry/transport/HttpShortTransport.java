/*
 * Sends one signed request body over a new HTTPS connection per call and turns the reply into a
 * PredictResult or a PredictException. The constructor builds an SSL context whose trust managers
 * come from a BKS trust store on the classpath, loaded through the Bouncy Castle provider, and
 * every connection uses that context's socket factory. URL and timeouts are plain fields read when
 * a connection is created, so setter changes reach only later calls. transport hashes the body,
 * signs the hash with the secret key, service ID and a timestamp, sends these as headers, writes
 * the body and parses the JSON reply.
 */
package com.obsadex.sentry.transport;

import com.obsadex.sentry.PredictException;
import com.obsadex.sentry.PredictResult;
import com.obsadex.sentry.PredictStatistic;
import com.obsadex.sentry.Utils;
import com.obsadex.sentry.sign.Signature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/*
 * HttpShortTransport，短链接版本
 */
public class HttpShortTransport {
    String urlStr = null;
    int connectTimeout = 0;
    int readTimeout = 0;
    private SSLContext sslContext = null;

    /**
     * Server certificates are checked against the bundled trust store for connections made through
     * this object. Any failure while loading the store or initializing the context surfaces as
     * HttpError, and the resource stream is closed either way.
     */
    public HttpShortTransport(String url, int connectTimeout, int readTimeout) throws PredictException { // 证书校验
        this.urlStr = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        InputStream is = null;
        try {
            is = HttpShortTransport.class.getClassLoader().getResourceAsStream("api.fengkongcloud.com.bks");
            String keyStoreType = "bks";
            String keyStorePass = "123456";
            String provider = "BC";
            // Registers Bouncy Castle so KeyStore.getInstance can find the BC provider for the bks
            // type; Security.addProvider leaves the list unchanged if a provider with that name is
            // already installed.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore ks = KeyStore.getInstance(keyStoreType, provider);
            ks.load(is, keyStorePass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            TrustManager[] tm = tmf.getTrustManagers();
            this.sslContext = SSLContext.getInstance("SSL");
            this.sslContext.init(null, tm, null);
        } catch (Exception e) {
            throw new PredictException("", "HttpError", e.getMessage(), e);
        } finally {
            Utils.close(is);
        }

        /* 以下内容和功能无关，结果不使用 */
        try {
            HttpsURLConnection connection = createConnection(100);
            connection.connect();
            Utils.closeConnection(connection);
            String httpStr = Utils.md5sum("");
            String secretKey = "secretKey";
            String serviceId = "serviceId";
            String timestampStr = String.valueOf(Utils.getTime());
            Signature.calculateSign(secretKey, serviceId, httpStr, timestampStr);
        } catch (Exception ex) {
        }
    }

    public HttpShortTransport setUrl(String url) {
        this.urlStr = url;
        return this;
    }
    public HttpShortTransport setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }
    public HttpShortTransport setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }

    /**
     * Opens an HTTPS POST to the current URL with the trust-store socket factory, the current
     * timeouts in milliseconds and Connection: close, so no connection is reused between calls.
     * Fixed-length streaming means exactly dataLength bytes must be written as the body, which is
     * why transport passes data.length.
     */
    private HttpsURLConnection createConnection(int dataLength) throws IOException {
        URL url = new URL(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        SSLSocketFactory ssf = this.sslContext.getSocketFactory();
        connection.setSSLSocketFactory(ssf);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Connection", "close");
        connection.setConnectTimeout(connectTimeout);//连接超时 单位毫秒
        connection.setReadTimeout(readTimeout);//读取超时 单位毫秒
        connection.setFixedLengthStreamingMode(dataLength);
        return connection;
    }

    public PredictResult transport(String accessKey, String secretKey,
            String serviceId, String requestId,
            byte[] data,
            PredictStatistic stat) throws PredictException {
        HttpsURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        BufferedReader br = null;
        // send http request
        try {
            stat.snapshot("TransportPrepare");
            // The headers below must be set before connect(), because HttpURLConnection rejects
            // new request properties once connected.
            connection = createConnection(data.length);

            String signDataStr = null, timestampStr = null, signaturedStr = null;
            stat.snapshot("SignPrepare");
            // The MD5 of the exact body bytes is both the content-Md5 header and the signature
            // input, so the body must not change after this point.
            signDataStr = Utils.md5sum(data);
            timestampStr = String.valueOf(Utils.getTime());
            try {
                stat.snapshot("BeginSign");
                // Signing failures are reported as GenSignatureError rather than Unknown.
                signaturedStr = Signature.calculateSign(secretKey, serviceId, signDataStr, timestampStr);
            } catch (Exception e) {
                throw new PredictException(requestId, "GenSignatureError", "", e);
            }
            stat.snapshot("BeginConn");
            connection.setRequestProperty("accessKey", accessKey);
            connection.setRequestProperty("signature", signaturedStr);
            connection.setRequestProperty("timestamp", timestampStr);
            connection.setRequestProperty("content-Md5", signDataStr);
            connection.connect();
            stat.snapshot("BeginSend");
            os = connection.getOutputStream();
            os.write(data);
            os.flush();
            stat.snapshot("BeginRecv");
            // getResponseCode reads the status line. A 400 carries a JSON error body whose
            // commonParams code and message become the exception's code and message; any other
            // non-200 status becomes ServerError with the status in the message.
            int responseCode = connection.getResponseCode();
            if (responseCode == 400) {
                is = connection.getErrorStream();
                br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                JSONObject root = new JSONObject(sb.toString());
                JSONObject commonParamsJSONObject = root.optJSONObject("commonParams");
                throw new PredictException(requestId,
                        commonParamsJSONObject.optString("code", ""),
                        commonParamsJSONObject.optString("message"));
            } else if (responseCode != 200) {
                throw new PredictException(requestId,
                        "ServerError",
                        "response code " + responseCode);
            }

            is = connection.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // Lines were joined without separators, which leaves the JSON's meaning unchanged,
            // since line breaks in JSON are only whitespace.
            JSONObject root = new JSONObject(sb.toString());
            // parse detail
            JSONObject detailJSONObject = new JSONObject(root.optString("detail", "{}"));
            Map<String, Object> detailMap = new HashMap<String, Object>();
            if (null != detailMap) {
                for (String key : detailJSONObject.keySet()) {
                    detailMap.put(key, detailJSONObject.get(key));
                }
            }

            // parse score
            int score = root.optInt("score", -1);
            // A score of -1 cannot be told apart from a missing score here; both are reported as
            // ServerError with the raw reply text.
            if (-1 == score) {
                throw new PredictException(requestId,
                        "ServerError",
                        "response:" + sb.toString());
            }
            // parse riskLevel
            String riskLevel = root.optString("riskLevel", null);
            // riskLevel must be present and non-blank; its value is not checked against
            // PredictClient's REJECT, REVIEW or PASS.
            if (StringUtils.isBlank(riskLevel)) {
                throw new PredictException(requestId,
                        "ServerError",
                        "response:" + sb.toString());
            }
            return new PredictResult(requestId, score, riskLevel, detailMap);
        } catch (Exception e) {
            // A PredictException from above passes through unchanged, a SocketTimeoutException
            // from connecting or reading becomes Timeout, and anything else, such as a JSON parse
            // error, becomes Unknown. PredictClient retries all of these.
            if (e instanceof PredictException) throw (PredictException) e;
            if (e instanceof SocketTimeoutException) throw new PredictException(requestId, "Timeout", e.getMessage(), e);
            throw new PredictException(requestId, "Unknown", e.getMessage(), e);
        } finally {
            // Runs on success and failure alike; the connection is released first, then the
            // writer, reader and input stream.
            Utils.closeConnection(connection);
            Utils.close(os);
            Utils.close(br);
            Utils.close(is);
        }
    }
}
