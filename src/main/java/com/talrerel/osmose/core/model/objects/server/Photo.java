/*
 * Wraps a Document as a photo. Photos sort by the document's position, with ties broken by
 * document id. Equality and hashing use the document id alone.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;

/**
 * A photo document. Photos sort by their document's position.
 */
public class Photo implements Serializable, Comparable<Photo> {

    private final Document document;

    public Photo(final Document document) {
        this.document = document;
    }

    /** Null when the document has no url. */
    public String url() {
        // Unwraps the document's optional url, returning null instead of an absent Optional.
        return document.url().orNull();
    }

    public Document asDocument() {
        return document;
    }

    @Override
    public int compareTo(final Photo other) {
        final int compare = Comparisons.compareNullable(document.position(), other.document.position());
        // The id breaks ties, so two different documents at the same position still get a fixed
        // order.
        return compare != 0 ? compare : Comparisons.compareNullable(document.id(), other.document.id());
    }

    @Override
    public boolean equals(final Object other) {
        // Two Photo objects that wrap separate Document instances with the same id are equal.
        return other instanceof Photo && ((Photo) other).document.id() == document.id();
    }

    @Override
    public int hashCode() {
        return Comparisons.hash(0, document.id());
    }
}
