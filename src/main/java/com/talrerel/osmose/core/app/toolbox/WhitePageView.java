package com.talrerel.osmose.core.app.toolbox;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.core.e.geometry.Vector2f;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;

import java.io.File;
import java.util.List;

/**
 * A view to display either {@link WhitePageCapture}s or {@link WhitePageDraft}s.
 */
public interface WhitePageView {
    void applyCapture(final WhitePageCapture capture);

    void loadDraft(final WhitePageDraft draft);

    void detectPage(final PixelPoint pixelPoint);

    /**
     * focalLength and sensorSize use the core Vector2f type, while showPoints takes libGDX Vector2 points.
     */
    void capturePhoto(
            final File image,
            final Vector2f focalLength,
            final Vector2f sensorSize
    );

    void setCorners(final List<Vector2> points);

    boolean restoreCapture();

    void saveAsync();
}
