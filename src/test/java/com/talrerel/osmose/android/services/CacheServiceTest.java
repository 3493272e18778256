/*
 * Runs CacheService through its ICacheService binder against a local API server. The cases are a
 * full download, two syncs over a changed cache, a 403 that clears the stored login, and an
 * endpoint list with too few APIs in cached-JSON mode. bind creates the service and registers a
 * callback that writes the result into the shared outcome field. sync clears that field and starts
 * a sync by setting a cache directory mode. It then pumps the main looper until the callback
 * answers or a minute passes.
 */
package com.talrerel.osmose.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Looper;

import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.ICacheService;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.errors.ApiCountException;
import com.talrerel.osmose.android.exceptions.ForbiddenAccessException;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.storage.Databases;
import com.talrerel.stubs.apiserver.ApiServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;

/** The catalog sync service, driven through its binder as the splash screen does. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Written by the registered callback: the string complete on success, or the Throwable stored
     * under THROWABLE_KEY on error; it stays null if no callback arrives.
     */
    private Object outcome;

    /**
     * Creates a new service instance and wraps its binder as the AIDL interface. The callback
     * ignores progress and records only the final result.
     */
    private ICacheService bind() throws Exception {
        final ICacheService service = ICacheService.Stub.asInterface(
            Robolectric.buildService(CacheService.class).create().get().onBind(null));
        service.registerCallback(new CacheServiceCallback.Stub() {
            @Override public void onError(final Bundle error) {
                outcome = error.getSerializable("THROWABLE_KEY");
            }

            @Override public void onApiProgress(final String title, final int percent) {
            }

            @Override public void onDataProgress(final String title, final String text, final int percent) {
            }

            @Override public void onComplete() {
                outcome = "complete";
            }
        });
        return service;
    }

    /**
     * setCacheDirectory with a mode string starts the sync. The loop idles the main looper every
     * 50 ms so work posted to it can run. It gives up after 60 seconds, leaving outcome null for
     * the caller's assertion to catch.
     */
    private void sync(final ICacheService service, final String mode) throws Exception {
        outcome = null;
        service.setCacheDirectory(mode);
        final long end = System.currentTimeMillis() + 60_000;
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Opens the catalog cache as a plain SQLiteDatabase so the tests can edit and query its tables
     * with raw SQL.
     */
    private static SQLiteDatabase catalog() {
        return ((SQLiteOpenHelper) Databases.get(Databases.Type.CATALOG_CACHE)).getWritableDatabase();
    }

    /**
     * Walks up from the working directory until it finds stubs/api-server, so the test can run
     * from any directory below the one that holds it.
     */
    private static ApiServer startServer() throws Exception {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/api-server").isDirectory()) {
            root = root.getParentFile();
        }
        // The app's server setting names one port: wait while another run holds it.
        final long end = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                final ApiServer server = new ApiServer(new File(root, "stubs/api-server"), 8766);
                server.start();
                return server;
            } catch (final BindException e) {
                // Each BindException is retried after a second; once five minutes have passed, the
                // last one is thrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Test
    public void aFullDownloadFetchesTheSettings() throws Exception {
        final ApiServer server = startServer();
        try {
            // FULL_DOWNLOAD asks for the full download, and the coefficient 2 stored here is a
            // value the sync has to overwrite.
            AppSettings.setBooleanParameter("FULL_DOWNLOAD", true);
            AppSettings.setFloatParameter(null, "CATALOG_PRICE_COEFFICIENT1", 2f);
            sync(bind(), "OFFLINE_MODE");
            assertEquals("complete", outcome);
        } finally {
            server.stop();
        }
        // data/settings.json: catalog 1 at coefficient 1 in the app's currency; fetched once.
        assertEquals(1f, AppSettings.getFloatParameter(null, "CATALOG_PRICE_COEFFICIENT1"), 1e-6);
        assertTrue(AppSettings.getBooleanParameter("CATALOG_DEFAULT_CURRENCY1"));
        // The full-download flag is false again once the download has completed.
        assertFalse(AppSettings.getBooleanParameter("FULL_DOWNLOAD"));
    }

    @Test
    public void anIncrementalSyncRemovesWhatTheServerRemovedAndAppliesItsChanges() throws Exception {
        final ApiServer server = startServer();
        ScreensFixture.emptyCatalog();
        try {
            final ICacheService service = bind();
            sync(service, "FORCE_UPDATE");
            assertEquals("complete", outcome);
            // The cache holds a category the server has removed since, and one changed since.
            catalog().execSQL("INSERT INTO categories (_id, name) VALUES (13, 'Removed')");
            catalog().execSQL("UPDATE categories SET name = 'Old name' WHERE _id = 10");
            catalog().execSQL("DELETE FROM refresh_dates");

            // The second sync on the same service removes category 13, which the server does not
            // list, and restores the name of category 10. That leaves the three categories the
            // server serves.
            sync(service, "FORCE_UPDATE");
            assertEquals("complete", outcome);
            assertEquals(0, DatabaseUtils.queryNumEntries(catalog(), "categories", "_id = 13"));
            assertEquals("Sofas", DatabaseUtils.stringForQuery(catalog(), "SELECT name FROM categories WHERE _id = 10", null));
            assertEquals(3, DatabaseUtils.queryNumEntries(catalog(), "categories"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStageErrorIsReportedAndClearsTheStoredLogin() throws Exception {
        // A saved login and a session token are put in place so the test can see the 403 clear
        // both.
        AppSettings.saveCredentials("demo", "demo");
        ApiManager.getSession().token = "token";
        final MockWebServer forbidden = new MockWebServer();
        forbidden.enqueue(new MockResponse().setResponseCode(403));
        // Starting and stopping the stub server waits until port 8766 is free. The mock then binds
        // the same port, so the service's requests reach a server that answers 403.
        startServer().stop();
        forbidden.start(InetAddress.getByName("127.0.0.1"), 8766);
        try {
            sync(bind(), "FORCE_UPDATE");
        } finally {
            forbidden.shutdown();
        }
        // The 403 reaches the callback as ForbiddenAccessException, and both the stored login and
        // the session token are gone afterwards.
        assertTrue(outcome instanceof ForbiddenAccessException);
        assertFalse(AppSettings.getLogin().isPresent());
        assertNull(ApiManager.getSession().token);
    }

    @Test
    public void inJsonsModeAnEndpointListWithTooFewApisIsReportedAndStartsNoStage() throws Exception {
        // The app set to read its data from the endpoint list's static files (use_cached_json).
        final Resources resources = Mockito.spy(RuntimeEnvironment.getApplication().getResources());
        // Only use_cached_json is stubbed, on a spy of the app resources swapped into the base
        // context by reflection, so every other resource lookup keeps its real value.
        Mockito.doReturn(true).when(resources).getBoolean(R.bool.use_cached_json);
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getBaseContext(), "mResources", resources);
        ApiManager.getSession().token = "token";
        final MockWebServer server = new MockWebServer();
        // The endpoint list names a single API, fewer than required.
        server.enqueue(new MockResponse().setBody("[{\"endpoint\": \"categories\", \"file_url\": \"http://127.0.0.1/categories.json\"}]"));
        startServer().stop();
        server.start(InetAddress.getByName("127.0.0.1"), 8766);
        try {
            sync(bind(), "FORCE_UPDATE");
            // The query string is stripped before the path is compared.
            assertEquals("/api/jsons", server.takeRequest().getPath().replaceAll("\\?.*", ""));
        } finally {
            server.shutdown();
        }
        assertTrue(outcome instanceof ApiCountException);
        // The message reports the count found, 1, against ApiType.requiredApisCount().
        assertEquals("Retrieved 1 apis (" + ApiManager.ApiType.requiredApisCount() + " required)",
            ((ApiCountException) outcome).getMessage());
        // The endpoint list is the only request the service made, so no stage fetched any file.
        assertEquals(1, server.getRequestCount());
    }
}
