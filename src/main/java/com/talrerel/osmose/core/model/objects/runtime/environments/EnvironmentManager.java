package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A project's environment: its type and the captures of each kind it holds.
 */
public class EnvironmentManager implements Serializable {

    private EnvironmentType type = EnvironmentType.ROOM_3D;
    private final Captures<Object> serverCaptures = new Captures<>();
    private final Captures<UserCapture> userCaptures = new Captures<>();
    private final Captures<WhitePageCapture> whitePageCaptures = new Captures<>();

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

    /** The captures of one kind, in the order they were added. */
    public static final class Captures<T> implements Serializable {

        private final List<T> captures = new ArrayList<>();

        public void add(List<? extends T> more) {
            captures.addAll(more);
        }

        public void set(T capture) {
            captures.clear();
            captures.add(capture);
        }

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
            return Collections.unmodifiableList(captures);
        }

        public Optional<T> capture() {
            return captures.isEmpty() ? Optional.<T>absent() : Optional.of(captures.get(0));
        }
    }
}
