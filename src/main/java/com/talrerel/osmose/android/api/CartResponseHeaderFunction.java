/*
 * Turns a Retrofit response from the cart connector into the value of its "result" header when the
 * status is successful (2xx). Otherwise it throws CartConnectorException carrying the status, for
 * example "Bad response from server : 503".
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.exceptions.CartConnectorException;

import io.reactivex.functions.Function;

import retrofit2.Response;

public final class CartResponseHeaderFunction implements Function {
    private static final CartResponseHeaderFunction INSTANCE = new CartResponseHeaderFunction();

    private CartResponseHeaderFunction() {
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
        throw new CartConnectorException("Bad response from server : " + response.code());
    }
}
