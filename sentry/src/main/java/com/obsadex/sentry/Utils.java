/*
 * Static helpers: lower-case hex MD5 digests of strings or bytes, the current time in
 * milliseconds, byte-array concatenation, and closing of streams and HTTPS connections that
 * ignores null.
 */
package com.obsadex.sentry;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;

/**
 * Small helpers shared by PredictClient and the transport.
 */
public class Utils {
    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5sum(String str) throws NoSuchAlgorithmException {
        // Encodes as UTF-8 first, so the digest of non-ASCII text does not depend on the
        // platform's default charset.
        return md5sum(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String md5sum(byte[] data) throws NoSuchAlgorithmException {
        // The 16-byte digest always gives 32 lower-case hex characters with no separators. A new
        // MessageDigest is taken per call, since instances keep state.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * The parts joined in order into one array.
     */
    public static byte[] combine(byte[]... parts) {
        // ByteArrayOutputStream.write never throws, so no IOException handling is needed here. No
        // parts give a zero-length array, and a null part throws NullPointerException at
        // part.length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (null == closeable) return;
        try {
            // Only IOException is swallowed; any other exception from close still propagates to
            // the caller.
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Disconnects quietly; null is ignored.
     */
    public static void closeConnection(HttpsURLConnection connection) {
        if (null != connection) connection.disconnect();
    }
}
