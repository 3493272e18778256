/*
 * Sets up the process on first creation by reading the application id resource and initializing
 * the analytics controller with an Android platform bridge, and supplies shared OkHttp clients.
 * defaultClient sends requests unchanged, while createClient returns a client that appends the
 * given token as an access_token query parameter to every request. That client sits in a
 * single-slot cache, so repeated calls with the same token get the same instance.
 */
package com.talrerel.osmose.android;

import android.support.multidex.MultiDexApplication;

import com.talrerel.osmose.android.bridge.AndroidPlatform;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.util.Pair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TalrerelApplication extends MultiDexApplication
{
    /**
     * All three timeouts are 60 * 1000 = 60 000 ms, the same values createClient uses; this client
     * has no interceptor.
     */
    public static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Single-slot cache where first is the token and second the client built for it; a different
     * token replaces both, so only the last token's client is kept.
     */
    private static final Pair<String, OkHttpClient> clientCache = new Pair<>(null, null);
    private static String applicationId;

    public static OkHttpClient createClient(String token)
    {
        // Rebuilds when the token differs or nothing is cached; a null token leaves first null, so
        // it rebuilds on every call.
        if (clientCache.first == null || !clientCache.first.equals(token) || clientCache.second == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
            builder.interceptors().clear();
            // The lambda captures this call's token, which ties each built client to exactly one
            // token.
            builder.interceptors().add(chain -> addAccessToken(token, chain));
            clientCache.second = builder.build();
            clientCache.first = token;
        }
        return clientCache.second;
    }

    // Adds the access token as a query parameter to the request
    static Response addAccessToken(String token, Interceptor.Chain chain) throws IOException
    {
        Request request = chain.request();
        HttpUrl url = request.url().newBuilder().addQueryParameter("access_token", token).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }

    public static String getApplicationId()
    {
        return applicationId;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The static field doubles as a once-only guard, so the resource read and
        // ApplicationController.initialize run only while applicationId is still null.
        if (applicationId == null)
        {
            applicationId = getString(com.talrerel.osmose.android.carrion.R.string.application_id);
            ApplicationController.initialize(new AndroidPlatform(getApplicationContext()));
        }
    }
}
