package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's bookmarks: the catalog items (furniture, captures) kept in the app's settings, by type
 * and id.
 */
public final class Bookmarks {

    static final String BOOKMARKS_KEY = "BOOKMARKS";

    private Bookmarks() {
    }

    private static String keyOf(final CategoryChild child) {
        return child.type().name() + ":" + child.id();
    }

    private static Set<String> stored() {
        return new HashSet<>(AppSettings.preferences.getStringSet(BOOKMARKS_KEY, new HashSet<String>()));
    }

    public static boolean areBookmarksEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.enable_bookmarks);
    }

    public static boolean isBookmarked(final CategoryChild child) {
        return stored().contains(keyOf(child));
    }

    /** Adds (or removes) the items to the bookmarks; returns how many changed. */
    public static int setBookmarked(final boolean bookmarked, final CategoryChild... children) {
        final Set<String> bookmarks = stored();
        int changed = 0;
        for (final CategoryChild child : children) {
            if (bookmarked ? bookmarks.add(keyOf(child)) : bookmarks.remove(keyOf(child))) {
                changed++;
            }
        }
        final SharedPreferences.Editor editor = AppSettings.preferences.edit();
        editor.putStringSet(BOOKMARKS_KEY, bookmarks);
        editor.apply();
        return changed;
    }

    /** Adds the item to the bookmarks, or removes it when it is one; tells whether it was added. */
    public static void toggle(final CategoryChild child, final SubscriptionRegistry subscriptions,
                              final Consumer<Boolean> onToggled, final Consumer<Throwable> onError) {
        subscriptions.track(BOOKMARKS_KEY, Single.fromCallable(() -> {
            final boolean add = !isBookmarked(child);
            setBookmarked(add, child);
            return add;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(onToggled, onError));
    }

    /** Adds (or removes) the items to the bookmarks; hands on how many changed. */
    public static void addBookmarks(final SubscriptionRegistry subscriptions, final boolean add,
                                    final Consumer<Integer> onDone, final Consumer<Throwable> onError,
                                    final CategoryChild... children) {
        subscriptions.track(BOOKMARKS_KEY, Single.fromCallable(() -> setBookmarked(add, children))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onDone, onError));
    }

    /** The ids of the bookmarked furniture. */
    public static List<Long> furnitureIds() {
        final List<Long> ids = new ArrayList<>();
        for (final String key : stored()) {
            if (key.startsWith(ChildType.FURNITURE.name() + ":")) {
                ids.add(Long.valueOf(key.substring(ChildType.FURNITURE.name().length() + 1)));
            }
        }
        return ids;
    }

    /** Opens the bookmarks: the catalog screen of the bookmarks (CatalogActivity, BOOKMARKS_IN_ACTIVITY) lists them. */
    public static void open(final Context context, final BaseActivity host) {
        CatalogActivity.openBookmarks(host);
    }
}
