/*
 * Registers a push token with the server and, on a 204 reply, posts a PushRegisteredEvent carrying
 * that token to the EventBus. perform() runs postRegistration(), which wraps the token in a
 * one-field JSON body, signs it, POSTs it and checks the status. Each failure is tracked through
 * Analytics under the token. A body that cannot be built throws RequestException -1, a non-204
 * status throws 3, and an IOException throws -2.
 */
package com.quaderia.sdk.internal.network.request;

import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.SdkPrefs;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.analytics.Analytics;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.push.PushRegisteredEvent;
import sdk.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request responsible for registering this device's GCM push token with
 * the server.
 */
public final class PushRegistrationRequest extends NetworkRequest {

    private static final HashSet<Long> NO_DEPENDENCIES;

    private final String token;
    private final String registrationUrl;

    static {
        NO_DEPENDENCIES = new HashSet<>();
        NO_DEPENDENCIES.add(-1l);
    }

    /**
     * Request which registers a GCM push token.
     *
     * @param token the GCM push token
     */
    public PushRegistrationRequest(String token) {
        // Uses the same -2 and dependency-set pattern as the presentation and badge requests.
        super(-2l, NO_DEPENDENCIES);
        this.token = token;
        registrationUrl = SdkPrefs.getInstance().baseUrl + "/register_push";
    }

    @Override
    public Object perform() throws RequestException {
        return postRegistration();
    }

    @Override
    public int getPriority() {
        // The only request here with 1500; the other three use 500.
        return 1500;
    }

    private Void postRegistration() throws RequestException {
        BufferedOutputStream os = null;
        HttpURLConnection connection = null;
        JSONObject data = new JSONObject();

        try {
            // org.json stores nothing for a null value, so a null token produces the body {}.
            data.put("token", token);
        } catch (JSONException e) {
            Analytics.track("__/error/json", token, e);
            Logger.log("Failed to create output JSON: " + e.getMessage(), e);
            throw new RequestException(-1);
        }

        try {
            URL url = new URL(registrationUrl);
            // Passes createdAt, like the presentation request.
            connection = HttpHelper.open(url, createdAt);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type",
                    "application/json");
            // The body string is built once and used for both signing and writing, so the two
            // always match.
            String body = data.toString();
            HttpHelper.signBody(connection, body);
            connection.connect();
            os = new BufferedOutputStream(connection.getOutputStream());
            os.write(body.getBytes("UTF-8"));
            os.close();

            int responseCode = connection.getResponseCode();
            // Unlike the presentation report, any status but 204 is an error. Below 400 it throws
            // code 3, and no registered event is posted.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                HttpResponse response = HttpHelper.readResponse(connection);
                Analytics.track("__/error/gcm/register", token, String.valueOf(responseCode), response.body);
                throw new RequestException(3);
            }

            // The event is posted only after a 204 reply, so listeners never see a token the
            // server rejected.
            EventBus.getInstance().post(new PushRegisteredEvent(token));
            Logger.info("GCM ID registered.");

        } catch (IOException e) {
            // The IOException is tracked under the token, then rethrown as code -2 rather than
            // swallowed.
            Analytics.track("__/error/gcm/register", token, e);
            Logger.log("Failed to register GCM ID.");
            throw new RequestException(-2);
        } finally {
            try {
                if (os != null) os.close();
                if (connection != null) connection.disconnect();
            } catch (IOException ignored) {
            }
        }

        return null;
    }
}
