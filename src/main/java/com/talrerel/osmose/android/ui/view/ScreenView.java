/*
 * Declares what a screen's view offers, beyond the ProjectCallback it extends. It creates a
 * ScreenFragment for a ScreenType and attaches a PartChooserScreen. It binds, removes and checks
 * items by primary key, and sets toolbar actions, title, messages, visibility and enabled state.
 * It also sets content offset and height, and exposes its layout id, root view, container id and
 * content ViewGroup.
 */
package com.talrerel.osmose.android.ui.view;

import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.core.app.callback.ProjectCallback;
import com.talrerel.osmose.core.analytics.ApplicationConfig;

public interface ScreenView extends ProjectCallback {

    ScreenFragment createScreen(ScreenFragment.ScreenType type);

    void attachActivity(PartChooserScreen activity);

    void showCrouton(CroutonBuilder.CroutonConfig config);

    void showText(CharSequence text);

    void bindItem(Object primaryKey);

    void setToolbarActions(ApplicationConfig.PanelType... panelTypes);

    void setTitle(CharSequence title);

    void removeItem(Object primaryKey);

    void setVisible(boolean visible);

    void setEnabled(boolean enabled);

    boolean containsItem(Object primaryKey);

    void setContentOffset(int offset);

    void setContentHeight(int height);

    int getLayoutId();

    View getRootView();

    int getContainerId();

    ViewGroup getContentView();
}
