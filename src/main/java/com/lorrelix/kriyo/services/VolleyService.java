/*
 * Builds Volley requests for JSON objects, JSON arrays and plain strings, each with an optional
 * token header, and queues them with caching off on the queue that AppController holds for the
 * whole app. Each public method first resolves the URL, then wraps success and failure in
 * callbacks that pass the caller's tag to the IResult given at construction, so one IResult can
 * tell apart several requests in flight. The same tag is set on the request itself, which lets
 * cancelRequest drop every pending request made with it.
 */
package com.lorrelix.kriyo.services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.network.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Sends the app's requests on the one app-wide queue and hands each answer to the IResult by its tag. */
public class VolleyService {

    /** The setting: a base URL (e.g. http://127.0.0.1:8080) put in place of every request URL's scheme and host. */
    public static final String BACKEND_SETTING = "kriyo.backend";
    /**
     * headers() puts the token string under this name exactly as given; no prefix such as "Bearer"
     * is added here.
     */
    public static final String TOKEN_HEADER = "Authorization";

    /**
     * Every request this instance sends reports to this one callback, whatever its tag.
     */
    private final IResult mResultCallback;

    public VolleyService(IResult resultCallback) {
        mResultCallback = resultCallback;
    }

    /** The URL as written, or on the backend that the setting names. */
    public static String resolve(String url) {
        // The property is read on each call, so a change takes effect on the next request without
        // a new service.
        String base = System.getProperty(BACKEND_SETTING);
        if (url == null) return null;
        url = url.replace(" ", "%20");
        return base == null || base.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", base);
    }

    private static Map<String, String> headers(String token) {
        Map<String, String> headers = new HashMap<>();
        // With a null token the map is empty, so Login requests go out with no Authorization
        // header at all.
        if (token != null) headers.put(TOKEN_HEADER, token);
        return headers;
    }

    private void add(Request<?> request, String tag) {
        request.setTag(tag);
        // With caching off, every call reaches the server instead of being answered from Volley's
        // cache.
        request.setShouldCache(false);
        AppController.getInstance().getRequestQueue().add(request);
    }

    public void tokenBase(int method, String url, JSONObject body, final String tag, final String token) {
        add(new JsonObjectRequest(method, resolve(url), body,
                response -> mResultCallback.notifySuccess(tag, response),
                error -> mResultCallback.notifyError(tag, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers(token);
            }
        }, tag);
    }

    /** As tokenBase, with the answer's HTTP headers added to it as the object "headers", their names in lower case. */
    public void tokenBaseC(int method, String url, JSONObject body, final String tag, final String token) {
        add(new JsonObjectRequest(method, resolve(url), body,
                response -> mResultCallback.notifySuccess(tag, response),
                error -> mResultCallback.notifyError(tag, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers(token);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body must parse as a JSON object; an empty body or an array throws
                    // JSONException and reaches notifyError as a ParseError.
                    JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                    JSONObject headers = new JSONObject();
                    // Lower-casing lets readers look up "content-type" whatever case the server
                    // used; two headers differing only by case collapse into one, the later entry
                    // winning.
                    for (Map.Entry<String, String> header : response.headers.entrySet()) headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
                    // A "headers" key already present in the body is overwritten.
                    json.put("headers", headers);
                    return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        }, tag);
    }

    /** A request whose answer nobody reads. */
    public void tokenBaseS(int method, String url, final String tag, final String token) {
        add(new StringRequest(method, resolve(url),
                response -> mResultCallback.notifySuccess(tag, response),
                error -> mResultCallback.notifyError(tag, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers(token);
            }
        }, tag);
    }

    /**
     * Same as tokenBase with a null token, so no Authorization header is sent.
     */
    public void Login(int method, String url, JSONObject body, String tag) {
        tokenBase(method, url, body, tag, null);
    }

    public void JsonArrayRequest(int method, String url, JSONObject body, final String tag, final String token) {
        // A non-null body is sent wrapped in a one-element array, e.g. {"id":1} goes out as
        // [{"id":1}]; a null body sends nothing.
        add(new JsonArrayRequest(method, resolve(url), body == null ? null : new JSONArray().put(body),
                response -> mResultCallback.notifySuccess(tag, response),
                error -> mResultCallback.notifyError(tag, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers(token);
            }
        }, tag);
    }

    /**
     * Volley delivers neither callback for a cancelled request, so the IResult hears nothing for
     * that tag.
     */
    public void cancelRequest(String tag) {
        AppController.getInstance().getRequestQueue().cancelAll(tag);
    }
}
