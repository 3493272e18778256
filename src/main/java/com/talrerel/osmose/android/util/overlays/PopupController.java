/*
 * Shows one item at a time in a container: display inflates popup_item, sets the title, sets the
 * toggle from isAdded and passes toggle changes to the listener. close fades the container out and
 * tells the listener. The shown item is kept in a field even while detached, so saveState stores
 * it and onAttach2 brings it back without animation. The offset is also kept while detached and is
 * set again as bottom padding on attach.
 */
package com.talrerel.osmose.android.util.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;

/**
 * A popup shown in its container over a screen: one item (a furniture with its name) that the user
 * adds or removes with its toggle, and a close button. The shown item is kept in the saved state
 * under the popup's tag.
 */
public final class PopupController extends ViewAttachment {

    /** Told when the item is added or removed, and when the popup closes. */
    public interface PopupListener {
        void onItemAdded(PopupItem item);

        void onItemRemoved(PopupItem item);

        void onPopupClosed();
    }

    /** What a popup shows. */
    public abstract static class PopupItem implements Serializable {
        abstract String title();

        abstract boolean isAdded();
    }

    /** A furniture; added means bookmarked. */
    public static final class FurniturePopupItem extends PopupItem {
        public final Furniture furniture;

        public FurniturePopupItem(final Furniture furniture) {
            this.furniture = furniture;
        }

        @Override
        String title() {
            return furniture.name();
        }

        @Override
        boolean isAdded() {
            return Bookmarks.isBookmarked(furniture);
        }
    }

    private final String tag;
    private ViewGroup container;
    private PopupListener listener;
    private PopupItem shown;
    private int offset;

    public PopupController(final String tag) {
        this.tag = tag;
    }

    @Override
    public void onAttach2(final View view, final Bundle savedState) {
        container = (ViewGroup) view;
        // This sets again the bottom padding chosen by setOffset, which may have been called while
        // no container was attached.
        container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), offset);
        final PopupItem saved = savedState == null ? null : (PopupItem) savedState.getSerializable(tag);
        // The container starts hidden. A restored item is made visible by the INSTANT transition
        // in display.
        container.setVisibility(View.GONE);
        if (saved != null) {
            shown = null;
            display(saved, ViewUtils.AnimationCallback.INSTANT);
        }
    }

    @Override
    public void onDetach2() {
        container = null;
    }

    public void saveState(final Bundle outState) {
        // After close, shown is null, so the saved value is null and the next attach leaves the
        // popup hidden.
        outState.putSerializable(tag, shown);
    }

    /** Keeps the popup above the given height (e.g. the screen's buttons). */
    public void setOffset(final int offset, final boolean fromBottom) {
        // The offset is kept only when measured from the bottom. setOffset(48, true) keeps the top
        // padding and sets the bottom to 48; setOffset(48, false) sets the top to 48 and the
        // bottom to 0.
        this.offset = fromBottom ? offset : 0;
        if (container != null) {
            container.setPadding(container.getPaddingLeft(), fromBottom ? container.getPaddingTop() : offset,
                    container.getPaddingRight(), this.offset);
        }
    }

    public void show(final PopupListener listener, final PopupItem item, final ViewUtils.AnimationCallback callback) {
        // The listener is replaced on each show and stays set after close.
        this.listener = listener;
        display(item, callback);
    }

    private void display(final PopupItem item, final ViewUtils.AnimationCallback callback) {
        // The item is recorded before the container check, so saveState keeps it even when the
        // popup is shown while detached.
        shown = item;
        if (container == null) {
            return;
        }
        container.removeAllViews();
        final View popup = LayoutInflater.from(container.getContext()).inflate(R.layout.popup_item, container, false);
        ((TextView) popup.findViewById(R.id.popup_item_title)).setText(item.title());
        final CompoundButton add = (CompoundButton) popup.findViewById(R.id.popup_item_add);
        // The checked state is set before the change listener is attached, so setting it does not
        // tell the listener.
        add.setChecked(item.isAdded());
        // The listener field is read when the toggle changes, so the latest show's listener is
        // told, with this display's item.
        add.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) {
                if (checked) {
                    listener.onItemAdded(item);
                } else {
                    listener.onItemRemoved(item);
                }
            }
        });
        popup.findViewById(R.id.popup_item_close).setOnClickListener(clicked -> close(ViewUtils.AnimationCallback.ANIMATE));
        container.addView(popup);
        // FROM_SIDE_VERTICAL makes the container visible, then slides it up from its own height
        // (at least 1 px) while it fades in. INSTANT jumps straight to the end state.
        final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(container, ViewUtils.AnimationType.FROM_SIDE_VERTICAL);
        transition.callback = callback;
        transition.start();
    }

    /** @return True when an open popup was closed. */
    public boolean close(final ViewUtils.AnimationCallback callback) {
        // A second close returns false and does not tell the listener again.
        if (shown == null) {
            return false;
        }
        shown = null;
        if (container != null) {
            // TO_THE_BOTTOM with fillAfter left false leaves the container GONE at the end.
            final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(container, ViewUtils.AnimationType.TO_THE_BOTTOM);
            transition.callback = callback;
            transition.start();
        }
        // The listener is told even when no container is attached.
        if (listener != null) {
            listener.onPopupClosed();
        }
        return true;
    }
}
