package com.talrerel.osmose.android.api;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The server API. Each path comes from ApiManager (a path under the base URL, or a file URL of
 * the endpoint list); every call names the application.
 */
public interface ApiService {
    @GET
    Flowable<Map> version(@Url String path, @Query("not_full_download") boolean notFullDownload,
        @Query("application_id") String appId);

    @GET
    Flowable<List<Map>> objects(@Url String path, @Query("application_id") String appId);

    @GET
    Flowable<Map> object(@Url String path, @Query("application_id") String appId);

    /** The objects changed since timestamp (ms). */
    @GET
    Flowable<List<Map>> diff(@Url String path, @Query("timestamp") long timestamp,
        @Query("application_id") String appId);

    /** Among ids, those removed since timestamp (ms), answered as {"ids": [...]}. */
    @FormUrlEncoded
    @POST
    Flowable<Map> toRemove(@Url String path, @Field("ids[]") List<Long> ids, @Field("timestamp") long timestamp,
        @Field("application_id") String appId);

    /** Posts a quote; the answer's "result" header holds the quote's id. */
    @POST
    Single<Response<Void>> cartConnector(@Url String path, @Body Map body);

    @GET
    Completable downloadCompleteEvent(@Url String path, @Query("application_id") String appId);
}
