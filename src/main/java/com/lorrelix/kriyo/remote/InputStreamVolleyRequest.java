/*
 * Volley request that does no text parsing and hands the response body, as a byte array, to the
 * listener. The parameters given to the constructor are sent as a form body for methods that carry
 * one.
 */
package com.lorrelix.kriyo.remote;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lorrelix.kriyo.services.VolleyService;

import java.util.HashMap;
import java.util.Map;

/** A request whose answer is the raw body, as bytes, for downloading a file. */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, VolleyService.resolve(url), errorListener);
        // Caching is off, so every download goes to the server rather than to Volley's disk cache.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes go to the listener unchanged. Cache headers are still parsed, though the
        // request is never cached.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
