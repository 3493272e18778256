/*
 * Robolectric tests of the settings screen opened over the configurator, reached through the setup
 * that OpenedConfigurator provides. The first test starts with no stored credentials and no
 * session token, then opens the sofa. With store mode on, the top bar's settings control shows an
 * empty row list behind a password dialog. Only the signed-in login's password fills the list,
 * after which the rows are laid out and found by their text. The second test adds the settings
 * controller and fragment by hand, then opens the terms of use dialog from the About row.
 */
package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.AboutActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialog;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.activities.dialogs.TermsOfUseDialog;
import com.talrerel.osmose.android.activities.partchooser.SettingsFragment;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The configurator's settings in the store mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerTest extends OpenedConfigurator {

    /**
     * A fresh start signs in as the built-in user; the top bar's settings control opens the
     * settings, which ask the user's password first (an empty or wrong one is refused), then show
     * every row; the about row opens the about screen.
     */
    @Test
    public void theTopBarOpensTheSettingsOnceTheSignedInUsersPasswordIsGiven() throws Exception {
        // With an empty catalog, cleared credentials and a null token, the asserts after openSofa
        // show that opening stored the login "demo" and set a new session token.
        ScreensFixture.emptyCatalog();
        AppSettings.saveCredentials(null, null);
        ApiManager.getSession().token = null;
        openSofa();
        assertEquals("demo", AppSettings.getLogin().get());
        assertNotNull(ApiManager.getSession().token);
        // Store mode is switched on before the click, so the settings open locked: the list has no
        // rows and a password dialog is looked up under its tag.
        AppSettings.setBooleanParameter("STORE_MODE", true);
        ((TalrerelButtonLayout) activity.findViewById(R.id.fragment_visualization_top_controls))
            .buttonsByType.get(VisualizationControls.ControlButton.SETTINGS).view.performClick();
        // Idling the main looper runs the posted work, so the dialog fragment and the recycler
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(0, rows.getAdapter().getItemCount());

        final AlertDialog password = (AlertDialog) ((PasswordDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("SETTINGS_IN_VISUALIZATION-SettingsControllerDialog-PASSWORD_UNLOCK")).getDialog();
        // The entries are tried in order: "" and "wrong" must leave the list empty, and only
        // "demo", the signed-in login, fills it.
        for (final String entry : new String[] {"", "wrong", "demo"}) {
            ((EditText) password.findViewById(R.id.fragment_password_dialog_input)).setText(entry);
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry.equals("demo"), rows.getAdapter().getItemCount() > 0);
        }
        AppSettings.setBooleanParameter("STORE_MODE", false);
        // A RecyclerView creates child views only when measured and laid out; an exact 600 by
        // 20000 size leaves room for every row, so each label can be found.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 20000);
        final Map<String, TextView> texts = new HashMap<>();
        // collect fills the map with every TextView in the list, keyed by its shown text.
        collect(rows, texts);
        for (final int label : new int[] {R.string.settings_general_cache_update_button, R.string.settings_general_cache_download_all_button,
                R.string.settings_general_renderer_quality, R.string.settings_advanced_store_mode,
                R.string.settings_general_about_button, R.string.settings_general_logoff_button}) {
            // The label is the failure message, so a failing assert names the missing row.
            assertTrue(activity.getString(label), texts.containsKey(activity.getString(label)));
        }
        texts.get(activity.getString(R.string.settings_general_about_button)).performClick();
        assertNotNull(started(null, AboutActivity.class.getName()));
    }

    /**
     * collect walks the tree depth first, and any TextView subclass such as a Button is included
     * too. When two views show the same text, the one met later overwrites the earlier.
     */
    private static void collect(final View view, final Map<String, TextView> texts) {
        if (view instanceof TextView) {
            texts.put(((TextView) view).getText().toString(), (TextView) view);
        }
        // The instanceof test sits in the loop condition, so a plain View skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The About row's terms of use button shows the terms in a dialog. */
    @Test
    public void theAboutRowShowsTheTermsOfUse() throws Exception {
        openSofa();
        AppSettings.setBooleanParameter("STORE_MODE", false);
        // commitNow runs the transaction at once, so the fragment and its controller are in place
        // before the wait for the terms button starts.
        activity.addController(ScreenType.SETTINGS_IN_VISUALIZATION, new SettingsController(ScreenType.SETTINGS_IN_VISUALIZATION));
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            SettingsFragment.newInstance(ScreenType.SETTINGS_IN_VISUALIZATION), "SettingsFragmentTag").commitNow();
        final java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Every poll of await appends to the same list, so the wait ends at the first poll that
        // finds any view carrying the terms text.
        await(() -> {
            activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.settings_general_terms_button),
                android.view.View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog terms = (AlertDialog) ((TermsOfUseDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("TermsOfUseDialog")).getDialog();
        // The dialog's text view must begin with "Terms of use".
        assertTrue(((TextView) terms.findViewById(R.id.fragment_file_dialog_text)).getText().toString().startsWith("Terms of use"));
    }
}
