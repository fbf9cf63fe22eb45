/*
 * Uploads files to the document-upload endpoint through NetworkRequestManager, sending one
 * multipart POST request per file. Each request carries the file under uploadedFile, plus every
 * entry of extraData as a text field. Responses are parsed into UploadFileRes and passed to the
 * caller's callback, which may be null.
 */
package com.pelririx.app.profile;

import android.content.Context;

import com.android.volley.Request;
import com.pelririx.app.model.response.BaseRes;
import com.pelririx.app.model.response.UploadFileRes;
import com.pelririx.app.network.NetworkRequestManager;
import com.pelririx.app.network.ResponseCallback;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.Logger;
import com.pelririx.app.utils.URLFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class DocumentUploadManager {
    private static String TAG = "DocumentUploadManager";

    private Context context;
    private NetworkRequestManager requestManager;

    public DocumentUploadManager(Context context) {
        this.context = context;
        requestManager = new NetworkRequestManager(context);
    }

    /**
     * Wraps a single file in a list and sends no extra fields.
     */
    public void upload(File file, ResponseCallback callback) {
        List<File> list = new ArrayList<>();
        list.add(file);
        uploadFiles(list, callback, new HashMap<String, String>());
    }

    public void uploadFiles(List<File> files, ResponseCallback callback, Map<String, String> extraData) {
        // The same callback serves every file, so with several files it can be called several
        // times.
        for (File file : files) {
            if (file.exists()) {
                String url = URLFactory.getURL(URLFactory.Request.UPLOAD_DOCUMENT);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // A new builder for each file keeps one file's parts out of the next request.
                builder.addPart("uploadedFile", new FileBody(file));

                for (Map.Entry<String, String> entry : extraData.entrySet()) {
                    Logger.debug("MapEntity: Key - {}, Value- {}", entry.getKey(), Logger.LogType.NORMAL);
                    builder.addTextBody(entry.getKey(), entry.getValue());
                }

                HttpEntity entity = builder.build();
                requestManager.uploadMultipart(Request.Method.POST, url, entity, new NetworkRequestManager.ResponseListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        // The raw response body is parsed into UploadFileRes before the callback
                        // sees it.
                        Logger.debug("Document upload success,path:{}, url: {}", file.getAbsolutePath(), Logger.LogType.NORMAL);
                        if (callback != null) {
                            callback.onSuccess(JsonUtils.fromJson(response, UploadFileRes.class));
                        }
                    }

                    @Override
                    public void onError(BaseRes.Error error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            } else {
                // A missing file reports success with a null result and stops the loop: earlier
                // files were already sent, later ones are not. For files A, B and C with B
                // missing, A is uploaded, the callback gets null, and C is skipped.
                if (callback != null)
                    callback.onSuccess(null);
                break;
            }
        }
    }
}
