/*
 * Lists the reviews of the furniture held by the description presenter and lets the user pick
 * their order with a spinner. onAttach looks up the controller and presenter and registers the
 * fragment, onCreate builds the adapter and fills it, onCreateView wires the recycler and the
 * spinner, and onDetach undoes the registration. Each refresh rebuilds the review items from the
 * presenter's comments and hands them to the adapter, whose comparator the spinner sets.
 */
package com.talrerel.osmose.android.activities.furnituredescription;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.adapter.ReviewAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.datasheet.DescriptionPresenter;
import com.talrerel.osmose.android.mvp.catalog.description.ReviewListener;
import com.talrerel.osmose.android.util.recycler.RecyclerConfigurator;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.List;

/**
 * Fragment avec les commentaires/notes sur le meuble affiché.
 */
public final class ReviewsFragment extends BaseCatalogFragment implements ReviewListener {

    private ICatalogController controller;
    private DescriptionPresenter presenter;
    private ReviewAdapter commentAdapter;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        controller = (ICatalogController) host.getController(screenType);
        presenter = controller.getDescriptionPresenter();
        // The presenter must be set here, since onCreate reads its comments right after.
        presenter.addListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created and filled before any view exists, so the recycler built in
        // onCreateView starts with the reviews already loaded.
        commentAdapter = new ReviewAdapter(this);
        refreshComments();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        @SuppressWarnings("ConstantConditions") final View view = inflater.inflate(R.layout.fragment_description_review_full, container, false);

        final RecyclerView recycler = (RecyclerView) view.findViewById(R.id.fragment_review_full_recycler);
        recycler.setHasFixedSize(true);
        final RecyclerConfigurator configurator = RecyclerConfigurator.of(recycler, commentAdapter)
                .itemMargin(getResources().getDimensionPixelOffset(R.dimen.review_recyclers_itemsmargin));
        // The empty view is set on the configurator before configureRecycler applies it, so a
        // furniture with no reviews still shows something.
        configurator.emptyView = view.findViewById(R.id.fragment_review_full_empty);
        configureRecycler(configurator);

        final Spinner spinner = (Spinner) view.findViewById(R.id.fragment_review_spinner);
        spinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.sort_comment_array, android.R.layout.simple_spinner_dropdown_item));
        // The sort starts from whatever entry the spinner selects first; a spinner with no
        // selection reports -1, which keeps the current order.
        applySort(spinner.getSelectedItemPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                applySort(position);
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> adapterView) {
                // When the selection is lost, the list falls back to the rating sort at position
                // 0.
                applySort(0);
            }
        });

        return view;
    }

    private void applySort(final int position) {
        // 0 sorts by rating, 1 most recent first; -1 keeps the current order, and any other position
        // throws, so the sort array can offer only two entries.
        switch (position) {
            default:
                throw new IllegalArgumentException("");
            case 0:
                commentAdapter.comparator = Optional.fromNullable(CommentRatingComparator.getInstance());
                // The reviews are listed again from the presenter and submitted under the new
                // comparator: the adapter's own items may still wait for an earlier update.
                refreshComments();
                break;
            case 1:
                // The natural order of the reviews: the most recent first.
                commentAdapter.comparator = Optional.absent();
                refreshComments();
                break;
            case -1:
                break;
        }
    }

    @Override
    public final void onDetach() {
        // The listeners are removed before the references are cleared, since both calls need those
        // references.
        controller.unregister(this);
        controller = null;
        presenter.removeListener(this);
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void refreshComments() {
        // A new list is built on each call, sized to the comment count; an empty comment list
        // hands the adapter an empty list.
        final List<ReviewAdapter.ReviewItem> items = Lists.newArrayListWithCapacity(presenter.getData().comments.size());
        for (final Comment item : presenter.getData().comments) {
            items.add(ReviewAdapter.createItem(item));
        }
        commentAdapter.updateItems(items);
    }

    @Override
    public final void onCommentAdded() {

    }

    @Override
    public final void onCommentRemoved() {

    }
}
