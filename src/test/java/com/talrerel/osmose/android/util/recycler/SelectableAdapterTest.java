/*
 * Exercises SelectableAdapter and the classes built on it. It covers sorting and visibility
 * reports in updateItems, SelectionActionModeController in multiple and disabled selection, and
 * pending positions relayed to data observers. It also covers the empty listeners and
 * SelectableItemDecoration skipping ignored layouts. Each test gets a fresh AppCompatActivity and
 * an anonymous adapter sorted by name. The four items are loaded in shuffled order and the looper
 * is idled, with the header named 0 header so it sorts first. The events list records visibility
 * reports and action mode ends in order; the adapter listener and the controllers both write to
 * it.
 */
package com.talrerel.osmose.android.util.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.recycler.item.RecyclerItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {

    /**
     * Minimal RecyclerItem: HEADER items use simple_list_item_2 and OTHER items use
     * simple_list_item_1, which is how the decoration test tells them apart. Binding does nothing.
     */
    static final class Item implements RecyclerItem<FlexibleViewHolder> {
        final String name;
        final ItemType type;

        Item(final String name, final ItemType type) {
            this.name = name;
            this.type = type;
        }

        @Override public ItemType getItemType() {
            return type;
        }

        @Override public int getLayoutRes() {
            return type == ItemType.OTHER ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        }

        /**
         * Inflates without attaching to the parent; the RecyclerView adds the view itself.
         */
        @Override public FlexibleViewHolder createViewHolder(final FlexibleAdapter adapter, final LayoutInflater inflater, final ViewGroup parent) {
            return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override public void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder, final int position, final List payloads) {
        }
    }

    private AppCompatActivity activity;
    private SelectableAdapter<Item> adapter;
    private final Item header = new Item("0 header", RecyclerItem.ItemType.HEADER);
    private final Item chair = new Item("chair", RecyclerItem.ItemType.OTHER);
    private final Item sofa = new Item("sofa", RecyclerItem.ItemType.OTHER);
    private final Item table = new Item("table", RecyclerItem.ItemType.OTHER);
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        adapter = new SelectableAdapter<Item>(activity) { };
        // The comparator casts both sides to Item and compares names as strings; 0 sorts before
        // letters, so the header leads.
        adapter.comparator = Optional.<Comparator<RecyclerItem>>of((a, b) -> ((Item) a).name.compareTo(((Item) b).name));
        adapter.addVisibilityListener(visible -> events.add("visible " + visible));
        adapter.updateItems(new ArrayList<>(Arrays.asList(table, chair, header, sofa)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the adapter with a listener that always allows the menu, handles no menu click, and
     * logs finished when action mode ends; type picks the selection mode.
     */
    private SelectionActionModeController<Item> controller(final int type) {
        return new SelectionActionModeController<>(adapter, new SelectionActionModeController.SelectionActionModeListener() {
            @Override public boolean onPrepareMenu(final ActionMode actionMode, final Menu menu) {
                return true;
            }

            @Override public boolean onSelectionItemClick(final int menuItemId) {
                return false;
            }

            @Override public void onActionModeFinished() {
                events.add("finished");
            }
        }, type);
    }

    @Test
    public void updateItemsSortsAndReportsVisibility() {
        // Sorted as header, chair, sofa, table; getItem counts the header, so position 2 is sofa.
        assertEquals(Arrays.asList(header, chair, sofa, table), adapter.items);
        assertEquals(sofa, adapter.getItem(2));
        // Loading gives two reports, true then false. As onlyHeadersCountAsEmpty shows, true is
        // what a header-only list reports and false what a list with real items reports.
        assertEquals(Arrays.asList("visible true", "visible false"), events);
        // With false, getFilteredItems leaves out the header.
        assertEquals(Arrays.asList(chair, sofa, table), adapter.getFilteredItems(false));
    }

    @Test
    public void multipleSelectionRunsInActionMode() {
        final SelectionActionModeController<Item> controller = controller(SelectionActionModeController.SelectionType.MULTIPLE);
        // A click before any selection has started is not taken.
        assertFalse(controller.onItemClick(chair));
        assertTrue(controller.startSelection(activity, chair));
        assertTrue(controller.onItemClick(table));
        assertEquals(Arrays.asList(chair, table), controller.getSelectedItems());
        // A second startSelection while one is running returns false.
        assertFalse(controller.startSelection(activity, sofa));
        // Clearing the selection ends the action mode, which the listener logs as finished.
        controller.clearSelection();
        assertEquals(0, controller.getSelectedCount());
        assertEquals("finished", events.get(events.size() - 1));
        assertTrue(controller.startSelection(activity, sofa));
        // Sofa is at position 2 in the sorted list, with the header counted.
        assertEquals(Arrays.asList(2), controller.getSelectedPositions());
    }

    @Test
    public void disabledSelectionKeepsOneItem() {
        final SelectionActionModeController<Item> controller = controller(SelectionActionModeController.SelectionType.DISABLED);
        // In DISABLED mode a long click replaces the earlier pick, so only table remains.
        controller.onItemLongClick(chair);
        controller.onItemLongClick(table);
        assertEquals(Arrays.asList(table), controller.getSelectedItems());
    }

    @Test
    public void pendingPositionsAreRelayedToRegisteredObservers() {
        final RecyclerView recycler = new RecyclerView(activity);
        // The adapter is attached to a RecyclerView before the observer is added.
        recycler.setAdapter(adapter);
        final List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(final int positionStart, final int itemCount, final Object payload) {
                changes.add(positionStart + "+" + itemCount);
            }
        });
        // more than five positions: one span from the lowest to the highest, gaps included
        adapter.addPendingPositions(new ArrayList<>(Arrays.asList(3, 9, 4, 12, 5, 7)));
        // With more than five positions, one change from the lowest to the highest is sent: 3 to
        // 12, so start 3 and count 12 - 3 + 1 = 10.
        assertEquals(Arrays.asList("3+10"), changes);
        changes.clear();
        adapter.addPendingPositions(new ArrayList<>(Arrays.asList(2, 1)));
        // Two positions are sent one by one, in the order given, each with count 1.
        assertEquals(Arrays.asList("2+1", "1+1"), changes);
        // Position 9 is still pending from the first call, so the first removal returns true and
        // the second returns false.
        assertTrue(adapter.removePendingPosition(9));
        assertFalse(adapter.removePendingPosition(9));
    }

    @Test
    public void onlyHeadersCountAsEmpty() {
        final List<String> empty = new ArrayList<>();
        // emptyListeners is a plain list; this listener logs every call.
        adapter.emptyListeners.add(() -> empty.add("empty"));
        adapter.updateItems(new ArrayList<>(Arrays.asList(header)));
        shadowOf(Looper.getMainLooper()).idle();
        // A header-only list reports visible true and does not call the empty listeners.
        assertEquals("visible true", events.get(events.size() - 1));
        assertTrue(empty.isEmpty());
        adapter.updateItems(new ArrayList<>(Arrays.asList(header, sofa)));
        shadowOf(Looper.getMainLooper()).idle();
        // Header and sofa report visible false, and the empty listeners are called once.
        assertEquals("visible false", events.get(events.size() - 1));
        assertEquals(1, empty.size());
    }

    @Test
    public void decorationSkipsIgnoredLayouts() {
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        final SelectableItemDecoration decoration = new SelectableItemDecoration() { };
        // ignoredPositions is filled with a layout resource id here, the header's
        // simple_list_item_2, not with an adapter position.
        decoration.ignoredPositions.add(android.R.layout.simple_list_item_2);
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler);
        // Measure and layout give the RecyclerView laid-out items at 480 by 800 before the
        // decoration is asked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Position 0 is the header, whose layout is ignored; position 1 is chair, which is
        // decorated.
        assertFalse(decoration.shouldDecorate(0));
        assertTrue(decoration.shouldDecorate(1));
    }
}
