package com.talrerel.osmose.core.model.objects.runtime.environments;

import com.google.common.base.Optional;

/**
 * What a project's furniture is shown in: a room, a capture, a white page.
 */
public interface EnvironmentInterface<T> extends Comparable<T> {

    void clear();

    /** Forgets the saved ids, so that saving creates new rows. */
    void removeAllIds();

    void prepareForCreation(boolean asProject);

    void copyIn(T target);

    boolean isEmpty();

    Optional<String> mainPhoto();

    boolean environmentEquals(T that);

    int environmentHashCode();
}
