package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talrerel.osmose.android.activities.dialogs.PasswordDialog;
import com.talrerel.osmose.android.activities.partchooser.SettingsFragment;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configurator's settings in the store mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerTest extends OpenedConfigurator {

    /**
     * The start signs in as the built-in user; the settings ask its password first (an empty or
     * wrong one is refused), and show their rows once it is given.
     */
    @Test
    public void theStoreModeShowsTheSettingsOnceTheSignedInUsersPasswordIsGiven() throws Exception {
        AppSettings.saveCredentials(null, null);
        ApiManager.getSession().token = null;
        openSofa();
        assertEquals("demo", AppSettings.getLogin().get());
        assertNotNull(ApiManager.getSession().token);
        AppSettings.setBooleanParameter("STORE_MODE", true);
        // As the configurator's settings panel opens it (HelpPager, MainVisualizationFragment.showSettings).
        activity.addController(ScreenType.SETTINGS_IN_VISUALIZATION, new SettingsController(ScreenType.SETTINGS_IN_VISUALIZATION));
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            SettingsFragment.newInstance(ScreenType.SETTINGS_IN_VISUALIZATION), "SettingsFragmentTag").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(0, rows.getAdapter().getItemCount());

        final AlertDialog password = (AlertDialog) ((PasswordDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("SETTINGS_IN_VISUALIZATION-SettingsControllerDialog-PASSWORD_UNLOCK")).getDialog();
        for (final String entry : new String[] {"", "wrong", "demo"}) {
            ((EditText) password.findViewById(R.id.fragment_password_dialog_input)).setText(entry);
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry.equals("demo"), rows.getAdapter().getItemCount() > 0);
        }
        AppSettings.setBooleanParameter("STORE_MODE", false);
    }
}
