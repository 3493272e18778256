/*
 * Drives the overlay around the 3D visualization. It shows and removes side fragments by tag,
 * decides from the current project state which control buttons appear, and runs the centre
 * feedback panel, the screenshot panel and the external help pager. onAttach2 looks up the views,
 * attaches the feedback panel, the screenshot panel and the POI popup, and registers a HelpPager
 * with the configuration service; onDetach2 undoes this and drops every view reference, so the
 * instance methods that touch views expect to run between the two. Project state is read from
 * ApplicationController's configuration service at the moment of each call rather than kept here.
 * AR hints and drawing-control updates are posted to a Handler or to the root view instead of
 * being applied in the calling frame.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.ScreenshotatorFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.view.ScreenView;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.BrowserUtils;
import com.talrerel.osmose.android.util.HtmlUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewSwapListener;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.ViewUtils.AlphaTransition;
import com.talrerel.osmose.android.util.ViewUtils.AnimationCallback;
import com.talrerel.osmose.android.util.overlays.PopupController;
import com.talrerel.osmose.android.util.views.TalrerelAnimatedView;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.ar.marker.feedback.DistanceState;
import com.talrerel.osmose.ar.marker.feedback.OrientationState;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ViewListener;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.editor.state.EditorState;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.ADD_FURNITURE;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.DRAWING_CLEAR;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.DRAWING_REDO;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.DRAWING_UNDO;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POIC;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.POII;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.PROJECT_CREATE_ROOM;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.PROJECT_EDIT;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.REMOVE_FURNITURE;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.REPLACE_FURNITURE;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.SWITCH_AR;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.THEMES;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.TOP_VIEW;
import static com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton.WEB;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.CATALOG_REPLACEMENT_IN_VISUALIZATION;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.RECAP_CART;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.RECAP_ONLY;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.RECAP_SEND;
import static com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType.SETTINGS_IN_VISUALIZATION;
import static com.talrerel.osmose.android.util.AnimatorManager.AnimatedProperty.ALPHA;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationType.ALPHA_IN;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationType.ALPHA_OUT;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationType.FROM_SIDE_VERTICAL;
import static com.talrerel.osmose.android.util.ViewUtils.AnimationType.TO_THE_BOTTOM;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.FurnitureAction.ADD;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.FurnitureAction.REMOVE;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.FurnitureAction.REMOVE_OR_REPLACE;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.ToggleState.DISABLED;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.ToggleState.ENABLED;
import static com.talrerel.osmose.core.app.config.ConfigLoadOptions.ToggleState.HIDDEN;

/**
 * Helpers for the main visualization screen.
 */
public final class MainVisualizationFragment extends ViewAttachment {

    /* Attributes */
    Context context;
    /**
     * Root of the fragment's layout, set in onAttach2 and nulled in onDetach2; every view lookup
     * below starts from it.
     */
    View rootView;
    /**
     * Faded in and out only through animateOccultation.
     */
    ViewGroup occultationContainer;
    /**
     * The four button columns, rebuilt on each attach; VisualizationControls uses them to find
     * which column holds a button when one control is swapped for another.
     */
    VisualizationControls.ButtonLayouts layouts;
    /**
     * Pager of help pages: its visibility decides what hideExternalHelp does, and its current item
     * drives showNextHelpPage.
     */
    ViewPager externalHelp;

    /**
     * Sub-attachments created once per fragment and attached and detached along with it, so their
     * view fields hold values only while this fragment is attached.
     */
    final ScreenshotPanel screenshotPanel = new ScreenshotPanel();
    final FeedbackPanel feedbackPanel = new FeedbackPanel();
    final PopupController popupController = new PopupController("VisualisationPOIPopup");

    final Handler handler = new Handler();
    /**
     * Reserved for AR feedback, so postArFeedback can drop its own queued posts with
     * removeCallbacksAndMessages(null) without touching work queued elsewhere.
     */
    final Handler feedbackHandler = new Handler();

    /**
     * Owns the control button views (controlViews) and their shown or hidden state; updateControls
     * decides the states and this object applies them.
     */
    final VisualizationControls controls = new VisualizationControls();
    /** The screen following the configurator, while attached. */
    HelpPager helpPager;

    /** Targets of the screen's small listeners: the click forwarders and the runnables they post. */
    static final class PartChooserActivityListeners {
        /**
         * Holds only static methods and is never instantiated.
         */
        private PartChooserActivityListeners() {
        }

        /**
         * Runs the runnable; the (runnable, view) shape lets it serve as a click target.
         */
        static void callRunnable(final Runnable runnable, final View view) {
            runnable.run();
        }

        /** Runs the click's action, then brings the view smoothly in place once laid out again. */
        static void handleViewClick(final PartChooserActivityListeners owner, final View view, final Runnable runnable,
                                    final View clicked) {
            // The action runs within the click; the posted runnable runs later from the view's
            // message queue, after this handler has returned.
            runnable.run();
            view.post(DelayedViewRunnable.create(owner, view));
        }

        /**
         * Animates any translation back to zero over 200 ms, so a view that was offset returns to
         * its laid-out position.
         */
        static void smoothlyMoveTo(final PartChooserActivityListeners owner, final View view) {
            view.animate().translationX(0f).translationY(0f).setDuration(200L).start();
        }

        static void finish(final Activity activity, final View view) {
            activity.finish();
        }

