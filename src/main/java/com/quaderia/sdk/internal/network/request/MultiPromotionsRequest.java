/*
 * Network request that asks the server for several breakpoints in one POST and turns the answer
 * into bus events. The body carries the app id and, when requestParams is set, its keys; the map's
 * values are read only once the answer arrives, to pick each breakpoint's load reason. Each
 * RequestException thrown here comes from failed, which first posts ErrorReport keyed
 * "load_multi_promotion" and takes the report code and the exception code separately.
 */
package com.quaderia.sdk.internal.network.request;

import android.app.Activity;
import android.content.Context;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.utils.ErrorResponseException;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.SdkPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads several breakpoints at once (POST /load_multi_promotion), or all of them when no names
 * are given. Each breakpoint answered is posted as ViewState, with the load reason the caller
 * gave its name (1 when none), then ListedAction; a failure posts ErrorReport. One of the two
 * always comes, since only they clear the pending "load_multi_promotion" entry.
 */
public final class MultiPromotionsRequest extends NetworkRequest {

    private static final Set<Long> APP_STARTED = Collections.singleton(-1L);

    /**
     * Breakpoint name to load reason; null asks for every breakpoint.
     */
    public final Map requestParams;
    private final String appId;
    private final WeakReference<Context> contextRef;
    private final String url;

    public MultiPromotionsRequest(String appId, Context context, Map requestParams) {
        super(-2L, APP_STARTED);
        this.appId = appId;
        this.contextRef = new WeakReference<Context>(context);
        this.requestParams = requestParams;
        // The url is fixed when the request is built, from baseUrl at that time.
        this.url = SdkPrefs.getInstance().baseUrl + "/load_multi_promotion";
    }

    public String getKey() {
        return "load_multi_promotion";
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    public Object perform() throws RequestException {
        // Checked before any work, so a request cancelled while queued sends nothing.
        if (isCancelled())
            throw cancelled();

        String body;
        try {
            JSONObject data = new JSONObject();
            data.put("appId", appId);
            if (requestParams != null) {
                // Only the names are sent; with a null map the key is left out, which asks for
                // every breakpoint.
                data.put("breakpoints", new JSONArray(requestParams.keySet()));
            }
            body = data.toString();
        } catch (JSONException e) {
            throw failed(-1, e.getMessage(), -1);
        }

        HttpURLConnection connection = null;
        try {
            connection = HttpHelper.open(new URL(url), createdAt);
            HttpHelper.postJson(connection, body);
            HttpResponse response = HttpHelper.readResponse(connection);
            // Checked again after the round trip, so a request cancelled meanwhile posts no
            // ViewState.
            if (isCancelled())
                throw cancelled();
            // Only 200 succeeds: a 204 fails here with ErrorReport code 204 and RequestException
            // code 3.
            if (response.statusCode != HttpURLConnection.HTTP_OK)
                throw failed(response.statusCode, response.body, 3);

            // Everything is parsed before anything is posted, so a bad answer posts only ErrorReport.
            Context context = contextRef.get();
            // Holds the context only when it is an Activity, otherwise an empty reference;
            // contextRef is passed along too.
            WeakReference activityRef = new WeakReference<Context>(context instanceof Activity ? context : null);
            List<String> names = new ArrayList<String>();
            List<PromotionEvents.ViewState> loaded = new ArrayList<PromotionEvents.ViewState>();
            // A missing breakpoints array or entry name throws JSONException here, before any
            // event is posted, giving ErrorReport and RequestException code 3.
            JSONArray breakpoints = new JSONObject(response.body).getJSONArray("breakpoints");
            for (int index = 0; index < breakpoints.length(); index++) {
                JSONObject entry = breakpoints.getJSONObject(index);
                String name = entry.getString("name");
                JSONObject settings = entry.optJSONObject("settings");
                JSONObject promotion = entry.optJSONObject("promotion");
                // With requestParams {home=2} and an answer naming home and shop, home gets type 2
                // and shop, which was not asked for, gets 1; map values must be Numbers.
                Object type = requestParams == null ? null : requestParams.get(name);
                loaded.add(new PromotionEvents.ViewState(type == null ? 1 : ((Number) type).intValue(), contextRef, activityRef,
                        name, settings == null ? "" : settings.toString(), promotion == null ? "" : promotion.toString()));
                names.add(name);
            }

            for (PromotionEvents.ViewState event : loaded) {
                EventBus.getInstance().post(event);
            }
            // Lists the names in answer order, including any that were not asked for.
            EventBus.getInstance().post(new PromotionEvents.ListedAction(getKey(), names, contextRef));
            return response.body;
        } catch (ErrorResponseException e) {
            throw failed(e.response.statusCode, e.response.body, 3);
        } catch (IOException e) {
            // Transport failures use -2 both as the report code and as the RequestException code.
            throw failed(-2, e.toString(), -2);
        } catch (JSONException e) {
            throw failed(3, e.getMessage(), 3);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns rather than throws, so callers write throw failed(...); code goes into ErrorReport
     * and errorCode into the RequestException.
     */
    private RequestException failed(int code, String detail, int errorCode) {
        EventBus.getInstance().post(new PromotionEvents.ErrorReport(getKey(), code, detail));
        return new RequestException(errorCode);
    }

    /**
     * Tells the listeners the present of each named breakpoint was cancelled.
     */
    private RequestException cancelled() {
        // With a null map the names are unknown, so only the ErrorReport is posted.
        if (requestParams != null) {
            for (Object name : requestParams.keySet()) {
                PromotionEvents.PendingPayload payload = new PromotionEvents.PendingPayload();
                payload.value = (String) name;
                EventBus.getInstance().post(payload);
            }
        }
        return failed(-2, "cancelled", -2);
    }
}
