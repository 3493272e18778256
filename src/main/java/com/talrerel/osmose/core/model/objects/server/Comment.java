/*
 * A value holder for one review. Its five fields are set once in the constructor and read through
 * accessors. Nothing checks the rating's range or null strings, and with no equals or hashCode
 * defined, instances compare by identity.
 */
package com.talrerel.osmose.core.model.objects.server;

/**
 * A customer review of a furniture.
 */
public class Comment {

    private final long id;
    private final long furnitureId;
    private final String author;
    private final long rating;
    private final String text;

    public Comment(final long id, final long furnitureId, final String author, final long rating,
                   final String text) {
        this.id = id;
        this.furnitureId = furnitureId;
        this.author = author;
        this.rating = rating;
        this.text = text;
    }

    public long id() {
        return id;
    }

    public long furnitureId() {
        return furnitureId;
    }

    public String author() {
        return author;
    }

    public long rating() {
        return rating;
    }

    public String text() {
        return text;
    }
}
