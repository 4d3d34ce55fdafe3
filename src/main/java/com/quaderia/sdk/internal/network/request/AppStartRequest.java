/*
 * Sends one app-start POST and returns the IDID the server sends back. The constructor stores the
 * device fields and builds the endpoint URL from SdkPrefs. perform() runs sendAppStart(), which
 * builds a JSON body from the fields that are set, signs it through HttpHelper, writes it and
 * reads the reply. On a 200 reply it passes any signature to the SDK singleton's postTask and
 * overwrites the public cacheFlush and cacheHash fields, so a caller can read them on this object
 * once perform() returns. JSON errors and ErrorResponseException become RequestException code 3,
 * and IOException becomes code -2.
 */
package com.quaderia.sdk.internal.network.request;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.utils.DeviceIdentity;
import com.quaderia.sdk.internal.utils.ErrorResponseException;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.SdkPrefs;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import sdk.logging.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that reports the app start to the server and returns the
 * client's IDID from its response.
 */
public final class AppStartRequest extends NetworkRequest {

    private final String idfa;
    /**
     * Sent only together with idfa, so it is dropped whenever idfa is null.
     */
    private final boolean useIdfa;

    private String sessionId;
    private String andid;
    private String mac;
    private boolean rooted;
    /**
     * The constructor sets this to false, and only a 200 reply that carries cacheFlush changes it.
     */
    public boolean cacheFlush;

    /**
     * Holds the caller's hash, which is what gets sent; after a 200 reply with cacheHash it holds
     * the server's value instead.
     */
    public String cacheHash;

    /**
     * Built once at construction, so a later change to the SdkPrefs base URL does not reach this
     * request.
     */
    private String startUrl;

    public AppStartRequest(String idfa, boolean useIdfa, String andid, String mac, String sessionId, boolean rooted,
                           String cacheHash) {
        // Built with a null dependency set, like the video download request; the other requests
        // pass a set holding -1.
        super(-1, null);
        this.sessionId = sessionId;
        this.andid = andid;
        this.idfa = idfa;
        this.useIdfa = useIdfa;
        this.mac = mac;
        this.rooted = rooted;
        this.startUrl = SdkPrefs.getInstance().baseUrl + "/app_start";
        this.cacheHash = cacheHash;
        this.cacheFlush = false;
    }

    @Override
    public Object perform() throws RequestException {
        // The result is the IDID string, or null when the reply is not 200 or has no idid.
        return sendAppStart();
    }

    @Override
    public int getPriority() {
        // Same value as the presentation and badge requests; push registration uses 1500.
        return 500;
    }

    private String sendAppStart() throws RequestException {
        String idid = null;

        HttpURLConnection connection = null;
        BufferedWriter bw = null;

        try {
            URL url = new URL(startUrl);
            // Opens with the current time, where the presentation and push requests pass
            // createdAt.
            connection = HttpHelper.open(url, System.currentTimeMillis());
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject output = new JSONObject();
            // A known IDID goes out twice, as a header and in the body; when none is stored yet,
            // neither is sent.
            String existingIdid = DeviceIdentity.getInstance().getId();
            if (existingIdid != null) {
                connection.setRequestProperty("X-Quaderia-Idid", existingIdid);
                output.put("idid", existingIdid);
            }
            if (sessionId != null) {
                connection.setRequestProperty("X-Quaderia-Session", sessionId);
            }
            if (andid != null) {
                output.put("andid", andid);
            }

            // A blank mac is left out: "  " trims to length 0. andid gets only a null check.
            if (mac != null && mac.trim().length() > 0) {
                output.put("mac", mac);
            }

            if (idfa != null) {
                output.put("idfa", idfa);
                output.put("useIdfa", useIdfa);
            }

            if (cacheHash != null) {
                output.put("cacheHash", cacheHash);
            }

            // rooted is the one field sent on every call, whatever the other values are.
            output.put("rooted", rooted);

            String body = output.toString();
            // The signature covers this exact string, and the same string is written below, so the
            // body must not change between these two steps.
            HttpHelper.signBody(connection, body);
            connection.connect();

            bw =
                    new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            bw.write(body);
            // Closing the writer flushes the body before the response is read. The second close in
            // finally then has no effect.
            bw.close();

            HttpResponse response = HttpHelper.readResponse(connection);
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(response.body);
                if (json.has("signature")) {
                    // The signature is handed on only when the key is present. Its absence is not
                    // an error.
                    XplodeSdk.getInstance().postTask(json.getString("signature"));
                }

                if (json.has("cacheFlush")) {
                    // getBoolean throws JSONException on a non-boolean value, which ends the
                    // request with code 3.
                    cacheFlush = json.getBoolean("cacheFlush");
                }

                if (json.has("cacheHash")) {
                    cacheHash = json.getString("cacheHash");
                }

                if (json.has("idid")) {
                    // succeed() is reached only when idid is present, so a 200 reply without it
                    // returns null and succeed() is not called.
                    succeed();
                    idid = json.getString("idid");
                }
            }

        } catch (JSONException e) {
            throw new RequestException(3);
        } catch (ErrorResponseException e) {
            // Status 400 and status 401 each log a warning plus the response body. Any other error
            // status is only rethrown. Every path ends in code 3.
            if (e.response != null) {
                if (e.response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Logger.warn("======= XPLODE ERROR =======");
                    Logger.warn("You have used an AppHandle and AppSecret for an iOS app! " +
                            "Please use Android application AppHandle and AppSecret or Xplode WILL NOT work!");
                    Logger.log(e.response.body);
                } else if (e.response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Logger.warn("======= XPLODE ERROR =======");
                    Logger.warn("Your Xplode AppHandle or AppSecret is not valid. Please verify that your AppHandle and AppSecret are correct!");
                    Logger.log(e.response.body);
                }
            }
            throw new RequestException(3);
        } catch (IOException e) {
            Logger.log("Could not contact Examplecorp server: " + e.getMessage());
            // Only the exception message is logged before the request fails with code -2.
            throw new RequestException(-2);
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException ignored) {
            }
            // Runs after both a normal return and a thrown RequestException, so the connection is
            // released either way.
            if (connection != null) connection.disconnect();
        }

        return idid;
    }
}
