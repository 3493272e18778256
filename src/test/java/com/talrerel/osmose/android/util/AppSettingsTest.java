/*
 * Checks AppSettings under Robolectric. Each parameter getter falls back to its resource default
 * until a value is set, and values that are set are still read after a fresh init. The splash
 * download mode is stored and cleared, and the global help flag turns off once every listed screen
 * help is off. Each test starts with init on the Robolectric application, so the values a test
 * reads depend on the calls made in that test.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.SplashScreenActivity.SplashscreenDownloadMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * The Robolectric application, passed to init and to every getter and setter that takes a
     * context.
     */
    private Application context;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        // Init runs before every test so the getters read loaded state; calling it again later
        // reloads what the setters stored.
        AppSettings.init(context);
    }

    @Test
    public void defaultsComeFromResourcesUntilAValueIsStored() {
        // Nothing is stored yet, so each getter returns its resource default; the optional float
        // has no default and gives null.
        assertEquals("€", AppSettings.getMoneySymbol());
        assertEquals(10, AppSettings.getIntegerParameter(context, "CONFIGURATION_MAX_COUNT"));
        assertEquals(1, AppSettings.getIntegerParameter(context, "CAMERA_QUALITY"));
        assertEquals(0.5, AppSettings.getFractionParameter(context, "LUMINOSITY_VALUE"), 1e-6);
        assertEquals(1f, AppSettings.getFloatParameter(context, "CONFIGURATOR_INITIAL_ZOOM"), 1e-6);
        assertEquals("none", AppSettings.getStringParameter(context, "CONFIGURATOR_SCREENSHOT_OVERLAY"));
        assertNull(AppSettings.getOptionalFloatParameter(context, "CATALOG_PRICE_COEFFICIENT3"));
        assertFalse(AppSettings.getBooleanParameter("STORE_MODE"));

        AppSettings.setIntegerParameter(context, "CAMERA_QUALITY", 2);
        AppSettings.setBooleanParameter("STORE_MODE", true);
        AppSettings.setOptionalFloatParameter(context, "CATALOG_PRICE_COEFFICIENT3", 1.2f);
        ScreenUtils.setOverlayMode(context, 1);
        // Re-running init makes the reads below come from stored values, which shows the four set
        // calls above persisted.
        AppSettings.init(context);
        assertEquals(2, AppSettings.getIntegerParameter(context, "CAMERA_QUALITY"));
        assertTrue(AppSettings.getBooleanParameter("STORE_MODE"));
        assertEquals(1.2f, AppSettings.getOptionalFloatParameter(context, "CATALOG_PRICE_COEFFICIENT3"), 1e-6);
        assertEquals(1, ScreenUtils.getOverlayMode(context));
    }

    @Test
    public void downloadModeIsKeptAcrossAPausedDownload() {
        // Before any set, the download mode is absent.
        assertFalse(AppSettings.getDownloadMode().isPresent());
        AppSettings.setDownloadMode(Optional.of(SplashscreenDownloadMode.FORCE_UPDATE));
        // FORCE_UPDATE must survive a reload, as it would need to when a paused download resumes
        // later.
        AppSettings.init(context);
        assertEquals(SplashscreenDownloadMode.FORCE_UPDATE, AppSettings.getDownloadMode().get());
        AppSettings.setDownloadMode(Optional.<SplashscreenDownloadMode>absent());
        assertFalse(AppSettings.getDownloadMode().isPresent());
    }

    @Test
    public void helpTurnsOffOnceEveryScreenHelpIsOff() {
        // Seven screen help keys: global help still reads enabled at each pass, because at least
        // the current key is still on.
        for (final String key : new String[] {"HOME_SCREEN_CATALOG_ID", "HOME_SCREEN_DRAWER_ID",
                "CATALOG_SCREEN_CATEGORY_ID", "CATALOG_SCREEN_FURNITURES_ID", "CONFIGURATOR_SCREEN_ID",
                "FURNITURE_SCREEN_VISUALIZE_ID", "FURNITURE_SCREEN_NOVISUALIZE_ID"}) {
            assertTrue(AppSettings.isHelpEnabled());
            AppSettings.disableScreenHelp(key);
            assertFalse(AppSettings.isScreenHelpEnabled(key));
        }
        // Global help reads false only after the seventh key is off.
        assertFalse(AppSettings.isHelpEnabled());
    }
}
