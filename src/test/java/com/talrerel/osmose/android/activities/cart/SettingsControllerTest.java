package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.dialogs.PasswordDialog;
import com.talrerel.osmose.android.activities.dialogs.TermsOfUseDialog;
import com.talrerel.osmose.android.activities.partchooser.SettingsFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configurator's settings in the store mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerTest extends OpenedConfigurator {

    /** The settings ask the store password first, and show their rows once it is given. */
    @Test
    public void theStoreModeShowsTheSettingsOnceThePasswordIsGiven() throws Exception {
        openSofa();
        AppSettings.saveCredentials("demo", "demo");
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
        ((EditText) password.findViewById(R.id.fragment_password_dialog_input)).setText("demo");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows.getAdapter().getItemCount() > 0);
        AppSettings.setBooleanParameter("STORE_MODE", false);
    }

    /** The About row's terms of use button shows the terms in a dialog. */
    @Test
    public void theAboutRowShowsTheTermsOfUse() throws Exception {
        openSofa();
        AppSettings.setBooleanParameter("STORE_MODE", false);
        activity.addController(ScreenType.SETTINGS_IN_VISUALIZATION, new SettingsController(ScreenType.SETTINGS_IN_VISUALIZATION));
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            SettingsFragment.newInstance(ScreenType.SETTINGS_IN_VISUALIZATION), "SettingsFragmentTag").commitNow();
        final java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        await(() -> {
            activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.settings_general_terms_button),
                android.view.View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog terms = (AlertDialog) ((TermsOfUseDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("TermsOfUseDialog")).getDialog();
        assertTrue(((TextView) terms.findViewById(R.id.fragment_file_dialog_text)).getText().toString().startsWith("Terms of use"));
    }
}
