package com.pelririx.app.model.response;

import java.util.List;

/**
 * The envelope of every JSON answer: success, and on failure a list of errors. Error is also the
 * type the network layer reports local failures with (timeouts, HTTP status codes).
 */
public class BaseRes {
    private boolean success;
    private List<Error> errors;

    public boolean isSuccess() {
        return success;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public static class Error {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
