package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.talrerel.osmose.core.e.geometry.Vector2f;

import java.util.ArrayList;
import java.util.List;

/**
 * The points the user marked on a white page photo.
 */
public class WhitePagePoints {

    private final List<Vector2f> points = new ArrayList<>();

    public final void clear() {
        points.clear();
    }

    /** The target gets copies of these points. */
    public final void copyIn(final WhitePagePoints target) {
        target.points.clear();
        for (final Vector2f point : points) {
            target.points.add(new Vector2f(point.x, point.y));
        }
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof WhitePagePoints && ((WhitePagePoints) other).points.equals(points);
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }
}