        /**
         * The photo's edits, in a menu beside its edit control: the light (exposure correction) and the
         * mask, then the verticality of a photo or the page of a white page photo.
         */
        static void openDrawMenu(final Activity activity, final View view) {
            // Item ids are ActionType ordinals, and the click listener maps them back with
            // values()[id], so each entry sends exactly the action it was built with: for example,
            // the mask entry sends DRAWING_BEGIN to the configuration service.
            final android.widget.PopupMenu menu = new android.widget.PopupMenu(activity, view);
            // The mode is read when the menu opens: in FREEZE_WHITE_PAGE the third entry starts
            // white page editing, in any other mode it starts verticality editing.
            final boolean whitePage = ApplicationController.getConfigurationService().getProjectState().mode
                    == Mode3d.FREEZE_WHITE_PAGE;
            menu.getMenu().add(0, ActionSource.ActionType.EDIT_CAPTURE.ordinal(), 0, R.string.button_capture_edit_exposure);
            menu.getMenu().add(0, ActionSource.ActionType.DRAWING_BEGIN.ordinal(), 0, R.string.button_capture_edit_mask);
            menu.getMenu().add(0, (whitePage ? ActionSource.ActionType.WHITEPAGE_BEGIN : ActionSource.ActionType.VERTICALITY_BEGIN)
                    .ordinal(), 0, whitePage ? R.string.button_capture_edit_whitepage : R.string.button_capture_edit_verticality);
            menu.setOnMenuItemClickListener(item -> {
                ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.values()[item.getItemId()]);
                // Returning true marks the click as handled by this listener.
                return true;
            });
            menu.show();
        }

        /** Closes the screenshot panel. */
        static void hidePaneB(final View view) {
            // The container is looked up from the view's root, so any view in the same window can
            // close the panel.
            AlphaTransition.create(view.getRootView().findViewById(R.id.fragment_visualization_screenshot_container),
                    ALPHA_OUT).start();
        }

        /** Closes the panel the configurator shows. */
        static void hidePaneC(final View view) {
            ApplicationController.getConfigurationService().getToolbox().closeIfOpen();
        }

