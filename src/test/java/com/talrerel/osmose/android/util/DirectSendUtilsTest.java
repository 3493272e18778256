/*
 * Checks that, with the test resources, the direct send mode resolves to CONNECTOR and that direct
 * send then counts as enabled.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectSendUtilsTest {

    @Test
    public void modeComesFromTheIdTheSettingPointsAt() {
        // Both calls read the settings of the same Robolectric application.
        assertEquals(DirectSendUtils.DirectSendMode.CONNECTOR, DirectSendUtils.getMode(RuntimeEnvironment.getApplication()));
        assertTrue(DirectSendUtils.isEnabled(RuntimeEnvironment.getApplication()));
    }
}
