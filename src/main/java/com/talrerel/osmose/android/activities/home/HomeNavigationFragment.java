/*
 * Drives a bottom navigation area with two slide-in containers, each tied to a toggle button, plus
 * a dim overlay behind them. The state field records which container is open. onAttach2 restores
 * that state and looks up the views, and onDetach2 drops them. Each show or hide method starts a
 * transition on one container and swaps its button's arrow icon. dismissDisplayed uses state to
 * hide whichever container is open, fade the dim out and reset state. Every animation method and
 * getButtonsHeight first checks attached, so they are no-ops when no views are bound.
 */
package com.talrerel.osmose.android.activities.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewAttachment;

public final class HomeNavigationFragment extends ViewAttachment
{
    View dimView;
    View primaryContainer;
    View secondaryContainer;
    Button catalogsButton;
    Button slidesButton;
    /**
     * The show methods do not change this field, so code that opens a container must also set the
     * matching value here. Otherwise dismissDisplayed will not hide that container.
     */
    State state = State.DEFAULT_STATE;

    @Override
    public final void onAttach2(final View source, final Bundle savedInstanceState)
    {
        // Restored from the saved bundle under this key. A fresh start begins at DEFAULT_STATE.
        state = savedInstanceState != null ? (State) savedInstanceState.getSerializable("HOME_FRAGMENT_NAVIGATION_STATE_TAG") : State.DEFAULT_STATE;
        dimView = source.findViewById(R.id.fragment_home_dim);
        catalogsButton = (Button) source.findViewById(R.id.fragment_home_catalogs_button);
        primaryContainer = source.findViewById(R.id.fragment_home_primary_container);
        slidesButton = (Button) source.findViewById(R.id.fragment_home_slides_button);
        secondaryContainer = source.findViewById(R.id.fragment_home_secondary_container);
    }

    @Override
    public final void onDetach2()
    {
        // References are released here, and the methods below check attached before touching any
        // of them.
        dimView = null;
        catalogsButton = null;
        primaryContainer = null;
        slidesButton = null;
        secondaryContainer = null;
    }

    final int getButtonsHeight()
    {
        // Reports the taller of the two buttons, for example 120 and 96 pixels give 120. It
        // returns 0 while detached.
        return !attached ? 0 : Math.max(catalogsButton.getHeight(), slidesButton.getHeight());
    }

    /**
     * Returns true only when a container was open and has started hiding. endCallback goes to the
     * container's transition, while the dim fade gets its own ANIMATE callback. DEFAULT_STATE
     * matches no case, so the method returns false and nothing animates.
     */
    final boolean dismissDisplayed(final ViewUtils.AnimationCallback endCallback)
    {
        boolean hadDisplay = false;
        if (attached) switch (state)
        {
            case DISPLAY_PRIMARY:
                hidePrimary(endCallback);
                animateDim(false, ViewUtils.AnimationCallback.ANIMATE);
                state = State.DEFAULT_STATE;
                hadDisplay = true;
                break;
            case DISPLAY_SECONDARY:
                hideSecondary(endCallback);
                animateDim(false, ViewUtils.AnimationCallback.ANIMATE);
                state = State.DEFAULT_STATE;
                hadDisplay = true;
                break;
        }
        return hadDisplay;
    }

    /**
     * Chooses ALPHA_IN or ALPHA_OUT on the dim view. The callback is assigned before start() so it
     * is in place when the transition runs.
     */
    final void animateDim(boolean appear, final ViewUtils.AnimationCallback callback)
    {
        if (!attached) return;
        if (appear)
        {
            final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(dimView, ViewUtils.AnimationType.ALPHA_IN);
            transition.callback = callback;
            transition.start();
        }
        else
        {
            final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(dimView, ViewUtils.AnimationType.ALPHA_OUT);
            transition.callback = callback;
            transition.start();
        }
    }

    /**
     * Slides the primary container in and sets a bottom arrow as the catalogs button's right-hand
     * drawable. hidePrimary restores the top arrow.
     */
    final void showPrimary(final ViewUtils.AnimationCallback endCallback)
    {
        if (!attached) return;
        final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(primaryContainer, ViewUtils.AnimationType.FROM_SIDE_VERTICAL);
        transition.callback = endCallback;
        transition.start();
        catalogsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_bottom, 0);
    }

    final void hidePrimary(final ViewUtils.AnimationCallback endCallback)
    {
        if (!attached) return;
        final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(primaryContainer, ViewUtils.AnimationType.TO_THE_BOTTOM);
        transition.callback = endCallback;
        transition.start();
        catalogsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_top, 0);
    }

    /**
     * Same as showPrimary, but for the secondary container. Here the slides button carries its
     * arrow on the left side.
     */
    final void showSecondary(final ViewUtils.AnimationCallback endCallback)
    {
        if (!attached) return;
        final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(secondaryContainer, ViewUtils.AnimationType.FROM_SIDE_VERTICAL);
        transition.callback = endCallback;
        transition.start();
        slidesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_bottom, 0, 0, 0);
    }

    final void hideSecondary(final ViewUtils.AnimationCallback endCallback)
    {
        if (!attached) return;
        final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(secondaryContainer, ViewUtils.AnimationType.TO_THE_BOTTOM);
        transition.callback = endCallback;
        transition.start();
        slidesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_top, 0, 0, 0);
    }

    /**
     * Tells which container, if any, dismissDisplayed must hide.
     */
    public enum State
    {
        DEFAULT_STATE,
        DISPLAY_PRIMARY,
        DISPLAY_SECONDARY
    }
}
