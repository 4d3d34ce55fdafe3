package com.quaderia.sdk.internal.network.request;

import android.app.Activity;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.utils.ErrorResponseException;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one breakpoint (GET of the given url). 200 posts the breakpoint as ViewState with the
 * load reason as its type, 204 posts PromotionPresentFailed (no promotion), anything else
 * ErrorReport. A request that finds itself cancelled posts PendingPayload.
 */
public final class PromotionLoadRequest extends NetworkRequest {

    /**
     * Given a dependency set, like the multi load.
     */
    private static final Set<Long> APP_STARTED = Collections.singleton(-1L);

    public final String breakpointName;
    /**
     * Changed while queued when the same breakpoint is asked for again (RequestScheduleTask), so
     * it is read only when the answer arrives.
     */
    public int loadReason;
    private final String url;
    private final WeakReference<Activity> activityRef;

    public PromotionLoadRequest(String url, Activity activity, String breakpointName, int loadReason) {
        super(-2L, APP_STARTED);
        this.url = url;
        this.activityRef = new WeakReference<Activity>(activity);
        this.breakpointName = breakpointName;
        this.loadReason = loadReason;
    }

    /**
     * The breakpoint name, which is also what PromotionPresentFailed names.
     */
    public String getKey() {
        return breakpointName;
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    public Object perform() throws RequestException {
        // Checked before and after the call, so a request cancelled in flight posts no ViewState.
        if (isCancelled())
            throw cancelled();

        HttpURLConnection connection = null;
        try {
            connection = HttpHelper.open(new URL(url), createdAt);
            // The method is set after the helper opens the connection.
            connection.setRequestMethod("GET");
            // Signed over an empty body, as a GET sends none.
            HttpHelper.signBody(connection, "");
            HttpResponse response = HttpHelper.readResponse(connection);
            if (isCancelled())
                throw cancelled();

            // Checked before the 200 test: 204 means no promotion, and it posts no ErrorReport.
            if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(breakpointName, PromotionPresentFailedReason.NO_PROMOTION));
                return null;
            }
            // Any other status, even another 2xx, becomes ErrorReport with code 3.
            if (response.statusCode != HttpURLConnection.HTTP_OK)
                throw failed(response.statusCode, response.body, 3);

            JSONObject json = new JSONObject(response.body);
            // "settings" is required, so a missing one fails as bad JSON (code 3). "promotion" is
            // optional and becomes "".
            String settings = json.getJSONObject("settings").toString();
            JSONObject promotion = json.optJSONObject("promotion");
            EventBus.getInstance().post(new PromotionEvents.ViewState(loadReason, activityRef, activityRef, getKey(),
                    breakpointName, settings, promotion == null ? "" : promotion.toString()));
            return response.body;
        } catch (ErrorResponseException e) {
            throw failed(e.response.statusCode, e.response.body, 3);
        } catch (IOException e) {
            throw failed(-2, e.toString(), -2);
        } catch (JSONException e) {
            throw failed(3, e.getMessage(), 3);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private RequestException failed(int code, String detail, int errorCode) {
        // ErrorReport is keyed by the breakpoint name, the same key as the pending entry.
        EventBus.getInstance().post(new PromotionEvents.ErrorReport(getKey(), code, detail));
        return new RequestException(errorCode);
    }

    /**
     * Tells the listeners the present was cancelled, and clears the pending entry like any
     * failure.
     */
    private RequestException cancelled() {
        PromotionEvents.PendingPayload payload = new PromotionEvents.PendingPayload();
        payload.value = breakpointName;
        EventBus.getInstance().post(payload);
        return failed(-2, "cancelled", -2);
    }
}
