// Stand-in for the unserved Twitter Kit core library: the API error model read from a JSON error body.
package com.twitter.sdk.android.core.models;

public class ApiError {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
