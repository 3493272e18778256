package com.talrerel.osmose.android.activities.screenshotator;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

/**
 * Base of the app's screen fragments: their display mode and screen type (from the arguments), the
 * subscriptions disposed with the fragment and the host, through which a fragment finds the
 * controller of a screen type and asks for help and error messages.
 */
public abstract class BaseCatalogFragment extends Fragment {

    private static final String DISPLAY_MODE_KEY = "BASE_CATALOG_DISPLAY_MODE_KEY";
    private static final String SCREEN_TYPE_KEY = "BASE_CATALOG_SCREEN_TYPE_KEY";

    /** Where the screen is shown: in its activity or in the drawer. */
    public enum DisplayMode {
        NORMAL,
        DRAWER
    }

    protected DisplayMode displayMode = DisplayMode.NORMAL;
    protected ScreenFragment.ScreenType screenType;
    /** Loads of this fragment by key; all disposed when the fragment is destroyed. */
    protected final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
    /** The activity's services, set between onAttach and onDetach. */
    protected Host host;

    public static void putArguments(final Bundle bundle, final DisplayMode mode, final ScreenFragment.ScreenType type) {
        bundle.putSerializable(DISPLAY_MODE_KEY, mode);
        bundle.putSerializable(SCREEN_TYPE_KEY, type);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        host = new Host(this);
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(DISPLAY_MODE_KEY)) {
            displayMode = (DisplayMode) arguments.getSerializable(DISPLAY_MODE_KEY);
            screenType = (ScreenFragment.ScreenType) arguments.getSerializable(SCREEN_TYPE_KEY);
        }
    }

    @Override
    public void onDestroy() {
        subscriptions.disposeAll();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    /** @return True when the fragment used the back press. */
    public boolean onBackPressed() {
        return false;
    }

    /** Whether the screen may be folded away by its host; a screen that can't says so. */
    public boolean isCollapsible() {
        return true;
    }

    /**
     * The app's panels that changed (see BaseActivity.hidePanels); none means all of them. The
     * screens that show one of them refresh it.
     */
    public void onEvents(final ApplicationConfig.PanelType... events) {
    }

    /** Shows the help of the topic when this screen has one; false lets a parent screen try. */
    public boolean onShowcaseRequested(final Object topic) {
        return false;
    }

    public void hidePanels(final ApplicationConfig.PanelType... panels) {
        host.hidePanels(panels);
    }

    protected void setTitle(final CharSequence title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** Space kept below the screen's content, e.g. for the buttons over it. */
    protected void setBottomPadding(final int padding) {
        final View view = getView();
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
        }
    }

    protected void configureRecycler(final RecyclerConfigurator configurator) {
        configurator.apply();
    }

    /**
     * What the hosting activity gives its screens: the controllers by screen type, help showcases,
     * messages and the views the home screen shows its help and video over.
     */
    public static final class Host {
        private final BaseCatalogFragment fragment;

        Host(final BaseCatalogFragment fragment) {
            this.fragment = fragment;
        }

        private BaseActivity activity() {
            return (BaseActivity) fragment.getActivity();
        }

        public Object getController(final ScreenFragment.ScreenType type) {
            return activity().getController(type);
        }

        /**
         * Shows a screen's help once: the fragment, then the screens holding it, are asked to show
         * it, while the help of that screen is still enabled in the settings.
         */
        public void showHelp(final String topic) {
            if (AppSettings.isScreenHelpEnabled(topic)) {
                for (Fragment current = fragment; current != null; current = current.getParentFragment()) {
                    if (current instanceof BaseCatalogFragment
                            && ((BaseCatalogFragment) current).onShowcaseRequested(topic)) {
                        return;
                    }
                }
            }
        }

        public void showError(final ErrorReport.ErrorType error) {
            activity().showError(error);
        }

        public void showError(final String message) {
            activity().showError(message);
        }

        public void showMessage(final CroutonBuilder.CroutonConfig message) {
            activity().showCrouton(message);
        }

        public void hidePanels(final ApplicationConfig.PanelType... panels) {
            activity().hidePanels(panels);
        }

        /** The view help videos are shown in. */
        public View getVideoView() {
            return activity().getOverlayContainer();
        }

        /** The view the help about the app's menu points at. */
        public View getHelpView() {
            return activity().getContainerView();
        }
    }
}
