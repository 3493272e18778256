/*
 * Checks that once the endpoint list maps the categories type to a file URL, fetching categories
 * in cached mode reads that file from a mock server and parses its JSON array into value maps. It
 * also checks that resetting the endpoints brings back the default path. The reset before the
 * update clears endpoints left by an earlier test, and the reset at the end keeps this mapping
 * from reaching later ones.
 */
package com.talrerel.osmose.android.api;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.talrerel.osmose.core.query.ValueMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The endpoint list's URLs (JSONS mode): each type is then fetched from its static file. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @Rule public MockWebServer files = new MockWebServer();

    @Test
    public void aTypeListedInTheEndpointListIsFetchedFromItsFile() throws Exception {
        // The queued body plays the static file: two category objects, so the fetch yields two
        // maps in array order.
        files.enqueue(new MockResponse().setBody("[{\"id\": 10, \"name\": \"Sofas\"}, {\"id\": 11, \"name\": \"Tables\"}]"));
        ApiManager.resetEndpoints(RuntimeEnvironment.getApplication());
        ApiManager.updateEndpoints(RuntimeEnvironment.getApplication(),
            ImmutableMap.of(ApiManager.ApiType.CATEGORIES, files.url("/static/categories.json").toString()));

        final List<ValueMap> categories = ApiRequests.fetchObjects(ApiManager.ConnectionMode.CACHED,
            ApiManager.ApiType.CATEGORIES).toList().blockingGet();
        assertEquals(2, categories.size());
        assertEquals("Tables", categories.get(1).getStringOrNull("name"));
        // The request goes to the listed file path, with an application_id query parameter added
        // by the fetch.
        assertEquals("/static/categories.json?application_id=osmose-carrion", files.takeRequest().getPath());
        ApiManager.resetEndpoints(RuntimeEnvironment.getApplication());
        assertEquals("api/categories", ApiManager.getDefaultPath(ApiManager.ApiType.CATEGORIES));
    }
}
