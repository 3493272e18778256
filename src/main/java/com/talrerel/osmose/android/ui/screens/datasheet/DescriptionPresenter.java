package com.talrerel.osmose.android.ui.screens.datasheet;

import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapter.FurnitureDescriptionAdapter;
import com.talrerel.osmose.android.mvp.catalog.description.AlbumListener;
import com.talrerel.osmose.android.mvp.catalog.description.DescriptionListener;
import com.talrerel.osmose.android.mvp.catalog.description.ReviewListener;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.tables.CommentsTable;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Presenter of a furniture's datasheet: it reads the furniture and its reviews from the catalog
 * cache, lists the tabs the catalog shows, and opens and closes the album and the reviews through
 * its listeners (the datasheet screen and its pop-ups). One presenter a catalog controller.
 */
public class DescriptionPresenter extends Fragment {

    private static final Map<Object, DescriptionPresenter> PRESENTERS = new WeakHashMap<>();

    /** The furniture shown. */
    public static final class Details {
        private final Furniture furniture;

        Details(final Furniture furniture) {
            this.furniture = furniture;
        }

        public Furniture furniture() {
            return furniture;
        }
    }

    /** The loaded datasheet. */
    public static final class State {
        public Details details;
        /** Same as details. */
        public Details item;
        public final List<FurnitureDescriptionAdapter.Section> sections = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        public boolean hasMainPhoto;
        private boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        public boolean hasFurniture() {
            return details != null;
        }
    }

    private final Set<Object> listeners = new LinkedHashSet<>();
    private State state = new State();
    private Optional<Long> furnitureId = Optional.absent();
    private Catalog catalog;

    /** The presenter of the controller's datasheets. */
    public static DescriptionPresenter of(final Object controller) {
        synchronized (PRESENTERS) {
            DescriptionPresenter presenter = PRESENTERS.get(controller);
            if (presenter == null) {
                presenter = new DescriptionPresenter();
                PRESENTERS.put(controller, presenter);
            }
            return presenter;
        }
    }

    /** A new datasheet is shown: the previous one's data is dropped. */
    public void start() {
        state = new State();
    }

    public void register(final Object listener) {
        listeners.add(listener);
    }

    public void unregister(final Object listener) {
        listeners.remove(listener);
    }

    public void addListener(final Object listener) {
        register(listener);
    }

    public void removeListener(final Object listener) {
        unregister(listener);
    }

    public State getState() {
        return state;
    }

    public State getData() {
        return state;
    }

    /** Reads the furniture and its reviews, then tells the listeners. */
    public void load(final Long furnitureId, final Catalog catalog) {
        this.furnitureId = Optional.fromNullable(furnitureId);
        this.catalog = catalog;
        refresh();
    }

    public void refresh() {
        final State loaded = new State();
        // With its details (its collection's name, its variants): findById reads the row alone.
        final Furniture furniture = furnitureId.isPresent() ? CacheContext.getInstance().furnitureLoader()
                .findByIds(java.util.Collections.singletonList(furnitureId.get())).blockingFirst(null) : null;
        if (furniture != null) {
            loaded.details = new Details(furniture);
            loaded.item = loaded.details;
            loaded.hasMainPhoto = furniture.mainPhoto().isPresent();
            final CommentsTable comments = (CommentsTable) CacheContext.getInstance().catalogDatabase
                    .getCache(DatabaseCache.CacheTable.COMMENTS);
            loaded.comments.addAll(Flowable.<Comment>create(
                    (FlowableEmitter<Comment> emitter) -> CommentsTable.emitComments(comments, furniture.id(), emitter),
                    BackpressureStrategy.BUFFER).toList().blockingGet());
            final Catalog shown = catalog != null ? catalog : furniture.catalog();
            for (final FurnitureDescTabs.ServerTabs tab : shown.getFurnitureDescriptionTabs()) {
                loaded.sections.add(new FurnitureDescriptionAdapter.Section(tabOf(tab), loaded.sections.size()));
            }
            loaded.loaded = true;
        }
        state = loaded;
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof DescriptionListener) {
                ((DescriptionListener) listener).updateViews();
            }
            if (listener instanceof AlbumListener) {
                ((AlbumListener) listener).onPhotosChanged();
            }
            if (listener instanceof ReviewListener) {
                ((ReviewListener) listener).refreshComments();
            }
        }
    }

    private static FurnitureDescTabs tabOf(final FurnitureDescTabs.ServerTabs tab) {
        switch (tab) {
            case ALBUM:
                return FurnitureDescTabs.ALBUM;
            case DETAILS:
                return FurnitureDescTabs.DETAILS;
            case MORE_DETAILS:
                return FurnitureDescTabs.DETAILS_MORE;
            case PRESENTATION:
                return FurnitureDescTabs.FULL_DESC;
            default:
                return FurnitureDescTabs.COMMENTS;
        }
    }

    public void openAlbum(final int position) {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof AlbumListener) {
                ((AlbumListener) listener).showAlbum(position);
            }
        }
    }

    /** A tap on the full screen album closes it. */
    public void onAlbumClicked() {
        closeAlbum();
    }

    public void closeAlbum() {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof AlbumListener) {
                ((AlbumListener) listener).hideAlbum();
            }
        }
    }

    public void openReviews() {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof ReviewListener) {
                ((ReviewListener) listener).showReviews();
            }
        }
    }

    public void closeReviews() {
        for (final Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof ReviewListener) {
                ((ReviewListener) listener).hideReviews();
            }
        }
    }
}
