/*
 * Handles a touch on the scene by publishing screen-space overlays and passing the pick to a
 * NodeLayoutController. A touched basepoint is tracked directly. Otherwise, when launch flag bit
 * 0x40 is clear, the first hit on a layered part is matched to a back-layer basepoint of its
 * furniture. Tracking projects the point through the perspective camera of cameraController and
 * emits a Tooltip or a Label2 through the two observables. picker and cameraController must be set
 * before onActivate runs.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.PointOfInterest;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;

import java.util.List;

public final class OverlayTracker extends HandlerRegistry.Handler2 {

    public final Observable<OverlayTracker.Label2> labels;

    public final Observable<OverlayTracker.Tooltip> tooltips;

    /**
     * Receives every pick; select(null) is called when no basepoint matched.
     */
    public NodeLayoutController picker;

    /**
     * Package-private; its perspective camera turns world positions into screen positions in
     * trackOverlay.
     */
    CameraController cameraController;

    /** Points of interest get their labels only while enabled. */
    public void setPoiEnabled(final boolean enabled) {
        setEnabled(enabled);
    }

    public OverlayTracker() {
        labels = new Observable<>();
        tooltips = new Observable<>();
    }

    /**
     * startId is the furniture that directly owns the basepoint's parent, and endId is the root of
     * that parent when the root is a Furniture2. Both stay -1 without a parent, or when the owner
     * or root does not qualify.
     */
    private void trackOverlay(BasepointRepresentation node) {
        long startId = -1;
        long endId = -1;

        if (node.parent != null) {
            if (node.parent.getParentFurniture() != null) {
                startId = node.parent.getParentFurniture().getFurnitureId();
            }
            final ComponentItems nodeRoot = ComponentItems.getRoot(node.parent);
            if (nodeRoot instanceof Furniture2) {
                endId = ((Furniture2) nodeRoot).getFurnitureId();
            }
        }

        // project returns window coordinates with y growing upward, so subtracting from the screen
        // height flips them to top-down; y=100 on a 1080-pixel screen becomes 980.
        Vector3 position = cameraController.perspectiveCamera.project(node.getWorldPosition());
        final Vector2 xyPos = new Vector2(position.x, Gdx.graphics.getHeight() - position.y);

        // An anchor yields a tooltip (an AnchorPoi is also its own point of interest, which keeps
        // its marker out of the furniture's bounds). Only without one does a point of interest
        // yield a label, and with neither nothing is published.
        AnchorPoi anchorPoi = node.getAttachedElement();
        PointOfInterest poi = node.getOwner();
        if (anchorPoi != null) {
            tooltips.set(new Tooltip(anchorPoi.anchorNames, anchorPoi.anchorIds, anchorPoi.title, startId, endId, xyPos,
                anchorPoi.visible, anchorPoi.offset, anchorPoi.rotation));
        } else if (poi != null) {
            labels.set(new Label2(poi.name, endId, xyPos, poi.offset, poi.rotation));
        }
    }

    /**
     * Published for a point of interest: its name, the root furniture id, the flipped screen
     * position, and the point's offset and rotation.
     */
    public static final class Label2 {
        public String text;

        public long id;

        public Vector2 position;

        public Vector3 offset;

        public Quaternion rotation;

        public Label2(String text, long id, Vector2 position, Vector3 offset, Quaternion rotation) {
            this.text = text;
            this.id = id;
            this.position = position;
            this.offset = offset;
            this.rotation = rotation;
        }
    }

    /**
     * Published for an anchor: lines come from anchorNames, details from anchorIds, and startId
     * and endId are the owning and root furniture computed in trackOverlay.
     */
    public static final class Tooltip {
        public List<String> lines;

        public List<String> details;

        public String title;

        public long startId;

        public long endId;

        public Vector2 position;

        public boolean visible;

        public Vector3 offset;

        public Quaternion rotation;

        public Tooltip(List<String> lines, List<String> details, String title, long startId, long endId,
                       Vector2 position, boolean visible, Vector3 offset, Quaternion rotation) {
            this.lines = lines;
            this.details = details;
            this.title = title;
            this.startId = startId;
            this.endId = endId;
            this.position = position;
            this.visible = visible;
            this.offset = offset;
            this.rotation = rotation;
        }
    }

    @Override
    public boolean onActivate(ContextStore.Context invoker) {
        boolean processed;

        // Stops at the first basepoint among the touched nodes. It gets an overlay unless it is
        // already SELECTED, is then handed to the picker, and the picker's result is returned.
        for (SceneNode target : invoker.nodes.values()) {
            if (target instanceof BasepointRepresentation) {
                if (((BasepointRepresentation) target).state != NodeLayoutController.LayoutMode.SELECTED) {
                    trackOverlay((BasepointRepresentation) target);
                }
                processed = picker.select((BasepointRepresentation) target);
                return processed;
            }
        }

        Furniture2 furniture = null;
        LayeredRepresentation node = null;

        // The back-layer lookup runs only while bit 0x40 of the launch flags is clear; with the
        // bit set, any touch without a basepoint clears the pick.
        if ((EngineListener.LAUNCH_FLAGS & 0x40) != 64) {
            SceneNode nearest = invoker.firstHit();

            // Only a layered first hit is considered, and its root is cast to Furniture2.
            if (nearest != null && nearest.isLayered()) {
                node = (LayeredRepresentation) nearest;
                furniture = (Furniture2) ComponentItems.getRoot(node);
            }

            if (furniture != null && node != null && furniture.backLayerVisible) {
                // Look for the back-layer point matching the touched part
                for (BasepointRepresentation nodeBack : furniture.getBackLayer()) {
                    // A back-layer point matches when its anchor is not DISABLED, its anchor names
                    // contain the touched part name, and its layer index equals the part's layer
                    // index.
                    if (nodeBack.getAttachedElement().status != AnchorPoi.AttachmentStatus.DISABLED) {
                        if (nodeBack.getAttachedElement().anchorNames.contains(node.partName)
                                && nodeBack.layerIndex == node.layerIndex) {
                            if (nodeBack.state != NodeLayoutController.LayoutMode.SELECTED) {
                                trackOverlay(nodeBack);
                            }
                            processed = picker.select(nodeBack);

                            return processed;
                        }
                    }
                }

                // No back-layer point matched the touched part, so the picker saves its mode and
                // the pick is cleared.
                picker.saveMode();
                processed = picker.select(null);

                return processed;
            }
        }

        // Same fallback for touches that are not on a visible back layer, or when the flag bit is
        // set.
        picker.saveMode();
        processed = picker.select(null);

        return processed;
    }

    @Override
    public void dispose() {
        if (tooltips != null) {
            tooltips.clear();
        }
        if (labels != null) {
            labels.clear();
        }
    }
}