        static void updateToolbarAppearance(final View view) {
            // Flips the selected state on each call, so a selector-based background switches the
            // toolbar's look back and forth.
            view.setSelected(!view.isSelected());
        }
    }

    /* Static methods */
    static void showSettings(final FragmentManager fragmentManager) {
        // Added rather than replaced, so settings stack over whatever the right toolbox container
        // already holds; hideSettings finds it again by the same tag.
        final SettingsFragment settings = SettingsFragment.newInstance(SETTINGS_IN_VISUALIZATION);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, settings, "SettingsFragmentTag")
                .commit();
    }

    static void hideSettings(final FragmentManager fragmentManager) {
        // When no settings fragment is present nothing happens, so a second call is a no-op.
        final Fragment fragment = fragmentManager.findFragmentByTag("SettingsFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showScreenshotator(final BaseActivity baseActivity, final FragmentManager
            fragmentManager) {
        // The fragment goes into the activity's overlay container, which is then faded in;
        // hideScreenshotator fades that same container out.
        final ScreenshotatorFragment screenshotatorFragment = ScreenshotatorFragment.newInstance();
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(baseActivity.getOverlayContainer().getId(), screenshotatorFragment, "ScreenshotatorFragmentTag")
                .commit();

        AlphaTransition.create(baseActivity.getOverlayContainer(), ALPHA_IN).start();
    }

    static void hideScreenshotator(final BaseActivity baseActivity, final FragmentManager
            fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("ScreenshotatorFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(fragment)
                    .commit();

        }
        // The fade-out runs even when no fragment was found, so the overlay is hidden in either
        // case.
        AlphaTransition.create(baseActivity.getOverlayContainer(), ALPHA_OUT).start();
    }

    static void hideCameraFragment(final FragmentManager fragmentManager) {
        // Removed without custom animations, unlike the other panels; nothing happens when the tag
        // is absent.
        final Fragment fragment = fragmentManager.findFragmentByTag("camera_fragment_tag");

        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    static void hideCatalog(final FragmentManager fragmentManager) {
        // Removes the fragment added by showCatalog under the same tag, with the same slide
        // animations; no-op when absent.
        final Fragment fragment =  fragmentManager.findFragmentByTag("CatalogFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showCatalog(final FragmentManager fm, final Configuration
            configuration) {
        // Opened with the replacement screen type and a navigation state built from the given
        // configuration's collection.
        Fragment fragment = CatalogFragment.newInstance(0, CATALOG_REPLACEMENT_IN_VISUALIZATION,
                false, NavigationState.forCollection(configuration));

        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, fragment, "CatalogFragmentTag")
                .commit();
    }

    static void dismissCatalog(final FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("CatalogFragmentTag");
        if (fragment != null) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showRecap(final FragmentManager fm, final ViewListener.RecapMode style) {
        final RecapFragment recapFragment;
        // Each RecapMode maps to one recap screen type; only the cart mode also reports a screen
        // view to analytics, and any other mode throws before a transaction is begun.
        switch (style) {
            case NONE:
                recapFragment = RecapFragment.newInstance(RECAP_ONLY);
                break;
            case DIRECT_SEND:
                recapFragment = RecapFragment.newInstance(RECAP_SEND);
                break;
            case CART:
                AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.CART);
                recapFragment = RecapFragment.newInstance(RECAP_CART);
                break;
            default:
                throw new IllegalArgumentException("Unsupported recap style : " + style);
        }

        // The recap goes into the left toolbox container with the right-side slide animations,
        // while settings, catalog and part chooser use the right container.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.visualization_toolbox_left_container, recapFragment, "tooladdtocart_fragment_tag")
                .commit();
    }

    static void hideRecap(final FragmentManager fm) {
        // Removal uses the same animation pair as showRecap; no-op when no recap is present.
        final Fragment fragment = fm.findFragmentByTag("tooladdtocart_fragment_tag");
        if (fragment != null) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showPartChooser(final FragmentManager fragmentManager, final Configuration
            configuration, final OverlayTracker.Tooltip tooltip) {
        // Replaces whatever the right container holds (settings, catalog or an earlier chooser)
        // instead of stacking on it; the overload without a configuration adds instead.
        final Fragment replacementFragment =
                PartChooserFragment.newInstance(configuration, tooltip);

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.visualization_toolbox_right_container, replacementFragment, "PartChooserFragmentTag")
                .commit();
    }

    static void hidePartChooser(final FragmentManager fragmentManager) {
        // Finds the chooser by the tag both showPartChooser overloads use.
        final Fragment fragment = fragmentManager.findFragmentByTag("PartChooserFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showProjectMenu(final FragmentManager fm) {
        ProjectMenuFragment menu = ProjectMenuFragment.newInstance();
        // The fast slide animations make the project menu move quicker than the other panels.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast)
                .add(R.id.visualization_toolbox_left_container, menu, "tool_project_menu_fragment_tag")
                .commit();
    }

    static void hideProjectMenu(final FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("tool_project_menu_fragment_tag");
        if (fragment != null) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast)
                    .remove(fragment)
                    .commit();
        }
    }

    static void showPartChooser(final FragmentManager fm) {
        // Built without a configuration or tooltip and added on top of the right container's
        // content.
        final Fragment newFragment = PartChooserFragment.newInstance();

        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, newFragment, "PartChooserFragmentTag")
                .commit();
    }

    static void dismissPartChooser(final FragmentManager fm) {
        // No-op when no chooser is present.
        final Fragment fragment = fm.findFragmentByTag("PartChooserFragmentTag");
        if (fragment != null) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commit();
        }
    }

    /**
     * Common image request options.
     */
    static final RequestOptions imageOptions = new RequestOptions().placeholder(ResourceUtils.IMAGE_PLACEHOLDER);
    /**
     * Bypasses Glide's memory and disk caches, so each load reads the source again and an image
     * whose content changes under the same path is not served from a cache.
     */
    static final RequestOptions centeredImageOptions = new RequestOptions()
            .placeholder(ResourceUtils.IMAGE_PLACEHOLDER)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE);

    /**
     * Skipped when detached, because the panel's views are then null; the callback sets how the
     * fade-out is timed.
     */
    final void hideScreenshotPanel(final AnimationCallback speed) {
        if (attached) {
            final AlphaTransition t = AlphaTransition.create(screenshotPanel.container,
                    ALPHA_OUT);
            t.callback = speed;
            t.start();

            // Share and delete listeners are cleared, so taps during or after the fade trigger
            // nothing.
            screenshotPanel.shareButton.setOnClickListener(null);
            screenshotPanel.deleteButton.setOnClickListener(null);
        }
    }

    static void deleteScreenshot(final HelpPager host, final HelpPager.ScreenshotDialog dialog, final View view) {
        // When a screenshot file exists, the file is deleted and then the media store row whose
        // _data column equals its path is removed.
        final Optional<File> screenshot = ApplicationController.getConfigurationService().getScreenshots()
                .getFile();
        if (screenshot.isPresent()) {
            screenshot.get().delete();
            // Also drop the image from the media store
            host.getContext().getContentResolver()
                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                            new String[]{screenshot.get().getPath()});
        }
        // The dialog closes whether or not a screenshot existed.
        dialog.close();
    }

    static void shareScreenshot(final HelpPager host, final HelpPager.ScreenshotDialog dialog, final View view) {
        // The screenshot is read from the configuration service when the share starts; no file
        // means the dialog is told instead.
        final Optional<File> screenshot = ApplicationController.getConfigurationService().getScreenshots()
                .getFile();
        if (screenshot.isPresent()) {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // A file: URI throws FileUriExposedException from SDK 24: the app's FileProvider shares it.
            intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(host.getContext(),
                    host.getContext().getApplicationContext().getPackageName() + ".provider", screenshot.get()));
            // Lets the receiving app read the content URI from the provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            // The chooser lets the user pick the target app and is titled with the share string.
            host.startActivity(Intent.createChooser(intent,
                    host.getString(R.string.visualization_screenshot_share)));
        } else {
            dialog.onScreenshotMissing();
        }
    }

    @Override
    public final void onAttach2(final View rootView, final Bundle savedInstanceState) {
        // Root view and context are set first: every lookup below and the HelpPager cast read
        // them.
        this.rootView = rootView;
        this.context = this.rootView.getContext();

        occultationContainer = (ViewGroup) this.rootView.findViewById(R.id
                .fragment_visualization_occultation);
        externalHelp = (ViewPager) this.rootView.findViewById(R.id.fragment_visualization_external_help);

        // A new holder on each attach, so no view from an earlier layout survives.
        layouts = new VisualizationControls.ButtonLayouts();
        layouts.leftLayout = (TalrerelButtonLayout) this.rootView.findViewById(R.id
                .fragment_visualization_left_controls);
        layouts.rightLayout = (TalrerelButtonLayout) this.rootView.findViewById(R.id
                .fragment_visualization_right_controls);
        layouts.topLayout = (TalrerelButtonLayout) this.rootView.findViewById(R.id
                .fragment_visualization_top_controls);
        layouts.bottomLayout = (TalrerelButtonLayout) this.rootView.findViewById(R.id
                .fragment_visualization_bottom_controls);

        // Feedback layout (center)
        feedbackPanel.attach(rootView, savedInstanceState);

        // Screenshot panel
        screenshotPanel.attach(rootView, savedInstanceState);

        // The feedback panel is attached above, so applyMargins finds its container. Margins track
        // the side columns' widths: a left column measured at 96 px gives the feedback container a
        // 96 px left margin whenever the current layout enables margins.
        layouts.leftLayout.setSizeListener((width, height) -> {
            feedbackPanel.leftMargin = width;
            feedbackPanel.applyMargins();
        });
        layouts.rightLayout.setSizeListener((width, height) -> {
            feedbackPanel.rightMargin = width;
            feedbackPanel.applyMargins();
        });

        // POI Popup
        popupController.attach(rootView.findViewById(R.id.visualization_poi_container),
                savedInstanceState);
        popupController.setOffset(0, false);

        // The screen follows the configurator while attached.
        helpPager = new HelpPager((BaseActivity) context, this);
        // The HelpPager constructor cast requires the hosting activity to be a BaseActivity; the
        // instance registered here is the one onDetach2 unregisters.
        ApplicationController.getConfigurationService().registerListener(helpPager);
    }

    @Override
    public final void onDetach2() {
        // Unregisters before helpPager is nulled, so the same instance is removed from the
        // configuration service.
        ApplicationController.getConfigurationService().unregisterListener(helpPager);
        helpPager = null;
        rootView = null;
        occultationContainer = null;
        layouts = null;
        externalHelp = null;
        // Each sub-panel then drops its own view references.
        feedbackPanel.detach();
        screenshotPanel.detach();
        popupController.detach();
        context = null;
    }

    final void postDrawingActions() {
        // Does nothing when detached or outside the mask editor. The step list is read now, but
        // buttons change in a post on the root view. Example: steps [UNDO] enable undo and clear
        // and disable redo; an empty list disables all three.
        if (attached) {
            if (ApplicationController.getConfigurationService().getProjectState().mode.equals(Mode3d.MASK_EDITOR)) {
                // The mask editor publishes the steps it can take; clearing is offered with undoing.
                List<Object> actions = ApplicationController.getConfigurationService()
                        .getProjectState().editorSteps;
                rootView.post(() -> {
                    setControlEnabled(DRAWING_CLEAR, actions.contains(EditorState.Step.UNDO));
                    setControlEnabled(DRAWING_REDO, actions.contains(EditorState.Step.REDO));
                    setControlEnabled(DRAWING_UNDO, actions.contains(EditorState.Step.UNDO));
                });
            }
        }
    }

    /* Control helpers */
    final void updateControls(final AnimationCallback speed, final VisualizationControls
            .ControlButton... buttons) {

        // An empty vararg list updates every group below; otherwise only groups whose key button
        // is listed, so updateControls(speed, WEB) touches just the web link.
        final List<VisualizationControls.ControlButton> list = Arrays.asList(buttons);
        // One snapshot of the current load options serves every group below.
        final ConfigLoadOptions o = ApplicationController.getConfigurationService().getProjectState().current;

        //Top
        if (list.isEmpty() || list.contains(TOP_VIEW)) {
            final boolean hasPrice = o.project.displayPrice();
            // A name counts only when a project exists and its name is non-empty.
            final boolean hasName = o.hasProject() && !o.project.name().isEmpty();
            final Optional<Configuration> optSingle = o.singleSelection();
            final Optional<String> optString;
            // A single selection shows its furniture name, or no label when that name is null or
            // empty.
            if (optSingle.isPresent()) {
                final String furnitureName = optSingle.get().furniture().name();
                if (furnitureName != null && !furnitureName.isEmpty()) {
                    optString = Optional.of(furnitureName);
                } else {
                    optString = Optional.absent();
                }
            } else {
                boolean multi = o.isSelectionMode();
                // The selection is copied to a list only to count it.
                int selCount = Lists.newArrayList(o.selection).size();
                int totalCount = o.project.basicConfigurations().size();
                // Example: in selection mode with 3 selected, the label is "3 " followed by the
                // multiple-selection text; with 0 selected among 4 configurations it is the
                // no-selection text; other cases give no label.
                if (multi && selCount > 1) {
                    optString = Optional.of(selCount + " " + Model.instance().text(Strings
                            .CONFIGURATOR_SELECTION_MULTIPLE));
                } else if (selCount == 0 && totalCount > 0) {
                    optString = Optional.of(Model.instance().text(Strings
                            .CONFIGURATOR_SELECTION_NONE));
                } else {
                    optString = Optional.absent();
                }
            }
            final boolean isDefined = optString.isPresent();
            final ConfigLoadOptions.ToggleState toggle;
            // The selection toggle appears only in selection mode with more than one basic
            // configuration, checked when the toolbox is transparent and unchecked otherwise.
            if (o.isSelectionMode() && o.project.basicConfigurations().size() > 1) {
                toggle = (ApplicationController.getConfigurationService().getToolbox().isTransparent()) ?
                        ENABLED : DISABLED;
            } else {
                toggle = HIDDEN;
            }
            final boolean isToggleShown = !toggle.equals(HIDDEN);
            // The top view is shown when it has anything to display: price, name, selection label
            // or toggle.
            controls.updateControlState(TOP_VIEW, hasPrice || hasName || isDefined || isToggleShown, speed);

        /*
         * The top view is a specific layout, we update the button colors and secondary button text
         * (price) manually afterwards
         */
            final View topView = controls.getControlView(TOP_VIEW);
            if (topView != null) {
                // The top view's tag carries its TopViewHolder.
                final VisualizationControls.TopViewHolder holder = (VisualizationControls.TopViewHolder) topView.getTag();
                final VisualizationControls.TopViewHolder.PriceDisplayMode requestedMode;
                if (o.project.hasConfigurationWithVariants()) {
                    requestedMode = VisualizationControls.TopViewHolder.PriceDisplayMode.INDICATIVE_PRICE_VARIANTS;
                } else {
                    requestedMode = VisualizationControls.TopViewHolder.PriceDisplayMode.INDICATIVE_PRICE_SIMPLE;
                }
                // currentButton caches the last legend mode, so text and colour are reset only
                // when the mode changes; without a legend view this is skipped but the labels
                // below are still set.
                if (holder.priceLegend != null && !requestedMode.equals(holder.currentButton)) {
                    int newStringRes;
                    int newColorRes;
                    switch (requestedMode) {
                        case INDICATIVE_PRICE_SIMPLE:
                            newStringRes = R.string.indicative_price;
                            newColorRes = R.color.tertiaryTextColor;
                            break;
                        case INDICATIVE_PRICE_VARIANTS:
                            newStringRes = R.string.indicative_price_variants;
                            newColorRes = R.color.red_400;
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported legend type : " +
                                    requestedMode.name());
                    }
                    holder.priceLegend.setText(newStringRes);
                    holder.priceLegend.setTextColor(ResourceUtils.getColor(holder
                            .priceLegend.getContext(), newColorRes));

                    // cache current mode
                    holder.currentButton = requestedMode;
                }
                // Each hidden label gets an empty string, so stale text is never left behind.
                holder.setSecondaryLabel(hasPrice, hasPrice ? o.project
                        .getTotalPriceAsStringWithMoneySymbol() : "");
                holder.setLabel(hasName, hasName ? o.project.name() : "");
                holder.setSelectionLabel(isDefined, isDefined ? optString.get() : "");
                holder.setSelectionChecked(isToggleShown, toggle.equals(ENABLED));
            }
        }

        //Theme
        if (list.isEmpty() || list.contains(THEMES)) {
            // Themes are offered only in the main room.
            final boolean isMainRoom = o.isMainRoom();
            updateControl(THEMES, isMainRoom, speed);
        }

        //Switch AR room/project mode
        if (list.isEmpty() || list.contains(SWITCH_AR)) {
            // Capture is offered when the app configuration enables AR on rooms, or when the
            // project has no room configuration.
            final boolean displayCapture = CacheContext.appConfiguration().enableArOnRooms
                    || !o.project.roomConfiguration(false).isPresent();
            updateControl(SWITCH_AR, displayCapture, speed);
        }

        //Add/Remove furniture
        if (list.isEmpty() || list.contains(ADD_FURNITURE)) {
            final ConfigLoadOptions.FurnitureAction action;
            // Example: in selection mode, nothing selected gives ADD; one selected piece whose
            // furniture has a collection gives REMOVE_OR_REPLACE; two selected give REMOVE.
            // Outside selection mode both add and remove are hidden.
            if (o.isSelectionMode()) {
                List<Configuration> selection = o.selectedConfigurations();
                if (selection.size() == 0) {
                    action = ADD;
                } else if (selection.size() == 1 && selection.get(0).furniture().hasCollection()) {
                    action = REMOVE_OR_REPLACE;
                } else {
                    action = REMOVE;
                }
            } else {
                action = ConfigLoadOptions.FurnitureAction.DISABLED;
            }

            switch (action) {
                case ADD:
                    controls.updateControlState(ADD_FURNITURE, true, speed);
                    // The add button takes back the slot the remove button held.
                    controls.replaceControl(layouts, REMOVE_FURNITURE, ADD_FURNITURE);
                    break;
                case REMOVE:
                case REMOVE_OR_REPLACE:
                    controls.updateControlState(ADD_FURNITURE, true, speed);
                    // Remove is always offered here; replace is added only for a single item with
                    // a collection.
                    final List<VisualizationControls.ControlButton> values = Lists.newArrayList(REMOVE_FURNITURE);
                    if (action.equals(REMOVE_OR_REPLACE)) {
                        values.add(REPLACE_FURNITURE);
                    }
                    // The remove buttons take the add button's slot while it is still in a column,
                    // otherwise they replace the existing remove button, so repeated updates keep
                    // a single slot.
                    final VisualizationControls.ControlButton target = VisualizationControls.findLayout(layouts, ADD_FURNITURE) != null ?
                            ADD_FURNITURE : REMOVE_FURNITURE;
                    controls.replaceControls(layouts, target, values);
                    break;
                default:
                    // Both buttons are hidden, whichever one currently holds the slot.
                    controls.updateControlState(ADD_FURNITURE, false, speed);
                    controls.updateControlState(REMOVE_FURNITURE, false, speed);
            }
        }

        //Add room / edit
        if (list.isEmpty() || list.contains(PROJECT_CREATE_ROOM)) {
            // Create-room and edit share one slot: a project swaps in edit, no project swaps in
            // create-room, and either is shown only when the project can be edited.
            if (o.hasProject()) {
                controls.replaceControl(layouts, PROJECT_CREATE_ROOM, PROJECT_EDIT);
                updateControl(PROJECT_EDIT, o.canEditProject(), speed);
            } else {
                controls.replaceControl(layouts, PROJECT_EDIT, PROJECT_CREATE_ROOM);
                updateControl(PROJECT_CREATE_ROOM, o.canEditProject(), speed);
            }
        }

        //Center content
        if (list.isEmpty() || list.contains(POIC)) {
            // Shown only when the current options have centre content.
            updateControl(POIC, o.hasCenterContent(), speed);
        }

        //Manage POI Uninitialized
        if (list.isEmpty() || list.contains(POII)) {
            // Shown only when a POI is still uninitialized.
            updateControl(POII, o.hasUninitializedPoi(), speed);
        }

        //Web link
        if (list.isEmpty() || list.contains(WEB)) {
            final boolean enabled;
            Optional<Configuration> optSingle = o.singleSelection();
            // The web link needs a single selection that is not a room, has furniture, and whose
            // furniture has a URL.
            enabled = optSingle.isPresent() && !optSingle.get().isRoom() &&
                    optSingle.get().hasFurniture() &&
                    optSingle.get().furniture().hasUrl();
            updateControl(WEB, enabled, speed);
        }
    }

    final void updateControl(final VisualizationControls.ControlButton button, final boolean visible, final AnimationCallback
            speed) {
        // A one-call wrapper so callers in this class need not reach into controls.
        controls.updateControlState(button, visible, speed);
    }

    private void setControlEnabled(final VisualizationControls.ControlButton ref, final boolean enabled) {
        // controlViews holds only created button views, so a button never built is skipped.
        final View sourceView = controls.controlViews.get(ref);
        if (sourceView != null) {
            sourceView.setEnabled(enabled);
        }
    }

    final View getControlView(final VisualizationControls.ControlButton ref) {
        return controls.getControlView(ref);
    }

    /* External HELP panel helpers */
    final boolean hideExternalHelp(final ScreenView screenView) {
        // Returns whether the help was visible; when it was not, nothing else happens.
        final boolean externalHelpVisible = externalHelp.getVisibility() == View.VISIBLE;

        if (externalHelpVisible) {
            AlphaTransition.create(externalHelp, ALPHA_OUT).start();

            // Passes the configurator screen id to AppSettings.disableScreenHelp, then calls
            // AppSettings.enableHelp.
            AppSettings.disableScreenHelp("CONFIGURATOR_SCREEN_ID");

            AppSettings.enableHelp();
            screenView.containsItem("MainVisualizationFragmentStepByStepHelp");
        }

        return externalHelpVisible;
    }

    void closeStepByStepHelp(final AnimationCallback speed, final ScreenView screenView) {
        // Refreshes every control group (no buttons passed), then in the mask editor re-reads the
        // drawing steps.
        updateControls(speed);
        screenView.containsItem("MainVisualizationFragmentStepByStepHelp");
        if (ApplicationController.getConfigurationService().getProjectState().mode.equals(Mode3d.MASK_EDITOR)) {
            postDrawingActions();
        }
    }

    void showNextHelpPage(final ScreenView screenView, final HelpPager helpPager,
                          final HelpPagerAdapter.Item item) {
        // Example: with 3 pages and page 2 current, next is 3, above the last index 2, so the help
        // closes and helpPager refreshes; from page 1 it moves to page 2. The pager needs an
        // adapter.
        final int next = externalHelp.getCurrentItem() + 1;
        // Past the last page: close the help
        if (next > externalHelp.getAdapter().getCount() - 1) {
            hideExternalHelp(screenView);
            helpPager.refreshHelp();
        } else {
            externalHelp.setCurrentItem(next);
        }
    }

    void animateOccultation(final ViewUtils.AnimationType type) {
        // Running animators on the container are cancelled first, so the new fade does not compete
        // with an unfinished one.
        AnimatorManager.cancelAll(occultationContainer);
        AlphaTransition.create(occultationContainer, type).start();
    }

    /* Feedback helpers */
    void updateFeedback(final Activity activity) {
        // Skipped while the panel is detached. Each listed view state picks one feedback layout;
        // any other state fades the panel out and empties it.
        if (feedbackPanel.attached) {
            final ViewStateController.ViewState state = ApplicationController.getConfigurationService()
                    .getProjectState().viewState;
            switch (state) {
                case VIEW_360_OPENED:
                    feedbackPanel.showGesturesHelp(activity);
                    break;
                case SEARCHING_MARKER:
                    feedbackPanel.showSearchingMarker(activity);
                    break;
                case INITIALIZING_AR:
                    feedbackPanel.showMarkerFound(activity);
                    // After the marker-found layout sets foundText and the arrows, the first hint is
                    // applied at once: the tracker reports no distance, so the user is asked to step back.
                    postArFeedback(DistanceState.DISTANCE_NOT_ENOUGH, OrientationState.ORIENTATION_NOT_ENOUGH);
                    break;
                case WHITE_PAGE_CAMERA:
                    feedbackPanel.showWhitePageCamera(activity);
                    break;
                case WHITE_PAGE_EDITION_STEP1:
                    feedbackPanel.showWhitePageEditionStep1(activity);
                    break;
                case WHITE_PAGE_EDITION_STEP2:
                    feedbackPanel.showWhitePageEditionStep2(activity);
                    break;
                default:
                    feedbackPanel.clear(true);
                    break;
            }
        }
    }

    final void postArFeedback(final DistanceState distance, final OrientationState orientation) {
        // Drops any feedback post still queued, so only the latest distance and orientation are
        // applied.
        feedbackHandler.removeCallbacksAndMessages(null);
        final FeedbackPanel panel = this.feedbackPanel;
        feedbackHandler.post(() -> {
            // foundText is set only by the marker-found layout and cleared on every layout change
            // or detach, so hints that arrive for another layout are ignored.
            if (panel.attached && panel.foundText != null) {
                switch (distance) {
                    case DISTANCE_NOT_ENOUGH:
                        AlphaTransition.create(panel.arrowLeft, ALPHA_IN).start();
                        AlphaTransition.create(panel.arrowRight, ALPHA_IN).start();
                        ViewUtils.setTextAnimated(panel.foundText,
                                panel.foundText.getResources().getString(R.string.visualization_feedback_marker_found_distance));
                        break;
                    case DISTANCE_ENOUGH:
                        // With enough distance the arrows fade out and stay hidden (fillAfter) and
                        // the orientation hint shows, but only while orientation is not enough;
                        // any other orientation leaves the panel as it is.
                        if (orientation.equals(OrientationState.ORIENTATION_NOT_ENOUGH)) {
                            final AlphaTransition hideLeft = AlphaTransition.create(panel.arrowLeft, ALPHA_OUT);
                            hideLeft.fillAfter = true;
                            hideLeft.start();
                            final AlphaTransition hideRight = AlphaTransition.create(panel.arrowRight, ALPHA_OUT);
                            hideRight.fillAfter = true;
                            hideRight.start();
                            ViewUtils.setTextAnimated(panel.foundText,
                                    panel.foundText.getResources().getString(R.string.visualization_feedback_marker_found_orientation));
                        }
                        break;
                    // Other distance states change nothing.
                    default:
                        break;
                }
            }
        });
    }

    /* Screenshot panel helpers */
    static final class ScreenshotPanel extends ViewAttachment {
        /**
         * View references looked up from the root on attach and nulled on detach; they hold values
         * only in between.
         */
        View container;
        TalrerelImageView image;
        View deleteButton;
        View shareButton;
        View closeButton;

        @Override
        public final void onAttach2(View rootView, Bundle savedInstanceState) {
            container = rootView.findViewById(R.id.fragment_visualization_screenshot_container);
            image = (TalrerelImageView) rootView.findViewById(R.id.fragment_visualization_screenshot_image);
            deleteButton = rootView.findViewById(R.id.fragment_visualization_screenshot_delete);
            shareButton = rootView.findViewById(R.id.fragment_visualization_screenshot_share);
            closeButton = rootView.findViewById(R.id.fragment_visualization_screenshot_close);
        }

        @Override
        public final void onDetach2() {
            container = null;
            image = null;
            deleteButton = null;
            shareButton = null;
            closeButton = null;
        }
    }

    /* Feedback panel */
    static final class FeedbackPanel extends ViewAttachment {
        /**
         * Parent of the feedback layouts; its side margins follow the button columns when the
         * current layout enables them.
         */
        private ViewGroup container;
        /**
         * These are set only by the layouts that contain them and cleared by resetViews, so null
         * means the current layout lacks them.
         */
        private TalrerelAnimatedView arrowLeft;
        private TalrerelAnimatedView arrowRight;
        private View finalizeButton;
        private View takePhotoButton;
        private TextView foundText;

        /**
         * Layout inflated by the latest setLayout and shown by showCurrentView.
         */
        View currentView;
        /**
         * Chosen per layout in setLayout: true keeps the content between the side columns, false
         * lets it span the full width.
         */
        private boolean marginsEnabled;
        /**
         * Widths reported by the side columns' size listeners; they are kept while margins are
         * disabled, so re-enabling needs no new measure.
         */
        private int leftMargin;
        private int rightMargin;
        /**
         * Set while the search actions are open, so a caller can close them through
         * runPendingAction.
         */
        Runnable pendingAction;

        private FeedbackPanel() {}

        @Override
        public final void onAttach2(View rootView, Bundle savedInstanceState) {
            container = (ViewGroup) rootView.findViewById(R.id.fragment_visualization_centerview);
        }

        @Override
        public final void onDetach2() {
            container = null;
            // Clears the layout-specific views too, so no hint can reach a detached layout.
            resetViews();
        }

        private void resetViews() {
            currentView = null;
            arrowLeft = null;
            arrowRight = null;
            foundText = null;
            finalizeButton = null;
            takePhotoButton = null;
        }

        private void applyMargins() {
            // The container's layout params must be MarginLayoutParams; they are reassigned so the
            // new margins take effect.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            if (marginsEnabled) {
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
            } else {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
            container.setLayoutParams(layoutParams);
        }

        /**
         * Runs the pending action at most once, clears it, and reports whether there was one.
         */
        final boolean runPendingAction() {
            final boolean ran;
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
                ran = true;
            } else {
                ran = false;
            }
            return ran;
        }

        private void showSearchingMarker(final Activity activity) {
            setLayout(activity, R.layout.fragment_visualization_user_feedback_search, true);
            ((TalrerelAnimatedView) currentView.findViewById(R.id.fragment_visualization_feedback_search_sight))
                    .setPainter(new TalrerelAnimatedView.SightPainter(activity.getResources()
                            .getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_size),
                            activity.getResources()
                                    .getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_thickness)));
            // The actions panel sits inside the search layout and is revealed by tapping the
            // marker.
            final View actions = currentView.findViewById(R.id.fragment_visualization_feedback_search_actions);
            // Actions start hidden at the bottom
            final AlphaTransition hideActions = AlphaTransition.create(actions, TO_THE_BOTTOM);
            // The INSTANT callback hides them without visible motion, so the first reveal starts
            // from the bottom.
            hideActions.callback = AnimationCallback.INSTANT;
            hideActions.start();
            // Slides the actions back down, stops the whole view from catching taps and clears
            // pendingAction, so closing by back, by tapping elsewhere or through runPendingAction
            // ends in the same state.
            final Runnable closeActions = () -> {
                AlphaTransition.create(actions, TO_THE_BOTTOM).start();
                currentView.setOnClickListener(null);
                currentView.setClickable(false);
                pendingAction = null;
            };
            currentView.findViewById(R.id.fragment_visualization_feedback_search_marker)
                    .setOnClickListener(v -> {
                        AlphaTransition.create(actions, FROM_SIDE_VERTICAL).start();
                        // While the actions are open, a tap anywhere on the feedback view closes
                        // them.
                        currentView.setOnClickListener(clicked -> closeActions.run());
                        pendingAction = closeActions;
                    });
            actions.findViewById(R.id.fragment_visualization_feedback_search_back)
                    .setOnClickListener(v -> closeActions.run());
            actions.findViewById(R.id.fragment_visualization_feedback_search_mail).setOnClickListener(v -> {
                // A send intent with mailto data and HTML text: the subject comes from resources,
                // and the body links to the marker URL, labelled with its displayed form.
                final Intent intent = new Intent("android.intent.action.SEND", Uri.parse("mailto:"));
                intent.setType("text/html");
                intent.putExtra("android.intent.extra.SUBJECT",
                        activity.getString(R.string.visualization_feedback_search_email_marker_subject));
                intent.putExtra("android.intent.extra.TEXT",
                        HtmlUtils.fromHtml("<a href=\"" + CacheContext.appConfiguration().markerUrl + "\">"
                                + CacheContext.appConfiguration().displayedMarkerUrl + "</a>"));
                activity.startActivity(intent);
            });
            // The print entry opens the marker URL through BrowserUtils.
            actions.findViewById(R.id.fragment_visualization_feedback_search_print).setOnClickListener(v ->
                    BrowserUtils.open(activity, CacheContext.appConfiguration().markerUrl));
            showCurrentView();
        }

        private void showGesturesHelp(final Context context) {
            setLayout(context, R.layout.fragment_visualization_help_viewer_gestures, true);
            // A tap anywhere on the gestures help resets the 360 view.
            currentView.setOnClickListener(v ->
                    ApplicationController.getConfigurationService().getToolbox().reset360View());
            showCurrentView();
        }

        private void showMarkerFound(final Context context) {
            setLayout(context, R.layout.fragment_visualization_user_feedback_found, true);
            // References kept so postArFeedback can animate the arrows and change the text.
            arrowLeft = (TalrerelAnimatedView) currentView.findViewById(R.id.fragment_visualization_feedback_found_arrow_left);
            arrowRight = (TalrerelAnimatedView) currentView.findViewById(R.id.fragment_visualization_feedback_found_arrow_right);
            foundText = (TextView) currentView.findViewById(R.id.fragment_visualization_feedback_found_text);
            // One painter serves both arrows.
            final TalrerelAnimatedView.ArrowPainter painter = new TalrerelAnimatedView.ArrowPainter(currentView.getResources()
                    .getDimensionPixelSize(R.dimen.visualization_feedback_arrow_thickness));
            arrowLeft.setPainter(painter);
            arrowRight.setPainter(painter);
            showCurrentView();
        }

        private void showWhitePageCamera(final Context context) {
            // false gives a full-width layout without side margins, as for both white page edition
            // steps.
            setLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_camera, false);
            showCurrentView();
        }

        private void showWhitePageEditionStep1(final Context context) {
            setLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_edition_step1, false);
            // Taking a photo sends WHITEPAGE_OPEN_CAMERA to the configuration service.
            takePhotoButton = currentView.findViewById(R.id.fragment_visualization_whitepage_take_photo);
            takePhotoButton.setOnClickListener(v -> ApplicationController.getConfigurationService()
                    .onAction(ActionSource.ActionType.WHITEPAGE_OPEN_CAMERA));
            showCurrentView();
        }

        private void showWhitePageEditionStep2(final Context context) {
            setLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_edition_step2, false);
            finalizeButton = currentView.findViewById(R.id.fragment_visualization_whitepage_finalize);
            // Finalizing sends WHITEPAGE_VALIDATE; the photo button below works as in step 1.
            finalizeButton.setOnClickListener(v -> ApplicationController.getConfigurationService()
                    .onAction(ActionSource.ActionType.WHITEPAGE_VALIDATE));
            takePhotoButton = currentView.findViewById(R.id.fragment_visualization_whitepage_take_photo);
            takePhotoButton.setOnClickListener(v -> ApplicationController.getConfigurationService()
                    .onAction(ActionSource.ActionType.WHITEPAGE_OPEN_CAMERA));
            showCurrentView();
        }

        final void clear(final boolean animate) {
            // View references and the pending action are always dropped, animated or not.
            resetViews();
            pendingAction = null;
            if (animate) {
                // Fades the container out and empties it at the end; an empty container is left as
                // it is. Without animation the old child stays in place.
                if (container.getChildCount() > 0) {
                    final AlphaTransition alphaTransition = AlphaTransition.create(container, ALPHA_OUT);
                    alphaTransition.endAction = container::removeAllViews;
                    alphaTransition.start();
                }
            }
        }

        private void setLayout(final Context context, final int layoutRes, boolean leftRightVisible) {
            // clear(false) keeps the old child in the container, so showCurrentView can fade it
            // out.
            clear(false);

            marginsEnabled = leftRightVisible;
            // Inflated with the container's layout params but not attached; showCurrentView adds
            // it.
            currentView = LayoutInflater.from(context).inflate(layoutRes, container, false);
        }


        private void showCurrentView() {
            AnimatorManager.cancelAll(container);

            // A displayed child fades out over 100 ms and ViewSwapListener receives the container
            // and the new view; with no child, the new view is added at alpha 0 and fades to 1
            // over 200 ms.
            final View displayedView = container.getChildAt(0);
            if (displayedView != null) {
                final ObjectAnimator out = AnimatorManager.animate(displayedView, ALPHA, displayedView.getAlpha(), 0f).setDuration(100);
                out.addListener(new ViewSwapListener(out, container, currentView));
                out.start();
            } else {
                container.removeAllViews();
                currentView.setAlpha(0f);
                container.addView(currentView);
                AnimatorManager.animate(currentView, ALPHA, currentView.getAlpha(), 1f).setDuration(200).start();
            }

            // Fades the container back in, since clear(true) may have faded it out, then applies
            // the new layout's margins.
            AlphaTransition.create(container, ALPHA_IN).start();
            applyMargins();
        }
    }
}
