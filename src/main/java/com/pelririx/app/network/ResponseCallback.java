/*
 * Generic callback that reports either a typed success value or a BaseRes.Error.
 */
package com.pelririx.app.network;

import com.pelririx.app.model.response.BaseRes;

public interface ResponseCallback<T> {
    void onSuccess(T object);
    void onError(BaseRes.Error error);
}
