/*
 * Holds what a project's furniture is shown in: the environment type, three ordered lists of
 * captures (server, user and white page) and the white page draft. Each list is a Captures wrapper
 * that keeps insertion order. copyIn copies one manager's state into another field by field.
 * Project uses copyIn both to copy a project and, by copying a new empty manager in, to reset its
 * own.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A project's environment: its type and the captures of each kind it holds.
 */
public class EnvironmentManager implements Serializable {

    /**
     * A new manager starts as a 3D room, so resetting through copyIn of a fresh manager also puts
     * the type back to this.
     */
    private EnvironmentType type = EnvironmentType.ROOM_3D;
    private final Captures<Object> serverCaptures = new Captures<>();
    private final Captures<UserCapture> userCaptures = new Captures<>();
    private final Captures<WhitePageCapture> whitePageCaptures = new Captures<>();
    private final WhitePageDraft whitePageDraft = new WhitePageDraft();

    public EnvironmentType type() {
        return type;
    }

    public void setType(EnvironmentType type) {
        this.type = type;
    }

    public Captures<Object> serverCaptures() {
        return serverCaptures;
    }

    public Captures<UserCapture> userCaptures() {
        return userCaptures;
    }

    public Captures<WhitePageCapture> whitePageCaptures() {
        return whitePageCaptures;
    }

    /** The white page photo being edited, before it is saved as a capture. */
    public WhitePageDraft whitePageDraft() {
        return whitePageDraft;
    }

    /** Makes target hold this type, these captures and this draft. */
    public void copyIn(EnvironmentManager target) {
        // The lists are copied as lists of the same capture objects, so a change made to a capture
        // afterwards shows in both managers.
        target.type = type;
        serverCaptures.copyIn(target.serverCaptures);
        userCaptures.copyIn(target.userCaptures);
        whitePageCaptures.copyIn(target.whitePageCaptures);
        whitePageDraft.copyIn(target.whitePageDraft);
    }

    /** The captures of one kind, in the order they were added. */
    public static final class Captures<T> implements Serializable {

        private final List<T> captures = new ArrayList<>();

        public void add(List<? extends T> more) {
            captures.addAll(more);
        }

        /**
         * Leaves exactly one capture, whatever was held before.
         */
        public void set(T capture) {
            captures.clear();
            captures.add(capture);
        }

        /**
         * An absent capture leaves the list empty.
         */
        public void set(Optional<? extends T> capture) {
            captures.clear();
            if (capture.isPresent()) {
                captures.add(capture.get());
            }
        }

        public void clear() {
            captures.clear();
        }

        public List<T> all() {
            // A read-only view that follows later changes to this list.
            return Collections.unmodifiableList(captures);
        }

        public boolean isEmpty() {
            return captures.isEmpty();
        }

        /** Makes target hold these captures. */
        public void copyIn(Captures<T> target) {
            // Clearing first makes target end up equal to this list instead of appending to it.
            target.captures.clear();
            target.captures.addAll(captures);
        }

        /** Each given capture replaces the equal one held, or is added after the others. */
        public void merge(Collection<? extends T> more) {
            for (T capture : more) {
                // Matching uses the captures' equals: holding [a, b] and merging [b2, c], where b2
                // equals b, gives [a, b2, c].
                final int index = captures.indexOf(capture);
                if (index < 0) {
                    captures.add(capture);
                } else {
                    captures.set(index, capture);
                }
            }
        }

        public void merge(Optional<? extends T> capture) {
            if (capture.isPresent()) {
                merge(Collections.singletonList(capture.get()));
            }
        }

        public Optional<T> capture() {
            // The first capture, which is the only one after a call to set.
            return captures.isEmpty() ? Optional.<T>absent() : Optional.of(captures.get(0));
        }
    }
}
