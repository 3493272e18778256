package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.dialogs.MessageDialog;
import com.talrerel.osmose.android.activities.partchooser.PartChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.SettingsFragment;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** The configurator opened on a furniture of the synced catalog, as the datasheet opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorControllerTest extends OpenedConfigurator {

    @Test
    public void opensTheFurnitureInThe3dView() throws Exception {
        openSofa();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_container) instanceof EngineFragment);
    }

    /**
     * The 3D switch button (SWITCH_3D) turns AR on: the AR help shows over the scene while the AR
     * view loads, then closes, and the tracker's licence refusal is shown.
     */
    @Test
    public void arShowsItsHelpAndTheLicenceRefusal() throws Exception {
        openSofa();
        // Paused and resumed without being stopped (a window over it for a moment): the help stays.
        configurator.pause().resume();
        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.SWITCH_3D);
        // The AR help over the scene closes once the AR view is loaded (the engine's next frame here).
        await(() -> activity.findViewById(R.id.fragment_visualization_help_ar_loadingimage) != null
            && !activity.findViewById(R.id.fragment_visualization_help_ar_loadingimage).isShown()
            && ApplicationController.getConfigurationService().getProjectState().mode == Mode3d.AR);
        await(() -> ShadowToast.getTextOfLatestToast() != null
            && ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ar_tracking, "")));
        // A tracker camera that runs (a device with a licence) puts the engine in its following state.
        final SceneEngine engine = CommandFactory.instance.context;
        engine.arSource.onCameraStarted();
        assertEquals(ArState.AR_FOLLOWING, engine.arState);
    }

    /**
     * The settings shown over the configurator log out: confirmed, the session's token and the
     * user's login are cleared and the sync starts again.
     */
    @Test
    public void settingsLogOut() throws Exception {
        openSofa();
        ApiManager.getSession().token = "signed-in";
        AppSettings.saveCredentials("demo", "demo");
        // Out of the store mode, the settings show their rows without asking the password.
        AppSettings.setBooleanParameter("STORE_MODE", false);
        // As the configurator's settings panel opens it (HelpPager, MainVisualizationFragment.showSettings).
        activity.addController(ScreenFragment.ScreenType.SETTINGS_IN_VISUALIZATION,
            new SettingsController(ScreenFragment.ScreenType.SETTINGS_IN_VISUALIZATION));
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            SettingsFragment.newInstance(ScreenFragment.ScreenType.SETTINGS_IN_VISUALIZATION), "SettingsFragmentTag").commitNow();
        await(() -> button(activity, R.string.settings_general_logoff_button) != null);
        button(activity, R.string.settings_general_logoff_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("SETTINGS_IN_VISUALIZATION-SettingsControllerDialog-LOGOUT");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApiManager.getSession().token);
        assertFalse(AppSettings.getLogin().isPresent());
        assertNotNull(started(null, SplashScreenActivity.class.getName()));
    }

    /**
     * The themes chooser over the configurator (as its help pager's themes button opens it): a
     * tap on another theme applies it to the sofa, whose price takes the theme's.
     */
    @Test
    public void thePartChooserAppliesTheTappedTheme() throws Exception {
        openSofa();
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        final com.talrerel.osmose.core.model.objects.runtime.Configuration sofa =
            presenter.getProjectState().current.project.basicConfigurations().get(0);
        final java.math.BigDecimal price = sofa.prices().total();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            PartChooserFragment.newInstance(), "PartChooserFragmentTag").commitNow();
        await(() -> shown(activity, "Velvet") != null);
        row(shown(activity, "Velvet")).performClick();
        await(() -> "Velvet".equals(presenter.getProjectState().current.configuration(sofa.instanceId()).get()
            .themeInstance().theme().get().name()));
        assertEquals(0, price.add(new java.math.BigDecimal(30)).compareTo(
            presenter.getProjectState().current.configuration(sofa.instanceId()).get().prices().total()));
        // The grid shows the applied theme as its selection.
        await(() -> row(shown(activity, "Velvet")).isActivated() && !row(shown(activity, "Fabric")).isActivated());
        // The help above the themes takes the themes' colour.
        assertEquals(activity.getResources().getColor(R.color.button_chooser_themes_background_help),
            android.support.v4.view.ViewCompat.getBackgroundTintList(
                activity.findViewById(R.id.fragment_part_chooser_toptext_container)).getDefaultColor());
    }

    /** The themes chooser's search button opens its search panel, which counts the themes it would show; back closes it. */
    @Test
    public void thePartChooserSearchCountsTheThemes() throws Exception {
        openSofa();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            PartChooserFragment.newInstance(), "PartChooserFragmentTag").commitNow();
        final android.view.View bar = activity.findViewById(R.id.fragment_part_chooser_content_bottom_buttons);
        final android.view.View search = ((android.view.ViewGroup) bar).getChildAt(2);
        await(() -> shown(activity, "Velvet") != null && search.isShown() && search.hasOnClickListeners());
        search.performClick();
        final String results = activity.getString(R.string.visualization_chooser_search_apply) + " (2)";
        await(() -> shown(activity, results) != null && activity.findViewById(R.id.fragment_part_chooser_search).isShown());
        // Back closes the panel, the configurator stays.
        activity.onBackPressed();
        await(() -> !activity.findViewById(R.id.fragment_part_chooser_search).isShown());
        assertFalse(activity.isFinishing());
    }

    /**
     * The shades chooser of the sofa's frame (as the engine's tooltip on the structure opens it):
     * a tap on the frame's cover zone shows its shades, a tap on the other shade puts it on the frame's zone; the frame's rotate and opacity
     * toggles flip the part's state in the configuration manager.
     */
    @Test
    public void theShadesChooserGoesIntoAZoneAppliesTheTappedShadeAndToggles() throws Exception {
        openSofa();
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        final com.talrerel.osmose.core.model.objects.runtime.Configuration sofa =
            presenter.getProjectState().current.project.basicConfigurations().get(0);
        final com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker.Tooltip frame =
            new com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker.Tooltip(java.util.Collections.emptyList(),
                java.util.Collections.emptyList(), "Sofa frame", sofa.instanceId(), sofa.instanceId(), null, true, null, null);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.visualization_toolbox_right_container,
            PartChooserFragment.newInstance(sofa, frame), "PartChooserFragmentTag").commitNow();
        // The frame has two zones: the chooser lists them as sections; a tap on one shows its shades.
        await(() -> shown(activity, "Legs") != null && shown(activity, "Cover") != null && shown(activity, "Blue") == null);
        shown(activity, "Cover").performClick();
        await(() -> shown(activity, "Blue") != null && shown(activity, "Grey") != null && shown(activity, "Legs") == null);
        final long other = sofa.themeInstance().itemIdOnTarget(210).or(-1L) == 301 ? 300 : 301;
        row(shown(activity, other == 301 ? "Blue" : "Grey")).performClick();
        await(() -> presenter.getProjectState().current.configuration(sofa.instanceId()).get()
            .themeInstance().itemIdOnTarget(210).or(-1L) == other);
        // The frame's toggles (its rotation and opacity styles are activable).
        final com.talrerel.osmose.core.app.configuration.ConfigurationManager manager =
            ApplicationController.getInstance().getConfigurationManager();
        final android.view.View rotate = activity.findViewById(R.id.fragment_part_chooser_rotate);
        final android.view.View opacity = activity.findViewById(R.id.fragment_part_chooser_opacity);
        await(() -> rotate.isShown() && rotate.hasOnClickListeners() && opacity.hasOnClickListeners());
        rotate.performClick();
        opacity.performClick();
        assertTrue(manager.isRotated(sofa.instanceId(), 0) && manager.isOpaque(sofa.instanceId(), 0));
        assertTrue(rotate.isActivated() && opacity.isActivated());
    }

    /** The grid row holding the view. */
    private static android.view.View row(final android.view.View view) {
        android.view.View row = view;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (android.view.View) row.getParent();
        }
        return row;
    }

    private static android.view.View shown(final VisualizationActivity activity, final String text) {
        final java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (final android.view.View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static android.view.View button(final VisualizationActivity activity, final int text) {
        final java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
            android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
