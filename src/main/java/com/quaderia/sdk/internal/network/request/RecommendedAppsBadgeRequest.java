/*
 * Posts a set of tracking ids and, on a 200 reply, publishes the parsed JSON reply as a
 * PurchaseReceived event on the EventBus. perform() runs postBadgeRequest(), which builds the
 * body, signs and writes it, then reads the reply through HttpHelper. JSON errors become
 * RequestException code 3 and I/O errors become code -2. In every other case the method returns
 * null.
 */
package com.quaderia.sdk.internal.network.request;

import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.SdkPrefs;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents.PurchaseReceived;
import sdk.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that posts the recommended apps tracking list and publishes the
 * server's badge response as an event.
 */
public final class RecommendedAppsBadgeRequest extends NetworkRequest {

    private static final HashSet<Long> NO_DEPENDENCIES;

    private final String badgeUrl;
    /**
     * When this is null the body is {} with no trackingList key. An empty set sends an empty array
     * instead.
     */
    private final Set<String> trackingIds;

    static {
        NO_DEPENDENCIES = new HashSet<>();
        NO_DEPENDENCIES.add(-1l);
    }

    public RecommendedAppsBadgeRequest(Set<String> trackingIds) {
        // The constructor takes only the ids, so the endpoint and priority are the same for every
        // instance.
        super(-2l, NO_DEPENDENCIES);
        this.trackingIds = trackingIds;

        badgeUrl = SdkPrefs.getInstance().baseUrl + "/recommended_apps_badge";
    }

    @Override
    public Object perform() throws RequestException {
        return postBadgeRequest();
    }

    private Void postBadgeRequest() throws RequestException {
        HttpURLConnection connection = null;
        BufferedOutputStream os = null;
        JSONObject data;

        try {
            URL url = new URL(badgeUrl);
            // Opens with the current time, like the app-start request.
            connection = HttpHelper.open(url, System.currentTimeMillis());
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            data = new JSONObject();

            if (trackingIds != null) {
                JSONArray array = new JSONArray();
                for (String id : trackingIds) {
                    array.put(id);
                }
                data.put("trackingList", array);
            }

            // data is not changed after this point, so the signed text matches the bytes written
            // below.
            HttpHelper.signBody(connection, data.toString());
            connection.connect();
            os = new BufferedOutputStream(connection.getOutputStream());
            os.write(data.toString().getBytes("UTF-8"));
            os.close();

            HttpResponse response = HttpHelper.readResponse(connection);
            // Only a 200 response is parsed and published. Other statuses below 400 return null
            // without succeed() or an exception.
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(response.body);
                // succeed() follows the parse, so an unparsable body throws code 3 before
                // succeed() or the event runs.
                succeed();
                EventBus.getInstance().post(new PurchaseReceived(json));
            }

        } catch (JSONException e) {
            throw new RequestException(3);
        } catch (IOException e) {
            Logger.log("Could not contact Examplecorp server: " + e.getMessage());
            throw new RequestException(-2);
        } finally {
            // Runs on every exit path, so the connection is released after both success and
            // failure.
            if (connection != null) connection.disconnect();
            try {
                if (os != null) os.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    @Override
    public int getPriority() {
        // Same value as the app-start and presentation requests.
        return 500;
    }

}
