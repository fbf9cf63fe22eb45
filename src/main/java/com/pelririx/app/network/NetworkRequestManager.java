/*
 * Owns one Volley queue and sends JSON and multipart requests, turning their outcomes into
 * ResponseListener success or BaseRes.Error callbacks. On HTTP 401, when refresh is allowed, it
 * gets a new token through ServerApi, stores it, and resends once with refresh turned off, so a
 * second 401 is reported instead of looping. JSON replies are checked against the BaseRes success
 * flag before success is reported. A 502 opens the maintenance screen unless it is already
 * current.
 */
package com.pelririx.app.network;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelririx.app.AppController;
import com.pelririx.app.activity.UnderMaintenance;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.model.Activities;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.RefreshAuthTokenRes;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.Logger;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequestManager {
    private static String TAG = "NetworkRequestManager";

    private final Context context;
    private final RequestQueue requestQueue;

    public NetworkRequestManager(Context context) {
        this.context = context;
        // Each manager builds its own queue, with its own worker threads and cache.
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The only JSON entry point that enables the refresh-and-retry on 401; the etag is handed to
     * AuthJsonRequest.
     */
    public <T> void requestWithEtag(int method, final String url, final String body, final ResponseListener<String> listener, String etag) {
        performRequest(method, url, body, listener, true, etag);
    }

    /**
     * Refresh is off, so a 401 goes straight through buildError to onError.
     */
    public <T> void request(int method, final String url, final String body, final ResponseListener<String> listener) {
        performRequest(method, url, body, listener, false, null);
    }

    public <T> void performRequest(final int method, final String url, final String body, final ResponseListener<String> listener, final boolean refreshIfAuthTokenExpired, final String etag) {
        Logger.debug(TAG, "Url : " + url, Logger.LogType.NETWORK);
        Logger.debug(TAG, "Body : " + body, Logger.LogType.NETWORK);

        AuthJsonRequest<T> authJsonRequest = new AuthJsonRequest<T>(context, method, url, body, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                Logger.debug(TAG, url + " --On Success " + response, Logger.LogType.NETWORK);
                // The raw text is parsed into BaseRes only to read the success flag and errors. On
                // success the listener gets the unparsed string to parse itself.
                BaseRes baseRes = JsonUtils.fromJson((String) response, BaseRes.class);
                if (baseRes.isSuccess()) {
                    listener.onSuccess((String) response);
                } else {
                    // Only the first error in the list is passed to the listener.
                    if (baseRes.getErrors().size() > 0) {
                        listener.onError(baseRes.getErrors().get(0));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On 401 refresh the token and retry the request once
                if (refreshIfAuthTokenExpired && isAuthExpired(volleyError)) {
                    refreshAuthToken(new ResponseListener() {
                        @Override
                        public void onSuccess(Object object) {
                            // Retries with refresh off, so a second 401 falls through to normal
                            // error handling.
                            performRequest(method, url, body, listener, false, etag);
                        }

                        @Override
                        public void onError(BaseRes.Error error) {
                            listener.onError(error);
                        }
                    });
                    // Returning here keeps the original 401 from also being reported; the listener
                    // hears only the retry's result or the refresh error.
                    return;
                }
                NetworkResponse response = volleyError.networkResponse;
                if (response != null) {
                    if (response.statusCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                        if (AppController.getCurrentActivity() != Activities.UM) {
                            Intent intent = new Intent(context, UnderMaintenance.class);
                            if (!(context instanceof android.app.Activity)) {
                                // Starting an activity from a non-Activity context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // Current from now on, so calls failing at the same moment open no second one.
                            AppController.setCurrentActivity(Activities.UM);
                            context.startActivity(intent);
                        }
                    }
                }
                // The listener still gets the error after the maintenance screen opens.
                BaseRes.Error error = buildError(volleyError);
                Logger.debug(TAG, url + " --On failue " + error.getMessage(), Logger.LogType.NETWORK);
                listener.onError(error);
            }
        }, etag);
        // A 90000 ms timeout with zero retries, so a stalled request fails once after 90 seconds.
        authJsonRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 0, 1.0F));
        requestQueue.add(authJsonRequest);
    }

    /**
     * Timeouts and lost connections both get code 408 (HTTP_CLIENT_TIMEOUT) with different
     * messages. Any other failure uses the status code and the "details" string from a JSON body.
     * With no response, a non-JSON body or no "details" key, it falls back to code 0 and "Internal
     * server error". For example, a 500 with {"details":"x"} gives 500/"x", while a 500 with an
     * HTML page gives 0.
     */
    private BaseRes.Error buildError(VolleyError volleyError) {
        BaseRes.Error error = new BaseRes.Error();
        if (volleyError instanceof TimeoutError) {
            error.setCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            error.setMessage("Connection Timeout!! Please try again later.");
        } else if (volleyError instanceof NoConnectionError) {
            error.setCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            error.setMessage("No Connection!! Please try again later.");
        } else {
            boolean parsed = false;
            if (volleyError.networkResponse != null) {
                error.setCode(volleyError.networkResponse.statusCode);
                try {
                    // The body bytes are decoded with the platform default charset.
                    error.setMessage(new JSONObject(new String(volleyError.networkResponse.data)).getString("details"));
                    parsed = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!parsed) {
                error.setCode(0);
                error.setMessage("Internal server error");
            }
        }
        return error;
    }

    public <T> void uploadMultipart(final int method, final String url, final HttpEntity httpEntity, final ResponseListener<T> listener) {
        this.performMultipart(method, url, httpEntity, listener, true);
    }

    private <T> void performMultipart(final int method, final String url, final HttpEntity httpEntity, final ResponseListener<T> listener, final boolean refreshIfAuthTokenExpired) {
        MultipartRequest<T> multipartRequest = new MultipartRequest<T>(context, url, httpEntity, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                Logger.debug(TAG, "Mutipart response " + response, Logger.LogType.NORMAL);
                listener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // There is no early return here, so the status toast below also shows, for example
                // "401", while the refresh is in progress.
                if (refreshIfAuthTokenExpired && isAuthExpired(volleyError)) {
                    refreshAuthToken(new ResponseListener() {
                        @Override
                        public void onSuccess(Object object) {
                            performMultipart(method, url, httpEntity, listener, false);
                        }

                        @Override
                        public void onError(BaseRes.Error error) {
                            listener.onError(error);
                        }
                    });
                } else {
                    listener.onError(buildError(volleyError));
                }
                // Any error that has a response shows its status code as a short toast, after the
                // listener or refresh has been started.
                NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null) {
                    Toast.makeText(context, String.valueOf(volleyError.networkResponse.statusCode), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 90 s initial timeout, up to two retries, backoff 1.5: Volley grows the timeout by
        // timeout × 1.5 each retry, so 90000 → 225000 → 562500 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 2, 1.5F));
        // Uploads are never stored in or served from the Volley cache.
        multipartRequest.setShouldCache(false);
        Logger.debug("Request is: {}", multipartRequest.toString(), Logger.LogType.NORMAL);
        requestQueue.add(multipartRequest);
    }

    /**
     * The new token is saved before the listener is notified, so the retried request's getHeaders
     * reads the fresh token.
     */
    private void refreshAuthToken(final ResponseListener responseListener) {
        ServerApi serverApi = ServerApi.getInstance(context);
        serverApi.refreshAuthToken(new ResponseCallback<RefreshAuthTokenRes>() {
            @Override
            public void onSuccess(RefreshAuthTokenRes object) {
                SessionPrefs.setAuthToken(object.getAuthToken(), context.getApplicationContext());
                responseListener.onSuccess(object);
            }

            @Override
            public void onError(BaseRes.Error error) {
                responseListener.onError(error);
            }
        });
    }

    private boolean isAuthExpired(VolleyError volleyError) {
        // Only a response with status 401 counts; a timeout or lost connection has no response and
        // is not treated as expired auth.
        return volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * Same shape as ResponseCallback; this is the type performRequest and performMultipart report
     * through.
     */
    public interface ResponseListener<T> {
        void onSuccess(T object);

        void onError(BaseRes.Error error);
    }
}
