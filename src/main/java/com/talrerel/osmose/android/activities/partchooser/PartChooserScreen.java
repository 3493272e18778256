package com.talrerel.osmose.android.activities.partchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.e.function.ActionCallback;

/**
 * The configurator screen's busy states: the tags of its busy dialogs and the AR help shown over
 * the 3D view while the AR mode loads.
 */
public final class PartChooserScreen {
    /** The AR help views, while attached to the activity's container. */
    public final ViewHelper activity = new ViewHelper();

    /** Fragment manager tag of the busy dialog of a reason. */
    public static String dialogTag(final BusyReason busyReason) {
        return "PartChooserScreenDialog-" + busyReason.name();
    }

    public static void invokeCallback(final Optional<ActionCallback> callback) {
        if (callback.isPresent()) {
            callback.get().onComplete();
        }
    }

    /** Holds the AR help layout, added hidden over the container on attach. */
    public static final class ViewHelper {
        View contentView;

        public static void attach(final ViewHelper helper, final ViewGroup container) {
            helper.contentView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.fragment_visualization_help_ar, container, false);
            helper.contentView.setVisibility(View.GONE);
            container.addView(helper.contentView);
        }

        public static void detach(final ViewHelper helper) {
            if (helper.contentView != null && helper.contentView.getParent() != null) {
                ((ViewGroup) helper.contentView.getParent()).removeView(helper.contentView);
            }
            helper.contentView = null;
        }

        public static View getContentView(final ViewHelper helper) {
            return helper.contentView;
        }

        /** The box the user checks to leave the AR help, if the layout has one. */
        public static CheckBox getConfirmationCheckBox(final ViewHelper helper) {
            return helper.contentView == null ? null
                    : (CheckBox) helper.contentView.findViewById(R.id.fragment_visualization_help_ar_confirmation);
        }
    }
}
