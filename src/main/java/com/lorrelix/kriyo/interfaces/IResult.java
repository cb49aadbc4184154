package com.lorrelix.kriyo.interfaces;

import com.android.volley.VolleyError;

/** Receives the answer of a VolleyService request, by the request's tag. */
public interface IResult {
    void notifySuccess(String requestType, Object response);

    void notifyError(String requestType, VolleyError error);
}
