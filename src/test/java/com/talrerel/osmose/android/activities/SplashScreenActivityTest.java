/*
 * Drives the launcher under Robolectric against a stub API server started from the repository's
 * stubs/api-server directory on port 8766, or against MockWebServer instances bound to the same
 * port to make the sync fail. Each test opens the launcher through launch, which binds the cache
 * service first, then polls with await, idling the main looper, until the home activity is started
 * or the error layout shows. The static homeOpened field keeps the home intent found by
 * homeOpened() between polls, so each test resets it to null before a launch. The stub server is
 * stopped after every test.
 */
package com.talrerel.osmose.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.bridge.GoogleAnalyticsTracker;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.storage.Databases;
import com.talrerel.stubs.apiserver.ApiServer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The launcher: the sync from the catalog server, its error screen, retry and offline. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The stub server last created by startServer, or null until then; stopServer reads it after
     * every test.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        // Walks up from the working directory until it reaches a directory holding
        // stubs/api-server, so the tests run from the module or the repository root.
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/api-server").isDirectory()) {
            root = root.getParentFile();
        }
        // The app's server setting names one port: wait while another run holds it.
        final long end = System.currentTimeMillis() + 300_000;
        // Retries once a second on BindException until 300 000 ms (five minutes) have passed, then
        // rethrows the last BindException.
        while (true) {
            try {
                server = new ApiServer(new File(root, "stubs/api-server"), 8766);
                server.start();
                return;
            } catch (final BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Binds the manifest's cache service as Android would, then opens the launcher. */
    private static SplashScreenActivity launch(final Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName name = new ComponentName(app, CacheService.class);
        // Registers the binder of a created CacheService for that component name, so the
        // launcher's bindService connects to a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
            Robolectric.buildService(CacheService.class).create().get().onBind(new Intent()));
        // setup() drives the activity through create, start and resume before the instance is
        // returned.
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 60 000 ms, every 50 ms, running the main looper's queued tasks between
     * checks so callbacks posted from other threads can run; the final assert makes a timeout fail
     * the test.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The home intent seen by homeOpened(); kept here because getNextStartedActivity consumes each
     * intent it returns, so a later poll would not see it again.
     */
    private static Intent homeOpened;

    /**
     * Each call takes the next started intent and drops any that is not for HomeActivity; it
     * returns true from the first home intent on, until a test resets the field.
     */
    private static boolean homeOpened() {
        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            homeOpened = next;
        }
        return homeOpened != null;
    }

    /**
     * Counts the rows of a table in the catalog cache database; the cast relies on Databases.get
     * returning an SQLiteOpenHelper for CATALOG_CACHE.
     */
    private static long rows(final String table) {
        return DatabaseUtils.queryNumEntries(
            ((android.database.sqlite.SQLiteOpenHelper) Databases.get(Databases.Type.CATALOG_CACHE)).getReadableDatabase(), table);
    }

    @Test
    public void theLauncherSyncsTheCatalogThenOpensHome() throws Exception {
        startServer();
        ScreensFixture.emptyCatalog();
        // The field is static and survives earlier tests, so it is cleared before each launch.
        homeOpened = null;
        launch(new Intent());
        await(SplashScreenActivityTest::homeOpened);
        // Three categories and at least one furniture come from the stub server's data, since the
        // catalog was emptied first.
        assertEquals(3, rows("categories"));
        assertTrue(rows("furnitures") > 0);
        // The download is complete: nothing to resume at the next start.
        assertEquals(Optional.absent(), AppSettings.getDownloadMode());
    }

    /** The start is reported to the analytics tracker, then the splash and home screens by their names. */
    @Test
    public void theStartAndItsScreensReachTheTracker() throws Exception {
        // Spies on the tracker held in the private static field and puts the spy back, so real
        // sends still run while the calls are recorded for the order checks.
        final Tracker tracker = Mockito.spy((Tracker) ReflectionHelpers.getStaticField(GoogleAnalyticsTracker.class, "tracker"));
        ReflectionHelpers.setStaticField(GoogleAnalyticsTracker.class, "tracker", tracker);
        startServer();
        homeOpened = null;
        launch(new Intent());
        await(SplashScreenActivityTest::homeOpened);
        // Robolectric records startActivity without opening the activity, so home is built from
        // the captured intent; this is what sets the "home" screen name.
        Robolectric.buildActivity(HomeActivity.class, homeOpened).setup();
        final InOrder order = Mockito.inOrder(tracker);
        // "&ea" is the event action key of an analytics hit; the start event must come before both
        // screen names.
        order.verify(tracker).send(ArgumentMatchers.argThat((Map<String, String> hit) -> "start".equals(hit.get("&ea"))));
        order.verify(tracker).setScreenName("splashscreen");
        order.verify(tracker).setScreenName("home");
    }

    /** A link naming a category opens it in the catalog once the start has synced; an unknown one says so. */
    @Test
    public void aDeepLinkOpensItsCategoryInTheCatalogAfterTheSync() throws Exception {
        startServer();
        final Application app = RuntimeEnvironment.getApplication();
        // Runs twice: 12 is expected to be a known category and 99 an unknown one.
        for (final String category : new String[] {"12", "99"}) {
            final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("osmose://catalog/" + category));
            assertEquals(LinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            homeOpened = null;
            // The intent LinkActivity starts is handed to launch, so the launcher receives the
            // link.
            launch(shadowOf(Robolectric.buildActivity(LinkActivity.class, link).setup().get()).getNextStartedActivity());
            await(SplashScreenActivityTest::homeOpened);
            Robolectric.buildActivity(HomeActivity.class, homeOpened).setup();
            // A one-element array, as a lambda can only capture effectively final locals; it keeps
            // the first intent started, since each getNextStartedActivity consumes it.
            final Intent[] catalog = new Intent[1];
            // Stops at either outcome: an intent for the known category or a toast for the unknown
            // one.
            await(() -> (catalog[0] = catalog[0] != null ? catalog[0] : shadowOf(app).getNextStartedActivity()) != null
                || ShadowToast.getTextOfLatestToast() != null);
            if (category.equals("12")) {
                assertEquals(12L, ((NavigationState) catalog[0].getSerializableExtra("NAVIGATION_STATE")).category.get().id());
            } else {
                assertEquals(app.getString(R.string.error_deep_linking_unknown_category), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void aRefusedSignInShowsTheBadLoginMessage() throws Exception {
        final MockWebServer refusing = new MockWebServer();
        refusing.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(final RecordedRequest request) {
                return new MockResponse().setResponseCode(401);
            }
        });
        // Starting the stub server first waits out any other run holding port 8766; stopping it
        // frees the port for the refusing server.
        startServer();
        server.stop();
        refusing.start(InetAddress.getByName("127.0.0.1"), 8766);
        ScreensFixture.emptyCatalog();
        // Without a token the launcher must sign in, and its first request, to /oauth/token, gets
        // the 401.
        ApiManager.getSession().token = null;
        final SplashScreenActivity splash = launch(new Intent());
        final View error = splash.findViewById(R.id.splash_error_layout);
        await(() -> error.getVisibility() == View.VISIBLE);
        refusing.shutdown();
        assertEquals("/oauth/token", refusing.takeRequest().getPath());
        assertEquals(splash.getString(R.string.error_bad_login),
            ((TextView) splash.findViewById(R.id.splash_error_text)).getText().toString());
    }

    @Test
    public void aFailedForcedUpdateKeepsTheSyncedCatalogForOfflineAndRetrySyncsAgain() throws Exception {
        startServer();
        ScreensFixture.emptyCatalog();
        homeOpened = null;
        launch(new Intent());
        await(SplashScreenActivityTest::homeOpened);
        final MockWebServer forbidden = new MockWebServer();
        // Five 403 answers are queued, served one per request in arrival order.
        for (int i = 0; i < 5; i++) {
            forbidden.enqueue(new MockResponse().setResponseCode(403));
        }
        server.stop();
        forbidden.start(InetAddress.getByName("127.0.0.1"), 8766);
        homeOpened = null;
        // The settings' update restarts the app at the launcher, which fetches the catalog again
        // even when it is up to date.
        SplashScreenActivity.startWithDownloadMode(Robolectric.buildActivity(Activity.class).get(),
            SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);
        // startWithDownloadMode starts the launcher from a plain activity; its recorded intent is
        // launched here with the cache service bound.
        final SplashScreenActivity splash = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        final View error = splash.findViewById(R.id.splash_error_layout);
        await(() -> error.getVisibility() == View.VISIBLE);
        forbidden.shutdown();
        assertEquals(splash.getString(R.string.error_forbidden_access),
            ((TextView) splash.findViewById(R.id.splash_error_text)).getText().toString());
        // Offline, the catalog synced before stays.
        assertEquals(3, rows("categories"));
        // The unfinished download is kept for the next start.
        assertEquals(SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE, AppSettings.getDownloadMode().get());

        // The stub server back on port 8766 lets the retry sync succeed.
        startServer();
        splash.findViewById(R.id.splash_retry_button).performClick();
        // Checked at once after the click: the error layout is hidden before the new sync ends.
        assertEquals(View.GONE, error.getVisibility());
        await(SplashScreenActivityTest::homeOpened);
        assertTrue(rows("categories") > 0);

        homeOpened = null;
        // Checked without waiting, so the offline button starts home within the click.
        splash.findViewById(R.id.splash_offline_button).performClick();
        assertTrue(homeOpened());
    }
}
