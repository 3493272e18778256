/*
 * Holds the free text of the search form's text line as an Optional. The text is absent until
 * setValue stores one, and reset makes it absent again.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.google.common.base.Optional;

/**
 * The free text line of the search form.
 */
public class SearchItemString extends SearchItem {

    public final String label;
    /**
     * Starts absent, so value() does not return null before the first setValue call.
     */
    private Optional<String> value = Optional.absent();

    public SearchItemString(final String label, final int position) {
        super(position);
        this.label = label;
    }

    public Optional<String> value() {
        return value;
    }

    public void setValue(final Optional<String> value) {
        this.value = value;
    }

    @Override
    public SearchItemType type() {
        return SearchItemType.STRING;
    }

    @Override
    public void reset() {
        value = Optional.absent();
    }
}
