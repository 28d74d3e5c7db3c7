// Stand-in for the unserved Fast Android Networking library: the error handed to onError.
package com.androidnetworking.error;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ANError extends Exception {

    private static final Gson GSON = new Gson();

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    /** HTTP status of the answer, or 0 when no usable HTTP answer arrived. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    /** "connectionError", "parseError" or "responseFromServerError". */
    public String getErrorDetail() {
        return errorDetail;
    }

    /** Reads the error body as JSON into the given class; null when the body is missing or unreadable. */
    public <T> T getErrorAsObject(Class<T> objectClass) {
        if (errorBody == null) {
            return null;
        }
        try {
            return GSON.fromJson(errorBody, objectClass);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
