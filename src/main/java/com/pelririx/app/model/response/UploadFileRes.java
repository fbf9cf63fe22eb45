/*
 * Read-only response holding one entry per uploaded file, each exposing only its file id; an unset
 * list reads as null.
 */
package com.pelririx.app.model.response;

import java.util.List;

/**
 * Ids of the uploaded files, in upload order.
 */
public class UploadFileRes extends BaseRes {
    private List<UploadedFile> uploadedFiles;

    public List<UploadedFile> getUploadedFiles() {
        return uploadedFiles;
    }

    public static class UploadedFile {
        private String fileId;

        public String getFileId() {
            return fileId;
        }
    }
}
