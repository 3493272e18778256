/*
 * Returns the "result" header of a successful (2xx) Retrofit response, and otherwise throws
 * ServerResponseException with the status code, for example "Bad response from server : 401". It
 * matches CartResponseHeaderFunction except for the exception type.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.exceptions.ServerResponseException;

import io.reactivex.functions.Function;

import retrofit2.Response;

public final class ResponseHeaderFunction implements Function {
    private static final ResponseHeaderFunction INSTANCE = new ResponseHeaderFunction();

    private ResponseHeaderFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public java.lang.Object apply(java.lang.Object responseObj) {
        Response response = (Response) responseObj;
        if (response.isSuccessful()) {
            return response.headers().get("result");
        }
        throw new ServerResponseException("Bad response from server : " + response.code());
    }
}
