/*
 * Volley JSON request that adds a bearer token and a fresh request id as headers, and returns the
 * response body as a raw string. The body is decoded with the charset declared in the response
 * headers. The success value is a String whatever T is, so listeners cast it.
 */
package com.pelririx.app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthJsonRequest<T> extends JsonRequest<T> {
    private final String logTag = "NetworkJsonRequest";
    private final Context context;
    private final String etag;
    private final String url;

    public AuthJsonRequest(Context context, int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, String etag) {
        super(method, url, requestBody, listener, errorListener);
        this.context = context;
        this.etag = etag;
        this.url = url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // A stored token equal to "authExpired", compared ignoring case, means no Authorization
        // header is sent at all.
        if (!SessionPrefs.getAuthToken(context.getApplicationContext()).equalsIgnoreCase("authExpired")) {
            headers.put("Authorization", "Bearer " + SessionPrefs.getAuthToken(context.getApplicationContext()));
        }
        // A new random UUID is generated every time the headers are built.
        headers.put("X-REQUEST-ID", UUID.randomUUID().toString());
        // Only header names are logged so the auth token stays out of the logs
        Logger.debug(logTag, "Headers " + headers.keySet().toString(), Logger.LogType.NETWORK);
        return headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to ISO-8859-1 when the Content-Type header names no charset.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.debug(logTag, jsonString, Logger.LogType.NETWORK);
            // parseCacheHeaders builds the cache entry from the response headers, such as
            // Cache-Control and ETag.
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }
}
