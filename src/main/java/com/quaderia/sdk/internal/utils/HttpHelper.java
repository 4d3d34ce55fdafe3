package com.quaderia.sdk.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens connections to the Xplode server with the common headers, signs request bodies with the
 * app secret, posts JSON bodies and reads responses.
 */
public final class HttpHelper {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    /**
     * Opens (without connecting) a connection stamped with the given time; https uses the pinned
     * CA.
     */
    public static HttpURLConnection open(final URL url, final long time) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            final SSLSocketFactory factory = PinnedSslFactory.getSocketFactory();
            // Without a pinned factory the platform's default socket factory is kept.
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        final DeviceIdentity identity = DeviceIdentity.getInstance();
        // Each identity header is left out while its value is null, e.g. before the server has
        // given an IDID.
        if (identity.appKey != null) {
            connection.setRequestProperty("X-Quaderia-Handle", identity.appKey);
        }
        // signBody reads this header back, so it has to be set before the body is signed.
        connection.setRequestProperty("X-Quaderia-Timestamp", String.valueOf(time));
        if (identity.getId() != null) {
            connection.setRequestProperty("X-Quaderia-Idid", identity.getId());
        }
        return connection;
    }

    /**
     * Sets the headers that depend on the body: the hex HMAC-SHA256 of timestamp + body, keyed
     * with the app secret. The caller writes the body itself after connect().
     */
    public static void signBody(final HttpURLConnection connection, final String body) throws IOException {
        final String secret = DeviceIdentity.getInstance().secret;
        if (secret == null) {
            // Without a secret the request goes out with no signature header.
            return;
        }
        // Timestamp and body are joined with no separator: time 1000 and body {} sign the text
        // 1000{}.
        connection.setRequestProperty("X-Quaderia-Signature",
                sign(secret, connection.getRequestProperty("X-Quaderia-Timestamp") + body));
    }

    /**
     * Makes the connection a signed POST of the JSON body and writes the body.
     */
    public static void postJson(final HttpURLConnection connection, final String body) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Content-Type", "application/json");
        // Signed before getOutputStream, since request headers can no longer change once the body
        // is being written.
        signBody(connection, body);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String sign(final String secret, final String text) throws IOException {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return StringUtils.toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or an unusable key turns into an IOException, like any other
            // request failure.
            throw new IOException("Cannot sign request", e);
        }
    }

    /**
     * Reads status and body; a status of 400 or more throws ErrorResponseException.
     */
    public static HttpResponse readResponse(final HttpURLConnection connection) throws IOException {
        final int code = connection.getResponseCode();
        // For codes of 400 or more getInputStream throws, so the body has to come from
        // getErrorStream.
        final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can be null when there is no body; the response then carries an empty
        // string.
        if (in != null) {
            try {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        }
        // The body is read before the status check so that the exception can carry it.
        final HttpResponse response = new HttpResponse(code, new String(out.toByteArray(), StandardCharsets.UTF_8));
        if (code >= 400) {
            throw new ErrorResponseException(response);
        }
        return response;
    }
}
