/*
 * Builds the title of a catalog screen from the navigation stack, bottom item first: each state's
 * label is appended, joined by SEPARATOR, and carries a ClickableSpan that shows a copy of that
 * state on the same stack. The name helpers trim names and may add a suffix.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.google.common.base.Function;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.core.e.function.ValueFilter;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;

/**
 * Titles of the catalog screens: the path of the navigation stack, each step labelled and clickable
 * (a click goes back to a copy of that step).
 */
public final class TitleFormatter {

    static final String SEPARATOR = " / ";

    private TitleFormatter() {
    }

    public static CharSequence buildTitle(final Context context, final Object controller,
                                          final FragmentStack<NavigationState> stack,
                                          final Function<NavigationState, String> label, final ValueFilter copy) {
        final SpannableStringBuilder title = new SpannableStringBuilder();
        for (final NavigationState state : stack.items) {
            if (title.length() > 0) {
                title.append(SEPARATOR);
            }
            // The start is taken after the separator, so the span covers the label only. For
            // labels "A" and "B" the title is "A / B" and the second span runs from 4 to 5.
            final int start = title.length();
            title.append(label.apply(state));
            title.setSpan(new ClickableSpan() {
                @Override
                public void onClick(final View widget) {
                    // The copy is made at click time, so each click shows a new copy rather than
                    // the state held in the stack.
                    stack.show((NavigationState) copy.apply(state), false);
                }
            }, start, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }

    /** The name with surrounding spaces removed; the suffix, when given, follows it. */
    public static String formatName(final Context context, final String name, final String suffix) {
        // A null name counts as empty. For example, "  Oak " with suffix "2" gives "Oak 2", while
        // a null name with suffix "2" gives " 2".
        final String trimmed = name == null ? "" : name.trim();
        return suffix == null ? trimmed : trimmed + " " + suffix;
    }

    public static String categoryName(final Context context, final Category category) {
        return formatName(context, category.name(), null);
    }

    public static String catalogName(final Context context, final Catalog catalog) {
        return catalog == null ? "" : formatName(context, catalog.name(), null);
    }
}
