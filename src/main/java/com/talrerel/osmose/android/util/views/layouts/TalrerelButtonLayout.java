package com.talrerel.osmose.android.util.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bar of the configurator's control buttons (a side bar stacks them, a top or bottom bar lines
 * them up), in groups: the buttons of a group stand together, each with its help label, and a
 * control may be shown next to them (showControl). A replaced button keeps its place behind a
 * placeholder until it has faded out.
 */
public class TalrerelButtonLayout extends LinearLayout {

    /** Where the buttons stand in the bar: packed at its end, or spread evenly. */
    public enum Repartition {
        END,
        EVEN
    }

    /** Whether the help labels are shown beside the buttons. */
    public enum ExpandPolicy {
        DEFAULT,
        EXPANDED
    }

    /** Told of the bar's size once it is laid out. */
    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    /** A button of the bar: its view, its help label (or null) and its control. */
    public static final class ButtonHolder {
        public final View view;
        public final TextView help;
        public final ControlButton type;

        public ButtonHolder(final View view, final TextView help, final ControlButton type) {
            this.view = view;
            this.help = help;
            this.type = type;
        }

        public static View getButtonView(final ButtonHolder holder) {
            return holder.view;
        }
    }

    /** Keeps the place of a button fading out of the bar. */
    public static final class Placeholder {
        final View view;
        final int orientation;
        final int spacing;

        public Placeholder(final View view, final int orientation, final int spacing, final Object unused) {
            this.view = view;
            this.orientation = orientation;
            this.spacing = spacing;
        }
    }

    public final Map<ControlButton, ButtonHolder> buttonsByType = new HashMap<>();
    public final List<List<ButtonHolder>> buttonGroups = new ArrayList<>();
    public final List<Placeholder> placeholders = new ArrayList<>();
    /** The control shown beside the buttons, or null. */
    public Pair<ControlButton, View> shownControl;
    public int placeholderOrientation;
    public int placeholderSpacing;
    private SizeListener sizeListener;
    private ExpandPolicy expandPolicy = ExpandPolicy.DEFAULT;

    public TalrerelButtonLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        placeholderOrientation = getOrientation();
    }

    public void setSizeListener(final SizeListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeListener != null) {
            sizeListener.onSizeChanged(width, height);
        }
    }

    public void setRepartition(final Repartition repartition) {
        setGravity(repartition == Repartition.END
                ? (getOrientation() == VERTICAL ? Gravity.BOTTOM : Gravity.END) : Gravity.CENTER);
        setWeightSum(0f);
        for (int index = 0; index < getChildCount(); index++) {
            ((LayoutParams) getChildAt(index).getLayoutParams()).weight = repartition == Repartition.EVEN ? 1f : 0f;
        }
    }

    public void setExpandPolicy(final ExpandPolicy policy) {
        expandPolicy = policy;
    }

    /** How a button leaving the bar moves: towards the bar's end. */
    public ViewUtils.AnimationType getHideAnimation() {
        return getOrientation() == VERTICAL ? ViewUtils.AnimationType.TO_THE_BOTTOM : ViewUtils.AnimationType.COLLAPSE_WIDTH;
    }

    public boolean containsControl(final ControlButton control) {
        return buttonsByType.containsKey(control);
    }

    public void addGroup(final List<ButtonHolder> group) {
        insertGroup(group, buttonGroups.size());
    }

    /** Adds the group's buttons before those of the group now at this index. */
    public void insertGroup(final List<ButtonHolder> group, final int groupIndex) {
        int childIndex = getChildCount();
        if (groupIndex < buttonGroups.size() && !buttonGroups.get(groupIndex).isEmpty()) {
            childIndex = indexOfChild(buttonGroups.get(groupIndex).get(0).view);
        }
        buttonGroups.add(groupIndex, group);
        for (final ButtonHolder holder : group) {
            buttonsByType.put(holder.type, holder);
            addView(holder.view, childIndex++);
            if (holder.help != null) {
                holder.help.setVisibility(expandPolicy == ExpandPolicy.EXPANDED ? VISIBLE : GONE);
                addView(holder.help, childIndex++);
            }
        }
    }

    /** Takes a faded button and its placeholder out of the bar. */
    void removeButton(final Placeholder placeholder, final ButtonHolder holder) {
        placeholders.remove(placeholder);
        removeView(holder.view);
        if (holder.help != null) {
            removeView(holder.help);
        }
    }

    public void clearShownControl() {
        if (shownControl != null) {
            removeView(shownControl.second);
            shownControl = null;
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        buttonsByType.clear();
        buttonGroups.clear();
        placeholders.clear();
        shownControl = null;
    }
}
