/*
 * Builds the rows of the part chooser's search panel. setItems flattens the given lines so each
 * MultipleSearchItem row is followed by its SimpleSearchItem tags, and keeps the unflattened lines
 * for getItems(false). Each row's holder finds its label and, when the layout has one, a text
 * field with a SearchTextWatcher attached. Binding writes a string line's label and value, or a
 * tag's name and checked state, into those views; a group row shows its category.
 */
package com.talrerel.osmose.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.presentation.screens.ChooserItemListener;
import com.talrerel.osmose.android.ui.screen.PartChooserView;
import com.talrerel.osmose.android.util.recycler.item.ModelItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * The part chooser's search panel: one row per search line (a text field, a tag, a group of tags
 * followed by its tags). Typed text goes into the line's search values and the presenter counts
 * the matching items again.
 */
public final class SearchAdapter extends ItemsAdapter<IFlexible> {

    /** The chooser screen the panel belongs to. */
    final ChooserItemListener screen;
    /** The search criteria of the shown configuration line. */
    public final SearchValueByIds searchValues;
    /**
     * The lines as last given to setItems, with group tags not expanded.
     */
    private List<IFlexible> lines = Lists.newArrayList();

    public SearchAdapter(final ChooserItemListener screen, final PartChooserView presenter,
            final SearchValueByIds searchValues) {
        super(presenter);
        this.screen = screen;
        this.searchValues = searchValues;
    }

    /** Starts with no line, until the presenter's search items arrive. */
    public void initialize() {
        // Goes through setItems so that both the kept lines and the shown rows become empty.
        setItems(Lists.newArrayList());
    }

    public int getSearchItemCount() {
        return getItemCount();
    }

    /** Shows the lines, each group followed by its tags. */
    public void setItems(final List<IFlexible> items) {
        // Keeps the caller's list itself, while the rows shown are a new list. For example, lines
        // [text, group(tagA, tagB), tag] become rows [text, group, tagA, tagB, tag]. Only tags
        // already in the group at this call are shown; tags added later appear after the next
        // setItems.
        lines = items;
        final List<IFlexible> rows = Lists.newArrayList();
        for (final IFlexible item : items) {
            rows.add(item);
            if (item instanceof MultipleSearchItem) {
                rows.addAll(((MultipleSearchItem) item).subItems);
            }
        }
        updateDataSet(rows);
    }

    /** The lines as given, or every row with the groups' tags. */
    public List<ModelItem> getItems(final boolean withSubItems) {
        final List<ModelItem> items = Lists.newArrayList();
        // With sub-items, the rows are read back from the adapter. Every row must implement
        // ModelItem or the cast fails, and both item classes here do.
        for (final IFlexible item : withSubItems ? items() : lines) {
            items.add((ModelItem) item);
        }
        return items;
    }

    private List<IFlexible> items() {
        final List<IFlexible> rows = Lists.newArrayList();
        for (int i = 0; i < getItemCount(); i++) {
            rows.add(getItem(i));
        }
        return rows;
    }

    public void notifyRangeChanged(final int start, final int count) {
        notifyItemRangeChanged(start, count);
    }

    /** A row of the panel and the views it fills. */
    static final class SearchViewHolder extends FlexibleViewHolder {
        final SearchAdapter adapter;
        final TextView label;
        final EditText input;

        SearchViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            // The cast requires the holder to be created for a SearchAdapter.
            this.adapter = (SearchAdapter) adapter;
            label = (TextView) view.findViewById(R.id.item_search_label);
            input = (EditText) view.findViewById(R.id.item_search_input);
            // The title, tag and separator layouts may have no text field, so the watcher is
            // attached only where one is found. It is attached once per holder, not on each bind.
            if (input != null) {
                input.addTextChangedListener(new SearchTextWatcher(this));
            }
        }
    }

    /** A group of tags, shown as its category's title. */
    public static final class MultipleSearchItem implements IFlexible<SearchViewHolder>, ModelItem {
        private final SearchItem model;
        /**
         * Filled through addSubItem; setItems places these rows right after the group's own row.
         */
        final List<SimpleSearchItem> subItems = Lists.newArrayList();

        /**
         * The header argument is not read.
         */
        public MultipleSearchItem(final SearchItem model, final Object header) {
            this.model = model;
        }

        public void addSubItem(final SimpleSearchItem item) {
            subItems.add(item);
        }

        @Override
        public Object getModel() {
            return model;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_search_title;
        }

        @Override
        public SearchViewHolder createViewHolder(final FlexibleAdapter adapter, final LayoutInflater inflater,
                final ViewGroup parent) {
            return new SearchViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, final SearchViewHolder holder, final int position,
                final List payloads) {
            // The model must be a SearchItemMultiple or this cast fails.
            holder.label.setText(((SearchItemMultiple) model).category);
        }
    }

    /** A line of its own or a tag of a group: a text field or a tag. */
    public final class SimpleSearchItem implements IFlexible<SearchViewHolder>, ModelItem {
        private final SearchItem model;
        final MultipleSearchItem parent;

        public SimpleSearchItem(final SearchItem model, final MultipleSearchItem parent, final Object header) {
            this.model = model;
            this.parent = parent;
        }

        @Override
        public Object getModel() {
            return model;
        }

        @Override
        public int getLayoutRes() {
            // SEPARATOR gets its own layout and binds nothing. BASIC, MULTIPLE_SUB_ITEM and any
            // other type share the tag layout.
            switch (model.type()) {
                case STRING:
                    return R.layout.item_search_string;
                case SEPARATOR:
                    return R.layout.item_search_separator;
                default:
                    return R.layout.item_search_tag;
            }
        }

        @Override
        public SearchViewHolder createViewHolder(final FlexibleAdapter adapter, final LayoutInflater inflater,
                final ViewGroup parent) {
            return new SearchViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, final SearchViewHolder holder, final int position,
                final List payloads) {
            switch (model.type()) {
                case STRING:
                    holder.label.setText(((SearchItemString) model).label);
                    // An absent value shows as empty. The text is set only when it differs, so
                    // rebinding a row the user is typing in does not reset the field or its
                    // cursor. It also does not fire the text watcher again for the same value.
                    final String text = ((SearchItemString) model).value().or("");
                    if (!text.equals(holder.input.getText().toString())) {
                        holder.input.setText(text);
                    }
                    break;
                case BASIC:
                case MULTIPLE_SUB_ITEM:
                    holder.label.setText(((SearchItemBasic) model).tag.name());
                    ((CheckedTextView) holder.label).setChecked(((SearchItemBasic) model).isSelected());
                    break;
                default:
                    break;
            }
        }
    }
}
