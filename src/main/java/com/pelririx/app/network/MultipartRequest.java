/*
 * Volley POST request that sends a prebuilt Apache HttpEntity as its body. The Content-Type header
 * comes from the entity and a bearer token is always added. The response is handed to the listener
 * as a raw string decoded with the charset from the response headers.
 */
package com.pelririx.app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class MultipartRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    /**
     * Supplies both the body bytes and the Content-Type header, so the two always come from the
     * same entity.
     */
    private HttpEntity httpEntity;
    private final Context context;


    public MultipartRequest(Context context, String url, HttpEntity httpEntity, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.httpEntity = httpEntity;
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // Unlike AuthJsonRequest, there is no "authExpired" check and no request id header; the
        // stored token is always sent.
        headers.put("Authorization", "Bearer " + SessionPrefs.getAuthToken(context.getApplicationContext()));
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Uses the entity's own content type, which for multipart bodies carries the boundary that
        // writeTo uses to separate parts.
        return httpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole entity is written into memory before Volley sends it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            httpEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Response responseBody;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The success value is a String whatever T is, matching how AuthJsonRequest returns
            // responses.
            responseBody = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Logger.error("NetworkRequestError: Error- {}", e.toString());
            responseBody = Response.error(new ParseError(e));
        }

        return responseBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread, which is the main thread for a queue made by
        // Volley.newRequestQueue.
        listener.onResponse(response);
    }
}
