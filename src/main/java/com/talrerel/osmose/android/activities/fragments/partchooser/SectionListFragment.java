/*
 * Page of sections of the part chooser: the adapter holds the sections that refresh kept, one row
 * per section, showing its selection's name. The view is attached to the list holder before the
 * recycler is configured. prepareItems returns a callback that replaces the adapter's rows. A tap
 * first tells the parent fragment, when it listens for chooser items, then tells the presenter
 * which section was chosen.
 */
package com.talrerel.osmose.android.activities.fragments.partchooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.presentation.screens.ChooserItemListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.e.function.ActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The chooser's page of sections: one row per section, named after its part selection. A tap
 * tells the chooser screen (its filter text) and opens the section's entries.
 */
public abstract class SectionListFragment extends ChooserFragment {

    private final SectionsAdapter adapter = new SectionsAdapter();

    SectionListFragment(final ScreenFragment.ScreenType screenType) {
        super(screenType);
    }

    static <F extends SectionListFragment> F withItem(final F fragment, final SectionItem item) {
        final Bundle bundle = new Bundle();
        // Must match the key ChooserFragment reads in onAttach. No display mode or screen type is
        // put here; the constructor sets the screen type.
        bundle.putSerializable("CHOOSER_NAVIGATION_ITEM_KEY", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_part_chooser_content_items, container, false);
        // Attaching sets listHolder.recyclerView, which the next lines use. It also marks the
        // holder attached, so the refresh that onCreateView runs after this method fills the list.
        listHolder.attach(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.fragment_part_chooser_empty)).setText(getTitle());
        configureRecycler(RecyclerConfigurator.of(listHolder.recyclerView, adapter));
        return view;
    }

    @Override
    protected ActionCallback prepareItems(final List<PartChooserRepository.PartChooserPair> pairs) {
        // The rows change only when the callback runs.
        return () -> adapter.setSections(pairs);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.visualization_chooser_sections);
    }

    private void onSectionClicked(final PartChooserRepository.PartChooserPair pair, final int position) {
        // The parent screen hears of the tap before the presenter does; a parent that does not
        // implement ChooserItemListener is skipped.
        final Fragment screen = getParentFragment();
        if (screen instanceof ChooserItemListener) {
            ((ChooserItemListener) screen).onItemClick(new SectionItem(pair), position);
        }
        chooserListener.onSectionChosen(pair);
    }

    private final class SectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<PartChooserRepository.PartChooserPair> sections = new ArrayList<>();

        void setSections(final List<PartChooserRepository.PartChooserPair> pairs) {
            sections.clear();
            sections.addAll(pairs);
            // Reloads every row at once, with no per-item change events.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_part_chooser_section, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PartChooserRepository.PartChooserPair pair = sections.get(position);
            ((TextView) holder.itemView).setText(pair.selection.isPresent() ? pair.selection.get().name : "");
            // The position is read at tap time rather than bind time, so it reflects later moves;
            // it is NO_POSITION if the row was removed in the meantime.
            holder.itemView.setOnClickListener(v -> onSectionClicked(pair, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }
    }
}
