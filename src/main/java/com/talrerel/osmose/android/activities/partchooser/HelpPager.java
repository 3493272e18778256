package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.cart.CatalogController;
import com.talrerel.osmose.android.activities.cart.SettingsController;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.activities.screenshotator.camera.CameraFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.DataListener;
import com.talrerel.osmose.core.app.listeners.ExposurePreviewListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.app.listeners.ScreenshotListener;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.app.toolbox.ScreenshotController;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

import java.io.File;

/**
 * The configurator's screen over the 3D view: opens and closes the panels the configurator asks
 * for, keeps the controls, the AR and white page feedback and the drawing buttons in step with its
 * state, and holds the external help pages, the screenshot panel and the photo the exposure correction shows.
 */
public final class HelpPager implements ViewListener, DataListener, ProjectListener, ConfigurationListener, ScreenshotListener,
        ExposurePreviewListener {
    final BaseActivity activity;
    final MainVisualizationFragment views;
    private final ScreenshotDialog screenshotDialog = new ScreenshotDialog();
    /** The 3D mode the controls are laid out for. */
    private Mode3d shownMode;

    HelpPager(final BaseActivity activity, final MainVisualizationFragment views) {
        this.activity = activity;
        this.views = views;
        // A tap on a page shows the next one; past the last, the help closes.
        views.externalHelp.setAdapter(new HelpPagerAdapter(item -> views.showNextHelpPage(activity, this, item)));
        views.externalHelp.addOnPageChangeListener(new HelpPageListener(views, this));
        // The recap screens look their controller up in the activity, one for the recap key.
        if (activity.getController(ScreenType.RECAP_SEND) == null) {
            activity.addController(ScreenType.RECAP_SEND, new RecapController(ScreenType.RECAP_SEND));
        }
        if (activity.getController(ScreenType.SETTINGS_IN_VISUALIZATION) == null) {
            activity.addController(ScreenType.SETTINGS_IN_VISUALIZATION,
                    new SettingsController(ScreenType.SETTINGS_IN_VISUALIZATION));
        }
        refreshHelp();
        onProjectChanged();
    }

    Context getContext() {
        return activity;
    }

    void startActivity(final Intent intent) {
        activity.startActivity(intent);
    }

    String getString(final int resId) {
        return activity.getString(resId);
    }

    private FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    /** Shows the external help while the configurator's help is on. */
    void refreshHelp() {
        views.externalHelp.setVisibility(AppSettings.isScreenHelpEnabled("CONFIGURATOR_SCREEN_ID") ? View.VISIBLE : View.GONE);
    }

    /** The screenshot panel: shows the last screenshot with its share and delete buttons. */
    final class ScreenshotDialog {
        void show(final File file) {
            Glide.with(activity).load(file).apply(MainVisualizationFragment.centeredImageOptions)
                    .into(views.screenshotPanel.image);
            views.screenshotPanel.shareButton.setOnClickListener(RunnableClickForwarder.create(
                    () -> MainVisualizationFragment.shareScreenshot(HelpPager.this, this, views.screenshotPanel.shareButton)));
            views.screenshotPanel.deleteButton.setOnClickListener(RunnableClickForwarder.create(
                    () -> MainVisualizationFragment.deleteScreenshot(HelpPager.this, this, views.screenshotPanel.deleteButton)));
            views.screenshotPanel.closeButton.setOnClickListener(SingletonClickForwarderB.getInstance());
            ViewUtils.AlphaTransition.create(views.screenshotPanel.container, ViewUtils.AnimationType.ALPHA_IN).start();
        }

        void close() {
            views.hideScreenshotPanel(ViewUtils.AnimationCallback.ANIMATE);
        }

        void onScreenshotMissing() {
            Toast.makeText(activity, R.string.visualization_screenshot_missing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScreenshotTaken(final File file, final ScreenshotController.ScreenshotRequest request) {
        activity.runOnUiThread(() -> {
            if (views.attached) {
                screenshotDialog.show(file);
            }
        });
    }

    /**
     * The photo of the exposure correction, over the 3D view as the photo fills it: the capture's, the corrected one after
     * Apply, the original again after Cancel.
     */
    @Override
    public void onPreviewFile(final File file) {
        activity.runOnUiThread(() -> {
            if (views.attached) {
                final ImageView preview = activity.findViewById(R.id.fragment_visualization_exposure_preview);
                preview.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                preview.setVisibility(View.VISIBLE);
            }
        });
    }

    // region the configurator's state

    /** The configurator reports from the engine's thread: its views change on the UI thread. */
    @Override
    public void onProjectChanged() {
        activity.runOnUiThread(this::refreshControls);
    }

    /** A theme, shade or accessory changed the project: the top bar shows its new price. */
    @Override
    public void onProjectModified(final boolean updateMarkers) {
        onProjectChanged();
    }

    private void refreshControls() {
        if (!views.attached) {
            return;
        }
        final Mode3d mode = ApplicationController.getConfigurationService().getProjectState().mode;
        if (mode != shownMode) {
            shownMode = mode;
            VisualizationControls.resetLayouts(views.layouts, mode);
            VisualizationControls.showControls(views.controls, views.layouts, new VisualizationControls.OnControlsShownListener[0]);
            // The exposure correction's photo shows in its mode only.
            if (mode != Mode3d.EXPOSURE_FIX) {
                activity.findViewById(R.id.fragment_visualization_exposure_preview).setVisibility(View.GONE);
            }
        }
        views.updateControls(ViewUtils.AnimationCallback.ANIMATE);
    }

    @Override
    public void onTrackingChanged() {
        activity.runOnUiThread(() -> {
            if (views.attached) {
                views.updateFeedback(activity);
            }
        });
    }

    @Override
    public void onEditorStateChanged() {
        views.postDrawingActions();
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onLoadingEnded() {
        onProjectChanged();
    }

    @Override
    public void onSceneReady() {
        onProjectChanged();
    }

    /** A selected furniture gets the remove / replace controls in place of the add control. */
    @Override
    public void onActiveConfigurationChanged() {
        onProjectChanged();
    }

    // endregion

    // region the panels

    @Override
    public boolean isBlocking() {
        return false;
    }

    /** The catalog beside the 3D view, at the catalog's root: a furniture picked there is added. */
    @Override
    public void onCatalogEnter() {
        activity.addController(ScreenType.CATALOG_IN_VISUALIZATION, new CatalogController(ScreenType.CATALOG_IN_VISUALIZATION));
        fragments().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, CatalogFragment.newInstance(0,
                        ScreenType.CATALOG_IN_VISUALIZATION, false, NavigationState.fromSpringboard(activity)), "CatalogFragmentTag")
                .commit();
    }

    @Override
    public void onCatalogExit() {
        MainVisualizationFragment.hideCatalog(fragments());
    }

    @Override
    public void onCatalogReplaceEnter(final Configuration configuration) {
        // The selection's collection: a furniture picked there replaces it.
        activity.addController(ScreenType.CATALOG_REPLACEMENT_IN_VISUALIZATION,
                new CatalogController(ScreenType.CATALOG_REPLACEMENT_IN_VISUALIZATION));
        MainVisualizationFragment.showCatalog(fragments(), configuration);
    }

    @Override
    public void onCatalogReplaceExit() {
        MainVisualizationFragment.dismissCatalog(fragments());
    }

    @Override
    public void onConfigurationEnter(final Configuration configuration, final OverlayTracker.Tooltip tooltip) {
        MainVisualizationFragment.showPartChooser(fragments(), configuration, tooltip);
    }

    @Override
    public void onConfigurationExit() {
        MainVisualizationFragment.hidePartChooser(fragments());
    }

    @Override
    public void onRecapEnter(final RecapMode mode) {
        MainVisualizationFragment.showRecap(fragments(), mode);
    }

    @Override
    public void onRecapExit() {
        MainVisualizationFragment.hideRecap(fragments());
    }

    @Override
    public void onPoiEnter(final PointOfInformation pointOfInformation) {
    }

    @Override
    public void onPoiExit() {
    }

    @Override
    public void onProjectEditionEnter() {
        MainVisualizationFragment.showProjectMenu(fragments());
    }

    @Override
    public void onProjectEditionExit() {
        MainVisualizationFragment.hideProjectMenu(fragments());
    }

    @Override
    public void onSettingsEnter() {
        MainVisualizationFragment.showSettings(fragments());
    }

    @Override
    public void onSettingsExit() {
        MainVisualizationFragment.hideSettings(fragments());
    }

    @Override
    public void onScreenshotatorEnter() {
        MainVisualizationFragment.showScreenshotator(activity, fragments());
    }

    @Override
    public void onScreenshotatorExit() {
        MainVisualizationFragment.hideScreenshotator(activity, fragments());
    }

    @Override
    public void onThemesEnter() {
        MainVisualizationFragment.showPartChooser(fragments());
    }

    @Override
    public void onThemesExit() {
        MainVisualizationFragment.dismissPartChooser(fragments());
    }

    /** The white page photo: the camera's preview fills the screen under the controls. */
    @Override
    public void onWhitePageCameraOpened() {
        fragments().beginTransaction()
                .add(R.id.activity_container, new CameraFragment(), "camera_fragment_tag")
                .commit();
    }

    @Override
    public void onWhitePageCameraClosed() {
        MainVisualizationFragment.hideCameraFragment(fragments());
    }

    @Override
    public void onCaptureAllowedChanged(final boolean allowed) {
    }

    // endregion
}
