package com.talrerel.osmose.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.bridge.AndroidController;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.Refreshable;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.view.ScreenView;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.PermissionUtils;
import com.talrerel.osmose.android.util.StoreModeTimer;
import com.talrerel.osmose.core.analytics.ApplicationConfig.PanelType;
import com.talrerel.osmose.core.app.error.ErrorReport;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of every screen activity: hosts the screen controllers by their screen type, tells the
 * Android controller which activity is current, and runs the store mode timer while it is shown.
 */
public abstract class BaseActivity extends AppCompatActivity implements ScreenView {

    /** The shared store mode timer (its members are static). */
    public static StoreModeTimer storeModeTimer;

    /** Margins, in pixels, of the panels shown over the screen. */
    public static final class Margins {
        public static final int FULLSCREEN = 1;
        public static final int DEFAULT = 16;

        private Margins() {
        }
    }

    private final SparseArray<ScreenFragment> controllers = new SparseArray<>();
    /** The keys of the items (such as a help overlay) bound to this screen. */
    private final Set<Object> boundItems = new HashSet<>();

    /** True when the panels hold one of the given types, or when no type is given (full update). */
    public static boolean containsPanel(final PanelType type, final PanelType... panels) {
        if (type == null || panels.length == 0) {
            return true;
        }
        for (final PanelType panel : panels) {
            if (panel == type) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsEvent(final PanelType type, final PanelType... events) {
        return containsPanel(type, events);
    }

    public static boolean hasPanels(final PanelType type, final PanelType... panels) {
        return containsPanel(type, panels);
    }

    /** Layout of the activity; it holds the container and the overlay container. */
    @Override
    public int getLayoutId() {
        return R.layout.activity_base;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        AndroidController.setCurrentActivity(this);
    }

    /** Registers the controller of a screen type, attached to this activity. */
    public final void addController(final ScreenFragment.ScreenType type, final ScreenFragment controller) {
        controllers.put(type.key(), controller);
        controller.attachActivity(this);
    }

    public final ScreenFragment getController(final ScreenFragment.ScreenType type) {
        return controllers.get(type.key());
    }

    @Override
    public ScreenFragment createScreen(final ScreenFragment.ScreenType type) {
        return getController(type);
    }

    /** Adds the screen's AR help, hidden, over the container. */
    @Override
    public void attachActivity(final PartChooserScreen screen) {
        PartChooserScreen.ViewHelper.attach(screen.activity, getContainerView());
    }

    @Override
    public void bindItem(final Object primaryKey) {
        boundItems.add(primaryKey);
    }

    @Override
    public void removeItem(final Object primaryKey) {
        boundItems.remove(primaryKey);
    }

    @Override
    public boolean containsItem(final Object primaryKey) {
        return boundItems.contains(primaryKey);
    }

    @Override
    public void setToolbarActions(final PanelType... panelTypes) {
        refreshPanels(panelTypes);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        getContainerView().setEnabled(enabled);
    }

    @Override
    public void setContentOffset(final int offset) {
        getContainerView().setPadding(0, offset, 0, 0);
    }

    @Override
    public void setContentHeight(final int height) {
        getContainerView().getLayoutParams().height = height;
        getContainerView().requestLayout();
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView();
    }

    @Override
    public int getContainerId() {
        return R.id.activity_container;
    }

    @Override
    public ViewGroup getContentView() {
        return getContainerView();
    }

    /** Height of the activity's bar (0 without one), kept free below the configurator's canvases. */
    public int getBarHeight() {
        return getSupportActionBar() != null ? getSupportActionBar().getHeight() : 0;
    }

    public View getOverlayContainer() {
        return findViewById(R.id.activity_overlay_container);
    }

    public ViewGroup getContainerView() {
        return (ViewGroup) findViewById(R.id.activity_container);
    }

    public final void showError(final ErrorReport.ErrorType error) {
        showError(error.message != null ? error.message
            : error.cause != null && error.cause.getMessage() != null ? error.cause.getMessage()
            : getString(R.string.error_unknown));
    }

    @Override
    public void onError(final ErrorReport.ErrorType error) {
        showError(error);
    }

    @Override
    public void showText(final CharSequence text) {
        showError(text.toString());
    }

    /** Errors also come from the engine's thread: the message is shown on the UI thread. */
    public void showError(final String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** Shows the crouton's layout with its message at the top of the overlay container. */
    @Override
    public void showCrouton(final CroutonBuilder.CroutonConfig config) {
        final ViewGroup overlay = (ViewGroup) getOverlayContainer();
        final View crouton = getLayoutInflater().inflate(config.layoutId, overlay, false);
        ((TextView) (crouton instanceof TextView ? crouton : crouton.findViewById(R.id.crouton_message_text))).setText(config.message);
        if (config.buttonListener != null) {
            final TextView button = crouton.findViewById(R.id.crouton_message_button);
            button.setText(config.buttonText);
            button.setOnClickListener(config.buttonListener);
        }
        overlay.addView(crouton, 0);
        if (!config.persistent) {
            crouton.postDelayed(() -> overlay.removeView(crouton), config.durationMs > 0 ? config.durationMs : 3000);
        }
    }

    /** Refreshes the controllers, then tells the screens shown (BaseCatalogFragment.onEvents, on the UI thread) which panels changed. */
    public void refreshPanels(final PanelType[] panels) {
        for (int i = 0; i < controllers.size(); i++) {
            if (controllers.valueAt(i) instanceof Refreshable) {
                ((Refreshable) controllers.valueAt(i)).refresh();
            }
        }
        runOnUiThread(() -> sendEvents(getSupportFragmentManager(), panels));
    }

    private static void sendEvents(final FragmentManager manager, final PanelType[] panels) {
        for (final Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BaseCatalogFragment) {
                ((BaseCatalogFragment) fragment).onEvents(panels);
            }
            if (fragment.isAdded()) {
                sendEvents(fragment.getChildFragmentManager(), panels);
            }
        }
    }

    public void hidePanels(final PanelType... panels) {
        refreshPanels(panels);
    }

    public void showPanels(final PanelType panel) {
        refreshPanels(new PanelType[]{panel});
    }

    /** Result of a background task run for this activity (e.g. clearing the cache): shown when it is an error. */
    public void handleResult(final Object result) {
        if (result instanceof Throwable) {
            showError(ErrorReport.from((Throwable) result).error);
        }
    }

    /** Android's answer to a permission request: the task kept for it runs once granted. */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidController.setCurrentActivity(this);
        StoreModeTimer.start(this);
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).onResume();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        StoreModeTimer.restart();
    }

    @Override
    protected void onPause() {
        StoreModeTimer.stop();
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).onStop();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        for (int i = 0; i < controllers.size(); i++) {
            if (controllers.valueAt(i).handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        for (int i = 0; i < controllers.size(); i++) {
            controllers.valueAt(i).onDestroy();
        }
        AndroidController.removeActivity(this);
        super.onDestroy();
    }
}
