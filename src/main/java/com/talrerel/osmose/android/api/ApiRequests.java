/*
 * Builds the reactive server requests used by the sync layer. Each method takes an ApiService, or
 * gets one from ApiManager for a connection mode, and calls the endpoint whose path ApiManager
 * derives from the ApiType. Every call passes the application id except the cart connector call.
 * fetchObjects is the full-download path used by ObjectsLoader and TimeCallable, and ObjectsLoader
 * calls the diff and removal helpers once it holds a service.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.configurator2.RetryTransformer;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;

public final class ApiRequests {
    public static Flowable<ValueMap> fetchObjects(
        ApiManager.ConnectionMode mode,
        ApiManager.ApiType apiType
    ) {
        // VERSION calls the version endpoint with the negated FULL_DOWNLOAD setting. List types
        // are flattened so each element becomes its own item, in server order. Any other type
        // yields the single object response.
        String defaultPath = ApiManager.getDefaultPath(apiType);
        Single valuesFromCloudOrCache = ApiManager.getService(mode);
        Flowable objectsObservable =
            apiType == ApiManager.ApiType.VERSION ?
                valuesFromCloudOrCache.flatMapPublisher((Function<ApiService, Publisher>) service -> service.version(defaultPath,
                    !AppSettings.getBooleanParameter("FULL_DOWNLOAD"), TalrerelApplication.getApplicationId()))
                : (apiType.isList() ?
                valuesFromCloudOrCache.flatMapPublisher((Function<ApiService, Publisher>) service -> service.objects(defaultPath,
                    TalrerelApplication.getApplicationId())).concatMap(ListToFlowableSourceFunction.getInstance()) :
                valuesFromCloudOrCache.flatMapPublisher((Function<ApiService, Publisher>) service -> service.object(defaultPath,
                    TalrerelApplication.getApplicationId())));
        // Every element becomes a ValueMap. The request runs on the io scheduler, and failures are
        // retried by RetryTransformer, labelled with the API name.
        return objectsObservable.map(MapToObjectsFunction.getInstance()).subscribeOn(Schedulers.io()).retryWhen(new RetryTransformer("Getting objects list for " + ApiManager.getName(apiType)));
    }

    static Publisher requestDiff(ApiManager.ApiType apiType, long timestamp, ApiService service) {
        return service.diff(ApiManager.getDiffPath(apiType), timestamp, TalrerelApplication.getApplicationId());
    }

    static ValueMap toDiffValueMap(Map map) {
        return new ValueMap(map, true);
    }

    static Publisher requestObjectsToRemove(ApiManager.ApiType apiType, List ids, long timestamp, ApiService service) {
        return service.toRemove(ApiManager.getRemovePath(apiType), ids, timestamp, TalrerelApplication.getApplicationId());
    }

    public static SingleSource requestCartConnector(Map map, ApiService service) {
        return service.cartConnector(ApiManager.getDefaultPath(ApiManager.ApiType.CART_CONNECTOR), map);
    }
}
