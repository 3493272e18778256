/*
 * Runs row selection on a SelectableAdapter for one of three selection types, and for MULTIPLE
 * ties it to an AppCompat action mode. For MULTIPLE, startSelection while IDLE switches to
 * SELECTING, selects the first row and starts the action mode. onCreateActionMode then stores the
 * mode and sets its title to the count, and later clicks change the selection and keep the title
 * current. Finishing the mode leads to onDestroyActionMode, which clears everything and returns to
 * IDLE. SINGLE and DISABLED act on the adapter's selection directly and never use the action mode.
 */
package com.talrerel.osmose.android.util.recycler;

import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;

import java.util.Collections;
import java.util.List;

public final class SelectionActionModeController<I extends RecyclerItem>
    implements ActionMode.Callback {

    /**
     * Holds the selection itself; the controller keeps only the mode flag and the action mode.
     */
    private final SelectableAdapter<I> adapter;
    /**
     * One of the SelectionType values, fixed at construction; an unmatched value makes each switch
     * below do nothing or return false, an empty list or 0.
     */
    private final int selectionType;
    /**
     * Set only when onCreateActionMode accepts a mode and cleared in onDestroyActionMode, so title
     * updates and finish calls are skipped outside an accepted mode.
     */
    private Optional<ActionMode> actionMode = Optional.absent();
    /**
     * Only MULTIPLE moves this between IDLE and SELECTING; for the other types it stays IDLE.
     */
    private int selectionMode = ActionModeStatus.IDLE;
    private Optional<SelectionActionModeListener> listener = Optional.absent();

    public SelectionActionModeController(
        final SelectableAdapter<I> adapter,
        final SelectionActionModeListener listener,
        final int selectionType
    ) {
        this.adapter = adapter;
        this.listener = Optional.fromNullable(listener);
        this.selectionType = selectionType;
    }

    public SelectionActionModeController(
        final SelectableAdapter<I> adapter,
        final int selectionType
    ) {
        this(adapter, null, selectionType);
    }

    private void selectItem(final I item) {
        // Toggles the item's row through deselectPosition, so a click on a selected row unselects
        // it.
        deselectPosition(adapter.getGlobalPositionOf(item));
    }

    private void deselectPosition(final int position) {
        // Read before the toggle, so the checks below see the selection as it was.
        final List<Integer> selectedItemPositions = adapter.getSelectedPositions();
        // For SINGLE and DISABLED, the adapter mode is set before the first row is toggled on and
        // reset to 0 before the only selected row is toggled off; with several rows selected, the
        // mode is left as is.
        if (selectionType != SelectionType.MULTIPLE) {
            if (selectedItemPositions.isEmpty()) {
                updateSelectionMode();
            } else if (selectedItemPositions.size() == 1
                && selectedItemPositions.contains(position)) {
                resetSelectionMode();
            }
        }
        // Runs for every type and every outcome above.
        adapter.toggleSelection(position);
    }

    private void toggleItem(final I item) {
        // Only unselected rows are acted on, so this path adds a row and never removes one; the
        // explicit notify redraws that row.
        final int position = adapter.getGlobalPositionOf(item);
        if (!adapter.isSelected(position)) {
            deselectPosition(position);
            adapter.notifyItemChanged(position);
        }
    }

    private List<I> collectSelectedItems() {
        // Items come in the order in which getSelectedPositions returns their positions.
        final List<I> selectedItems = Lists.newArrayListWithCapacity(adapter.getSelectedItemCount());
        for (final int selectedPosition : adapter.getSelectedPositions()) {
            selectedItems.add(adapter.getItem(selectedPosition));
        }
        return selectedItems;
    }

    public final boolean onItemClick(final I item) {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    // Multiple selection reacts to clicks only after startSelection; returning
                    // true tells the caller the click was consumed. Once nothing is left selected,
                    // the title is not updated and the stored action mode, if any, is finished.
                    case ActionModeStatus.SELECTING:
                        selectItem(item);
                        if (adapter.getSelectedItemCount() > 0) {
                            updateTitle();
                        } else if (actionMode.isPresent()) {
                            actionMode.get().finish();
                        }
                        return true;
                    default:
                        return false;
                }
            case SelectionType.SINGLE:
                // SINGLE and DISABLED change the selection but report the click as not consumed.
                selectItem(item);
                return false;
            case SelectionType.DISABLED:
                // DISABLED only ever adds the clicked row.
                toggleItem(item);
                return false;
            default:
                return false;
        }
    }

    public final boolean startSelection(final android.support.v7.app.AppCompatActivity hostActivity, final I item) {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                // A second call while SELECTING is refused with false, so only one action mode is
                // started at a time.
                switch (selectionMode) {
                    case ActionModeStatus.IDLE:
                        // The mode flag and the adapter mode are set before the row is toggled and
                        // before the action mode starts, so onCreateActionMode already counts the
                        // row in its title.
                        selectionMode = ActionModeStatus.SELECTING;
                        updateSelectionMode();
                        selectItem(item);
                        hostActivity.startSupportActionMode(this);
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    @Override
    public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // A listener that rejects the menu clears the selection, returns the controller to IDLE and returns
        // false; the mode is not stored, so the title is never set.
        if (listener.isPresent() && !listener.get().onPrepareMenu(mode, menu)) {
            adapter.clearSelection();
            resetSelectionMode();
            selectionMode = ActionModeStatus.IDLE;
            return false;
        } else {
            actionMode = Optional.of(mode);
            updateTitle();
            return true;
        }
    }

    @Override
    public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Returning false tells the framework that the menu was not changed on refresh.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Without a listener, every menu click is reported as unhandled.
        return listener.isPresent() && listener.get().onSelectionItemClick(item.getItemId());
    }

    @Override
    public final void onDestroyActionMode(final ActionMode mode) {
        // The listener runs first, while the state is still SELECTING, so getSelectedItems still
        // returns the selection before it is cleared.
        if (listener.isPresent()) {
            listener.get().onActionModeFinished();
        }
        adapter.clearSelection();
        resetSelectionMode();
        selectionMode = ActionModeStatus.IDLE;
        actionMode = Optional.absent();
    }

    public final void selectAll() {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                // MULTIPLE selects all only while SELECTING, and then refreshes the title with the
                // new count; otherwise the call does nothing.
                switch (selectionMode) {
                    case ActionModeStatus.SELECTING:
                        adapter.selectAll(new Integer[0]);
                        updateTitle();
                        break;
                }
                break;
            case SelectionType.SINGLE:
                adapter.selectAll(new Integer[0]);
                break;
            case SelectionType.DISABLED:
                // DISABLED selects nothing and only logs.
                Log.e("RecyclerActionMode", "Unable to select all items : single selection enabled");
                break;
        }
    }

    /** The selection becomes the rows added after this (the entries chosen, as their presenter tells). */
    public final void clear() {
        // Clears the adapter's selection for any type and state, leaving the action mode and the
        // mode flag untouched.
        adapter.clearSelection();
    }

    /** Selects the row equal to the item, when the list holds one. */
    public final void add(final I item) {
        // A negative position means the item is not in the list, so it is ignored; an already
        // selected row is left as is, so a second call does not toggle it off.
        final int position = adapter.getGlobalPositionOf(item);
        if (position >= 0 && !adapter.isSelected(position)) {
            adapter.toggleSelection(position);
            adapter.notifyItemChanged(position);
        }
    }

    public final void clearSelection() {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    // While SELECTING, the action mode is also finished, which calls
                    // onDestroyActionMode and returns to IDLE; in MULTIPLE outside SELECTING,
                    // nothing is cleared.
                    case ActionModeStatus.SELECTING:
                        adapter.clearSelection();
                        if (actionMode.isPresent()) {
                            actionMode.get().finish();
                        }
                        break;
                }
                break;
            case SelectionType.SINGLE:
                adapter.clearSelection();
                break;
            case SelectionType.DISABLED:
                adapter.clearSelection();
                break;
        }
    }

    public final void onItemLongClick(final I item) {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    case ActionModeStatus.SELECTING:
                        // Unlike clicks, which toggle, long clicks here only add rows.
                        toggleItem(item);
                        if (adapter.getSelectedItemCount() > 0) {
                            updateTitle();
                        } else if (actionMode.isPresent()) {
                            actionMode.get().finish();
                        }
                        break;
                    case ActionModeStatus.IDLE:
                        // A long click does not open the selection; startSelection has to run
                        // first.
                        Log.e("RecyclerActionMode", "Cannot select item : MultipleSelection not opened.");
                        break;
                }
                break;
            case SelectionType.SINGLE:
                toggleItem(item);
                break;
            case SelectionType.DISABLED:
                toggleItem(item);
                break;
        }
    }

    public final List<I> getSelectedItems() {
        switch (selectionType) {
            // MULTIPLE reports an empty list outside SELECTING, even if the adapter still holds a
            // selection.
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    case ActionModeStatus.SELECTING:
                        return collectSelectedItems();
                    default:
                        return Collections.emptyList();
                }
            case SelectionType.SINGLE:
                return collectSelectedItems();
            case SelectionType.DISABLED:
                return collectSelectedItems();
        }
        // Reached only for an unmatched selection type.
        return Collections.emptyList();
    }

    public final List<Integer> getSelectedPositions() {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    case ActionModeStatus.SELECTING:
                        return adapter.getSelectedPositions();
                    default:
                        return Collections.emptyList();
                }
            case SelectionType.SINGLE:
                return adapter.getSelectedPositions();
            case SelectionType.DISABLED:
                return adapter.getSelectedPositions();
        }
        return Collections.emptyList();
    }

    public final int getSelectedCount() {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
                switch (selectionMode) {
                    case ActionModeStatus.SELECTING:
                        return adapter.getSelectedItemCount();
                    default:
                        return 0;
                }
            case SelectionType.SINGLE:
                return adapter.getSelectedItemCount();
            case SelectionType.DISABLED:
                return Math.max(1, adapter.getSelectedItemCount());
        }
        return 0;
    }

    private void updateTitle() {
        if (actionMode.isPresent()) {
            // The title is the plain count, for example "3" for three selected rows; without a
            // stored mode, nothing is shown.
            actionMode.get().setTitle(Integer.valueOf(adapter.getSelectedItemCount()).toString());
        }
    }

    private void updateSelectionMode() {
        switch (selectionType) {
            case SelectionType.MULTIPLE:
            case SelectionType.SINGLE:
                // MULTIPLE and SINGLE pass 2 and DISABLED passes 1 to the adapter's setMode, while
                // resetSelectionMode passes 0.
                adapter.setMode(2);
                break;
            case SelectionType.DISABLED:
                adapter.setMode(1);
                break;
        }
    }

    private void resetSelectionMode() {
        adapter.setMode(0);
    }

    /**
     * onPrepareMenu can veto the action mode, onSelectionItemClick reports whether a menu item was
     * handled, and onActionModeFinished runs before the selection is cleared.
     */
    public interface SelectionActionModeListener {

        boolean onPrepareMenu(ActionMode actionMode, Menu menu);

        boolean onSelectionItemClick(int menuItemId);

        void onActionModeFinished();
    }

    /**
     * Values for the selectionType constructor argument.
     */
    public static final class SelectionType {

        public static final int DISABLED = 1;
        public static final int SINGLE = 2;
        public static final int MULTIPLE = 3;

        protected SelectionType() {
        }
    }

    static final class ActionModeStatus {

        public static final int IDLE = 1;
        public static final int SELECTING = 2;

        protected ActionModeStatus() {
        }
    }
}
