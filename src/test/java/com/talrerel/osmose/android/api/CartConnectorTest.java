/*
 * Checks the cart connector call on a Retrofit ApiService pointed at a mock server. A 201 reply
 * yields the quote id from its result header through CartResponseHeaderFunction, and a 500 reply
 * becomes a CartConnectorException. Replies are served in queue order, so the first call gets the
 * 201 and the second the 500.
 */
package com.talrerel.osmose.android.api;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.talrerel.osmose.android.exceptions.CartConnectorException;

import io.reactivex.Single;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class CartConnectorTest {

    @Rule public MockWebServer server = new MockWebServer();

    @Test public void theQuoteIdComesFromTheResultHeaderAndAFailureIsACartConnectorException() throws Exception {
        // Gson turns the map argument into the JSON body checked below, and the RxJava 2 adapter
        // makes the call a reactive source that Single.wrap accepts.
        ApiService service = new Retrofit.Builder().baseUrl(server.url("/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ApiService.class);
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("result", "17"));
        server.enqueue(new MockResponse().setResponseCode(500));

        Object quoteId = Single.wrap(service.cartConnector("api/cart_connector", ImmutableMap.of("external_token_id", "tok")))
            .map(CartResponseHeaderFunction.getInstance()).blockingGet();
        assertEquals("17", quoteId);
        RecordedRequest posted = server.takeRequest();
        assertEquals("POST", posted.getMethod());
        // The token map is posted as a one-field JSON body.
        assertEquals("{\"external_token_id\":\"tok\"}", posted.getBody().readUtf8());

        // An empty map still posts. The 500 reply makes the mapping function fail, and the error
        // message ends with the status code.
        Single.wrap(service.cartConnector("api/cart_connector", ImmutableMap.of()))
            .map(CartResponseHeaderFunction.getInstance()).test()
            .assertError(e -> e instanceof CartConnectorException && ((Throwable) e).getMessage().endsWith(": 500"));
    }
}
